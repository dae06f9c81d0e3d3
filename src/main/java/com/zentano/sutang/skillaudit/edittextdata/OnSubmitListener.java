/*
 * Receives the trimmed text that a text editing screen submits when the user taps finish.
 */
package com.zentano.sutang.skillaudit.edittextdata;

public interface OnSubmitListener {

    void onSubmitData(String data);
}
