/*
 * Copies a card payment result from a PayResponse into a ResponseParam and returns it. There is no
 * remarks map or fallback, so acqNo, cardOrgCode, issBankName and dealDate come only from the
 * top-level response, and payResponse itself is not modified. Values go through
 * TimeUtil.nullToEmpty; the card number is masked before that step, and the phone is masked only
 * when it is non-blank. deviceId is filled only when billsMID is blank, the host of the signature
 * link follows AppConfig.channel, and paySerialNum goes to the extra part.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.model.param.data.ResponseData;
import com.chinaums.mposplugin.model.param.data.ResponseExtra;
import com.chinaums.mposplugin.net.base.PayResponse;

public class PosMPayResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse payResponse, ResponseParam responseParam) {
        // A null response leaves responseParam unchanged and returns it.
        if (payResponse == null) {
            return responseParam;
        }

        // responseParam.data must already exist, or the first assignment throws
        // NullPointerException.
        ResponseData data = responseParam.data;
        data.billsMID = TimeUtil.nullToEmpty(payResponse.billsMID);
        data.billsMercName = TimeUtil.nullToEmpty(payResponse.billsMercName);
        data.billsMercBranchName = TimeUtil.nullToEmpty(payResponse.billsMercBranchName);
        data.billsTID = TimeUtil.nullToEmpty(payResponse.billsTID);
        // When billsMID is present, deviceId is not written and keeps whatever value it already
        // held.
        if (TimeUtil.isBlank(payResponse.billsMID)) {
            data.deviceId = TimeUtil.nullToEmpty(DeviceConfig.getDeviceId());
        }
        data.orderId = TimeUtil.nullToEmpty(payResponse.orderId);
        data.merOrderId = TimeUtil.nullToEmpty(payResponse.merOrderId);
        data.amount = TimeUtil.nullToEmpty(payResponse.amount);
        data.currencyCode = TimeUtil.nullToEmpty(payResponse.currencyCode);
        data.operator = TimeUtil.nullToEmpty(payResponse.operator);
        data.cardType = TimeUtil.nullToEmpty(payResponse.cardType);
        data.orgId = TimeUtil.nullToEmpty(payResponse.orgId);
        data.authNo = TimeUtil.nullToEmpty(payResponse.authNo);
        // acqNo is read straight from the response; unlike the mappers that read remarks, there is
        // no fallback here.
        data.acqNo = TimeUtil.nullToEmpty(payResponse.acqNo);
        data.issNo = TimeUtil.nullToEmpty(payResponse.issNo);
        // The card number is masked first, and nullToEmpty is applied to the masked result.
        data.pAccount = TimeUtil.nullToEmpty(TimeUtil.maskAccount(payResponse.pAccount));
        data.cardOrgCode = TimeUtil.nullToEmpty(payResponse.cardOrgCode);
        data.issBankName = TimeUtil.nullToEmpty(payResponse.issBankName);
        data.processCode = TimeUtil.nullToEmpty(payResponse.processCode);
        data.voucherNo = TimeUtil.nullToEmpty(payResponse.voucherNo);
        data.voucherDate = TimeUtil.nullToEmpty(payResponse.voucherDate);
        data.voucherTime = TimeUtil.nullToEmpty(payResponse.voucherTime);
        data.liqDate = TimeUtil.nullToEmpty(payResponse.liqDate);
        data.serviceCode = TimeUtil.nullToEmpty(payResponse.serviceCode);
        data.refId = TimeUtil.nullToEmpty(payResponse.refId);
        data.merchantId = TimeUtil.nullToEmpty(payResponse.merchantId);
        data.termId = TimeUtil.nullToEmpty(payResponse.termId);
        data.batchNo = TimeUtil.nullToEmpty(payResponse.batchNo);
        // dealDate is stored as the server sent it, with no time appended.
        data.dealDate = TimeUtil.nullToEmpty(payResponse.dealDate);
        String phoneNumber = payResponse.phoneNumber;
        String phoneMaskedStr = null;
        // For a blank number, maskPhone is not called and phoneMaskedStr stays null.
        if (!TimeUtil.isBlank(phoneNumber)) {
            phoneMaskedStr = TimeUtil.maskPhone(payResponse.phoneNumber);
        }
        data.phoneNumber = TimeUtil.nullToEmpty(phoneMaskedStr);
        // Both branches build the same refId, voucherNo and settlementDate query and differ only
        // in the host.
        if (Const.ChannelType.CHANNEL_A.equals(AppConfig.channel)
                || Const.ChannelType.CHANNEL_G.equals(AppConfig.channel)) {
            data.elcvoucherPictureUrl = "https://payment.example/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        } else {
            data.elcvoucherPictureUrl = "https://test.payment.example/server-info/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        }
        // Only paySerialNum is written to extra, so its other fields keep their earlier values.
        ResponseExtra extra = responseParam.extra;
        extra.paySerialNum = TimeUtil.nullToEmpty(payResponse.paySerialNum);
        return responseParam;
    }
}
