/*
 * Checks the JSON that ResponseBuilder.buildResponse returns to the merchant and the result
 * bundles it fills. Each test builds a PayResponse from a JSON string, passes it with main and sub
 * codes through the build helper, and reads fields from the top level, data and extra. The tests
 * show card numbers and phones masked, the electronic voucher link chosen by AppConfig.channel,
 * and some fields kept or dropped by transaction type. AppConfig.channel is static state shared
 * across tests, so it is reset after each one.
 */
package com.chinaums.mposplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseBuilderTest {

    /**
     * Without this, a channel set in one test would change the voucher host seen by the next.
     */
    @After
    public void resetChannel() {
        AppConfig.channel = null;
    }

    /**
     * Fixes sub_code_platform to APP, turns a null payJson into a null PayResponse, passes each
     * code with its own message, and parses the returned string back into JSON.
     */
    private static JSONObject build(Const.Transaction transaction, String payJson, Const.MAIN main, Const.SUB sub) throws Exception {
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        PayResponse pay = payJson == null ? null : BaseResponse.fromJsonString(payJson, PayResponse.class);
        return new JSONObject(ResponseBuilder.buildResponse(transaction, param, pay, main.getCode(), main.getMsg(),
                sub.getCode(), sub.getMsg()));
    }

    @Test
    public void posSuccessMasksCardAndPhoneAndLinksTheChannelVoucher() throws Exception {
        // With CHANNEL_A the voucher link uses the production host, built from refId, voucherNo
        // and voucherDate as settlementDate.
        AppConfig.channel = Const.ChannelType.CHANNEL_A;
        JSONObject json = build(Const.Transaction.UMS_TRADE_POS, "{\"errCode\":\"0000\",\"orderId\":\"O1\","
                + "\"pAccount\":\"6222021234567890\",\"phoneNumber\":\"13812345678\",\"refId\":\"R1\","
                + "\"voucherNo\":\"V1\",\"voucherDate\":\"0101\",\"paySerialNum\":\"P1\",\"billsMID\":\"M1\"}",
                Const.MAIN.SUCCESS, Const.SUB.SUCCESS_N_N_N);
        assertEquals("10002", json.getString("functionType"));
        assertEquals("0000", json.getString("main_code"));
        assertEquals(Const.SUB.SUCCESS_N_N_N.getCode(), json.getString("sub_code"));
        assertEquals("APP", json.getString("sub_code_platform"));
        JSONObject data = json.getJSONObject("data");
        assertEquals("O1", data.getString("orderId"));
        // A 16-digit account keeps its first six and last four digits, with six asterisks between.
        assertEquals("622202******7890", data.getString("pAccount"));
        assertEquals("138****5678", data.getString("phoneNumber"));
        assertEquals("https://payment.example/commonSign/?refId=R1&voucherNo=V1&settlementDate=0101",
                data.getString("elcvoucherPictureUrl"));
        // A POS trade response carries no deviceId, unlike the foreign card one below.
        assertFalse(data.has("deviceId"));
        assertEquals("P1", json.getJSONObject("extra").getString("paySerialNum"));
    }

    /**
     * Runs without setting AppConfig.channel, and the link falls back to the test host.
     */
    @Test
    public void cardSaleTakesSlipRemarksAndOtherChannelsUseTheTestLink() throws Exception {
        JSONObject data = build(Const.Transaction.UMS_TRADE_CARD_SALE, "{\"errCode\":\"0000\","
                + "\"QuerySalesSlipDetailResponse\":{\"salesSlipDetails\":["
                + "{\"id\":\"dealDate\",\"value\":\"20240101\"},{\"id\":\"dealTime\",\"value\":\"120000\"},"
                + "{\"id\":\"acqNo\",\"value\":\"A9\"},{\"id\":\"issBankName\",\"value\":\"银行A\"}]}}",
                Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        // The dealDate and dealTime slip entries are joined with one space into dealDate.
        assertEquals("20240101 120000", data.getString("dealDate"));
        assertEquals("A9", data.getString("acqNo"));
        assertEquals("银行A", data.getString("issBankName"));
        // With no phone in the response, phoneNumber is an empty string rather than absent.
        assertEquals("", data.getString("phoneNumber"));
        assertTrue(data.getString("elcvoucherPictureUrl").startsWith("https://test.payment.example/"));
    }

    /**
     * The same response feeds a card sale and a cancel; top-level acqNo A0 is kept, and the phone
     * is masked to 3 + 4 digits in both.
     */
    @Test
    public void cardSaleAndCancelKeepTheirOwnValuesAndMaskThePhone() throws Exception {
        String pay = "{\"errCode\":\"0000\",\"acqNo\":\"A0\",\"cardOrgCode\":\"CUP\",\"issBankName\":\"银行B\","
                + "\"phoneNumber\":\"13812345678\",\"QuerySalesSlipDetailResponse\":{\"salesSlipDetails\":["
                + "{\"id\":\"dealDate\",\"value\":\"20240101\"}]}}";
        JSONObject sale = build(Const.Transaction.UMS_TRADE_CARD_SALE, pay, Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        assertEquals("A0 CUP 银行B 138****5678", sale.getString("acqNo") + " " + sale.getString("cardOrgCode") + " "
                + sale.getString("issBankName") + " " + sale.getString("phoneNumber"));
        JSONObject cancel = build(Const.Transaction.UMS_TRADE_PAY_CANCEL, pay, Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        assertEquals("A0 138****5678", cancel.getString("acqNo") + " " + cancel.getString("phoneNumber"));
    }

    /**
     * With CHANNEL_G, card sale, cancel and foreign card links all start with the production https
     * prefix and the refId.
     */
    @Test
    public void productionVoucherLinksUseHttps() throws Exception {
        AppConfig.channel = Const.ChannelType.CHANNEL_G;
        for (Const.Transaction t : new Const.Transaction[]{Const.Transaction.UMS_TRADE_CARD_SALE,
                Const.Transaction.UMS_TRADE_PAY_CANCEL, Const.Transaction.UMS_TRADE_FOREIGN_CARD}) {
            String link = build(t, "{\"errCode\":\"0000\",\"refId\":\"R1\"}", Const.MAIN.SUCCESS, Const.SUB.SUCCESS)
                    .getJSONObject("data").getString("elcvoucherPictureUrl");
            // The link is the failure message, so a wrong one shows in the report.
            assertTrue(link, link.startsWith("https://payment.example/commonSign/?refId=R1"));
        }
    }

    /**
     * The same response goes through three transaction types: refund masks pAccount and drops
     * transactionCode, foreign card adds a fixed deviceId text, and CSCANB keeps transactionCode.
     */
    @Test
    public void refundAndForeignCardUseTheirMappers() throws Exception {
        String pay = "{\"errCode\":\"0000\",\"pAccount\":\"6222021234567890\",\"transactionCode\":\"T1\"}";
        assertSame(Const.Transaction.UMS_TRADE_REFUND, Const.Transaction.parseTransaction(22));
        JSONObject refund = build(Const.Transaction.UMS_TRADE_REFUND, pay, Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        assertEquals("622202******7890", refund.getString("pAccount"));
        assertFalse(refund.has("transactionCode"));
        JSONObject foreign = build(Const.Transaction.UMS_TRADE_FOREIGN_CARD, pay, Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        assertEquals("暂时未添加", foreign.getString("deviceId"));
        JSONObject cscanb = build(Const.Transaction.UMS_TRADE_CSCANB, pay, Const.MAIN.SUCCESS, Const.SUB.SUCCESS).getJSONObject("data");
        assertEquals("T1", cscanb.getString("transactionCode"));
    }

    /**
     * Null transaction and null pay data still yield a full envelope: functionType is empty,
     * main_code is 2000 for NETWORK_ERROR, and data is an empty object.
     */
    @Test
    public void errorsWithoutPayDataKeepDataEmpty() throws Exception {
        JSONObject json = build(null, null, Const.MAIN.NETWORK_ERROR, Const.SUB.FAIL_NETWORK_T);
        assertEquals("", json.getString("functionType"));
        assertEquals("2000", json.getString("main_code"));
        assertEquals("网络超时，交易结果未知", json.getString("sub_msg"));
        assertEquals(0, json.getJSONObject("data").length());
    }

    /**
     * The status key follows the transaction: type 4 gives cancelStatus, network error code 17
     * gives payStatus, and code 9 gives resultStatus.
     */
    @Test
    public void resultBundlesUseTheTransactionsStatusKey() {
        TransactionInfo cancel = new TransactionInfo();
        cancel.transactionType = 4;
        cancel.resultDesc = "订单不存在";
        Bundle business = ResponseBuilder.fillTransactionResult(cancel, new Bundle());
        assertEquals("fail", business.getString("cancelStatus"));
        assertEquals("订单不存在", business.getString("resultInfo"));

        Bundle network = ResponseBuilder.buildNetworkErrorResult(new Bundle(), 17, "交易超时");
        assertEquals("timeout", network.getString("payStatus"));
        assertEquals("交易超时", network.getString("resultInfo"));
        assertEquals("timeout", ResponseBuilder.buildNetworkErrorResult(new Bundle(), 9, "x").getString("resultStatus"));
    }
}
