/*
 * Covers refunds (function type 10005): a refund order is booked first, the refund code comes from
 * the request, the scanner or the code input page, the confirm page sends the refund, and the
 * voucher page ends the flow. The error test maps a server refusal, a silent server and a stopped
 * server to fail and timeout results. It shortens the NORMAL timeout and changes the server
 * address, and restores both in finally so later tests see the usual values.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.chinaums.mposplugin.EnvConfig;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.NetManager;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * P4 退货：预下单，退货码从请求、扫码或输入页来，退货确认页发退货请求，电子凭证页；及错误结果
 */
public class PosPayRefundTest extends FlowTestSupport {
    /**
     * Id of the paid order being refunded, set by each startRefund.
     */
    private String orderId;

    /** 对刚支付 1.00 元的订单退货，withCode 时带上退货码（该订单号） */
    private void startRefund(String amount, boolean withCode) {
        // Pays 100 first so every refund has a 1.00 order behind it; the order id also works as a
        // valid refund code.
        orderId = server.payBill("B1", "100", "WXPay");
        if (withCode) {
            // amount is the refund in the smallest unit: 60 shows as 0.60元.
            start("10005", "amount", amount, "originOrderId", orderId, "operator", "01", "refundCode", orderId);
        } else {
            start("10005", "amount", amount, "originOrderId", orderId, "operator", "01");
        }
    }

    private void scan(int resultCode, String code) throws InterruptedException {
        // The scanner may start after setup returns, so its start is polled for before it is
        // taken.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
        // The given result code and code are fed back as the scanner's answer.
        shadowOf(activity).receiveResult(scanner, resultCode, new Intent().putExtra("result", code));
    }

    private void type(String code) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.cet_authority_code)).setText(code);
        click(R.id.btn_confirm);
    }

    private static JSONObject errorResult(Bundle result, String cancelStatus, String subCode) throws Exception {
        assertEquals(cancelStatus, result.getString("cancelStatus"));
        JSONObject ums = ums(result);
        assertEquals("10005", ums.getString("functionType"));
        assertEquals(subCode, ums.getString("sub_code"));
        return ums;
    }

    @Test
    public void refundCodeBooksThenConfirmRefundsAndTheVoucherEndsWithSuccess() throws Exception {
        startRefund("60", true);
        waitForPage("page_pos_pay_refund_order_confirm");
        String refundOrderId = activity.getCurrentPage().getArguments().getString("refundOrderId");
        // The refund order was booked with message type 69901540.
        assertEquals("69901540", server.order(refundOrderId).get("msgType").getAsString());
        assertEquals(Arrays.asList("订单号=" + refundOrderId, "退货金额=0.60元", "退货码=" + orderId), rows(R.id.container));

        click(R.id.confirm);
        waitForPage("page_electric_voucher");
        assertEquals("0.60元", text(R.id.amount));
        click(R.id.confirm);
        Bundle result = result();
        assertEquals("success", result.getString("cancelStatus"));
        assertEquals(refundOrderId, ums(result).getJSONObject("data").getString("orderId"));
        // The original order now records 60 as refunded.
        assertEquals("60", server.order(orderId).get("refunded").getAsString());
    }

    @Test
    public void scannerGivesTheCodeOrTheCodePageOrTheCancelResult() throws Exception {
        startRefund("60", false);
        // A non-empty scan goes straight to the confirm page with that code; back there ends as
        // fail with C001.
        scan(Activity.RESULT_OK, "42");
        waitForPage("page_pos_pay_refund_order_confirm");
        assertEquals("42", activity.getCurrentPage().getArguments().getString("refundCode"));
        activity.onBackPressed();
        errorResult(result(), "fail", "C001");

        startRefund("60", false);
        // An empty scan falls back to the code input page, which rejects empty and non-digit codes
        // by dialog.
        scan(Activity.RESULT_OK, "");
        waitForPage("page_refund_code_input");
        assertEquals("退货码", text(R.id.head_title));
        type("");
        assertEquals("退货码不能为空", dialogText());
        type("4a");
        assertEquals("退货码格式错误，请输入1-30位数字", dialogText());
        type(orderId);
        waitForPage("page_pos_pay_refund_order_confirm");
        click(R.id.confirm);
        waitForPage("page_electric_voucher");

        startRefund("60", false);
        scan(Activity.RESULT_OK, "");
        waitForPage("page_refund_code_input");
        activity.onBackPressed();
        errorResult(result(), "fail", "C001");

        startRefund("60", false);
        // A cancelled scan ends with the user-cancelled message.
        scan(Activity.RESULT_CANCELED, null);
        assertEquals("用户取消交易", errorResult(result(), "fail", "C001").getString("sub_msg"));
    }

    @Test
    public void failedOrSilentBookingOrRefundEndsWithTheRefundErrorResults() throws Exception {
        // Booking against the unknown origin order 404 is refused by the server with 1001.
        start("10005", "amount", "60", "originOrderId", "404", "refundCode", "1");
        assertEquals("REMOTE", errorResult(result(), "fail", "1001").getString("sub_code_platform"));

        // Refunding 200 against a payment of 100 is booked, then refused with 1005 at the refund
        // step.
        startRefund("200", true);
        waitForPage("page_pos_pay_refund_order_confirm");
        click(R.id.confirm);
        errorResult(result(), "fail", "1005");

        String address = EnvConfig.getServerAddress();
        int normal = timeout(NetManager.TIMEOUT.NORMAL, 300);
        // A socket on a free loopback port that never accepts: connections wait in its backlog of
        // one, so requests get no answer and run into the 300 ms timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            startRefund("60", true);
            waitForPage("page_pos_pay_refund_order_confirm");
            // The address changes only after the confirm page shows, so the refund request times
            // out rather than the booking, giving F102.
            EnvConfig.setServerAddress("http://127.0.0.1:" + silent.getLocalPort());
            click(R.id.confirm);
            errorResult(result(), "timeout", "F102");

            // With the silent address still set, the booking itself times out, giving F101.
            start("10005", "amount", "60", "originOrderId", "1", "refundCode", "1");
            errorResult(result(), "timeout", "F101");
        } finally {
            // Both shared settings are restored even when an assertion fails.
            timeout(NetManager.TIMEOUT.NORMAL, normal);
            EnvConfig.setServerAddress(address);
        }
        startRefund("60", true);
        waitForPage("page_pos_pay_refund_order_confirm");
        // A stopped server at the refund step gives F101, unlike the silent server's F102.
        server.stop();
        click(R.id.confirm);
        errorResult(result(), "timeout", "F101");
        // The server stays stopped, so the next booking fails with F101 too.
        startRefund("60", true);
        errorResult(result(), "timeout", "F101");
    }
}
