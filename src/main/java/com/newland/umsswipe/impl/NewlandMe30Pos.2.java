package com.newland.umsswipe.impl;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class NewlandMe30Pos implements UMSSwipeICC {

	public static final Integer TIMEOUT = 60;
	private String amountString;
	private EmvTransController controller;
	Hashtable<String, String> data;
	private String mIdentifier;
	private String orderIdNow;
	private UMSSwipeBasic.PbocOption pbocOptionNow;
	private Boolean isICcardTrade = false;
	private boolean isReversel = false;
	private boolean isCancel = false;
	public static enum OnlineProcessKey{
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
	public static enum OfflineInquiryKey{
		PAN,
		Balance,
		Transactions,
		Merchant,
		Amount,
		Type,
		Time
	}
	static class logger{
		
		private static MyDeviceLogger umsLogger =DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger=com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		public static void  debug(String msg){
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
		/**
		 * Error messages are written at debug level to both loggers.
		 */
		public static void  error(String msg){
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
	}
	
	EmvControllerListener emvControllerListener = new EmvControllerListener() {
		
		@Override
		public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception {
			onDisplayText(NewlandMe30PosLanguage.TRANSACTION_CONFIRM.toString());
		}
		@Override
		public void onRequestPinEntry(EmvTransController controller, EmvTransInfo context) throws Exception {
			onDisplayText(NewlandMe30PosLanguage.PIN_ENTRY.toString());
		}
		
		@Override
		public void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception {
			logger.debug("------------------>onRequestOnline");
			logger.debug("context:\n" + context.toString());
			try {
				// Each online request clears the cancel flag and rebuilds the data table, so
				// values from an earlier card never leak into this one.
				isCancel = false;
				data=new Hashtable<String, String>();
				data.put(OnlineProcessKey.cardSeqNum.toString(),getString(context.getCardSequenceNumber()));
				data.put(OnlineProcessKey.PAN.toString(),getString(context.getCardNo()));
				// pbocOptionNow must be set before the EMV flow starts; if it is null, the equals
				// call throws and the catch reports INPUT_INVALID.
				if(!pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
						&& !UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)
						&& !pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)){
					data.put(OnlineProcessKey.icData.toString(),bytes2HexString(context.getEncript_ic55_data()));
					// Takes the first 16 hex chars (8 bytes) of the same KSN used for trackKsn;
					// only options outside the excluded list carry icData and pbocKsn.
					data.put(OnlineProcessKey.pbocKsn.toString(),bytes2HexString(context.getKsn()).substring(0,16));
				}
				data.put(OnlineProcessKey.encTrack2Ex.toString(),bytes2HexString(context.getTrack_2_eqv_data()));
				
				// The trackKsn slice starts at hex char 20, so the KSN must give at least 36 hex
				// chars (18 bytes); a shorter KSN throws here and the catch reports INPUT_INVALID.
				data.put(OnlineProcessKey.trackKsn.toString(),bytes2HexString(context.getKsn()).substring(20,36));
				// The authorised amount arrives in minor units; dividing by 100 with scale 2 gives
				// a display string, e.g. 12345 becomes "123.45".
				amountString = parseDecimal(context.getAmountAuthorisedNumeric())
						.divide(new BigDecimal(100))
						.setScale(2,RoundingMode.HALF_DOWN)
						.toString();
				// A false result stops the online step with no further callback from this method.
				if(!confirmCardInfo(amountString, context.getCardNo(), context.getCardExpirationDate())){
					return;
				}
				// GET_TRACK2 ends here with APPROVED and the card data only, with no PAN callback,
				// no online confirmation and no PIN entry.
				if(UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)){
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, data);
					controller.finishEmv();
					return ;
				}
				onReturnPAN(context.getCardNo());
				if(!confirmOnlineTransaction(amountString)){
					return;
				}
				// BEA online pay options skip PIN entry inside the EMV flow.
				if(!UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow) &&
						!UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)){
					startPininputInPboc(AccountInputType.USE_ACCOUNT, context.getCardNo());
				}
			} catch (Exception e) {
				e.printStackTrace();
				NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
			}
		}
		private void getLoadData(EmvTransInfo context) {
			
			String cardSeqNoString = getString(context.getCardSequenceNumber());
			String digitString = "";
			// left-pad the card sequence number with zeros to three digits
			if(cardSeqNoString != null && cardSeqNoString != ""){
					int cardSeqNum = cardSeqNoString.length();
					// Pads to three digits, e.g. "1" becomes "001"; a value of three or more
					// digits is left as is.
					for (int j = cardSeqNum; j <3 ; j++) {
						digitString +="0"; 
					}
			}
			digitString +=cardSeqNoString;
				StringBuffer sb = new StringBuffer();
				String packAppLab = "";
				if(context.getApp_lab()!=null){
					packAppLab= new String(context.getApp_lab());
				}
				sb	.append("AID:").append(bytes2HexString(context.getAid_terminal()))
					.append("|").append("TC:").append(bytes2HexString(context.getAppCryptogram()))
					.append("|").append("TVR:").append(bytes2HexString(context.getTerminalVerificationResults()))
					.append("|").append("TSI:").append(bytes2HexString(context.getTSI()))
					.append("|").append("UNPR:").append(bytes2HexString(context.getUnpredictableNumber()))
					.append("|").append("ATC:").append(bytes2HexString(context.getAppTransactionCounter()))
					.append("|").append("AIP:").append(bytes2HexString(context.getApplicationInterchangeProfile()))
					.append("|").append("CVR:").append(bytes2HexString(context.getCvmRslt()))
					.append("|").append("Term Capa:").append(bytes2HexString(context.getTerminal_capabilities())) 
					.append("|").append("IAD:").append(bytes2HexString(context.getIssuerApplicationData()))
					.append("|").append("CSN:").append(digitString)
					.append("|").append("APPLAB:").append(getString(packAppLab));
				
			
			UMSSwipeBasic.TransactionResult  transactionResult = UMSSwipeBasic.TransactionResult.APPROVED;
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put("mark", getString(sb.toString()));
			hashtable.put("cardBalance", getString(context.getPbocCardFunds()));
			hashtable.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));
			try {
				// Index 0 of the returned list feeds tcData and index 1 feeds scriptData; if
				// parsing fails, the result is still sent as APPROVED without the KSN, script or
				// TC fields.
				List<byte[]> tagsList = dealEncriptData(context.getEncript_ic55_data());
				hashtable.put(OnlineProcessKey.pbocKsn.toString(),bytes2HexString(context.getKsn()).substring(0,16));
				hashtable.put(OnlineProcessKey.scriptData.toString(),bytes2HexString(tagsList.get(1)));
				// Online inquiry sends no TC data.
				if(!pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_INQUIRY)){
					hashtable.put(OnlineProcessKey.tcData.toString(), bytes2HexString(tagsList.get(0)));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			onReturnTransactionResult(transactionResult, hashtable);
		}
		
		@Override
		public void onEmvFinished(boolean isSuccess, EmvTransInfo context, boolean isNeedDoReversel1)
				throws Exception {
			logger.debug("onEmvFinished()");
			logger.debug("pboc result：" + context.toString());
			// A success that follows a reversal is treated as a failure path, so it never reports
			// APPROVED.
			if (isSuccess && !isReversel) {
				noNeedReversel();
				try {
					if (isNeedDoReversel1)
					{
						// only these options (by ordinal) report the online result
						switch (pbocOptionNow.ordinal()) {
							case 14:
							case 1:
							case 22:
							case 23:
							case 6:
							case 8:
							case 17:
							case 9:
							case 10:
							case 12:
							case 3:
							case 2:
								getLoadData(context);
								break;
							default:
								break;
						}
					} else {
						int executeResult = context.getExecuteRslt();
						// These execute-result codes are the ones treated as an offline
						// completion; any other code ends the call with no callback.
						if (executeResult == 1 || executeResult == 0 || executeResult == 13 || executeResult == 17) {
							if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE)) {
								Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
								hashtable.put(OfflineInquiryKey.Balance.toString(), getString(context.getPbocCardFunds()));
								hashtable.put("CLoadLimit", bytes2HexString(context.getCloadlimit()));
								hashtable.put("SingleLimit", bytes2HexString(context.getSinglelimit()));
								hashtable.put(OfflineInquiryKey.PAN.toString(), getString(context.getCardNo()));
								onReturnOfflineInquiry(hashtable);
								return;
							}
							if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)) {
								Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
								// The transaction log is parsed twice; when it yields null, an
								// offline inquiry result with no Transactions entry is still
								// returned.
								if (TransInfoUtil.getTransInfo(context.getPbocLog()) != null) {
									ArrayList<TransInfo> transInfo = TransInfoUtil.getTransInfo(context.getPbocLog());
									List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
									for (TransInfo transRecord : transInfo) {
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("Merchant", getString(transRecord.getTrmn()));
										map.put("Amount", getString(String.valueOf(transRecord.getAnmout())));
										map.put("Type", getString(transRecord.getType()));
										map.put("Time", getString(transRecord.getTime()));
										list.add(map);
									}
									hashtable.put(OfflineInquiryKey.Transactions.toString(), list);
								}
								onReturnOfflineInquiry(hashtable);
								return;
							}
							// Options that are neither offline inquiry reach the qPBOC result as
							// OFFLINE_ACCEPTED.
							qpbocResult(context,mIdentifier,UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED);
						}
					}
				} catch ( Exception e) {
					e.printStackTrace();
					NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.TIMEOUT,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
				}
			} else {
				Hashtable<String, String> transactionInfo = new Hashtable<String, String>();	
				// Each listed execute-result code maps to its own declined or error report and
				// returns before the cancel and reversal handling.
				if (context.getExecuteRslt() == 249) {
					transactionInfo.put("errCode", "249");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
					return ;
				}
				// Codes 247 and 246 fall through after reporting, so the cancel and reversal steps
				// below still run for them.
				if(context.getExecuteRslt()==247){
					transactionInfo.put("errCode", "247");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.ERR_WATER_INIT_CONTACT_MANUFACTURER.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				}else if(context.getExecuteRslt() ==246){
					transactionInfo.put("errCode", "246");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.OFFLINE_WATER_HAS_FULL_PLEASE_UPLOAD.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				}else if(context.getExecuteRslt() == 254){
					NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_IC_CARD_BROKEN_OR_LACK_AID.toString());
					return ;
				}else if(context.getExecuteRslt() == 252){
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
					return ;
				}else if(context.getExecuteRslt() == 248){
					transactionInfo.put("errCode", "248");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
					return ;
				}
				else if(context.getExecuteRslt() ==253){
					transactionInfo.put("errCode", "253");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
					return ;
				}
				else if(context.getExecuteRslt() ==245){
					transactionInfo.put("errCode", "245");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_TRANSFER_GREATER_THAN_LIMITATION.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED,transactionInfo);
					return ;
				}
				
				// A user cancel is reported as CANCEL and skips the reversal attempt.
				if(isCancel)
				{
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL,new Hashtable<String, String>());
					return ;
				} 
				// The reversal is tried once per trade; once it succeeds, later failures neither
				// retry it nor report DECLINED.
				if(!isReversel){
					isReversel = doReversel1();
				}
				if(!isReversel){
					try {
						// only these options (by ordinal) report the declined online result
						switch (pbocOptionNow.ordinal()) {
							case 14:
							case 1:
							case 22:
							case 23:
							case 6:
							case 17:
							case 9:
							case 10:
							case 12:
							case 3:
							case 2: {
								UMSSwipeBasic.TransactionResult  transactionResult = UMSSwipeBasic.TransactionResult.DECLINED;
								Hashtable<String, String> hashtable = new Hashtable<String, String>();
								hashtable.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));
								try {
									List<byte[]> tagsList = dealEncriptData(context.getEncript_ic55_data());
									hashtable.put(OnlineProcessKey.pbocKsn.toString(),bytes2HexString(context.getKsn()).substring(0,16));
									hashtable.put(OnlineProcessKey.scriptData.toString(),bytes2HexString(tagsList.get(1)));
									if(!pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_INQUIRY)){
										hashtable.put(OnlineProcessKey.tcData.toString(), bytes2HexString(tagsList.get(0)));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								onReturnTransactionResult(transactionResult, hashtable);
							}
							break;
							default:
								break;
						}
					} catch ( Exception e) {
						e.printStackTrace();
						NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.TIMEOUT,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
					}
				}
			}
			// Reached on every path that does not return early, marking the IC trade as ended.
			isICcardTrade = false;
		}

		@Override
		public void onFallback(EmvTransInfo context) throws Exception {
			NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
		}

		@Override
		public void onError(EmvTransController controller, Exception e) {
			try{
				logger.debug("EmvControllerListener.onError()");
				logger.debug("e:" + e.getMessage());
				// A timeout reports TERMINATED first; if the reversal then fails, TERMINATED is
				// reported a second time.
				if(e instanceof ProcessTimeoutException){
					logger.debug("ProcessTimeoutException 3157");
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				e.printStackTrace();
				if(!isReversel){
					isReversel = doReversel1();
				}
				if(!isReversel){
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				isICcardTrade = false;
				// Cancels the EMV flow after all reporting; any exception in this handler is only
				// printed, so the caller gets no further callback.
				controller.cancelEmv();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}

		@Override
		public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo context) throws Exception {
		}

	};

}
