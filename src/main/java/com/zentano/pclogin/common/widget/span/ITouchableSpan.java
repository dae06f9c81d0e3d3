/*
 * Callback a span's owner calls when a touch on the span counts as a click.
 */
package com.zentano.pclogin.common.widget.span;

import android.view.View;

public interface ITouchableSpan {
    void onSpanClick(final View widget);
}
