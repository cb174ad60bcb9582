/*
 * An EditText that applies rich-text formatting (size, colour and bold, italic or underline spans)
 * to the current selection and reports selection changes to a Handler. Size and colour requests
 * read the selection, put it in ascending order, record the chosen value and call the private
 * setSpan. setSpan then trims spans of the same kind out of the range, either stops there
 * (toggling a style off) or adds the new span, and finally merges it with matching spans just
 * before and after the range. Bold, italic and underline choices are only stored as flags through
 * their setters and getters. Drag events set a flag that decides which message onSelectionChanged
 * sends.
 */
package com.teltario.story.HtmlEditText;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.DragEvent;
import android.widget.EditText;
import android.widget.TextView;

public class htmlEditText extends EditText {
    /**
     * Initial content that init installs as a spannable buffer, so that style spans can be
     * attached to it.
     */
    SpannableString text;

    /**
     * After setCallback has run this is never null, because a null argument is replaced by the
     * shared no-op instance.
     */
    private Callback mCallback;

    /**
     * Hook for selection-change notifications.
     */
    public interface Callback {
        void onSelectionChanges();
    }

    /**
     * No-op Callback. A single shared INSTANCE serves every view.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override
        public void onSelectionChanges() {

        }
    }
    /**
     * Colour value (not index) last picked through setTextColor. It is stored even when the
     * selection is empty.
     */
    int mSelectedColor;
    /**
     * Reset to 0 by init.
     */
    private int textMode = 0;
    /**
     * One-based size choice: setFontSize stores whichSize + 1, so index 0 is recorded as 1.
     */
    int mSelectedFontSize = 3;

    /**
     * Listener that init registers on the text.
     */
    TextWatcher mTextWatcher;

    /**
     * These three flags are only stored by their setters and read back by their getters. Setting
     * one applies no span.
     */
    boolean mIsBoldSelected = false;
    boolean mIsItalicSelected = false;
    boolean mIsUnderlineSelected = false;
    /**
     * True from ACTION_DRAG_STARTED until ACTION_DRAG_ENDED. onSelectionChanged reads it to choose
     * which message to send.
     */
    private boolean mIsDragging = false;
    /**
     * Receiver of selection messages. While it is null, onSelectionChanged sends nothing.
     */
    private Handler mHandler;
    /**
     * Switches to a monospace face, loads text as a spannable buffer and registers mTextWatcher,
     * then resets textMode.
     */
    private void init() {
        setTypeface(Typeface.MONOSPACE);
        setText(text, TextView.BufferType.SPANNABLE);
        addTextChangedListener(mTextWatcher);
        textMode = 0;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Only drag start and end change state. Every action, those two included, is still handed
        // to the superclass, whose answer is returned.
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

    public boolean isDragging() {
        return mIsDragging;
    }
    /**
     * Applies object over [start, end) of the editable text and returns false when a style already
     * covering start was toggled off instead. For example, with bold over 0..10, a bold request
     * for 3..6 leaves bold on 0..3 and 6..10 only and returns false. Size and colour spans never
     * toggle: they replace what is there. The range must already be ordered, with start <= end.
     */
    private boolean setSpan(int start, int end, Object object) {
        boolean doClear = false;
        // Spans of the request's exact class that overlap the range. For StyleSpan this holds
        // every style, so the filters below narrow it.
        Object existedSpan[] = getEditableText().getSpans(start, end,
                object.getClass());
        // For bold, keep only the bold style spans
        if(object.getClass().equals(StyleSpan.class)) {
            // Bold and italic share the StyleSpan class. Without this filter, an italic span could
            // make a bold request toggle off or be trimmed. Any non-bold entry is removed by
            // shifting the rest left and copying into an array one shorter. The i-- then rechecks
            // the slot that now holds the shifted element.
            if (((StyleSpan) object).getStyle() == Typeface.BOLD) {
                for (int i = 0; i < existedSpan.length; i++) {
                    if (((StyleSpan) existedSpan[i]).getStyle() != Typeface.BOLD) {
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
        // For italic, keep only the italic style spans
        if(object.getClass().equals(StyleSpan.class)) {
            // Same narrowing for italic: only italic StyleSpans stay in the list, so bold spans
            // are neither trimmed nor counted for the toggle.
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
        // Cuts each remaining span out of [start, end). The toggle decision above only looked at
        // the first entry, but every entry is trimmed here. When a span reaches past both ends, it
        // is shortened to end at start and a new span of the same kind and value covers end..old
        // end. For example, size span 0..10 with range 3..6 becomes 0..3 plus a copy on 6..10. A
        // copy is needed because one span object can hold only one range.
        for (int i = 0; i < existedSpan.length; i++) {
            if (getEditableText().getSpanStart(existedSpan[i]) < start
                    && getEditableText().getSpanEnd(existedSpan[i]) > end) {
                int valueTemp = getEditableText().getSpanEnd(existedSpan[i]);
                getEditableText()
                        .setSpan(existedSpan[i],
                                getEditableText().getSpanStart(existedSpan[i]),
                                start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The copy is rebuilt per class, carrying over the original's style, pixel size or
                // colour. The class must be one of these four or no right-hand piece is made.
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
                // A span sticking out on the left only is cut to end at start (2..5 with range
                // 4..8 becomes 2..4). One sticking out on the right only is moved to begin at end.
                // One lying wholly inside the range is removed.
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
        // After a toggle-off, the range is left with no span of this kind, which is the result of
        // the toggle.
        if (doClear)
            return false;

        // No span is added for an empty range, or for a size equal to the view's own text size. In
        // that second case, picking the default size just clears sizes from the selection.
        if( !(object.getClass().equals(AbsoluteSizeSpan.class) && ((AbsoluteSizeSpan) object).getSize() == getTextSize()) && start<end)
            getEditableText().setSpan(object, start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The new span plus any same-class spans on the one character before and after the range
        // are gathered for merging. Start 0 and end at the text length skip the neighbour query,
        // so it never reaches past the text.
        Object[] checkingSpan = getEditableText().getSpans(start, end,
                object.getClass());
        Object[] previousSpan = start == 0 ? new Object[0]
                : getEditableText().getSpans(start - 1, start,
                object.getClass());
        Object[] nextSpan = end == getEditableText().length() ? new Object[0]
                : getEditableText().getSpans(end, end + 1, object.getClass());

        // The same bold-only narrowing is applied to all three lists, so that a bold span is never
        // merged with an italic neighbour.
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

        // Italic-only narrowing of the same three lists, for the same reason.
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

        // Nothing was added, either because the range was empty or the size was the default, so
        // there is nothing to merge.
        if (checkingSpan.length == 0) return true;

        // Merge the new span with matching neighbouring spans
        if (previousSpan.length == 0
                || !previousSpan[0].getClass().equals(checkingSpan[0].getClass())) {
            // Only the next neighbour matches, or none does. When it matches, the new span is
            // stretched to the neighbour's end and the neighbour is dropped.
            if (nextSpan.length == 0
                    || !nextSpan[0].getClass()
                    .equals(checkingSpan[0].getClass()))
                ;/* Do not have previous and next span */
            else {
                // Sizes merge only when equal: new 5..8 at size 20 and next 8..12 at size 20 give
                // one span on 5..12.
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
            // Only the previous neighbour matches. It keeps its start and is stretched to end, and
            // the new span is removed. For example, red 0..5 plus new red 5..9 becomes red 0..9.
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
                // Both neighbours exist. If both carry the new size, all three collapse into the
                // previous span. Otherwise the span joins whichever side has the same size, or
                // stays separate.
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
                    // The same three-way choice for colour, comparing colour values with each
                    // neighbour.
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
                    // Toggle kinds with both neighbours present always join into the previous
                    // span, from its start to the next span's end.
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
        // Reached whenever the range was not toggled off, whether or not any merge took place.
        return true;
    }
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // While not dragging, a message with what = 5 carries the selection bounds in arg1 and
        // arg2 and is delivered 50 ms later. While dragging, a message with what = 9 and no bounds
        // goes out at once. The handler tells the two apart by what.
        if (mHandler != null && !mIsDragging) {
            Message msg = new Message();
            msg.what = 5;
            msg.arg1 = selStart;
            msg.arg2 = selEnd;
            mHandler.sendMessageDelayed(msg, 50);
        } else if (mHandler != null && mIsDragging) {
            Message msg = new Message();
            msg.what = 9;
            mHandler.sendMessage(msg);
        }
        // The superclass is notified after the messages are queued, whichever branch ran.
        super.onSelectionChanged(selStart, selEnd);
    }
    /**
     * whichSize indexes fontSizeList.mFontSize, and an out-of-range value throws. The selection
     * can run backwards (start > end), so it is put in order first. Nothing is applied when the
     * selection is empty, though the size is still recorded.
     */
    private void setFontSize(final int whichSize) {

        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        mSelectedFontSize = whichSize + 1;
        if (start != end) {
            setSpan(start, end,
                    new AbsoluteSizeSpan(fontSizeList.mFontSize[whichSize]));
            // The selection collapses to start after the span change. The posted runnable runs
            // after pending UI work and re-applies whatever selection is current then, in
            // ascending order.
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

    @Override
    public void setTextColor(int whichColor) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        mSelectedColor = colorList.mColors[whichColor];

        if (start != end) {
            setSpan(start, end, new ForegroundColorSpan(
                    colorList.mColors[whichColor]));
        }
    }
    /**
     * Records the bold choice only. No text is restyled here.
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
     * Takes the same colour index that setTextColor expects.
     */
    public void setTextColorSelect(int select){
        setTextColor(select);
    }
    /**
     * Takes the index into fontSizeList.mFontSize that setFontSize expects.
     */
    public void setFontSizeSelect(int select){
        setFontSize(select);
    }
    /**
     * Returns the flag as last set by setBoldSelect, or false if it was never set.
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
     * A null argument is replaced by the shared no-op instance, so callers may clear the callback
     * by passing null.
     */
    public void setCallback(Callback callback) {
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }
}
