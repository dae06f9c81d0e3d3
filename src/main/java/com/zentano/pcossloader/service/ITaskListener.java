/*
 * Callback contract for one download: percent progress, success, and failure inherited from
 * FailedCallback.
 */
package com.zentano.pcossloader.service;

import com.zentano.pcossloader.oss.FailedCallback;

public interface ITaskListener extends FailedCallback {

    void update(int percent);

    void success();
}
