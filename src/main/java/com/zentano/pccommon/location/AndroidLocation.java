/*
 * Gets a device position from Android's LocationManager and can turn it into province and city
 * with Geocoder. requestLocation registers a listener on each enabled provider; the first fix from
 * any of them is delivered once through the stored Callback, and all three listeners are removed.
 * When permission, providers or connectivity are missing, it reports the sentinel coordinates
 * 1000, 1000 at once. requestCity wraps this: it arms a 7-second timeout, then reverse-geocodes
 * valid coordinates on the thread service. Whichever finishes first (timeout, geocoding or
 * failure) answers the one-shot city callback, using empty strings when nothing is known.
 */
package com.zentano.pccommon.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;

import java.util.List;
import java.util.Locale;

/**
 * Android定位实现
 */
public class AndroidLocation implements ILocation {
    /**
     * Created on the first requestLocation that passes the permission check. The provider checks
     * and listener removals use it from then on.
     */
    private LocationManager mLocationManager;

    /**
     * One-shot callback, cleared after the first delivery. Passing a null callback keeps any
     * earlier pending one.
     */
    private Callback mCallback;
    /**
     * Pending city callback; it is cleared once answered, so only the first of timeout, geocoding
     * or failure reaches the caller.
     */
    private CityCallback mCityCallback;
    /**
     * Timeout path for requestCity. If the city callback is still pending, it answers with empty
     * province and city and stops updates on all three providers.
     */
    private Runnable mCityRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCityCallback != null) {
                onRequestCitySuccess("", "");
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(locationListenerGps);
                    mLocationManager.removeUpdates(locationListenerNetwork);
                    mLocationManager.removeUpdates(locationListenerPassive);
                }
            }
        }
    };

    /**
     * Clearing the callback means later fixes, such as one arriving from another provider before
     * its listener is removed, are ignored.
     */
    private void onRequestLocationSuccess(double longitude, double latitude, String address) {
        if (mCallback != null) {
            mCallback.onSuccess(longitude, latitude, address);
            mCallback = null;
        }
    }

    @Override
    public void requestLocation(
        Context context,
        Callback callback) {
        //定位权限判断
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // The sentinel 1000, 1000 lies outside valid longitude (±180) and latitude (±90),
            // which requestCity uses to detect that no position is available.
            if (callback != null) {
                callback.onSuccess(1000, 1000, "");
            }
            return;
        }
        // Stored only when non-null, so a null argument does not cancel a callback that is already
        // pending.
        if (callback != null) {
            mCallback = callback;
        }

        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 获取当前所有位置提供者的状态
        boolean netWorkIsOpen = netWorkIsOpen();
        boolean passiveIsOpen = passiveIsOpen();
        boolean gpsIsOpen = gpsIsOpen();
        // 如果gps,passive,network 均未开启或无网络,回调无效坐标
        if ((!netWorkIsOpen && !passiveIsOpen && !gpsIsOpen) || !ApiUtil.isNetworkConnected()) {
            if (callback != null) {
                callback.onSuccess(1000, 1000, "");
            }
            return;
        }
        // Every enabled provider is asked for updates with a 0 ms interval and 0 m distance, so
        // the first fix from any of them wins.
        if (netWorkIsOpen) {
            // 使用network来确定当前位置
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                0L, 0.0F, locationListenerNetwork);
            mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (passiveIsOpen) {
            // 使用passive来确定当前位置
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                0L, 0.0F, locationListenerPassive);
        }
        if (gpsIsOpen) {
            // 使用gps来确定当前位置
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                0L, 0.0F, locationListenerGps);
            mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    @Override
    public void requestCity(Context context, CityCallback callback) {
        if (callback != null) {
            mCityCallback = callback;
        }
        //总定位回调7秒超时处理
        MainThreadRunner.run(mCityRunnable, 7 * 1000);

        // The timeout is armed first. On the sentinel paths this callback runs right away, and
        // onRequestCitySuccess then cancels the timeout.
        requestLocation(context, new Callback() {
            @Override
            public void onSuccess(double longitude, double latitude, String address) {
                // Only the upper bounds are tested. The sentinel 1000 fails the check (1000 >
                // 180), giving empty province and city with no geocoding.
                if (!(longitude <= 180 && latitude <= 90)) {
                    onRequestCitySuccess("", "");
                    return;
                }
                ThreadTask<Address> threadTask = new ThreadTask<Address>() {
                    // Marker code: onFinish accepts a result only when it carries 100. onExecute
                    // returns null when geocoding throws or finds no address.
                    int resultCode = 100;

                    @Override
                    public void beforeExecute() {

                    }

                    @Override
                    public ThreadResult<Address> onExecute() {
                        try {
                            // Geocoder takes latitude before longitude, the reverse of the
                            // callback's order, and is asked for at most one address.
                            List<Address> addressList = new Geocoder(ApiUtil.getAppContext(),
                                Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                            if (addressList != null && addressList.size() > 0) {
                                Address address = addressList.get(0);
                                if (address != null) {
                                    return new ThreadResult<>(resultCode, "定位", address);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onFinish(ThreadResult<Address> result) {
                        // Every failure path ends in empty strings, so the caller always gets an
                        // answer unless the timeout has already given one.
                        if (result != null && result.getRetCode() == resultCode && result.getResult() != null) {
                            Address address = result.getResult();
                            if (address != null) {
                                // Admin area is passed as the province and sub-admin area as the
                                // city; Geocoder may leave either of them null.
                                onRequestCitySuccess(address.getAdminArea(), address.getSubAdminArea());
                            } else {
                                onRequestCitySuccess("", "");
                            }
                        } else {
                            onRequestCitySuccess("", "");
                        }
                    }
                };
                CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD).execute(threadTask);
            }

            @Override
            public void onError(Exception e) {
                // requestLocation in this class reports only through onSuccess, so this path
                // serves other callers of the same callback type.
                onRequestCitySuccess("", "");
            }
        });
    }

    /**
     * Cancelling first keeps a pending timeout from firing a second report. Clearing the callback
     * makes the report one-shot.
     */
    private void onRequestCitySuccess(String province, String city) {
        MainThreadRunner.cancel(mCityRunnable);
        if (mCityCallback != null) {
            mCityCallback.onSuccess(province, city);
            mCityCallback = null;
        }
    }

    /**
     * The three listeners act the same way and differ only in the order they remove updates. Each
     * reports the fix and unregisters all three so the other providers stop too.
     */
    private LocationListener locationListenerGps = new LocationListener() {

        public void onLocationChanged(Location location) {
            onRequestLocationSuccess(location.getLongitude(), location.getLatitude(), "");
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListenerGps);
                mLocationManager.removeUpdates(locationListenerNetwork);
                mLocationManager.removeUpdates(locationListenerPassive);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Network provider listener; it handles a fix the same way as the GPS one.
     */
    private LocationListener locationListenerNetwork = new LocationListener() {

        public void onLocationChanged(Location location) {
            onRequestLocationSuccess(location.getLongitude(), location.getLatitude(), "");
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListenerNetwork);
                mLocationManager.removeUpdates(locationListenerPassive);
                mLocationManager.removeUpdates(locationListenerGps);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Passive provider listener; it handles a fix the same way as the GPS one.
     */
    private LocationListener locationListenerPassive = new LocationListener() {

        public void onLocationChanged(Location location) {
            onRequestLocationSuccess(location.getLongitude(), location.getLatitude(), "");
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListenerPassive);
                mLocationManager.removeUpdates(locationListenerNetwork);
                mLocationManager.removeUpdates(locationListenerGps);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * GPS是否打开
     */
    private boolean gpsIsOpen() {
        // Needs mLocationManager to be set; these checks are called only after requestLocation
        // assigns it.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 网络是否打开
     */
    private boolean netWorkIsOpen() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Passive是否打开
     */
    private boolean passiveIsOpen() {
        return mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }
}
