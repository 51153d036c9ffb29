/*
 * Polls a bill by billNo and billDate. The response adds to PayResponse the bill and transaction
 * status, payer and payment fields, all as strings.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;

/**
 * 查询C扫B账单的支付状态；账单未支付时返回错误
 */
public class QueryQrCodeStatusAction {

  public static class Request extends QueryRequest {
    /**
     * Uses msgType 11000504 under function code 81010002.
     */
    public String msgType = "11000504";
    public String billNo;
    public String billDate;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends PayResponse {
    public String merchantOrderId;
    public String totalAmount;
    public String userId;
    public String payDetails;
    public String payTime;
    public String transactionStatus;
    public String billStatus;
  }
}
