/*
 * Card cancel request: a PayRequest plus an amount, kept as a String.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.PayRequest;

/**
 * 刷卡撤销，应答为 AcquireCancelAction.Response
 */
public class ForeignCardCancelAction {

  public static class Request extends PayRequest {
    public String amount;
  }
}
