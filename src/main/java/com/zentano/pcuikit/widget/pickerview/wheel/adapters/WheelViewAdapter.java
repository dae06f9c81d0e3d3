package com.zentano.pcuikit.widget.pickerview.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface for vew provide
 */
public interface WheelViewAdapter {

    /**
     * Gets the wheel item view for index specified.
     *
     * @param index          the item index
     * @param convertView    the view to be reused
     * @param parent         the parent view group
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Gets the empty item view. The item is used if no item defined
     *
     * @param convertView   the view to be reused
     * @param parent        the parent view group
     * @return the empty item view
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
