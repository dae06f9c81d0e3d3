/*
 * Keeps two process-wide observer lists, one for URI results and one for path results. It forwards
 * a result list to each observer registered for that kind. Observers add or remove themselves with
 * the register flag. onCallbackUri and onCallbackPath then call them in registration order, on the
 * caller's thread.
 */
package com.zentano.pcphotopicker.helper;

import android.net.Uri;

import com.zentano.pcphotopicker.listener.PathCallback;
import com.zentano.pcphotopicker.listener.UriCallback;

import java.util.ArrayList;
import java.util.List;

public class ResultContainer {

  private List<UriCallback>  UriObservers  = new ArrayList<>();
  private List<PathCallback> PathObservers = new ArrayList<>();

  static class InstanceHolder {
    static final ResultContainer instance = new ResultContainer();
  }

  public static ResultContainer getInstance() {
    return InstanceHolder.instance;
  }

  private ResultContainer() {
  }

  private void clean() {
    if (UriObservers != null) {
      UriObservers.clear();
    }
  }

  /**
   * 观察者模式 的 观察者注册
   *
   * @param observer
   * @param register
   */
  public void registerUriObserver(UriCallback observer, boolean register) {
    // A null observer is ignored. Registering the same observer twice adds it twice, so it is
    // notified twice, and each unregister removes one entry.
    if (observer != null) {
      if (register) {
        UriObservers.add(observer);
      } else {
        UriObservers.remove(observer);
      }
    }
  }

  public void onCallbackUri(List<Uri> list) {
    // Observers must not register or unregister from inside onCallback. Changing the ArrayList
    // during this loop makes its iterator throw ConcurrentModificationException.
    for (UriCallback callback : UriObservers) {
      callback.onCallback(list);
    }
  }


  /**
   * 观察者模式 的 观察者注册
   *
   * @param observer
   * @param register
   */
  public void registerPathObserver(PathCallback observer, boolean register) {
    if (observer != null) {
      if (register) {
        PathObservers.add(observer);
      } else {
        PathObservers.remove(observer);
      }
    }
  }

  public void onCallbackPath(List<String> list) {
    for (PathCallback callback : PathObservers) {
      callback.onCallback(list);
    }
  }
}
