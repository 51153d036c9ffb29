/*
 * Groups the cancel request and response types. The request adds only an amount to PayRequest, and
 * the response adds nothing to PayResponse.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.PayRequest;
import com.chinaums.mposplugin.net.base.PayResponse;

/**
 * 撤销：按原订单号、凭证号或撤销码找到原交易
 */
public class AcquireCancelAction {

  public static class Request extends PayRequest {
    public String amount;
  }

  public static class Response extends PayResponse {
  }
}
