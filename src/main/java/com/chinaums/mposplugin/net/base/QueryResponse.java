/*
 * Adds common query result strings, such as reference, process codes and card date and time, to
 * NormalResponse's success logic; it is abstract, so each query needs its own subclass.
 */
package com.chinaums.mposplugin.net.base;

/**
 * 标准的查询交易的响应
 */
public abstract class QueryResponse extends NormalResponse {
  public String termId;
  public String refId;
  public String merchantId;
  public String processCode;
  public String serviceCode;
  public String processCardDate;
  public String processCardTime;
  public String processCardCode;
  public String industryInfo;
}
