/*
 * Callback base for network requests: onSuccess must be implemented, while onError and onTimeout
 * by default only write a debug log line, so subclasses override them only when they need to
 * react.
 */
package com.chinaums.mposplugin;

import android.content.Context;

import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 网络请求的回调，在主线程调用。onError 的 errorCode 为空表示网络失败（没有收到应答），此时 response 为 null；
 * 否则是服务器返回的错误码和应答
 */
public abstract class ActionCallback {

    public abstract void onSuccess(Context context, BaseResponse response);

    public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
        DebugLog.debug("request failed: errorCode=" + errorCode + " errorMsg=" + errorMsg);
    }

    public void onTimeout(Context context) {
        DebugLog.debug("request timed out");
    }
}
