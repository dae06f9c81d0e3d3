// Stand-in for FloatingView's FloatingViewListener (jp.co.recruit_lifestyle.android.floatingview),
// which no registry serves.
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {
    /** Called when the user throws the view away into the trash, which ChatHeadService turns off. */
    void onFinishFloatingView();

    /** Called when a drag of a floating view ends, with its new position. */
    void onTouchFinished(boolean isFinishing, int x, int y);
}
