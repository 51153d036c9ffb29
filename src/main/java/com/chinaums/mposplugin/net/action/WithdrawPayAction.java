/*
 * Request and response pair that adds an order id and packet number to OrderRequest and returns
 * the same function code as PayRequest; its small response adds a packet number to
 * NormalResponse's result codes.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.OrderRequest;

public class WithdrawPayAction {

  public static class WithdrawPayRequest extends OrderRequest {
    public String msgType = "29903554";
    public String orderId;
    public String packetNo;

    @Override
    public String getFunctionCode() {
      return "81010001";
    }
  }

  public static class WithdrawPayResponse extends NormalResponse {
    public String packetNo;
    public String guanzihao;
  }
}
