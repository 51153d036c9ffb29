package com.newland.umsswipe.impl;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.cardbin.Cdvcm;
import com.newland.umsswipe.cardbin.ReadExcel;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {

	public static final Integer TIMEOUT = 60;

	private UMSSwipeBasic.PbocOption pbocOptionNow;
	private String orderIdNow;

	private Device device;

	private boolean isNeedPIN;
	private boolean isUseCDCVM;
	// 交易金额是否小于等于pos限额
	private boolean isLimit;
	// 是否启用 BINA功能
	private boolean isUseBINA;
	// 是否启用 BINB功能
	private boolean isUseBINB;
	// bin表位置
	private String binTables;

	public enum OfflineInquiryKey {
		PAN, Balance, Transactions,
		Merchant, Amount, Type, Time
	}

	public enum OnlineProcessKey {
		cardSeqNum,
		PAN,
		pbocKsn,
		icData,
		trackKsn,
		encTrack2Ex,
		pinKsn,
		encPIN,
		respCode,
		authCode,
		orderId,
		scriptData,
		tcData,
		reversalData,
		tusn,
		SN
	}

	/**
	 * 双日志输出工具类
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");

		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

		public static void debug(String log) {
			umsLogger.debug(log);
			newlandLogger.debug(log);
		}

		public static void error(String log) {
			umsLogger.debug(log);
			newlandLogger.debug(log);
		}
	}

	private static String maskPan(String pan) {
		if (pan == null) {
			return "";
		}
		int len = pan.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			// Digits are kept only when the PAN is longer than 10 characters: the first 6 and last
			// 4 stay visible, so a 16-digit PAN prints as 6 digits, 6 asterisks, 4 digits. A PAN
			// of 10 characters or fewer comes out fully masked, and null gives an empty string.
			boolean keep = len > 10 && (i < 6 || i >= len - 4);
			sb.append(keep ? pan.charAt(i) : '*');
		}
		return sb.toString();
	}

	private void startQpboc(UMSSwipeBasic.PbocOption pbocOption, BigDecimal amount, byte[] flowbcd, String orderId,
							String merchantName) {
		// 参数
		int innerProcessingCode = 0x0B;
		boolean isOnline = false;
		try {
			logger.debug("startQpboc");
			QPBOCModule qPbocModule = (QPBOCModule) device.getStandardModule(ModuleType.COMMON_QPBOC);
			// The switch reads the field pbocOptionNow, not the pbocOption parameter, so the field
			// must be set before this call. Options not listed keep code 0x0B and isOnline false.
			switch (pbocOptionNow) {
				// Online-or-offline pay uses the same code as online pay but leaves isOnline
				// false, so the kernel may finish it offline.
				case ONLINE_OFFLINE_PAY:
					innerProcessingCode = 0x01;
					break;
				case ONLINE_PAY_ICCARD_MUST_QPASS:
				case ONLINE_PAY:// 联机消费
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case ONLINE_CANCEL:// 联机撤销
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case ONLINE_REFUND:// 联机退货
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case BEA_ONLINE_PAY:
				case BEA_CNY_ONLINE_PAY:
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				case OFFLINE_INQUIRY_TRANSACTIONS:// 脱机交易信息查询
					innerProcessingCode = 0x0A;
					break;
				case GET_TRACK2:
					innerProcessingCode = 0x00;
					isOnline = true;
					break;
				case OFFLINE_INQUIRY_BALANCE:// 脱机余额查询
					innerProcessingCode = 0x25;
					break;
				case AUTHORIZATION:// 预授权
				case AUTHORIZATION_ICCARD_MUST_QPASS:
				case AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS:
				case AUTHORIZATION_COMPLETE_VOID:// 预授权完成(消费)撤销
				case AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS:
				case AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS:
				case AUTHORIZATION_COMPLETE:// 预授权完成
				case AUTHORIZATION_CANCEL:// 预授权撤销
					innerProcessingCode = 0x01;
					isOnline = true;
					break;
				default:
					break;
			}
			Hashtable<String, String> onReturnTransactionResult = new Hashtable<String, String>();
			logger.debug("开启QPBOC交易,参数:");
			logger.debug("innerProcessingCode:" + innerProcessingCode + "\ntradeAmount:" + amount + "\nflowbcd:" + Arrays.toString(flowbcd) + "\norderIdNow:" + orderIdNow + "\nidentifier:" + merchantName + "\nisOnline:" + isOnline);
			// The call goes out with the field orderIdNow, while the orderId parameter is only in
			// the signature. The kernel call is bounded by TIMEOUT seconds; a timeout comes back
			// as ProcessTimeoutException and is reported as CANCEL in the catch block.
			EmvTransInfo emvTransInfo = qPbocModule.startQPBOCByUMS1(innerProcessingCode, amount, flowbcd,
					TIMEOUT, TimeUnit.SECONDS, orderIdNow, merchantName, isOnline);

			int result = emvTransInfo.getExecuteRslt();
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON.toString() + emvTransInfo.getExecuteRslt());
			// For GET_TRACK2, result 15 means success and returns PAN and track KSN. Any other
			// result falls through to the generic result handling below.
			if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.GET_TRACK2)) {
				if (result == 15) {
					Hashtable<String, String> transInfo = new Hashtable<>();
					transInfo.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					// Only hex characters 20 to 35 of the KSN are sent, which is 16 hex digits or
					// 8 bytes. The KSN must therefore yield at least 36 hex characters (18 bytes);
					// a shorter one throws here and is swallowed by the catch block without a
					// callback.
					transInfo.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, transInfo);
					System.out.println("pan=" + maskPan(emvTransInfo.getCardNo()));
					return;
				}
			}
			// Results 0, 1, 13 and 17 all count as a finished card read. Inquiries end here with
			// their own callback, and every other option goes to qpbocResult as OFFLINE_ACCEPTED.
			if (result == 1 || result == 0 || result == 13
					|| result == 17) {

				/***************************脱机余额查询返回**********************************/
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE)) {
					String ICO2 = emvTransInfo.getPbocCardFunds();
					Hashtable<String, Object> transInfo = new Hashtable<String, Object>();
					if (ICO2 != null) {
						transInfo.put(OfflineInquiryKey.Balance.toString(), ICO2);
					}
					// The card limit fields are sent as hex strings, while the balance is added
					// only when the card returned one.
					transInfo.put("CLoadLimit", bytes2HexString(emvTransInfo.getCloadlimit()));
					transInfo.put("SingleLimit", bytes2HexString(emvTransInfo.getSinglelimit()));
					transInfo.put(OfflineInquiryKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					onReturnOfflineInquiry(transInfo);
					return;
				}

				/********************************明细查询***********************************/
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)) {
					Hashtable<String, Object> transInfo = new Hashtable<String, Object>();
					// The log is parsed twice, once for the null check and again for the list.
					// When parsing gives null, the inquiry still reports back, only without a
					// Transactions entry.
					if (TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog()) != null) {
						ArrayList<TransInfo> transInfos = TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog());
						logger.debug(NewlandMe30PosLanguage.TRADE_DETAILS_QUERY_RESULTS_COLON.toString());
						List<HashMap<String, String>> transInfoArr = new ArrayList<HashMap<String, String>>();
						for (TransInfo transInfo1 : transInfos) {
							HashMap<String, String> detailRecord = new HashMap<String, String>();
							detailRecord.put(OfflineInquiryKey.Merchant.toString(), getString(transInfo1.getTrmn()));
							detailRecord.put(OfflineInquiryKey.Amount.toString(), getString(String.valueOf(transInfo1.getAnmout())));
							detailRecord.put(OfflineInquiryKey.Type.toString(), getString(transInfo1.getType()));
							detailRecord.put(OfflineInquiryKey.Time.toString(), getString(transInfo1.getTime()));
							logger.debug(transInfo1.toString());
							transInfoArr.add(detailRecord);
						}
						transInfo.put(OfflineInquiryKey.Transactions.toString(), transInfoArr);
					}

					onReturnOfflineInquiry(transInfo);
					return;
				}

				/********************************离线消费,联机消费***********************************/
				qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED);
				return;
			} else if (result == 2) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_DECLINED.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 252) {
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
				return;
			} else if (result == 255) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ABNORMAL_CARD_INTERACTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 254) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AID_LOSE.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 250) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_NOT_SUPPORT_ELECTRONIC_CASH.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 251) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AMOUNT_GREATER_THAN_LIMITATION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				// This branch is never reached because result 252 is already handled above as
				// CANCEL.
				return;
			} else if (result == 252) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.CANCEL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 248) {
				onReturnTransactionResult.put("errCode", "248");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 249) {
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 253) {
				onReturnTransactionResult.put("errCode", "253");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			} else if (result == 15) {
				logger.error("脱机输入pin------");
				// OFFLINE_PAY cannot go online for a PIN, so it is declined with the same code 248
				// used for a lacking electronic cash balance.
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_PAY)) {
					onReturnTransactionResult.put("errCode", "248");
					onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
					return;
				} else if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
						|| pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)) {
					// Voids, refunds, pre-auth cancel, pre-auth completion and its void always ask
					// for a PIN, and none of the no-PIN rules below apply to them.
					QPBOCInputPin(emvTransInfo);
				} else {
					Cdvcm cdvcmTool = new Cdvcm(emvTransInfo.getCdcvm());
					logger.debug("emvTransInfo.getCdcvm()=" + ISOUtils.hexString(emvTransInfo.getCdcvm()) + ",isDocdcvm=" + cdvcmTool.isDocdcvm());
					ReadExcel readExcel = new ReadExcel();
					String pan = emvTransInfo.getCardNo();
					logger.debug("pan=" + maskPan(pan));

					/**
					 * 处理cdcvm
					 */
					if (isUseCDCVM) {
						logger.debug("启动cdvcm");
						// Consumer device verification skips the PIN only when the card both needs
						// no PIN and reports CDCVM as done. Otherwise the flow carries on to the
						// checks below.
						if (!cdvcmTool.isNeedPin() && cdvcmTool.isDocdcvm()) {
							logger.debug("不要求pin且cdcvm已经执行，不需要输入pin");
							qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
							return;
						}
					}

					/**
					 * base流程
					 */
					if (isNeedPIN) {
						logger.debug("走原有联机流程");
						QPBOCInputPin(emvTransInfo);
						return;
					} else {
						/**
						 * 小额免密
						 */
						logger.debug("走小额免密流程");
						// 需要判断下是不是外币
						String codeA = emvTransInfo.getCurrencyCodeA() == null ? null : emvTransInfo.getCurrencyCodeA();
						String codeB = emvTransInfo.getCurrencyCodeB() == null ? null : emvTransInfo.getCurrencyCodeB();
						logger.debug("币种：0xDF71(codeA)=" + getString(codeA) + ",0x9F51(codeB)=" + getString(codeB));
						// A card counts as foreign only when both currency codes are present and
						// neither is 0156. If either code is missing, the card takes the domestic
						// path.
						if (codeA != null && codeB != null && (!codeA.equals("0156")) && (!codeB.equals("0156"))) {
							// 是外币
							logger.debug("外卡");
							String cardType = ISOUtils.hexString(emvTransInfo.getDedicatedFileName());
							logger.debug("select aid=" + cardType);
							// On the foreign path only these two AIDs can skip the PIN, and only
							// when isLimit is true. Any other AID always asks for a PIN.
							if (cardType.equals("A0000333010102") || cardType.equals("A0000333010103")) {
								logger.debug("贷记卡");
								if (isLimit) {
									logger.debug("交易金额小于等于pos限额，不需要输入pin");
									qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
									return;
								} else {
									logger.debug("交易金额大于pos限额，需要输入pin");
									QPBOCInputPin(emvTransInfo);
									return;
								}
							} else {
								logger.debug("非贷记卡，需要输入pin");
								QPBOCInputPin(emvTransInfo);
								return;
							}
						} else {
							// 不是外币
							logger.debug("内卡");
							// When BIN A is enabled it decides alone. Both the hit and the miss
							// return here, so BIN B is never consulted.
							if (isUseBINA) {
								logger.debug("启用bin A");
								// A PAN not found in table A always needs a PIN, whatever the
								// amount.
								boolean isSmallAmountPassBinA = readExcel.readBins("tableA", pan, binTables);
								if (!isSmallAmountPassBinA) {
									logger.debug("不在A表，需要输入pin");
									QPBOCInputPin(emvTransInfo);
									return;
								} else {
									logger.debug("在A表");
									if (isLimit) {
										logger.debug("交易金额小于等于pos限额不需要输入pin");
										qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
										return;
									} else {
										logger.debug("交易金额大于pos限额，需要输入pin");
										QPBOCInputPin(emvTransInfo);
										return;
									}
								}
							}

							if (isUseBINB) {
								logger.debug("启用bin B");
								String cardType = ISOUtils.hexString(emvTransInfo.getDedicatedFileName());
								// 如果是 02 或 03 的贷记卡
								logger.debug("select aid=" + cardType);
								// Under BIN B, credit AIDs skip the table and depend only on the
								// amount limit. Other cards must also be found in table B.
								if (cardType.equals("A0000333010102") || cardType.equals("A0000333010103")) {
									logger.debug("贷记卡");
									if (isLimit) {
										logger.debug("交易金额小于等于pos限额不需要输入pin");
										qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
										return;
									} else {
										logger.debug("交易金额大于pos限额，需要输入pin");
										QPBOCInputPin(emvTransInfo);
										return;
									}
								} else {
									logger.debug("非贷记卡");
									// 非贷记卡 走B表确认
									boolean isSmallAmountPassBinB = readExcel.readBins("tableB", pan, binTables);
									if (!isSmallAmountPassBinB) {
										logger.debug("不在B表，需要输入pin");
										QPBOCInputPin(emvTransInfo);
										return;
									} else {
										logger.debug("在B表");
										if (isLimit) {
											logger.debug("交易金额小于等于pos限额不需要输入pin");
											qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
											return;
										} else {
											logger.debug("交易金额大于pos限额，需要输入pin");
											QPBOCInputPin(emvTransInfo);
											return;
										}
									}
								}
							} else {
								// With neither BIN table enabled, the amount limit alone decides
								// whether a domestic card skips the PIN.
								if (isLimit) {
									logger.debug("交易金额小于等于pos限额不需要输入pin");
									qpbocResult(emvTransInfo, merchantName, UMSSwipeBasic.TransactionResult.APPROVED);
									return;
								} else {
									logger.debug("交易金额大于pos限额，需要输入pin");
									QPBOCInputPin(emvTransInfo);
									return;
								}
							}
						}
					}
				}
			} else {
				// Any result code not listed above is declined as an unknown exception, with the
				// raw code in errCode.
				onReturnTransactionResult.put("errCode", result + "");
				onReturnTransactionResult.put("errInfo", NewlandMe30PosLanguage.UNKNOWN_EXCEPTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, onReturnTransactionResult);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only a timeout sends a callback (CANCEL). Every other exception is printed and the
			// method returns with no result sent to the caller.
			if (e instanceof ProcessTimeoutException) {
				// 超时
				logger.debug("ProcessTimeoutException");
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
			}
			return;
		}
	}
}
