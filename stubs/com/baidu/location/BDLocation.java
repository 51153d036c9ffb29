// Stand-in for the Baidu location SDK's BDLocation: one location fix. Here the fix comes from
// Android's LocationManager, and the street address from Android's Geocoder (the coordinates when
// the Geocoder has none).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String addrStr;

    public BDLocation(Context context, Location fix) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        addrStr = address(context);
    }

    private String address(Context context) {
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(latitude, longitude, 1);
            if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException | RuntimeException e) {
            // 没有地理编码服务时用坐标
        }
        return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
