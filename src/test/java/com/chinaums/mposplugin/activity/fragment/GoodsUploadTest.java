/*
 * Checks the goods upload of a refund (function type 10005) whose request has payType posmpay and
 * isiStore true. The goods list and the order fields are checked locally first; a failing rule
 * ends the flow with main code 3000, sub code P001 and a message naming the field or the item.
 * Only after the server accepts the goods is the refund order booked, after which the flow starts
 * another activity. refund builds a request that passes every rule and lets a test replace single
 * values to break exactly one rule.
 */
package com.chinaums.mposplugin.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * P8 上送商品：payType POSMPAY 且 isiStore 的下单（这里从退货进入）先校验商品列表和订单字段，上送商品后才下单
 */
public class GoodsUploadTest extends FlowTestSupport {
    /**
     * A goods item that passes every rule; the rule tests change one field of a copy of it.
     */
    private static final String GOOD = "{\"goodsId\":\"A1\",\"goodsName\":\"咖啡\",\"quantity\":\"2\",\"price\":\"30\"}";
    /** fails a rule too, but after the item before it */
    private static final String LATER_BAD = "{\"goodsId\":\"\",\"goodsName\":\"蛋糕\",\"quantity\":\"1\",\"price\":\"40\"}";

    /** a refund of 100 fen with goods; extras given as key, value pairs replace the valid ones */
    private void refund(String... extras) throws InterruptedException {
        String[] valid = {"payType", "posmpay", "isiStore", "true", "amount", "100",
                "storeId", "S01", "storeGuideId", "G01", "merName", "测试门店", "goodsList", "[" + GOOD + "]"};
        // The extras are appended after the valid pairs; start puts them into the intent in order,
        // so a repeated key replaces the valid value.
        String[] request = Arrays.copyOf(valid, valid.length + extras.length);
        System.arraycopy(extras, 0, request, valid.length, extras.length);
        start("10005", request);
        // Either the flow ends with a result or it starts another activity after booking; either
        // one ends the wait.
        waitFor(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
    }

    private void assertParamError(String message, String... extras) throws Exception {
        refund(extras);
        JSONObject response = ums(result());
        assertEquals("3000", response.getString("main_code"));
        assertEquals("P001", response.getString("sub_code"));
        assertEquals(message, response.getString("sub_msg"));
    }

    private static String chars(int length) {
        // A string of the given length made of x, used to go over a length rule.
        return new String(new char[length]).replace('\0', 'x');
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void validGoodsAreUploadedThenTheOrderIsBooked() throws Exception {
        // A second item with an empty discount and a unit, plus an expireTime in the future, all
        // pass.
        refund("goodsList", "[" + GOOD + ",{\"goodsId\":\"A2\",\"goodsName\":\"蛋糕\",\"quantity\":\"1\",\"price\":\"40\","
                + "\"discount\":\"\",\"unit\":\"块\"}]", "expireTime", "2030-01-01 12:00:00");

        Bundle args = activity.getCurrentPage().getArguments();
        // A goods trade number beginning with G shows the upload went through before booking.
        assertTrue(((TransactionInfo) args.get("TransactionInfo")).goodsTradeNo.startsWith("G"));
        // The booked refund order is found on the server by the refundOrderId in the page
        // arguments.
        JsonObject order = server.order(args.getString("refundOrderId"));
        assertEquals("退货", order.get("transType").getAsString());
        assertEquals("100", order.get("amount").getAsString());
        // After booking, the flow starts another activity for a result instead of finishing.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedUploadEndsWithTheServerErrorAndBooksNothing() throws Exception {
        // An empty list passes the local rules but the server refuses it with 1000/1003, and no
        // refund order id is ever set.
        refund("goodsList", "[]");

        JSONObject response = ums(result());
        assertEquals("1000", response.getString("main_code"));
        assertEquals("1003", response.getString("sub_code"));
        assertNull(activity.getCurrentPage().getArguments().getString("refundOrderId"));
    }

    @Test
    public void eachGoodsRuleNamesTheFirstFailingItemCountedFromOne() throws Exception {
        // Each rule gives one field of the second item a value expected to fail: lengths 257, 65,
        // 33 and 1025, a quantity or discount that is not plain digits, or an empty id or price.
        Object[][] rules = {{"goodsId", "", R.string.umsmpospi_zhmd_goodsId},
                {"goodsName", chars(257), R.string.umsmpospi_zhmd_goodsName},
                {"quantity", "1x", R.string.umsmpospi_zhmd_goodsQuantity},
                {"price", "", R.string.umsmpospi_zhmd_goodsPrice},
                {"goodsCategory", chars(65), R.string.umsmpospi_zhmd_goodsCategory},
                {"unit", chars(33), R.string.umsmpospi_zhmd_goodsUnit},
                {"discount", "8折", R.string.umsmpospi_zhmd_goodsDiscount},
                {"body", chars(1025), R.string.umsmpospi_zhmd_goodsBody}};
        for (Object[] rule : rules) {
            // The third item fails a rule too; only the second item, counted from one, may be
            // named in the message.
            String second = new JSONObject(GOOD).put((String) rule[0], rule[1]).toString();
            assertParamError("第2个商品的" + string((Integer) rule[2]), "goodsList", "[" + GOOD + "," + second + "," + LATER_BAD + "]");
        }
        // a missing required key fails the list as a whole
        assertParamError(string(R.string.umsmpospi_zhmd_goodsList), "goodsList", "[" + GOOD + ",{\"goodsId\":\"A2\"}]");
    }

    @Test
    public void eachOrderFieldRuleGivesItsError() throws Exception {
        // Each order field has its own message: lengths 257, 33, 21 and 29 fail, and so do an
        // empty store id and an expireTime with a date that does not exist.
        assertParamError(string(R.string.umsmpospi_zhmd_goodsMerName), "merName", chars(257));
        assertParamError(string(R.string.umsmpospi_zhmd_goodsMemberId), "memberId", chars(33));
        assertParamError(string(R.string.umsmpospi_zhmd_goodsCounterNo), "counterNo", chars(21));
        // The date is well formed, but February 30 does not exist, so the check must reject dates
        // that a lenient parser would roll over.
        assertParamError(string(R.string.umsmpospi_zhmd_goodsExpireTime), "expireTime", "2030-02-30 12:00:00");
        assertParamError(string(R.string.umsmpospi_zhmd_storeId), "storeId", "");
        assertParamError(string(R.string.umsmpospi_zhmd_storeGuideId), "storeGuideId", chars(29));
    }
}
