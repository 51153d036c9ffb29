/*
 * Covers cancelling a payment (function type 10004) by voucher number or by cancel code: the
 * merchant info step, the cancel request to PaymentServer, the confirm page and the electronic
 * voucher page, plus the order of fallbacks between voucher number, cancel code and the code input
 * page. Success tests first pay a bill of 100 on the server with payBill, so a 1.00 order exists
 * to cancel. assertVoucherEndsWithSuccess is shared by both success paths and checks the voucher
 * page, the server state and the final result.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.mposplugin.PreferenceUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.MyApplication;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * P2 凭证号撤销、P3 撤销码撤销：商户信息、撤销请求、确认页和电子凭证页，及其分支
 */
public class PosPayCancelTest extends FlowTestSupport {

    private void waitForConfirmPage() throws InterruptedException {
        waitForPage("page_mobile_pay_revocation_order_confirm");
        // The tag switches before the confirm button becomes visible, so tests wait for both
        // before clicking.
        waitFor(() -> activity.findViewById(R.id.confirm).getVisibility() == View.VISIBLE);
    }

    /** 电子凭证页点完成：成功结果，数据为撤销记录 */
    private void assertVoucherEndsWithSuccess(String originalOrderId) throws Exception {
        waitForPage("page_electric_voucher");
        assertEquals("消费撤销", text(R.id.head_title));
        assertEquals("1.00元", text(R.id.amount));
        assertTrue(rows(R.id.container).contains("交易类型=撤销"));
        // The original order is in state 2 on the server once cancelled.
        assertEquals("2", server.order(originalOrderId).get("orderState").getAsString());
        // System back on the voucher page leaves the flow running; only its confirm button ends
        // it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(R.id.confirm);
        Bundle result = result();
        assertEquals("success", result.getString("cancelStatus"));
        assertEquals("success", result.getString("resultInfo"));
        JSONObject ums = ums(result);
        assertEquals("10004", ums.getString("functionType"));
        assertEquals("0000", ums.getString("main_code"));
        // The data orderId is the new cancel record, whose originOrderId points back at the paid
        // order.
        assertEquals(originalOrderId, server.order(ums.getJSONObject("data").getString("orderId")).get("originOrderId").getAsString());
    }

    // P2
    @Test
    public void voucherNumberCancelsAfterMerchantInfoAndTheVoucherEndsWithSuccess() throws Exception {
        String orderId = server.payBill("B1", "100", "WXPay");
        server.merchant.put("isAllowLocNull", "0");
        // With a valid voucher number the flow cancels straight away and reaches the voucher page
        // without any code page.
        start("10004", "voucherNo", server.order(orderId).get("voucherNo").getAsString(), "orderId", orderId, "amount", "100");

        assertVoucherEndsWithSuccess(orderId);
        // The merchant's isAllowLocNull value 0 has been saved to preferences; -1 is only the
        // default for reading when nothing was stored.
        assertEquals("0", PreferenceUtil.get(activity, MyApplication.getAllowLocNullKey(), "-1"));
    }

    // P3
    @Test
    public void codePageChecksAndScansTheCodeThenConfirmShowsTheOrderAndCancels() throws Exception {
        String orderId = server.payBill("B1", "100", "WXPay");
        // Without a voucher number or cancel code the flow opens the code input page; the memo is
        // split into rows later.
        start("10004", "orderId", orderId, "memo", "产品ID=2014&产品名称=测试产品");
        click(R.id.btn_confirm);
        // An empty code and then a code with a letter are both rejected by dialog, and the code
        // input page stays.
        assertEquals("撤销码不能为空", dialogText());
        ((TextView) activity.findViewById(R.id.cet_authority_code)).setText("12a");
        click(R.id.btn_confirm);
        assertEquals("撤销码格式错误，请输入1-30位数字", dialogText());
        assertEquals("page_mobile_pay_revocation", activity.getCurrentPage().getTag());

        click(R.id.toScan);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scanner.getComponent().getClassName());
        // The scanner's result extra carries the order id, which serves as the cancel code.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", orderId));
        waitForConfirmPage();
        // When the memo splits into pairs, the memo row is left empty and each pair becomes its
        // own row.
        assertEquals(Arrays.asList("订单号=" + orderId, "撤销金额=1.00元", "备注=", "产品ID=2014", "产品名称=测试产品"),
                rows(R.id.container));
        TextView amount = (TextView) ((LinearLayout) ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(1)).getChildAt(1);
        // The amount, value of the second row, uses the blue colour resource.
        assertEquals(activity.getResources().getColor(R.color.umsmpospi_blue), amount.getCurrentTextColor());

        click(R.id.confirm);
        assertVoucherEndsWithSuccess(orderId);
    }

    @Test
    public void voucherNumberGoesFirstThenCancelCodeThenTheCodePage() throws Exception {
        start("10004", "voucherNo", "999999");
        // Voucher 999999 is unknown to the server, so without a cancel code the flow ends with
        // REMOTE 1001.
        JSONObject ums = ums(result());
        assertEquals("REMOTE", ums.getString("sub_code_platform"));
        assertEquals("1001", ums.getString("sub_code"));

        // a failed voucher cancel with a cancel code falls back to the confirm page
        start("10004", "voucherNo", "999999", "cancelCode", "123");
        waitForConfirmPage();
        assertEquals("123", activity.getCurrentPage().getArguments().getString("cancelCode"));

        // A cancel code alone opens the confirm page during setup, with no wait needed.
        start("10004", "cancelCode", "123");
        assertEquals("page_mobile_pay_revocation_order_confirm", activity.getCurrentPage().getTag());

        start("10004");
        // With neither, back on the code input page ends with resultStatus cancel.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("cancel", result().getString("resultStatus"));
    }

    @Test
    public void memoShowsAsPairsOnlyWhenEveryPairIsWhole() throws Exception {
        // Pairs are shown only when every part is whole; a trailing &, an empty key or an empty
        // pair keeps the whole memo in the memo row, while a=b=c still counts as a pair.
        String[][] memos = {{"a=b=c&d=1", "备注=", "a=b=c", "d=1"}, {"a=1&", "备注=a=1&"}, {"a=1&=2", "备注=a=1&=2"},
                {"a=1&&b=2", "备注=a=1&&b=2"}};
        for (String[] memo : memos) {
            start("10004", "cancelCode", "123", "memo", memo[0]);
            waitForConfirmPage();
            assertEquals(Arrays.asList(memo).subList(1, memo.length), rows(R.id.container));
        }
    }

    @Test
    public void failedCancelEndsWithARemoteOrANetworkResult() throws Exception {
        // Cancel code 123 belongs to no paid order, so confirming ends as fail with 1001.
        start("10004", "cancelCode", "123");
        waitForConfirmPage();
        click(R.id.confirm);
        Bundle result = result();
        assertEquals("fail", result.getString("cancelStatus"));
        assertEquals("1001", ums(result).getString("sub_code"));

        start("10004", "cancelCode", "123");
        waitForConfirmPage();
        // Stopping the server after the confirm page has loaded makes only the cancel request
        // fail, reported as timeout with 2000/F102.
        server.stop();
        click(R.id.confirm);
        result = result();
        assertEquals("timeout", result.getString("cancelStatus"));
        assertEquals("2000", ums(result).getString("main_code"));
        assertEquals("F102", ums(result).getString("sub_code"));
    }
}
