/*
 * Callback through which a list reports its online count and load result.
 */
package com.zentano.sutang.home.fragment;

public interface UpdateOnlineCallback {
    void updateOnlineCount(long count);
    void isGetDataSuccess(boolean isSuccess);
}
