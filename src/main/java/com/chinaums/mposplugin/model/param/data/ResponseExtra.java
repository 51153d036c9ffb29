/*
 * Extra result values. MerchantAuqireResponse, PayCancelResponse and PosMPayResponse set only
 * paySerialNum here.
 */
package com.chinaums.mposplugin.model.param.data;

public  class   ResponseExtra {
    /**
     * 支付流水号
     */
    public String paySerialNum;
    /**
     * 撤销码
     */
    public String refundCode;
    /**
     * 卡号
     */
    public String fullPAccount;
}
