/*
 * Uploads an order's sales slip with its detail rows. needSendSms and notUpdateSignState are sent
 * as strings, not booleans.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 上送签购单（电子回执）
 */
public class SendReceiptSignAction {

  public static class Request extends BaseRequest {
    /**
     * Uses msgType 11000505 under function code 81010002.
     */
    public String msgType = "11000505";
    public String orderId;
    public String salesSlip;
    /**
     * Sent under the JSON name salesSlipDetails, the same name OrderInquiryAction.Request uses for
     * its remarks.
     */
    @SerializedName("salesSlipDetails")
    public List<SignRemarkInfo> remarks;
    public String needSendSms;
    public String notUpdateSignState;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
  }
}
