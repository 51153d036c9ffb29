/*
 * Holds the current merchant's identity and trade settings in public fields. The signature-less,
 * paper-sign and qpsLimit values stay strings, as in GetMerchantInfoAction.Response.
 */
package com.chinaums.mposplugin.model;

import java.util.Map;

/**
 * 当前商户的信息和交易配置
 */
public class MerchantInfo {
    /** 商户号 */
    public String merchantId;
    /** 终端号 */
    public String termId;
    /** 客户号 */
    public String customerId;
    /** 操作员手机号 */
    public String mobile;
    /** 可信交易验证码 */
    public String secuityCode;
    /** 是否支持免签 */
    public String isSupportSignatureLess;
    /** 免签金额 */
    public String supportSignatureLessAmount;
    /** 纸质签名 */
    public String paperSign;
    /** 验证要素 */
    public Map<String, String> verifyElementsMap;
    /**
     * These are plain booleans, so they read false until something sets them.
     */
    public boolean isUseCDCVM;
    public boolean isNeedPIN;
    public boolean isUseBINA;
    public boolean isUseBINB;
    /** 免密限额（分） */
    public String qpsLimit;
}
