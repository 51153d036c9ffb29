/*
 * Static device checks for risk control and capability decisions. Root is inferred from su
 * binaries at fixed paths, Xposed from an installed installer package, and a random client ID is
 * created once and kept in preferences. The last two checks combine a request flag from the caller
 * with system or reader support, so each returns false whenever its flag is false.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.io.File;
import java.util.UUID;

/**
 * 设备检查：root、Xposed、风控标识、定位开关、挥卡与电子签名支持
 */
public class DeviceUtil {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su"};

    public static boolean isRoot() {
        // Returns true at the first su path that exists; this only checks for the file and runs
        // nothing.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXposed(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed.
            context.getPackageManager().getPackageInfo("de.robv.android.xposed.installer", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 设备指纹：第一次使用时生成，之后一直不变
     */
    public static String getRiskClientId(Context context) {
        // A null from preferences means no ID yet. The new UUID has its dashes removed, leaving 32
        // hex characters, and is stored so later calls return the same value.
        String id = PreferenceUtil.get(context, "riskClientId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtil.put(context, "riskClientId", id);
        }
        return id;
    }

    /**
     * 系统定位服务（GPS 或网络定位）是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 要挥卡时，当前刷卡器是否支持挥卡
     */
    public static boolean isSupported(Context context, boolean qpass) {
        // False when qpass is false, so a caller not asking for contactless always gets false.
        return qpass && DeviceConfig.getDeviceInfo().isSupportedRFID;
    }

    /**
     * 要 html 格式的电子签购单时，手机能否显示（需要 WebView）
     */
    public static boolean supportsHtmlSign(Context context, boolean html) {
        // Short-circuits: when html is false the package manager is not queried.
        return html && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
