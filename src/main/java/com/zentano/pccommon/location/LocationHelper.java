/*
 * Singleton, created on the first getInstance call through the holder class, that forwards
 * requestCity to a replaceable ILocation, an AndroidLocation by default. setLocation changes the
 * target for every later call.
 */
package com.zentano.pccommon.location;

import android.content.Context;

/**
 * 定位管理类
 */
public class LocationHelper implements ILocation {

    private ILocation mLocation;

    private LocationHelper() {
        mLocation = new AndroidLocation();
    }

    /**
     * 设置定位实现
     */
    public void setLocation(ILocation location) {
        // Passing null makes later requestCity calls throw NullPointerException.
        mLocation = location;
    }

    @Override
    public void requestCity(Context context, CityCallback callback) {
        mLocation.requestCity(context, callback);
    }

    private static class InstanceHolder {
        final static LocationHelper instance = new LocationHelper();
    }

    public static LocationHelper getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void requestLocation(Context context, Callback callback) {

    }
}
