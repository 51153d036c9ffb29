/*
 * Builds what the plugin hands back to its caller: a result Bundle with a status key chosen per
 * transaction and resultInfo, plus, on success, a JSON ums_response string. buildResponse first
 * lets a per-transaction mapper copy PayResponse fields into the ResponseParam, then serialises
 * the codes, messages, data and extra with one shared Gson. Transactions are found through
 * Const.Transaction.parseTransaction by int type, so an unknown type falls back to the
 * resultStatus key and an empty functionType.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;

import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.model.param.response.CScanBPayResponse;
import com.chinaums.mposplugin.model.param.response.ForeignCardAquireResponse;
import com.chinaums.mposplugin.model.param.response.MerchantAuqireResponse;
import com.chinaums.mposplugin.model.param.response.PayCancelResponse;
import com.chinaums.mposplugin.model.param.response.PosMPayResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * 生成返回给调用方的结果：结果 Bundle 里的 ums_response（JSON）和状态键
 */
public class ResponseBuilder {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * ums_response：{"functionType", "main_code", "main_msg", "sub_code", "sub_msg", "sub_code_platform",
     * "data", "extra"}。有 payResponse 时先用该交易的映射把它写进 responseParam.data / extra。
     * transaction 为 null 时 functionType 为空串。
     */
    public static String buildResponse(Const.Transaction transaction, ResponseParam responseParam, PayResponse payResponse,
                                       String mainCode, String mainMsg, String subCode, String subMsg) {
        // Mapping comes before serialising because it fills the data and extra written below; a
        // null transaction or payResponse skips it.
        IResponse<PayResponse> mapper = mapperOf(transaction);
        if (mapper != null && payResponse != null) {
            mapper.setResponseParam(payResponse, responseParam);
        }
        JsonObject json = new JsonObject();
        json.addProperty("functionType", transaction == null ? "" : transaction.getCode());
        json.addProperty("main_code", mainCode);
        json.addProperty("main_msg", mainMsg);
        json.addProperty("sub_code", subCode);
        json.addProperty("sub_msg", subMsg);
        // responseParam must not be null, since its fields are read here even when no mapping ran.
        json.addProperty("sub_code_platform", responseParam.sub_code_platform);
        json.add("data", gson.toJsonTree(responseParam.data));
        json.add("extra", gson.toJsonTree(responseParam.extra));
        return gson.toJson(json);
    }

    /**
     * 各交易的结果映射：撤销和退货用撤销的映射，没有交易数据的交易没有映射
     */
    private static IResponse<PayResponse> mapperOf(Const.Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        // UMS_TRADE_QUERY_BALANCE shares the foreign-card mapper, and UMS_DEVICE_QUERY_PRINT
        // reaches default and gets no mapper.
        switch (transaction) {
            case UMS_TRADE_POS:
                return new PosMPayResponse();
            case UMS_TRADE_CSCANB:
                return new CScanBPayResponse();
            case UMS_TRADE_PAY_CANCEL:
            case UMS_TRADE_REFUND:
                return new PayCancelResponse();
            case UMS_TRADE_QUERY_BALANCE:
            case UMS_TRADE_FOREIGN_CARD:
                return new ForeignCardAquireResponse();
            case UMS_TRADE_CARD_SALE:
                return new MerchantAuqireResponse();
            default:
                return null;
        }
    }

    /**
     * 交易成功：该交易的状态键为 "success"，ums_response 带支付结果和成功返回码
     */
    public static Bundle buildSuccessResult(TransactionInfo transactionInfo, String resultInfo) {
        ResponseParam responseParam = new ResponseParam();
        // The sub-code source is APP, because the success codes come from the plugin's own tables.
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        // The status key follows the int type: transactionType 12 maps to UMS_TRADE_PAY_CANCEL, so
        // cancelStatus is set to success.
        Bundle bundle = putStatus(new Bundle(), transactionInfo.transactionType, "success", resultInfo);
        // When transactionInfo.payResponse is null, no mapper runs and data and extra are left as
        // the new ResponseParam holds them.
        bundle.putString("ums_response", buildResponse(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                responseParam, transactionInfo.payResponse, Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                Const.SUB.SUCCESS.getCode(), Const.SUB.SUCCESS.getMsg()));
        return bundle;
    }

    /**
     * 交易失败：该交易的状态键（payStatus / cancelStatus / resultStatus）为 "fail"，
     * resultInfo 为 transactionInfo.resultDesc
     */
    public static Bundle fillTransactionResult(TransactionInfo transactionInfo, Bundle bundle) {
        // Writes into the caller's bundle and returns it, so existing entries stay; no
        // ums_response is added here.
        return putStatus(bundle, transactionInfo.transactionType, "fail", transactionInfo.resultDesc);
    }

    /**
     * 网络异常，交易结果未知：该交易的状态键为 "timeout"，resultInfo 为 resultDesc
     */
    public static Bundle buildNetworkErrorResult(Bundle bundle, int transactionType, String resultDesc) {
        // Type 3 (UMS_TRADE_CSCANB) writes payStatus=timeout.
        return putStatus(bundle, transactionType, "timeout", resultDesc);
    }

    private static Bundle putStatus(Bundle bundle, int transactionType, String status, String resultInfo) {
        Const.Transaction transaction = Const.Transaction.parseTransaction(transactionType);
        // Unknown types fall back to resultStatus, so type 99 writes resultStatus.
        bundle.putString(transaction == null ? "resultStatus" : transaction.getStatusKey(), status);
        // Any earlier resultInfo in the bundle is overwritten.
        bundle.putString("resultInfo", resultInfo);
        return bundle;
    }

    /**
     * 把支付结果的订单号、金额、凭证号等放进结果 Bundle
     */
    public static void putPayInfo(Bundle bundle, TransactionInfo transactionInfo) {
        // payResponse must be set, or reading its fields throws NullPointerException.
        PayResponse pay = transactionInfo.payResponse;
        bundle.putString("orderId", pay.orderId);
        bundle.putString("merOrderId", pay.merOrderId);
        bundle.putString("amount", pay.amount);
        bundle.putString("voucherNo", pay.voucherNo);
        bundle.putString("refId", pay.refId);
        bundle.putString("dealDate", pay.dealDate);
    }
}
