package com.zentano.pcuikit.widget.pickerview.listener;

/**
 * The items chosen on the three wheels; a level without data comes as null.
 */
public interface OnSubmitListener<T> {
    void onSubmit(T item1, T item2, T item3);
}
