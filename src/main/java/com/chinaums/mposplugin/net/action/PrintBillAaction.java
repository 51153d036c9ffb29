/*
 * Summary print query. The response carries the paper slip text and the success count and amount,
 * all as strings.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;

/**
 * 查询打印：本终端（和操作员）的交易汇总单
 */
public class PrintBillAaction {

  public static class Request extends QueryRequest {
    /**
     * Uses msgType 11000507 under function code 81010002.
     */
    public String msgType = "11000507";
    /**
     * 操作员
     */
    public String employee;
    public String signFormat;

    @Override
    public String getFunctionCode() {
      return "81010002";
    }
  }

  public static class Response extends NormalResponse {
    public String paperSalesSlipDetail;
    public String totalCountSuccess;
    public String totalAmountSuccess;
  }
}
