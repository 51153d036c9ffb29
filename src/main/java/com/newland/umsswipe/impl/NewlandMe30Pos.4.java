package com.newland.umsswipe.impl;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.module.quickpass.RFCard;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewlandMe30Pos implements UMSSwipeICC{
	private Device device;
	private GetDeviceInfo deviceInfo;
	private UMSSwipeICCDelegate umsSwipeBasicDelegate;
	ReadUmsSwiperResult readSwiperResult;
	public static final Integer TIMEOUT = 60;
	private Boolean isICcardTrade = false;
	private boolean isReversel = false;
	private UMSSwipeBasic.PbocOption pbocOptionNow;
	private UMSSwipeBasic.TransactionType transactionTypeNow;
	private String currencySymbolNow; 
	private boolean isUseCDCVM; //是否进行CDCVM
	private boolean isUseBINA; //是否进行使用BINA校验
	private boolean isUseBINB; //是否进行使用BINB校验
	private boolean isNeedPIN; //是否需要全流输入密码
	private String qpsLimit;//代表输入密码的限额，isLimit代表在输入密码的限额内
	private boolean isLimit;//代表输入密码的限额内

	private String binTables;

	private String mIdentifier;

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

	// Writes every message to both the UMS logger and the Newland logger
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

		public static void debug(String s) {
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}

		public static void error(String s) {
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}
	}

	@Override
	public void authenticateDevice(final String random) {
		// Device calls block, so they run on a new thread, and the outcome is delivered only
		// through the delegate callbacks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					// An empty or null random is rejected as INPUT_INVALID before it is sent to
					// the device.
					if (random == null || "".equals(random)) {
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION_RANDOM_NUMBER_EMPTY.toString());
						return;
					}
					AuthorizeDeviceResponse response = securityModule.authorizeDevice(ISOUtils.str2bcd(random, true));
					ISOUtils.hexString(response.getAdditionData());
					// Device info is loaded before the result is returned because the callback
					// carries its CSN.
					initDeviceInfo();
					onReturnAuthenticateDeviceResult(bytes2HexString(response.getAuthOutputData()),
							deviceInfo.getCsn());
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.UNKNOWN,
							NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION.toString());
				}
			}
		}).start();
	}

	/**
	 * Reads a contactless M1 card: it powers the card on, authenticates the sector with key A and
	 * reads one block. It reports the block as the PAN through onReturnTransactionResult, or stops
	 * at the first failing step with onError.
	 */
	private void getCardInfo(final Hashtable<String, String> transactionParams) throws JSONException {
		String cardOptionString = transactionParams.get("cardOption");
		JSONObject cardOption = new JSONObject(cardOptionString);
		String keya = (String) cardOption.get("keya");
		String areanum = (String) cardOption.get("areanum");
		System.out.println("keya = " + keya + "\n" + "areanum = " + areanum);

		RFCard rfCard = (RFCard) device.getStandardModule(ModuleType.COMMON_RFCARD);
		QPResult result;
		try {
			//先下电
			rfCard.powerOff(TIMEOUT);
			//上电
			result = rfCard.powerOn(QPCardType.M1CARD, TIMEOUT);
			Log.d("getCardInfo", "上电后");
			if (result == null) {
				rfCard.powerOff(TIMEOUT);
				onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "上电失败");
				return;
			}
		} catch (Exception e) {
			rfCard.powerOff(TIMEOUT);
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "挥卡失败");
			return;
		}

		//授权 只传块号和密钥
		byte[] keyaBytes;
		int areaNum;

		try {
			keyaBytes = ISOUtils.hex2byte(keya);
			// A non-hex keya or a non-decimal areanum is reported as INPUT_INVALID before any
			// authentication is attempted.
			areaNum = Integer.parseInt(areanum,10);
		}catch (Exception e) {
			rfCard.powerOff(TIMEOUT);
			onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, "传入数据格式有误");
			e.printStackTrace();
			return;
		}
		logger.debug("getCardInfo 授权前"+areaNum);
		try {
			rfCard.authenticateByExtendKey(QPKeyMode.KEYA_0X60, result.getCardSerialNo(), areaNum, keyaBytes);
		}catch (Exception e) {
			rfCard.powerOff(TIMEOUT);
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "授权失败");
			e.printStackTrace();
			return;
		}

		//获取卡号 只传块号
		byte[] pan;

		try {
			// The same areanum is used both as the authenticated sector number and as the block
			// number read here.
			pan = rfCard.readDataBlock(Integer.parseInt(areanum,10));
			Hashtable<String, String> result9 = new Hashtable<String, String>();
			result9.put(OnlineProcessKey.PAN.toString(), ISOUtils.hexString(pan, 0, pan.length));
			rfCard.powerOff(TIMEOUT);
			logger.debug("result卡号 " + ISOUtils.hexString(pan, 0, pan.length));
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, result9);
		}catch (Exception e) {
			rfCard.powerOff(TIMEOUT);
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "获取卡号失败");
			return;
		}
	}

	@Override
	public void checkCard(UMSSwipeBasic.PbocOption pboc, UMSSwipeBasic.TransactionType transType,
						  final Hashtable<String, String> transactionParams) {

		// GET_CARD_INFO takes its own path and returns before the per-transaction flags below are
		// reset or the stored option and type are updated.
		if (UMSSwipeBasic.PbocOption.GET_CARD_INFO.equals(pboc)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.debug("getcard:");
					try {
						getCardInfo(transactionParams);
					}catch (JSONException e) {
						logger.debug("getcard JSONException:" + e.toString());
						e.printStackTrace();
						umsSwipeBasicDelegate.onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, e.getMessage());
					}catch (Exception e) {
						logger.debug("getcard Exception:" + e.toString());
					}
				}
			}).start();
			return;
		}

		isICcardTrade = false;
		final String orderId = transactionParams.get("orderId");
		final String trackRandom = transactionParams.get("trackRandom");
		final String authRandom = transactionParams.get("authRandom");
		final String currencySymbol = transactionParams.get("currencySymbol");
		final BigDecimal amount = parseDecimal(transactionParams.get("amount"));
		final String terminalTime = transactionParams.get("terminalTime");
		final String identifier = transactionParams.get("identifier");
		pbocOptionNow = pboc;
		transactionTypeNow = transType;
		currencySymbolNow = currencySymbol;
		mIdentifier = identifier;

		/** 是否进行CDCVM*/
		isUseCDCVM = false;
		/** 是否进行BINA校验*/
		isUseBINA = false;
		/** 是否进行BINB校验*/
		isUseBINB = false;
		/** 是否全流程输入密码*/
		isNeedPIN = true;
		/** qps限额*/
		qpsLimit = null;
		isLimit = false;

		logger.debug("上层传递的交易参数:"+"\n"
				+"orderId:"+orderId+"\n"
				+"trackRandom:"+trackRandom+"\n"
				+"authRandom:"+authRandom+"\n"
				+"pbocOption:"+pboc+"\n"
				+"transType:"+transType+"\n"
				+"currencySymbol:"+currencySymbol+"\n"
				+"amount:"+amount+"\n"
				+"terminalTime:"+terminalTime+"\n"
				+"identifier:"+identifier);

		// Only the exact string "true" turns a flag on. Any other present value turns it off.
		if(transactionParams.get("isUseCDCVM") != null){
			this.isUseCDCVM = transactionParams.get("isUseCDCVM").equals("true");
		}

		if(transactionParams.get("isUseBINA") != null){
			this.isUseBINA = transactionParams.get("isUseBINA").equals("true");
		}

		if(transactionParams.get("isUseBINB") != null){
			this.isUseBINB = transactionParams.get("isUseBINB").equals("true");
		}

		if(transactionParams.get("isNeedPIN") != null){
			this.isNeedPIN = transactionParams.get("isNeedPIN").equals("true");
		}

		if(transactionParams.get("qpsLimit") != null){
			/**金额不超过qps限额时isLimit为true*/
			this.qpsLimit = transactionParams.get("qpsLimit");
			// Both values are integer minor units: they are divided by 100 and rounded to two
			// places before comparing. For example, qpsLimit "30000" becomes 300.00, and amount
			// 25000 becomes 250.00, which is within the limit.
			BigDecimal d1 = new BigDecimal(this.qpsLimit).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);
			BigDecimal amountBig = new BigDecimal(""+amount).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);

			int compare = amountBig.compareTo(d1);
			// compareTo returns 1 only when the amount is above the limit, so an amount equal to
			// the limit still sets isLimit to true.
			if(compare != 1){
				isLimit = true;
			}
		}

		if(transactionParams.get("binTables") != null){
			/**bin序列*/
			this.binTables = transactionParams.get("binTables");
		}

		logger.debug("isUseCDCVM:"+isUseCDCVM);
		logger.debug("isUseBINA:"+isUseBINA);
		logger.debug("isUseBINB:"+isUseBINB);
		logger.debug("isNeedPIN:"+isNeedPIN);
		logger.debug("qpsLimit:"+qpsLimit+",isLimit="+isLimit);
		logger.debug("binTables:"+getString(binTables));

		new Thread(new Runnable() {
			public void run() {
				logger.debug("checkCard startThread ——>");
				try {
					// 检查蓝牙
					if (!checkBTState()) {
						logger.error("checkBTState ——> NoDeviceDetected return ——>");
						onNoDeviceDetected();
						return;
					}

					// When doReversel returns true, this call ends there, and the card read is not
					// started.
					if (doReversel()) {
						logger.debug("doReversel ——>");
						return;
					}

					// The order id is written to parameter 0x9f03 before the reversal flag is
					// cleared and the card read begins.
					NewlandMe30Pos.this.setStringParams(0x9f03, orderId);
					NewlandMe30Pos.this.isReversel = false;

					String hintOnScreen = transactionParams.get("hintOnScreen");
					if (TextUtils.isEmpty(hintOnScreen)){
						hintOnScreen = NewlandMe30PosLanguage.CHECK_CARD.toString();
					}
					logger.debug("invoke checkCard0 ——>");
					checkCard0(orderId, trackRandom,
							authRandom, pbocOptionNow, transactionTypeNow,
							currencySymbol, amount, hintOnScreen, terminalTime, mIdentifier);
				} catch (Exception e) {
					logger.debug("checkCard error: " + e.getMessage() + "——>");
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void requestPIN() {
		// For the BEA online pay options, no PIN is requested, and this method returns without any
		// callback.
		if(UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(this.pbocOptionNow)
				|| UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(this.pbocOptionNow)){
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					// This depends on readSwiperResult having been set by an earlier card read. If
					// it is missing, the exception is caught and only the LCD is cleared.
					startPininput(AccountInputType.USE_ACCT_HASH,
							readSwiperResult.getAccount().getAcctHashId());
				} catch (Exception e) {
					e.printStackTrace();
					try {
						((LCD) device.getStandardModule(ModuleType.COMMON_LCD))
								.clearScreen();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

		}).start();
	}

	private void startPininput(AccountInputType accType, String value) {
		logger.debug("startPininput893");
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			PinInput module = (PinInput) device
					.getStandardModule(ModuleType.COMMON_PININPUT);
			// The PIN entry waits for up to TIMEOUT seconds, which is 60, and its result arrives
			// asynchronously through the listener below.
			module.startStandardPinInput(new WorkingKey(1), PinManageType.FIXED,
					accType, value, new byte[] { (byte) 0x46, (byte) 0x46,
							(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46,
							(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46 },
					true, NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2
							.toString(), TIMEOUT, TimeUnit.SECONDS,
					new DeviceEventListener<PinInputFinishedEvent>() {

						@Override
						public void onEvent(PinInputFinishedEvent arg0,
								Handler arg1) {
							try {
								if (arg0.isUserCanceled()) {
									System.out.println("cancel----------------------------------------------------");
									onReturnPINResult(
											UMSSwipeBasic.PINResult.CANCEL, "","");
									return;
								}
								if (arg0.isSuccess()) {
									UMSSwipeBasic.PINResult pinResult = UMSSwipeBasic.PINResult.ENTERED;
									// Only the first 16 hex characters of the KSN (8 bytes) are
									// passed on as the PIN KSN.
									String bcken = ISOUtils.hexString(arg0.getKsn()).substring(0, 16);
									String bNum = ISOUtils.hexString(arg0.getEncrypPin()).replaceAll(" ", "");
									// A PIN block containing sixteen zero characters is reported
									// as BYPASS, and both the KSN and the PIN block are cleared to
									// empty strings.
									if (bNum.contains("0000000000000000")) {
										pinResult = UMSSwipeBasic.PINResult.BYPASS;
										bNum = "";
										bcken = "";
									}
									onReturnPINResult(
											pinResult, bcken, bNum);
									return;
								}
								if (arg0.isFailed()) {
									Exception e = (Exception) arg0.getException();
									String errorMsg;
									// A device failure whose message carries nativeCode:06 is
									// reported to the caller as a user cancel, not as an error.
									if (e instanceof DeviceInvokeException && e.getLocalizedMessage().contains("nativeCode:06")) {
										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL, "","");
										return;
									}
									// A timeout reported through isFailed ends as CANCEL. Only the
									// later branch, reached when isFailed is false, reports
									// TIMEOUT as an error.
									if (e instanceof ProcessTimeoutException) {
										errorMsg = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT
												.toString();
										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL, "","");
										return;
									}
									errorMsg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
											.toString();
									onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
											errorMsg);
									return;
								}
								// This branch is reached only when the event is neither canceled,
								// successful nor failed but still carries an exception.
								if (arg0.getException()!=null) {
									if (arg0.getException() instanceof ProcessTimeoutException){
										String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT.toString();
										onError(UMSSwipeBasic.ErrorCode.TIMEOUT, msg);
										return;
									}
									String msg = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString();
									onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, msg);
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
										NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL
												.toString());
							}
						}
						@Deprecated
						@Override
						public Handler getUIHandler() {
							return null;
						}
					});

		}catch (Exception e) {
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
					NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
		}
	}

}
