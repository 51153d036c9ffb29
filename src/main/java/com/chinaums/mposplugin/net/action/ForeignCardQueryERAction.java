/*
 * Exchange-rate query that sends the amount, order, card data and key serial numbers. Its Response
 * returns the platformSeqId that ForeignCardPayAction.Request carries on.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.BaseRequest;
import com.chinaums.mposplugin.net.base.NormalResponse;

/**
 * 汇率查询
 */
public class ForeignCardQueryERAction {

  public static class Request extends BaseRequest {
    /**
     * The msgType default is a public, non-final field, so it can be overwritten before sending.
     */
    public String msgType = "11000508";
    public String amount;
    public String orderId;
    public String authRandomNum;
    public String boxId;
    public String authData;
    public String trackKsn;
    public String track2DataKsn;
    public String personIdDataKsn;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
    public String platformSeqId;
  }
}
