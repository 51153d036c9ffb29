/*
 * Card payment request holding the merchant, card, key serial, order and receipt fields sent under
 * the payment function code. Merchant and terminal ids, both mobile numbers and the customer id
 * are read from MerchantInfoHolder once, as the object is built, after BaseRequest's constructor
 * has set the client fields. It is marked with the empty NeedLocation interface and overrides
 * validate so that a request missing its message type, sale type or order id is rejected.
 */
package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.MerchantInfoHolder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Unlike OrderRequest and QueryRequest, it extends BaseRequest directly, so it declares its own
 * billsMID, billsTID and customerId.
 */
public class PayRequest extends BaseRequest implements NeedLocation {

  /**
   * 交易类型
   */
  public String msgType;
  /**
   * 代理商代码
   */
  public String dealerCode;
  /**
   * 机构号
   */
  public String orgCode;
  /**
   * 商户号
   */
  public String billsMID = MerchantInfoHolder.getMerchantInfo().merchantId;
  /**
   * 终端号
   */
  public String billsTID = MerchantInfoHolder.getMerchantInfo().termId;
  /**
   * SaleType
   */
  public String saleType;
  /**
   * 订单编号（外部）
   */
  public String merOrderId;
  /**
   * 币种代码；默认156，人民币
   */
  public String currencyCode = "156";
  /**
   * 操作员
   */
  public String operator;
  /**
   * 原交易订单号
   */
  public String orderId;
  /**
   * 是否支持借记卡
   */
  public String isSupportDebitCard = "";
  /**
   * 手机号
   */
  public String mobileId = MerchantInfoHolder.getMerchantInfo().mobile;
  /**
   * 安全控制信息
   */
  public String secControlInfo = "1600000000000000";
  /**
   * 持卡人手机号
   */
  public String carderMobileId = MerchantInfoHolder.getMerchantInfo().mobile;
  /**
   * 终端交易序列号
   */
  public String paySerialNum;
  /**
   * 帐号序列号
   */
  public String icCardSn;
  /**
   * 磁道密钥序列号
   */
  public String trackKsn;
  /**
   * IC卡加密密钥序列号
   */
  public String icCardDataKsn;
  /**
   * IC卡数据
   */
  public String icCardData;
  /**
   * 二磁道密钥序列号
   */
  public String track2DataKsn;
  /**
   * 持卡人身份信息加密密钥序列号
   */
  public String personIdDataKsn;
  /**
   * 终端唯一序列号
   */
  public String tusn;
  /**
   * 盒子编号
   */
  public String boxId;
  /**
   * PIN密钥序列号
   */
  public String pinKsn;
  /**
   * 支付方式
   */
  public String payType;
  /**
   * 凭证号（原订单交易凭证号）
   */
  public String voucherNo;
  /**
   * 授权码（原订单交易授权码）
   */
  public String authNo;
  /**
   * 撤销原因码
   */
  public String cancelCode;
  /**
   * 退货原因码
   */
  public String refundCode;
  /**
   * 客户号
   */
  public String customerId = MerchantInfoHolder.getCustomerId();
  /**
   * 是否需要打印小票
   */
  public String needSaleSlip;
  /**
   * 认证数据
   */
  public String authData;
  /**
   * 交易认证 随机数
   */
  public String authRandomNum;
  /**
   * 不支持的卡类型
   */
  public String unsupportedCardType;
  /**
   * 验证要素
   */
  public Map<String, String> verifyElements;
  /**
   * 签购单类型
   */
  public String saleSlipType;
  /**
   * 门店id
   */
  public String storeId;
  /**
   * 导购员id
   */
  public String storeGuideId;
  /**
   * 商户订单号
   */
  public String storeMchntOrderId;
  /**
   * 验证签名标识
   */
  public String needVerifySign;
  /**
   * 是否需要结果特征
   */
  public String needResultFeatures;
  /**
   * 签名格式
   */
  public String signFormat;
  /**
   * 卡处理代码
   */
  public String processCardCode;
  /**
   * 支付密码
   */
  public String secuityCode;
  /**
   * 备注
   */
  public String remark;

  @Override
  public boolean validate() {
    // StringUtils.isEmpty rejects only null and "", so a whitespace-only value passes; msgType has
    // no default, so a freshly built PayRequest fails validation until it is set.
    if (StringUtils.isEmpty(msgType) ||
            StringUtils.isEmpty(saleType) ||
            StringUtils.isEmpty(orderId)) {
      return false;
    }
    return true;
  }

  @Override
  public String getFunctionCode() {
    // Returns the same function code as WithdrawPayRequest.
    return "81010001";
  }

  @Override
  public int[] getRequestingMsg() {
    // Replaces the default network message resource shown while this request is in progress.
    return new int[]{R.string.umsmpospi_mpos_handing};
  }
}
