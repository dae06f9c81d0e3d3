/*
 * Single-method callback through which the loader callbacks hand back their result, either a
 * cursor or an album list.
 */
package com.zentano.pcphotopicker.listener;

public interface LoaderResultCallback<T> {
  void onResultCallback(T t);
}
