/*
 * Queries an order's sales slip in the requested signFormat. The response is a plain PayResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 查询订单的签购单
 */
public class OrderInquiryAction {

  public static class Request extends QueryRequest {
    public String msgType = "11000503";
    public String orderId;
    public String signFormat;
    /**
     * Gson writes this list as salesSlipDetails, so renaming the Java field does not change the
     * JSON.
     */
    @SerializedName("salesSlipDetails")
    public List<SignRemarkInfo> remarks;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends PayResponse {
  }
}
