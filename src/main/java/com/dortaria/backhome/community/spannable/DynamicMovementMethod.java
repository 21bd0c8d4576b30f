/*
 * Handles touches on a TextView so that ClickableSpans react as links with a pressed highlight. On
 * a down touch it finds the span under the finger, selects its text range and covers it with a
 * BackgroundColorSpan in spanColor. On an up touch it fires that span's onClick, removes the
 * highlight, clears the selection and resets the view background. Any other non-move action
 * removes the highlight without clicking. Touch.onTouchEvent still runs for every event, so the
 * text can scroll.
 */
package com.dortaria.backhome.community.spannable;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.Touch;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dortaria.backhome.R;

public class DynamicMovementMethod extends BaseMovementMethod {
    /**
     * Used as the default background colour; the colour int 0 is fully transparent.
     */
    private static final int DEFAULT_OFFSET = 0;
    /**
     * Default colour of the pressed highlight, used by the no-argument constructor.
     */
    private static final int DEFAULT_SPAN_COLOR = Color.parseColor("#FF3752");
    public final String TAG = DynamicMovementMethod.class.getSimpleName();
    /**
     * Filled on each down touch and read again on the up touch, so the click goes to the span
     * found where the finger went down.
     */
    private ClickableSpan[] clickableSpans;
    private BackgroundColorSpan highlightSpan;
    private int spanColor;
    private int backgroundColor;
    /**
     * Set to false while a span is pressed and to true when a down touch hits plain text; it is
     * only read back through isResetBackground.
     */
    private boolean resetBackground = true;

    public DynamicMovementMethod() {
        this.backgroundColor = DEFAULT_OFFSET;
        this.spanColor = DEFAULT_SPAN_COLOR;
    }

    public DynamicMovementMethod(int spanColor) {
        this.spanColor = spanColor;
        this.backgroundColor = DEFAULT_OFFSET;
    }

    public DynamicMovementMethod(int spanColor, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.spanColor = spanColor;
    }

    public boolean isResetBackground() {
        return resetBackground;
    }

    private void setResetBackground(boolean resetBackground) {
        this.resetBackground = resetBackground;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the scroll; a touch at x = 50 with 10 px left padding and no
            // scroll becomes x = 40.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            // Maps the point to a line and then to a character offset, so the span lookup works on
            // a text position rather than on pixels.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A zero-length range returns every ClickableSpan covering that offset; only the first
            // one found is highlighted and clicked.
            clickableSpans = buffer.getSpans(off, off, ClickableSpan.class);
            if (clickableSpans.length > 0) {
                // The selection and the highlight span both cover the first span's full range, so
                // the whole link text looks pressed, not just the touched character.
                setResetBackground(false);
                Selection.setSelection(buffer,
                        buffer.getSpanStart(clickableSpans[0]),
                        buffer.getSpanEnd(clickableSpans[0]));
                // A new highlight span is kept in the field so that a later up or cancel event can
                // remove that exact object.
                highlightSpan = new BackgroundColorSpan(spanColor);
                buffer.setSpan(highlightSpan, buffer.getSpanStart(clickableSpans[0]),
                        buffer.getSpanEnd(clickableSpans[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                setResetBackground(true);
                // A down touch on plain text colours the whole view with backgroundColor instead
                // of highlighting a span.
                widget.setBackgroundColor(backgroundColor);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // The span's onClick runs only on release, after a down touch found a span.
            if (clickableSpans.length > 0) {
                clickableSpans[0].onClick(widget);
                if (highlightSpan != null) {
                    buffer.removeSpan(highlightSpan);
                }
            }
            // The selection and the background are reset on every release, whether or not a span
            // was clicked.
            Selection.removeSelection(buffer);
            widget.setBackgroundResource(R.color.transparent);
        } else if (action != MotionEvent.ACTION_MOVE) {
            if (highlightSpan != null) {
                buffer.removeSpan(highlightSpan);
            }
            widget.setBackgroundResource(R.color.transparent);
        }
        // The result of the default touch handling is returned, so scrolling and fling behaviour
        // stay as the platform provides them.
        return Touch.onTouchEvent(widget, buffer, event);
    }


}
