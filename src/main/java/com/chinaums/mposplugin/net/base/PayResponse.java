/*
 * Flat payment result parsed by Gson: every value is kept as a string, absent JSON keys leave
 * fields null, and a nested QuerySalesSlipDetailResponse object and a list of sign remarks can
 * arrive in the same reply. Several facts appear under more than one name, such as liqDate and
 * liquidationDate or billsMID and merchantId, and which one is filled depends on the JSON
 * received. toString dumps every field by reflection.
 */
package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Unlike NormalResponse it is not abstract, so Gson and fromJsonString can create it directly;
 * QuerySalesSlipDetailResponse extends it.
 */
public class PayResponse extends NormalResponse {

  /**
   * 商户编号
   */
  public String merchantId;
  /**
   * 终端号
   */
  public String termId;
  /**
   * 订单编号
   */
  public String orderId;
  /**
   * 订单时间
   */
  public String orderTime;
  /**
   * 交易类型
   */
  public String txnType;
  /**
   * 交易币种
   */
  public String currencyCode;
  /**
   * IC卡数据域
   */
  public String icCardData;
  /**
   * IC卡加密密钥序列号
   */
  public String icCardDataKsn;
  /**
   * 商户订单号
   */
  public String mchntOrderId;
  /**
   * 参考号
   */
  public String refId;
  /**
   * 外部订单号
   */
  public String merOrderId;
  /**
   * 处理码
   */
  public String processCode;
  /**
   * 交易金额
   */
  public String amount;
  /**
   * 刷卡日期
   */
  public String processCardDate;
  /**
   * 凭证日期
   */
  public String voucherDate;
  /**
   * 刷卡时间
   */
  public String processCardTime;
  /**
   * 平台时间
   */
  public String platTime;
  /**
   * 凭证号
   */
  public String voucherNo;
  /**
   * 凭证时间
   */
  public String voucherTime;
  /**
   * 数据包号
   */
  public String packetNo;
  /**
   * 卡号
   */
  public String pAccount;
  /**
   * 卡类型
   */
  public String cardType;
  /**
   * 卡组织代码
   */
  public String cardOrgCode;
  /**
   * 终端交易序列号
   */
  public String paySerialNum;
  /**
   * 平台交易流水号
   */
  public String platformTransId;
  /**
   * 订单支付流水号
   */
  public String orderIdPayNum;
  /**
   * 消费账户
   */
  public String consumerAccount;
  /**
   * 余额
   */
  public String balance;
  /**
   * 授权码
   */
  public String authNo;
  /**
   * 扣款流水号
   */
  public String cutPaymentSn;
  /**
   * 批次号
   */
  public String batchNo;
  /**
   * 清算日期
   */
  public String liqDate;
  /**
   * 清算日期
   */
  public String liquidationDate;
  /**
   * 交易流水号
   */
  public String transNum;
  /**
   * 交易代码
   */
  public String transactionCode;
  /**
   * 交易类型
   */
  public String transType;
  /**
   * 备注
   */
  public String memo;
  /**
   * 收单机构代码
   */
  public String acqNo;
  /**
   * 发卡行编号
   */
  public String issNo;
  /**
   * 交易日期
   */
  public String dealDate;
  /**
   * 服务代码
   */
  public String serviceCode;
  /**
   * 签购单详情
   */
  public QuerySalesSlipDetailResponse QuerySalesSlipDetailResponse;
  /**
   * 手机号
   */
  public String phoneNumber;
  /**
   * acceptMID, acceptTID and acceptMercName are filled only from JSON keys with exactly these
   * names, and they are separate from billsMID, billsTID and merchantId.
   */
  public String acceptMID;
  public String acceptTID;
  public String acceptMercName;
  /**
   * 电子凭证图片URL
   */
  public String elcvoucherPictureUrl;
  /**
   * transDate and transTime sit beside dealDate, processCardDate and processCardTime, and each
   * stays null unless the reply carries its own key.
   */
  public String transDate;
  public String issBankName;
  public String transTime;
  /**
   * 持卡人邮箱
   */
  public String emailNumber;
  /**
   * 完整卡号
   */
  public String fullPAccount;
  /**
   * 有效期
   */
  public String expireDate;
  /**
   * 操作类型
   */
  public String operType;
  /**
   * 操作员
   */
  public String operator;
  /**
   * 机构号
   */
  public String orgId;
  /**
   * 签购单
   */
  public String salesSlip;
  /**
   * 商户号
   */
  public String billsMID;
  /**
   * 终端号
   */
  public String billsTID;
  /**
   * 商户名称
   */
  public String billsMercName;
  /**
   * 商户分支机构名称
   */
  public String billsMercBranchName;
  /**
   * 是否需要电子签名
   */
  public String isNeedSign;
  /**
   * 折扣
   */
  public String discount;
  /**
   * 折扣说明
   */
  public String discountExplication;
  /**
   * 总金额
   */
  public String totalMoney;
  /**
   * 渠道标识
   */
  public String channel;
  /**
   * 参考系统号
   */
  public String refersystemid;
  /**
   * 结果特征
   */
  public String resultFeatures;
  /**
   * 签购单明细
   */
  @SerializedName("salesSlipDetails")
  public List<SignRemarkInfo> remarks;
  /**
   * 验签号
   */
  public String verifySignNumber;
  /**
   * 目标子系统
   */
  public String targetSys;
  /**
   * 行业信息
   */
  public String industryInfo;


  /**
   * ReflectionToStringBuilder walks this class and its superclasses, so the text also includes
   * NormalResponse's codes and messages, while the transient _rawJson is skipped.
   */
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this);
  }
}
