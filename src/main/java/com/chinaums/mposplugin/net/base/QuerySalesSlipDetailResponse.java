/*
 * Sales slip detail reply that inherits every PayResponse field and adds currency, state,
 * signature and total fields. PayResponse also holds one of these as a nested field, so slip
 * details can sit inside a payment reply. The paper slip lines are kept as plain strings.
 */
package com.chinaums.mposplugin.net.base;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuerySalesSlipDetailResponse extends PayResponse {
  /**
   * 币种标记
   */
  public String currencyMark;
  /**
   * 币种编码
   */
  public String currencyStandardCode;
  /**
   * 币种名称
   */
  public String currencyName;
  /**
   * 状态
   */
  public String state;
  /**
   * 是否有签名图片
   */
  public String hasSignPic;
  /**
   * 总金额
   */
  public String totalAmount;
  /**
   * 签名状态
   */
  public String signState;
  /**
   * 纸质签购单明细
   */
  @SerializedName("paperSalesSlipDetails")
  public List<String> paperSalesSlipDetails;
}
