/*
 * Static device facts: one shared DeviceInfo for the card reader's capabilities, screen size from
 * the application's display metrics, and phone identifiers. Each identifier getter turns null into
 * an empty string, so callers get "" rather than null when a value is missing.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.chinaums.mposplugin.app.MyApplication;

/**
 * 手机的屏幕和标识，以及当前刷卡器的能力
 */
public class DeviceConfig {

    /**
     * 刷卡器的能力
     */
    public static class DeviceInfo {
        /** 支持挥卡（非接） */
        public boolean isSupportedRFID = true;
        /** 支持插卡（IC） */
        public boolean isSupportedIC = true;
    }

    /**
     * One mutable instance shared by every caller; both flags start true, so until something
     * changes them the reader is treated as supporting IC and contactless cards.
     */
    private static final DeviceInfo deviceInfo = new DeviceInfo();

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static boolean supportsIcCard() {
        return deviceInfo.isSupportedIC;
    }

    private static DisplayMetrics metrics() {
        return MyApplication.getContext().getResources().getDisplayMetrics();
    }

    /**
     * Read from the resources on each call rather than cached.
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * 设备标识（ANDROID_ID）
     */
    public static String getDeviceId() {
        return TimeUtil.nullToEmpty(Settings.Secure.getString(MyApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    /**
     * 没有读取权限时为空串
     */
    public static String getImsi() {
        try {
            // getSubscriberId may return null, so the value goes through nullToEmpty.
            TelephonyManager tm = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            return TimeUtil.nullToEmpty(tm.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getWifiMac() {
        WifiManager wm = (WifiManager) MyApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both the service and its connection info are checked for null before the MAC address is
        // read, with an empty string as the fallback.
        return wm == null || wm.getConnectionInfo() == null ? "" : TimeUtil.nullToEmpty(wm.getConnectionInfo().getMacAddress());
    }
}
