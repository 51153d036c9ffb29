/*
 * Drives a card-reader and PIN-pad terminal through its device SDK behind the swipe interface it
 * implements: it connects over Bluetooth or USB, reads magnetic, chip and contactless cards, takes
 * PINs, prints and maintains the device. Public calls mostly start a thread for the blocking
 * device work and report through on... helpers that post to mHandler for the delegate. A card
 * transaction is carried in shared fields: checkCard stores the option and flags, checkCard0 picks
 * the reader, the EMV listener or startQpboc builds the data table and starts PIN entry, and
 * sendOnlineProcessResult completes the chip flow. A reversal flag and countdown stored on the
 * device carry over from one transaction to the next.
 */
package com.newland.umsswipe.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasic.CheckCardResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PbocOption;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PrintInfoResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionType;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.module.quickpass.RFCard;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.usb.UsbV100ConnParams;
import com.newland.umsswipe.cardbin.Cdvcm;
import com.newland.umsswipe.cardbin.ReadExcel;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import com.newland.umsswipe.log.RunningModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.newland.mtype.common.NewlandMe30PosLanguage.AMOUNT_COLON;
import static com.newland.mtype.common.NewlandMe30PosLanguage.CONTACTLESS_TRADE_PARAMETERS_COLON;
import static com.newland.mtype.common.NewlandMe30PosLanguage.ERR_INPUT_AMOUNT;
import static com.newland.mtype.common.NewlandMe30PosLanguage.ERR_NOT_SUPPORT_CARD_TYPE;
import static com.newland.mtype.common.NewlandMe30PosLanguage.ERR_OPEN_SWIPE_CARD_MACHINE;
import static com.newland.mtype.common.NewlandMe30PosLanguage.ERR_ORDER_ID_LESS_THAN_12;
import static com.newland.mtype.common.NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD;
import static com.newland.mtype.common.NewlandMe30PosLanguage.IC_CARD_TRADE_PARAMETERS_COLON;
import static com.newland.mtype.common.NewlandMe30PosLanguage.OPENING_SWIPE_CARD_MACHINE_COLON;
import static com.newland.mtype.common.NewlandMe30PosLanguage.OPEN_CARD_READER_TYPE_COLON;
import static com.newland.mtype.common.NewlandMe30PosLanguage.SWIPER_RESULT_COLON;

/**
 * Holds at most one connected device and one transaction at a time in its fields, so calls are
 * expected one transaction after another, each later call overwriting the fields of the one
 * before. Every delegate callback goes through mHandler, whose no-argument constructor ties it to
 * the Looper of the thread that creates this object, so that thread needs a Looper.
 */
public class NewlandMe30Pos implements UMSSwipeICC {
	/**
	 * Returned unchanged by getApiVersion.
	 */
	private static final String API_VERSION = "NewlandME30_Android_Driver_3.0.0.2";
	/**
	 * 上下文的操作
	 */
	private Context context;

	/**
	 * 设备连接状态
	 */
	TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
	/** Lock of the connect attempts (startBluetooth) */
	private final Object connectLock = new Object();
	/**
	 * 读取刷卡器读结果的对象
	 */
	ReadUmsSwiperResult readSwiperResult;
	/**
	 * 存放控制获取PIN按键过程 和输入PIN过程的是否需要取消的标志位
	 */
	private boolean isCancel = false;

	/**
	 * 代理
	 */
	private UMSSwipeICCDelegate umsSwipeBasicDelegate;
	/**
	 * 存放获取打印机信息的属性
	 */
	private UMSSwipeBasic.PrintInfoResult infoResult = UMSSwipeBasic.PrintInfoResult.OK;

	/**
	 * 淼可连接方式false,经典蓝牙true
	 */
	public boolean isBlueTooth = true;

	/**
	 * Byte budget, counted in GBK, for one text send in printInfo. Lines are collected in a buffer
	 * while the buffer plus the next line stays under 500 bytes. A final run of text with no
	 * newline that is longer than this is cut into pages of at most 500 characters.
	 */
	private static final int MAX_LEN = 500;
	/**
	 * Timeout in seconds for card reading, PIN entry, printing, contactless EMV and RF power
	 * calls. It is an Integer, so it unboxes wherever an int is needed.
	 */
	public static final Integer TIMEOUT = 60;

	private static final String CONTENT_FLAG = "*";
	private static final String STYLE_FLAG = "!";
	private static final String NEW_LINE = "\r\n";
	private static final String ENTER = "\n";
	private static final String DECODE = "GBK";
	private static final String Y_SPACE = "hyspace";
	private static final String LINE = "line";
	private static final String HZ = "hz";
	private static final String QR_CODE = "qrcode";
	private static final String TEXT = "text";
	private static final String BAR_CODE = "barcode";
	private static final String FEED_LINE = "feedline";
	private static final String IMAGE = "image";
	private static final String PAUSE = "pause";
	private static final String GRAY = "gray";
	private static final String ASC = "asc";

	/**
	 * 商户订单号
	 */
	private String orderIdNow;

	/**
	 * 交易金额
	 */
	private String amountString;

	/**
	 * 货币符号
	 */
	private String currencySymbolNow;

	/**
	 * 交易类型
	 */
	private UMSSwipeBasic.TransactionType transactionTypeNow;
	/**
	 * 是否需要判断 卡类型为M1
	 */
	private boolean isLimit;
	private String btaddr;
	/**
	 * Transaction identifier from checkCard's "identifier" parameter. onEmvFinished passes it to
	 * qpbocResult for offline contact results, because the listener has no other way to reach it.
	 */
	private String mIdentifier;
	/**
	 * Online-process table of the current card. onRequestOnline, QPBOCInputPin and qpbocResult
	 * each replace it, and startPininputInPboc's listener adds pinKsn and encPIN before handing it
	 * to the delegate, so the chip path depends on onRequestOnline having built it first.
	 */
	Hashtable<String, String> data;
	/**
	 * Option of the transaction started by the latest checkCard. The EMV listener, the PIN
	 * listeners, startQpboc and sendOnlineProcessResult all branch on it, so they act on whatever
	 * checkCard stored last.
	 */
	private UMSSwipeBasic.PbocOption pbocOptionNow;

	private Boolean isICcardTrade = false;
	/**
	 * 调用底层的控制器
	 */
	private EmvTransController controller;

	/**
	 * 设备
	 */
	private Device device;

	/**
	 * 主线程消息处理（不处理任何消息）
	 */
	Handler mHandler = new Handler() {
		// Only Runnables are posted to this handler and no Messages are sent, so handleMessage is
		// left empty.
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Ten-thread pool used by upgradeFirmware and getOfflineTransactionInfo; the other
	 * asynchronous methods start a plain Thread each time.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	private DeviceDriver driver;
	/**
	 * Card type chosen by powerOnIcc and reused by powerOffIcc and sendApdu. It stays null until
	 * powerOnIcc runs, and is also null when getSDKICCardType finds no match.
	 */
	private com.newland.mtype.module.common.iccard.ICCardType icCardType;
	/**
	 * Battery percentage text from getBatteryLevel, which is "99" while the device reports
	 * charging. checkBatteryLevel parses it and treats null as "99".
	 */
	private String batteryLevel;
	/**
	 * Set by checkBatteryLevel: CRITICALLY_LOW below 13, LOW from 13 to 14, and null from 15 up.
	 * It keeps its old value when the level text does not parse.
	 */
	private UMSSwipeBasic.BatteryStatus batteryStatus;

	/**
	 * This flag, isUseBINB, isNeedPIN, isUseCDCVM, qpsLimit and binTables are read from
	 * checkCard's parameters, and startQpboc uses them to decide whether a contactless card needs
	 * a PIN. checkCard resets the flags and qpsLimit on every call, but binTables keeps its
	 * earlier value when the parameter is absent.
	 */
	private boolean isUseBINA;

	private boolean isUseBINB;

	private String qpsLimit;

	private String binTables;

	/**
	 * Becomes true once a reversal has been reported in the current card flow. While it is true,
	 * onEmvFinished does not treat the finish as a success, and the EMV failure paths report no
	 * further decline or TERMINATED result. checkCard clears it after doReversel finds nothing
	 * pending.
	 */
	private boolean isReversel = false;// 是否撤销交易

	private boolean isNeedPIN;

	private boolean isUseCDCVM;

	/**
	 * Last device information read from the security module. getDeviceInfo, getKsn, printInfo and
	 * initDeviceInfo overwrite it, and the card and reversal flows refresh it just before reading
	 * the CSN and SN.
	 */
	private GetDeviceInfo deviceInfo;

	/**
	 * Keys of the maps sent through onReturnOfflineInquiry. Each constant's name, as returned by
	 * toString, is the key text: Balance, PAN and Transactions sit at the top level, and Merchant,
	 * Amount, Type and Time sit inside each record of Transactions.
	 */
	public static enum OfflineInquiryKey{
		PAN,
		Balance,
		Transactions,
		Merchant,
		Amount,
		Type,
		Time
	}
	/**
	 * Writes each debug line to both the driver's own logger and the SDK's logger, so the two logs
	 * carry the same text.
	 */
	static class logger{
		
		private static MyDeviceLogger umsLogger =DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger=com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		public static void  debug(String msg){
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}
		/**
		 * Error messages are written at error level to the driver's logger, whether or not debug
		 * output is on, and to the reader SDK's logger.
		 */
		public static void  error(String msg){
			umsLogger.error(msg);
			newlandLogger.debug(msg);
		}
	}
	
	/**
	 * Receives the contact-chip EMV callbacks for the controller created in checkCard0's
	 * COMMON_ICCARD case. onRequestOnline starts PIN entry, and the PIN listener asks the delegate
	 * to go online. sendOnlineProcessResult then calls secondIssuance or finishEmv on the
	 * controller, and onEmvFinished turns the controller's final state into the delegate's result.
	 */
	EmvControllerListener emvControllerListener = new EmvControllerListener() {
		
		@Override
		public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception {
			// Only forwards a prompt text to the delegate.
			onDisplayText(NewlandMe30PosLanguage.TRANSACTION_CONFIRM.toString());
		}
		@Override
		public void onRequestPinEntry(EmvTransController controller, EmvTransInfo context) throws Exception {
			onDisplayText(NewlandMe30PosLanguage.PIN_ENTRY.toString());
		}
		
		@Override
		public void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception {
			// Builds the shared data table for the host, runs the on-device confirmations, then
			// starts PIN entry. The PIN listener in startPininputInPboc adds the PIN fields and
			// sends the table through onRequestOnlineProcess. GET_TRACK2 leaves early with an
			// APPROVED result and calls finishEmv instead. Any exception, such as a KSN too short
			// for the substrings below, ends in an INPUT_INVALID error with no online request.
			logger.debug("------------------>onRequestOnline");
			logger.debug("context:\n" + context.toString());
			try {
				// Cleared once the card has reached the online request. checkCard0 sets it before
				// startEmvUMS, so onEmvFinished reports CANCEL only for failures that come before
				// this point and sends later failures down the reversal and decline path.
				isCancel = false;
				data=new Hashtable<String, String>();
				data.put(OnlineProcessKey.cardSeqNum.toString(),getString(context.getCardSequenceNumber()));
				data.put(OnlineProcessKey.PAN.toString(),getString(context.getCardNo()));
				// IC data and its KSN are left out for the cancel, refund, track-2 and
				// authorisation completion or cancel options. Those flows finish EMV during PIN
				// entry and receive no second issuance.
				if(!pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
						&& !UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)
						&& !pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						&& !UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)){
					data.put(OnlineProcessKey.icData.toString(),bytes2HexString(context.getEncript_ic55_data()));
					// The KSN hex is sliced twice: the first 16 characters go out as pbocKsn here,
					// and characters 20 to 35 go out as trackKsn below. The KSN must therefore
					// give at least 36 hex characters, or substring throws and the catch reports
					// INPUT_INVALID.
					data.put(OnlineProcessKey.pbocKsn.toString(),bytes2HexString(context.getKsn()).substring(0,16));
				}
				data.put(OnlineProcessKey.encTrack2Ex.toString(),bytes2HexString(context.getTrack_2_eqv_data()));
				
				data.put(OnlineProcessKey.trackKsn.toString(),bytes2HexString(context.getKsn()).substring(20,36));
				// Converts minor units to a two-decimal string. An authorised amount of
				// "000000001234" parses to 1234, becomes 12.34 and is shown as "12.34". A null or
				// empty amount parses to zero and gives "0.00", which lets both confirmation steps
				// pass without a prompt.
				amountString = parseDecimal(context.getAmountAuthorisedNumeric())
						.divide(new BigDecimal(100))
						.setScale(2,RoundingMode.HALF_DOWN)
						.toString();
				// Prompts only for GET_TRACK2. If the user presses cancel, confirm has already
				// cancelled EMV and reported CANCEL, so this method just stops.
				if(!confirmCardInfo(amountString, context.getCardNo(), context.getCardExpirationDate())){
					return;
				}
				// GET_TRACK2 ends here with the card data only: no PAN callback, no PIN, and
				// finishEmv instead of waiting for a host reply.
				if(UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)){
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, data);
					controller.finishEmv();
					return ;
				}
				// The full PAN goes to the delegate before the BEA confirmation and before PIN
				// entry.
				onReturnPAN(context.getCardNo());
				if(!confirmOnlineTransaction(amountString)){
					return;
				}
				// The two BEA options skip PIN entry here, matching requestPIN, which also returns
				// at once for them.
				if(!UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow) &&
						!UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)){
					startPininputInPboc(AccountInputType.USE_ACCOUNT, context.getCardNo());
				}
			} catch (Exception e) {
				e.printStackTrace();
				NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
			}
		}
		// Builds the APPROVED result of a successful online finish. It holds a pipe-separated mark
		// of EMV values, the card balance, the order id, the PBOC KSN, and the script and TC data
		// that dealEncriptData cuts out of the encrypted IC data (segment 1 is scriptData, segment
		// 0 is tcData). If that extraction throws, for example when there are fewer than two
		// segments, the keys already added are still reported as APPROVED.
		private void getLoadData(EmvTransInfo context) {
			
			String cardSeqNoString = getString(context.getCardSequenceNumber());
			String digitString = "";
			// left-pad the card sequence number with zeros to three digits
			if(cardSeqNoString != null && cardSeqNoString != ""){
					int cardSeqNum = cardSeqNoString.length();
					// Example: a sequence number of "1" has length 1, so two zeros are added and
					// CSN becomes "001". A number of three or more digits gets no padding.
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
				// Each field is the hex of one EMV value, or empty when the value is null, joined
				// as AID:...|TC:...|...|APPLAB:.... The application label is decoded with the
				// platform default charset.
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
				
			
			// Only a successful online finish reaches this method, so the result is always
			// APPROVED.
			UMSSwipeBasic.TransactionResult  transactionResult = UMSSwipeBasic.TransactionResult.APPROVED;
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put("mark", getString(sb.toString()));
			hashtable.put("cardBalance", getString(context.getPbocCardFunds()));
			hashtable.put(OnlineProcessKey.orderId.toString(), getString(orderIdNow));
			try {
				List<byte[]> tagsList = dealEncriptData(context.getEncript_ic55_data());
				hashtable.put(OnlineProcessKey.pbocKsn.toString(),bytes2HexString(context.getKsn()).substring(0,16));
				hashtable.put(OnlineProcessKey.scriptData.toString(),bytes2HexString(tagsList.get(1)));
				// ONLINE_INQUIRY results carry no tcData; every other option adds segment 0 of the
				// encrypted IC data.
				if(!pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_INQUIRY)){
					hashtable.put(OnlineProcessKey.tcData.toString(), bytes2HexString(tagsList.get(0)));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			onReturnTransactionResult(transactionResult, hashtable);
		}
		
		@Override
		public void onEmvFinished(boolean isSuccess, EmvTransInfo context, boolean wentOnline)
				throws Exception {
			// Turns the controller's final state into one result for the delegate. On success with
			// no earlier reversal, it clears the device's reversal flag and reports by route:
			// online options through getLoadData, offline ones as a balance, a transaction list or
			// OFFLINE_ACCEPTED. On failure it checks the execute result first, then isCancel, then
			// reports any pending reversal, and only otherwise sends DECLINED with the script and
			// TC data.
			logger.debug("onEmvFinished()");
			logger.debug("pboc result：" + context.toString());
			if (isSuccess && !isReversel) {
				// The reversal flag that needReversel armed before going online is cleared first,
				// so the next checkCard's doReversel finds nothing to report for this transaction.
				noNeedReversel();
				try {
					// Options missing from the switch, GET_TRACK2 among them, report nothing here;
					// GET_TRACK2 has already been answered in onRequestOnline.
					if (wentOnline)
					{
						// only these options report the online result
						switch (pbocOptionNow) {
							case ONLINE_OFFLINE_PAY:
							case ONLINE_PAY:
							case BEA_ONLINE_PAY:
							case BEA_CNY_ONLINE_PAY:
							case ONLINE_CANCEL:
							case AUTHORIZATION:
							case ONLINE_REFUND:
							case AUTHORIZATION_COMPLETE:
							case AUTHORIZATION_CANCEL:
							case AUTHORIZATION_COMPLETE_VOID:
							case ONLINE_CREDIT_FOR_LOAD:
							case ONLINE_INQUIRY:
								getLoadData(context);
								break;
							default:
								break;
						}
					} else {
						int executeResult = context.getExecuteRslt();
						// Only execute results 1, 0, 13 and 17 produce an offline report; any
						// other value on this path sends the delegate no callback.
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
								// The log is parsed twice. When it yields null, the inquiry is
								// still sent, with no Transactions key in the table.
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
							qpbocResult(context,mIdentifier,UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED);
						}
					}
				} catch ( Exception e) {
					e.printStackTrace();
					NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
				}
			} else {
				Hashtable<String, String> transactionInfo = new Hashtable<String, String>();	
				// Each listed execute result maps to a fixed errCode and message. 254 goes to
				// onError instead, and 252 goes to a CANCEL result with an empty table.
				if (context.getExecuteRslt() == 249) {
					transactionInfo.put("errCode", "249");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
					return ;
				}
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
				
				// isCancel is still true only when the failure came before onRequestOnline. That
				// case is reported as a cancel rather than as a failed online transaction.
				if(isCancel)
				{
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL,new Hashtable<String, String>());
					return ;
				} 
				// If the device still holds a pending reversal, doReverselAfterFailure reports it
				// as TERMINATED and counts it down. The true result then suppresses the DECLINED
				// report below.
				if(!isReversel){
					isReversel = doReverselAfterFailure();
				}
				if(!isReversel){
					try {
						// only these options report the declined online result
						switch (pbocOptionNow) {
							case ONLINE_OFFLINE_PAY:
							case ONLINE_PAY:
							case BEA_ONLINE_PAY:
							case BEA_CNY_ONLINE_PAY:
							case ONLINE_CANCEL:
							case ONLINE_REFUND:
							case AUTHORIZATION_COMPLETE:
							case AUTHORIZATION_CANCEL:
							case AUTHORIZATION_COMPLETE_VOID:
							case ONLINE_CREDIT_FOR_LOAD:
							case ONLINE_INQUIRY: {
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
						NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
					}
				}
			}
			isICcardTrade = false;
		}

		@Override
		public void onFallback(EmvTransInfo context) throws Exception {
			// A fallback is reported as a general IC-card error; no magnetic read is started from
			// here.
			NewlandMe30Pos.this.onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
		}

		@Override
		public void onError(EmvTransController controller, Exception e) {
			// Handles controller errors. A timeout reports TERMINATED straight away. After that, a
			// pending reversal is reported if the device holds one, otherwise TERMINATED is sent,
			// and the EMV run is cancelled. Exceptions raised while doing this are only printed.
			try{
				logger.debug("EmvControllerListener.onError()");
				logger.debug("e:" + e.getMessage());
				if(e instanceof ProcessTimeoutException){
					logger.debug("ProcessTimeoutException 3157");
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				e.printStackTrace();
				if(!isReversel){
					isReversel = doReverselAfterFailure();
				}
				if(!isReversel){
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
				}
				isICcardTrade = false;
				controller.cancelEmv();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}

		@Override
		public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo context) throws Exception {
		}

	};

	/**
	 * Keys of the map returned by getKsn; device_id is also the CSN key in getDeviceInfo's table.
	 */
	public enum KSN_KEY {
		device_id("deviceId"), trackKsn("trackKsn"), pbocKsn("pbocKsn"), pinKsn(
				"pinKsn");

		private String value;

		private KSN_KEY(String string) {
			this.value = string;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Defaults to Bluetooth.
	 */
	public NewlandMe30Pos(Context context) {
		initMe30Pos(context, UMSSwipeBasic.ConnectionMode.BLUETOOTH);
	}

	public NewlandMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		initMe30Pos(context, connectionMode);
	}

	/**
	 * Loads the SDK driver by class name. If that fails, the exception is only printed and driver
	 * stays null, so a later startBluetooth throws when it calls connect and reports
	 * onDeviceDisconnected. Any mode other than USB_CABLE means Bluetooth.
	 */
	private void initMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		this.context = context;
		try {
			driver = (DeviceDriver) Class.forName(
					"com.newland.me.MESeriesDriver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (UMSSwipeBasic.ConnectionMode.USB_CABLE == connectionMode) {
			isBlueTooth = false;
		} else {
			isBlueTooth = true;
		}
	}

	private void showMsg(String s) {
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * This method should be called whenever you want to register an delegate to
	 * receive asynchronous message from UMSSwipe object.
	 * 
	 * @param umsSwipeDelegate
	 */
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate umsSwipeDelegate) {
		// The delegate is cast to the ICC delegate type, so a delegate that implements only the
		// basic interface throws ClassCastException here.
		this.umsSwipeBasicDelegate = (UMSSwipeICCDelegate) umsSwipeDelegate;
	}

	/**
	 * Cancels the current operation and resets the device.
	 */
	public void resetUMSSwipe() {
		// On a background thread, stops whatever the device is doing in this order: the current
		// SDK call, the card read, PIN entry, then a device-manager reset. A failure in any step
		// is reported as TIMEOUT with the reset message. A connected state with a dead device gets
		// no callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				if (device != null && device.isAlive()) {
					try {
						device.cancelCurrentExecute();
						cancelCardRead();
						cancelPininput();
						DeviceManager deviceManager = (DeviceManager) device
								.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
						deviceManager.reset();
					} catch (Exception e) {
						e.printStackTrace();
						onError(UMSSwipeBasic.ErrorCode.TIMEOUT,
								NewlandMe30PosLanguage.ERR_DEVICE_RESET
										.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Judge whether the device is connected to the host
	 */
	public boolean isDevicePresent() {
		// Reads btstate only; it does not ask the device whether the link is still alive.
		return TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate;
	}

	/**
	 * Connects to the device over Bluetooth, or over USB when that mode was
	 * chosen at construction. 连接
	 * 
	 * @param deviceName
	 * @param deviceIdentifier
	 *            Bluetooth address of the device
	 */
	public void startBluetooth(final String deviceName,
			final String deviceIdentifier) {
		// Runs the connect on a new thread under connectLock, so a second call waits for the first
		// and then finds the device already connected.
		logger.debug("start bluetooth");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Serializes connect attempts, so two calls do not both open a connection.
				synchronized (connectLock) {
					logger.debug("btstate:" + btstate);
					// An existing live connection is only confirmed to the delegate; nothing
					// reconnects.
					if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate
							&& device != null && device.isAlive()) {
						logger.debug("BTDeviceInnerState:" + btstate + "\ndevice:"
								+ device.toString() + "\nisAlive:"
								+ device.isAlive());
						onDeviceConnected();
						return;
					}
					try {
						// The USB path ignores deviceName and deviceIdentifier.
						if (isBlueTooth == false) {
							UsbV100ConnParams connParams = new UsbV100ConnParams();
							device = driver.connect(
									context,
									connParams,
									new DeviceEventListener<ConnectionCloseEvent>() {
										@Override
										public void onEvent(
												ConnectionCloseEvent connectionCloseEvent, Handler handler) {
											logger.debug("------>DeviceEventListener");
											// Resetting btstate here makes every later call fail
											// checkBTState and report onNoDeviceDetected until
											// startBluetooth connects again.
											btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
											onDeviceDisconnected();
										}

										@Override
										public Handler getUIHandler() {
											return null;
										}
									});
						} else {
							System.out.println("connect to bt device success! name: " + deviceName + " mac:" + deviceIdentifier);
							// A missing Bluetooth address reports both a disconnect and
							// INPUT_INVALID without trying to connect.
							if (deviceIdentifier == null || "".equals(deviceIdentifier)) {
								onDeviceDisconnected();
								onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_BLUETOOTH_ADDRESS.toString());
								return;
							}
							BlueToothV100ConnParams connParams = new BlueToothV100ConnParams(deviceIdentifier);
							connParams.setUsingInsecure(true);
							device = driver.connect(
									context,
									connParams,
									new DeviceEventListener<ConnectionCloseEvent>() {
										@Override
										public void onEvent(
												ConnectionCloseEvent connectionCloseEvent, Handler handler) {
											System.out.println("------>DeviceEventListener");
											btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
											onDeviceDisconnected();
										}

										@Override
										public Handler getUIHandler() {
											return null;
										}
									});
						}

						// A null device ends the attempt silently: btstate is left as it was and
						// no callback is sent.
						if (device == null)
							return;

						// The connected state and callback come before the battery check. A low
						// battery is therefore reported after onDeviceConnected, and battery
						// problems never undo the connection.
						btstate = TagConstent.BTDeviceInnerState.STATE_CONNECTED;
						onDeviceConnected();
						System.out.println("connect to bt device success! name: " + deviceName + " mac:" + deviceIdentifier);
						// 获取电量
						try {
							batteryLevel = getBatteryLevel();
							// 获取电量状态
							if (checkBatteryLevel()) {
								if (batteryStatus == UMSSwipeBasic.BatteryStatus.LOW) {
									onBatteryLow(batteryStatus);
								}
							} else {
								onBatteryLow(batteryStatus);
								onError(UMSSwipeBasic.ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_BATTERY_LOWER.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						// Any connect failure is reported as a disconnect; the exception itself
						// never reaches the delegate.
						e.printStackTrace();
						onDeviceDisconnected();
					}
				}
			}
		}).start();

	}

	/**
	 * On a new thread, destroys the device if it is alive, and the finally block always clears
	 * device and btstate. If btstate was already DISCONNECTED, it reports onNoDeviceDetected and
	 * leaves device as it is. No disconnect callback is posted from here.
	 */
	public void stopBluetooth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("stopBluetooth");
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				try {
					if (device != null && device.isAlive()) {
						device.destroy();
					}
					device = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					device = null;
					btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
				}
			}
		}).start();

	}

	/**
	 * Checks whether the device is connected; the result is sent to the
	 * delegate.
	 */
	public void checkDevice() {
		// Runs on the caller's thread and posts the answer. A disconnected state gives
		// onNoDeviceDetected rather than false, so false is sent only when btstate is neither
		// CONNECTED nor DISCONNECTED.
		if (!checkBTState()) {
			onNoDeviceDetected();
			return;
		}
		if (!isDevicePresent()) {
			onReturnCheckDeviceResult(false);
		} else {
			onReturnCheckDeviceResult(true);
		}
	}

	/**
	 * Terminal related information The results will send to the listener when
	 * the Async call completes
	 * 
	 */
	@Override
	public void getDeviceInfo() {
		// On a new thread, collects versions, capability flags, serial numbers, battery state and
		// AID/RID state into one table. Battery and AID/RID failures only leave keys out or at
		// their defaults. Any other failure reports COMM_ERROR and sends no table.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}

					Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					logger.debug("正在获取设备信息...");
					deviceInfo = securityModule.getDeviceInfo();
					logger.debug("获取设备信息成功!");
					if (deviceInfo.getBootVersion() != null) {
						deviceInfoData.put(
								DeviceInfoKey.bootLoaderVersion.toString(),
								deviceInfo.getBootVersion());
					}
					deviceInfoData.put(DeviceInfoKey.hardwareVersion.getValue(),
							deviceInfo.getFirmwareVersion());
					deviceInfoData.put(DeviceInfoKey.firmwareVersion.getValue(),
							deviceInfo.getAppVersion());
					// These capability entries are fixed text and do not depend on the device.
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack1
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack2
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack3
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedPINPad
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isOldDevice.getValue(),
							"false");

					// The capability bits are read through isSupport, which tests bit 8 - i: LCD
					// uses bit 0, printer bit 1, RFID bit 2, IC bit 3 and Bluetooth bit 6. A null
					// state makes isSupport throw, which lands in the outer catch as COMM_ERROR.
					int deviceState = deviceInfo.getDeviceState();

					deviceInfoData.put(DeviceInfoKey.isSupportedLCD.getValue(),
							String.valueOf(isSupport(8, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedRFID.getValue(),
							String.valueOf(isSupport(6, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedIC.getValue(),
							String.valueOf(isSupport(5, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedPrinter
							.getValue(), String.valueOf(isSupport(7,
							deviceState)));
					deviceInfoData.put(
							DeviceInfoKey.isSupportedBluetooth.getValue(),
							String.valueOf(isSupport(2, deviceState)));

					// getString turns a null CSN or SN into an empty string, because Hashtable
					// rejects null values.
					deviceInfoData.put(KSN_KEY.device_id.getValue(),
							getString(deviceInfo.getCsn()));
					deviceInfoData.put("sn", (getString(deviceInfo.getSn())));
					deviceInfoData.put(DeviceInfoKey.manufacturer.getValue(),
							ISOUtils.hexString(deviceInfo
									.getManufacturerId()));
					byte[] productId = deviceInfo.getProductId();
					deviceInfoData.put(DeviceInfoKey.model.getValue(),
							ISOUtils.hexString(productId));

					// 电量未读到时上报的默认等级
					int batteryLevelValue = 2;
					try {
						logger.debug("正在获取电池电量...");
						batteryLevel = getBatteryLevel();
						logger.debug("获取电池电量成功!");
						BatteryEntity batteryEntity = device.getBatteryEntity();
						// Example: "60" gives 60/25+1 = 3, "0" is mapped to 1, "99" (what
						// getBatteryLevel returns while charging) gives 4, and "100" gives 5. Text
						// that does not parse throws here and leaves the default of 2, which the
						// finally block puts.
						batteryLevelValue = Integer.valueOf(batteryLevel);
						// 电量百分比换算为等级
						batteryLevelValue = batteryLevelValue == 0 ? 1
								: batteryLevelValue / 25 + 1;

						// 是否为充电状态
						if (batteryEntity.getChargeState() == 0) {
							deviceInfoData.put(
									DeviceInfoKey.isCharging.getValue(),
									"false");
						} else {
							deviceInfoData.put(
									DeviceInfoKey.isCharging.getValue(),
									"true");
						}
						if (batteryEntity.getUsbState() == 0) {
							deviceInfoData.put(
									DeviceInfoKey.isUsbConnected.getValue(),
									"false");
						} else {
							deviceInfoData.put(
									DeviceInfoKey.isUsbConnected.getValue(),
									"true");
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						logger.error("获取电池电量失败! " + e1.getMessage());
					}finally {
						deviceInfoData.put(DeviceInfoKey.batteryLevel.getValue(),
								String.valueOf(batteryLevelValue));	
					}

					// The AID and RID checks are optional: a failure is only logged and the two
					// keys are left out.
					try {
						EmvModule emvModule = (EmvModule) device
								.getStandardModule(ModuleType.COMMON_EMV);
						logger.debug("判断是否装载AID...");
						boolean isHasAid = emvModule.hasAid();
						logger.debug("AID装载结果: " + isHasAid);
						deviceInfoData.put(DeviceInfoKey.isAIDLoaded.getValue(),
								isHasAid+"");
						logger.debug("判断是否装载RID...");
						boolean isHasRid = emvModule.hasRid();
						logger.debug("RID装载结果: " + isHasRid);
						deviceInfoData.put(DeviceInfoKey.isRIDLoaded.getValue(),
								isHasRid+"");
					} catch (Exception e) {
						logger.debug(NewlandMe30PosLanguage.ERR_NOT_SUPPORT_GET_AID_AND_RID
								.toString());
						e.printStackTrace();
					}
					onReturnDeviceInfo(deviceInfoData);
				} catch (Exception e) {
					logger.error("获取设备信息失败! " + e.getMessage());
					e.printStackTrace();
					onError(
							UMSSwipeBasic.ErrorCode.COMM_ERROR,
							NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO
									.toString());
				}

			}
		}).start();
	}

	/**
	 * Any non-zero charge state is reported as "99" without asking the device for its level;
	 * getDeviceInfo maps that to level 4.
	 */
	private String getBatteryLevel() {
		logger.debug("device.getBatteryEntity().getChargeState():"
				+ device.getBatteryEntity().getChargeState());
		if (device.getBatteryEntity().getChargeState() != 0) {// !=0 充电中
			return "99";
		} else {
			return device.getBatteryLevel();
		}
	}

	public void getKsn() {
		logger.debug("getksn()");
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
					Hashtable<String, String> pinKsnData = new Hashtable<String, String>();
					// The four KSN values are put unchecked into a Hashtable, so a null one
					// throws, and the delegate gets onError instead of the KSN map.
					deviceInfo = securityModule.getDeviceInfo(); // 获取KSN
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.device_id.getValue(),
							deviceInfo.getCsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.trackKsn.getValue(),
							deviceInfo.getTrackKsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.pbocKsn.getValue(),
							deviceInfo.getPbocKsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.pinKsn.getValue(),
							deviceInfo.getPinKsn());
					onReturnKsn(pinKsnData);
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
							NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO.toString());
				}
			}
		}).start();
	}

	@Override
	public void authenticateDevice(final String random) {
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
					if (random == null || "".equals(random)) {
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,
								NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION_RANDOM_NUMBER_EMPTY.toString());
						return;
					}
					AuthorizeDeviceResponse response = securityModule.authorizeDevice(ISOUtils.str2bcd(random, true));
					ISOUtils.hexString(response.getAdditionData());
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
	 * Reads one data block of an M1 contactless card. The JSON in "cardOption" supplies key A as
	 * hex ("keya") and a decimal block number ("areanum"). The card is powered off, powered on,
	 * authenticated with key A for that block, read, and powered off again, and the block's hex is
	 * returned as the PAN of an APPROVED result. Each failing step powers the card off and reports
	 * its own error text. A missing or non-string JSON field throws out to checkCard's handlers.
	 */
	private void getCardInfo(final Hashtable<String, String> transactionParams) throws JSONException {
		String cardOptionString = transactionParams.get("cardOption");
		JSONObject cardOption = new JSONObject(cardOptionString);
		String keya = (String) cardOption.get("keya");
		String areanum = (String) cardOption.get("areanum");
		System.out.println("areanum = " + areanum);

		// The RF module is looked up outside any try, so a missing device throws out to
		// checkCard's generic handler and is reported as UNKNOWN.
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
			// The block number is decimal text: "08" parses to 8, while a hex-looking value such
			// as "0A" throws and is reported as INPUT_INVALID after power-off.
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
			pan = rfCard.readDataBlock(Integer.parseInt(areanum,10));
			Hashtable<String, String> panInfo = new Hashtable<String, String>();
			// The whole block, not a digit string, is returned as hex under the PAN key; only a
			// masked form is logged.
			panInfo.put(OnlineProcessKey.PAN.toString(), ISOUtils.hexString(pan, 0, pan.length));
			rfCard.powerOff(TIMEOUT);
			logger.debug("result卡号 " + maskPan(ISOUtils.hexString(pan, 0, pan.length)));
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, panInfo);
		}catch (Exception e) {
			rfCard.powerOff(TIMEOUT);
			onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "获取卡号失败");
			return;
		}
	}

	/**
	 * GET_CARD_INFO is handled separately and leaves every transaction field untouched. For other
	 * options, the parameters are copied into fields and the no-PIN flags are reset and re-read on
	 * the caller's thread. A new thread then checks the connection, reports any pending reversal
	 * instead of reading a card, stores the order id on the device and calls checkCard0.
	 */
	@Override
	public void checkCard(UMSSwipeBasic.PbocOption pboc, UMSSwipeBasic.TransactionType transType,
						  final Hashtable<String, String> transactionParams) {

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
						onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, e.getMessage());
					}catch (Exception e) {
						logger.debug("getcard Exception:" + e.toString());
						onError(UMSSwipeBasic.ErrorCode.UNKNOWN, e.getMessage());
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
		// A missing or empty amount counts as zero; non-numeric text throws NumberFormatException
		// here on the caller's thread.
		final BigDecimal amount = parseDecimal(transactionParams.get("amount"));
		final String terminalTime = transactionParams.get("terminalTime");
		final String identifier = transactionParams.get("identifier");
		// These are stored before the worker thread starts, so the EMV listener, the PIN listeners
		// and startQpboc of this transaction read them; a later checkCard overwrites them.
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

		// Each flag changes only when its parameter is present, and only the exact text "true"
		// turns it on.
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
			// Both values are in minor units and are compared after dividing by 100. Example:
			// qpsLimit "30000" and amount 25000 compare 250.00 with 300.00, giving -1, so isLimit
			// is true. An equal amount gives 0 and also counts as within the limit. 30001 gives 1
			// and leaves isLimit false. A non-numeric qpsLimit throws on the caller's thread.
			BigDecimal limitBig = new BigDecimal(this.qpsLimit).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);
			BigDecimal amountBig = new BigDecimal(""+amount).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);

			int compare = amountBig.compareTo(limitBig);
			if(compare != 1){
				isLimit = true;
			}
		}

		// binTables is overwritten only when the parameter is present; otherwise the table text
		// from an earlier call stays in use.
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

					// A pending reversal replaces the card read. doReversel has already sent
					// PENDING_PROCESS and a TERMINATED result with the reversal data, so the app
					// must call checkCard again for the new transaction. Each report counts the
					// device's reversal count down by one, so the count of 3 set by needReversel
					// allows three reports before card reading resumes.
					if (doReversel()) {
						logger.debug("doReversel ——>");
						return;
					}

					// 0x9f03 is 40707, the device key that doReversel and doReverselAfterFailure
					// read back as the order id, so a later reversal can name this order.
					NewlandMe30Pos.this.setStringParams(0x9f03, orderId);
					NewlandMe30Pos.this.isReversel = false;

					// A missing or empty hintOnScreen falls back to the standard check-card
					// prompt, which checkCard0 centres on the LCD.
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
					onError(UMSSwipeBasic.ErrorCode.UNKNOWN, ERR_OPEN_SWIPE_CARD_MACHINE.toString());
				}
			}
		}).start();
	}

	@Override
	public void requestPIN() {
		// For the two BEA options this returns with no callback at all.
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
					// it is missing, the exception is caught, the LCD is cleared and onError is sent.
					startPininput(AccountInputType.USE_ACCT_HASH,
							readSwiperResult.getAccount().getAcctHashId());
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.COMM_ERROR,
							NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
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

	/**
	 * Starts PIN entry on the device for the magnetic flow, with working key index 1 and a fixed
	 * ten-byte value passed to the SDK. The listener answers through onReturnPINResult or onError.
	 * On success, the PIN KSN is the first 16 hex characters of the event KSN, and a PIN block
	 * containing sixteen zeros is reported as BYPASS with an empty block and KSN. An event with
	 * none of the checked states and no exception sends nothing.
	 */
	private void startPininput(AccountInputType accType, String value) {
		logger.debug("startPininput893");
		try {
			if (!checkBTState()) {
				onNoDeviceDetected();
				return;
			}

			PinInput module = (PinInput) device
					.getStandardModule(ModuleType.COMMON_PININPUT);
			module.startStandardPinInput(new WorkingKey(1), PinManageType.FIXED,
					accType, value, new byte[] { (byte) 0x46, (byte) 0x46,
							(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46,
							(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46 },
					true, NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2
							.toString(), TIMEOUT, TimeUnit.SECONDS,
					new DeviceEventListener<PinInputFinishedEvent>() {

						@Override
						public void onEvent(PinInputFinishedEvent event,
								Handler handler) {
							try {
								if (event.isUserCanceled()) {
									System.out.println("cancel----------------------------------------------------");
									onReturnPINResult(
											UMSSwipeBasic.PINResult.CANCEL, "","");
									return;
								}
								if (event.isSuccess()) {
									UMSSwipeBasic.PINResult pinResult = UMSSwipeBasic.PINResult.ENTERED;
									String pinKsn = ISOUtils.hexString(event.getKsn()).substring(0, 16);
									String pinBlock = ISOUtils.hexString(event.getEncrypPin()).replaceAll(" ", "");
									if (pinBlock.contains("0000000000000000")) {
										pinResult = UMSSwipeBasic.PINResult.BYPASS;
										pinBlock = "";
										pinKsn = "";
									}
									onReturnPINResult(
											pinResult, pinKsn, pinBlock);
									return;
								}
								if (event.isFailed()) {
									Exception e = event.getException();
									String errorMsg;
									// A device error whose message contains "nativeCode:06" is
									// reported as a cancelled PIN, not as an error.
									if (e instanceof DeviceInvokeException && e.getLocalizedMessage().contains("nativeCode:06")) {
										onReturnPINResult(
												UMSSwipeBasic.PINResult.CANCEL, "","");
										return;
									}
									// A timeout flagged as failed is reported as a cancelled PIN;
									// a timeout without the failed flag goes to onError as TIMEOUT
									// further down.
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
								if (event.getException()!=null) {
									if (event.getException() instanceof ProcessTimeoutException){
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

  /**
   * Starts PIN entry for the contact-chip flow after the online request, sending the display text
   * to the delegate first. On success, the PIN fields are added to the shared data table, EMV is
   * finished at once for the cancel, inquiry, refund and authorisation-completion options, the
   * reversal flag is armed for pay options, and the table is sent through onRequestOnlineProcess.
   * A user cancel sends both a cancelled PIN and a TERMINATED transaction.
   */
  private void startPininputInPboc(final AccountInputType accountType, final String accountNo) {
    logger.debug("----------------->startPininputInPboc");
    onDisplayText(NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC1.toString());
    try {
    if (!checkBTState()) {
      onNoDeviceDetected();
      return;
    }
    ((PinInput)device.getStandardModule(ModuleType.COMMON_PININPUT)).startStandardPinInput(
    new WorkingKey(1), 
      PinManageType.FIXED, 
      accountType, 
      accountNo, 
      new byte[] { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 }, 
      true, 
      NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(), 
       TIMEOUT.intValue(), 
      TimeUnit.SECONDS, 
      new DeviceEventListener<PinInputFinishedEvent>()
    {
      @Override
      public void onEvent(PinInputFinishedEvent event, Handler handler)
      {
        try
        {
          if (event.isUserCanceled())
          {
            System.out.println("isUserCanceled---------------------");
            onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
            NewlandMe30Pos.this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
          } else if (event.isSuccess()) {
            System.out.println("isSuccess---------------------");
            UMSSwipeBasic.PINResult pinResult = UMSSwipeBasic.PINResult.ENTERED;
            String pinValue = ISOUtils.hexString(event.getEncrypPin()).replaceAll(" ", "");
            String pinKsn = ISOUtils.hexString(event.getKsn()).substring(0, 16);
            if (pinValue.contains("0000000000000000")) {
              UMSSwipeBasic.PINResult bypassResult = UMSSwipeBasic.PINResult.BYPASS;
              pinValue = "";
              pinKsn = "";
            }
            // A PIN block containing sixteen zeros leaves both PIN fields empty, and the host is
            // still asked to go online.
            data.put(OnlineProcessKey.pinKsn.toString(), pinKsn);
            data.put(OnlineProcessKey.encPIN.toString(), pinValue);
            if ((UMSSwipeBasic.PbocOption.ONLINE_CANCEL.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_INQUIRY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_REFUND.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(NewlandMe30Pos.this.pbocOptionNow))) {
              NewlandMe30Pos.logger.debug("pbocOption:" + String.valueOf(NewlandMe30Pos.this.pbocOptionNow) + ",finishEmv");
              NewlandMe30Pos.this.controller.finishEmv();
            }
            if ((UMSSwipeBasic.PbocOption.ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_CREDIT_FOR_LOAD.equals(NewlandMe30Pos.this.pbocOptionNow)) || (UMSSwipeBasic.PbocOption.ONLINE_OFFLINE_PAY.equals(NewlandMe30Pos.this.pbocOptionNow))) {
              NewlandMe30Pos.logger.debug("pbocOption:" + String.valueOf(NewlandMe30Pos.this.pbocOptionNow) + "," + NewlandMe30PosLanguage.NEED_REVERSEL.toString());
              // The flag is written to the device before the host is asked to go online. If no
              // later step clears it, the next checkCard's doReversel reports a reversal for this
              // transaction.
              NewlandMe30Pos.this.needReversel();
            }
            NewlandMe30Pos.this.onRequestOnlineProcess(data);
          } else if (event.isFailed()) {
            System.out.println("isFailed---------------------");
            Exception e = event.getException();

            String errorMessage = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString();

            // Failure outcomes follow startPininput, except that a timeout ends the whole
            // transaction as TERMINATED.
            if (((e instanceof DeviceInvokeException)) && (e.getLocalizedMessage().contains("nativeCode:06")))
            {
              onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
            } else if ((e instanceof ProcessTimeoutException)) {
              NewlandMe30Pos.this.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
            } else {
              onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, errorMessage);
            }
          }
          else if (event.getException() != null) {
            if ((event.getException() instanceof ProcessTimeoutException)) {
              String pinInputFailed = NewlandMe30PosLanguage.ERR_PIN_INPUT_TIMEOUT.toString();
              onError(UMSSwipeBasic.ErrorCode.TIMEOUT, pinInputFailed);
            } else {
              String pinInputFailed = NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString();
              onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, pinInputFailed);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
        }
      }

      @Override
      @Deprecated
      public Handler getUIHandler()
      {
        return null;
      }
    });
  } catch (Exception e) {
    e.printStackTrace();
    onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
  }
}

  
  /**
   * On a new thread, adds, removes or clears AIDs given as hex. REMOVE_ALL ignores aid; the other
   * operations need it non-empty. An empty aid gives only INPUT_INVALID. A device failure gives
   * INPUT_INVALID followed by a false update result, and success gives true.
   */
  @Override
public void updateAID(final UMSSwipeBasic.Operation operation, final String aid)
{
  new Thread(new Runnable()
  {
    @Override
    public void run() { try {
        if ((!checkBTState())) {
          onNoDeviceDetected();
          return;
      }
        EmvModule emv = (EmvModule)device.getStandardModule(ModuleType.COMMON_EMV);

        if (!UMSSwipeBasic.Operation.REMOVE_ALL.equals(operation)) {
          if ((aid == null) || ("".equals(aid))) {
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_AID_INPUT_EMPTY.toString());
            return;
          }
        }
        switch (operation) {
        case REMOVE_ALL:
          emv.clearAllAID();
          break;
        case REMOVE:
          emv.deleteAID(ISOUtils.hex2byte(aid));
          break;
        case ADD:
          emv.addAID(ISOUtils.hex2byte(aid));
          break;
        default:
          break;
        }
      }
      catch (Exception e)
      {
        onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_AID_UPDATE.toString());
        onReturnUpdateAIDResult(false);
        return;
      }onReturnUpdateAIDResult(true);
    }
  }).start();
}

    /**
     * On a new thread, adds, removes or clears CA public keys. For ADD, the rid text is a hex TLV
     * package; the RID, key index, hash and key algorithms, modulus, exponent, checksum and expiry
     * are taken from it by tag and stored under the RID. An empty rid gives only INPUT_INVALID. A
     * missing value or bad hex throws, giving a false result followed by INPUT_INVALID.
     */
    @Override
public void updateRID(final UMSSwipeBasic.Operation operation, final String rid)
    {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (!checkBTState()) {
              onNoDeviceDetected();
              return;
            }
            EmvModule emv = (EmvModule)device.getStandardModule(ModuleType.COMMON_EMV);

            if (!UMSSwipeBasic.Operation.REMOVE_ALL.equals(operation)) {
              if ((rid == null) || ("".equals(rid))) {
                onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_RID_INPUT_EMPTY.toString());
                return;
              }
            }
            switch (operation) {
            case REMOVE_ALL:
              emv.clearAllCAPublicKey(null);
              break;
            case REMOVE:
              emv.delRid(ISOUtils.hex2byte(rid));
              break;
            case ADD:
              TLVPackage tlvTags = ISOUtils.newTlvPackage();
              tlvTags.unpack(ISOUtils.hex2byte(rid));

              byte[] rid_byte = tlvTags.getValue(40710);
              byte[] index_byte = tlvTags.getValue(40738);

              int index = ISOUtils.bytesToInt(index_byte, 0, index_byte.length, true);

              // The algorithm values are read as the hex of their bytes parsed as a decimal
              // number: a single byte 01 gives "01" and so 1, while a byte 0A would throw.
              int hashAlgorithm = Integer.valueOf(ISOUtils.hexString(tlvTags
                .getValue(57094)))
                .intValue();

              int keyAlgorithm = Integer.valueOf(ISOUtils.hexString(tlvTags
                .getValue(57095)))
                .intValue();

              byte[] modulus = tlvTags.getValue(57090);

              byte[] exponent = tlvTags.getValue(57092);

              byte[] checksum = tlvTags.getValue(57091);

              // The expiry text is built with the platform default charset.
              String expiry = new String(tlvTags.getValue(57093));

              CAPublicKey caPublicKey = new CAPublicKey(index, hashAlgorithm, keyAlgorithm, modulus, exponent, checksum, expiry);

              emv.addCAPublicKey(rid_byte, caPublicKey);
              break;
            default:
              break;
            }

            onReturnUpdateRIDResult(true);
          } catch (Exception e) {
            onReturnUpdateRIDResult(false);
            e.printStackTrace();
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_RID_UPDATE.toString());
          }
        }
      }).start();
    }

    /**
     * On a new thread, feeds the host's answer back into the running contact-chip EMV flow. A
     * non-empty response code other than "00" clears the reversal flag. Options that already
     * finished EMV during PIN entry only finish it again. All other options get a second issuance
     * built from the response code, IC data, authorisation code and KSN. If the controller call
     * throws, a TIMEOUT error is sent, any pending reversal is reported and EMV is cancelled.
     */
    @Override
    public void sendOnlineProcessResult(final Hashtable<String, String> resultData)
    {
      new Thread(new Runnable() {
        @Override
        public void run() {
          NewlandMe30Pos.logger.debug("------>sendOnlineProcessResult");
          try {
            if (!checkBTState()) {
              onNoDeviceDetected();
              return;
            }
            SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
            String respCode = resultData.get(NewlandMe30Pos.OnlineProcessKey.respCode.toString());

            // A "00" or missing code leaves the flag armed here; onEmvFinished clears it later
            // when the card accepts.
            if ((respCode != null) && (!"".equals(respCode)) && (!"00".equals(respCode)))
            {
              noNeedReversel();
            }

            // Cancel, inquiry, refund and authorisation-completion options already ended EMV during
            // PIN entry, so no second issuance is sent for them.
            if ((pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)) || (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_INQUIRY)) || (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)) || (UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)))
            {
              controller.finishEmv();
              return;
            }

            try {
              String icData = getString(resultData.get(NewlandMe30Pos.OnlineProcessKey.icData.toString()));

              String authCode_str = getString(resultData.get(NewlandMe30Pos.OnlineProcessKey.authCode.toString()));

              secondIssuanceRequest.setAuthorisationResponseCode(respCode);

              secondIssuanceRequest.setEnIC55(ISOUtils.hex2byte(icData));
              // The authorisation code is passed on only when it is exactly six characters; the
              // literal text "null" is skipped as well.
              if ((authCode_str != null) && (!"".equals(authCode_str)) && (!"null".equals(authCode_str)) && (authCode_str.length() == 6))
              {
                secondIssuanceRequest.setAuthorisationCode(authCode_str.getBytes());
              }
              String pbocKsn = getString(resultData.get(NewlandMe30Pos.OnlineProcessKey.pbocKsn.toString()));
              // The 16 hex characters of pbocKsn become eight bytes copied into the front of a
              // ten-byte array, leaving the last two bytes zero. An empty value leaves all ten
              // bytes zero, and fewer than 16 characters makes the copy throw.
              byte[] ksn = new byte[10];
              if (!pbocKsn.equals("")) {
                System.arraycopy(ISOUtils.hex2byte(pbocKsn), 0, ksn, 0, 8);
              }
              secondIssuanceRequest.setPbocKsn(ksn);
            }
            catch (Exception e) {
              // A failure while filling the request is reported, but the partly filled request is
              // still sent to the controller below.
              e.printStackTrace();
              onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString() + e.getLocalizedMessage());
            }

             logger.debug(NewlandMe30PosLanguage.RE_AUTHORIZATION_DATA_COLON.toString() + secondIssuanceRequest.toString());

            controller.secondIssuance(secondIssuanceRequest);
          }
          catch (Exception e) {
            e.printStackTrace();

            String rspInfo = NewlandMe30PosLanguage.RE_AUTHORIZATION_ERROR.toString() + "!(" + e.getLocalizedMessage() + ")";
            onError(UMSSwipeBasic.ErrorCode.TIMEOUT, rspInfo);
            try {
              if (!isReversel) {
                isReversel = doReverselAfterFailure();
              }
              controller.cancelEmv();
            } catch (Exception e1) {
              e1.printStackTrace();
              onError(UMSSwipeBasic.ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString() + e1.getLocalizedMessage());
            }
          }
        }
      }).start();
    }

    byte[] tagsToBytes(Set<Integer> tags) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (Integer tag : tags) {

        byte[] tagbyte = ISOUtils.intToBytes(tag.intValue(), true);
        try
        {
          byteArrayOutputStream.write(tagbyte);
        } catch (IOException e) {
          throw new DeviceRTException(-100, "init trans context required tag failed!");
        }
      }
      return byteArrayOutputStream.toByteArray();
    }

    /**
     * Runs on the caller's thread. The SDK card type is kept for the power-off and APDU calls, but
     * powerOn receives the ordinal of the interface's enum, so the order of that enum matters.
     * Success reports "FF" in the KSN slot and the ATR as hex, with the length of that hex text.
     * Any failure reports false with empty values.
     */
    @Override
    public void powerOnIcc(UMSSwipeBasic.ICCardType cardType)
    {
    this.icCardType = getSDKICCardType(cardType);
    
    try {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);
      byte[] respData = iccardModule.powerOn(ICCardSlot.IC1,  cardType
        .ordinal());
      String atr = bytes2HexString(respData);
      onReturnPowerOnIccResult(true, "FF", atr, atr.length());
    } catch (Exception e) {
      e.printStackTrace();
      onReturnPowerOnIccResult(false, "", "", 0);
    }
  }

    /**
     * Maps by matching constant names; any type not listed returns null.
     */
    private com.newland.mtype.module.common.iccard.ICCardType getSDKICCardType(UMSSwipeBasic.ICCardType cardType) {
		if( cardType == UMSSwipeBasic.ICCardType.AT24CXX){
			return com.newland.mtype.module.common.iccard.ICCardType.AT24CXX;
		}else if( cardType == UMSSwipeBasic.ICCardType.AT88SC102){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC102;
		}else if( cardType == UMSSwipeBasic.ICCardType.AT88SC1604){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC1604;
		}else if( cardType == UMSSwipeBasic.ICCardType.AT88SC1608){
			return com.newland.mtype.module.common.iccard.ICCardType.AT88SC1608;
		}else if( cardType == UMSSwipeBasic.ICCardType.CPUCARD){
			return com.newland.mtype.module.common.iccard.ICCardType.CPUCARD;
		}else if( cardType == UMSSwipeBasic.ICCardType.SLE44X2){
			return com.newland.mtype.module.common.iccard.ICCardType.SLE44X2;
		}else if( cardType == UMSSwipeBasic.ICCardType.SLE44X8){
			return com.newland.mtype.module.common.iccard.ICCardType.SLE44X8;
		}
		return null;
	}

	@Override
    public void powerOffIcc()
    {
    try
    {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);

      // Uses the type kept by powerOnIcc, which is null if powerOnIcc was never called or its type
      // had no mapping.
      iccardModule.powerOff(ICCardSlot.IC1, this.icCardType);
      onReturnPowerOffIccResult(true);
    } catch (Exception e) {
      e.printStackTrace();
      onReturnPowerOffIccResult(false);
    }
  }

    
  @Override
public void sendApdu(String apdu, int secTime)
  {
    // Sends a hex APDU to slot IC1 on the caller's thread with the fixed 60-second timeout. The
    // response comes back as hex with the length of its text, or as false with empty text on any
    // failure.
    try
    {
    if (!checkBTState()) {
      onNoDeviceDetected();
      return;
    }
    logger.debug("sendApdu");
    ICCardModule iccardModule = (ICCardModule)device.getStandardModule(ModuleType.COMMON_ICCARD);
    byte[] respData = iccardModule.call(ICCardSlot.IC1, this.icCardType, ISOUtils.hex2byte(apdu), TIMEOUT.intValue(), TimeUnit.SECONDS);

    String response = bytes2HexString(respData);
    onReturnApduResult(true, response, response.length());
  } catch (Exception e) {
    e.printStackTrace();
    onReturnApduResult(false, "", 0);
  }
}

    
  @Override
public void confirmTransaction()
  {
    try
    {
      if (!checkBTState()) {
        onNoDeviceDetected();
        return;
      }
      // Writes the same reversal flag and count values as noNeedReversel, clearing any pending
      // reversal; no callback follows.
      setStringParams(40706, "0");
      setStringParams(40708, "0");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

    /**
     * On a new thread, prints a text script. After checking the printer bit of the device state
     * and the printer's status, the script is split at each "\n". "*pause" lines flush the text
     * buffer and wait; "*image" lines flush it and print a decoded bitmap. Other lines collect in
     * the buffer, which is sent whenever adding the next line would reach MAX_LEN GBK bytes. A
     * final status read decides the reported result, and any non-normal print result stops the run
     * with NO_PAPER or FAIL.
     */
    @Override
    public void printInfo(final int printTime, final String info) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                PrinterStatus printerStatus = PrinterStatus.BUSY;
                try {
                    if (!checkBTState() || device == null) {

                        onNoDeviceDetected();
                        return;
                    }

                    // 判断是否支持当前功能
                    SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                    deviceInfo = securityModule.getDeviceInfo();
                    // isSupport(7, ...) tests bit 1 of the device state; a device without that bit
                    // gets NOT_SUPPORTED and nothing is printed.
                    boolean support = isSupport(7, deviceInfo.getDeviceState());
                    if (!support) {

                        onReturnPrintInfoResult(PrintInfoResult.NOT_SUPPORTED);
                        return;
                    }

                    Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
                    printer.init();
                    printerStatus = printer.getStatus();

                    String strPrintData = info;
                    StringBuffer sb = new StringBuffer();
                    LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);

                    switch (printerStatus) {
                        case NORMAL:
                            // The loop runs while unread script or buffered text remains; every
                            // branch either shortens strPrintData, empties the buffer or returns.
                            while (strPrintData.length() > 0 || sb.toString().length() > 0) {

                                PrintInfoResult printInfoResult = null;
                                String cmd = "";
                                // 查找换行标记上的数据
                                int dataLen = strPrintData.length();
                                int nextLineIndex = strPrintData.indexOf("\n");
                                logger.debug("打印数据长度：" + dataLen + "回车位置：" + nextLineIndex);
                                if (nextLineIndex != -1) {
                                    // cmd keeps its trailing newline, so buffered lines stay on
                                    // separate lines when they are printed together.
                                    cmd = strPrintData.substring(0, nextLineIndex + 1);
                                    logger.debug("打印指令：" + cmd);
                                    strPrintData = strPrintData.substring(nextLineIndex + 1);
                                } else {
                                    try {
                                        // Reached for the text after the last newline: buffered
                                        // lines are printed first, then the remainder is printed
                                        // in one piece or in pages.
                                        if (sb.toString().length() > 0) {
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (printerResult != PrinterResult.NORMAL) {
                                                if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                                } else {
                                                    printInfoResult = PrintInfoResult.FAIL;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                                }
                                                onReturnPrintInfoResult(printInfoResult);
                                                return;
                                            }
                                            sb = new StringBuffer();
                                        }
                                        // Example: 700 ASCII characters are 700 GBK bytes, so 500
                                        // characters go out now and the loop returns for the other
                                        // 200, which take the else branch. The page is cut by
                                        // character count, not by bytes.
                                        if (strPrintData.getBytes("GBK").length > MAX_LEN) {
                                            int strLen = strPrintData.length();
                                            int pageLen = Math.min(MAX_LEN, strLen);
                                            String page = strPrintData.substring(0, pageLen);
                                            strPrintData = strPrintData.substring(pageLen);
                                            sb.append(page);
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (printerResult != PrinterResult.NORMAL) {
                                                if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                                } else {
                                                    printInfoResult = PrintInfoResult.FAIL;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                                }
                                                onReturnPrintInfoResult(printInfoResult);
                                                return;
                                            }
                                            sb = new StringBuffer();
                                        } else {
                                            sb.append(strPrintData);
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (printerResult != PrinterResult.NORMAL) {

                                                if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                                } else {
                                                    printInfoResult = PrintInfoResult.FAIL;
                                                    lcd.clearScreen();
                                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                                }
                                                onReturnPrintInfoResult(printInfoResult);
                                                return;
                                            }
                                            sb = new StringBuffer();
                                            strPrintData = "";
                                        }
                                    } catch (Exception e) {
                                        lcd.clearScreen();
                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                        e.printStackTrace();
                                        onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                        return;
                                    }
                                    continue;
                                }

                                // Example: for "*pause 5\n", the buffered text is printed first.
                                // The characters between "*pause" and the final newline, " 5", are
                                // stripped of spaces, and the print waits 5 seconds. A value that
                                // does not parse waits 3 seconds.
                                int foundPause = cmd.indexOf("*pause");
                                if (foundPause != -1) {
                                    try {
                                        logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                        PrinterResult printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                        printInfoResult = PrintInfoResult.OK;
                                        if (printerResult != PrinterResult.NORMAL) {
                                            if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                printInfoResult = PrintInfoResult.NO_PAPER;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                            } else {
                                                printInfoResult = PrintInfoResult.FAIL;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                            }
                                            onReturnPrintInfoResult(printInfoResult);
                                            return;
                                        }
                                        System.out.println("------------------------打印结果：" + printerResult);
                                        sb = new StringBuffer();
                                    } catch (Exception e) {
                                        lcd.clearScreen();
                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                        e.printStackTrace();
                                        onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                        return;
                                    }
                                    String pauseTime = cmd.substring(foundPause + "*pause".length(), cmd.length() - 1).replaceAll(" ", "");// 截取暂停时间
                                    System.out.println(cmd + "《《《《《暂停时间：" + pauseTime);
                                    printPause(pauseTime);
                                    continue;
                                }

                                // 判断换行标记前是否有需要打印的图片标记 图片标记检测
                                int imageSign = cmd.indexOf("*image");
                                logger.debug("<<是否是图片" + imageSign);
                                if (imageSign != -1) {

                                    int wide;
                                    int hight;
                                    try {
                                        cmd = cmd.substring(imageSign);
                                        String part = cmd.substring(9, cmd.indexOf(" ", 9));
                                        wide = Integer.valueOf(part.substring(0, part.indexOf("*")));
                                        hight = Integer.valueOf(part.substring(part.indexOf("*") + 1, part.length()));
                                    } catch (Exception e) {
                                        lcd.clearScreen();
                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                        e.printStackTrace();
                                        onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                        return;
                                    }
                                    int dataSign = cmd.indexOf("data:");
                                    if (dataSign != -1) {

                                        try {
                                            // 数据头不完整时在此抛出异常
                                            cmd.substring(dataSign + "data:".length(), dataSign + 12);

                                            PrinterResult printerResult = PrinterResult.NORMAL;

                                            // Buffered text is printed before the image, so the
                                            // output keeps the script's order.
                                            printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;

                                            // 打印图片
                                            if (printerResult == PrinterResult.NORMAL) {

                                                StringBuffer imageBytesToBuPrint  = new StringBuffer();

                                                // The base64 payload starts at dataSign + 12.
                                                // nextLineIndex was measured on the line before cmd
                                                // was cut at imageSign, so the end index is shifted
                                                // by imageSign.
                                                String encodeStr = cmd.substring(dataSign + 12, nextLineIndex - imageSign);
                                                // The command text up to the end of the
                                                // twelve-character header is sent as its own print
                                                // line, ahead of the raster rows.
                                                String lessData = cmd.substring(0, dataSign + 12);

                                                byte[] bytes = Base64.decode(encodeStr, Base64.NO_WRAP);
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                //图片缩放
                                                Bitmap bitmapScale = reSizeBitmap(bitmap, wide, hight);

                                                // Rows are packed one bit per pixel and sent in
                                                // groups sized by calMaxH. Example: a 384-pixel
                                                // width needs 48 bytes per row, so 800/48 = 16 rows
                                                // go per send. 120 rows then take seven groups of 16
                                                // and one of 8, each ending with a newline byte.
                                                byte[][] mapArray = bitmap2bytes(bitmapScale);
                                                int w = bitmapScale.getWidth();
                                                int maxh = calMaxH(w);  // 每次传输的图片行数

                                                printerResult = printer.print(imageBytesToBuPrint.toString(), TIMEOUT, TimeUnit.SECONDS);
                                                printInfoResult = PrintInfoResult.OK;

                                                if (printerResult == PrinterResult.NORMAL) {

                                                    // 分割字节后打印   start
                                                    printerResult = printer.print(new StringBuffer().append(lessData + "\n").toString(), TIMEOUT, TimeUnit.SECONDS);

                                                    if (printerResult == PrinterResult.NORMAL) {

                                                        sb = new StringBuffer();
                                                        for (int i = 0; i < mapArray.length; i += maxh) {

                                                            int maxBytesToSend = Math.min(maxh, mapArray.length - i);
                                                            byte[] bytesToSend = new byte[0];

                                                            // 拼接一次要传输的字节数组
                                                            for (int j = i; j < i + maxBytesToSend; j++) {

                                                                bytesToSend = ISOUtils.concat(bytesToSend, mapArray[j]);

                                                            }
                                                            // 打印一次
                                                            bytesToSend = ISOUtils.concat(bytesToSend, "\n".getBytes());

                                                            // The printer status is read before every group, so
                                                            // running out of paper mid-image stops with NO_PAPER
                                                            // before the next send.
                                                            printerStatus = printer.getStatus();
                                                            if (printerStatus == PrinterStatus.OUTOF_PAPER) {
                                                                onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
                                                                return;
                                                            }
                                                            printerResult = printer.printBytes(bytesToSend, TIMEOUT, TimeUnit.SECONDS);
                                                            if (printerResult != PrinterResult.NORMAL) {
                                                                onReturnPrintInfoResult(printerResult == PrinterResult.OUTOF_PAPER ? PrintInfoResult.NO_PAPER : PrintInfoResult.FAIL);
                                                                return;
                                                            }
                                                            sb = new StringBuffer();
                                                        }
                                                    } else if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                        printInfoResult = PrintInfoResult.NO_PAPER;
                                                        lcd.clearScreen();
                                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                                        onReturnPrintInfoResult(printInfoResult);
                                                        return;
                                                    } else {
                                                        printInfoResult = PrintInfoResult.FAIL;
                                                        lcd.clearScreen();
                                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                                        onReturnPrintInfoResult(printInfoResult);
                                                        return;
                                                    }
                                                    // 分割字节后打印   end
                                                } else if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                                    onReturnPrintInfoResult(printInfoResult);
                                                    return;
                                                } else {
                                                    printInfoResult = PrintInfoResult.FAIL;
                                                    onReturnPrintInfoResult(printInfoResult);
                                                    return;
                                                }
                                            } else if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                printInfoResult = PrintInfoResult.NO_PAPER;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                                onReturnPrintInfoResult(printInfoResult);
                                                return;
                                            } else {
                                                printInfoResult = PrintInfoResult.FAIL;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                                onReturnPrintInfoResult(printInfoResult);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            lcd.clearScreen();
                                            lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON.toString() + printerStatus.toString(), 3);
                                            e.printStackTrace();
                                            onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                            return;
                                        }
                                        continue;
                                    }
                                }

                                try {
                                    // Example: with 480 GBK bytes buffered, a 30-byte line makes
                                    // 510, so the buffer is printed and the line starts a new
                                    // buffer; a 19-byte line makes 499 and is appended. A single
                                    // line of 500 bytes or more is buffered on its own after an
                                    // empty print, and is sent at the next flush.
                                    int bTotal = sb.toString().getBytes("GBK").length + cmd.getBytes("GBK").length;

                                    if (bTotal < MAX_LEN) {

                                        sb.append(cmd);

                                    } else {
                                        //打印
                                        logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                        PrinterResult printerResult = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                        printInfoResult = PrintInfoResult.OK;
                                        if (printerResult != PrinterResult.NORMAL) {
                                            if (printerResult == PrinterResult.OUTOF_PAPER) {
                                                printInfoResult = PrintInfoResult.NO_PAPER;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                            } else {
                                                printInfoResult = PrintInfoResult.FAIL;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON.toString() + printerResult.toString(), 3);
                                            }
                                            onReturnPrintInfoResult(printInfoResult);
                                            return;
                                        }
                                        sb = new StringBuffer();
                                        sb.append(cmd);
                                    }
                                } catch (Exception e) {
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                    e.printStackTrace();
                                    onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                    return;
                                }

                            }
                            // After all the input is sent, the status is read once more so the
                            // final callback shows the printer's state at the end. Any status
                            // other than NORMAL or OUTOF_PAPER reports FAIL.
                            printerStatus = printer.getStatus();
                            PrintInfoResult printInfoResult = null;
                            switch (printerStatus) {
                                case NORMAL:
                                    printInfoResult = PrintInfoResult.OK;
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.PRINT_SUCC.toString(), 3);
                                    // The callback waits the same three seconds that the success
                                    // text is shown.
                                    Thread.sleep(3000);
                                    break;
                                case OUTOF_PAPER:
                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                    break;
                                default:
                                    printInfoResult = PrintInfoResult.FAIL;
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_OTHER.toString(), 3);
                                    break;
                            }
                            logger.debug("《《《打印结束！");
                            onReturnPrintInfoResult(printInfoResult);

                            break;
                        // Status checks before anything is sent: no paper reports NO_PAPER, and
                        // any other non-normal status reports FAIL.
                        case OUTOF_PAPER:
                            lcd.clearScreen();
                            lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                            onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
                            return;
                        default:
                            lcd.clearScreen();
                            lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_OTHER.toString(), 3);
                            onReturnPrintInfoResult(PrintInfoResult.FAIL);
                            return;
                    }
                } catch (Exception e) {
                    // Outer failure path, also reached when a module lookup or printPause fails.
                    // The LCD message is attempted but its own failure is ignored, and FAIL is
                    // always reported.
                    try {
                        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
                        lcd.clearScreen();
                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }
                    e.printStackTrace();
                    onReturnPrintInfoResult(PrintInfoResult.FAIL);
                }
            }
        });

        thread.start();

    }

	/**
	 * Keys of the online-process and transaction tables. Each constant's name, given by toString,
	 * is the key text, for example "pbocKsn".
	 */
	public enum OnlineProcessKey {
		/**
		 * 卡序列号
		 */
		cardSeqNum,
		/**
		 * 主账号
		 */
		PAN,
		/**
		 * 55域有效数据的KSN
		 */
		pbocKsn,
		/**
		 * 55域数据
		 */
		icData,
		/**
		 * 二磁道KSN
		 */
		trackKsn,
		/**
		 * 二磁道有限数据
		 */
		encTrack2Ex,
		/**
		 * 密码KSN
		 */
		pinKsn,
		/**
		 * 密文密码
		 */
		encPIN,
		/**
		 * 应答码
		 */
		respCode,
		/**
		 * 授权码
		 */
		authCode,
		/**
		 * 订单号
		 */
		orderId,
		/**
		 * 脚本
		 */
		scriptData,
		tcData,
		reversalData,
		tusn,
		SN
	}

	/**
	 * 刷卡结果返回
	 *
	 */
	public enum CheckCardResultKey {
		/**
		 * Each value equals its constant's name, so getValue and toString give the same key text;
		 * this class uses both forms.
		 */
		trackKsn("trackKsn"),// 刷卡：磁道数据有效数据KSN
		maskedPAN("maskedPAN"),// 刷卡：PAN码
		cardholderName("cardholderName"),// 刷卡：持卡人姓名
		expiryDate("expiryDate"),// 刷卡：卡片有限期
		serviceCode("serviceCode"),// 刷卡：服务代码
		encTrack2Ex("encTrack2Ex"),// 刷卡：磁道二有限数据
		deviceId("deviceId"),// 刷卡：设备ID
		// 刷卡：往RSA管理平台请求密文RSA加密后的磁道数据
		encTrack2RSA("encTrack2RSA"),
		authData("authData");// 刷卡： 返回电签认证信息

		private String value;

		private CheckCardResultKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}


	/**
	 * Shows the printing notice on the LCD and waits the given number of seconds (3 if not a number).
	 * @param second
	 */
	private void printPause(String second) {
		int pauseTime = 0;

		try {
			// Text that is not a whole number falls back to 3 seconds.
			pauseTime = Integer.valueOf(second);
		} catch (Exception e) {
			e.printStackTrace();
			pauseTime = 3;
		}


		// The LCD is looked up outside the try, so a missing device throws to printInfo's outer
		// handler, which reports FAIL.
		LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
		try {
			lcd.clearScreen();
			lcd.drawWithinTime(NewlandMe30PosLanguage.PRINTING.toString(), pauseTime);
			// A negative number parses, but Thread.sleep then throws IllegalArgumentException,
			// which is caught here and ends the pause at once.
			Thread.sleep(pauseTime * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a pool thread, streams the image to the device manager in 1024-byte pieces. The first
	 * full piece is sent as START and every later piece as UPDATING. A last short piece is copied
	 * to its exact length, and an END command decides FINISHED or FAILED. Progress is reported
	 * after each piece as a float percentage string. A firmware shorter than 1024 bytes goes as a
	 * single START piece.
	 */
	@Override
	public void upgradeFirmware(final byte[] firmware) {
		executorService.execute(new Runnable() {

			public void run() {
				DeviceManager deviceManager = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);

				byte[] datas = new byte[1024];
				ByteArrayInputStream bais = null;
				bais = new ByteArrayInputStream(firmware);

				int len = 0, count = 0, totalLength = firmware.length;
				UpdateAppState state = UpdateAppState.START;

				// 首先通知STARTING
				UMSSwipeBasic.UpgradeFirmwareInfo info = UMSSwipeBasic.UpgradeFirmwareInfo.STARTING;
				onReturnUpgradeFirmwareProgress(info, "0");

				// 升级中LOADING
				info = UMSSwipeBasic.UpgradeFirmwareInfo.LOADING;

				boolean isFirstCmd = true;

				try {
					while ((len = bais.read(datas)) != -1) {
						if (isFirstCmd) {
							state = UpdateAppState.START;
						} else {
							state = UpdateAppState.UPDATING;
						}
						if (len == 1024) {
							deviceManager.UpdateAppOrFirmware(state, datas);
							isFirstCmd = false;
							count = count + len;
						} else {
							byte[] updateDatas = new byte[len];
							System.arraycopy(datas, 0, updateDatas, 0, updateDatas.length);

							deviceManager.UpdateAppOrFirmware(state, updateDatas);
							count = count + len;
						}

						// Example: after 1024 of 4096 bytes the text is "25.0"; after the last
						// piece it is "100.0", followed by "100" on success.
						String percent = String.valueOf(((float) count / totalLength) * 100);

						onReturnUpgradeFirmwareProgress(info, percent);

					}

					// 判断是否升级成功
					// 发送升级结束指令
					UpdateAppRespCode updateAppResp = deviceManager.UpdateAppOrFirmware(UpdateAppState.END, null)
							.getCode();
					if (updateAppResp == UpdateAppRespCode.SUCCESS) {
						// 成功FINISHED
						info = UMSSwipeBasic.UpgradeFirmwareInfo.FINISHED;
						onReturnUpgradeFirmwareProgress(info, "100");
					} else {
						// 升级失败
						info = UMSSwipeBasic.UpgradeFirmwareInfo.FAILED;
						String value = NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL.toString();
						onReturnUpgradeFirmwareProgress(info, value);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 升级失败FAILED
					info = UMSSwipeBasic.UpgradeFirmwareInfo.FAILED;
					onReturnUpgradeFirmwareProgress(info, NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL.toString());
				}
			}
		});

	}

	@Override
	public void confirmOfflineTransaction(final String transactionId) {
		// Runs on the caller's thread and passes the id to the offline storage manager for the
		// current device; a failure becomes an UNKNOWN error carrying the exception's message.
		try {
			OffLineStorageManager.getInstance(device).comfirmOffline(transactionId);
		} catch (Exception e) {
			e.printStackTrace();
			onError(UMSSwipeBasic.ErrorCode.UNKNOWN, e.getMessage());
		}
	}

	@Override
	public void getOfflineTransactionInfo(final String transactionId) {
		// Looks up one stored offline record on a pool thread; a failure becomes COMM_ERROR
		// carrying the exception's message.
		executorService.execute(new Runnable() {

			public void run() {
				Hashtable<String, String> data = new Hashtable<String, String>();
				try {
					data = OffLineStorageManager.getInstance(device).getOfflineData(transactionId);
					onReturnGetOfflineTransactionInfoResult(data);
				} catch (Exception e) {
					e.printStackTrace();
					onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, e.getMessage());
				}
			}
		});
	}

	@Override
	public void getOfflineTransactions(final boolean details) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Always reports the full count, but includes the records only when details is
				// true. A failure reports zero with an empty list and no error.
				try {
					ArrayList<Hashtable<String, String>> arrayList = OffLineStorageManager.getInstance(device)
							.getOfflineDataCount();
					int totalCount = arrayList.size();

					if (details) {
						onReturnGetOfflineTransactionsResult(totalCount, arrayList);
					} else {
						onReturnGetOfflineTransactionsResult(totalCount, new ArrayList<Hashtable<String, String>>());
					}
				} catch (Exception e) {
					onReturnGetOfflineTransactionsResult(0, new ArrayList<Hashtable<String, String>>());
					e.printStackTrace();
				}

			}
		}).start();

	}

	@Override
	public void confirmAllOfflineTransactions() {
		// Confirms all stored records at once by re-initialising the offline file for the current
		// device, on the caller's thread.
		try {
			OffLineStorageManager.getInstance(device).initOfflineFile();
		} catch (Exception e) {
			e.printStackTrace();
			onError(UMSSwipeBasic.ErrorCode.UNKNOWN, e.getMessage());
		}
	}


	/** calculate the offset of a pixel at byte */
	private int calXoffset(int x) {
		// Bit position of pixel x inside its byte, with the leftmost pixel in the high bit: x = 0
		// gives 7, x = 7 gives 0, and x = 9 gives 6.
		return 7 - (x % 8);
	}

	/** calculate the maxHeight for the 800 bytes */
	private int calMaxH(int width) {
		// Number of rows that fit in 800 bytes at one bit per pixel, with each row rounded up to
		// whole bytes: width 384 gives 48 bytes and 16 rows, and width 385 gives 49 bytes and
		// still 16 rows.
		int height = 800;
		int w = 0;
		if (width % 8 == 0) {
			w = width / 8;
		} else {
			w = width / 8 + 1;
		}
		return height / w;
	}

	/** Resize to fit the width of the printing paper */
	private Bitmap reSizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		// Scales to exactly the requested width and height, so the aspect ratio is not kept;
		// filtering is on.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/** change the Bitmap to bytes */
	private byte[][] bitmap2bytes(Bitmap bitmap) {
		// Packs the bitmap into rows of bits, one byte per eight pixels, with each row rounded up.
		// A pixel prints when its RGB is anything other than pure white. Alpha is masked off, so a
		// fully transparent black pixel still prints. Example: in a 10-pixel-wide image each row
		// is 2 bytes, and a dark pixel at x = 9 sets 0x40 in the second byte.
		byte[][] data16 = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int h = 0;
		int w = 0;
		if (width % 8 == 0) {
			w = width / 8;
		} else {
			w = width / 8 + 1;
		}
		h = height;

		int bitmapPixel;

		data16 = new byte[h][w];
		int Xoff = 0;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				bitmapPixel = bitmap.getPixel(j, i);
				bitmapPixel = bitmapPixel & (0x00FFFFFF);
				// if pixel is not white, it need to print(1)
				if (bitmapPixel != 0x00FFFFFF) {
					Xoff = calXoffset(j);
					data16[i][j / 8] = (byte) (data16[i][j / 8] | (0x01 << Xoff));
					data16[i][j / 8] = (byte) (data16[i][j / 8] & 0xFF);
				}
			}
		}

		return data16;
	}

	/**
	 * byte数组转十六进制String
	 */
	private String bytes2HexString(byte[] b) {

		// Null becomes an empty string, so callers can hex-encode optional EMV fields without
		// checking them first.
		if (b == null) {
			return "";
		} else {

			return ISOUtils.hexString(b);
		}
	}

	/**
	 * 十六进制String转byte数组
	 */
	private byte[] hexString2Bytes(String hex) {
		if (hex == null) {

			return new byte[0];
		} else {

			return ISOUtils.hex2byte(hex);
		}
	}

	public byte[] getLastTransactionInfo(InfoType type) {
		// 取上笔交易附加信息
		EmvModule emv = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
		return emv.getLastTransactionInfo(type);
	}

	private void initDeviceInfo() {
		deviceInfo = ((SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY)).getDeviceInfo();
	}

	private List<byte[]> dealEncriptData(byte[] datas) {
		// Splits length-prefixed segments, each a one-byte length followed by that many bytes.
		// Example: 02 AA BB 01 CC gives [AA BB] and [CC]. If a length runs past the end,
		// getSubBytes adds null for that segment and the loop ends. Null input gives an empty
		// list.
		List<byte[]> list = new ArrayList<byte[]>();

		if (datas == null) {

			return list;
		}

		try {
			int index = 0;
			int len = datas.length;
			while (index < len) {

				// 1、取分卡数据的长度
				int length = ISOUtils.bytesToInt(new byte[] { datas[index++] }, 0, 1, true);
				list.add(getSubBytes(datas, index, length));
				index += length;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private byte[] getSubBytes(byte[] datas, int start, int length) {
		// Returns null rather than throwing when the requested range does not fit.
		if (datas == null || datas.length < start + length) {
			return null;
		} else {
			byte[] result = new byte[length];
			System.arraycopy(datas, start, result, 0, length);
			return result;
		}
	}

	// Device parameter keys used here: 40706 reversal flag, 40707 order id, 40708 reversal count.

	private void setStringParams(int iKey, String value) {
		// Stores one value on the device as GBK bytes under a TLV key. A negative key or a null
		// value is skipped silently, and any device failure other than an encoding error is thrown
		// to the caller.
		TLVPackage tlvp = ISOUtils.newTlvPackage();

		if (iKey < 0 || value == null) {

			return;
		}

		try {
			tlvp.append(iKey, value.getBytes("GBK"));
			device.setDeviceParams(tlvp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private String getStringParams(int iKey) {
		// Reads a TLV value back from the device as GBK text; an absent value gives an empty
		// string.
		String sReturn = "";

		try {
			logger.debug("getStringParams getDeviceParams 正在获取设备参数 ————>");
			TLVPackage tlvp = device.getDeviceParams(iKey);
			logger.debug("getStringParams getDeviceParams 获取设备参数成功 ————>");

			byte[] data = tlvp.getValue(iKey);
			if (data == null) {
				logger.debug("getStringParams data=null ————>");
				return sReturn;
			}

			sReturn = new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return sReturn;
	}

	private void cancelCardRead(){
		((CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER)).cancelCardRead();
	}

	private void cancelPininput(){
		((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT)).cancelPinInput();
	}

	final void needReversel() {

		// Arms a reversal on the device with flag "1" and count "3"; the count is how many times
		// doReversel or doReverselAfterFailure may report it before they stop. Failures are only
		// printed.
		try {
				// 与后台约定需要做冲正
				setStringParams(40706, "1");
				setStringParams(40708, "3");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void noNeedReversel() {
		// 与后台约定当做完冲正后赋值FALSE
		setStringParams(40706, "0");
		setStringParams(40708, "0");
	}

	/**
	 * 冲正
	 * @return true if a reversal was reported
	 */
	private boolean doReversel() {

		// Example: flag "1" with count "3" writes "2" back and sends a PENDING_PROCESS card result
		// with the device ids. It then sends a TERMINATED result with the stored order id, the
		// reversal field and the first 16 hex characters of the KSN tag. With flag "0", or a count
		// of "0" or empty, nothing is sent and false is returned. A count that is not a number
		// throws to checkCard's handler.
		logger.debug("doReversel start ————>");

		// 取上次交易是否需要冲正
		String reverselFlag = null; // 是否有冲正标记
		String reverselCountString = null; // 冲正次数
		reverselFlag = getStringParams(40706);
		logger.debug("reverselFlag: " + reverselFlag + "————>");
		reverselCountString = getStringParams(40708);

		logger.debug("reverselCountString: " + reverselCountString + "————>");
		// The flag and count are sent to the delegate as display text before they are checked, on
		// every checkCard.
		onDisplayText( NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		if ("".equals(reverselCountString)) {
			reverselCountString = "0";
		}

		int count = Integer.valueOf(reverselCountString);

		// 如果需要冲正
		if ("1".equals(reverselFlag) && count > 0) {
			// -1
			--count;
			String countValue = String.valueOf(count);
			setStringParams(40708, countValue);


			Hashtable<String, String> reversalInfo = new Hashtable<String, String>();

			// 发送刷卡成功标志，告诉外部是冲正，走联机流程
			initDeviceInfo();
			reversalInfo.put(CheckCardResultKey.deviceId.toString(), deviceInfo.getCsn());
			// tusn is the device SN behind a fixed eight-character prefix, and SN carries the CSN;
			// each checkCard0 branch sends the same pair.
			reversalInfo.put(OnlineProcessKey.tusn.toString(), ("00000303" + deviceInfo.getSn()));
			reversalInfo.put(OnlineProcessKey.SN.toString(), deviceInfo.getCsn());

			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.PENDING_PROCESS, reversalInfo);

			// 其他解析上笔交易对应参数
			Hashtable<String, String> resultInfo = new Hashtable<String, String>();
			resultInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			byte[] value = getLastTransactionInfo(InfoType.LastReverselInfo);

			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(value);
			// 冲正域
			resultInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));

			resultInfo.put(OnlineProcessKey.pbocKsn.toString(),
					bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));

			// 通知结果
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, resultInfo);

			logger.debug("doReversel return true ————>");

			return true;
		} else {
			logger.debug("doReversel return false ————>");
			return false;
		}
	}

	private boolean doReverselAfterFailure() {

		// 取上次交易是否需要冲正
		String reverselFlag = null; // 是否有冲正标记
		String reverselCountString = null; // 冲正次数
		// Same countdown and TERMINATED report as doReversel, but without the PENDING_PROCESS card
		// result, because it runs inside a transaction that has already reported its card.
		reverselFlag = getStringParams(40706);
		reverselCountString = getStringParams(40708);

		onDisplayText( NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);

		if ("".equals(reverselCountString)) {
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);

		logger.debug("2308 reverselFlag:" + reverselFlag + "    reverselCountString:" + reverselCountString + "       count:" + count);
		// 如果需要冲正
		if ("1".equals(reverselFlag) && count > 0) {
			// -1
			--count;
			String countValue = String.valueOf(count);
			setStringParams(40708, countValue);

			Hashtable<String, String> resultInfo = new Hashtable<String, String>();

			resultInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			logger.debug("orderId:" + getStringParams(40707));
			byte[] value = getLastTransactionInfo(InfoType.LastReverselInfo);

			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(value);
			// 冲正域
			resultInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			logger.debug("reversalData:" + tlvp.getValue(0xDF78));
			resultInfo.put(OnlineProcessKey.pbocKsn.toString(),
					bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			logger.debug("pbocKsn:" + bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			// 通知结果
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, resultInfo);

			return true;
		} else {
			return false;
		}

	}

	/**
	 * @param type
	 * @return always an empty string
	 */
	private String convertTradeType(UMSSwipeBasic.TransactionType type) {
		String tradeType = "";

		switch (type) {
		default:
			break;
		}

		return tradeType;
	}

	private boolean checkBTState() {
		// Any state other than DISCONNECTED counts as usable.
		logger.debug("checkBTState :" + btstate.toString() + " ————>");

		return btstate.equals(TagConstent.BTDeviceInnerState.STATE_DISCONNECTED) ? false : true;
	}

	private boolean checkBatteryLevel() {
		// Example: "14" sets LOW and returns true, "12" sets CRITICALLY_LOW and returns false, and
		// "80" sets null and returns true. A null level is treated as "99", and text that does not
		// parse returns false with batteryStatus unchanged.
		boolean ret = false;

		try {
			if (batteryLevel == null) {
				batteryLevel = "99";
			}
			int level = Integer.valueOf(batteryLevel);

			if (level < 13) {
				batteryStatus = UMSSwipeBasic.BatteryStatus.CRITICALLY_LOW;
			} else if (level < 15) {
				ret = true;
				batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
			} else {
				ret = true;
				batteryStatus = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 判断硬件是否支持了此功能
	 * 
	 * @param i
	 *            功能对应的bit位置
	 * @param cardTypes
	 *            硬件支持标志，为null时抛出UnsupportedOperationException
	 * @return true-支持
	 */
	private boolean isSupport(int i, Integer cardTypes) {
		if (cardTypes == null) {
			throw new UnsupportedOperationException("hardware not support this method yet!");
		}
		// Example: state 0x09 is binary 00001001, so i = 8 tests bit 0 and gives true, i = 5 tests
		// bit 3 and gives true, and i = 7 tests bit 1 and gives false.
		return (cardTypes >> (8 - i) & 0x01) == 1;
	}

	private static String maskPan(String pan) {
		// Keeps the first six and last four characters when the text is longer than ten, and stars
		// the rest: "1234567890123456" becomes "123456******3456". Text of ten or fewer characters
		// is starred completely.
		if (pan == null) {
			return "";
		}
		int len = pan.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			boolean keep = len > 10 && (i < 6 || i >= len - 4);
			sb.append(keep ? pan.charAt(i) : '*');
		}
		return sb.toString();
	}

	private void startQpboc(UMSSwipeBasic.PbocOption pbocOption, BigDecimal amount, byte[] flowbcd, String orderId,
							String identifier) {
		// 参数
		int innerProcessingCode = 0x0B;
		boolean isOnline = false;
		try {
			logger.debug("startQpboc");
			QPBOCModule qPbocModule = (QPBOCModule) device.getStandardModule(ModuleType.COMMON_QPBOC);
			switch (pbocOptionNow) {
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
			Hashtable<String, String> transactionInfo = new Hashtable<String, String>();
			logger.debug("开启QPBOC交易,参数:");
			logger.debug("innerProcessingCode:" + innerProcessingCode + "\ntradeAmount:" + amount + "\nflowbcd:" + Arrays.toString(flowbcd) + "\norderIdNow:" + orderIdNow + "\nidentifier:" + identifier + "\nisOnline:" + isOnline);
			EmvTransInfo emvTransInfo = qPbocModule.startQPBOCByUMS1(innerProcessingCode, amount, flowbcd,
					TIMEOUT, TimeUnit.SECONDS, orderIdNow, identifier, isOnline);

			int result = emvTransInfo.getExecuteRslt();
			logger.debug(NewlandMe30PosLanguage.QPBOC_TRADE_RESULT_COLON.toString() + emvTransInfo.getExecuteRslt());
			if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.GET_TRACK2)) {
				// For GET_TRACK2, result 15 returns only the PAN and track KSN and ends the flow;
				// any other result falls through to the general handling.
				if (result == 15) {
					Hashtable<String, String> transInfo = new Hashtable<>();
					transInfo.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					// Only hex characters 20 to 35 of the KSN are sent, which is 16 hex digits or
					// 8 bytes. The KSN must therefore yield at least 36 hex characters (18 bytes);
					// a shorter one throws here and the catch block reports onError.
					transInfo.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, transInfo);
					System.out.println("pan=" + maskPan(emvTransInfo.getCardNo()));
					return;
				}
			}
			// These four results end the card flow without a PIN: inquiry options report the
			// card's data, and every other option reports OFFLINE_ACCEPTED with the full result
			// table.
			if (result == 1 || result == 0 || result == 13
					|| result == 17) {

				/***************************脱机余额查询返回**********************************/
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_BALANCE)) {
					String balance = emvTransInfo.getPbocCardFunds();
					Hashtable<String, Object> transInfo = new Hashtable<String, Object>();
					if (balance != null) {
						transInfo.put(OfflineInquiryKey.Balance.toString(), balance);
					}
					transInfo.put("CLoadLimit", bytes2HexString(emvTransInfo.getCloadlimit()));
					transInfo.put("SingleLimit", bytes2HexString(emvTransInfo.getSinglelimit()));
					transInfo.put(OfflineInquiryKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
					onReturnOfflineInquiry(transInfo);
					return;
				}

				/********************************明细查询***********************************/
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_INQUIRY_TRANSACTIONS)) {
					Hashtable<String, Object> transInfo = new Hashtable<String, Object>();
					if (TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog()) != null) {
						ArrayList<TransInfo> transInfos = TransInfoUtil.getTransInfo(emvTransInfo.getPbocLog());
						logger.debug(NewlandMe30PosLanguage.TRADE_DETAILS_QUERY_RESULTS_COLON.toString());
						List<HashMap<String, String>> transInfoArr = new ArrayList<HashMap<String, String>>();
						for (TransInfo transRecord : transInfos) {
							HashMap<String, String> detailRecord = new HashMap<String, String>();
							detailRecord.put(OfflineInquiryKey.Merchant.toString(), getString(transRecord.getTrmn()));
							detailRecord.put(OfflineInquiryKey.Amount.toString(), getString(String.valueOf(transRecord.getAnmout())));
							detailRecord.put(OfflineInquiryKey.Type.toString(), getString(transRecord.getType()));
							detailRecord.put(OfflineInquiryKey.Time.toString(), getString(transRecord.getTime()));
							logger.debug(transRecord.toString());
							transInfoArr.add(detailRecord);
						}
						transInfo.put(OfflineInquiryKey.Transactions.toString(), transInfoArr);
					}

					onReturnOfflineInquiry(transInfo);
					return;
				}

				/********************************离线消费,联机消费***********************************/
				qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.OFFLINE_ACCEPTED);
				return;
			} else if (result == 2) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_DECLINED.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 252) {
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
				return;
			} else if (result == 255) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ABNORMAL_CARD_INTERACTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 254) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AID_LOSE.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 250) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_NOT_SUPPORT_ELECTRONIC_CASH.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 251) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_AMOUNT_GREATER_THAN_LIMITATION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 252) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.CANCEL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 248) {
				transactionInfo.put("errCode", "248");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 249) {
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_PURE_ELECTRONIC_CASH_CARD_NOT_SUFFICIENT_FUNDS.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 253) {
				transactionInfo.put("errCode", "253");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_OFFLINE_DATA_AUTHENTICATION_FAIL.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			} else if (result == 15) {
				logger.error("脱机输入pin------");
				// Result 15: OFFLINE_PAY declines with code 248. The cancel, refund and
				// authorisation completion or cancel options always go to PIN entry. Every other
				// option goes through the no-PIN decision below.
				if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.OFFLINE_PAY)) {
					transactionInfo.put("errCode", "248");
					transactionInfo.put("errInfo", NewlandMe30PosLanguage.TRANSACTION_ONLY_SUPPORT_ELECTRONIC_CASH_LACK_OF_CASH_BALANCES.toString());
					onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
					return;
				} else if (pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_CANCEL)
						|| pbocOptionNow.equals(UMSSwipeBasic.PbocOption.ONLINE_REFUND)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_CANCEL.equals(pbocOptionNow)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOptionNow)
						|| UMSSwipeBasic.PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOptionNow)) {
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
						// With CDCVM enabled, a card that needs no PIN and reports CDCVM done is
						// approved at once; otherwise the checks continue.
						logger.debug("启动cdvcm");
						if (!cdvcmTool.isNeedPin() && cdvcmTool.isDocdcvm()) {
							logger.debug("不要求pin且cdcvm已经执行，不需要输入pin");
							qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
							return;
						}
					}

					/**
					 * base流程
					 */
					if (isNeedPIN) {
						// isNeedPIN is true unless the app passes "false", and while it is true
						// every card reaching here goes to PIN entry; the no-PIN rules below run
						// only when it is false.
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
						// neither is "0156"; a missing code counts as domestic.
						if (codeA != null && codeB != null && (!codeA.equals("0156")) && (!codeB.equals("0156"))) {
							// 是外币
							logger.debug("外卡");
							String cardType = ISOUtils.hexString(emvTransInfo.getDedicatedFileName());
							logger.debug("select aid=" + cardType);
							// For foreign cards, only the two listed application ids may skip the
							// PIN, and only within the limit; any other foreign card needs a PIN.
							if (cardType.equals("A000000333010102") || cardType.equals("A000000333010103")) {
								logger.debug("贷记卡");
								if (isLimit) {
									logger.debug("交易金额小于等于pos限额，不需要输入pin");
									qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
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
							// Example with both BIN tables off: a domestic card is approved
							// without a PIN when isLimit is true, meaning the amount is at most
							// qpsLimit, and otherwise needs a PIN. With table A on, a PAN not
							// found in table A always needs a PIN. This branch returns in every
							// case, so table B is checked only when table A is off.
							if (isUseBINA) {
								logger.debug("启用bin A");
								boolean isSmallAmountPassBinA = readExcel.readBins("tableA", pan, binTables);
								if (!isSmallAmountPassBinA) {
									logger.debug("不在A表，需要输入pin");
									QPBOCInputPin(emvTransInfo);
									return;
								} else {
									logger.debug("在A表");
									if (isLimit) {
										logger.debug("交易金额小于等于pos限额不需要输入pin");
										qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
										return;
									} else {
										logger.debug("交易金额大于pos限额，需要输入pin");
										QPBOCInputPin(emvTransInfo);
										return;
									}
								}
							}

							// Table B: the two listed application ids only need the amount to be
							// within the limit; other cards must also be found in table B.
							if (isUseBINB) {
								logger.debug("启用bin B");
								String cardType = ISOUtils.hexString(emvTransInfo.getDedicatedFileName());
								// 如果是 02 或 03 的贷记卡
								logger.debug("select aid=" + cardType);
								if (cardType.equals("A000000333010102") || cardType.equals("A000000333010103")) {
									logger.debug("贷记卡");
									if (isLimit) {
										logger.debug("交易金额小于等于pos限额不需要输入pin");
										qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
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
											qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
											return;
										} else {
											logger.debug("交易金额大于pos限额，需要输入pin");
											QPBOCInputPin(emvTransInfo);
											return;
										}
									}
								}
							} else {
								if (isLimit) {
									logger.debug("交易金额小于等于pos限额不需要输入pin");
									qpbocResult(emvTransInfo, identifier, UMSSwipeBasic.TransactionResult.APPROVED);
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
				// Any other execute result becomes DECLINED, with its number as errCode.
				transactionInfo.put("errCode", result + "");
				transactionInfo.put("errInfo", NewlandMe30PosLanguage.UNKNOWN_EXCEPTION.toString());
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, transactionInfo);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A timeout is reported as CANCEL; every other exception is reported through onError.
			if (e instanceof ProcessTimeoutException) {
				// 超时
				logger.debug("ProcessTimeoutException");
				onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
			} else {
				onError(UMSSwipeBasic.ErrorCode.UNKNOWN, ERR_TRANSACTION_OF_IC_CARD.toString());
			}
			return;
		}
	}

    /**
     * Builds the online table for a contactless card, replacing the shared data field, then starts
     * PIN entry for the card number. The listener adds the PIN fields and sends the table through
     * onRequestOnlineProcess; a cancel or a timeout ends the transaction as TERMINATED. A KSN
     * shorter than 36 hex characters throws while the table is built, which reports INPUT_INVALID
     * and starts no PIN entry.
     */
    private void QPBOCInputPin(EmvTransInfo emvTransInfo) {
        data = new Hashtable<String, String>();
        try {
            String cardSequenceNumber = emvTransInfo.getCardSequenceNumber();
            String cardSeqNum = "";
            // Same left-padding to three digits as getLoadData: "12" becomes "012".
            if (cardSequenceNumber != null && !cardSequenceNumber.isEmpty()) {
                for (int i = cardSequenceNumber.length(); i < 3; i++) {
                    cardSeqNum += "0";
                }
                cardSeqNum += cardSequenceNumber;
            }
            cardSequenceNumber = emvTransInfo.getApp_lab() != null ? new String(emvTransInfo.getApp_lab()) : "";
            StringBuffer mark = new StringBuffer()
                    .append("AID:").append(bytes2HexString(emvTransInfo.getAid_terminal())).append("|")
                    .append("TC:").append(bytes2HexString(emvTransInfo.getAppCryptogram())).append("|")
                    .append("TVR:").append(bytes2HexString(emvTransInfo.getTerminalVerificationResults())).append("|")
                    .append("TSI:").append(bytes2HexString(emvTransInfo.getTSI())).append("|")
                    .append("UNPR:").append(bytes2HexString(emvTransInfo.getUnpredictableNumber())).append("|")
                    .append("ATC:").append(bytes2HexString(emvTransInfo.getAppTransactionCounter())).append("|")
                    .append("AIP:").append(bytes2HexString(emvTransInfo.getApplicationInterchangeProfile())).append("|")
                    .append("CVR:").append(bytes2HexString(emvTransInfo.getCvmRslt())).append("|")
                    .append("Term Capa:").append(bytes2HexString(emvTransInfo.getTerminal_capabilities())).append("|")
                    .append("IAD:").append(bytes2HexString(emvTransInfo.getIssuerApplicationData())).append("|")
                    .append("CSN:").append(cardSeqNum).append("|")
                    .append("APPLAB:").append(getString(cardSequenceNumber));
            data.put("mark", mark.toString());
            data.put(OnlineProcessKey.cardSeqNum.toString(), getString(emvTransInfo.getCardSequenceNumber()));
            data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
            data.put(OnlineProcessKey.icData.toString(), bytes2HexString(emvTransInfo.getEncript_ic55_data()));
            data.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
            data.put(OnlineProcessKey.encTrack2Ex.toString(), bytes2HexString(emvTransInfo.getTrack_2_eqv_data()));
            data.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
        } catch (Exception e1) {
            e1.printStackTrace();
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_TRANSACTION_OF_IC_CARD.toString());
            return;
        }

        // The listener keeps this transaction's table, whatever the shared field holds when it fires.
        final Hashtable<String, String> onlineData = data;
        ((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT)).startStandardPinInput(new WorkingKey(1),
                PinManageType.FIXED, AccountInputType.USE_ACCOUNT, emvTransInfo.getCardNo(), new byte[]{70, 70, 70, 70, 70, 70, 70, 70, 70, 70},
                true, NewlandMe30PosLanguage.START_PIN_INPUT_IN_PBOC2.toString(), TIMEOUT, TimeUnit.SECONDS,
                new DeviceEventListener<PinInputFinishedEvent>() {
                    @Override
                    public void onEvent(PinInputFinishedEvent event, Handler handler) {
                        UMSSwipeBasic.PINResult pinResult = null;
                        try {
                            if (event.isUserCanceled()) {
                                onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
                                onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
                            } else if (event.isSuccess()) {
                                pinResult = UMSSwipeBasic.PINResult.ENTERED;
                                String PIN = ISOUtils.hexString(event.getEncrypPin()).replaceAll(" ", "");
                                String pinKsn = ISOUtils.hexString(event.getKsn()).substring(0, 16);
                                if (PIN.contains("0000000000000000")) {
                                    pinResult = UMSSwipeBasic.PINResult.BYPASS;
                                    PIN = "";
                                    pinKsn = "";
                                }
                                onlineData.put(OnlineProcessKey.pinKsn.toString(), pinKsn);
                                onlineData.put(OnlineProcessKey.encPIN.toString(), PIN);
                                // The reversal flag is armed only for ONLINE_PAY and the two BEA
                                // options. It is written on its own thread, so the online request
                                // below can be posted before the flag reaches the device.
                                if (UMSSwipeBasic.PbocOption.ONLINE_PAY.equals(pbocOptionNow)
                                        || UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow)
                                        || UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)) {
                                    (new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            needReversel();
                                        }
                                    })).start();
                                }
                                // Called for both the ENTERED and BYPASS outcomes, with the table
                                // carrying the PIN fields set just above.
                                onRequestOnlineProcess(onlineData);
                            } else if (event.isFailed()) {
                                Exception error = event.getException();
                                if (error instanceof DeviceInvokeException && error.getLocalizedMessage().contains("nativeCode:06")) {
                                    onReturnPINResult(UMSSwipeBasic.PINResult.CANCEL, "", "");
                                } else if (error instanceof ProcessTimeoutException) {
                                    onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, new Hashtable<String, String>());
                                } else {
                                    String errorMessage = NewlandMe30PosLanguage.ERR_PWD_INPUT.toString();
                                    onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, errorMessage);
                                }
                            } else if (event.getException() != null) {
                                if (event.getException() instanceof ProcessTimeoutException) {
                                    String errorMessage = NewlandMe30PosLanguage.ERR_PWD_INPUT_TIMEOUT.toString();
                                    onError(UMSSwipeBasic.ErrorCode.TIMEOUT, errorMessage);
                                } else {
                                    String errorMessage = NewlandMe30PosLanguage.ERR_PWD_INPUT.toString();
                                    onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, errorMessage);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PWD_INPUT.toString());
                        }

                    }

                    @Override
                    @Deprecated
                    public Handler getUIHandler() {
                        return null;
                    }
                });
    }

    /**
     * Builds the result table for a contactless or offline outcome from the card's EMV data and
     * reports it with the given result. Hashtable rejects null values, so a null identifier throws
     * and stops the filling early. As with any exception in the inner block, the result is still
     * reported with the keys put so far.
     */
    private void qpbocResult(EmvTransInfo emvTransInfo, String identifier, UMSSwipeBasic.TransactionResult transactionResult) {
        logger.debug("qpbocResult,transactionResult=" + transactionResult);
        try {
            OffLineStorageManager.getInstance(device);

            try {
                String cardSequenceNumber = emvTransInfo.getCardSequenceNumber();
                String cardSeqNum = "";
                if (cardSequenceNumber != null && !cardSequenceNumber.isEmpty()) {
                    for (int i = cardSequenceNumber.length(); i < 3; i++) {
                        cardSeqNum += "0";
                    }
                    cardSeqNum += cardSequenceNumber;
                }
                cardSequenceNumber = emvTransInfo.getApp_lab() != null ? new String(emvTransInfo.getApp_lab()) : "";
                data = new Hashtable<String, String>();
                StringBuffer mark = new StringBuffer()
                        .append("AID:").append(bytes2HexString(emvTransInfo.getAid_terminal())).append("|")
                        .append("TC:").append(bytes2HexString(emvTransInfo.getAppCryptogram())).append("|")
                        .append("TVR:").append(bytes2HexString(emvTransInfo.getTerminalVerificationResults())).append("|")
                        .append("TSI:").append(bytes2HexString(emvTransInfo.getTSI())).append("|")
                        .append("UNPR:").append(bytes2HexString(emvTransInfo.getUnpredictableNumber())).append("|")
                        .append("ATC:").append(bytes2HexString(emvTransInfo.getAppTransactionCounter())).append("|")
                        .append("AIP:").append(bytes2HexString(emvTransInfo.getApplicationInterchangeProfile())).append("|")
                        .append("CVR:").append(bytes2HexString(emvTransInfo.getCvmRslt())).append("|")
                        .append("Term Capa:").append(bytes2HexString(emvTransInfo.getTerminal_capabilities())).append("|")
                        .append("IAD:").append(bytes2HexString(emvTransInfo.getIssuerApplicationData())).append("|")
                        .append("CSN:").append(cardSeqNum).append("|")
                        .append("APPLAB:").append(getString(cardSequenceNumber));
                data.put("mark", mark.toString());
                data.put(OnlineProcessKey.cardSeqNum.toString(), getString(emvTransInfo.getCardSequenceNumber()));
                data.put(OnlineProcessKey.PAN.toString(), getString(emvTransInfo.getCardNo()));
                data.put(OnlineProcessKey.icData.toString(), bytes2HexString(emvTransInfo.getEncript_ic55_data()));
                data.put("identifier", identifier);
                if (emvTransInfo.getKsn() != null) {
                    data.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
                }

                data.put("transactionAmount", getString(emvTransInfo.getAmountAuthorisedNumeric()));
                String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

                if (checkString(emvTransInfo.getTransaction_time())) {
                    String time = emvTransInfo.getTransaction_time();
                    String date = emvTransInfo.getTransactionDate();
                    // transactionTime and transactionId are the first two digits of the current
                    // year followed by the date and the time, each parsed as a number and
                    // zero-padded to six digits, so a time of "930" comes back as "000930". A date
                    // or time that does not parse throws and leaves both keys out.
                    String transactionTime = year.substring(0, 2) + String.format("%06d", Integer.parseInt(date)) + String.format("%06d", Integer.parseInt(time));
                    data.put("transactionTime", transactionTime);
                    String transactionId = year.substring(0, 2) + String.format("%06d", Integer.parseInt(date)) + String.format("%06d", Integer.parseInt(time));
                    data.put("transactionId", transactionId);
                }

                data.put("cardBalance", getString(emvTransInfo.getPbocCardFunds()));
                data.put(OnlineProcessKey.orderId.toString(), orderIdNow);
                // Only the first four characters of the expiry date are kept; a shorter or null
                // date throws and leaves the key out.
                data.put("cardExpiredDate", getString(emvTransInfo.getCardExpirationDate().substring(0, 4)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            onReturnTransactionResult(transactionResult, data);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void setDeviceDate(String onlineDate) {
        // Sets the device clock from yyyyMMddHHmmss text; a value that does not parse is only
        // printed, and the clock stays as it was.
        DeviceManager deviceManger = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date date = sdf.parse(onlineDate);
            deviceManger.setDeviceDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private boolean confirm(StringBuilder contentbuilder) {
        // Appends the cancel/OK line, shows the text and waits up to 30 seconds for Cancel or
        // Enter. The cancel key cancels EMV if a controller exists and reports CANCEL; any other
        // key code counts as confirmed.
        contentbuilder.append(NewlandMe30PosLanguage.CANCEL_OK.toString());
        contentbuilder.append("\r\n");
        KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> mode = new HashSet<KeyMode>();
        mode.add(KeyMode.Cancel);
        mode.add(KeyMode.Enter);
        int key = keyboard.readWithWords(mode, contentbuilder.toString(), 30L, TimeUnit.SECONDS);
        // 27 is the cancel key
        if (key == 27) {
            if (controller != null) {
                controller.cancelEmv();
            }

            onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
            return false;
        }
        return true;
    }

    private boolean confirmCardInfo(String amount, String cardNo, String endDate) {
        // Prompts only for GET_TRACK2 with a non-zero amount, showing the amount, card number and
        // expiry; every other case passes at once. The amount is compared as text, so only exactly
        // "0.00" skips the prompt.
        if (amount.equals("0.00")) {
            return true;
        } else if (!UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)) {
            return true;
        } else {
            StringBuilder contentbuilder = new StringBuilder();
            appendLine(contentbuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_AMOUNT.toString(), amount);
            appendLine(contentbuilder, cardNo);
            appendLine(contentbuilder, NewlandMe30PosLanguage.EXPIRY_DATE.toString(), endDate);
            return confirm(contentbuilder);
        }
    }

    private boolean confirmOnlineTransaction(String amount) {
        // Prompts only for the two BEA options with a non-zero amount; every other option passes
        // at once.
        if (amount.equals("0.00")) {
            return true;
        } else if (!UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow) && !UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)) {
            return true;
        } else {
            StringBuilder contentbuilder = new StringBuilder();
            appendLine(contentbuilder, amount);
            appendLine(contentbuilder, NewlandMe30PosLanguage.CONFIRM_TRANSACTION.toString());
            contentbuilder.append("\r\n");
            return confirm(contentbuilder);
        }
    }

    private class EventHolder<T extends DeviceEvent> implements
            DeviceEventListener<T> {

        /**
         * One-shot waiter for the card-reader event. onEvent stores the event and sets isClosed
         * under the lock, and startWait returns at once if that has already happened, so an event
         * that arrives before the wait is not lost.
         */
        @Override
        public Handler getUIHandler() {
            return null;
        }

        private T event;
        private final Object syncObj = new Object();
        private boolean isClosed = false;

        @Override
        public void onEvent(T event, Handler handler) {
            this.event = event;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                if (!isClosed) {
                    syncObj.wait();
                }
            }
        }

    }

    private void checkCard0(String orderId, String trackRandow, String authRandow, PbocOption pbocOption, TransactionType transactionType, String moneyFlag, BigDecimal amount, final String displayText, String date, String identifier) {
        CardReader cardReader;
        // Runs on checkCard's worker thread. It sets the device clock, checks the order id and
        // amount, opens the readers allowed for the option with an amount prompt on the LCD, and
        // blocks until the reader reports. It then continues by the first reader that opened:
        // magnetic tracks are read and reported here, a contact chip starts the EMV controller,
        // and a contactless card runs startQpboc.
        logger.debug("checkCard0 ————> ");

        String moneyFlagString = moneyFlag == null ? "" : moneyFlag;
        setDeviceDate(date);
        isICcardTrade = false;
        this.orderIdNow = orderId;
        logger.debug("orderId: "+ orderId);
        // orderIdNow keeps the full id, which the EMV and contactless calls receive, while the
        // card read uses only its last 12 characters. Example: "00001234567890" becomes
        // "001234567890"; an id of fewer than 12 characters is INPUT_INVALID.
        if (orderId.length() < 12) {
            logger.error("orderId.length() < 12 ————> ");
            onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, ERR_ORDER_ID_LESS_THAN_12.toString());
            return;
        } else {
            orderId = orderId.substring(orderId.length() - 12);
        }
        CheckCardResult result = CheckCardResult.NONE;
        // The amount arrives in minor units: 1234 becomes 12.34, which is the value shown and
        // passed to the EMV calls.
        BigDecimal tradeAmount = amount.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);

        logger.debug("tradeAmount: "+ tradeAmount + " ————> ");

        // The negative check comes after the device clock and orderIdNow have already been set.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            logger.error("amount < 0 ————> ");
            onError(ErrorCode.INPUT_OUT_OF_RANGE, ERR_INPUT_AMOUNT.toString());
            return;
        }
        cardReader = (CardReader) device
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            logger.error("cardReader = null ————> ");
            onNoDeviceDetected();
            return;
        }
        logger.debug("start WaitingForCard ————> ");
        onWaitingForCard();
        EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
        ModuleType[] cardTypes = null;
        logger.debug("pbocOption: "+ pbocOption.toString());
        // Readers opened per option: MSC_PAY opens swipe only. The main online options open swipe,
        // contact and contactless. The offline options open contact and contactless.
        // ONLINE_CREDIT_FOR_LOAD opens contact only. The *_ICCARD_MUST_QPASS options open swipe
        // and contactless. The BEA options open swipe and contact. Any other option opens all
        // three.
        if (PbocOption.MSC_PAY.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_SWIPER};
        } else if (PbocOption.ONLINE_OFFLINE_PAY.equals(pbocOption)
                || PbocOption.GET_TRACK2.equals(pbocOption)
                || PbocOption.ONLINE_PAY.equals(pbocOption)
                || PbocOption.ONLINE_CANCEL.equals(pbocOption)
                || PbocOption.AUTHORIZATION.equals(pbocOption)
                || PbocOption.ONLINE_REFUND.equals(pbocOption)
                || PbocOption.AUTHORIZATION_CANCEL.equals(pbocOption)
                || PbocOption.AUTHORIZATION_COMPLETE_VOID.equals(pbocOption)
                || PbocOption.AUTHORIZATION_COMPLETE.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_SWIPER,
                    ModuleType.COMMON_ICCARD, ModuleType.COMMON_NCCARD};
        } else if (PbocOption.OFFLINE_PAY.equals(pbocOption)
                || PbocOption.OFFLINE_INQUIRY_BALANCE.equals(pbocOption)
                || PbocOption.OFFLINE_INQUIRY_TRANSACTIONS.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_ICCARD,
                    ModuleType.COMMON_NCCARD};
        } else if (PbocOption.ONLINE_CREDIT_FOR_LOAD.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_ICCARD};
        } else if (PbocOption.ONLINE_PAY_ICCARD_MUST_QPASS.equals(pbocOption)
                || PbocOption.AUTHORIZATION_ICCARD_MUST_QPASS.equals(pbocOption)
                || PbocOption.AUTHORIZATION_COMPLETE_ICCARD_MUST_QPASS.equals(pbocOption)
                || PbocOption.AUTHORIZATION_CANCEL_ICCARD_MUST_QPASS.equals(pbocOption)
                || PbocOption.AUTHORIZATION_COMPLETE_VOID_ICCARD_MUST_QPASS.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_SWIPER,
                    ModuleType.COMMON_NCCARD};
        } else if (PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
                || PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOption)) {
            cardTypes = new ModuleType[]{ModuleType.COMMON_SWIPER,
                    ModuleType.COMMON_ICCARD};
        } else {
            cardTypes = new ModuleType[]{ModuleType.COMMON_SWIPER,
                    ModuleType.COMMON_ICCARD, ModuleType.COMMON_NCCARD};
        }
        amountString = tradeAmount.toString();
        logger.debug("amount = " + tradeAmount+ "—————>");
        Hashtable<String, String> checkCardReaultMap = new Hashtable<String, String>();
        try {
            StringBuilder sb = new StringBuilder();
            // The amount line is shown only for a positive amount, and not for GET_TRACK2 or the
            // BEA options. With no symbol or "￥", the amount ends in "元" or "RMB" depending on the
            // language. "$" goes right before the number, and any other symbol is followed by a
            // space; in English, "SGD" and 12.34 give "SGD 12.34".
            if (amount.compareTo(new BigDecimal(0)) > 0
                    && !PbocOption.GET_TRACK2.equals(pbocOption)
                    && !PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
                    && !PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOption)) {
                sb.append(AMOUNT_COLON.toString());
                switch (NewlandMe30PosLanguage.getLanguage()) {
                    case Chinese: {
                        if (!TextUtils.isEmpty(moneyFlagString)
                                && !"￥".equals(moneyFlagString)) {
                            if ("$".equals(moneyFlagString)) {
                                sb.append(moneyFlagString + amountString);
                            } else {
                                sb.append(moneyFlagString + " " + amountString);
                            }
                        } else {
                            sb.append(moneyFlagString + amountString + "元");
                        }
                    }
                    break;
                    case English: {
                        if (!TextUtils.isEmpty(moneyFlagString)
                                && !"￥".equals(moneyFlagString)) {
                            if ("$".equals(moneyFlagString)) {
                                sb.append(moneyFlagString + amountString);
                            } else {
                                sb.append(moneyFlagString + " " + amountString);
                            }
                        } else {
                            sb.append(moneyFlagString + amountString + "RMB");
                        }
                    }
                    break;
                }
            }
            sb.append("\r\n");
            sb.append("\r\n");
            // Centres the hint on a 20-byte line: a six-byte hint gets (20 - 6) / 2 = 7 leading
            // spaces, and a hint of 20 bytes or more gets none.
            int displayPosition = (20 - displayText.getBytes("GBK").length) / 2;
            if (displayPosition > 0) {
                int asb = displayPosition;
                for (int i = 0; i < asb; i++) {
                    sb.append(" ");
                    displayPosition--;
                }
            }
            sb.append(displayText);

            logger.debug("DisplayText: "+ OPENING_SWIPE_CARD_MACHINE_COLON.toString() + transactionType.toString() + "—————>");
            onDisplayText(OPENING_SWIPE_CARD_MACHINE_COLON.toString()
                    + transactionType.toString());
            logger.debug("openCardReader ————>");
            cardReader.openCardReader(cardTypes, TIMEOUT, TimeUnit.SECONDS, sb.toString(), listener);
            // Blocks this worker thread until the reader's event arrives.
            listener.startWait();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception closes the reader. A timeout reports NO_RESPONSE with an empty table,
            // and any other exception reports BAD_SWIPE with null data.
            cardReader.closeCardReader();
            if (e instanceof ProcessTimeoutException) {
                onReturnCheckCardResult(CheckCardResult.NO_RESPONSE,
                        checkCardReaultMap);
                return;
            } else {
                onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, null);
                return;
            }
        }
        final OpenCardReaderEvent event = listener.event;
        // A null event is BAD_SWIPE, and a timeout event is NO_RESPONSE. A user cancel or no
        // opened reader is NONE, and any other unsuccessful event is BAD_SWIPE.
        if (event == null) {
            onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                    checkCardReaultMap);
            return;
        } else if (event.getException() != null
                && event.getException() instanceof ProcessTimeoutException) {
            onReturnCheckCardResult(CheckCardResult.NO_RESPONSE,
                    checkCardReaultMap);
            return;
        } else {
            ModuleType[] moduleTypes = event.getOpenedCardReaders();
            if (event.isUserCanceled() || moduleTypes == null
                    || moduleTypes.length <= 0) {
                onReturnCheckCardResult(CheckCardResult.NONE,
                        checkCardReaultMap);
                return;
            } else if (!event.isSuccess()) {
                onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                        checkCardReaultMap);
                return;
            } else {
                // flowbcd is the 12-digit order id as BCD followed by the track random as BCD;
                // every card path passes it to the SDK.
                byte[] orderIdBcd = ISOUtils.str2bcd(orderId, true);
                byte[] trackRandomBcd = ISOUtils.str2bcd(trackRandow, true);
                byte[] flowbcd = ISOUtils.concat(orderIdBcd, trackRandomBcd);
                logger.debug("orderid:" + orderId + " trackRandom: " + trackRandow + " anthrandom:" + authRandow);
                logger.debug(OPEN_CARD_READER_TYPE_COLON.toString() + moduleTypes[0]);
                // Only the first opened reader decides the path.
                switch (moduleTypes[0]) {
                    case COMMON_SWIPER: {
                        CheckCardResult type = CheckCardResult.MCR;
                        Swiper swiper = (Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER);
                        try {
                            readSwiperResult = swiper.readSwiperTrack(new SwiperReadModel[]{SwiperReadModel.READ_FIRST_TRACK,
                                    SwiperReadModel.READ_SECOND_TRACK,
                                    SwiperReadModel.READ_THIRD_TRACK},
                                    TrackSecurityPaddingType.NONE, 1, ISOUtils.hex2byte(authRandow), flowbcd, "BY_YIHEBAO_MODEL", authRandow.getBytes());
                            logger.debug(SWIPER_RESULT_COLON.toString() + readSwiperResult.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e instanceof ProcessTimeoutException) {
                                onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                                        checkCardReaultMap);
                                return;
                            } else {
                                onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                                        checkCardReaultMap);
                                return;
                            }
                        }
                        // Only SUCCESS continues; any other swipe code reports BAD_SWIPE with null
                        // data, like an exception while opening the reader.
                        if (readSwiperResult.getResultCode() == SwipRespCode.SUCCESS) {
                            String last_date = null;
                            String last_service_code = null;
                            String last_account = null;
                            try {
                                initDeviceInfo();
                                byte[] servicecode = readSwiperResult
                                        .getSecondTrackValidAndSeriveCode();
                                // Seven bytes of expiry and service code: the first four become
                                // expiryDate and the last three serviceCode, both decoded with the
                                // platform charset. Any other length leaves both keys out and
                                // last_date null.
                                if (servicecode != null && servicecode.length == 7) {
                                    byte[] dateByte = new byte[4];
                                    System.arraycopy(servicecode, 0, dateByte, 0,
                                            dateByte.length);
                                    last_date = new String(dateByte);
                                    byte[] serviceCodeByte = new byte[3];
                                    System.arraycopy(servicecode, 4,
                                            serviceCodeByte, 0,
                                            serviceCodeByte.length);
                                    String serviceCode = new String(serviceCodeByte);
                                    serviceCode.substring(0, 1);
                                    checkCardReaultMap.put(
                                            CheckCardResultKey.serviceCode
                                                    .getValue(), serviceCode);
                                    checkCardReaultMap.put(
                                            CheckCardResultKey.expiryDate
                                                    .getValue(), last_date);
                                }
                                checkCardReaultMap.put(
                                        CheckCardResultKey.deviceId.getValue(),
                                        deviceInfo.getCsn());
                                checkCardReaultMap.put(
                                        CheckCardResultKey.trackKsn.getValue(),
                                        readSwiperResult.getKsn());
                                // maskedPAN carries the account number exactly as the SDK returns
                                // it in the swipe result.
                                last_account = readSwiperResult.getAccount()
                                        .getAcctNo();
                                checkCardReaultMap.put(
                                        CheckCardResultKey.maskedPAN.getValue(),
                                        last_account);
                                checkCardReaultMap.put(
                                        CheckCardResultKey.encTrack2Ex
                                                .getValue(),
                                        bytes2HexString(readSwiperResult.getSecondTrackData()));

                                // additional data: 2-byte length, cardholder name, 16-byte random
                                byte[] sAdditionData = readSwiperResult.getAdditionData();
                                if (sAdditionData != null) {
                                    // The name length comes from the first two bytes; a length
                                    // that runs past the data throws and is reported as BAD_SWIPE.
                                    byte[] lengthBytes = new byte[2];
                                    System.arraycopy(sAdditionData, 0, lengthBytes, 0, lengthBytes.length);
                                    int len = ISOUtils.bytesToInt(lengthBytes, 0, 2, true);
                                    byte[] nameBytes = new byte[len];
                                    System.arraycopy(sAdditionData, 2, nameBytes, 0, nameBytes.length);
                                    byte[] ramdom = new byte[16];
                                    System.arraycopy(sAdditionData, 2 + len, ramdom, 0,
                                            ramdom.length);
                                    checkCardReaultMap.put(
                                            CheckCardResultKey.cardholderName.getValue(),
                                            new String(nameBytes));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                                        checkCardReaultMap);
                                return;
                            }

                            // confirmCardInfo prompts only for GET_TRACK2, and
                            // confirmOnlineTransaction only for the BEA options. A cancel at
                            // either prompt has already been reported, so no card result follows.
                            if (!confirmCardInfo(amountString, last_account, last_date)) {
                                return;
                            }

                            SecurityModule module = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                            // The auth random is sent to the security module as BCD, and the hex
                            // of its output goes out as authData. A failure here is not caught in
                            // this method and ends in checkCard's UNKNOWN error.
                            AuthorizeDeviceResponse response = module.authorizeDevice(ISOUtils.str2bcd(authRandow, true));
                            checkCardReaultMap.put(CheckCardResultKey.authData.getValue(), bytes2HexString(response.getAuthOutputData()));
                            checkCardReaultMap.put(OnlineProcessKey.tusn.toString(), "00000303" + deviceInfo.getSn());
                            checkCardReaultMap.put(OnlineProcessKey.SN.toString(), deviceInfo.getCsn());

                            if (!confirmOnlineTransaction(amountString)) {
                                return;
                            }
                            onReturnCheckCardResult(type, checkCardReaultMap);


                        } else {
                            onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,
                                    null);
                            return;
                        }
                        break;
                    }
                    case COMMON_ICCARD: {
                        CheckCardResult cardType = CheckCardResult.ICC;
                        // A new controller is taken for each chip card, always with the same
                        // emvControllerListener, which then receives this transaction's callbacks.
                        controller = ((EmvModule) device
                                .getStandardModule(ModuleType.COMMON_EMV))
                                .getEmvTransController(emvControllerListener);
                        Hashtable<String, String> checkCardResult = new Hashtable<String, String>();
                        initDeviceInfo();
                        checkCardResult.put(
                                CheckCardResultKey.deviceId.getValue(),
                                deviceInfo.getCsn());
                        //得到授权数据
                        checkCardResult.put(OnlineProcessKey.tusn.toString(), "00000303" + deviceInfo.getSn());
                        checkCardResult.put(OnlineProcessKey.SN.toString(), deviceInfo.getCsn());
                        SecurityModule module = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                        AuthorizeDeviceResponse response = module.authorizeDevice(ISOUtils.str2bcd(authRandow, true));
                        checkCardResult.put(CheckCardResultKey.authData.getValue(), bytes2HexString(response.getAuthOutputData()));
                        // The ICC card result and onStartPboc are sent before EMV starts, so the
                        // app knows the card type before any online request arrives.
                        onReturnCheckCardResult(cardType, checkCardResult);
                        //后面需要插卡
                        onStartPboc();
                        int procode = 0;
                        int innercode = 0;
                        boolean forcesOnline = false;
                        // The processing and inner codes for each option go to startEmvUMS
                        // unchanged. A TRANSFER transaction type replaces them with 40 and 6
                        // whatever the option, and keeps forcesOnline.
                        switch (pbocOption) {
                            case ONLINE_PAY:
                            case GET_TRACK2:
                            case BEA_ONLINE_PAY:
                            case BEA_CNY_ONLINE_PAY:
                                procode = 0;
                                innercode = 1;
                                forcesOnline = true; break;
                            case ONLINE_INQUIRY:
                            case ONLINE_CANCEL:
                            case ONLINE_REFUND:
                                procode = 49;
                                innercode = 13;
                                forcesOnline = true; break;
                            case ONLINE_CREDIT_FOR_LOAD:
                                procode = 96;
                                innercode = 33;
                                forcesOnline = true; break;
                            case OFFLINE_INQUIRY_BALANCE:
                                procode = 49;
                                innercode = 37;
                                forcesOnline = false; break;
                            case OFFLINE_INQUIRY_TRANSACTIONS:
                                procode = 10;
                                innercode = 10;
                                forcesOnline = false; break;
                            case AUTHORIZATION:
                            case AUTHORIZATION_COMPLETE:
                            case AUTHORIZATION_CANCEL:
                            case AUTHORIZATION_COMPLETE_VOID:
                                procode = 3;
                                innercode = 12;
                                forcesOnline = true; break;
                            case OFFLINE_PAY:
                                procode = 0;
                                innercode = 11;
                                forcesOnline = false; break;
                            default:
                                procode = 0;
                                innercode = 1;
                                forcesOnline = false; break;
                        }
                        try {
                            // isCancel is raised before EMV starts, so onEmvFinished treats any
                            // failure up to the online request as a cancel.
                            isCancel = true;
                            isICcardTrade = true;
                            if (transactionType
                                    .equals(TransactionType.TRANSFER)) {
                                procode = 40;
                                innercode = 6;
                            }
                            logger.debug(IC_CARD_TRADE_PARAMETERS_COLON.toString());
                            logger.debug(""
                                    + "processedCode:" + procode + "\n"
                                    + "innercode:" + innercode + "\n"
                                    + "tradeAmount:" + tradeAmount + "\n"
                                    + "orderIdNow:" + orderIdNow + "\n"
                                    + "identifier:" + identifier + "\n"
                                    + "forceOnline:" + forcesOnline + "\n"
                                    + "flowbcd:" + Arrays.toString(flowbcd));
                            // Receives the amount in major units and the full orderIdNow, not the
                            // 12-character copy.
                            controller.startEmvUMS(procode, innercode, tradeAmount,
                                    orderIdNow, identifier, forcesOnline, flowbcd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(ErrorCode.UNKNOWN,
                                    ERR_TRANSACTION_OF_IC_CARD.toString());
                            controller.cancelEmv();
                        }
                        break;
                    }
                    case COMMON_NCCARD: {
                        // Contactless: the QPASS card result is sent first, then startQpboc runs
                        // on this thread to the end.
                        CheckCardResult nfcType = CheckCardResult.QPASS;
                        Hashtable<String, String> checkCardResult = new Hashtable<String, String>();
                        try {
                            initDeviceInfo();
                            checkCardResult.put(
                                    CheckCardResultKey.deviceId.getValue(),
                                    deviceInfo.getCsn());
                            //得到授权数据
                            checkCardResult.put(OnlineProcessKey.tusn.toString(), "00000303" + deviceInfo.getSn());
                            checkCardResult.put(OnlineProcessKey.SN.toString(), deviceInfo.getCsn());
                            SecurityModule module = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                            AuthorizeDeviceResponse response = module.authorizeDevice(ISOUtils.str2bcd(authRandow, true));
                            checkCardResult.put(CheckCardResultKey.authData.getValue(), bytes2HexString(response.getAuthOutputData()));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            onError(ErrorCode.UNKNOWN,
                                    ERR_TRANSACTION_OF_IC_CARD.toString());
                            return;
                        }
                        onReturnCheckCardResult(nfcType, checkCardResult);
                        isICcardTrade = true;
                        logger.debug(CONTACTLESS_TRADE_PARAMETERS_COLON.toString());
                        logger.debug("pbocOption:" + pbocOption + "\n"
                                + "tradeAmount:" + tradeAmount + "\n"
                                + "orderId:" + orderId + "\n"
                                + "identifier:" + identifier + "\n"
                                + "flowbcd:" + Arrays.toString(flowbcd)
                        );
                        startQpboc(pbocOption, tradeAmount, flowbcd, orderId, identifier);
                        break;
                    }
                    default: {
                        onError(ErrorCode.UNKNOWN, ERR_NOT_SUPPORT_CARD_TYPE.toString());
                        return;
                    }
                }
            }
        }
    }



    /********************************************
     *                   辅助
     ********************************************/




    private String getManufacturer(String code) {
        // Maps a four-character code to a manufacturer name string; an unknown code gives an empty
        // string, and a null code throws.
        String manufacturer = "";
        if (code.equals("0001")) {
            manufacturer = "Newland";
        } else if (code.equals("0002")) {
            manufacturer = "Landi";
        } else if (code.equals("0003")) {
            manufacturer = "Pax";
        } else if (code.equals("0004")) {
            manufacturer = "Sunyard";
        } else if (code.equals("0005")) {
            manufacturer = "Xinguodu";
        } else if (code.equals("0006")) {
            manufacturer = "dynamicode";
        } else if (code.equals("0007")) {
            manufacturer = "Hisense";
        } else if (code.equals("0008")) {
            manufacturer = "Newpos";
        } else if (code.equals("0009")) {
            manufacturer = "Centerm";
        }
        return manufacturer;
    }


    private String getDeviceModel(String code) {
        // Maps a four-character product code to a model name. The codes are compared as text, so
        // one entry uses letters rather than digits. Unknown codes give an empty string.
        String model = "";
        if (code.equals("0031")) {
            model = "ME31";
        } else if (code.equals("0030")) {
            model = "ME30";
        } else if (code.equals("0035")) {
            model = "M35";
        } else if (code.equals("0036")) {
            model = "M36";
        } else if (code.equals("0180")) {
            model = "D180";
        } else if (code.equals("D200")) {
            model = "D200";
        } else if (code.equals("0210")) {
            model = "D210";
        } else if (code.equals("0218")) {
            model = "Vi218";
        } else if (code.equals("0200")) {
            model = "K200";
        } else if (code.equals("4702")) {
            model = "G2";
        } else if (code.equals("0020")) {
            model = "HZ-M20";
        } else if (code.equals("0022")) {
            model = "HZ-M22";
        } else if (code.equals("5008")) {
            model = "P8";
        } else if (code.equals("4E58")) {
            model = "N58";
        } else if (code.equals("0821")) {
            model = "C821";
        } else if (code.equals("0933")) {
            model = "C933E";
        }
        return model;
    }

    /********************************************
     *               Handler回调
     ********************************************/
    private void onReturnPINResult(final UMSSwipeBasic.PINResult PINResult, final String pinKsn, final String PIN) {

        // Like every on... helper below, this posts to mHandler and reads the delegate only when
        // the Runnable runs. Callbacks therefore arrive on the handler's thread in the order they
        // were posted, and are dropped when no delegate is set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPINResult(PINResult, pinKsn, PIN);
                }
            }
        });
    }

    private void onError(final UMSSwipeBasic.ErrorCode errorState, final String errorMessage) {
        // The code and message are logged before the post, so they appear in the log even when no
        // delegate is set.
        logger.error(NewlandMe30PosLanguage.ERR_OCCURRED_WHEN_TRANSACTION_ERR_CODE_COLON.toString()+errorState+", "
                +NewlandMe30PosLanguage.ERR_MESSAGE_COLON.toString()+errorMessage);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onError(errorState, errorMessage);
                }
            }
        });

    }

    private void onRequestOnlineProcess(final Hashtable<String, String> onlineData) {
        logger.debug("onRequestOnlineProcess:");


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onRequestOnlineProcess(onlineData);
                }
            }
        });

    }

    private void onReturnCheckCardResult(final UMSSwipeBasic.CheckCardResult checkCardResult, final Hashtable<String, String> decodeData) {
        logger.debug("onReturnCheckCardResult");
        logger.debug("CheckCardResult:" + checkCardResult);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckCardResult(checkCardResult, decodeData);
                }
            }
        });
    }

    private void onReturnTransactionResult(final UMSSwipeBasic.TransactionResult transactionResult, final Hashtable<String, String> transactionInfo) {
        logger.debug("onReturnTransactionResult");
        logger.debug("TransactionResult:" + transactionResult);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnTransactionResult(transactionResult, transactionInfo);
                }
            }
        });
    }

    private void onDisplayText(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDisplayText(text);
                }
            }
        });
    }

    private void onWaitingForCard() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onWaitingForCard();
                }
            }
        });
    }

    private void onStartPboc() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onStartPboc();
                }
            }
        });
    }

    private void onReturnUpdateRIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateRIDResult(result);
                }
            }
        });
    }

    private void onReturnPowerOnIccResult(final boolean powerOnResult, final String ksn, final String atr, final int len) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOnIccResult(powerOnResult, ksn, atr, len);
                }
            }
        });
    }

    private void onReturnPowerOffIccResult(final boolean result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOffIccResult(result);
                }
            }
        });
    }

    private void onReturnApduResult(final boolean success, final String apdu, final int apduLen) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnApduResult(success, apdu,apduLen);
                }
            }
        });
    }

    private void onReturnUpdateAIDResult(final boolean result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateAIDResult(result);
                }
            }
        });
    }

    final void onDeviceDisconnected() {
        logger.debug("----------------------->onDeviceDisconnected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceDisconnected();
                }
            }
        });
    }

    private void onDeviceConnected() {
        logger.debug("---------------------->onDeviceConnected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onDeviceConnected();
                }
            }
        });
    }

    private void onReturnCheckDeviceResult(final boolean isDevicePresent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckDeviceResult(isDevicePresent);
                }
            }
        });
    }

    /**设备信息*/
    private void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnDeviceInfo(deviceInfoData);
                }
            }
        });
    }

    /** 得到认证结果 */
    private void onReturnAuthenticateDeviceResult(final String status, final String authDeviceType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnAuthenticateDeviceResult(status, authDeviceType);
                }
            }
        });
    }

    /** 返回ksn */
    private void onReturnKsn(final Hashtable<String, String> kSNData) {
        logger.debug("onReturnKsn()");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnKsn(kSNData);
                }
            }
        });
    }

    private void onNoDeviceDetected() {
        logger.debug("----------------->onNoDeviceDetected");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onNoDeviceDetected();
                }
            }
        });
    }

    private void onReturnOfflineInquiry(final Hashtable<String, Object> hashtable) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnOfflineInquiry(hashtable);
                }
            }
        });
    }

    private void onReturnPAN(final String pan) {
        // 卡号只记录末四位
        String maskedPan = pan != null && pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : "****";
        logger.error("PAN:"+maskedPan);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPAN(pan);
                }
            }
        });
    }


    private void onBatteryLow(final UMSSwipeBasic.BatteryStatus batteryStatus) {
        logger.debug("---------------------------->onBatteryLow");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onBatteryLow(batteryStatus);
                }
            }
        });
    }

    private UMSSwipeBasic.PrintInfoResult doResult(PrinterResult result) {
        UMSSwipeBasic.PrintInfoResult printResult = UMSSwipeBasic.PrintInfoResult.OK;
        if (result != PrinterResult.NORMAL) {

            if(result == PrinterResult.OUTOF_PAPER){
                printResult = UMSSwipeBasic.PrintInfoResult.NO_PAPER;
            }else{
                printResult = UMSSwipeBasic.PrintInfoResult.FAIL;
            }

        }
        return printResult;
    }

    private void onReturnPrintInfoResult(final UMSSwipeBasic.PrintInfoResult platformInfoResult) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPrintInfoResult(platformInfoResult);
                }
            }
        });
    }

    private void onReturnUpgradeFirmwareProgress(final UMSSwipeBasic.UpgradeFirmwareInfo progressValue, final String updateCondition) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpgradeFirmwareProgress(progressValue, updateCondition);
                }
            }
        });
    }

    private void onReturnGetOfflineTransactionInfoResult(final Hashtable<String, String> hashtable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(umsSwipeBasicDelegate != null){
                    umsSwipeBasicDelegate.onReturnGetOfflineTransactionInfoResult(hashtable);
                }
            }
        });
    }

    private void onReturnGetOfflineTransactionsResult(final int count, final ArrayList<Hashtable<String, String>> arrayList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnGetOfflineTransactionsResult(count, arrayList);
                }
            }
        });
    }


    /********************************************
     *                   调试
     ********************************************/
    public void logSwitch(boolean on) {
        // Sets a static flag, so it switches debug output for every instance.
        if (on) {
            RunningModel.isDebugEnabled = true;

        } else {
            RunningModel.isDebugEnabled = false;
        }

    }

    /** 加载菜单 **/
    public LoadMenuResult loadMenu(MenuRoot menuRoot, int menuType, byte[] menuData, byte[] extData, long time, TimeUnit unit){
        // Runs on the caller's thread, needs a connected device, and returns the LCD's result
        // directly.
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.loadMenu(menuRoot, menuType, menuData, extData, time, unit);
    }

    /** 加载菜单 **/
    public LoadMenuResult loadMenu(MenuRoot menuRoot, long time, TimeUnit unit){
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.loadMenu(menuRoot, time, unit);
    }


    /** 启动菜单 **/
    public String launchMenu(long time, TimeUnit unit){
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        return lcd.launchMenu(time, unit);
    }

    /**
     * 加载自定义测试菜单，每个键值对生成一个按钮菜单
     */
    public LoadMenuResult loadTestMenu(LinkedHashMap<String, String> menuMap, int menuType) {
        // Each entry becomes a button with the key and value as its two texts, added in the map's
        // insertion order and loaded with a 30-second timeout.
        MenuRoot rootMenu = MenuRoot.newInstance();
        for (Map.Entry<String, String> entry : menuMap.entrySet()) {
            MenuObj menuObj = MenuObj.createButtonMenu(entry.getKey(), entry.getValue());
            rootMenu.addSubMenu(menuObj);
        }
        return loadMenu(rootMenu, 30, TimeUnit.SECONDS);
    }


    /**
     * 按GBK字节长度分行，每行最多20字节
     *
     */
    public String divideStringByPage(String str) {
        // Wraps text into lines of at most 20 GBK bytes, counting each character's bytes. Example:
        // 25 ASCII characters give 20, then "\r\n", then 5. A line of 19 bytes followed by a
        // two-byte character would reach 21, so the break goes before that character and the new
        // line starts with it, counted as 2. Line breaks already in the text are counted like any
        // other character.
        Charset charset = Charset.forName("GBK");

        StringBuilder appendStr = new StringBuilder();
        StringBuilder displayStr = new StringBuilder();

        int sumLen = 0;
        for (int j = 0; j < str.length(); j++) {
            String ch = str.substring(j, j + 1);
            int len = ch.getBytes(charset).length;
            sumLen = sumLen + len;
            // A line that reaches exactly 20 bytes takes this character and then the break.
            if (sumLen == 20) {
                displayStr.append(appendStr);
                appendStr = new StringBuilder();
                displayStr.append(ch).append("\r\n");
                sumLen = 0;
            } else if (sumLen > 20) {
                displayStr.append(appendStr);
                appendStr = new StringBuilder();
                displayStr.append("\r\n");
                appendStr.append(ch);
                sumLen = len;
            } else {
                appendStr.append(ch);
            }
        }
        displayStr.append(appendStr);
        return displayStr.toString();
    }


    /**
     * POS绘制简单单页文字
     *
     * @param str     原始字符串【超出一行的内容，自动换行】
     * @param timeout 超时时间
     */
    public byte drawString(String str, int timeout) {
        // Shows the wrapped text and waits for Enter or Cancel, returning the key code the SDK
        // reports; showConfirmDCCAgreement treats 13 as Enter.
        String pagingString = divideStringByPage(str);

        KeyBoard keyBoard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> acceptableKeys = new HashSet<KeyMode>();
        acceptableKeys.add(KeyMode.Enter);
        acceptableKeys.add(KeyMode.Cancel);
        return keyBoard.readWithWords(acceptableKeys, pagingString, timeout, TimeUnit.SECONDS);
    }

    private void append(StringBuilder sb, String key, String value) {
        // Wraps key and value as one string. The byte count starts from zero on each call, so text
        // already in sb is not counted.
        sb.append(divideStringByPage(key + ":" + value));
    }

    private void appendLine(StringBuilder sb, String key, String value) {
        append(sb, key, value);
        sb.append("\r\n");
    }

    private void appendLine(StringBuilder sb, String value) {
        sb.append(value);
        sb.append("\r\n");
    }

    private BigDecimal parseDecimal(String val) {
        // Null or empty text is zero; non-numeric text throws NumberFormatException.
        if (!TextUtils.isEmpty(val)) {
            return new BigDecimal(val);
        }
        return BigDecimal.ZERO;
    }

    static class DualDebugLogger {

        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void logDebug(String s) {
            umsLogger.debug(s);
            newlandLogger.debug(s);
        }

        public static void logDebugAlt(String s) {
            umsLogger.debug(s);
            newlandLogger.debug(s);
        }
    }

    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> dccInfo) {

        // Runs on the caller's thread: shows the CNY amount, rate, markup and foreign amount, and
        // waits up to 30 seconds for key 1 or 2. Key 1 shows the disclosure, where Enter accepts
        // with "00" and anything else gives "01" plus a cancelled EMV run and CANCEL. Key 2 gives
        // "02", and any other key leaves "01". The result goes straight to the delegate on this
        // thread, not through mHandler.
        String disclosure = dccInfo.get("disclosure");
        String amountForeignCurrency = dccInfo.get("amountForeignCurrency");
        String foreignCurrencyCode = dccInfo.get("foreignCurrencyCode");
        BigDecimal amountForeignCurrencyCt = BigDecimal.ZERO;
        // The foreign amount is converted whatever the foreign currency code; a null code skips
        // conversion (the line shown later reads 0) and appends "null" text below.
        if (foreignCurrencyCode != null) {
            BigDecimal digitby100 = parseDecimal(amountForeignCurrency);
            amountForeignCurrencyCt = digitby100.divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN);
        }

        String amountCny = dccInfo.get("amountCny");
        // Minor units to two decimals: "12345" becomes 123.45.
        String numberCurrencyCny = parseDecimal(amountCny).setScale(2, RoundingMode.HALF_DOWN).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN).toString();
        String exchangeRate = dccInfo.get("rate");
        String raisePrice = dccInfo.get("markup");

        StringBuilder sb = new StringBuilder();
        appendLine(sb, "CNY", numberCurrencyCny);
        //-----限制DCC汇率 raisePrice 一行内 字符长度--------//
        int transcurrencyLen = sb.toString().getBytes(Charset.forName("GBK")).length;
        append(sb, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_EXCHANGE_RATE.toString(), exchangeRate);
        sb.append("  ");
        append(sb, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_RAISE_PRICE.toString(), raisePrice);
        // The rate and markup text are measured together, including the two-space separator. If
        // they exceed 20 GBK bytes, the foreign amount follows after two spaces; otherwise it
        // starts a new line.
        int markupLen = sb.toString().getBytes(Charset.forName("GBK")).length - transcurrencyLen;

        if (markupLen > 20) {
            sb.append("  ");
        } else {
            sb.append("\r\n");
        }

        appendLine(sb, foreignCurrencyCode, amountForeignCurrencyCt.toString());
        // The last line offers the foreign currency as choice 1 and CNY as choice 2.
        sb.append("1.").append(foreignCurrencyCode).append("          2.CNY").append("\r\n");
        String message = sb.toString();

        System.out.println(message);

        KeyBoard keyBoard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> modes = new HashSet<KeyMode>();
        modes.add(KeyMode.NUM_1);
        modes.add(KeyMode.NUM_2);
        byte selectKey = keyBoard.readWithWords(modes, message, 30, TimeUnit.SECONDS);

        String dccAcceptResult = "01";
        logger.debug("showConfirmDCCAgreement selectKey = " + selectKey);
        switch (selectKey) {
            case 49: // key '1'

                byte disclosureKey = drawString(disclosure, 30);
                logger.debug("showConfirmDCCAgreement disclosureKey = " + disclosureKey);
                if (disclosureKey == 13) { // enter key
                    dccAcceptResult = "00";
                } else {
                    dccAcceptResult = "01";

                    if (controller != null) {
                        controller.cancelEmv();
                    }

                    onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
                }

                break;
            case 50: // key '2'
                dccAcceptResult = "02";
                break;
        }
        logger.debug("showConfirmDCCAgreement dccAcceptResult = " + dccAcceptResult);

        this.umsSwipeBasicDelegate.onReturnConfirmDCCAgreementResult(dccAcceptResult);

    }

    @Override
    public String getApiVersion() {
        return API_VERSION;
    }

    @Override
    public void notifyLanguageSwitch(String languageCode) {

        // Switches the shared language setting for "zh-CN" or "en-US"; any other code throws
        // IllegalArgumentException before anything changes. The device LCD follows only if a live
        // device is connected at this moment.
        switch (languageCode) {
            case "zh-CN":
                NewlandMe30PosLanguage.setLanguage(NewlandMe30PosLanguage.LanguageType.Chinese);
                break;
            case "en-US":
                NewlandMe30PosLanguage.setLanguage(NewlandMe30PosLanguage.LanguageType.English);
                break;
            default:
                throw new IllegalArgumentException("unsupport language code " + languageCode);
        }

        if (null != device && device.isAlive()) {
            LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
            lcd.setLanguage(NewlandMe30PosLanguage.getLanguage());
        }

    }

    //region testing
    public void testPinInput(AccountInputType inputType, String inputAmount) {
        // Starts PIN entry directly on the caller's thread, without requestPIN's worker thread and
        // without its use of readSwiperResult.
        try {
            if (checkBTState()) {
                startPininput(inputType, inputAmount);
            } else {
                onNoDeviceDetected();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, NewlandMe30PosLanguage.ERR_PIN_INPUT_FAIL.toString());
            try {
                LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
                lcd.clearScreen();

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }


    }

    public boolean testConfirm1() {
        // Leaves pbocOptionNow set to GET_TRACK2 after the prompt, and later callbacks will see
        // that value.
        pbocOptionNow = UMSSwipeBasic.PbocOption.GET_TRACK2;
        return confirmCardInfo("100.00", "623063000100010001", "201801");
    }

    public boolean testConfirm2() {
        // Also leaves pbocOptionNow and currencySymbolNow changed after the prompt.
        pbocOptionNow = UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY;
        currencySymbolNow = "SGD";
        return confirmOnlineTransaction("100.00");
    }

    private boolean checkString(String s) {
        // Only a null check: an empty string counts as present.
        if (null == s)
            return false;
        else
            return true;
    }

    private String getString(String s) {
        if (null == s)
            return "";
        else
            return s;
    }

    public enum DeviceInfoKey {
        /**
         * Each value equals its constant's name; getDeviceInfo uses both getValue and toString for
         * these keys.
         */
        bootLoaderVersion("bootLoaderVersion"),
        firmwareVersion("firmwareVersion"),
        hardwareVersion("hardwareVersion"),
        batteryLevel("batteryLevel"),
        isCharging("isCharging"),
        isUsbConnected("isUsbConnected"),
        isAIDLoaded("isAIDLoaded"),
        isRIDLoaded("isRIDLoaded"),
        manufacturer("manufacturer"),
        model("model"),
        isSupportedTrack1("isSupportedTrack1"),
        isSupportedTrack2("isSupportedTrack2"),
        isSupportedTrack3("isSupportedTrack3"),
        isOldDevice("isOldDevice"),
        isSupportedPINPad("isSupportedPINPad"),
        isSupportedBluetooth("isSupportedBluetooth"),
        isSupportedLCD("isSupportedLCD"),
        isSupportedRFID("isSupportedRFID"),
        isSupportedIC("isSupportedIC"),
        isSupportedPrinter("isSupportedPrinter"),
        csn("csn"),
        ksn("ksn");

        private String value;

        DeviceInfoKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Same one-shot wait as EventHolder, but the wait sits in a loop.
     */
    private class AwaitableEventListener<T extends DeviceEvent> implements DeviceEventListener<T> {

        private final Object syncObj = new Object();
        private T event; // receive the event
        private boolean isClosed = false;

        @Override
        public Handler getUIHandler() {
            return null;
        }

        /**
         * Stores the received event and wakes up the waiting thread.
         */
        @Override
        public void onEvent(T t, Handler handler) {
            event = t;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        /**
         * Blocks until an event has been received.
         */
        void awaitEvent() throws InterruptedException {
            synchronized (syncObj) {
                // The flag is checked in a loop, so a spurious wakeup waits again.
                while (!isClosed) {
                    syncObj.wait();
                }
            }
        }

    }
    //endregion

    @Override
    public void cancelSelectApplication() {

    }

    @Override
    public void selectApplication(int opt) {

    }

    @Override
    public void startAudio() {

    }

    @Override
    public void stopAudio() {

    }

}
