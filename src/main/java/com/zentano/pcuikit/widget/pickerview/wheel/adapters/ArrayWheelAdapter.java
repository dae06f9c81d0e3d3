/*
 * Feeds a wheel picker with text from a list. Each index maps to the item's picker text, to the
 * item itself when it is a CharSequence, or else to its toString().
 */
package com.zentano.pcuikit.widget.pickerview.wheel.adapters;

import android.content.Context;

import java.util.List;

/**
 * The simple Array wheel adapter
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	// items
	private List<T> items;

	/**
	 * Constructor
	 * @param context the current context
	 * @param items the items
	 */
	public ArrayWheelAdapter(Context context, List<T> items) {
		super(context);
		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		// A missing list, or an index outside 0..size-1, yields null text rather than an
		// exception.
		if (items == null || index < 0 || index >= items.size()) {
			return null;
		}
		T item = items.get(index);
		// IPickerViewData is checked first, so an item that also implements CharSequence shows
		// getPickerViewText().
		if (item instanceof IPickerViewData) {
			return ((IPickerViewData)item).getPickerViewText();
		} else if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}
}
