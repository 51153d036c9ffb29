package com.chinaums.mposplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.fragment.PosCodeRevocationInputCodeFragment;
import com.chinaums.mposplugin.activity.fragment.QrCodePresentFragment;
import com.chinaums.mposplugin.model.TransactionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * 商户应用用 functionType 和请求启动插件：打开该交易的第一个页面，页面之间按名字切换，页面结束交易并返回结果
 */
@RunWith(RobolectricTestRunner.class)
public class UmsMposActivityTest {

    private UmsMposActivity start(String functionType, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UmsMposActivity.class);
        intent.putExtra("functionType", functionType);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        UmsMposActivity activity = Robolectric.buildActivity(UmsMposActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static JSONObject umsResponse(ShadowActivity activity) throws Exception {
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        return new JSONObject(activity.getResultIntent().getStringExtra("ums_response"));
    }

    @Test
    public void functionTypeOpensItsFirstPageUnderItsTitle() {
        UmsMposActivity activity = start("10003", "amount", "100", "billsMercName", "Shop", "billQRCode", "B1");

        assertTrue(activity.getCurrentPage() instanceof QrCodePresentFragment);
        assertEquals(activity.getString(R.string.umsmpospi_qr_code_title),
                ((TextView) activity.findViewById(R.id.head_title)).getText().toString());
    }

    @Test
    public void switchedPageGetsTheRequestWithFlagsAsBooleans() {
        // a cancel without voucher number or code goes on to the revocation code page with its bundle
        UmsMposActivity activity = start("10004", "memo", "m1", "isShowSignPage", "false");

        assertTrue(activity.getCurrentPage() instanceof PosCodeRevocationInputCodeFragment);
        assertEquals("page_mobile_pay_revocation", activity.getCurrentPage().getTag());
        Bundle args = activity.getCurrentPage().getArguments();
        assertFalse(args.getBoolean("isShowSignPage", true));
        TransactionInfo info = (TransactionInfo) args.get("TransactionInfo");
        assertEquals(4, info.transactionType);
        assertEquals("m1", info.memo);
    }

    @Test
    public void backKeyGoesToThePageWhichEndsWithItsResult() throws Exception {
        UmsMposActivity activity = start("10004");
        ((TextView) activity.findViewById(R.id.cet_authority_code)).setText("123456");
        activity.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("page_mobile_pay_revocation_order_confirm", activity.getCurrentPage().getTag());
        assertEquals("123456", activity.getCurrentPage().getArguments().getString("cancelCode"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertEquals("fail", shadowOf(activity).getResultIntent().getStringExtra("cancelStatus"));
        JSONObject response = umsResponse(shadowOf(activity));
        assertEquals("10004", response.getString("functionType"));
        assertEquals("C001", response.getString("sub_code"));
    }

    @Test
    public void titleBarBackGoesToThePageFirst() throws Exception {
        UmsMposActivity activity = start("10003", "amount", "100", "billsMercName", "Shop", "billQRCode", "B1");

        activity.findViewById(R.id.head_back).performClick();

        assertTrue(activity.isFinishing());
        JSONObject response = umsResponse(shadowOf(activity));
        assertEquals("10003", response.getString("functionType"));
        assertEquals("1000", response.getString("main_code"));
        assertEquals("C001", response.getString("sub_code"));
    }
}
