/*
 * Checks that NetManager sends a request to the test payment server, parses the answer into the
 * requested response class and reports it through exactly one ActionCallback method on the main
 * thread. send() records which callback ran and with what, waits for it, then asserts the thread;
 * book() and the tests build on it. The cases cover a normal answer, a server error code, a server
 * that never answers, a refused connection, and a chain of withdraw and device requests in which
 * later requests reuse ids returned by earlier ones.
 */
package com.chinaums.mposplugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.chinaums.mposplugin.ActionCallback;
import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.activity.fragment.FlowTestSupport;
import com.chinaums.mposplugin.model.CardPublicKeyDetail;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.action.UpdateDeviceRidOrAidAction;
import com.chinaums.mposplugin.net.action.UploadICRemarksAction;
import com.chinaums.mposplugin.net.action.WithdrawOrderAction;
import com.chinaums.mposplugin.net.action.WithdrawPayAction;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.BaseResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * 请求经 NetManager 发到支付服务器的替身，应答解析后在主线程回调
 */
public class NetManagerTest extends FlowTestSupport {

    /** 收到的回调：success / error / timeout，及其参数 */
    private static class Outcome {
        /**
         * Set last by record, and send waits until it is non-null, so the other fields are written
         * before the wait ends.
         */
        String kind;
        String code;
        String msg;
        BaseResponse response;
        /**
         * Recorded inside the callback, because the requirement is that callbacks run on the main
         * looper.
         */
        boolean onMainThread;
    }

    private Outcome send(BaseRequest request, Class<? extends BaseResponse> cls) throws InterruptedException {
        Outcome out = new Outcome();
        Context ctx = RuntimeEnvironment.getApplication();
        // The NORMAL timeout is used for every request; silentServerGivesOnTimeout shortens it
        // temporarily.
        NetManager.sendRequest(ctx, request, NetManager.TIMEOUT.NORMAL, cls, new ActionCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                record("success", null, null, response);
            }

            @Override
            public void onError(Context context, String errorCode, String errorMsg, BaseResponse response) {
                record("error", errorCode, errorMsg, response);
            }

            @Override
            public void onTimeout(Context context) {
                record("timeout", null, null, null);
            }

            private void record(String kind, String code, String msg, BaseResponse response) {
                out.code = code;
                out.msg = msg;
                out.response = response;
                out.onMainThread = Looper.myLooper() == Looper.getMainLooper();
                out.kind = kind;
            }
        });
        waitFor(() -> out.kind != null);
        assertTrue(out.onMainThread);
        return out;
    }

    /**
     * Books an order with merOrderId MO-1 and requires success, so later queries by that merchant
     * order id find it.
     */
    private ThirdPartyBookOrderAction.Response book(String amount) throws InterruptedException {
        ThirdPartyBookOrderAction.Request request = new ThirdPartyBookOrderAction.Request();
        request.amount = amount;
        request.msgType = "61000507";
        request.merOrderId = "MO-1";
        Outcome out = send(request, ThirdPartyBookOrderAction.Response.class);
        assertEquals("success", out.kind);
        return (ThirdPartyBookOrderAction.Response) out.response;
    }

    @Test
    public void answeredRequestReachesOnSuccess() throws Exception {
        ThirdPartyBookOrderAction.Response booked = book("1500");
        // A 14-character order time is what the server returns for a booking.
        assertEquals(14, booked.orderTime.length());

        GetOrderInfoAction.Request query = new GetOrderInfoAction.Request();
        query.merOrderId = "MO-1";
        Outcome out = send(query, GetOrderInfoAction.Response.class);
        GetOrderInfoAction.Response info = (GetOrderInfoAction.Response) out.response;
        assertEquals("success", out.kind);
        assertEquals(booked.orderId, info.orderId);
        assertEquals("1500", info.orderAmt);
        assertEquals("0", info.orderState);
        // A query by merchant order id must return the booked order: the same order id, amount
        // 1500 and state "0", with the order id also first in resultSet.
        assertEquals(booked.orderId, info.resultSet.get(0).value);
    }

    @Test
    public void serverErrorReachesOnErrorWithCodeAndMessage() throws Exception {
        GetOrderInfoAction.Request query = new GetOrderInfoAction.Request();
        query.orderId = "404";
        // The server has no order "404", so onError must carry its code and message, and a
        // response of the requested class is still parsed.
        Outcome out = send(query, GetOrderInfoAction.Response.class);
        assertEquals("error", out.kind);
        assertEquals("1001", out.code);
        assertEquals("unknown order 404", out.msg);
        assertTrue(out.response instanceof GetOrderInfoAction.Response);
    }

    @Test
    public void silentServerGivesOnTimeout() throws Exception {
        int millis = NetManager.TIMEOUT.NORMAL.millis;
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EnvConfig.setServerAddress("http://127.0.0.1:" + silent.getLocalPort());
            // The timeout is a mutable field on the enum constant; it is lowered so the silent
            // socket times out within 300 ms, and the finally block restores it.
            NetManager.TIMEOUT.NORMAL.millis = 300;
            assertEquals("timeout", send(new GetOrderInfoAction.Request(), GetOrderInfoAction.Response.class).kind);
        } finally {
            NetManager.TIMEOUT.NORMAL.millis = millis;
        }
    }

    @Test
    public void refusedConnectionGivesEmptyCodeAndNoResponse() throws Exception {
        // With the server stopped the connection is refused: onError comes with an empty code and
        // no response, unlike a server error.
        server.stop();
        Outcome out = send(new GetOrderInfoAction.Request(), GetOrderInfoAction.Response.class);
        assertEquals("error", out.kind);
        assertEquals("", out.code);
        assertNull(out.response);
    }

    // P10
    @Test
    public void withdrawAndDeviceRequestsAreAnsweredAndParsed() throws Exception {
        WithdrawOrderAction.WithdrawOrderRequest order = new WithdrawOrderAction.WithdrawOrderRequest();
        order.amount = "20000";
        WithdrawOrderAction.WithdrawOrderResponse ordered =
                (WithdrawOrderAction.WithdrawOrderResponse) send(order, WithdrawOrderAction.WithdrawOrderResponse.class).response;
        assertEquals("20000", ordered.amount);

        WithdrawPayAction.WithdrawPayRequest pay = new WithdrawPayAction.WithdrawPayRequest();
        // The payment reuses the order id from the withdraw order; the packet number must be
        // echoed back and guanzihao must equal the server's reference number for that order.
        pay.orderId = ordered.orderId;
        pay.packetNo = "P7";
        Outcome paid = send(pay, WithdrawPayAction.WithdrawPayResponse.class);
        WithdrawPayAction.WithdrawPayResponse payResponse = (WithdrawPayAction.WithdrawPayResponse) paid.response;
        assertEquals("success", paid.kind);
        assertEquals("P7", payResponse.packetNo);
        assertEquals(server.order(ordered.orderId).get("refId").getAsString(), payResponse.guanzihao);

        UploadICRemarksAction.Request remarks = new UploadICRemarksAction.Request();
        remarks.orderId = ordered.orderId;
        // One remark gives the memo "1 remarks stored", and the order time must match the one from
        // the withdraw order.
        remarks.remarks = Arrays.asList(new SignRemarkInfo("AID", "A000000333010101"));
        UploadICRemarksAction.Response stored = (UploadICRemarksAction.Response) send(remarks, UploadICRemarksAction.Response.class).response;
        assertEquals(ordered.orderTime, stored.orderTime);
        assertEquals("1 remarks stored", stored.memo);

        UpdateDeviceRidOrAidAction.Request keys = new UpdateDeviceRidOrAidAction.Request();
        keys.boxId = "BOX1";
        // Two keys are sent for BOX1; the message comes back in the error-message field even on
        // success, and the server must now hold exactly 2 keys.
        keys.keyList = Arrays.asList(new CardPublicKeyDetail(), new CardPublicKeyDetail());
        Outcome updated = send(keys, UpdateDeviceRidOrAidAction.Response.class);
        assertEquals("success", updated.kind);
        assertEquals("2 keys stored for BOX1", updated.response.getErrorMsg());
        assertEquals(2, server.deviceKeys("BOX1").getAsJsonArray().size());
    }
}
