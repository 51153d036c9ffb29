/*
 * Card pay request that adds to PayRequest the platformSeqId returned by
 * ForeignCardQueryERAction.Response.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.PayRequest;

/**
 * 刷卡支付，应答为 PayResponse
 */
public class ForeignCardPayAction {

  public static class Request extends PayRequest {
    /**
     * 汇率查询返回的增值平台流水号
     */
    public String platformSeqId;
  }
}
