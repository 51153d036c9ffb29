/*
 * Static facts about the plugin: a fixed version string, the platform name, and the host app's
 * label read through the application context.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.app.MyApplication;

/**
 * 插件的版本、平台和宿主应用名
 */
public class AppInfo {
    public static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getAppName() {
        return MyApplication.getContext().getApplicationInfo()
                .loadLabel(MyApplication.getContext().getPackageManager()).toString();
    }
}
