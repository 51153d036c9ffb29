/*
 * Request and response pair that reuses OrderRequest's merchant, customer and amount fields and
 * parses the reply into a full PayResponse, adding only a fixed message type and function code.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.OrderRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

public class WithdrawOrderAction {

  public static class WithdrawOrderRequest extends OrderRequest {
    public String msgType = "69902554";

    @Override
    public String getFunctionCode() {
      return "81010003";
    }
  }

  public static class WithdrawOrderResponse extends PayResponse {
  }
}
