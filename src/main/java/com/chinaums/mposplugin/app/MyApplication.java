/*
 * Keeps the application instance in a static field from onCreate, so other code can get a Context
 * and string resources without holding one. It also registers a receiver that uploads IC card
 * remarks. getContext and getResString depend on onCreate having run, and isInitialized tells
 * whether it has.
 */
package com.chinaums.mposplugin.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.UploadEleSignInfo;
import com.chinaums.mposplugin.net.action.UploadICRemarksAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 插件的 Application，提供全局的 Context 和字符串资源
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        IntentFilter filter = new IntentFilter("ELE_SIGN_ACTION");
        // From Android 13 (API 33) a receiver for a non-system broadcast must declare whether it
        // is exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eleSignReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eleSignReceiver, filter);
        }
    }

    /**
     * 刷卡页读卡后广播的 IC 卡备注（ELE_SIGN_ACTION）随订单号上送；应答只记日志，失败不影响交易
     */
    private final BroadcastReceiver eleSignReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must hold a serializable UploadEleSignInfo; its orderId and remarks are
            // copied into the upload request.
            UploadEleSignInfo info = (UploadEleSignInfo) intent.getSerializableExtra("UploadEleSignInfo");
            UploadICRemarksAction.Request request = new UploadICRemarksAction.Request();
            request.orderId = info.orderId;
            request.remarks = info.remarks;
            // Only onSuccess is overridden, so errors and timeouts get whatever ActionCallback
            // does by default.
            NetManager.sendRequest(context, request, NetManager.TIMEOUT.NORMAL, UploadICRemarksAction.Response.class, new ActionCallback() {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    DebugLog.debug("IC 卡备注上送成功：orderId=" + info.orderId + " " + ((UploadICRemarksAction.Response) response).memo);
                }
            });
        }
    };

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
        // For example, merchant id 123 gives "allowLocNull_123". MerchantInfoHolder must already
        // hold merchant info.
        return "allowLocNull_" + MerchantInfoHolder.getMerchantInfo().merchantId;
    }

    /**
     * 刷卡器的错误信息为空时显示"设备错误"
     */
    public static String getDisplayMessage(String rawMsg) {
        // A message that TimeUtil.isBlank treats as blank becomes the device-error string; any
        // other message is returned unchanged.
        return TimeUtil.isBlank(rawMsg) ? getResString(R.string.umsmpospi_deviceError) : rawMsg;
    }

    public static void exitApp(int code) {
        // Ends the whole process with the given status code.
        System.exit(code);
    }
}
