/*
 * Abstract reversal result that reuses NormalResponse's success checks and repeats many
 * PayResponse field names, but it is not a PayResponse subtype, so code expecting a PayResponse
 * cannot take it.
 */
package com.chinaums.mposplugin.net.base;

/**
 * 标准的Reverse返回
 */
public abstract class ReverseResponse extends NormalResponse {
  /**
   * Every field is a string, filled only from a JSON key with the same name and left null
   * otherwise.
   */
  public String orderId;
  public String pAccount;
  public String txnType;
  public String amount;
  public String merchantId;
  public String termId;
  public String billsMID;
  public String billsTID;
  public String billsMercName;
  public String refId;
  public String processCode;
  public String serviceCode;
  public String dealDate;
  public String voucherNo;
  public String voucherDate;
  public String voucherTime;
  public String batchNo;
  public String authNo;
  public String industryInfo;
  public String operator;
  public String acqNo;
  public String issNo;
  public String liqDate;
  public String acceptMID;
  public String acceptTID;
  public String acceptMercName;
  public String memo;

  /**
   * 交易币种
   */
  public String currencyCode;
  /**
   * IC卡数据域
   */
  public String icCardData;
  /**
   * 商户订单号
   */
  public String merOrderId;
}
