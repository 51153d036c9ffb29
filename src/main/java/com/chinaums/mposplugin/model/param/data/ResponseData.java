/*
 * Holds the result fields that the response mappers write from a PayResponse before they return
 * the ResponseParam. It has only public String fields and no methods, so each mapper decides which
 * fields it sets, and a field a mapper skips keeps whatever value it already held. The card
 * mappers store pAccount masked, while CScanBPayResponse copies it unmasked. Four of the five
 * mappers build elcvoucherPictureUrl from refId, voucherNo and voucherDate; CScanBPayResponse
 * copies it from the response instead.
 */
package com.chinaums.mposplugin.model.param.data;

public class ResponseData {
    /**
     * 交易类型
     */
    public String transType;

    /**
     * 收单机构代码
     */
    public String acqNo;

    /**
     * 签名状态
     */
    public String signatureStatus;

    /**
     * 金额
     */
    public String amount;

    /**
     * 卡组织
     */
    public String cardOrgCode;

    /**
     * ForeignCardAquireResponse sets this field by copying the response value unchanged.
     */
    public String refersystemid;

    /**
     * 终端号
     */
    public String termId;

    /**
     * 批次号
     */
    public String batchNo;

    /**
     * 版本号
     */
    public String version;

    /**
     * 设备号
     */
    public String deviceId;

    /**
     * 参考号
     */
    public String refId;

    /**
     * 目标系统
     */
    public String targetSys;

    /**
     * 商户编号
     */
    public String merchantId;

    /**
     * 交易卡号
     */
    public String cardNum;

    /**
     * 交易类型
     */
    public String saleType;

    /**
     * 备注
     */
    public String memo;

    /**
     * 卡号
     */
    public String fullPAccount;

    /**
     * 联系电话
     */
    public String phoneNumber;

    /**
     * 机构号
     */
    public String orgId;

    /**
     * 发卡行
     */
    public String issBankName;

    /**
     * 交易时间
     */
    public String voucherTime;

    /**
     * 交易日期
     */
    public String voucherDate;

    /**
     * 凭证号
     */
    public String voucherNo;

    /**
     * 交易日期
     */
    public String dealDate;

    /**
     * 交易时间
     */
    public String dealTime;

    /**
     * 订单号
     */
    public String orderId;

    /**
     * 商户订单号
     */
    public String merOrderId;

    /**
     * CScanBPayResponse fills this field with the result of TimeUtil.nullToEmpty.
     */
    public String transactionCode;

    /**
     * 脱敏卡号
     */
    public String pAccount;

    /**
     * 有效期
     */
    public String expireDate;

    /**
     * 发卡机构代码
     */
    public String issNo;

    /**
     * 环境
     */
    public String environment;

    public String cardType;

    /**
     * 币种
     */
    public String currencyCode;

    /**
     * processCode and serviceCode are copied by the card mappers from the response fields of the
     * same names.
     */
    public String processCode;

    public String serviceCode;

    public String authNo;

    /**
     * 余额
     */
    public String balance;

    /**
     * 插件类型
     */
    public String pluginType;

    /**
     * 综采商户号
     */
    public String billsMID;

    /**
     * 综采终端号
     */
    public String billsTID;

    /**
     * 综采商户名称
     */
    public String billsMercName;


    /**
     * 综采商户分店名称
     */
    public String billsMercBranchName;

    /**
     * 操作员
     */
    public String operator;

    /**
     * 清算日期
     */
    public String liqDate;

    /**
     * 交易结果码
     */
    public String respCode;

    /**
     * 交易结果信息
     */
    public String respInfo;

    /**
     * 电子签名图片
     */
    public String elcvoucherPictureUrl;

    /**
     * 支付状态
     */
    public String payStatus;
}
