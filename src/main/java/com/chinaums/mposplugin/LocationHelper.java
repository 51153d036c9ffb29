/*
 * Keeps the last received location in a static field and asks the Android LocationManager for new
 * fixes. requestLocation prefers GPS, then network. It answers at once with the last known fix, or
 * with null when no provider is on, and otherwise asks for one update delivered on the main
 * looper. Results reach the caller through LocationCallback, whose base implementation stores them
 * through update for the static getters to read.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.chinaums.mposplugin.app.MyApplication;

/**
 * 定位：保存最近一次定位结果，按需向系统请求新的定位
 */
public class LocationHelper {
    private static final LocationHelper instance = new LocationHelper();
    /**
     * Shared by the singleton and all static getters; null until a fix arrives, and null again
     * after restartLocation.
     */
    private static BDLocation lastLocation;

    public static LocationHelper getInstance() {
        return instance;
    }

    /**
     * Package-private, so only classes in this package, such as LocationCallback, can store a
     * location.
     */
    static void update(BDLocation location) {
        lastLocation = location;
    }

    /**
     * "经度,纬度"，没有定位时为空串
     */
    public static String getLocation() {
        // Longitude 121.47 with latitude 31.23 gives "121.47,31.23".
        return lastLocation == null ? "" : getLongitude() + "," + getLatitude();
    }

    public static String getLongitude() {
        return lastLocation == null ? "" : String.valueOf(lastLocation.getLongitude());
    }

    public static String getLatitude() {
        return lastLocation == null ? "" : String.valueOf(lastLocation.getLatitude());
    }

    public static String getAddress() {
        return lastLocation == null ? "" : TimeUtil.nullToEmpty(lastLocation.getAddrStr());
    }

    /**
     * 请求一次定位：有最近的系统定位就直接回调，否则等系统的下一次定位；
     * 定位服务关闭或没有定位权限时回调 null
     */
    public void requestLocation(final LocationCallback callback) {
        final Context context = MyApplication.getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS wins when both providers are on; null means neither is enabled.
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        try {
            Location known = provider == null ? null : lm.getLastKnownLocation(provider);
            // With no provider, known is null and the callback gets null right away; a cached fix
            // is passed on without waiting, whatever its age.
            if (provider == null || known != null) {
                callback.onReceiveLocation(known == null ? null : new BDLocation(context, known));
                return;
            }
            // Only reached when a provider is on and there is no cached fix; the listener fires
            // once, on the main thread because of the main looper.
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onReceiveLocation(new BDLocation(context, location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Both getLastKnownLocation and requestSingleUpdate throw SecurityException without
            // location permission; the callback still gets null so the caller receives an answer.
            DebugLog.error("没有定位权限：" + e.getMessage());
            callback.onReceiveLocation(null);
        }
    }

    /**
     * 丢掉之前的定位，重新定位
     */
    public void restartLocation(LocationCallback callback) {
        // Clearing first makes the getters return empty strings until the new fix is stored.
        lastLocation = null;
        requestLocation(callback);
    }
}
