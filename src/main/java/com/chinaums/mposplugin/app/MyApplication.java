package com.chinaums.mposplugin.app;

import android.app.Application;
import android.content.Context;

import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;

/**
 * 插件的 Application，提供全局的 Context 和字符串资源
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Context getContext() {
        return instance;
    }

    public static String getResString(int resId) {
        return instance.getResources().getString(resId);
    }

    /**
     * "允许无定位交易"标志在 SharedPreferences 中的键，每个商户一个
     */
    public static String getAllowLocNullKey() {
        return "allowLocNull_" + MerchantInfoHolder.getMerchantInfo().merchantId;
    }

    /**
     * 刷卡器的错误信息为空时显示"设备错误"
     */
    public static String getDisplayMessage(String rawMsg) {
        return TimeUtil.isBlank(rawMsg) ? getResString(R.string.umsmpospi_deviceError) : rawMsg;
    }

    public static void exitApp(int code) {
        System.exit(code);
    }
}
