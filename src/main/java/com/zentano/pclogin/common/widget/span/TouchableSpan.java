/*
 * Clickable span whose look depends on a pressed flag set by its owner, with the click action left
 * to subclasses through onSpanClick. The platform onClick never calls onSpanClick; it only clears
 * the flag and redraws an attached widget, so a view must detect taps itself and call onSpanClick,
 * as PrivacyTextView does.
 */
package com.zentano.pclogin.common.widget.span;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TouchableSpan extends ClickableSpan implements ITouchableSpan {
    /**
     * Off by default, so spans draw without underline unless setneedUnderline(true) is called.
     */
    private boolean mNeedUnderline = false;
    private boolean mIsPressed;
    /**
     * Both colors stay 0, fully transparent, until their setters run.
     */
    @ColorInt
    private int mPressedTextColor;
    @ColorInt
    private int mNormalTextColor;

    /**
     * Being final, subclasses cannot override it; their click code belongs in onSpanClick.
     */
    @Override
    public final void onClick(@NonNull final View widget) {
        if (ViewCompat.isAttachedToWindow(widget)) {
            setPressed(false);
            widget.invalidate();
        }
    }

    @Override
    public void updateDrawState(@NonNull final TextPaint ds) {
        ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
        // Alpha 102 of 255 is 40 percent opacity, dimming the text while pressed; it replaces the
        // alpha of the color set on the line above.
        ds.setAlpha(mIsPressed ? 102 : 255);
        ds.setUnderlineText(mNeedUnderline);
    }

    public void setNormalTextColor(int normalTextColor) {
        this.mNormalTextColor = normalTextColor;
    }

    public void setPressedTextColor(int pressedTextColor) {
        this.mPressedTextColor = pressedTextColor;
    }

    public int getNormalTextColor() {
        return mNormalTextColor;
    }

    public int getPressedTextColor() {
        return mPressedTextColor;
    }

    public void setPressed(boolean isPressed) {
        this.mIsPressed = isPressed;
    }

    public boolean isPressed() {
        return mIsPressed;
    }

    public void setneedUnderline(boolean underline) {
         this.mNeedUnderline = underline;
    }

    @Override
    public abstract void onSpanClick(View widget);
}
