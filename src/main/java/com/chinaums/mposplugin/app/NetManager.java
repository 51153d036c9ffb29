/*
 * Runs each request on a new thread. The request's JSON is POSTed to the server address plus "/"
 * plus its function code, the whole answer is read as UTF-8 and parsed into the caller's response
 * class, and the outcome is posted to the main looper. One callback is posted per request:
 * onTimeout for a socket timeout, onError for a response that reports an error or for any other
 * failure, and onSuccess otherwise.
 */
package com.chinaums.mposplugin.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DebugLog;
import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

/**
 * 发送网络请求：请求的 JSON 以 POST 发到 EnvConfig 中的支付服务器地址加功能号（&lt;地址&gt;/&lt;功能号&gt;），
 * 应答的 JSON 解析为调用者给出的类。收发在后台线程，回调在主线程。
 */
public class NetManager {

    /**
     * 等待应答的时间
     */
    public enum TIMEOUT {
        /**
         * Values are in seconds; the constructor stores milliseconds, so NORMAL's 30 becomes
         * 30000.
         */
        NORMAL(30), SLOW(60), VERY_SLOW(90);

        int millis;

        TIMEOUT(int seconds) {
            millis = seconds * 1000;
        }
    }

    /**
     * Bound to the main looper so callbacks can touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void sendRequest(final Context ctx, final BaseRequest request, final TIMEOUT timeout,
                                   final Class<? extends BaseResponse> responseClass, final ActionCallback callback) {
        // Serialized on the calling thread before the worker starts.
        final String json = request.toJsonString();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(EnvConfig.getServerAddress() + "/"
                        + request.getFunctionCode()).openConnection();
                // The same limit applies separately to connecting and to each read, so a whole
                // exchange can take longer than the limit.
                conn.setConnectTimeout(timeout.millis);
                conn.setReadTimeout(timeout.millis);
                // setDoOutput(true) makes HttpURLConnection send a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes("UTF-8"));
                }
                String answer;
                try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                    // The \A delimiter matches only at the start of the input, so next() returns
                    // the whole body. An empty body makes next() throw, which ends up on the
                    // generic error path.
                    answer = in.useDelimiter("\\A").next();
                }
                final BaseResponse response = BaseResponse.fromJsonString(answer, responseClass);
                // The error fields are read from the parsed response, so a failure reported by the
                // server reaches onError with the server's own code and message.
                if (response.hasError()) {
                    mainHandler.post(() -> callback.onError(ctx, response.getErrorCode(), response.getErrorMsg(), response));
                } else {
                    mainHandler.post(() -> callback.onSuccess(ctx, response));
                }
            } catch (SocketTimeoutException e) {
                mainHandler.post(() -> callback.onTimeout(ctx));
            } catch (Exception e) {
                DebugLog.logError("request " + request.getFunctionCode() + " failed", e);
                // Any other failure, including an HTTP error status whose getInputStream throws,
                // is logged and reported with an empty error code, no response and the
                // FAIL_NETWORK_N message.
                mainHandler.post(() -> callback.onError(ctx, "", Const.SUB.FAIL_NETWORK_N.getMsg(), null));
            }
        }).start();
    }
}
