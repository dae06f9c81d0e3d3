package com.zentano.pcphotopicker.listener;

/**
 * Generic single-method callback that delivers one value of type T.
 */
public interface ICallback<T> {

  /**
   * callback
   * @param t
   */
  void onCallback(T t);
}
