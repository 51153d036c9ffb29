/*
 * Saves the last merchant order ID under lastMerOrderId in the plugin's preferences, replacing any
 * earlier value.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.app.MyApplication;

/**
 * 记下最近一次下单的商户订单号，下单请求发出前记录
 */
public class OrderRecorder {
    public static final String KEY_LAST_MER_ORDER_ID = "lastMerOrderId";

    public static void record(String merOrderId) {
        PreferenceUtil.put(MyApplication.getContext(), KEY_LAST_MER_ORDER_ID, merOrderId);
    }
}
