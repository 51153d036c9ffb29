/*
 * Launches the plugin activity through its intent and checks three things: which first page each
 * function type opens, how a switched page receives the request, and how the hardware back key and
 * the title bar back button finish the activity with a result. Each test starts its own activity
 * through the inherited start helper. Assertions come straight after start or a click because
 * setup and click both leave the main looper idle.
 */
package com.chinaums.mposplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.fragment.FlowTestSupport;
import com.chinaums.mposplugin.activity.fragment.PosCodeRevocationInputCodeFragment;
import com.chinaums.mposplugin.activity.fragment.QrCodePresentFragment;
import com.chinaums.mposplugin.model.TransactionInfo;

import org.json.JSONObject;
import org.junit.Test;

/**
 * 商户应用用 functionType 和请求启动插件：打开该交易的第一个页面，页面之间按名字切换，页面结束交易并返回结果
 */
public class UmsMposActivityTest extends FlowTestSupport {

    @Test
    public void functionTypeOpensItsFirstPageUnderItsTitle() {
        // The extras alternate key and value; no waitFor follows, so the QR page must already be
        // shown when setup returns.
        start("10003", "amount", "100", "billsMercName", "Shop", "billQRCode", "B1");

        assertTrue(activity.getCurrentPage() instanceof QrCodePresentFragment);
        assertEquals(activity.getString(R.string.umsmpospi_qr_code_title), text(R.id.head_title));
    }

    @Test
    public void switchedPageGetsTheRequestWithFlagsAsBooleans() {
        // a cancel without voucher number or code goes on to the revocation code page with its bundle
        start("10004", "memo", "m1", "isShowSignPage", "false");

        assertTrue(activity.getCurrentPage() instanceof PosCodeRevocationInputCodeFragment);
        assertEquals("page_mobile_pay_revocation", activity.getCurrentPage().getTag());
        Bundle args = activity.getCurrentPage().getArguments();
        // The request carried the string "false", but the page gets a real boolean; a missing key
        // or a value of the wrong type would read back the default true and fail the assert.
        assertFalse(args.getBoolean("isShowSignPage", true));
        TransactionInfo info = (TransactionInfo) args.get("TransactionInfo");
        // Function type 10004 arrives at the page as transaction type 4, with the memo copied into
        // the TransactionInfo.
        assertEquals(4, info.transactionType);
        assertEquals("m1", info.memo);
    }

    @Test
    public void backKeyGoesToThePageWhichEndsWithItsResult() throws Exception {
        start("10004");
        ((TextView) activity.findViewById(R.id.cet_authority_code)).setText("123456");
        // click idles the main looper, so the switch to the confirm page, carrying the typed code
        // as cancelCode, has already happened.
        click(R.id.btn_confirm);
        assertEquals("page_mobile_pay_revocation_order_confirm", activity.getCurrentPage().getTag());
        assertEquals("123456", activity.getCurrentPage().getArguments().getString("cancelCode"));

        // The back key goes to the confirm page, which finishes the flow with cancelStatus fail
        // instead of returning to the code page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        Bundle result = result();
        assertEquals("fail", result.getString("cancelStatus"));
        JSONObject response = ums(result);
        assertEquals("10004", response.getString("functionType"));
        assertEquals("C001", response.getString("sub_code"));
    }

    @Test
    public void titleBarBackGoesToThePageFirst() throws Exception {
        start("10003", "amount", "100", "billsMercName", "Shop", "billQRCode", "B1");

        // The activity is finishing right after the click, with no looper idle, so the title bar
        // back is handled synchronously by the current page.
        activity.findViewById(R.id.head_back).performClick();

        assertTrue(activity.isFinishing());
        JSONObject response = ums(result());
        assertEquals("10003", response.getString("functionType"));
        // Backing out of the QR page gives main code 1000 with sub code C001.
        assertEquals("1000", response.getString("main_code"));
        assertEquals("C001", response.getString("sub_code"));
    }
}
