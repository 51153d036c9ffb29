/*
 * Drives the bill QR-code page and the payment result page inside Robolectric, using the activity,
 * controller, payment server and result helpers that FlowTestSupport provides. Each test starts a
 * flow, then alternates between two steps: advancing the paused main-looper clock, which fires the
 * page's delayed bill queries, and settling, which sleeps for real so that server answers get
 * delivered to the main thread. Result-page tests first present a bill so that an activity exists,
 * then switch to page_posmpay_result with a hand-built Bundle instead of paying. Outcomes are read
 * from the Bundle that result() returns and from the JSON that ums() extracts from it.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * 二维码收款（展示二维码、每 4 秒查询账单、支付后到结果页）和结果页（POS 通扫码的签购单、失败、重新扫码）
 */
public class QrCodeAndResultPageTest extends FlowTestSupport {

    /**
     * Starts function type 10003 with bill B1 of amount 1234 (shown later as ￥12.34, so amounts
     * are in hundredths), then settles so the QR page is on screen before any assertion.
     */
    private void presentBill() throws Exception {
        start("10003", "billQRCode", "https://qr.example/B1", "billNo", "B1",
                "billDate", "2024-05-01", "billsMID", "898310000000001", "billsTID", "10000001",
                "billsMercName", "测试商户", "amount", "1234", "merOrderId", "M1", "orderId", "O1", "currencyCode", "156");
        settle();
    }

    /** the result page opened with args, as a page switch does */
    private void resultPage(Bundle args) throws Exception {
        // A bill is presented first only so the activity and its page host exist; the result page
        // then replaces the QR page the same way a real page switch would.
        presentBill();
        activity.showPage("page_posmpay_result", args);
        settle();
    }

    /**
     * Builds the arguments the result page expects for a POS-scan payment: the success flag and
     * the order id, which may be null for failures, plus a TransactionInfo whose amount "2500" is
     * shown as 25.00.
     */
    private static Bundle pos(boolean success, String orderId) {
        TransactionInfo info = new TransactionInfo();
        info.title = "POS通扫码收款";
        info.isShowPosRefundCode = true;
        info.payResponse = new PayResponse();
        info.payResponse.orderId = orderId;
        info.payResponse.amount = "2500";
        info.payResponse.mchntOrderId = "MO-7-01";
        Bundle args = new Bundle();
        args.putString("payType", "POSMPAY");
        args.putBoolean("success", success);
        args.putParcelable("TransactionInfo", info);
        return args;
    }

    /** runs the main thread until nothing has come to it for 0.2 s (answers of the server) */
    private static void settle() throws InterruptedException {
        // The counter only advances on a pass that ends with the looper idle, and any busy pass
        // resets it to 0, so the loop ends after 20 quiet passes in a row, at least 200 ms of real
        // sleep in 10 ms steps; the real sleep is what lets answers from other threads reach the
        // looper.
        for (int quiet = 0; quiet < 20; quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Moves the looper's clock forward so timers due within millis fire (such as the next bill
     * query), then settles so the answers those timers triggered are delivered too.
     */
    private static void passes(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void billQrCodeIsShownAndPolledEveryFourSecondsUntilPaidThenConfirmEndsWithCScanBSuccess() throws Exception {
        presentBill();
        assertEquals("商户名称：测试商户", text(R.id.tv_qr_code_mername));
        assertEquals("￥12.34", text(R.id.tv_qr_code_amount));
        // The QR bitmap is read back from the ImageView and its ARGB pixels are fed to the ZXing
        // reader, so the test checks the encoded content itself, not just that an image was set.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("https://qr.example/B1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // At 4000 ms the first query goes out and finds the bill unpaid, which schedules the next
        // one for 8000 ms.
        passes(4000); // asked, not paid yet: asks again 4 s later
        String orderId = server.payBill("B1", "1234", "WXPay");
        // 4000 + 3900 = 7900 ms, still short of the second query at 8000 ms, so the QR page must
        // still be showing; the next 100 ms reaches 8000 and the query finds the payment.
        passes(3900);
        assertTrue(activity.getCurrentPage() instanceof QrCodePresentFragment);
        passes(100);
        assertEquals("page_posmpay_result", activity.getCurrentPage().getTag());
        List<String> rows = rows(R.id.container);
        // The reference number is taken from the server's own order record, so the row check
        // compares against whatever value the server generated.
        String refId = server.order(orderId).get("refId").getAsString();
        assertTrue(rows.toString(), rows.contains("商户订单号=M1") && rows.contains("交易参考号=" + refId)
                && rows.contains("支付方式=微信支付"));
        assertEquals("12.34", text(R.id.amount));

        activity.findViewById(R.id.confirm).performClick();
        // The data fields echo the start arguments (O1, M1, 1234) together with the server's
        // reference number and the payment method that was passed to payBill.
        Bundle result = result();
        assertEquals("success", result.getString("payStatus"));
        assertEquals("unUpload", result.getString("signatureStatus"));
        JSONObject response = ums(result);
        assertEquals("10003", response.getString("functionType"));
        assertEquals(Const.SUB.SUCCESS_N_N_N.getCode(), response.getString("sub_code"));
        JSONObject data = response.getJSONObject("data");
        assertEquals("1234", data.getString("amount"));
        assertEquals("O1", data.getString("orderId"));
        assertEquals("M1", data.getString("merOrderId"));
        assertEquals(refId, data.getString("transactionCode"));
        assertEquals("WXPay", data.getString("targetSys"));
    }

    @Test
    public void backBeforePaymentEndsWithCancelAndNoLaterPaymentReachesTheEndedPage() throws Exception {
        presentBill();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Const.SUB.CANCEL_BACK.getCode(), ums(result()).getString("sub_code"));
        // The activity is torn down before the payment is made, and no assertion follows, so the
        // test fails only if a late poll throws while reaching the destroyed page.
        controller.pause().stop().destroy();

        server.payBill("B1", "1234", "WXPay");
        passes(8000); // a poll still pending would find the bill paid and switch pages on no activity
    }

    @Test
    public void backWhileAQueryIsOutEndsThePollingForGood() throws Exception {
        presentBill();
        // Only the clock is advanced, with no settle, so the first query is sent but its answer
        // has not yet been delivered when back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); // the first query is out
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        settle(); // its answer, not paid, comes to the ended page
        String orderId = server.payBill("B1", "1234", "WXPay");
        passes(8000);
        assertFalse(server.order(orderId).has("billsMID")); // no query found the bill
    }

    @Test
    public void aPaymentFoundAfterBackSwitchesNoPage() throws Exception {
        presentBill();
        // The bill is paid before the first query, so the in-flight answer says paid; because back
        // was pressed before it arrived, the page must stay on the QR code and the result must
        // stay a cancel.
        server.payBill("B1", "1234", "WXPay");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); // the query is out
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(activity.getCurrentPage() instanceof QrCodePresentFragment);
        assertEquals(Const.SUB.CANCEL_BACK.getCode(), ums(result()).getString("sub_code"));
    }

    @Test
    public void cscanbLayoutIsChosenByBillAndTradeStatus() throws Exception {
        // Two status pairs (unpaid with no trade status, and paid with a closed trade) must both
        // give the layout that has scan_again and no confirm button; resultPage presents a fresh
        // bill on each pass.
        for (String[] status : new String[][]{{"UNPAID", null}, {"PAID", "TRADE_CLOSED"}}) {
            Bundle args = new Bundle();
            args.putString("payType", "CSCANB");
            args.putString("billStatus", status[0]);
            args.putString("transactionStatus", status[1]);
            resultPage(args);
            assertNotNull(status[0], activity.findViewById(R.id.scan_again));
            assertNull(activity.findViewById(R.id.confirm));
        }
    }

    @Test
    public void posSuccessShowsSlipRowsSendsReceiptAndConfirmEndsWithPosMPaySuccess() throws Exception {
        // The order is paid on the server first, so the slip inquiry the result page makes finds
        // its rows and voucher number.
        String orderId = server.payBill("B2", "2500", "UnionPay");
        resultPage(pos(true, orderId));

        assertEquals("POS通扫码收款", text(R.id.head_title));
        assertEquals("25.00", text(R.id.amount));
        List<String> rows = rows(R.id.container);
        String voucherNo = server.order(orderId).get("voucherNo").getAsString();
        assertTrue(rows.toString(), rows.contains("商户名称=Test merchant") && rows.contains("凭证号=" + voucherNo));
        // The server's signState for the order is "1" once the page has been shown, which is how
        // the test observes that the receipt was sent.
        assertEquals("1", server.order(orderId).get("signState").getAsString());

        activity.findViewById(R.id.confirm).performClick();
        Bundle result = result();
        assertEquals("success", result.getString("payStatus"));
        assertEquals(orderId, result.getString("orderId"));
        JSONObject response = ums(result);
        assertEquals("10002", response.getString("functionType"));
        assertEquals(Const.MAIN.SUCCESS.getCode(), response.getString("main_code"));
        assertEquals("Test merchant", response.getJSONObject("data").getString("billsMercName"));
        assertEquals("701", response.getJSONObject("extra").getString("refundCode"));
    }

    @Test
    public void confirmIsShownForAnOrderWithoutSlipRows() throws Exception {
        // The order is booked with nothing but an amount, so the slip inquiry returns no rows, and
        // the confirm button must still be visible and must still end the flow with success.
        JsonObject booking = new JsonObject();
        booking.addProperty("amount", "2500");
        resultPage(pos(true, server.answer("81010003", booking).get("orderId").getAsString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm).getVisibility());
        activity.findViewById(R.id.confirm).performClick();
        assertEquals("success", result().getString("payStatus"));
    }

    @Test
    public void slipInquiryFailureOffersRetryAndCancelStillEndsWithSuccess() throws Exception {
        // X1 is an order the server does not know, so the slip inquiry fails and a two-button
        // dialog offers to fetch it again.
        resultPage(pos(true, "X1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("重新获取", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_prompt_two_yes)).getText());

        // Retrying fails the same way, so a new dialog must appear and the activity must keep
        // running.
        answer(R.id.btn_prompt_two_yes);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Cancelling the dialog still ends with success for the payment, carrying X1 as the order
        // id.
        answer(R.id.btn_prompt_two_no);
        settle();
        Bundle result = result();
        assertEquals("success", result.getString("payStatus"));
        assertEquals("X1", ums(result).getJSONObject("data").getString("orderId"));
    }

    @Test
    public void giveUpEndsWithFailureOrWithTimeoutForTheTimeoutText() throws Exception {
        // Columns per case: error text, error code, expected payStatus, main_code, sub_code and
        // sub_code_platform; a code given by the caller ("1002") passes through as a REMOTE sub
        // code, while the timeout text with no code maps to the network timeout codes on APP.
        String[][] cases = {{"订单已关闭", "1002", "fail", Const.MAIN.BUSNESS_ERROR.getCode(), "1002", "REMOTE"},
                {"交易超时", null, "timeout", Const.MAIN.NETWORK_ERROR.getCode(), Const.SUB.FAIL_NETWORK_T.getCode(), "APP"}};
        for (String[] c : cases) {
            Bundle args = pos(false, null);
            args.putString("errInfo", c[0]);
            args.putString("errorCode", c[1]);
            resultPage(args);
            assertEquals(c[0], text(R.id.errorInfo));

            activity.findViewById(R.id.give_up).performClick();
            Bundle result = result();
            assertEquals(c[2], result.getString("payStatus"));
            assertEquals(c[0], result.getString("resultInfo"));
            JSONObject response = ums(result);
            assertEquals("10002", response.getString("functionType"));
            assertEquals(c[3], response.getString("main_code"));
            assertEquals(c[4], response.getString("sub_code"));
            assertEquals(c[5], response.getString("sub_code_platform"));
        }
    }

    @Test
    public void scanAgainStaysHiddenWhenTheCallerHidesIt() throws Exception {
        Bundle args = pos(false, null);
        // The caller's visibility argument must be kept as given (INVISIBLE) rather than
        // overridden by the failure layout.
        args.putInt("visibility", View.INVISIBLE);
        resultPage(args);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scan_again).getVisibility());
    }

    @Test
    public void scanAgainStartsTheScannerFromTheActivityUnderRequest4096() throws Exception {
        resultPage(pos(false, null));
        activity.findViewById(R.id.scan_again).performClick();

        // The scanner must be started by the activity itself, so the result arrives with request
        // code 4096 and the same TransactionInfo, whose title is checked.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(4096, scan.requestCode);
        assertEquals("POS通扫码收款", ((TransactionInfo) scan.intent.getParcelableExtra("TransactionInfo")).title);
    }
}
