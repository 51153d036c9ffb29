/*
 * Keeps the chosen card reader's name and address in preferences and builds a DriverInfo from them
 * on request. An empty stored name gives driverId -1 and no driver. Any non-empty name gives id 0
 * and a NewlandMe30Pos that is created on first use, held in a static field and reused on later
 * calls.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.DriverInfo;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.umsswipe.impl.NewlandMe30Pos;

/**
 * 刷卡器驱动：选用的刷卡器的名称和地址存在 PreferenceUtil 里，驱动为 NewlandMe30Pos（编号 0）
 */
public class DriverManager {
    private static final String KEY_NAME = "driverName";
    private static final String KEY_ADDRESS = "driverAddress";
    private static UMSSwipeICC driver;

    public static DriverInfo getCurrentDriver() {
        Context context = MyApplication.getContext();
        DriverInfo info = new DriverInfo();
        info.driverName = PreferenceUtil.get(context, KEY_NAME, "");
        info.driverIdentifier = PreferenceUtil.get(context, KEY_ADDRESS, "");
        // Only the name decides the id; the address may be empty and the id is still 0.
        info.driverId = info.driverName.isEmpty() ? -1 : 0;
        if (info.driverId == 0) {
            if (driver == null) {
                driver = new NewlandMe30Pos(context);
            }
            info.driver = driver;
        }
        return info;
    }

    /** 选用刷卡器 */
    public static void setCurrentDriver(String name, String address) {
        PreferenceUtil.put(MyApplication.getContext(), KEY_NAME, name);
        PreferenceUtil.put(MyApplication.getContext(), KEY_ADDRESS, address);
    }
}
