/*
 * Merchant info query. Its response fields match the signature-less, paper-sign and qpsLimit
 * fields of MerchantInfo, all kept as strings.
 */
package com.chinaums.mposplugin.net.action;

import com.chinaums.mposplugin.net.base.NormalResponse;
import com.chinaums.mposplugin.net.base.QueryRequest;

/**
 * 查询商户信息
 */
public class GetMerchantInfoAction {

  public static class Request extends QueryRequest {
    /**
     * Pairs msgType 71000501 with function code 81010004, unlike the order actions, which use
     * 81010002.
     */
    public String msgType = "71000501";

    @Override
    public String getFunctionCode() {
      return "81010004";
    }
  }

  public static class Response extends NormalResponse {
    /**
     * "1" 允许无定位交易，"0" 不允许
     */
    public String isAllowLocNull;
    public String isSupportSignatureLess;
    public String supportSignatureLessAmount;
    public String paperSign;
    /**
     * 免密限额（分）
     */
    public String qpsLimit;
  }
}
