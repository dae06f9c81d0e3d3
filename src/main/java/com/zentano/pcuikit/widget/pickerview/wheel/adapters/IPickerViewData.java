/*
 * Lets list items supply their own label for a wheel picker.
 */
package com.zentano.pcuikit.widget.pickerview.wheel.adapters;

public interface IPickerViewData {
    String getPickerViewText();
}
