/*
 * Request and response pair that uploads a list of sign remark entries for an order; the merchant
 * and terminal ids are read from MerchantInfoHolder when the request is built, and the response
 * carries OrderResponse's order fields.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;
import com.chinaums.mposplugin.MerchantInfoHolder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 电子回执上传IC卡数据
 */
public class UploadICRemarksAction {

  public static class Request extends BaseRequest {
    public String msgType = "11000573";
    public String billsMID = MerchantInfoHolder.getMerchantInfo().merchantId;
    public String billsTID = MerchantInfoHolder.getMerchantInfo().termId;
    public String orderId;
    /**
     * Serialized under the JSON key salesSlipDetails, the same key PayResponse reads its remarks
     * from.
     */
    @SerializedName("salesSlipDetails")
    public List<SignRemarkInfo> remarks;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends OrderResponse {
  }
}
