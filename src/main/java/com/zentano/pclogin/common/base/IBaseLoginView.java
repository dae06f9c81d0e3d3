/*
 * Marker view interface for login screens, adding nothing to IBaseView.
 */
package com.zentano.pclogin.common.base;

import com.zentano.pcuikit.mvp.IBaseView;

public interface IBaseLoginView extends IBaseView {
}
