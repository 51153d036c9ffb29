/*
 * Books an order under function code 81010003. It is the only action here built on OrderRequest
 * and OrderResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.OrderRequest;
import com.chinaums.mposplugin.net.base.OrderResponse;

/**
 * 第三方下单：返回订单号和订单时间
 */
public class ThirdPartyBookOrderAction {

  public static class Request extends OrderRequest {
    /**
     * Unlike the other requests, msgType has no default, so it stays null unless the caller sets
     * it.
     */
    public String msgType;
    public String merOrderId;
    public String merOrderDesc;
    public String operator;
    /**
     * 退货时的原订单号
     */
    public String originOrderId;
    public String phoneNumber;
    public String email;
    public String remark;
    public String couponNo;
    public String couponType;

    @Override
    public String getFunctionCode() {
      return "81010003";
    }
  }

  public static class Response extends OrderResponse {
  }
}
