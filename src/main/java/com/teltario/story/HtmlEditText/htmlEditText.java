/*
 * Turns EditText into a rich-text editor that keeps bold, italic, underline, color and absolute
 * size as spans, styles newly typed text with the selected styles and reports the style at the
 * caret through Callback. mTextWatcher is attached in init and never removed here; it records each
 * edit, and non-space input attaches mSpanTextWatcher, which captures spans of replaced text,
 * restores them, handles input-method composing and re-derives the selected-style flags. Selection
 * changes reach mHandler as delayed messages that wait for composing to end, flush deferred
 * underlines and read styles at the caret. The private setSpan helper trims, toggles, sets and
 * merges spans of one type.
 */
package com.teltario.story.HtmlEditText;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class htmlEditText extends EditText {

    /**
     * Shared by every instance because it is static; within this class it is only ever cleared, in
     * mTextWatcher.onTextChanged, once nothing is being composed and the layout has lines.
     */
    public static boolean sCancelSelectedFlag = false;

    private int textMode = 0;
    /**
     * Tracks whether mSpanTextWatcher is currently attached, so it is added once and removed once;
     * mTextWatcher also uses it to decide whether it still owns the change-range fields.
     */
    boolean mHasSpanTextWatcher = false;
    TextWatcher mTextWatcher;
    /**
     * Font size level from 1 to 7, used as fontSizeList.mFontSize[level - 1]. Level 3 is the
     * starting value and means no size span is added, so level 5 selects mFontSize[4] while level
     * 3 adds nothing.
     */
    int mSelectedFontSize = 3;
    /**
     * Styles to give the next typed characters. The UI sets them through the setters, and the
     * watchers and handler overwrite them with what the text around the caret carries after edits
     * and selection changes.
     */
    boolean mIsBoldSelected = false;
    boolean mIsItalicSelected = false;
    boolean mIsUnderlineSelected = false;
    boolean mNeedToResetSpan = false;
    boolean mIsAutoCompleteEnable = false;
    /**
     * Range [mTextChangedStart, mTextChangedEnd) of the text inserted by the latest edit, written
     * in onTextChanged and read by the afterTextChanged callbacks; the start stays -1 until the
     * first edit.
     */
    int mTextChangedStart = -1;
    int mTextChangedEnd = 0;
    /**
     * Spans captured from the replaced range just before an edit, each array paired with start and
     * end arrays of the same length at the same index; mSpanTextWatcher re-applies them, clipped
     * to the new text, once the edit lands.
     */
    StyleSpan[] mTextChangedStyleSpan = new StyleSpan[0];
    /**
     * Besides captured underlines, this list and mUnderlineSpanStart/End also hold underlines
     * deferred while an input method composes; those are set on the text only on the edit that
     * ends composing or in the selection handler.
     */
    UnderlineSpan[] mTextChangedUnderlineSpan = new UnderlineSpan[0];
    AbsoluteSizeSpan[] mTextChangedSizeSpan = new AbsoluteSizeSpan[0];
    ForegroundColorSpan[] mTextChangedColorSpan = new ForegroundColorSpan[0];
    /**
     * Each start/end pair holds the bounds the matching captured span had before the edit, since
     * the span itself may be removed or moved by the edit.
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
     * The after and before counts of the latest edit as the watchers report them; after greater
     * than before means the text grew, after 0 means a pure deletion.
     */
    int mTextChangedAfter = 0;
    int mTextChangedBefore = 0;
    /**
     * Attached only while mHasSpanTextWatcher is true: mTextWatcher attaches it on non-space input
     * and the drag message detaches it, so during a drag only mTextWatcher sees edits.
     */
    final TextWatcher mSpanTextWatcher;
    /**
     * True when the previous edit left a composing region. Comparing it with the current composing
     * state lets the code notice the edit that ends composing and flush the deferred underlines
     * then.
     */
    boolean mHasInputConnection = false;
    /**
     * ImageSpans removed by a multi-character deletion, with their former start offsets in the
     * parallel array, kept so afterTextChanged can put them back on their object characters.
     */
    ImageSpan[] mTextChangedImageSpan = new ImageSpan[0];
    int[] mImageSpanPosition = new int[0];
    private boolean mIsDragging = false;
    /**
     * Code point searched for in dropped and removed text to locate image characters;
     * Character.toChars turns it into the single char the loops compare against.
     */
    private final int OBJ_CODE_POINT = 0xfffc;
    /**
     * Range the dragged text was inserted at, recorded by afterTextChanged; both stay -1 when no
     * drop is pending, and the source deletion copies spans onto this range.
     */
    private int mDragPositionStart = -1;
    private int mDragPositionEnd = -1;
    /**
     * Drop start followed by the index of each OBJ_CODE_POINT character in the dropped text, used
     * to move ImageSpans from the source position to the drop position.
     */
    private ArrayList<Integer> mObjPosition = new ArrayList<Integer>();
    /**
     * Empty spannable installed as the initial buffer in init.
     */
    SpannableString text = new SpannableString("");
    /**
     * colorList.mColors[8] is the starting color and is treated throughout as no color span:
     * comparisons against it decide whether a color span is added at all.
     */
    int mSelectedColor = colorList.mColors[8];
    /**
     * Message codes for mHandler; onSelectionChanged sends the literal values 5 and 9, which equal
     * these two constants.
     */
    public final static int SELECTION_CHANGE_EVENT = 5;
    public final static int DRAG_MESSAGE_NUMBER = 9;
    private Handler mHandler;
    public final static int NORMAL_TYPE = 0;
    public final static int BOLD_TYPE = 2;
    public final static int NITALIC_TYPE = 4;
    public final static int UNDERLINE_TYPE = 8;
    /**
     * Never null: setCallback swaps null for the no-op instance, so the watchers and handler call
     * it without checks.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * Receives onSelectionChanges after the selected-style flags have been refreshed, so
     * getBoldSelected and its siblings already return the new values when it is called.
     */
    public interface Callback {
        public void onSelectionChanges();
    }

    /**
     * No-op Callback used until a real one is set and whenever null is passed.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onSelectionChanges() {
            // do nothing
        }
    }

    /**
     * Delegates with a null attribute set so both constructors run the same setup.
     */
    public htmlEditText(Context context) {
        this(context, null);
    }

    /**
     * Builds both watchers and the handler, then init attaches mTextWatcher; the null check on
     * mHandler in onSelectionChanged covers selection events that arrive while mHandler is still
     * unassigned.
     */
    public htmlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Applies the selected styles to newly entered text
        mTextWatcher = new TextWatcher() {
            // Runs after every edit. Its styling part works only while mSpanTextWatcher is
            // detached, since that watcher takes over the change fields and styling once attached;
            // the image restore and drag parts run either way.
            @Override
            public void afterTextChanged(Editable s) {
                // With mSpanTextWatcher attached, the change-range fields belong to it, so this
                // whole styling block is skipped.
                if (!mHasSpanTextWatcher) {
                    // Drop the foreground color spans of the composing text
                    if(BaseInputConnection.getComposingSpanStart(s) != -1 && getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class).length != 0){
                        // Re-querying the spans after each removal and stepping i back keeps the
                        // index at 0, so the loop runs until no color span is left in the changed
                        // range.
                        for (int i = 0; i < getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class).length; i++) {
                            getEditableText().removeSpan(getEditableText().getSpans(mTextChangedStart, mTextChangedEnd, ForegroundColorSpan.class)[i]);
                            i--;
                        }
                    }
                    // Only a change holding a non-space character attaches mSpanTextWatcher, so
                    // spaces typed on their own stay with this watcher; the span watcher then
                    // stays attached until the drag message removes it.
                    for (int j = mTextChangedStart; j < mTextChangedEnd; j++) {
                        if(s.charAt(j) != ' '){
                            addTextChangedListener(htmlEditText.this.mSpanTextWatcher);
                            mHasSpanTextWatcher = true;
                            break;
                        }
                    }
                    // Selected styles are applied here only for single-character inserts; with
                    // after = 1 and start 7, the new character's range is [7, 8) and each selected
                    // style gets its own span there.
                    if (mTextChangedAfter == 1) {
                        if (mIsBoldSelected) {
                            // Spans are exclusive at both ends, so text later typed against their
                            // edges does not inherit them; extending a style is left to the
                            // watchers, which add spans explicitly.
                            s.setSpan(new StyleSpan(Typeface.BOLD),
                                    mTextChangedStart, mTextChangedEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (mIsItalicSelected) {
                            s.setSpan(new StyleSpan(Typeface.ITALIC),
                                    mTextChangedStart, mTextChangedEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (mIsUnderlineSelected) {
                            // Outside composing the underline is set at once; while composing it
                            // is only remembered in the deferred list.
                            if (BaseInputConnection.getComposingSpanStart(s) == -1) {
                                s.setSpan(new UnderlineSpan(),
                                        mTextChangedStart, mTextChangedEnd,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                mTextChangedUnderlineSpan = new UnderlineSpan[] { new UnderlineSpan() };
                                // While composing, underline is deferred, not set. Its range starts
                                // after the replaced part, at start + before.
                                mUnderlineSpanStart = new int[] { mTextChangedStart + mTextChangedBefore };
                                mUnderlineSpanEnd = new int[] { mTextChangedEnd };
                            }
                        }
                        // Only a color other than the starting one adds a span, so plain typing
                        // leaves no color spans behind.
                        if (mSelectedColor != colorList.mColors[8]) {
                            s.setSpan(new ForegroundColorSpan(mSelectedColor),
                                    mTextChangedStart, mTextChangedEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Level 3 adds no span; level 5 would add
                        // AbsoluteSizeSpan(fontSizeList.mFontSize[4]) over the new character.
                        if (mSelectedFontSize != 3) {
                            s.setSpan(
                                    new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]),
                                    mTextChangedStart, mTextChangedEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Records whether this edit left a composing region, which mSpanTextWatcher
                    // and the selection handler read later to detect the end of composing.
                    if(BaseInputConnection.getComposingSpanStart(s) != -1){
                        mHasInputConnection = true;
                    }else{
                        mHasInputConnection = false;
                    }
                }

                // Puts back ImageSpans captured by beforeTextChanged when a multi-character
                // deletion removed them; this runs when the latest edit replaced at most one
                // character or inserted text.
                if (mTextChangedImageSpan.length > 0
                        && (mTextChangedBefore <= 1 || mTextChangedAfter != 0)) {
                    for (int i = 0; i < mTextChangedImageSpan.length; i++) {
                        // A position is restored only if it lies before the end of the latest
                        // change and still holds a character from the Unicode SPECIALS block,
                        // which contains OBJ_CODE_POINT; other positions are skipped silently.
                        if (mImageSpanPosition[i] < mTextChangedEnd) {
                            if (Character.UnicodeBlock.of(s.charAt(mImageSpanPosition[i]))
                                    .equals(Character.UnicodeBlock.SPECIALS)) {
                                // The remembered span object itself is set again, one character
                                // wide, so its drawable and any other state it carries are kept.
                                s.setSpan(mTextChangedImageSpan[i], mImageSpanPosition[i],
                                        mImageSpanPosition[i] + 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    // The captures are kept while composing, so later edits of the same
                    // composition can restore them again; they are dropped once composing ends.
                    if (BaseInputConnection.getComposingSpanStart(s) == -1) {
                        mTextChangedImageSpan = new ImageSpan[0];
                        mImageSpanPosition = new int[0];
                    }
                }
                // During a drag the dropped text arrives as an insertion: this records its range
                // and strips its styles, so the source deletion handled in beforeTextChanged can
                // copy the original spans onto it.
                if (isDragging()) {
                    // A drop of a single space is not recorded as the drag range, matching the
                    // same test on the source side.
                    if ((mTextChangedAfter > 1)
                            || (mTextChangedAfter > 0 && s.charAt(mTextChangedStart) != ' ')) {
                        mDragPositionStart = mTextChangedStart;
                        mDragPositionEnd = mTextChangedEnd;
                    }

                    // setSpan clears a style already covering the start instead of adding one, so
                    // calling it with bold or italic trims those spans out of the drop range;
                    // stepping j back re-queries the shrinking span list.
                    if (mTextChangedAfter > 0) {
                        for (int j = 0; j < getEditableText().getSpans(mTextChangedStart,
                                mTextChangedEnd, StyleSpan.class).length; j++) {
                            switch (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd,
                                    StyleSpan.class)[j].getStyle()) {
                                case Typeface.BOLD:
                                    setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                            Typeface.BOLD));
                                    j--;
                                    break;
                                case Typeface.ITALIC:
                                    setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                            Typeface.ITALIC));
                                    j--;
                                    break;
                                case Typeface.BOLD_ITALIC:
                                    break;
                            }
                        }
                        // The same toggle behaviour of setSpan removes underline spans from the
                        // dropped range.
                        if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd,
                                UnderlineSpan.class).length != 0) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new UnderlineSpan());
                        }
                        // Color and size do not toggle in setSpan, so a span with the starting
                        // value is set first to split off the parts outside the range, and then
                        // every span of that type left inside the range is removed.
                        if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd,
                                ForegroundColorSpan.class).length != 0) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new ForegroundColorSpan(
                                    colorList.mColors[8]));
                            for (ForegroundColorSpan span : getEditableText().getSpans(mTextChangedStart,
                                    mTextChangedEnd, ForegroundColorSpan.class)) {
                                getEditableText().removeSpan(span);
                            }
                        }
                        if (getEditableText().getSpans(mTextChangedStart, mTextChangedEnd,
                                AbsoluteSizeSpan.class).length != 0) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new AbsoluteSizeSpan(
                                    fontSizeList.mFontSize[3 - 1]));
                            for (AbsoluteSizeSpan span : getEditableText().getSpans(mTextChangedStart,
                                    mTextChangedEnd, AbsoluteSizeSpan.class)) {
                                getEditableText().removeSpan(span);
                            }
                        }
                    }

                    // If the drop contains OBJ_CODE_POINT characters, mObjPosition records the
                    // drop start then each such index; a drop at 10 with objects at offsets 2 and
                    // 5 gives [10, 12, 15], which beforeTextChanged matches against the source.
                    if (s.toString()
                            .substring(mTextChangedStart, mTextChangedEnd)
                            .contains(String.valueOf(Character.toChars(OBJ_CODE_POINT)))) {
                        // The drop start goes first so later entries can be turned back into
                        // offsets within the dropped text.
                        mObjPosition.add(mTextChangedStart);
                        for (int j = mTextChangedStart; j < mTextChangedEnd; j++) {
                            if (Character.valueOf(s.toString().charAt(j))
                                    .compareTo(
                                            Character.valueOf(Character.toChars(OBJ_CODE_POINT)[0])) == 0) {
                                mObjPosition.add(j);
                            }
                        }
                        return;
                    }
                }
            }

            // Captures state the edit is about to destroy: the insert length, ImageSpans in a
            // range being deleted, and, during a drag, the spans of the text leaving the source.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Once mSpanTextWatcher is attached it records the insert length itself, so this
                // write is skipped.
                if (!mHasSpanTextWatcher) {
                    mTextChangedAfter = after;
                }
                // Only a deletion of more than one character with nothing inserted captures
                // ImageSpans and their start offsets; mImageSpanPosition is sized to stay parallel
                // to mTextChangedImageSpan.
                if (count > 1 && after == 0) {
                    mTextChangedImageSpan = getEditableText().getSpans(start, start + count,
                            ImageSpan.class);
                    mImageSpanPosition = new int[mTextChangedImageSpan.length];
                    for (int i = 0; i < mTextChangedImageSpan.length; i++) {
                        mImageSpanPosition[i] = getEditableText().getSpanStart(
                                mTextChangedImageSpan[i]);
                    }
                }
                if (isDragging()) {
                    // Runs for the source deletion of a drag, reading the drop range that
                    // afterTextChanged recorded; a lone space is ignored, as on the drop side.
                    if (count > 1 || (count > 0 && s.charAt(start) != ' ')) {
                        Editable editable = getEditableText();
                        // Each span overlapping the removed range [start, start + count) is copied
                        // to the drop range at the same offsets: a start before the range maps to
                        // mDragPositionStart, otherwise to mDragPositionStart plus its offset; an
                        // end past the range maps to mDragPositionEnd, otherwise to
                        // mDragPositionEnd minus its distance to the range end.
                        for (int i = 0; i < editable.getSpans(start, start + count, StyleSpan.class).length; i++) {
                            int spanStartPosition = editable.getSpanStart(editable.getSpans(start,
                                    start + count, StyleSpan.class)[i]);
                            int spanEndPosition = editable.getSpanEnd(editable.getSpans(start,
                                    start + count, StyleSpan.class)[i]);
                            switch (editable.getSpans(start, start + count, StyleSpan.class)[i].getStyle()) {
                                case Typeface.BOLD:
                                    // Example: removed range [20, 30) dropped at [50, 60): a bold
                                    // span [25, 40) becomes [55, 60), and a bold span [15, 22)
                                    // becomes [50, 52).
                                    setSpan(
                                            (spanStartPosition < start) ? mDragPositionStart
                                                    : (mDragPositionStart + (spanStartPosition - start)),
                                            (spanEndPosition > (start + count)) ? mDragPositionEnd
                                                    : (mDragPositionEnd - (start + count - spanEndPosition)),
                                            new StyleSpan(Typeface.BOLD));

                                    break;
                                case Typeface.ITALIC:
                                    setSpan(
                                            (spanStartPosition < start) ? mDragPositionStart
                                                    : (mDragPositionStart + (spanStartPosition - start)),
                                            (spanEndPosition > (start + count)) ? mDragPositionEnd
                                                    : (mDragPositionEnd - (start + count - spanEndPosition)),
                                            new StyleSpan(Typeface.ITALIC));
                                    break;
                                case Typeface.BOLD_ITALIC:
                                    break;
                            }
                        }

                        // Underline, color and size spans are copied with the same mapping; color
                        // and size keep the value of the source span.
                        for (int i = 0; i < editable.getSpans(start, start + count,
                                UnderlineSpan.class).length; i++) {
                            int spanStartPosition = editable.getSpanStart(editable.getSpans(start,
                                    start + count, UnderlineSpan.class)[i]);
                            int spanEndPosition = editable.getSpanEnd(editable.getSpans(start,
                                    start + count, UnderlineSpan.class)[i]);
                            setSpan(
                                    (spanStartPosition < start) ? mDragPositionStart
                                            : (mDragPositionStart + (spanStartPosition - start)),
                                    (spanEndPosition > (start + count)) ? mDragPositionEnd
                                            : (mDragPositionEnd - (start + count - spanEndPosition)),
                                    new UnderlineSpan());
                        }

                        for (int i = 0; i < editable.getSpans(start, start + count,
                                ForegroundColorSpan.class).length; i++) {
                            int spanStartPosition = editable
                                    .getSpanStart(editable.getSpans(start, start + count,
                                            ForegroundColorSpan.class)[i]);
                            int spanEndPosition = editable.getSpanEnd(editable.getSpans(start,
                                    start + count, ForegroundColorSpan.class)[i]);
                            // The copied color is read from the source span found by the same
                            // query, so the drop shows the original color.
                            setSpan(
                                    (spanStartPosition < start) ? mDragPositionStart
                                            : (mDragPositionStart + (spanStartPosition - start)),
                                    (spanEndPosition > (start + count)) ? mDragPositionEnd
                                            : (mDragPositionEnd - (start + count - spanEndPosition)),
                                    new ForegroundColorSpan(editable.getSpans(start, start + count,
                                            ForegroundColorSpan.class)[i].getForegroundColor()));
                        }

                        for (int i = 0; i < editable.getSpans(start, start + count,
                                AbsoluteSizeSpan.class).length; i++) {
                            int spanStartPosition = editable.getSpanStart(editable.getSpans(start,
                                    start + count, AbsoluteSizeSpan.class)[i]);
                            int spanEndPosition = editable.getSpanEnd(editable.getSpans(start,
                                    start + count, AbsoluteSizeSpan.class)[i]);
                            setSpan(
                                    (spanStartPosition < start) ? mDragPositionStart
                                            : (mDragPositionStart + (spanStartPosition - start)),
                                    (spanEndPosition > (start + count)) ? mDragPositionEnd
                                            : (mDragPositionEnd - (start + count - spanEndPosition)),
                                    new AbsoluteSizeSpan(editable.getSpans(start, start + count,
                                            AbsoluteSizeSpan.class)[i].getSize()));
                        }

                        // With a collapsed caret the style flags are refreshed from the last
                        // dropped character, the one before mDragPositionEnd.
                        if (getSelectionStart() == getSelectionEnd()) {
                            // Posting defers the refresh until the current text change has
                            // returned; the runnable then notifies the callback and resets the
                            // drag range to -1.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsBoldSelected = false;
                                    mIsItalicSelected = false;
                                    // Bold and italic are detected among StyleSpans on the last
                                    // dropped character; a BOLD_ITALIC span sets neither flag.
                                    for (int j = 0; j < getEditableText().getSpans(
                                            mDragPositionEnd - 1, mDragPositionEnd, StyleSpan.class).length; j++) {
                                        switch (getEditableText().getSpans(mDragPositionEnd - 1,
                                                mDragPositionEnd, StyleSpan.class)[j].getStyle()) {
                                            case Typeface.BOLD:
                                                mIsBoldSelected = true;
                                                break;
                                            case Typeface.ITALIC:
                                                mIsItalicSelected = true;
                                                break;
                                            case Typeface.BOLD_ITALIC:
                                                break;
                                        }
                                    }
                                    mIsUnderlineSelected = getEditableText().getSpans(
                                            mDragPositionEnd - 1, mDragPositionEnd,
                                            UnderlineSpan.class).length > 0;
                                    // A missing color span falls back to the starting color and a
                                    // missing size span to level 3; a size span is turned back
                                    // into a level by fontSizeList.covertToHtmlSize.
                                    mSelectedColor = getEditableText().getSpans(
                                            mDragPositionEnd - 1, mDragPositionEnd,
                                            ForegroundColorSpan.class).length > 0 ? getEditableText()
                                            .getSpans(mDragPositionEnd - 1, mDragPositionEnd,
                                                    ForegroundColorSpan.class)[0]
                                            .getForegroundColor() : colorList.mColors[8];
                                    mSelectedFontSize = getEditableText().getSpans(
                                            mDragPositionEnd - 1, mDragPositionEnd,
                                            AbsoluteSizeSpan.class).length > 0 ? fontSizeList.covertToHtmlSize(getEditableText()
                                            .getSpans(mDragPositionEnd - 1, mDragPositionEnd,
                                                    AbsoluteSizeSpan.class)[0].getSize()) : 3;
                                    mCallback.onSelectionChanges();
                                    mDragPositionStart = -1;
                                    mDragPositionEnd = -1;
                                }
                            });
                        }
                    }

                    // Moves each ImageSpan from an object character in the removed text to the
                    // matching drop position. Entry 1 of mObjPosition is the next expected drop
                    // index: with [10, 12, 15] and start 40, the object at 42 has offset 2 = 12 -
                    // 10, so its span moves to 12 and entry 1 is removed; then 45 matches 15.
                    if (s.toString().substring(start, start + count)
                            .contains(String.valueOf(Character.toChars(OBJ_CODE_POINT)))) {
                        // The image capture arrays are reallocated here, emptying any earlier
                        // capture.
                        mImageSpanPosition = new int[mObjPosition.size() - 1];
                        mTextChangedImageSpan = new ImageSpan[mObjPosition.size() - 1];
                        for (int j = start; j < (start + count); j++) {
                            if (Character.valueOf(s.toString().charAt(j))
                                    .compareTo(
                                            Character.valueOf(Character.toChars(OBJ_CODE_POINT)[0])) == 0) {
                                if (j - start == (mObjPosition.get(1) - mObjPosition.get(0))
                                        && getEditableText().getSpans(j, j + 1, ImageSpan.class).length != 0) {
                                    getEditableText().setSpan(
                                            getEditableText().getSpans(j, j + 1, ImageSpan.class)[0],
                                            mObjPosition.get(1), mObjPosition.get(1) + 1,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    mObjPosition.remove(1);
                                }
                            }
                        }
                        // Cleared so the next drop starts a fresh list.
                        mObjPosition.clear();
                        return;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records the change only while mSpanTextWatcher is detached; otherwise that
                // watcher writes these fields in its own onTextChanged.
                if (!mHasSpanTextWatcher) {
                    mTextChangedBefore = before;
                    mTextChangedStart = start;
                    mTextChangedEnd = start + count;
                }
                // The static flag is cleared once nothing is being composed and the layout has
                // lines.
                if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1
                        && getLineCount() != 0) {
                    if (sCancelSelectedFlag) {
                        sCancelSelectedFlag = false;
                    }
                }
            }
        };

        // Keeps the spans of replaced text and applies the selected styles while composing
        mSpanTextWatcher = new TextWatcher() {
            // Restores captured spans on composed replacements, applies the selected styles to new
            // text, maintains the deferred underline list, then re-derives the style flags and
            // notifies the callback.
            @Override
            public void afterTextChanged(Editable s) {
                // Applies while composing, or on the edit that ends composing (mHasInputConnection
                // still holds the previous edit's state), and only when text was inserted.
                if ((BaseInputConnection.getComposingSpanStart(s) != -1 || mHasInputConnection) && mTextChangedAfter > 0) {
                    for (int i = 0; i < mTextChangedStyleSpan.length; i++) {
                        // Each captured span is clipped to the change: its start is raised to
                        // mTextChangedStart; with nothing replaced its end is capped at
                        // mTextChangedEnd, otherwise it ends at most at mTextChangedStart +
                        // mTextChangedBefore, or at mTextChangedEnd when the text did not grow,
                        // leaving added characters to the selected styles.
                        if (mTextChangedEnd > mStyleSpanStart[i]) {

                            // Example: composed "ab" at 10 replaced by "abc": start 10, before 2,
                            // end 13; a captured bold span [5, 20) is restored as [10, 12), and
                            // [12, 13) is left for the selected styles.
                            setSpan(
                                    (mStyleSpanStart[i] < mTextChangedStart) ? mTextChangedStart
                                            : mStyleSpanStart[i],
                                    (mTextChangedBefore == 0) ? (mStyleSpanEnd[i] < mTextChangedEnd) ? mStyleSpanEnd[i]
                                            : (mTextChangedEnd)
                                            : (mStyleSpanEnd[i] < mTextChangedEnd) ? ((mStyleSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mStyleSpanEnd[i]
                                            : mTextChangedStart + mTextChangedBefore)
                                            : ((mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedEnd), new StyleSpan(
                                            mTextChangedStyleSpan[i].getStyle()));
                        }
                    }

                    // Size and color spans are restored with the same clipping as the style spans.
                    for (int i = 0; i < mTextChangedSizeSpan.length; i++) {
                        if (mTextChangedEnd > mSizeSpanStart[i]) {
                            setSpan(
                                    (mSizeSpanStart[i] < mTextChangedStart) ? mTextChangedStart
                                            : mSizeSpanStart[i], (mTextChangedBefore == 0) ? (mSizeSpanEnd[i] < mTextChangedEnd) ? mSizeSpanEnd[i]
                                            : mTextChangedEnd
                                            : (mSizeSpanEnd[i] < mTextChangedEnd) ? ((mSizeSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mSizeSpanEnd[i]
                                            : mTextChangedStart + mTextChangedBefore)
                                            : ((mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedEnd), new AbsoluteSizeSpan(
                                            mTextChangedSizeSpan[i].getSize()));
                        }
                    }

                    for (int i = 0; i < mTextChangedColorSpan.length; i++) {
                        if (mTextChangedEnd > mColorSpanStart[i]) {
                            setSpan(
                                    (mColorSpanStart[i] < mTextChangedStart) ? mTextChangedStart
                                            : mColorSpanStart[i], (mTextChangedBefore == 0) ? (mColorSpanEnd[i] < mTextChangedEnd) ? mColorSpanEnd[i]
                                            : mTextChangedEnd
                                            : (mColorSpanEnd[i] < mTextChangedEnd) ? ((mColorSpanEnd[i] < (mTextChangedStart + mTextChangedBefore)) ? mColorSpanEnd[i]
                                            : mTextChangedStart + mTextChangedBefore)
                                            : ((mTextChangedAfter > mTextChangedBefore) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedEnd), new ForegroundColorSpan(
                                            mTextChangedColorSpan[i].getForegroundColor()));
                        }
                    }
                    // Deferred underlines are applied only on the edit that ends composing, each
                    // clipped to the change range.
                    if (BaseInputConnection.getComposingSpanStart(s) == -1 && mHasInputConnection) {
                        for (int i = 0; i < mTextChangedUnderlineSpan.length; i++) {
                            if (mTextChangedEnd > mUnderlineSpanStart[i]) {
                                setSpan(
                                        (mUnderlineSpanStart[i] < mTextChangedStart) ? mTextChangedStart
                                                : mUnderlineSpanStart[i],
                                        (mUnderlineSpanEnd[i] < mTextChangedEnd) ? mUnderlineSpanEnd[i]
                                                : mTextChangedEnd, new UnderlineSpan());
                            }
                        }
                    }
                }
                // While composing, selected styles go on the characters added beyond the replaced
                // part; a pure insert of several characters with nothing replaced is left out by
                // the before/after test.
                if (BaseInputConnection.getComposingSpanStart(s) != -1) {
                    if (mTextChangedAfter > mTextChangedBefore
                            && ((mTextChangedBefore != 0) || (mTextChangedAfter <= 1))) {
                        if (mIsBoldSelected) {
                            // The start is mTextChangedStart + mTextChangedBefore unless that
                            // would leave an empty range; composing "ha" at 10 into "hap" styles
                            // only [12, 13).
                            setSpan(
                                    (mTextChangedStart + mTextChangedBefore < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                            Typeface.BOLD));
                        }
                        if (mIsItalicSelected) {
                            setSpan(
                                    (mTextChangedStart + mTextChangedBefore < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                            Typeface.ITALIC));
                        }
                        if (mIsUnderlineSelected) {
                            // Underlines are collected here and applied once composing ends
                            if (mTextChangedUnderlineSpan.length != 0) {
                                // A change continuing the last deferred underline, whose end
                                // equals the end of the replaced part, extends it: entry (10, 12)
                                // with "ab" replaced by "abc" at 10 becomes (10, 13).
                                if (mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1] == mTextChangedStart
                                        + mTextChangedBefore) {
                                    mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1] = mTextChangedEnd;
                                } else if (mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1] < mTextChangedEnd) {
                                    UnderlineSpan tempSpan[] = new UnderlineSpan[mUnderlineSpanEnd.length + 1];
                                    int tempSpanStart[] = new int[tempSpan.length];
                                    int tempSpanEnd[] = new int[tempSpan.length];
                                    for (int i = 0; i < mUnderlineSpanEnd.length; i++) {
                                        tempSpan[i] = mTextChangedUnderlineSpan[i];
                                        tempSpanStart[i] = mUnderlineSpanStart[i];
                                        tempSpanEnd[i] = mUnderlineSpanEnd[i];
                                    }
                                    tempSpan[tempSpan.length - 1] = new UnderlineSpan();
                                    tempSpanStart[tempSpan.length - 1] = mTextChangedStart
                                            + mTextChangedBefore;
                                    tempSpanEnd[tempSpan.length - 1] = mTextChangedEnd;
                                    mTextChangedUnderlineSpan = tempSpan.clone();
                                    mUnderlineSpanStart = tempSpanStart.clone();
                                    mUnderlineSpanEnd = tempSpanEnd.clone();
                                } else {
                                    mTextChangedUnderlineSpan = new UnderlineSpan[] { new UnderlineSpan() };
                                    mUnderlineSpanStart = new int[] { mTextChangedStart };
                                    mUnderlineSpanEnd = new int[] { mTextChangedEnd };
                                }
                            } else {
                                // An empty list starts with one entry covering the added
                                // characters.
                                mTextChangedUnderlineSpan = new UnderlineSpan[] { new UnderlineSpan() };
                                mUnderlineSpanStart = new int[] { (mTextChangedStart
                                        + mTextChangedBefore < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore)
                                        : mTextChangedStart };
                                mUnderlineSpanEnd = new int[] { mTextChangedEnd };
                            }
                        }
                        // Size and color follow the same range rule as bold; level 3 and the
                        // starting color add nothing.
                        if (mSelectedFontSize != 3) {
                            setSpan(
                                    (mTextChangedStart + mTextChangedBefore < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedStart, mTextChangedEnd,
                                    new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]));
                        }
                        if (mSelectedColor != colorList.mColors[8]) {
                            setSpan(
                                    (mTextChangedStart + mTextChangedBefore < mTextChangedEnd) ? (mTextChangedStart + mTextChangedBefore)
                                            : mTextChangedStart, mTextChangedEnd,
                                    new ForegroundColorSpan(mSelectedColor));
                        }
                    } else if (mTextChangedUnderlineSpan.length != 0
                            && mTextChangedEnd < mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1]) {

                        mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1] = mTextChangedEnd;
                        if (mUnderlineSpanEnd[mTextChangedUnderlineSpan.length - 1] <= mUnderlineSpanStart[mTextChangedUnderlineSpan.length - 1]) {
                            UnderlineSpan tempSpan[] = new UnderlineSpan[mTextChangedUnderlineSpan.length - 1];
                            int tempSpanStart[] = new int[tempSpan.length];
                            int tempSpanEnd[] = new int[tempSpan.length];
                            for (int i = 0; i < tempSpan.length; i++) {
                                tempSpan[i] = mTextChangedUnderlineSpan[i];
                                tempSpanStart[i] = mUnderlineSpanStart[i];
                                tempSpanEnd[i] = mUnderlineSpanEnd[i];
                            }
                            mTextChangedUnderlineSpan = tempSpan.clone();
                            mUnderlineSpanStart = tempSpanStart.clone();
                            mUnderlineSpanEnd = tempSpanEnd.clone();
                        }
                    }

                } else if (mTextChangedAfter > 0) {

                    if (mHasInputConnection) {

                        // On commit only the characters beyond the replaced part are styled, since
                        // the composed part already received its spans while composing.
                        if (mTextChangedAfter > mTextChangedBefore) {

                            if (mIsBoldSelected) {
                                setSpan(mTextChangedStart + mTextChangedBefore, mTextChangedEnd,
                                        new StyleSpan(Typeface.BOLD));
                            }
                            if (mIsItalicSelected) {

                                setSpan(mTextChangedStart + mTextChangedBefore, mTextChangedEnd,
                                        new StyleSpan(Typeface.ITALIC));
                            }
                            if (mIsUnderlineSelected) {

                                setSpan(mTextChangedStart + mTextChangedBefore, mTextChangedEnd,
                                        new UnderlineSpan());
                            }
                            if (mSelectedFontSize != 3) {
                                setSpan(mTextChangedStart + mTextChangedBefore, mTextChangedEnd,
                                        new AbsoluteSizeSpan(fontSizeList.mFontSize[mSelectedFontSize - 1]));
                            }
                            if (mSelectedColor != colorList.mColors[8]) {
                                setSpan(mTextChangedStart + mTextChangedBefore, mTextChangedEnd,
                                        new ForegroundColorSpan(mSelectedColor));
                            }
                        }
                    } else {
                        // Plain typing styles the whole inserted range with every selected style.
                        if (mIsBoldSelected) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                    Typeface.BOLD));
                        }
                        if (mIsItalicSelected) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new StyleSpan(
                                    Typeface.ITALIC));
                        }
                        if (mIsUnderlineSelected) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new UnderlineSpan());
                        }
                        if (mSelectedFontSize != 3) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new AbsoluteSizeSpan(
                                    fontSizeList.mFontSize[mSelectedFontSize - 1]));
                        }
                        if (mSelectedColor != colorList.mColors[8]) {
                            setSpan(mTextChangedStart, mTextChangedEnd, new ForegroundColorSpan(
                                    mSelectedColor));
                        }
                    }
                }
                // Updated only after the checks above have read the previous edit's state.
                if(BaseInputConnection.getComposingSpanStart(s)!=-1){
                    mHasInputConnection = true;
                }else{
                    mHasInputConnection = false;
                }
                // After an edit that changes the length, the selected styles are re-derived from
                // the character before mTextChangedEnd, or the empty range at 0 when the change
                // ends at 0, so typing continues in the style of the preceding text.
                if (mTextChangedAfter != mTextChangedBefore) {
                    boolean isBoldSelected = false;
                    boolean isItalicSelected = false;

                    // Each StyleSpan is checked for BOLD and ITALIC separately; a BOLD_ITALIC span
                    // sets neither flag.
                    for (int i = 0; i < getEditableText().getSpans(
                            (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                            StyleSpan.class).length; i++) {
                        if (getEditableText().getSpans(
                                (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                                StyleSpan.class)[i].getStyle() == Typeface.BOLD) {
                            isBoldSelected = true;
                        }
                        if (getEditableText().getSpans(
                                (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                                StyleSpan.class)[i].getStyle() == Typeface.ITALIC) {
                            isItalicSelected = true;
                        }
                    }
                    mIsBoldSelected = isBoldSelected;
                    mIsItalicSelected = isItalicSelected;
                    // While composing, underline comes from the last deferred entry rather than
                    // the text, since those underlines are not set yet; with entry (10, 13) a
                    // change ending at 13 reads as underlined.
                    if (BaseInputConnection.getComposingSpanStart(getEditableText()) != -1) {
                        if (mUnderlineSpanEnd.length != 0) {
                            mIsUnderlineSelected = (mTextChangedEnd > mUnderlineSpanStart[mUnderlineSpanStart.length - 1] && mTextChangedEnd <= mUnderlineSpanEnd[mUnderlineSpanEnd.length - 1]);
                        }else{
                            mIsUnderlineSelected = false;
                        }
                    } else {
                        mIsUnderlineSelected = (getEditableText().getSpans(
                                (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                                UnderlineSpan.class).length != 0);
                    }
                    // The first color span found wins; without one the starting color is used.
                    mSelectedColor = (getEditableText().getSpans(
                            (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                            ForegroundColorSpan.class).length != 0) ? getEditableText().getSpans(
                            (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                            ForegroundColorSpan.class)[0].getForegroundColor()
                            : colorList.mColors[8];
                    // The span size is matched back to a level as index plus one; mFontSize[2] is
                    // not checked, and a size matching no entry leaves mSelectedFontSize
                    // unchanged.
                    if (getEditableText().getSpans(
                            (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                            AbsoluteSizeSpan.class).length != 0) {
                        if (getEditableText().getSpans(
                                (mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0, mTextChangedEnd,
                                AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[0]) {
                            mSelectedFontSize = 1;
                        } else if (getEditableText()
                                .getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0,
                                        mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                            mSelectedFontSize = 2;
                        } else if (getEditableText()
                                .getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0,
                                        mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                            mSelectedFontSize = 4;
                        } else if (getEditableText()
                                .getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0,
                                        mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                            mSelectedFontSize = 5;
                        } else if (getEditableText()
                                .getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0,
                                        mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                            mSelectedFontSize = 6;
                        } else if (getEditableText()
                                .getSpans((mTextChangedEnd > 0) ? mTextChangedEnd - 1 : 0,
                                        mTextChangedEnd, AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                            mSelectedFontSize = 7;
                        }
                    } else {
                        // No size span means level 3.
                        mSelectedFontSize = 3;
                    }
                }
                // Notified after every edit this watcher sees, even when no flag changed.
                mCallback.onSelectionChanges();
            }

            // Captures the spans about to be replaced so afterTextChanged can restore them, and
            // records the insert length.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mTextChangedAfter = after;
                // Any replaced range first discards the previous capture, then clones the style,
                // size and color spans overlapping [start, start + count) along with their current
                // bounds.
                if (count > 0) {
                    if (mTextChangedStyleSpan.length != 0) {
                        mTextChangedStyleSpan = new StyleSpan[0];
                        mStyleSpanStart = new int[0];
                        mStyleSpanEnd = new int[0];
                    }
                    if (mTextChangedSizeSpan.length != 0) {
                        mTextChangedSizeSpan = new AbsoluteSizeSpan[0];
                        mSizeSpanStart = new int[0];
                        mSizeSpanEnd = new int[0];
                    }
                    if (mTextChangedColorSpan.length != 0) {
                        mTextChangedColorSpan = new ForegroundColorSpan[0];
                        mColorSpanStart = new int[0];
                        mColorSpanEnd = new int[0];
                    }
                    if (getEditableText().getSpans(start, start + count, StyleSpan.class).length != 0) {
                        mTextChangedStyleSpan = getEditableText().getSpans(start, start + count,
                                StyleSpan.class).clone();
                        mStyleSpanStart = new int[mTextChangedStyleSpan.length];
                        mStyleSpanEnd = new int[mTextChangedStyleSpan.length];
                        for (int i = 0; i < mTextChangedStyleSpan.length; i++) {
                            mStyleSpanStart[i] = getEditableText().getSpanStart(
                                    mTextChangedStyleSpan[i]);
                            mStyleSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedStyleSpan[i]);
                        }
                    }
                    if (getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class).length != 0) {
                        mTextChangedSizeSpan = getEditableText().getSpans(start, start + count,
                                AbsoluteSizeSpan.class).clone();
                        mSizeSpanStart = new int[mTextChangedSizeSpan.length];
                        mSizeSpanEnd = new int[mTextChangedSizeSpan.length];
                        for (int i = 0; i < mTextChangedSizeSpan.length; i++) {
                            mSizeSpanStart[i] = getEditableText().getSpanStart(
                                    mTextChangedSizeSpan[i]);
                            mSizeSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedSizeSpan[i]);
                        }
                    }
                    if (getEditableText().getSpans(start, start + count, ForegroundColorSpan.class).length != 0) {

                        mTextChangedColorSpan = getEditableText().getSpans(start, start + count,
                                ForegroundColorSpan.class).clone();
                        mColorSpanStart = new int[mTextChangedColorSpan.length];
                        mColorSpanEnd = new int[mTextChangedColorSpan.length];
                        for (int i = 0; i < mTextChangedColorSpan.length; i++) {
                            mColorSpanStart[i] = getEditableText().getSpanStart(
                                    mTextChangedColorSpan[i]);
                            mColorSpanEnd[i] = getEditableText().getSpanEnd(mTextChangedColorSpan[i]);
                        }

                    }

                    // Underlines are recaptured only when at most one character is inserted and
                    // nothing was being composed, so the deferred underline list survives while
                    // composing.
                    if ((after == 0 || after == 1) && !mHasInputConnection) {
                        if (mTextChangedUnderlineSpan.length != 0) {
                            mTextChangedUnderlineSpan = new UnderlineSpan[0];
                            mUnderlineSpanStart = new int[0];
                            mUnderlineSpanEnd = new int[0];
                        }
                        if (getEditableText().getSpans(start, start + count, UnderlineSpan.class).length != 0) {

                            mTextChangedUnderlineSpan = getEditableText().getSpans(start,
                                    start + count, UnderlineSpan.class).clone();
                            mUnderlineSpanStart = new int[mTextChangedUnderlineSpan.length];
                            mUnderlineSpanEnd = new int[mTextChangedUnderlineSpan.length];
                            for (int i = 0; i < mTextChangedUnderlineSpan.length; i++) {
                                mUnderlineSpanStart[i] = getEditableText().getSpanStart(
                                        mTextChangedUnderlineSpan[i]);
                                mUnderlineSpanEnd[i] = getEditableText().getSpanEnd(
                                        mTextChangedUnderlineSpan[i]);
                            }
                            return;
                        }
                    }
                } else if (count == 0 && after == 1) {
                    if (mTextChangedStyleSpan.length != 0) {
                        mTextChangedStyleSpan = new StyleSpan[0];
                        mStyleSpanStart = new int[0];
                        mStyleSpanEnd = new int[0];
                    }
                    if (mTextChangedUnderlineSpan.length != 0) {
                        mTextChangedUnderlineSpan = new UnderlineSpan[0];
                        mUnderlineSpanStart = new int[0];
                        mUnderlineSpanEnd = new int[0];
                    }
                    if (mTextChangedSizeSpan.length != 0) {
                        mTextChangedSizeSpan = new AbsoluteSizeSpan[0];
                        mSizeSpanStart = new int[0];
                        mSizeSpanEnd = new int[0];
                    }
                    if (mTextChangedColorSpan.length != 0) {
                        mTextChangedColorSpan = new ForegroundColorSpan[0];
                        mColorSpanStart = new int[0];
                        mColorSpanEnd = new int[0];
                    }
                }

            }

            // Strips the inserted text of its styles so afterTextChanged re-applies only captured
            // and selected ones, then records the change range.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTextChangedBefore = before;
                if (count > 0) {
                    // setSpan clears a style that already covers the start, so each call removes
                    // bold or italic from the inserted range; stepping i back re-queries the spans
                    // until none of those remain ahead of i.
                    for (int i = 0; i < getEditableText().getSpans(start, start + count,
                            StyleSpan.class).length; i++) {
                        switch (getEditableText().getSpans(start, start + count, StyleSpan.class)[i].getStyle()) {
                            case Typeface.BOLD:
                                setSpan(start, start + count, new StyleSpan(Typeface.BOLD));
                                i--;
                                break;
                            case Typeface.ITALIC:
                                setSpan(start, start + count, new StyleSpan(Typeface.ITALIC));
                                i--;
                                break;
                            case Typeface.BOLD_ITALIC:
                                break;
                        }
                    }
                    // Underlines are left alone while composing, since those are the deferred
                    // ones.
                    if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1
                            && getEditableText().getSpans(start, start + count, UnderlineSpan.class).length != 0) {
                        setSpan(start, start + count, new UnderlineSpan());
                    }
                    // Color and size are removed by first setting a span of the starting value,
                    // which splits off the parts outside the range, then removing every span of
                    // that type inside it.
                    if (getEditableText().getSpans(start, start + count, ForegroundColorSpan.class).length != 0) {
                        setSpan(start, start + count, new ForegroundColorSpan(colorList.mColors[8]));
                        for (ForegroundColorSpan span : getEditableText().getSpans(start, start + count,
                                        ForegroundColorSpan.class)) {
                            getEditableText().removeSpan(span);
                        }
                    }
                    if (getEditableText().getSpans(start, start + count, AbsoluteSizeSpan.class).length != 0) {
                        setSpan(start, start + count, new AbsoluteSizeSpan(
                                fontSizeList.mFontSize[3 - 1]));
                        for (AbsoluteSizeSpan span : getEditableText().getSpans(start, start + count,
                                        AbsoluteSizeSpan.class)) {
                            getEditableText().removeSpan(span);
                        }
                    }
                }

                // Written unconditionally, unlike in mTextWatcher.
                mTextChangedStart = start;
                mTextChangedEnd = start + count;
            }
        };
        // Handles the messages from onSelectionChanged on the Looper of the thread that built the
        // view.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Waits until composing has ended; then flushes deferred underlines, clears
                    // every capture and reads the styles at the caret or the selection start.
                    case SELECTION_CHANGE_EVENT:
                        if (BaseInputConnection.getComposingSpanStart(getEditableText()) == -1) {
                            // If the last edit left composing state, its deferred underlines are
                            // set now, using the stored UnderlineSpan objects and bounds.
                            if (mHasInputConnection) {
                                mHasInputConnection = false;
                                for (int i = 0; i < mTextChangedUnderlineSpan.length; i++) {
                                    setSpan(mUnderlineSpanStart[i], mUnderlineSpanEnd[i],
                                            mTextChangedUnderlineSpan[i]);
                                }
                            }
                            // Clearing here means a later edit never restores spans captured
                            // before the caret moved.
                            mTextChangedUnderlineSpan = new UnderlineSpan[0];
                            mUnderlineSpanStart = new int[0];
                            mUnderlineSpanEnd = new int[0];
                            mTextChangedStyleSpan = new StyleSpan[0];
                            mStyleSpanStart = new int[0];
                            mStyleSpanEnd = new int[0];
                            mIsAutoCompleteEnable = false;
                            mTextChangedSizeSpan = new AbsoluteSizeSpan[0];
                            mSizeSpanStart = new int[0];
                            mSizeSpanEnd = new int[0];
                            mTextChangedColorSpan = new ForegroundColorSpan[0];
                            mColorSpanStart = new int[0];
                            mColorSpanEnd = new int[0];

                            // A collapsed caret in non-empty text reads the character after it
                            // when at position 0, and the character before it otherwise, so text
                            // typed there continues that style.
                            if (getSelectionStart() == getSelectionEnd()
                                    && getText().length() != 0) {
                                boolean isBoldSelected = false;
                                boolean isItalicSelected = false;
                                boolean isUnderlineSelected;

                                // Example: caret at 0 in "Hi" reads range [0, 1), the H; caret at
                                // 2 reads [1, 2), the i.
                                if (getSelectionStart() == 0) {
                                    for (int i = 0; i < getEditableText().getSpans(
                                            getSelectionStart(), getSelectionStart() + 1,
                                            StyleSpan.class).length; i++) {
                                        if (getEditableText().getSpans(getSelectionStart(),
                                                getSelectionStart() + 1, StyleSpan.class)[i]
                                                .getStyle() == Typeface.BOLD) {
                                            isBoldSelected = true;
                                        }
                                        if (getEditableText().getSpans(getSelectionStart(),
                                                getSelectionStart() + 1, StyleSpan.class)[i]
                                                .getStyle() == Typeface.ITALIC) {
                                            isItalicSelected = true;
                                        }
                                    }
                                    isUnderlineSelected = (getEditableText().getSpans(
                                            getSelectionStart(), getSelectionStart() + 1,
                                            UnderlineSpan.class).length != 0);
                                    if (getEditableText().getSpans(getSelectionStart(),
                                            getSelectionStart() + 1, ForegroundColorSpan.class).length != 0) {
                                        mSelectedColor = getEditableText().getSpans(
                                                getSelectionStart(), getSelectionStart() + 1,
                                                ForegroundColorSpan.class)[0].getForegroundColor();
                                    } else {
                                        mSelectedColor = colorList.mColors[8];
                                    }
                                    if (getEditableText().getSpans(getSelectionStart(),
                                            getSelectionStart() + 1, AbsoluteSizeSpan.class).length != 0) {
                                        // Same index-plus-one mapping as in the watcher:
                                        // mFontSize[4] gives level 5, and a size matching none of
                                        // the checked entries keeps the last level.
                                        if (getEditableText().getSpans(getSelectionStart(),
                                                getSelectionStart() + 1, AbsoluteSizeSpan.class)[0]
                                                .getSize() == fontSizeList.mFontSize[0]) {
                                            mSelectedFontSize = 1;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionStart(),
                                                        getSelectionStart() + 1,
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                            mSelectedFontSize = 2;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionStart(),
                                                        getSelectionStart() + 1,
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                            mSelectedFontSize = 4;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionStart(),
                                                        getSelectionStart() + 1,
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                            mSelectedFontSize = 5;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionStart(),
                                                        getSelectionStart() + 1,
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                            mSelectedFontSize = 6;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionStart(),
                                                        getSelectionStart() + 1,
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                            mSelectedFontSize = 7;
                                        }
                                    } else {
                                        mSelectedFontSize = 3;
                                    }
                                } else {
                                    // Otherwise the character just before the caret supplies every
                                    // style.
                                    for (int i = 0; i < getEditableText().getSpans(
                                            getSelectionEnd() - 1, getSelectionEnd(),
                                            StyleSpan.class).length; i++) {
                                        if (getEditableText().getSpans(getSelectionEnd() - 1,
                                                getSelectionEnd(), StyleSpan.class)[i].getStyle() == Typeface.BOLD) {
                                            isBoldSelected = true;
                                        }
                                        if (getEditableText().getSpans(getSelectionEnd() - 1,
                                                getSelectionEnd(), StyleSpan.class)[i].getStyle() == Typeface.ITALIC) {
                                            isItalicSelected = true;
                                        }
                                    }
                                    isUnderlineSelected = (getEditableText().getSpans(
                                            getSelectionEnd() - 1, getSelectionEnd(),
                                            UnderlineSpan.class).length != 0);
                                    if (getEditableText().getSpans(getSelectionEnd() - 1,
                                            getSelectionEnd(), ForegroundColorSpan.class).length != 0) {
                                        mSelectedColor = getEditableText().getSpans(
                                                getSelectionEnd() - 1, getSelectionEnd(),
                                                ForegroundColorSpan.class)[0].getForegroundColor();
                                    } else {
                                        mSelectedColor = colorList.mColors[8];
                                    }
                                    if (getEditableText().getSpans(getSelectionEnd() - 1,
                                            getSelectionEnd(), AbsoluteSizeSpan.class).length != 0) {
                                        if (getEditableText().getSpans(getSelectionEnd() - 1,
                                                getSelectionEnd(), AbsoluteSizeSpan.class)[0]
                                                .getSize() == fontSizeList.mFontSize[0]) {
                                            mSelectedFontSize = 1;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionEnd() - 1, getSelectionEnd(),
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                            mSelectedFontSize = 2;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionEnd() - 1, getSelectionEnd(),
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                            mSelectedFontSize = 4;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionEnd() - 1, getSelectionEnd(),
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                            mSelectedFontSize = 5;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionEnd() - 1, getSelectionEnd(),
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                            mSelectedFontSize = 6;
                                        } else if (getEditableText()
                                                .getSpans(getSelectionEnd() - 1, getSelectionEnd(),
                                                        AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                            mSelectedFontSize = 7;
                                        }
                                    } else {
                                        mSelectedFontSize = 3;
                                    }
                                }
                                mIsBoldSelected = isBoldSelected;
                                mIsItalicSelected = isItalicSelected;
                                mIsUnderlineSelected = isUnderlineSelected;
                                mCallback.onSelectionChanges();
                            } else if (getSelectionStart() != getSelectionEnd()) {

                                int spanStartPosition;
                                int spanEndPosition;
                                // Selection start can lie after its end, so the smaller one is
                                // taken as the start.
                                if (getSelectionStart() < getSelectionEnd()) {
                                    spanStartPosition = getSelectionStart();
                                } else {
                                    spanStartPosition = getSelectionEnd();
                                }
                                if (getSelectionStart() < getSelectionEnd()) {
                                    spanEndPosition = getSelectionEnd();
                                } else {
                                    spanEndPosition = getSelectionStart();
                                }
                                boolean isBoldSelected = false;
                                boolean isItalicSelected = false;
                                boolean isUnderlineSelected = false;

                                // Bold and italic are detected among StyleSpans on the first
                                // selected character; a BOLD_ITALIC span sets neither.
                                for (int i = 0; i < getEditableText().getSpans(spanStartPosition,
                                        spanStartPosition + 1, StyleSpan.class).length; i++) {

                                    StyleSpan tempSpan = getEditableText().getSpans(
                                            spanStartPosition, spanStartPosition + 1,
                                            StyleSpan.class)[i];
                                    if (tempSpan.getStyle() == Typeface.BOLD) {
                                        if (getEditableText().getSpanStart(tempSpan) <= spanStartPosition) {
                                            getEditableText().getSpanEnd(tempSpan);
                                        }
                                        isBoldSelected = true;
                                        continue;
                                    }
                                    if (tempSpan.getStyle() == Typeface.ITALIC) {
                                        if (getEditableText().getSpanStart(tempSpan) <= spanStartPosition) {
                                            getEditableText().getSpanEnd(tempSpan);
                                        }
                                        isItalicSelected = true;
                                        continue;
                                    }
                                }
                                int index = getEditableText().getSpans(spanStartPosition,
                                        spanStartPosition + 1, StyleSpan.class).length;

                                // Underline counts as selected when the first selected character
                                // carries one.
                                if (getEditableText().getSpans(spanStartPosition,
                                        spanStartPosition + 1, UnderlineSpan.class).length != 0) {
                                    UnderlineSpan tempSpan = getEditableText().getSpans(
                                            spanStartPosition, spanEndPosition, UnderlineSpan.class)[0];
                                    if (getEditableText().getSpanStart(tempSpan) <= spanStartPosition) {
                                        getEditableText().getSpanEnd(tempSpan);
                                    }
                                    isUnderlineSelected = true;
                                }
                                // Color and size are read from the first selected character with
                                // the same fallbacks as for a caret.
                                if (getEditableText().getSpans(spanStartPosition,
                                        spanStartPosition + 1, ForegroundColorSpan.class).length != 0) {
                                    mSelectedColor = getEditableText().getSpans(spanStartPosition,
                                            spanStartPosition + 1, ForegroundColorSpan.class)[0]
                                            .getForegroundColor();
                                } else {
                                    mSelectedColor = colorList.mColors[8];
                                }
                                if (getEditableText().getSpans(spanStartPosition,
                                        spanStartPosition + 1, AbsoluteSizeSpan.class).length != 0) {
                                    if (getEditableText().getSpans(spanStartPosition,
                                            spanStartPosition + 1, AbsoluteSizeSpan.class)[0]
                                            .getSize() == fontSizeList.mFontSize[0]) {
                                        mSelectedFontSize = 1;
                                    } else if (getEditableText()
                                            .getSpans(spanStartPosition, spanStartPosition + 1,
                                                    AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[1]) {
                                        mSelectedFontSize = 2;
                                    } else if (getEditableText()
                                            .getSpans(spanStartPosition, spanStartPosition + 1,
                                                    AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[3]) {
                                        mSelectedFontSize = 4;
                                    } else if (getEditableText()
                                            .getSpans(spanStartPosition, spanStartPosition + 1,
                                                    AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[4]) {
                                        mSelectedFontSize = 5;
                                    } else if (getEditableText()
                                            .getSpans(spanStartPosition, spanStartPosition + 1,
                                                    AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[5]) {
                                        mSelectedFontSize = 6;
                                    } else if (getEditableText()
                                            .getSpans(spanStartPosition, spanStartPosition + 1,
                                                    AbsoluteSizeSpan.class)[0].getSize() == fontSizeList.mFontSize[6]) {
                                        mSelectedFontSize = 7;
                                    }
                                } else {
                                    mSelectedFontSize = 3;
                                }
                                mIsBoldSelected = isBoldSelected;
                                mIsItalicSelected = isItalicSelected;
                                mIsUnderlineSelected = isUnderlineSelected;
                                mCallback.onSelectionChanges();
                            }
                        } else {
                            // Still composing: check again later
                            if (hasWindowFocus()) {
                                // The Looper recycles a message after handling it, so a copy is
                                // sent again 100 ms later; without window focus the retry chain
                                // stops and no refresh happens.
                                Message sendMsg = Message.obtain(msg);
                                sendMessageDelayed(sendMsg, 100);
                            }
                        }
                        break;

                    // Sent during a drag: detaching mSpanTextWatcher leaves drag edits to
                    // mTextWatcher alone, and non-space input re-attaches it later.
                    case DRAG_MESSAGE_NUMBER:
                        if (mHasSpanTextWatcher) {
                            removeTextChangedListener(mSpanTextWatcher);
                            mHasSpanTextWatcher = false;
                        }
                }
                super.handleMessage(msg);
            }
        };
        init();
    }

    /**
     * Sets a monospace typeface, installs the empty spannable as the buffer, then attaches
     * mTextWatcher, so setting the initial text does not run the watcher.
     */
    private void init() {
        setTypeface(Typeface.MONOSPACE);
        setText(text, TextView.BufferType.SPANNABLE);
        addTextChangedListener(mTextWatcher);
        textMode = 0;
    }

    /**
     * Tracks drag state so the watchers and onSelectionChanged treat drop and source edits
     * differently; the base handling still runs and its result is returned.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                mIsDragging = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                mIsDragging = false;
                break;
        }
        return super.onDragEvent(event);
    }

    /**
     * Read by mTextWatcher to decide whether an edit belongs to a drag.
     */
    public boolean isDragging() {
        return mIsDragging;
    }
    /**
     * Sets object over [start, end) after clearing spans of its class there: spans reaching past
     * the range are trimmed or split, spans inside it are removed. For bold, italic and underline,
     * a span already covering start makes the call a toggle that only clears and returns false.
     * Otherwise the span is set, unless it is a size equal to getTextSize() or the range is empty,
     * and merged with adjoining equal spans. No caller in this class reads the result.
     */
    private boolean setSpan(int start, int end, Object object) {
        boolean doClear = false;
        Object existedSpan[] = getEditableText().getSpans(start, end,
                object.getClass());
        // For bold, keep only the bold style spans
        if(object.getClass().equals(StyleSpan.class)) {
            if (((StyleSpan) object).getStyle() == Typeface.BOLD) {
                // Non-bold entries are removed by shifting the rest left and shortening the array
                // by one; stepping i back rechecks the entry that moved into slot i, so italic
                // spans are never touched by a bold call.
                for (int i = 0; i < existedSpan.length; i++) {
                    if (((StyleSpan) existedSpan[i]).getStyle() != Typeface.BOLD) {
                        for (int j = i; j < existedSpan.length; j++) {
                            if (j == existedSpan.length - 1) {
                                // Example: [bold, italic, bold] loses the italic at i = 1, becomes
                                // [bold, bold], and slot 1 is checked again.
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = existedSpan[k];
                                }
                                existedSpan = tempExistedSpans;
                                break;
                            } else
                                existedSpan[j] = existedSpan[j + 1];
                        }
                        i--;
                    }
                }
            }
        }
        // For italic, keep only the italic style spans
        if(object.getClass().equals(StyleSpan.class)) {
            if (((StyleSpan) object).getStyle() == Typeface.ITALIC) {
                for (int i = 0; i < existedSpan.length; i++) {
                    if (((StyleSpan) existedSpan[i]).getStyle() != Typeface.ITALIC) {
                        for (int j = i; j < existedSpan.length; j++) {
                            if (j == existedSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = existedSpan[k];
                                }
                                existedSpan = tempExistedSpans;
                                break;
                            } else
                                existedSpan[j] = existedSpan[j + 1];
                        }
                        i--;
                    }
                }
            }
        }
        // A toggle style already covering the selection start is cleared instead of set
        if (existedSpan.length != 0 &&
                getEditableText().getSpanStart(existedSpan[0]) <= start &&
                getEditableText().getSpanEnd(existedSpan[0]) >= start + 1 &&
                !object.getClass().equals(AbsoluteSizeSpan.class) &&
                !object.getClass().equals(ForegroundColorSpan.class))
            doClear = true;
        // Every kept span is cut out of [start, end): a span covering both sides is trimmed to end
        // at start and a new span of the same type and value covers end to its old end, so
        // underline [0, 20) with range [5, 10) becomes [0, 5) and [10, 20).
        for (int i = 0; i < existedSpan.length; i++) {
            if (getEditableText().getSpanStart(existedSpan[i]) < start
                    && getEditableText().getSpanEnd(existedSpan[i]) > end) {
                int valueTemp = getEditableText().getSpanEnd(existedSpan[i]);
                getEditableText()
                        .setSpan(existedSpan[i],
                                getEditableText().getSpanStart(existedSpan[i]),
                                start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (existedSpan[i].getClass().equals(StyleSpan.class))
                    getEditableText().setSpan(
                            new StyleSpan(((StyleSpan) existedSpan[i]).getStyle()),
                            end, valueTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else if (existedSpan[i].getClass().equals(UnderlineSpan.class))
                    getEditableText().setSpan(new UnderlineSpan(), end, valueTemp,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else if (existedSpan[i].getClass().equals(AbsoluteSizeSpan.class))
                    getEditableText().setSpan(
                            new AbsoluteSizeSpan(((AbsoluteSizeSpan) existedSpan[i])
                                    .getSize()), end, valueTemp,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else if (existedSpan[i].getClass().equals(ForegroundColorSpan.class))
                    getEditableText()
                            .setSpan(
                                    new ForegroundColorSpan(
                                            ((ForegroundColorSpan) existedSpan[i])
                                                    .getForegroundColor()), end,
                                    valueTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // A span overlapping only one side keeps its outside part; one lying fully inside
                // is removed.
                if (getEditableText().getSpanStart(existedSpan[i]) < start)
                    getEditableText().setSpan(existedSpan[i],
                            getEditableText().getSpanStart(existedSpan[i]),
                            start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else if (getEditableText().getSpanEnd(existedSpan[i]) > end)
                    getEditableText().setSpan(existedSpan[i], end,
                            getEditableText().getSpanEnd(existedSpan[i]),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else
                    getEditableText().removeSpan(existedSpan[i]);
            }
        }
        // Toggle case: clearing was the whole job, so bold over [0, 20) with a bold call on [5,
        // 10) leaves bold [0, 5) and [10, 20).
        if (doClear)
            return false;

        // Skips a size span equal to the view's text size and an empty range, leaving the cleared
        // text at the default.
        if( !(object.getClass().equals(AbsoluteSizeSpan.class) && ((AbsoluteSizeSpan) object).getSize() == getTextSize()) && start<end)
            getEditableText().setSpan(object, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Spans of the class inside the range and on the single character on either side drive the
        // merge below.
        Object[] checkingSpan = getEditableText().getSpans(start, end,
                object.getClass());
        // At the text start or end the neighbour list is empty, so no merge is tried on that side.
        Object[] previousSpan = start == 0 ? new Object[0]
                : getEditableText().getSpans(start - 1, start,
                object.getClass());
        Object[] nextSpan = end == getEditableText().length() ? new Object[0]
                : getEditableText().getSpans(end, end + 1, object.getClass());

        // For bold and italic the three lists are filtered to that style, so a bold span never
        // merges with an italic neighbour.
        if(object.getClass().equals(StyleSpan.class)) {
            if (((StyleSpan) object).getStyle() == Typeface.BOLD) {
                for (int i = 0; i < checkingSpan.length; i++) {
                    if (((StyleSpan) checkingSpan[i]).getStyle() != Typeface.BOLD) {
                        for (int j = i; j < checkingSpan.length; j++) {
                            if (j == checkingSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = checkingSpan[k];
                                }
                                checkingSpan = tempExistedSpans;
                                break;
                            } else
                                checkingSpan[j] = checkingSpan[j + 1];
                        }
                        i--;
                    }
                }
                for (int i = 0; i < previousSpan.length; i++) {
                    if (((StyleSpan) previousSpan[i]).getStyle() != Typeface.BOLD) {
                        for (int j = i; j < previousSpan.length; j++) {
                            if (j == previousSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = previousSpan[k];
                                }
                                previousSpan = tempExistedSpans;
                                break;
                            } else
                                previousSpan[j] = previousSpan[j + 1];
                        }
                        i--;
                    }
                }
                for (int i = 0; i < nextSpan.length; i++) {
                    if (((StyleSpan) nextSpan[i]).getStyle() != Typeface.BOLD) {
                        for (int j = i; j < nextSpan.length; j++) {
                            if (j == nextSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = nextSpan[k];
                                }
                                nextSpan = tempExistedSpans;
                                break;
                            } else
                                nextSpan[j] = nextSpan[j + 1];
                        }
                        i--;
                    }
                }
            }
        }

        if(object.getClass().equals(StyleSpan.class)) {
            if (((StyleSpan) object).getStyle() == Typeface.ITALIC) {
                for (int i = 0; i < checkingSpan.length; i++) {
                    if (((StyleSpan) checkingSpan[i]).getStyle() != Typeface.ITALIC) {
                        for (int j = i; j < checkingSpan.length; j++) {
                            if (j == checkingSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = checkingSpan[k];
                                }
                                checkingSpan = tempExistedSpans;
                                break;
                            } else
                                checkingSpan[j] = checkingSpan[j + 1];
                        }
                        i--;
                    }
                }
                for (int i = 0; i < previousSpan.length; i++) {
                    if (((StyleSpan) previousSpan[i]).getStyle() != Typeface.ITALIC) {
                        for (int j = i; j < previousSpan.length; j++) {
                            if (j == previousSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = previousSpan[k];
                                }
                                previousSpan = tempExistedSpans;
                                break;
                            } else
                                previousSpan[j] = previousSpan[j + 1];
                        }
                        i--;
                    }
                }
                for (int i = 0; i < nextSpan.length; i++) {
                    if (((StyleSpan) nextSpan[i]).getStyle() != Typeface.ITALIC) {
                        for (int j = i; j < nextSpan.length; j++) {
                            if (j == nextSpan.length - 1) {
                                Object[] tempExistedSpans = new Object[j];
                                for (int k = 0; k < j; k++) {
                                    tempExistedSpans[k] = nextSpan[k];
                                }
                                nextSpan = tempExistedSpans;
                                break;
                            } else
                                nextSpan[j] = nextSpan[j + 1];
                        }
                        i--;
                    }
                }
            }
        }

        // Nothing of this class lies in the range, so there is nothing to merge.
        if (checkingSpan.length == 0) return true;

        // Merge the new span with matching neighbouring spans
        if (previousSpan.length == 0
                || !previousSpan[0].getClass().equals(checkingSpan[0].getClass())) {
            // Without a matching neighbour before, the new span is extended over an equal
            // following span, which is removed; size and color must match in value, while bold,
            // italic and underline always match.
            if (nextSpan.length == 0
                    || !nextSpan[0].getClass()
                    .equals(checkingSpan[0].getClass()))
                ;/* Do not have previous and next span */
            else {
                if (object.getClass().equals(AbsoluteSizeSpan.class)) {
                    if (((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) nextSpan[0])
                            .getSize()) {
                        getEditableText().setSpan(checkingSpan[0], start,
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(nextSpan[0]);
                    }
                } else if (object.getClass().equals(ForegroundColorSpan.class)) {
                    if (((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) nextSpan[0])
                            .getForegroundColor()) {
                        getEditableText().setSpan(checkingSpan[0], start,
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(nextSpan[0]);
                    }
                } else {
                    getEditableText().setSpan(checkingSpan[0], start,
                            getEditableText().getSpanEnd(nextSpan[0]),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    getEditableText().removeSpan(nextSpan[0]);
                }
            }
        } else {
            // With a matching neighbour before but none after, the earlier span is stretched to
            // end and the new one removed: a color span [0, 5) and a new one of equal color at [5,
            // 9) become one span [0, 9).
            if (nextSpan.length == 0
                    || !nextSpan[0].getClass()
                    .equals(checkingSpan[0].getClass())) {
                if (object.getClass().equals(AbsoluteSizeSpan.class)) {
                    if (((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) previousSpan[0])
                            .getSize()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                    }
                } else if (object.getClass().equals(ForegroundColorSpan.class)) {
                    if (((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) previousSpan[0])
                            .getForegroundColor()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                    }
                } else {
                    getEditableText().setSpan(
                            previousSpan[0],
                            getEditableText().getSpanStart(previousSpan[0]),
                            end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    getEditableText().removeSpan(checkingSpan[0]);
                }
            } else {
                // With neighbours on both sides, all three join when all values match; for size
                // and color, only the side with an equal value is joined otherwise.
                if (object.getClass().equals(AbsoluteSizeSpan.class)) {
                    if (((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) previousSpan[0])
                            .getSize()
                            && ((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) nextSpan[0])
                            .getSize()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                        getEditableText().removeSpan(nextSpan[0]);
                    } else if (((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) previousSpan[0])
                            .getSize()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                    } else if (((AbsoluteSizeSpan) checkingSpan[0]).getSize() == ((AbsoluteSizeSpan) nextSpan[0])
                            .getSize()) {
                        getEditableText().setSpan(checkingSpan[0], start,
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(nextSpan[0]);
                    }
                } else if (object.getClass().equals(ForegroundColorSpan.class)) {
                    if (((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) previousSpan[0])
                            .getForegroundColor()
                            && ((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) nextSpan[0])
                            .getForegroundColor()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                        getEditableText().removeSpan(nextSpan[0]);
                    } else if (((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) previousSpan[0])
                            .getForegroundColor()) {
                        getEditableText().setSpan(
                                previousSpan[0],
                                getEditableText().getSpanStart(previousSpan[0]),
                                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(checkingSpan[0]);
                    } else if (((ForegroundColorSpan) checkingSpan[0])
                            .getForegroundColor() == ((ForegroundColorSpan) nextSpan[0])
                            .getForegroundColor()) {
                        getEditableText().setSpan(checkingSpan[0], start,
                                getEditableText().getSpanEnd(nextSpan[0]),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        getEditableText().removeSpan(nextSpan[0]);
                    }
                } else {
                    getEditableText().setSpan(
                            previousSpan[0],
                            getEditableText().getSpanStart(previousSpan[0]),
                            getEditableText().getSpanEnd(nextSpan[0]),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    getEditableText().removeSpan(checkingSpan[0]);
                    getEditableText().removeSpan(nextSpan[0]);
                }
            }
        }
        // Returns true whenever the call did not toggle a style off.
        return true;
    }
    /**
     * The refresh runs 50 ms later as SELECTION_CHANGE_EVENT, after the current call has returned;
     * during a drag DRAG_MESSAGE_NUMBER is sent at once instead. The null checks skip calls
     * arriving before the constructor assigns mHandler.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (mHandler != null && !mIsDragging) {
            Message msg = new Message();
            msg.what = 5;
            msg.arg1 = selStart;
            // The selection bounds ride along in arg1 and arg2, though the handler reads the
            // current selection instead.
            msg.arg2 = selEnd;
            mHandler.sendMessageDelayed(msg, 50);
        } else if (mHandler != null && mIsDragging) {
            Message msg = new Message();
            msg.what = 9;
            mHandler.sendMessage(msg);
        }
        super.onSelectionChanged(selStart, selEnd);
    }
    /**
     * whichSize is a 0-based index into fontSizeList.mFontSize and the stored level is one more,
     * so whichSize 4 stores level 5; the level affects later typing, and a non-empty selection
     * also gets the size span.
     */
    private void setFontSize(final int whichSize) {

        int start = getSelectionStart();
        int end = getSelectionEnd();

        // A backward selection has start after end; swapping gives start no greater than end.
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        mSelectedFontSize = whichSize + 1;
        if (start != end) {
            // setSpan splits existing size spans around the selection and skips the new span if
            // the size equals the view's text size.
            setSpan(start, end,
                    new AbsoluteSizeSpan(fontSizeList.mFontSize[whichSize]));
            // Collapsing the caret to start queues a selection message; the posted runnable then
            // sets whatever selection it finds, with its ends ordered.
            setSelection(start);
            post(new Runnable() {

                @Override
                public void run() {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();
                    if (start > end) {
                        int temp = start;
                        start = end;
                        end = temp;
                    }
                    setSelection(start, end);

                }

            });
        }
    }

    /**
     * Overrides TextView.setTextColor(int) with a different meaning: whichColor is an index into
     * colorList.mColors, not a color, and the base method is not called, so the view's own text
     * color is unchanged. The color is kept for typing and set on any selection.
     */
    @Override
    public void setTextColor(int whichColor) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        // Choosing mColors[8], the starting color, makes later typing add no color span.
        mSelectedColor = colorList.mColors[whichColor];

        if (start != end) {
            setSpan(start, end, new ForegroundColorSpan(
                    colorList.mColors[whichColor]));
        }
    }
    /**
     * These setters change only how later typed text is styled; existing text and the current
     * selection are not touched.
     */
    public void setBoldSelect(boolean select){
        mIsBoldSelected = select;
    }
    public void setItalicSelect(boolean select){
        mIsItalicSelected = select;
    }
    public void setUnderlineSelect(boolean select){
        mIsUnderlineSelected = select;
    }
    /**
     * Forward to setTextColor and setFontSize, so select is an index as described there.
     */
    public void setTextColorSelect(int select){
        setTextColor(select);
    }
    public void setFontSizeSelect(int select){
        setFontSize(select);
    }
    /**
     * Report the flags as last derived from the text or set through the setters.
     */
    public boolean getBoldSelected(){
        return mIsBoldSelected;
    }
    public boolean getItalicSelected(){
        return mIsItalicSelected;
    }
    public boolean getUnderlineSelected(){
        return mIsUnderlineSelected;
    }
    /**
     * A null callback is replaced with the no-op instance so notification never needs a null
     * check.
     */
    public void setCallback(Callback callback) {
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }
}
