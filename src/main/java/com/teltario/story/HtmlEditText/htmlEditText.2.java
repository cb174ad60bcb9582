/*
 * Keeps rich-text formatting (bold, italic, underline, foreground color, absolute font size) in
 * step with edits to an EditText, and tracks the style that newly typed text should receive. Two
 * TextWatchers share state: beforeTextChanged and onTextChanged record the edited range and count,
 * and take snapshots of spans in parallel arrays; afterTextChanged then restores those spans and
 * applies the selected style to the inserted text. mTextWatcher attaches mSpanTextWatcher once a
 * non-space character is typed, and Handler message 9 detaches it again. Handler message 5 polls
 * while an input-method composing region exists. When composing ends, it commits buffered
 * underline spans, clears every snapshot, rebuilds the selected style from the text at the caret
 * and reports the change through mCallback.
 */
package com.teltario.story.HtmlEditText;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import java.util.ArrayList;

public class htmlEditText extends EditText {
    /**
     * Static, so it is shared by every instance; onTextChanged resets it to false when no
     * composing region exists and the layout has at least one line.
     */
    static public boolean sCancelSelectedFlag = false;
    /**
     * True while mSpanTextWatcher is attached. While it is set, mTextWatcher stops recording the
     * change range and applying formatting, which leaves that work to mSpanTextWatcher; it also
     * keeps the span watcher from being added twice.
     */
    boolean mHasSpanTextWatcher = false;
    /**
     * Font size as an index from 1 to 7, used as fontSizeList.mFontSize[mSelectedFontSize - 1];
     * the value 3 is treated as the default and produces no AbsoluteSizeSpan.
     */
    int mSelectedFontSize = 3;
    /**
     * This flag and the next two describe the style that the next typed characters receive, and
     * are rebuilt from the spans at the caret after each edit.
     */
    boolean mIsBoldSelected = false;
    boolean mIsItalicSelected = false;
    boolean mIsUnderlineSelected = false;
    /**
     * Only ever set to false, when the handler sees that composing has ended.
     */
    boolean mIsAutoCompleteEnable = false;
    /**
     * Range of text inserted by the latest edit, from start to start+count; -1 until the first
     * change is recorded.
     */
    int mTextChangedStart = -1;
    int mTextChangedEnd = 0;
    /**
     * Snapshot of spans covering text that is about to be replaced, taken in beforeTextChanged;
     * entry i of each span array belongs with entry i of the matching start and end arrays that
     * follow.
     */
    StyleSpan[] mTextChangedStyleSpan = new StyleSpan[0];
    UnderlineSpan[] mTextChangedUnderlineSpan = new UnderlineSpan[0];
    AbsoluteSizeSpan[] mTextChangedSizeSpan = new AbsoluteSizeSpan[0];
    ForegroundColorSpan[] mTextChangedColorSpan = new ForegroundColorSpan[0];
    /**
     * Span bounds as they stood before the edit, so afterTextChanged can clamp and re-apply them
     * once the editor has moved or dropped the originals.
     */
    int[] mStyleSpanStart = new int[0];
    int[] mStyleSpanEnd = new int[0];
    int[] mUnderlineSpanStart = new int[0];
    int[] mUnderlineSpanEnd = new int[0];
    int[] mSizeSpanStart = new int[0];
    int[] mSizeSpanEnd = new int[0];
    int[] mColorSpanStart = new int[0];
    int[] mColorSpanEnd = new int[0];
    /**
     * The after count and before count of the latest edit: characters inserted and characters
     * replaced.
     */
    int mTextChangedAfter = 0;
    int mTextChangedBefore = 0;
    /**
     * Whether an input-method composing region existed at the end of the previous
     * afterTextChanged; comparing it with the current state detects the moment composing finishes.
     */
    boolean mHasInputConnection = false;
    /**
     * ImageSpans found inside a multi-character deletion, with their start offsets, kept so
     * afterTextChanged can put them back.
     */
    ImageSpan[] mTextChangedImageSpan = new ImageSpan[0];
    int[] mImageSpanPosition = new int[0];
    /**
     * 65532 is U+FFFC, the object replacement character that stands in the text where an ImageSpan
     * is drawn; it lies in the SPECIALS Unicode block tested below.
     */
    private final int OBJ_CODE_POINT = 65532;
    /**
     * Range where dragged text was dropped, recorded from the insertion half of a drag; -1 when no
     * drop is pending.
     */
    private int mDragPositionStart = -1;
    private int mDragPositionEnd = -1;
    /**
     * First entry is the start of a dropped insertion, and each later entry is the offset of a
     * U+FFFC inside it; the deletion half of the drag consumes and clears it.
     */
    private ArrayList<Integer> mObjPosition = new ArrayList<Integer>();
    SpannableString text = new SpannableString("");
    /**
     * colorList.mColors[8] is treated as the default color throughout: choosing it adds no
     * ForegroundColorSpan.
     */
    int mSelectedColor = colorList.mColors[8];

    /**
     * triggle text change listener to listen text changed event
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        // Runs after both earlier callbacks of the same edit, so mTextChangedStart,
        // mTextChangedEnd, mTextChangedAfter and mTextChangedBefore already describe this change.
        public void afterTextChanged(Editable s) {
            // While the span watcher is attached, it handles formatting, so this block is skipped
            // to avoid applying the selected style twice.
            if (!mHasSpanTextWatcher) {
                // During composing, foreground color spans over the changed range are removed, so
                // the composing text starts without color.
                if (BaseInputConnection.getComposingSpanStart(s) != -1 && getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class).length != 0) {
                    for (ForegroundColorSpan color_span : getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class)) {
                        getEditableText().removeSpan(color_span);
                    }
                }

                // The span watcher is attached only once the inserted range holds a non-space
                // character. For example, typing " " leaves it detached, while typing "a" attaches
                // it, and it then receives every later edit.
                for (int i = mTextChangedStart; i < mTextChangedEnd; i++) {
                    if (s.charAt(i) != ' ') {
                        addTextChangedListener(mSpanTextWatcher);
                        mHasSpanTextWatcher = true;
                        break;
                    }
                }

                // Only single-character changes get the selected formatting here. While composing,
                // underline is buffered in the arrays, starting after the replaced part; otherwise
                // it is set as a span at once.
                if (mTextChangedAfter == 1) {
                    if (mIsBoldSelected) {
                        s.setSpan(new StyleSpan(Typeface.BOLD), mTextChangedStart, mTextChangedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (mIsItalicSelected) {
                        s.setSpan(new StyleSpan(Typeface.ITALIC), mTextChangedStart, mTextChangedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (mIsUnderlineSelected) {
                        if (BaseInputConnection.getComposingSpanStart(s) == -1) {
                            s.setSpan(new UnderlineSpan(), mTextChangedStart, mTextChangedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            mTextChangedUnderlineSpan = new UnderlineSpan[]{new UnderlineSpan()};
                            mUnderlineSpanStart = new int[]{(mTextChangedStart + mTextChangedBefore)};
                            mUnderlineSpanEnd = new int[]{(mTextChangedEnd)};
                        }
                    }
                    // Comparing with the default color means only a color other than the default
                    // produces a span.
                    if (mSelectedColor != colorList.mColors[8]) {
                        s.setSpan(new ForegroundColorSpan(mSelectedColor), mTextChangedStart, mTextChangedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Example: size index 5 reads fontSizeList.mFontSize[4]; index 3, the default,
                    // is skipped.
                    if (mSelectedFontSize != 3) {
                        s.setSpan(new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]), mTextChangedStart, mTextChangedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Stored for the next edit and for the handler, which together detect the step
                // from composing to committed text.
                mHasInputConnection = BaseInputConnection.getComposingSpanStart(s) != -1 ? true : false;
            }

            //re-attach ImageSpans recorded when text was deleted
            if (mTextChangedImageSpan.length > 0 && (mTextChangedBefore <= 1 || mTextChangedAfter != 0)) {
                for (int i = 0; i < mTextChangedImageSpan.length; i++) {
                    if (mImageSpanPosition[i] < mTextChangedEnd && Character.UnicodeBlock.of(s.charAt(mImageSpanPosition[i])).equals(Character.UnicodeBlock.SPECIALS)) {
                        s.setSpan(mTextChangedImageSpan[i], mImageSpanPosition[i], mImageSpanPosition[i] + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // The snapshot is cleared only once no composing region remains, so the image
                // spans survive repeated composing updates.
                if (BaseInputConnection.getComposingSpanStart(s) == -1) {
                    mTextChangedImageSpan = new ImageSpan[]{};
                    mImageSpanPosition = new int[]{};
                }
            }

            //when drag the text, the text that related to spans would be changed
            if (isDragging()) {
                // The drop range is recorded for an insertion of several characters, or of one
                // non-space character; beforeTextChanged later maps the source spans onto it.
                if (mTextChangedAfter > 1 || (mTextChangedAfter > 0 && s.charAt(mTextChangedStart) != ' ')) {
                    mDragPositionStart = mTextChangedStart;
                    mDragPositionEnd = mTextChangedEnd;
                }

                // getSpans is queried again on every pass, and i is stepped back after each
                // setSpan call, so the same index is checked again against the list as it stands
                // after setSpan.
                if (mTextChangedAfter > 0) {
                    for (int i = 0; i < getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, StyleSpan.class).length; i++) {
                        switch (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, StyleSpan.class)[i].getStyle()) {
                            case Typeface.BOLD:
                                setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.BOLD));
                                i--;
                                break;
                            case Typeface.ITALIC:
                                setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.ITALIC));
                                i--;
                                break;
                            default:
                                break;
                        }
                    }
                    if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, UnderlineSpan.class).length != 0) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new UnderlineSpan());
                    }
                    if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class).length != 0) {
                        // setSpan is called with the default color, and then every
                        // ForegroundColorSpan overlapping the dropped text is removed, so the drop
                        // keeps no color until beforeTextChanged copies the source colors onto it.
                        setSpan(mTextChangedStart, mTextChangedEnd, new ForegroundColorSpan(colorList.mColors[8]));
                        for (ForegroundColorSpan color_span : getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class)) {
                            getEditableText().removeSpan(color_span);
                        }
                    }
                    // Font size follows the same pattern, using fontSizeList.mFontSize[2], the
                    // default size index 3, before every overlapping AbsoluteSizeSpan is removed.
                    if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, AbsoluteSizeSpan.class).length != 0) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new AbsoluteSizeSpan(fontSizeList.mFontSize[2]));
                        for (AbsoluteSizeSpan size_span : getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, AbsoluteSizeSpan.class)) {
                            getEditableText().removeSpan(size_span);
                        }
                    }
                }

                //record ImageSpan position while time of dragging
                if (s.toString().substring(mTextChangedStart, mTextChangedEnd).contains(String.valueOf(Character.toChars(OBJ_CODE_POINT)))) {
                    mObjPosition.add(mTextChangedStart);
                    for (int i = mTextChangedStart; i < mTextChangedEnd; i++) {
                        if (((Character) s.toString().charAt(i)).compareTo((Character) (Character.toChars(OBJ_CODE_POINT)[0])) == 0) {
                            mObjPosition.add(i);
                        }
                    }
                    return;
                }
            }
        }

        // Runs first for every edit, before the text changes, so span offsets read here still
        // refer to the old text.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // While the span watcher is attached, its own beforeTextChanged records
            // mTextChangedAfter instead.
            if (!mHasSpanTextWatcher) {
                mTextChangedAfter = after;
            }

            //record ImageSpan position while time of deleting
            if (count > 1 && after == 0) {
                mTextChangedImageSpan = getEditableText().getSpans(start, start + count, ImageSpan.class);
                mImageSpanPosition = new int[mTextChangedImageSpan.length];
                for (int i = 0; i < mTextChangedImageSpan.length; i++) {
                    mImageSpanPosition[i] = getEditableText().getSpanStart(mTextChangedImageSpan[i]);
                }
            }

            //record Span while dragging the text related to span
            if (isDragging()) {
                // Only a removal of several characters, or of one non-space character, is treated
                // as the moved text.
                if (count > 1 || (count > 0 && s.charAt(start) != ' ')) {
                    Editable text = getEditableText();
                    for (int i = 0; i < text.getSpans(start, start + count, StyleSpan.class).length; i++) {
                        int style_span_start = text.getSpanStart(text.getSpans(start, start + count, StyleSpan.class)[i]);
                        int style_span_end = text.getSpanEnd(text.getSpans(start, start + count, StyleSpan.class)[i]);
                        switch (text.getSpans(start, start + count, StyleSpan.class)[i].getStyle()) {
                            case Typeface.BOLD:
                                // A span starting before the removed region starts at
                                // mDragPositionStart; otherwise it keeps its offset from start. A
                                // span ending past the region ends at mDragPositionEnd; otherwise
                                // it ends short by the same distance. Example: source 10..15
                                // dropped at 30..35, with a bold span at 12..14: start is 30+2=32
                                // and end is 35-(15-14)=34.
                                setSpan((style_span_start < start) ? mDragPositionStart : (mDragPositionStart + (style_span_start - start)), (style_span_end > (start + count)) ? mDragPositionEnd : mDragPositionEnd - ((start + count) - style_span_end), new StyleSpan(Typeface.BOLD));
                                break;
                            case Typeface.ITALIC:
                                setSpan((style_span_start < start) ? mDragPositionStart : (mDragPositionStart + (style_span_start - start)), (style_span_end > (start + count)) ? mDragPositionEnd : mDragPositionEnd - ((start + count) - style_span_end), new StyleSpan(Typeface.ITALIC));
                                break;
                            default:
                                break;
                        }
                    }
                    // Underline, color and size spans are mapped into the drop range in the same
                    // way; color and size spans are recreated with the source span's color or
                    // size.
                    for (int i = 0; i < text.getSpans(start, start + count, UnderlineSpan.class).length; i++) {
                        int style_span_start = text.getSpanStart(text.getSpans(start, start + count, UnderlineSpan.class)[i]);
                        int style_span_end = text.getSpanEnd(text.getSpans(start, start + count, UnderlineSpan.class)[i]);
                        setSpan((style_span_start < start) ? mDragPositionStart : (mDragPositionStart + (style_span_start - start)), (style_span_end > (start + count)) ? mDragPositionEnd : mDragPositionEnd - ((start + count) - style_span_end), new UnderlineSpan());
                    }
                    for (int i = 0; i < text.getSpans(start, start + count, ForegroundColorSpan.class).length; i++) {
                        int style_span_start = text.getSpanStart(text.getSpans(start, start + count, ForegroundColorSpan.class)[i]);
                        int style_span_end = text.getSpanEnd(text.getSpans(start, start + count, ForegroundColorSpan.class)[i]);
                        setSpan((style_span_start < start) ? mDragPositionStart : (mDragPositionStart + (style_span_start - start)), (style_span_end > (start + count)) ? mDragPositionEnd : mDragPositionEnd - ((start + count) - style_span_end), new ForegroundColorSpan(text.getSpans(start, start + count, ForegroundColorSpan.class)[i].getForegroundColor()));
                    }

                    for (int i = 0; i < text.getSpans(start, start + count, AbsoluteSizeSpan.class).length; i++) {
                        int style_span_start = text.getSpanStart(text.getSpans(start, start + count, AbsoluteSizeSpan.class)[i]);
                        int style_span_end = text.getSpanEnd(text.getSpans(start, start + count, AbsoluteSizeSpan.class)[i]);
                        setSpan((style_span_start < start) ? mDragPositionStart : (mDragPositionStart + (style_span_start - start)), (style_span_end > (start + count)) ? mDragPositionEnd : mDragPositionEnd - ((start + count) - style_span_end), new AbsoluteSizeSpan(text.getSpans(start, start + count, AbsoluteSizeSpan.class)[i].getSize()));
                    }
                    // With no selection, a runnable is posted so that it runs after this edit
                    // finishes. It then rebuilds the selected style from the character just before
                    // the drop end, notifies the callback, and resets the drop range to -1.
                    if (getSelectionStart() == getSelectionEnd()) {
                        post(new Runnable() {
                            public void run() {
                                mIsBoldSelected = false;
                                mIsItalicSelected = false;
                                for (int i = 0; i < getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, StyleSpan.class).length; i++) {
                                    switch (getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, StyleSpan.class)[i].getStyle()) {
                                        case Typeface.BOLD:
                                            mIsBoldSelected = true;
                                            break;
                                        case Typeface.ITALIC:
                                            mIsItalicSelected = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                mIsUnderlineSelected = (getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, UnderlineSpan.class).length > 0) ? true : false;
                                mSelectedColor = (getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, ForegroundColorSpan.class).length > 0) ? getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, ForegroundColorSpan.class)[0].getForegroundColor() : colorList.mColors[8];
                                // Without a size span at that character, the default index 3 is
                                // used; otherwise the span's size is passed through
                                // fontSizeList.covertToHtmlSize.
                                mSelectedFontSize = (getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, AbsoluteSizeSpan.class).length > 0) ? fontSizeList.covertToHtmlSize(getEditableText().getSpans(mDragPositionEnd - 1, mDragPositionEnd, AbsoluteSizeSpan.class)[0].getSize()) : 3;
                                mCallback.onSelectionChanges();
                                mDragPositionStart = -1;
                                mDragPositionEnd = -1;
                            }
                        });
                    }
                }

                //if delete ImageSpan, then add to spans again
                if (s.toString().substring(start, start + count).contains(String.valueOf(Character.toChars(OBJ_CODE_POINT)))) {
                    mImageSpanPosition = new int[mObjPosition.size() - 1];
                    mTextChangedImageSpan = new ImageSpan[mObjPosition.size() - 1];
                    for (int i = start; i < start + count; i++) {
                        if (((Character) s.toString().charAt(i)).compareTo((Character) (Character.toChars(OBJ_CODE_POINT)[0])) == 0) {
                            if (i - start == mObjPosition.get(1) - mObjPosition.get(0)) {

                                if (getEditableText().getSpans(i, i + 1, ImageSpan.class).length != 0) {
                                    getEditableText().setSpan(getEditableText().getSpans(i, i + 1, ImageSpan.class)[0], mObjPosition.get(1), mObjPosition.get(1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    // The matched entry is removed, so index 1 always refers to
                                    // the next expected U+FFFC.
                                    mObjPosition.remove(1);
                                }
                            }
                        }
                    }
                    // Cleared after the deletion, so the next drag starts with a fresh position
                    // list.
                    mObjPosition.clear();
                    return;
                }

            }
        }

        // Runs after the text has changed, so start+count marks the end of the inserted text in
        // the new content.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mHasSpanTextWatcher) {
                mTextChangedBefore = before;
                mTextChangedStart = start;
                mTextChangedEnd = start + count;
            }

            // Only outside composing, and only once the layout has lines, is the shared cancel
            // flag reset.
            if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1) {
                if (getLineCount() != 0) {
                    if (sCancelSelectedFlag) {
                        sCancelSelectedFlag = false;
                    }
                }
            }
        }
    };

    /**
     * triggle span change listener to listen span changed event
     */
    final TextWatcher mSpanTextWatcher = new TextWatcher() {
        // While attached, this watcher does both jobs: it restores the spans snapshotted for
        // replaced text, and it applies the selected style to newly inserted characters.
        public void afterTextChanged(Editable s) {
            // Restoration runs when characters were inserted while composing, or in the edit that
            // ends composing. Spans that start after the inserted range are skipped.
            if ((BaseInputConnection.getComposingSpanStart(s) != -1 || mHasInputConnection) && mTextChangedAfter > 0) {
                for (int i = 0; i < mTextChangedStyleSpan.length; i++) {
                    if (mTextChangedEnd > mStyleSpanStart[i]) {
                        // The start is clamped up to the change start. The end is the span end,
                        // capped at the inserted end when nothing was replaced, and otherwise at
                        // start+before, the old length of the replaced text. Example: composing
                        // "ab" at 5 becomes "abc" (before 2, after 3, end 8) with bold snapshot
                        // 5..7: bold becomes 5..7, and the new character at 7 is left to the
                        // selected-style step.
                        setSpan((mStyleSpanStart[i] < mTextChangedStart) ? mTextChangedStart : mStyleSpanStart[i],
                                (mTextChangedBefore == 0) ? (mStyleSpanEnd[i] < mTextChangedEnd) ? mStyleSpanEnd[i] : mTextChangedEnd :
                                        (mStyleSpanEnd[i] < mTextChangedEnd) ? (mStyleSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mStyleSpanEnd[i] : (mTextChangedStart + mTextChangedBefore) :
                                                (mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedEnd,
                                new StyleSpan(mTextChangedStyleSpan[i].getStyle()));
                    }
                }
                for (int i = 0; i < mTextChangedSizeSpan.length; i++) {
                    if (mTextChangedEnd > mSizeSpanStart[i]) {
                        setSpan((mSizeSpanStart[i] < mTextChangedStart) ? mTextChangedStart : mSizeSpanStart[i],
                                (mTextChangedBefore == 0) ? (mSizeSpanEnd[i] < mTextChangedEnd) ? mSizeSpanEnd[i] : mTextChangedEnd :
                                        (mSizeSpanEnd[i] < mTextChangedEnd) ? (mSizeSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mSizeSpanEnd[i] : (mTextChangedStart + mTextChangedBefore) :
                                                (mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedEnd,
                                new AbsoluteSizeSpan(mTextChangedSizeSpan[i].getSize()));
                    }
                }
                for (int i = 0; i < mTextChangedColorSpan.length; i++) {
                    if (mTextChangedEnd > mColorSpanStart[i]) {
                        setSpan((mColorSpanStart[i] < mTextChangedStart) ? mTextChangedStart : mColorSpanStart[i],
                                (mTextChangedBefore == 0) ? (mColorSpanEnd[i] < mTextChangedEnd) ? mColorSpanEnd[i] : mTextChangedEnd :
                                        (mColorSpanEnd[i] < mTextChangedEnd) ? (mColorSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mColorSpanEnd[i] : (mTextChangedStart + mTextChangedBefore) :
                                                (mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedEnd,
                                new ForegroundColorSpan(mTextChangedColorSpan[i].getForegroundColor()));
                    }
                }
                // Buffered underline runs are written only in the edit where composing ends,
                // because underline spans are kept in the arrays, not in the text, while
                // composing.
                if (BaseInputConnection.getComposingSpanStart(s) == -1 && mHasInputConnection) {
                    for (int i = 0; i < mTextChangedUnderlineSpan.length; i++) {
                        if (mTextChangedEnd > mUnderlineSpanStart[i]) {
                            setSpan((mUnderlineSpanStart[i] < mTextChangedStart) ? mTextChangedStart : mUnderlineSpanStart[i],
                                    (mUnderlineSpanEnd[i] < mTextChangedEnd) ? mUnderlineSpanEnd[i] : mTextChangedEnd,
                                    new UnderlineSpan());
                        }
                    }
                }
            }

            // While composing, the selected style goes only on the tail that the composition
            // gained. That tail runs from start+before to the end, or from start when nothing is
            // beyond it: "ab" at 5 growing to "abc" styles 7..8.
            if (BaseInputConnection.getComposingSpanStart(s) != -1) {
                // A growing composition qualifies when it replaced some text or inserted at most
                // one character, so a fresh multi-character insertion with nothing replaced is not
                // styled here.
                if (mTextChangedAfter > mTextChangedBefore && (mTextChangedBefore != 0 || mTextChangedAfter <= 1)) {
                    if (mIsBoldSelected) {
                        setSpan(((mTextChangedStart + mTextChangedBefore) < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.BOLD));
                    }
                    if (mIsItalicSelected) {
                        setSpan(((mTextChangedStart + mTextChangedBefore) < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.ITALIC));
                    }
                    // Underline is buffered, not set. Example: buffer 5..7 and a change with start
                    // 5, before 2, end 8: the old end 7 equals 5+2, so the run extends to 8. If
                    // the buffer's last end is before the new end without touching the change, a
                    // new run is appended. Otherwise the buffer is replaced by one run covering
                    // start..end.
                    if (mIsUnderlineSelected) {
                        if (mTextChangedUnderlineSpan.length != 0) {
                            if (mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1] == (mTextChangedStart + mTextChangedBefore)) {
                                mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1] = mTextChangedEnd;
                            } else if (mUnderlineSpanEnd[(mTextChangedUnderlineSpan.length - 1)] < mTextChangedEnd) {
                                // Java arrays cannot grow, so the three parallel arrays are copied
                                // into arrays one entry longer and the new run is placed last.
                                UnderlineSpan[] temp_span = new UnderlineSpan[mUnderlineSpanEnd.length + 1];
                                int[] temp_spanStart = new int[temp_span.length];
                                int[] temp_spanEnd = new int[temp_span.length];
                                for (int i = 0; i < mUnderlineSpanEnd.length; i++) {
                                    temp_span[i] = mTextChangedUnderlineSpan[i];
                                    temp_spanStart[i] = mUnderlineSpanStart[i];
                                    temp_spanEnd[i] = mUnderlineSpanEnd[i];
                                }

                                temp_span[temp_span.length - 1] = new UnderlineSpan();
                                temp_spanStart[temp_span.length - 1] = (mTextChangedStart + mTextChangedBefore);
                                temp_spanEnd[temp_span.length - 1] = mTextChangedEnd;
                                mTextChangedUnderlineSpan = temp_span.clone();
                                mUnderlineSpanStart = temp_spanStart.clone();
                                mUnderlineSpanEnd = temp_spanEnd.clone();
                            } else {
                                mTextChangedUnderlineSpan = new UnderlineSpan[]{new UnderlineSpan()};
                                mUnderlineSpanStart = new int[]{(mTextChangedStart)};
                                mUnderlineSpanEnd = new int[]{(mTextChangedEnd)};
                            }
                        } else {
                            mTextChangedUnderlineSpan = new UnderlineSpan[]{new UnderlineSpan()};
                            mUnderlineSpanStart = new int[]{((mTextChangedStart + mTextChangedBefore) < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedStart};
                            mUnderlineSpanEnd = new int[]{(mTextChangedEnd)};
                        }
                    }
                    if (mSelectedFontSize != 3) {
                        setSpan(((mTextChangedStart + mTextChangedBefore) < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedStart, mTextChangedEnd, new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]));
                    }
                    if (mSelectedColor != colorList.mColors[8]) {
                        setSpan(((mTextChangedStart + mTextChangedBefore) < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore) : mTextChangedStart, mTextChangedEnd, new ForegroundColorSpan(mSelectedColor));
                    }
                } else if (mTextChangedUnderlineSpan.length != 0) {
                    if (mTextChangedEnd < mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1]) {
                        mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1] = mTextChangedEnd;
                        if (mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1] <= mUnderlineSpanStart[mTextChangedUnderlineSpan.length - 1]) {
                            UnderlineSpan[] temp_span = new UnderlineSpan[mTextChangedUnderlineSpan.length - 1];
                            int[] temp_spanStart = new int[temp_span.length];
                            int[] temp_spanEnd = new int[temp_span.length];
                            for (int i = 0; i < temp_span.length; i++) {
                                temp_span[i] = mTextChangedUnderlineSpan[i];
                                temp_spanStart[i] = mUnderlineSpanStart[i];
                                temp_spanEnd[i] = mUnderlineSpanEnd[i];
                            }
                            mTextChangedUnderlineSpan = temp_span.clone();
                            mUnderlineSpanStart = temp_spanStart.clone();
                            mUnderlineSpanEnd = temp_spanEnd.clone();
                        }
                    }
                }
            } else if (mTextChangedAfter > 0) {
                if (mHasInputConnection) {
                    if (mTextChangedAfter > mTextChangedBefore) {
                        if (mIsBoldSelected) {
                            setSpan((mTextChangedStart + mTextChangedBefore), mTextChangedEnd, new StyleSpan(Typeface.BOLD));
                        }
                        if (mIsItalicSelected) {
                            setSpan((mTextChangedStart + mTextChangedBefore), mTextChangedEnd, new StyleSpan(Typeface.ITALIC));
                        }
                        if (mIsUnderlineSelected) {
                            setSpan((mTextChangedStart + mTextChangedBefore), mTextChangedEnd, new UnderlineSpan());
                        }
                        if (mSelectedFontSize != 3) {
                            setSpan((mTextChangedStart + mTextChangedBefore), mTextChangedEnd, new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]));
                        }
                        if (mSelectedColor != colorList.mColors[8]) {
                            setSpan((mTextChangedStart + mTextChangedBefore), mTextChangedEnd, new ForegroundColorSpan(mSelectedColor));
                        }
                    }
                } else {
                    if (mIsBoldSelected) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.BOLD));
                    }
                    if (mIsItalicSelected) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(Typeface.ITALIC));
                    }
                    if (mIsUnderlineSelected) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new UnderlineSpan());
                    }
                    if (mSelectedFontSize != 3) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]));
                    }
                    if (mSelectedColor != colorList.mColors[8]) {
                        setSpan(mTextChangedStart, mTextChangedEnd, new ForegroundColorSpan(mSelectedColor));
                    }
                }
            }

            // Recorded here for the next edit and for the handler's check of composing state.
            mHasInputConnection = BaseInputConnection.getComposingSpanStart(s) != -1 ? true : false;

            // When the text length changed, the selected style is rebuilt from the character
            // before the end of the changed range, or from 0..0 when that end is 0.
            if (mTextChangedAfter != mTextChangedBefore) {
                boolean need_to_set_bold = false;
                boolean need_to_set_italic = false;
                for (int i = 0; i < getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, StyleSpan.class).length; i++) {
                    if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, StyleSpan.class)[i].getStyle() == Typeface.BOLD) {
                        need_to_set_bold = true;
                    }
                    if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, StyleSpan.class)[i].getStyle() == Typeface.ITALIC) {
                        need_to_set_italic = true;
                    }
                }
                mIsBoldSelected = need_to_set_bold;
                mIsItalicSelected = need_to_set_italic;
                // While composing, underline is read from the last buffered run, because no
                // UnderlineSpan exists in the text yet. It counts when the change end lies in that
                // run's (start, end] range.
                if (BaseInputConnection.getComposingSpanStart(getEditableText()) != -1) {
                    if (mUnderlineSpanEnd.length != 0 ) {
                        mIsUnderlineSelected = (mTextChangedEnd > mUnderlineSpanStart[mUnderlineSpanStart.length - 1] && mTextChangedEnd <= mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1]) ? true:false;
                    } else {
                        mIsUnderlineSelected = false;
                    }
                } else {
                    mIsUnderlineSelected = getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, UnderlineSpan.class).length != 0 ? true : false;
                }
                mSelectedColor = getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, ForegroundColorSpan.class).length != 0 ? getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, ForegroundColorSpan.class)[0].getForegroundColor() : colorList.mColors[8];
                // The span size is matched against mFontSize entries 0, 1, 3, 4, 5 and 6. A size
                // that matches none of them leaves mSelectedFontSize unchanged, and no size span
                // at all gives index 3.
                if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class).length != 0) {
                    if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[0]) {
                        mSelectedFontSize = 1;
                    } else if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                        mSelectedFontSize = 2;
                    } else if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                        mSelectedFontSize = 4;
                    } else if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                        mSelectedFontSize = 5;
                    } else if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                        mSelectedFontSize = 6;
                    } else if (getEditableText().getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                        mSelectedFontSize = 7;
                    }
                } else {
                    mSelectedFontSize = 3;
                }
            }
            // Called after every edit, whether or not the selected style changed.
            mCallback.onSelectionChanges();
        }

        // Runs before the text changes: it snapshots spans over the text about to be replaced,
        // which afterTextChanged later restores.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mTextChangedAfter = after;
            // Any replacement or deletion first clears the old style, size and color snapshots, so
            // only spans overlapping this edit are restored.
            if (count > 0) {
                if (mTextChangedStyleSpan.length != 0) {
                    mTextChangedStyleSpan = new StyleSpan[]{};
                    mStyleSpanStart = new int[]{};
                    mStyleSpanEnd = new int[]{};
                }
                if (mTextChangedSizeSpan.length != 0) {
                    mTextChangedSizeSpan = new AbsoluteSizeSpan[]{};
                    mSizeSpanStart = new int[]{};
                    mSizeSpanEnd = new int[]{};
                }
                if (mTextChangedColorSpan.length != 0) {
                    mTextChangedColorSpan = new ForegroundColorSpan[]{};
                    mColorSpanStart = new int[]{};
                    mColorSpanEnd = new int[]{};
                }

                if (getEditableText().getSpans(start, start + count, StyleSpan.class).length != 0) {
                    // The array is cloned, and each span's bounds are stored while the old offsets
                    // are still valid.
                    mTextChangedStyleSpan = getEditableText().getSpans(start, start + count, StyleSpan.class).clone();
                    mStyleSpanStart = new int[mTextChangedStyleSpan.length];
                    mStyleSpanEnd = new int[mTextChangedStyleSpan.length];
                    for (int i = 0; i < mTextChangedStyleSpan.length; i++) {
                        mStyleSpanStart[i] = getEditableText().getSpanStart(mTextChangedStyleSpan[i]);
                        mStyleSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedStyleSpan[i]);
                    }
                }

                if (getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class).length != 0) {
                    mTextChangedSizeSpan = getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class).clone();
                    mSizeSpanStart = new int[mTextChangedSizeSpan.length];
                    mSizeSpanEnd = new int[mTextChangedSizeSpan.length];
                    for (int i = 0; i < mTextChangedSizeSpan.length; i++) {
                        mSizeSpanStart[i] = getEditableText().getSpanStart(mTextChangedSizeSpan[i]);
                        mSizeSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedSizeSpan[i]);
                    }
                }

                if (getEditableText().getSpans(start, start + count, ForegroundColorSpan.class).length != 0) {
                    mTextChangedColorSpan = getEditableText().getSpans(start, start + count, ForegroundColorSpan.class).clone();
                    mColorSpanStart = new int[mTextChangedColorSpan.length];
                    mColorSpanEnd = new int[mTextChangedColorSpan.length];
                    for (int i = 0; i < mTextChangedColorSpan.length; i++) {
                        mColorSpanStart[i] = getEditableText().getSpanStart(mTextChangedColorSpan[i]);
                        mColorSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedColorSpan[i]);
                    }
                }

                // Underline is snapshotted only for deletions or single-character replacements
                // outside composing, so a composing underline buffer is not overwritten.
                if (after == 0 || after == 1) {
                    if (!mHasInputConnection) {
                        if (mTextChangedUnderlineSpan.length != 0) {
                            mTextChangedUnderlineSpan = new UnderlineSpan[]{};
                            mUnderlineSpanStart = new int[]{};
                            mUnderlineSpanEnd = new int[]{};
                        }
                        if (getEditableText().getSpans(start, start + count, UnderlineSpan.class).length != 0) {
                            mTextChangedUnderlineSpan = getEditableText().getSpans(start, start + count, UnderlineSpan.class).clone();
                            mUnderlineSpanStart = new int[mTextChangedUnderlineSpan.length];
                            mUnderlineSpanEnd = new int[mTextChangedUnderlineSpan.length];
                            for (int i = 0; i < mTextChangedUnderlineSpan.length; i++) {
                                mUnderlineSpanStart[i] = getEditableText().getSpanStart(mTextChangedUnderlineSpan[i]);
                                mUnderlineSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedUnderlineSpan[i]);
                            }
                        }
                    }
                }
            } else if (count == 0 && after == 1) {

                if (mTextChangedStyleSpan.length != 0) {
                    mTextChangedStyleSpan = new StyleSpan[]{};
                    mStyleSpanStart = new int[]{};
                    mStyleSpanEnd = new int[]{};
                }
                if (mTextChangedUnderlineSpan.length != 0) {
                    mTextChangedUnderlineSpan = new UnderlineSpan[]{};
                    mUnderlineSpanStart = new int[]{};
                    mUnderlineSpanEnd = new int[]{};
                }
                if (mTextChangedSizeSpan.length != 0) {
                    mTextChangedSizeSpan = new AbsoluteSizeSpan[]{};
                    mSizeSpanStart = new int[]{};
                    mSizeSpanEnd = new int[]{};
                }
                if (mTextChangedColorSpan.length != 0) {
                    mTextChangedColorSpan = new ForegroundColorSpan[]{};
                    mColorSpanStart = new int[]{};
                    mColorSpanEnd = new int[]{};
                }
            }
        }

        // Runs before afterTextChanged of the same edit: spans copied onto the inserted text here
        // are overridden by the restore and selected-style steps that follow.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mTextChangedBefore = before;
            if (count > 0) {
                // As in mTextWatcher's drag handling, getSpans is queried on each pass and i is
                // stepped back after each setSpan call.
                for (int i = 0; i < getEditableText().getSpans(start, start + count, StyleSpan.class).length; i++) {
                    switch (getEditableText().getSpans(start, start + count, StyleSpan.class)[i].getStyle()) {
                        case Typeface.BOLD:
                            setSpan(start, start + count, new StyleSpan(Typeface.BOLD));
                            i--;
                            break;
                        case Typeface.ITALIC:
                            setSpan(start, start + count, new StyleSpan(Typeface.ITALIC));
                            i--;
                            break;
                        default:
                            break;
                    }
                }
                // Underline is left untouched while composing, because composing underline lives
                // in the buffer arrays.
                if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1 && getEditableText().getSpans(start, start + count, UnderlineSpan.class).length != 0) {
                    setSpan(start, start + count, new UnderlineSpan());
                }
                // setSpan is called with the default color, then every overlapping color span is
                // removed; size spans follow with mFontSize[2]. Inserted text therefore carries no
                // color or size until afterTextChanged restores or applies them.
                if (getEditableText().getSpans(start, start + count, ForegroundColorSpan.class).length != 0) {
                    setSpan(start, start + count, new ForegroundColorSpan(colorList.mColors[8]));
                    for (ForegroundColorSpan color_span : getEditableText().getSpans(start, start + count, ForegroundColorSpan.class)) {
                        getEditableText().removeSpan(color_span);
                    }
                }
                if (getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class).length != 0) {
                    setSpan(start, start + count, new AbsoluteSizeSpan(fontSizeList.mFontSize[2]));
                    for (AbsoluteSizeSpan size_span : getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class)) {
                        getEditableText().removeSpan(size_span);
                    }
                }
            }
            // Recorded after the span changes, for afterTextChanged to read.
            mTextChangedStart = start;
            mTextChangedEnd = start + count;
        }
    };

    /**
     * Message 5 polls the composing state, and message 9 detaches the span watcher; the code that
     * sends them is not part of this class body.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // Composing has ended. If it had been active, the buffered underline runs are
                    // committed as spans; then every snapshot is cleared, and the selected style
                    // is rebuilt from the caret or selection.
                    if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1) {
                        if (mHasInputConnection) {
                            mHasInputConnection = false;
                            for(int i=0; i < mTextChangedUnderlineSpan.length; i++) {
                                setSpan(mUnderlineSpanStart[i], mUnderlineSpanEnd[i], mTextChangedUnderlineSpan[i]);
                            }

                        }
                        mTextChangedUnderlineSpan = new UnderlineSpan[]{};
                        mUnderlineSpanStart = new int[]{};
                        mUnderlineSpanEnd = new int[]{};
                        mTextChangedStyleSpan = new StyleSpan[]{};
                        mStyleSpanStart = new int[]{};
                        mStyleSpanEnd = new int[]{};
                        mIsAutoCompleteEnable = false;
                        mTextChangedSizeSpan = new AbsoluteSizeSpan[]{};
                        mSizeSpanStart = new int[]{};
                        mSizeSpanEnd = new int[]{};
                        mTextChangedColorSpan = new ForegroundColorSpan[]{};
                        mColorSpanStart = new int[]{};
                        mColorSpanEnd = new int[]{};

                        // With a caret and non-empty text, the style is read from the character
                        // after the caret at offset 0, and otherwise from the character before it.
                        // Example: caret 0 in "Hi" reads 0..1, and caret 3 reads 2..3. Empty text
                        // leaves the state as it is, with no callback.
                        if (getSelectionStart() == getSelectionEnd()) {
                            if (getText().length() != 0) {
                                boolean need_to_set_bold = false;
                                boolean need_to_set_italic = false;
                                boolean need_to_set_underline = false;
                                if (getSelectionStart() == 0) {
                                    for (int i = 0; i < getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, StyleSpan.class).length; i++) {
                                        if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, StyleSpan.class)[i].getStyle() == Typeface.BOLD) {
                                            need_to_set_bold = true;
                                        }
                                        if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, StyleSpan.class)[i].getStyle() == Typeface.ITALIC) {
                                            need_to_set_italic = true;
                                        }
                                    }
                                    need_to_set_underline = getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, UnderlineSpan.class).length != 0 ? true : false;
                                    mSelectedColor = getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, ForegroundColorSpan.class).length != 0 ? getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, ForegroundColorSpan.class)[0].getForegroundColor() : colorList.mColors[8];
                                    if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class).length != 0) {
                                        // The same size matching as in afterTextChanged: index 3
                                        // is used when no size span exists, and an unmatched size
                                        // leaves the old value.
                                        if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[0]) {
                                            mSelectedFontSize = 1;
                                        } else if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                            mSelectedFontSize = 2;
                                        } else if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                            mSelectedFontSize = 4;
                                        } else if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                            mSelectedFontSize = 5;
                                        } else if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                            mSelectedFontSize = 6;
                                        } else if (getEditableText().getSpans(getSelectionStart(), (getSelectionStart()) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                            mSelectedFontSize = 7;
                                        }
                                    } else {
                                        mSelectedFontSize = 3;
                                    }
                                } else {
                                    for (int i = 0; i < getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), StyleSpan.class).length; i++) {
                                        if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), StyleSpan.class)[i].getStyle() == Typeface.BOLD) {
                                            need_to_set_bold = true;
                                        }
                                        if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), StyleSpan.class)[i].getStyle() == Typeface.ITALIC) {
                                            need_to_set_italic = true;
                                        }
                                    }
                                    need_to_set_underline = getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), UnderlineSpan.class).length != 0 ? true : false;
                                    mSelectedColor = getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), ForegroundColorSpan.class).length != 0 ? getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), ForegroundColorSpan.class)[0].getForegroundColor() : colorList.mColors[8];
                                    if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class).length != 0) {
                                        if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[0]) {
                                            mSelectedFontSize = 1;
                                        } else if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                            mSelectedFontSize = 2;
                                        } else if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                            mSelectedFontSize = 4;
                                        } else if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                            mSelectedFontSize = 5;
                                        } else if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                            mSelectedFontSize = 6;
                                        } else if (getEditableText().getSpans(getSelectionEnd() - 1, getSelectionEnd(), AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                            mSelectedFontSize = 7;
                                        }
                                    } else {
                                        mSelectedFontSize = 3;
                                    }
                                }
                                mIsBoldSelected = need_to_set_bold;
                                mIsItalicSelected = need_to_set_italic;
                                mIsUnderlineSelected = need_to_set_underline;
                                mCallback.onSelectionChanges();
                            }

                        } else {
                            if (getSelectionStart() != getSelectionEnd()) {
                                // The bounds are ordered so a selection dragged backwards gives
                                // the same result; the style is read from the first selected
                                // character.
                                int selection_start = (getSelectionStart() < getSelectionEnd()) ? getSelectionStart() : getSelectionEnd();
                                int selection_end = (getSelectionStart() < getSelectionEnd()) ? getSelectionEnd() : getSelectionStart();
                                boolean need_to_set_bold = false;
                                boolean need_to_set_italic = false;
                                boolean need_to_set_underline = false;
                                for (int i = 0; i < getEditableText().getSpans(selection_start, (selection_start) + 1, StyleSpan.class).length; i++) {
                                    StyleSpan temp_span = getEditableText().getSpans(selection_start, (selection_start) + 1, StyleSpan.class)[i];
                                    if (temp_span.getStyle() == Typeface.BOLD) {
                                        if (getEditableText().getSpanStart(temp_span) <= selection_start) {
                                            getEditableText().getSpanEnd(temp_span);
                                        }
                                        need_to_set_bold = true;
                                        int length = getEditableText().getSpans(selection_start, (selection_start) + 1, StyleSpan.class).length;
                                    }
                                    if (temp_span.getStyle() == Typeface.ITALIC) {
                                        if (getEditableText().getSpanStart(temp_span) <= selection_start) {
                                            getEditableText().getSpanEnd(temp_span);
                                        }
                                        need_to_set_italic = true;
                                        int length = getEditableText().getSpans(selection_start, (selection_start) + 1, StyleSpan.class).length;
                                    }
                                }
                                int length = getEditableText().getSpans(selection_start, (selection_start) + 1, StyleSpan.class).length;
                                if (getEditableText().getSpans(selection_start, (selection_start) + 1, UnderlineSpan.class).length != 0) {
                                    // The underline check uses the first selected character, but
                                    // the span is taken from the whole selection.
                                    UnderlineSpan temp_span = getEditableText().getSpans(selection_start, selection_end, UnderlineSpan.class)[0];
                                    if (getEditableText().getSpanStart(temp_span) <= selection_start) {
                                        getEditableText().getSpanEnd(temp_span);
                                    }
                                    need_to_set_underline = true;
                                }
                                mSelectedColor = getEditableText().getSpans(selection_start, (selection_start) + 1, ForegroundColorSpan.class).length != 0 ? getEditableText().getSpans(selection_start, (selection_start) + 1, ForegroundColorSpan.class)[0].getForegroundColor() : colorList.mColors[8];
                                if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class).length != 0) {
                                    if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[0]) {
                                        mSelectedFontSize = 1;
                                    } else if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                        mSelectedFontSize = 2;
                                    } else if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                        mSelectedFontSize = 4;
                                    } else if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                        mSelectedFontSize = 5;
                                    } else if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                        mSelectedFontSize = 6;
                                    } else if (getEditableText().getSpans(selection_start, (selection_start) + 1, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                        mSelectedFontSize = 7;
                                    }
                                } else {
                                    mSelectedFontSize = 3;
                                }
                                mIsBoldSelected = need_to_set_bold;
                                mIsItalicSelected = need_to_set_italic;
                                mIsUnderlineSelected = need_to_set_underline;
                                mCallback.onSelectionChanges();
                            }
                        }
                        // Once composing has ended, no new message is sent, so polling stops until
                        // another message 5 arrives.
                        break;
                    }

                    // keep polling while text is still being composed
                    if (hasWindowFocus()) {
                        // A copy is sent because the Looper recycles the message being handled
                        // once dispatch returns.
                        sendMessageDelayed(Message.obtain(msg), 100);
                    }

                    break;
                // Detaching the span watcher clears mHasSpanTextWatcher, so mTextWatcher again
                // records ranges and applies formatting.
                case 9:
                    if (mHasSpanTextWatcher) {
                        removeTextChangedListener(mSpanTextWatcher);
                        mHasSpanTextWatcher = false;
                    }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Call back of this view
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * Empty callback implementation
     */
    private static class EmptyCallback implements Callback {
        /**
         * A no-op callback shared by all instances, so mCallback.onSelectionChanges() can be
         * called without a null check.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onSelectionChanges() {
        }
    }

    /**
     * Inflation constructor: the superclass builds the EditText from XML attributes before init()
     * runs.
     */
    public htmlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

}
