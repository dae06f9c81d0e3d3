/*
 * Holds, in final fields, the host activity, the selection limit, the grid column count and the
 * change callback that PhotoPanel reads.
 */
package com.zentano.sutang.view.photopanel;

import android.app.Activity;

public class Container {
    public final Activity activity;
    public final int maxSelectable;
    public final int spanCount;
    public final ModuleProxy proxy;

    public Container(Activity activity, int maxSelectable, int spanCount, ModuleProxy proxy) {
        this.activity = activity;
        this.maxSelectable = maxSelectable;
        this.spanCount = spanCount;
        this.proxy = proxy;
    }
}
