/*
 * Holds the input parameters of a payment request as public String fields, each paired with a
 * getter that returns the field unchanged. Every value is a String, including amounts and yes/no
 * switches, so nothing here checks types or ranges, and a field nobody set reads as null. Callers
 * may assign the fields directly. The class does no validation, copying or derivation, so any rule
 * about formats lives in the code that fills or reads these fields.
 */
package com.chinaums.mposplugin.model.param.data;

public class RequestData {
    /**
     * 消费者邮箱
     */
    public String consumerEmail;

    /**
     * billsMID and billsTID are plain strings with no check here. ResponseData has fields with the
     * same names, but the response mappers fill those from the payment response, not from this
     * object.
     */
    public String billsMID;

    /**
     * Stays null until a caller assigns it, so getBillsTID returns null for a request that never
     * set it.
     */
    public String billsTID;

    /**
     * 请求金额
     */
    public String amount;

    /**
     * 商户请求号
     */
    public String merOrderId;

    /**
     * 订单描述
     */
    public String merOrderDesc;

    /**
     * 操作员ID
     */
    public String operator;

    /**
     * 消费者电话
     */
    public String consumerPhone;

    /**
     * 是否展示订单信息
     */
    public String isShowOrderInfo;

    /**
     * 是否展示撤销码
     */
    public String isShowPosRefundCode;

    /**
     * 支付类型
     */
    public String payType;

    /**
     * 终端流水号
     */
    public String serialNum;

    /**
     * 备注
     */
    public String memo;

    /**
     * 是否展示电子签购单页面
     */
    public String isShowEVoucherPage;

    /**
     * This value is only stored and read back as a raw String, and this class enforces no format
     * on it.
     */
    public String saleSlipFavorite;

    /**
     * 券的类型
     */
    public String couponType;

    /**
     * 券号
     */
    public String couponNo;

    /**
     * 机构号
     */
    public String orgCode;

    /**
     * 签名信息
     */
    public String sign;

    /**
     * 不支持的卡类型
     */
    public String unsupportedCardType;

    /**
     * 订单id
     */
    public String orderId;

    /**
     * 返回信息描述
     */
    public String message;

    /**
     * 减去优惠后的金额
     */
    public String finAmount;

    /**
     * 原交易订单号
     */
    public String originOrderId;

    /**
     * 原交易的授权码
     */
    public String originAuthNo;

    /**
     * 原交易商户请求号
     */
    public String originMerOrderId;

    /**
     * 是否可以使用借记卡
     */
    public String isSupportDebitCard;

    /**
     * 是否使用银行卡
     */
    public String isUseBankcard;

    /**
     * 是否需要电子签名
     */
    public String needSignPic;

    /**
     * 撤销码
     */
    public String refundCode;

    /**
     * 撤销码
     */
    public String cancelCode;

    /**
     * 凭证号
     */
    public String voucherNo;

    /**
     * 退款渠道
     */
    public String refundChannel;

    /**
     * This is a flag-style String like the other switches, and getIsiStore returns it exactly as
     * assigned.
     */
    public String isiStore;

    /**
     * 商品清单
     */
    public String goodsList;

    /**
     * 商户名称
     */
    public String merName;

    /**
     * 过期时间
     */
    public String expireTime;

    /**
     * 会员id
     */
    public String memberId;

    /**
     * 柜台号
     */
    public String counterNo;

    /**
     * 商户门店号
     */
    public String storeId;

    /**
     * 导购员工号
     */
    public String storeGuideId;

    /**
     * 是否展示签名页
     */
    public String isShowSignPage;

    /**
     * 是否展示打印按钮
     */
    public String isShowPrintButton;

    /**
     * 是否自动填充邮件和电话
     */
    public String isAutoFillEmailOrPhone;


    /**
     * The getters below return their field with no conversion and no default value, so a null
     * field comes back null.
     */
    public String getConsumerEmail() {
        return consumerEmail;
    }

    public String getBillsMID() {
        return billsMID;
    }

    public String getBillsTID() {
        return billsTID;
    }

    /**
     * The amount stays text, so parsing it as a number, and handling bad input, is left to the
     * caller.
     */
    public String getAmount() {
        return amount;
    }

    public String getMerOrderId() {
        return merOrderId;
    }

    public String getMerOrderDesc() {
        return merOrderDesc;
    }

    public String getOperator() {
        return operator;
    }

    public String getConsumerPhone() {
        return consumerPhone;
    }

    /**
     * This and the other flag-style getters return the raw String, and the values they accept are
     * not defined in this class.
     */
    public String getIsShowOrderInfo() {
        return isShowOrderInfo;
    }

    public String getIsShowPosRefundCode() {
        return isShowPosRefundCode;
    }

    public String getPayType() {
        return payType;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getMemo() {
        return memo;
    }

    public String getIsShowEVoucherPage() {
        return isShowEVoucherPage;
    }

    public String getSaleSlipFavorite() {
        return saleSlipFavorite;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getCouponNo() {
        return couponNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    /**
     * Returns the signature text as stored; this class neither computes nor checks any signature.
     */
    public String getSign() {
        return sign;
    }

    public String getUnsupportedCardType() {
        return unsupportedCardType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Nothing here links finAmount to amount. They are independent strings, and the caller sets
     * each one.
     */
    public String getFinAmount() {
        return finAmount;
    }

    /**
     * The origin getters return the original transaction's identifiers as given, and this class
     * does not require them to be set together.
     */
    public String getOriginOrderId() {
        return originOrderId;
    }

    public String getOriginAuthNo() {
        return originAuthNo;
    }

    public String getOriginMerOrderId() {
        return originMerOrderId;
    }

    public String getIsUseBankcard() {
        return isUseBankcard;
    }

    public String getIsSupportDebitCard() {
        return isSupportDebitCard;
    }

    public String getNeedSignPic() {
        return needSignPic;
    }

    public String getRefundCode() {
        return refundCode;
    }

    /**
     * cancelCode and refundCode are separate fields even though they share a description, so
     * setting one never changes what the other returns.
     */
    public String getCancelCode() {
        return cancelCode;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public String getRefundChannel() {
        return refundChannel;
    }

    public String getIsiStore() {
        return isiStore;
    }

    public String getGoodsList() {
        return goodsList;
    }

    public String getMerName() {
        return merName;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getCounterNo() {
        return counterNo;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreGuideId() {
        return storeGuideId;
    }

    public String getIsShowSignPage() {
        return isShowSignPage;
    }

    public String getIsShowPrintButton() {
        return isShowPrintButton;
    }

    public String getIsAutoFillEmailOrPhone() {
        return isAutoFillEmailOrPhone;
    }
}
