/*
 * Builds the data and extra parts of a ResponseParam from a PayResponse, following the same steps
 * as MerchantAuqireResponse with two differences. Only acqNo falls back to the remarks map, so
 * cardOrgCode and issBankName come only from the top-level response. expireDate is not copied. The
 * remarks loop again rewrites payResponse.dealDate in place before that value is stored. Values go
 * through TimeUtil.nullToEmpty, the card number and phone are masked, and the host of the
 * signature link follows AppConfig.channel.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DeviceConfig;
import com.chinaums.mposplugin.TimeUtil;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.model.param.data.ResponseData;
import com.chinaums.mposplugin.model.param.data.ResponseExtra;
import com.chinaums.mposplugin.net.base.PayResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 撤销
 */
public class PayCancelResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse payResponse, ResponseParam responseParam) {
        // A null response returns the parameter untouched, before either data or extra is read.
        if (payResponse == null) {
            return responseParam;
        }
        // Every remark id is stored in this map, but only the acqNo entry is read later.
        Map<String, String> map = new HashMap<>();
        // The loop would throw on a null holder or a null list, and an empty list just skips it.
        if (payResponse.QuerySalesSlipDetailResponse != null &&
                payResponse.QuerySalesSlipDetailResponse.remarks != null &&
                payResponse.QuerySalesSlipDetailResponse.remarks.size() > 0) {

            // dealTime appends to the dealDate current at that point, so remarks [dealDate=D,
            // dealTime=T] produce "D T". If an id repeats, the map keeps its last value.
            for (SignRemarkInfo signRemarkInfo : payResponse.QuerySalesSlipDetailResponse.remarks) {
                if ("dealDate".equals(signRemarkInfo.id)) {
                    payResponse.dealDate = signRemarkInfo.value;
                }
                if ("dealTime".equals(signRemarkInfo.id)) {
                    payResponse.dealDate = payResponse.dealDate + " " + signRemarkInfo.value;
                }
                map.put(signRemarkInfo.id, signRemarkInfo.value);
            }
        }

        ResponseData data = responseParam.data;
        String acqNo = payResponse.acqNo;
        // A non-blank top-level acqNo wins, and the remark value is used only when it is blank.
        if (TimeUtil.isBlank(acqNo)) {
            acqNo = map.get("acqNo");
        }
        data.acqNo = TimeUtil.nullToEmpty(acqNo);
        data.billsMID = TimeUtil.nullToEmpty(payResponse.billsMID);
        data.billsMercName = TimeUtil.nullToEmpty(payResponse.billsMercName);
        data.billsMercBranchName = TimeUtil.nullToEmpty(payResponse.billsMercBranchName);
        data.billsTID = TimeUtil.nullToEmpty(payResponse.billsTID);
        // deviceId is filled only when billsMID is blank; otherwise it keeps its earlier value.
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
        data.issNo = TimeUtil.nullToEmpty(payResponse.issNo);
        // Masking runs before nullToEmpty is applied.
        data.pAccount = TimeUtil.nullToEmpty(TimeUtil.maskAccount(payResponse.pAccount));
        // This value is taken only from the top-level response, so a card organisation code that
        // appears only in the remarks never reaches this field.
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
        // This may hold the date joined with the time by the remarks loop, rather than the raw
        // server value.
        data.dealDate = TimeUtil.nullToEmpty(payResponse.dealDate);
        String phoneNumber = payResponse.phoneNumber;
        String phoneMaskedStr = null;
        // A blank phone skips maskPhone and reaches nullToEmpty as null.
        if (!TimeUtil.isBlank(phoneNumber)) {
            phoneMaskedStr = TimeUtil.maskPhone(payResponse.phoneNumber);
        }
        data.phoneNumber = TimeUtil.nullToEmpty(phoneMaskedStr);

        // extra must be non-null. Writing it before the link changes nothing, because the two
        // steps touch different objects.
        ResponseExtra extra = responseParam.extra;
        extra.paySerialNum = TimeUtil.nullToEmpty(payResponse.paySerialNum);

        // The channel decides only the host, and the query joins refId, voucherNo and voucherDate
        // in that order.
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
