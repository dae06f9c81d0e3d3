/*
 * Callback pair that SelectorTextView fires on touch down and on touch up or cancel.
 */
package com.zentano.pcuikit.view.selectorview;

public interface SelectorStateListener {
    void pressed();
    void unpressed();
}
