/*
 * Maps a card transaction result from a PayResponse into the data part of a ResponseParam and
 * returns it. Unlike the sibling mappers, it copies most fields as-is, so a null response value
 * stays null in the output. Only pAccount and phoneNumber pass through TimeUtil masking helpers.
 * deviceId gets a fixed literal, and the signature link depends on AppConfig.channel. The extra
 * part is not touched.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.model.param.data.ResponseData;
import com.chinaums.mposplugin.net.base.PayResponse;

public class ForeignCardAquireResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse payResponse, ResponseParam responseParam) {
        // For a null input, the parameter comes back unchanged before data is read.
        if (payResponse == null) {
            return responseParam;
        }
        ResponseData data = responseParam.data;
        data.billsMID = payResponse.billsMID;
        data.billsMercName = payResponse.billsMercName;
        data.billsMercBranchName = payResponse.billsMercBranchName;
        data.billsTID = payResponse.billsTID;
        // A constant literal is stored here rather than a device lookup, so no response value
        // affects it.
        data.deviceId = "暂时未添加";
        data.orderId = payResponse.orderId;
        data.merOrderId = payResponse.merOrderId;
        data.amount = payResponse.amount;
        data.balance = payResponse.balance;
        data.currencyCode = payResponse.currencyCode;
        data.operator = payResponse.operator;
        data.cardType = payResponse.cardType;
        data.orgId = payResponse.orgId;
        data.authNo = payResponse.authNo;
        data.acqNo = payResponse.acqNo;
        data.issNo = payResponse.issNo;
        // The number is masked before it is stored, and the result does not go through
        // TimeUtil.nullToEmpty.
        data.pAccount = TimeUtil.maskAccount(payResponse.pAccount);
        data.cardOrgCode = payResponse.cardOrgCode;
        data.issBankName = payResponse.issBankName;
        data.processCode = payResponse.processCode;
        data.voucherNo = payResponse.voucherNo;
        data.voucherDate = payResponse.voucherDate;
        data.voucherTime = payResponse.voucherTime;
        data.liqDate = payResponse.liqDate;
        data.serviceCode = payResponse.serviceCode;
        data.refId = payResponse.refId;
        data.merchantId = payResponse.merchantId;
        data.termId = payResponse.termId;
        data.refersystemid = payResponse.refersystemid;
        data.batchNo = payResponse.batchNo;
        data.respCode = payResponse.respCode;
        data.dealDate = payResponse.dealDate;
        // The phone is masked with no blank check, whereas the other card mappers call maskPhone
        // only for non-blank numbers.
        data.phoneNumber = TimeUtil.maskPhone(payResponse.phoneNumber);
        // The channel chooses one of two hosts, and the query part is the same for both. Because
        // concat runs on the nullToEmpty result before + adds the prefix, the pieces simply join
        // left to right: refId R1, voucherNo 000123 and voucherDate D1 give
        // ?refId=R1&voucherNo=000123&settlementDate=D1.
        if (Const.ChannelType.CHANNEL_A.equals(AppConfig.channel)
                || Const.ChannelType.CHANNEL_G.equals(AppConfig.channel)) {
            data.elcvoucherPictureUrl = "https://payment.example/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        } else {
            data.elcvoucherPictureUrl = "https://test.payment.example/server-info/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        }

        return responseParam;
    }
}
