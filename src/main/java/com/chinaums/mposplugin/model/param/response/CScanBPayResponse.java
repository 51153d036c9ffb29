/*
 * Copies a payment result from a PayResponse into the data part of a ResponseParam and returns
 * that same ResponseParam. Every field goes through TimeUtil.nullToEmpty. Unlike the card mappers,
 * it stores pAccount without masking and takes elcvoucherPictureUrl from the response instead of
 * building it, so AppConfig.channel plays no part. The extra part is left untouched.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.model.param.data.ResponseData;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 付款码支付返回数据
 */
public class CScanBPayResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse payResponse, ResponseParam responseParam) {
        // A null response returns responseParam as it was, so both paths hand back the object the
        // caller passed in.
        if (payResponse == null) {
            return responseParam;
        }

        // Writes into the existing data object, so responseParam.data must already be non-null or
        // the first assignment throws NullPointerException.
        ResponseData data = responseParam.data;
        data.orderId = TimeUtil.nullToEmpty(payResponse.orderId);
        data.currencyCode = TimeUtil.nullToEmpty(payResponse.currencyCode);
        data.authNo = TimeUtil.nullToEmpty(payResponse.authNo);
        data.batchNo = TimeUtil.nullToEmpty(payResponse.batchNo);
        data.billsMercName = TimeUtil.nullToEmpty(payResponse.billsMercName);
        data.billsMID = TimeUtil.nullToEmpty(payResponse.billsMID);
        data.billsTID = TimeUtil.nullToEmpty(payResponse.billsTID);
        data.liqDate = TimeUtil.nullToEmpty(payResponse.liqDate);
        data.pAccount = TimeUtil.nullToEmpty(payResponse.pAccount);
        data.refId = TimeUtil.nullToEmpty(payResponse.refId);
        data.termId = TimeUtil.nullToEmpty(payResponse.termId);
        data.voucherDate = TimeUtil.nullToEmpty(payResponse.voucherDate);
        data.voucherNo = TimeUtil.nullToEmpty(payResponse.voucherNo);
        data.voucherTime = TimeUtil.nullToEmpty(payResponse.voucherTime);
        data.amount = TimeUtil.nullToEmpty(payResponse.amount);
        data.dealDate = TimeUtil.nullToEmpty(payResponse.dealDate);
        data.merchantId = TimeUtil.nullToEmpty(payResponse.merchantId);
        data.transactionCode = TimeUtil.nullToEmpty(payResponse.transactionCode);
        data.targetSys = TimeUtil.nullToEmpty(payResponse.targetSys);
        data.merOrderId = TimeUtil.nullToEmpty(payResponse.merOrderId);
        // Copied as given from the response, with no link built from refId or voucherNo.
        data.elcvoucherPictureUrl = TimeUtil.nullToEmpty(payResponse.elcvoucherPictureUrl);
        return responseParam;
    }
}
