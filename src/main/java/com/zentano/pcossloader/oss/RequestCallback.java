/*
 * Adds a success method carrying a typed result to the failure callback.
 */
package com.zentano.pcossloader.oss;

public interface RequestCallback<T> extends FailedCallback {
    void success(T task);
}
