/*
 * Order info query. The response gives the order state, the server time, two amounts and
 * resultSet, a list of key/value TransactionDetailResultInfo rows.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.model.TransactionDetailResultInfo;
import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;

import java.util.List;

/**
 * 查询订单信息
 */
public class GetOrderInfoAction {

  public static class Request extends QueryRequest {
    /**
     * Uses msgType 11000502 under function code 81010002.
     */
    public String msgType = "11000502";
    public String orderId;
    public String merOrderId;
    public String noDetailInfo;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
    public String orderId;
    public String merOrderId;
    /**
     * "1" 已支付
     */
    public String orderState;
    /**
     * 服务器时间 yyyyMMddHHmmss
     */
    public String serverTime;
    /**
     * Both amounts are strings, so callers must parse them before comparing.
     */
    public String orderAmt;
    public String totalAmount;
    public List<TransactionDetailResultInfo> resultSet;
  }
}
