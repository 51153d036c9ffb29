package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentserver.PaymentServer;

/**
 * P8 上送商品：payType POSMPAY 且 isiStore 的下单（这里从退货进入）先校验商品列表和订单字段，上送商品后才下单
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsUploadTest {
    private static final String GOOD = "{\"goodsId\":\"A1\",\"goodsName\":\"咖啡\",\"quantity\":\"2\",\"price\":\"30\"}";
    /** fails a rule too, but after the item before it */
    private static final String LATER_BAD = "{\"goodsId\":\"\",\"goodsName\":\"蛋糕\",\"quantity\":\"1\",\"price\":\"40\"}";
    private PaymentServer server;
    private UmsMposActivity activity;

    @Before
    public void startServer() throws Exception {
        server = PaymentServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** a refund of 100 fen with goods; extras given as key, value pairs replace the valid ones */
    private void start(String... extras) throws InterruptedException {
        Bundle request = new Bundle();
        String[] valid = {"functionType", "10005", "payType", "posmpay", "isiStore", "true", "amount", "100",
                "storeId", "S01", "storeGuideId", "G01", "merName", "测试门店", "goodsList", "[" + GOOD + "]"};
        for (int i = 0; i < valid.length; i += 2) {
            request.putString(valid[i], valid[i + 1]);
        }
        for (int i = 0; i < extras.length; i += 2) {
            request.putString(extras[i], extras[i + 1]);
        }
        activity = Robolectric.buildActivity(UmsMposActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UmsMposActivity.class).putExtras(request)).setup().get();
        for (int i = 0; i < 500 && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private JSONObject result() throws Exception {
        assertTrue(activity.isFinishing());
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("ums_response"));
    }

    private void assertParamError(String message, String... extras) throws Exception {
        start(extras);
        JSONObject response = result();
        assertEquals("3000", response.getString("main_code"));
        assertEquals("P001", response.getString("sub_code"));
        assertEquals(message, response.getString("sub_msg"));
    }

    private static String text(int length) {
        return new String(new char[length]).replace('\0', 'x');
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void validGoodsAreUploadedThenTheOrderIsBooked() throws Exception {
        start("goodsList", "[" + GOOD + ",{\"goodsId\":\"A2\",\"goodsName\":\"蛋糕\",\"quantity\":\"1\",\"price\":\"40\","
                + "\"discount\":\"\",\"unit\":\"块\"}]", "expireTime", "2030-01-01 12:00:00");

        Bundle args = activity.getCurrentPage().getArguments();
        assertTrue(((TransactionInfo) args.get("TransactionInfo")).goodsTradeNo.startsWith("G"));
        JsonObject order = server.order(args.getString("refundOrderId"));
        assertEquals("退货", order.get("transType").getAsString());
        assertEquals("100", order.get("amount").getAsString());
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedUploadEndsWithTheServerErrorAndBooksNothing() throws Exception {
        start("goodsList", "[]");

        JSONObject response = result();
        assertEquals("1000", response.getString("main_code"));
        assertEquals("1003", response.getString("sub_code"));
        assertNull(activity.getCurrentPage().getArguments().getString("refundOrderId"));
    }

    @Test
    public void eachGoodsRuleNamesTheFirstFailingItemCountedFromOne() throws Exception {
        Object[][] rules = {{"goodsId", "", R.string.umsmpospi_zhmd_goodsId},
                {"goodsName", text(257), R.string.umsmpospi_zhmd_goodsName},
                {"quantity", "1x", R.string.umsmpospi_zhmd_goodsQuantity},
                {"price", "", R.string.umsmpospi_zhmd_goodsPrice},
                {"goodsCategory", text(65), R.string.umsmpospi_zhmd_goodsCategory},
                {"unit", text(33), R.string.umsmpospi_zhmd_goodsUnit},
                {"discount", "8折", R.string.umsmpospi_zhmd_goodsDiscount},
                {"body", text(1025), R.string.umsmpospi_zhmd_goodsBody}};
        for (Object[] rule : rules) {
            String second = new JSONObject(GOOD).put((String) rule[0], rule[1]).toString();
            assertParamError("第2个商品的" + string((Integer) rule[2]), "goodsList", "[" + GOOD + "," + second + "," + LATER_BAD + "]");
        }
        // a missing required key fails the list as a whole
        assertParamError(string(R.string.umsmpospi_zhmd_goodsList), "goodsList", "[" + GOOD + ",{\"goodsId\":\"A2\"}]");
    }

    @Test
    public void eachOrderFieldRuleGivesItsError() throws Exception {
        assertParamError(string(R.string.umsmpospi_zhmd_goodsMerName), "merName", text(257));
        assertParamError(string(R.string.umsmpospi_zhmd_goodsMemberId), "memberId", text(33));
        assertParamError(string(R.string.umsmpospi_zhmd_goodsCounterNo), "counterNo", text(21));
        assertParamError(string(R.string.umsmpospi_zhmd_goodsExpireTime), "expireTime", "2030-02-30 12:00:00");
        assertParamError(string(R.string.umsmpospi_zhmd_storeId), "storeId", "");
        assertParamError(string(R.string.umsmpospi_zhmd_storeGuideId), "storeGuideId", text(29));
    }
}
