package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.AppInfo;
import com.chinaums.mposplugin.MerchantInfoHolder;

/**
 * 基本的 Request
 * 可以允许进行客户、商户、终端标记
 */
public abstract class OrderRequest extends BaseRequest {
  /**
   * 订单来源
   */
  public String orderSource = AppInfo.getPlatform();

  /**
   * 客户 ID
   */
  public String customerId = MerchantInfoHolder.getCustomerId();

  /**
   * 商户 ID
   */
  public String billsMID = MerchantInfoHolder.getMerchantInfo().merchantId;
  /**
   * 终端 ID
   */
  public String billsTID = MerchantInfoHolder.getMerchantInfo().termId;

  /**
   * 交易金额
   */
  public String amount;
}
