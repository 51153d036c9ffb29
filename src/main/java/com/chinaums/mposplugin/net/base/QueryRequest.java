/*
 * Base for query requests that sets the customer, merchant and terminal ids from
 * MerchantInfoHolder when the object is constructed, so later changes to that holder do not reach
 * an existing request.
 */
package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.MerchantInfoHolder;

public abstract class QueryRequest extends BaseRequest {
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
}
