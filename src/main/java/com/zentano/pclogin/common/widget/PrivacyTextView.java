/*
 * Text view that shows two string resources with a touchable span over the second, and decides
 * itself whether a touch hits that span instead of using the span's own click path.
 * setClickableSpan must run first: it builds the text and stores the span that onTouchEvent later
 * presses, releases and clicks. A down marks touchState as 1 when its position falls inside the
 * measured span area of a one- or two-line layout; an up inside the view's screen bounds then
 * calls onSpanClick.
 */
package com.zentano.pclogin.common.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentano.pclogin.R;
import com.zentano.pclogin.common.widget.span.TouchableSpan;
import com.zentano.pcuikit.view.AlignTextView;

public class PrivacyTextView extends AlignTextView {

    private TouchableSpan mClickableSpan;
    /**
     * 1 while a down has landed on the span text, -1 otherwise; reset on every up or cancel.
     */
    int touchState = -1;

    public PrivacyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PrivacyTextView(Context context) {
        this(context, null);
    }

    public PrivacyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both colors come from the same resource, so pressing changes only the alpha set by
     * TouchableSpan. The span covers exactly the second string: with a 10-char first string and a
     * 6-char second one, it covers indices 10 to 16.
     */
    public void setClickableSpan(TouchableSpan clickableSpan) {
        mClickableSpan = clickableSpan;
        mClickableSpan.setNormalTextColor(getResources().getColor(R.color.sutang_color_1_50));
        mClickableSpan.setPressedTextColor(getResources().getColor(R.color.sutang_color_1_50));
        final SpannableStringBuilder sp = new SpannableStringBuilder();
        final String part1 = getContext().getString(R.string.login_phone2);
        final String part2 = getContext().getString(R.string.login_privacy);
        sp.append(part1);
        sp.append(part2);
        sp.setSpan(mClickableSpan, part1.length(), (part1.length() + part2.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the background TextView would draw behind a selected span.
        setHighlightColor(getResources().getColor(R.color.transparent));
        setText(sp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true, so the view consumes the whole gesture and super.onTouchEvent
        // never runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit tests measure each string with the view's paint from x 0, adding no padding
                // or alignment offset. Layouts of three or more lines set no touch state, but the
                // down is still consumed.
                if (getLineCount() == 1) {
                    final float part1Length = StaticLayout.getDesiredWidth(getContext().getString(R.string.login_phone2), getPaint());
                    final float part2Length = StaticLayout.getDesiredWidth(getContext().getString(R.string.login_privacy), getPaint());
                    // Example: with the first string 120 px wide and the second 60 px, a touch at
                    // x 150 presses the span, while x 200 falls through with no state change.
                    if (event.getX() > part1Length) {
                        if (event.getX() < (part1Length + part2Length)) {
                            touchState = 1;
                            if (mClickableSpan != null) {
                                mClickableSpan.setPressed(true);
                            }
                        }
                    } else {
                        return true;
                    }
                } else if (getLineCount() == 2) {
                    final Layout layout = getLayout();
                    // A y beyond one line height counts as the second line, where only the span's
                    // wrapped tail is expected, so any x before the end of that line's text hits
                    // it.
                    if (event.getY() > getLineHeight()) {
                        final int start = layout.getLineStart(1);
                        final int end = layout.getLineEnd(1);
                        final float lastLineLength = StaticLayout.getDesiredWidth(getText(), start, end, getPaint());
                        if (event.getX() < lastLineLength) {
                            touchState = 1;
                            if (mClickableSpan != null) {
                                mClickableSpan.setPressed(true);
                            }
                        } else {
                            return true;
                        }
                    } else {
                        // First line of a two-line layout uses the single-line width test, so a
                        // span that starts here and wraps can still be hit on this line.
                        final float part1Length = StaticLayout.getDesiredWidth(getContext().getString(R.string.login_phone2), getPaint());
                        final float part2Length = StaticLayout.getDesiredWidth(getContext().getString(R.string.login_privacy), getPaint());
                        if (event.getX() > part1Length) {
                            if (event.getX() < (part1Length + part2Length)) {
                                touchState = 1;
                                if (mClickableSpan != null) {
                                    mClickableSpan.setPressed(true);
                                }
                            }
                        } else {
                            return true;
                        }
                    }
                }
                // Redraws so updateDrawState picks up the pressed alpha.
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pressed state is cleared on both up and cancel, so the span never stays dimmed
                // after a gesture ends.
                if (mClickableSpan != null) {
                    mClickableSpan.setPressed(false);
                    // ACTION_CANCEL also lands here, but the click fires only on an up inside the view.
                    if (event.getAction() == MotionEvent.ACTION_UP && touchState == 1 && !isOutsideView(this, event)) {
                        mClickableSpan.onSpanClick(this);
                    }
                }
                // Reset even when no span is set, so the next down starts from -1.
                touchState = -1;
                invalidate();
                return true;
            // Moves and other actions are consumed without changing state, so dragging off the
            // span keeps it pressed until up or cancel.
            default:
                return true;
        }
    }

    /**
     * The bounds are the view's screen position plus its size, compared with the event's raw screen
     * coordinates. Edges count as outside, and a null view returns false.
     */
    protected boolean isOutsideView(View span, MotionEvent event) {
        int[] viewLocal = {0, 0};
        if (span != null) {
            span.getLocationOnScreen(viewLocal);
            int l = viewLocal[0];
            int t = viewLocal[1];
            int r = l + span.getWidth();
            int b = t + span.getHeight();
            // Example: a view at 100,200 sized 50 by 30 is inside only for raw x between 100 and
            // 150 and raw y between 200 and 230, both exclusive.
            if (event.getRawX() > l && event.getRawX() < r && event.getRawY() > t && event.getRawY() < b) {
                return false;
            }
            return true;
        }
        return false;
    }
}
