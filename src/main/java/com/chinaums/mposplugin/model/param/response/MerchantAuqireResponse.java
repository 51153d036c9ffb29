/*
 * Fills the data and extra parts of a ResponseParam from a card transaction PayResponse. It first
 * reads the remarks list of QuerySalesSlipDetailResponse into an id-to-value map, and along the
 * way it rewrites payResponse.dealDate in place, so the caller's response object changes. That map
 * then serves as a fallback for acqNo, cardOrgCode and issBankName when the top-level values are
 * blank. Values then go through TimeUtil.nullToEmpty, and the card number and phone are masked.
 * deviceId is filled only when billsMID is blank, and the host of the signature link follows
 * AppConfig.channel.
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

public class MerchantAuqireResponse implements IResponse<PayResponse> {
    @Override
    public ResponseParam setResponseParam(PayResponse payResponse, ResponseParam responseParam) {
        if (payResponse == null) {
            return responseParam;
        }
        // The map stays empty when there are no remarks, so the later map.get fallbacks return
        // null and nullToEmpty receives null.
        Map<String, String> map = new HashMap<>();
        // All three checks are needed because the loop would throw on a null holder or a null
        // list; an empty list simply skips the loop.
        if (payResponse.QuerySalesSlipDetailResponse != null &&
                payResponse.QuerySalesSlipDetailResponse.remarks != null &&
                payResponse.QuerySalesSlipDetailResponse.remarks.size() > 0) {

            // Order matters for the date: dealTime appends to whatever dealDate holds at that
            // moment. For example, remarks [dealDate=D, dealTime=T] give dealDate "D T". If an id
            // repeats, the map keeps its last value.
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
        // The remark map is only a fallback: a non-blank top-level acqNo wins even when the
        // remarks carry a different one.
        if (TimeUtil.isBlank(acqNo)) {
            acqNo = map.get("acqNo");
        }
        data.acqNo = TimeUtil.nullToEmpty(acqNo);
        data.billsMID = TimeUtil.nullToEmpty(payResponse.billsMID);
        data.billsMercName = TimeUtil.nullToEmpty(payResponse.billsMercName);
        data.billsMercBranchName = TimeUtil.nullToEmpty(payResponse.billsMercBranchName);
        data.billsTID = TimeUtil.nullToEmpty(payResponse.billsTID);
        // deviceId is written only when billsMID is blank; otherwise the field keeps its earlier
        // value.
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
        // Masking runs first, and its result then goes through nullToEmpty.
        data.pAccount = TimeUtil.nullToEmpty(TimeUtil.maskAccount(payResponse.pAccount));
        String cardOrgCode = payResponse.cardOrgCode;
        if (TimeUtil.isBlank(cardOrgCode)) {
            cardOrgCode = map.get("cardOrgCode");
        }
        data.cardOrgCode = TimeUtil.nullToEmpty(cardOrgCode);
        String issBankName = payResponse.issBankName;
        if (TimeUtil.isBlank(issBankName)) {
            issBankName = map.get("issBankName");
        }
        data.issBankName = TimeUtil.nullToEmpty(issBankName);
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
        // This stores the dealDate that the remarks loop may have rewritten, which can differ from
        // the one the server sent.
        data.dealDate = TimeUtil.nullToEmpty(payResponse.dealDate);
        // Unlike PayCancelResponse and PosMPayResponse, this mapper also copies expireDate.
        data.expireDate = TimeUtil.nullToEmpty(payResponse.expireDate);
        String phoneNumber = payResponse.phoneNumber;
        String phoneMaskedStr = null;
        // maskPhone is skipped for blank input, which leaves phoneMaskedStr null for nullToEmpty
        // to handle.
        if (!TimeUtil.isBlank(phoneNumber)) {
            phoneMaskedStr = TimeUtil.maskPhone(payResponse.phoneNumber);
        }
        data.phoneNumber = TimeUtil.nullToEmpty(phoneMaskedStr);
        // Only the host differs between the two branches; the refId, voucherNo and settlementDate
        // query is built the same way.
        if (Const.ChannelType.CHANNEL_A.equals(AppConfig.channel)
                || Const.ChannelType.CHANNEL_G.equals(AppConfig.channel)) {
            data.elcvoucherPictureUrl = "https://payment.example/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        } else {
            data.elcvoucherPictureUrl = "https://test.payment.example/server-info/commonSign/?refId=" + TimeUtil.nullToEmpty(payResponse.refId)
                    .concat("&voucherNo=" + TimeUtil.nullToEmpty(payResponse.voucherNo) + "&settlementDate=" + TimeUtil.nullToEmpty(payResponse.voucherDate));
        }
        // responseParam.extra must be non-null. Only paySerialNum is written here, and refundCode
        // and fullPAccount keep their earlier values.
        ResponseExtra extra = responseParam.extra;
        extra.paySerialNum = TimeUtil.nullToEmpty(payResponse.paySerialNum);
        return responseParam;
    }

}
