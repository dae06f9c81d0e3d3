/*
 * Shared state for the loader callbacks: a weakly held context and the callback that receives the
 * result.
 */
package com.zentano.pcphotopicker.loader;

import android.content.Context;

import com.zentano.pcphotopicker.listener.LoaderResultCallback;

import java.lang.ref.WeakReference;

public class BaseLoaderCallbacks<T> {
  /**
   * Held through a WeakReference, so get() can return null once the context has been
   * garbage-collected.
   */
  protected WeakReference<Context>     context;
  protected LoaderResultCallback<T>    resultCallback;
  public BaseLoaderCallbacks(Context context, LoaderResultCallback<T> callback){
    this.context = new WeakReference<Context>(context);
    this.resultCallback = callback;
  }
}
