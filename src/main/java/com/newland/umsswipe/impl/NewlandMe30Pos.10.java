package com.newland.umsswipe.impl;
import android.os.Handler;
import android.text.TextUtils;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasic.CheckCardResult;
import com.chinaums.umsswipe.api.UMSSwipeBasic.ErrorCode;
import com.chinaums.umsswipe.api.UMSSwipeBasic.PbocOption;
import com.chinaums.umsswipe.api.UMSSwipeBasic.TransactionType;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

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

public class NewlandMe30Pos implements UMSSwipeICC {

    private Device device;

    private boolean isCancel = false;
    private GetDeviceInfo deviceInfo;
    private Boolean isICcardTrade = false;
    private EmvTransController controller;
    private String amountString;
    private PbocOption pbocOptionNow;
    ReadUmsSwiperResult readSwiperResult;

    private String orderIdNow;

    /**
     * Seconds the card reader waits for a card to be presented.
     */
    public static final Integer TIMEOUT = 60;

    private class EventHolder<T extends DeviceEvent> implements
            DeviceEventListener<T> {

        @Override
        public Handler getUIHandler() {
            return null;
        }

        private T event;
        private final Object syncObj = new Object();
        private boolean isClosed = false;

        @Override
        public void onEvent(T event, Handler handler) {
            // The event is written before the lock, but the waiter reads it only after taking the
            // same lock that publishes isClosed, so the value is visible once startWait returns.
            this.event = event;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        /**
         * The isClosed check covers an event that arrived before waiting began, so the notify is
         * not lost and the caller does not block forever; a spurious wakeup can still return
         * before any event, which then shows up as a null event.
         */
        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                if (!isClosed) {
                    syncObj.wait();
                }
            }
        }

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

    public enum CheckCardResultKey {
        trackKsn("trackKsn"),//密钥
        maskedPAN("maskedPAN"),//卡号
        cardholderName("cardholderName"),//持卡人姓名
        expiryDate("expiryDate"),//有效期
        serviceCode("serviceCode"),//服务码
        encTrack2Ex("encTrack2Ex"),//二磁道
        deviceId("deviceId"),//post唯一标示
        encTrack2RSA("encTrack2RSA"),//二磁道RSA密文

        authData("authData");

        private String value;

        CheckCardResultKey(String value) {
            this.value = value;
        }


        public String getValue() {
            return value;
        }
    }


    static class logger {

        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String message) {
            umsLogger.debug(message);
            newlandLogger.debug(message);
        }

        /**
         * Errors go to the debug level of both loggers.
         */
        public static void error(String message){
            umsLogger.debug(message);
            newlandLogger.debug(message);
        }
    }

    private void checkCard0(String orderId, String trackRandow, String authRandow, PbocOption pbocOption, TransactionType transactionType, String moneyFlag, BigDecimal amount, final String displayText, String date, String mTusn) {
        CardReader cardReader;
        logger.debug("checkCard0 ————> ");

        String moneyFlagString = moneyFlag == null ? "" : moneyFlag;
        getDeviceDate(date);
        isICcardTrade = false;
        this.orderIdNow = orderId;
        logger.debug("orderId: "+ orderId);
        // orderId must hold at least 12 characters, and only the last 12 are kept, so
        // "20240000123456789" becomes "000123456789"; a null orderId throws here instead of
        // reporting INPUT_INVALID.
        if (orderId.length() < 12) {
            logger.error("orderId.length() < 12 ————> ");
            String s = ERR_ORDER_ID_LESS_THAN_12.toString();
            UMSSwipeBasic.ErrorCode errorCode = UMSSwipeBasic.ErrorCode.INPUT_INVALID;
            onError(errorCode, s);
            return;
        } else {
            // The trimmed 12-character orderId is what goes into flowbcd and the contactless call,
            // while orderIdNow keeps the full untrimmed value for the contact EMV call.
            orderId = orderId.substring(orderId.length() - 12);
        }
        CheckCardResult result = CheckCardResult.NONE;
        // amount is in minor units: dividing by 100 and keeping two decimals turns 12345 into
        // 123.45; a negative amount still reaches this division and is rejected only by the check
        // below.
        BigDecimal tradeAmount = amount.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);

        logger.debug("tradeAmount: "+ tradeAmount + " ————> ");

        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            logger.error("amount < 0 ————> ");
            String s = ERR_INPUT_AMOUNT.toString();
            ErrorCode errorCode = ErrorCode.INPUT_OUT_OF_RANGE;
            onError(errorCode, s);
            return;
        }
        cardReader = (CardReader) device
                .getStandardModule(ModuleType.COMMON_CARDREADER);
        if (cardReader == null) {
            logger.error("cardReader = null ————> ");
            String s = ERR_OPEN_SWIPE_CARD_MACHINE.toString();
            onNoDeviceDetected();
            return;
        }
        logger.debug("start WaitingForCard ————> ");
        onWaitingForCard();
        EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
        // Chooses which readers the device may open: swipe only, contact and contactless IC only,
        // contact IC only, or swipe with contactless; any option not listed here enables all
        // three.
        ModuleType[] cardTypes = null;
        logger.debug("pbocOption: "+ pbocOption.toString());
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
                || PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)) {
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
            // The amount line is shown only for a positive amount and never for GET_TRACK2 or the
            // two BEA options, so those prompts start directly with the blank lines and the
            // centred text.
            if (amount.compareTo(new BigDecimal(0)) > 0
                    && !PbocOption.GET_TRACK2.equals(pbocOption)
                    && !PbocOption.BEA_ONLINE_PAY.equals(pbocOption)
                    && !PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOption)) {
                sb.append(AMOUNT_COLON.toString());
                switch (NewlandMe30PosLanguage.getLanguage()) {
                    case Chinese: {
                        // A missing or "￥" currency flag falls back to the language's own unit
                        // suffix ("元" or "RMB"); "$" is joined to the amount with no space, and
                        // any other flag is separated from it by a space.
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
            // Centres displayText on a 20-byte-wide line by counting GBK bytes, so each Chinese
            // character takes two columns; a 6-character Chinese text is 12 bytes, giving (20 -
            // 12) / 2 = 4 leading spaces, and text of 20 bytes or more gets none.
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
            // Opening the reader is asynchronous; startWait blocks this thread until onEvent
            // delivers the OpenCardReaderEvent, with TIMEOUT giving the device 60 seconds to see a
            // card.
            cardReader.openCardReader(cardTypes, TIMEOUT, TimeUnit.SECONDS, sb.toString(), listener);
            listener.startWait();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the prompt or opening the reader closes it again; only a
            // timeout reports NO_RESPONSE, and every other exception reports BAD_SWIPE with a null
            // map.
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
            // A user cancel or an empty list of opened readers ends with NONE, and this is tested
            // before isSuccess, so a cancelled event is never reported as BAD_SWIPE.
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
                // flowbcd is the BCD of the 12-digit orderId followed by the BCD of trackRandow;
                // the swiper, EMV and contactless paths all receive the same bytes.
                byte[] bProCode = ISOUtils.str2bcd(orderId, true);
                byte[] bTime = ISOUtils.str2bcd(trackRandow, true);
                byte[] flowbcd = ISOUtils.concat(bProCode, bTime);
                logger.debug("orderid:" + orderId + " trackRandom: " + trackRandow + " anthrandom:" + authRandow);
                logger.debug(OPEN_CARD_READER_TYPE_COLON.toString() + moduleTypes[0]);
                // Only the first opened reader decides the card path.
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
                        if (readSwiperResult.getResultCode() == SwipRespCode.SUCCESS) {
                            String last_date = null;
                            String last_service_code = null;
                            String last_account = null;
                            try {
                                initDeviceInfo();
                                byte[] servicecode = readSwiperResult
                                        .getSecondTrackValidAndSeriveCode();
                                // The valid-and-service-code field must be exactly 7 bytes: the
                                // first 4 are the expiry date and the next 3 the service code, and
                                // any other length leaves both keys out of the map.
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
                                    // The result of this substring is discarded, so the full
                                    // three-character service code is what gets stored.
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
                                    byte[] tmp = new byte[2];
                                    System.arraycopy(sAdditionData, 0, tmp, 0, tmp.length);
                                    int len = ISOUtils.bytesToInt(tmp, 0, 2, true);
                                    byte[] odata = new byte[len];
                                    System.arraycopy(sAdditionData, 2, odata, 0, odata.length);
                                    byte[] ramdom = new byte[16];
                                    System.arraycopy(sAdditionData, 2 + len, ramdom, 0,
                                            ramdom.length);
                                    checkCardReaultMap.put(
                                            CheckCardResultKey.cardholderName.getValue(),
                                            new String(odata));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If the card details are not confirmed, or the online transaction is
                            // not confirmed below, the method returns without sending any
                            // check-card result.
                            if (!confirmCardInfo(amountString, last_account, last_date)) {
                                return;
                            }

                            SecurityModule module = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                            AuthorizeDeviceResponse response = module.authorizeDevice(ISOUtils.str2bcd(authRandow, true));
                            checkCardReaultMap.put(CheckCardResultKey.authData.getValue(), bytes2HexString(response.getAuthOutputData()));
                            // The tusn value is the fixed prefix "00000303" followed by the device
                            // serial number, while SN carries the CSN, the same value as deviceId.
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
                        // For contact IC the check-card result, with no track or PAN data, is
                        // reported before the EMV flow starts, and the EMV outcome arrives later
                        // through emvControllerListener.
                        onReturnCheckCardResult(cardType, checkCardResult);
                        //后面需要插卡
                        onStartPboc();
                        int procode = 0;
                        int innercode = 0;
                        boolean forcesOnline = false;
                        // cases are ordinals of PbocOption
                        switch (pbocOption.ordinal()) {
                            case 1:
                            case 7:
                            case 22:
                            case 23:
                                procode = 0;
                                innercode = 1;
                                forcesOnline = true; break;
                            case 2:
                            case 6:
                            case 17:
                                procode = 49;
                                innercode = 13;
                                forcesOnline = true; break;
                            case 3:
                                procode = 96;
                                innercode = 33;
                                forcesOnline = true; break;
                            case 4:
                                procode = 49;
                                innercode = 37;
                                forcesOnline = false; break;
                            case 5:
                                procode = 10;
                                innercode = 10;
                                forcesOnline = false; break;
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                                procode = 3;
                                innercode = 12;
                                forcesOnline = true; break;
                            case 13:
                                procode = 0;
                                innercode = 11;
                                forcesOnline = false; break;
                            default:
                                procode = 0;
                                innercode = 1;
                                forcesOnline = false; break;
                        }
                        try {
                            // isCancel and isICcardTrade are set before startEmvUMS, so they are
                            // already true even if the call throws and the EMV flow is cancelled.
                            isCancel = true;
                            isICcardTrade = true;
                            // A TRANSFER transaction overrides whatever codes the option chose
                            // with processing code 40 and inner code 6, and keeps its force-online
                            // flag.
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
                                    + "identifier:" + mTusn + "\n"
                                    + "forceOnline:" + forcesOnline + "\n"
                                    + "flowbcd:" + Arrays.toString(flowbcd));
                            // Contact EMV is started with orderIdNow, the untrimmed order id,
                            // unlike the contactless path, which gets the 12-character one.
                            controller.startEmvUMS(procode, innercode, tradeAmount,
                                    orderIdNow, mTusn, forcesOnline, flowbcd);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onError(ErrorCode.UNKNOWN,
                                    ERR_TRANSACTION_OF_IC_CARD.toString());
                            controller.cancelEmv();
                        }
                        break;
                    }
                    case COMMON_NCCARD: {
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
                        }
                        // For contactless, the result is reported first and then startQpboc runs
                        // the qPBOC flow with the option, the two-decimal amount and the trimmed
                        // orderId.
                        onReturnCheckCardResult(nfcType, checkCardResult);
                        isICcardTrade = true;
                        logger.debug(CONTACTLESS_TRADE_PARAMETERS_COLON.toString());
                        logger.debug("pbocOption:" + pbocOption + "\n"
                                + "tradeAmount:" + tradeAmount + "\n"
                                + "orderId:" + orderId + "\n"
                                + "identifier:" + mTusn + "\n"
                                + "flowbcd:" + Arrays.toString(flowbcd)
                        );
                        startQpboc(pbocOption, tradeAmount, flowbcd, orderId, mTusn);
                        break;
                    }
                    // An opened reader type that is none of swiper, contact or contactless is
                    // reported as UNKNOWN through onError.
                    default: {
                        String s = ERR_NOT_SUPPORT_CARD_TYPE.toString();
                        ErrorCode errorCode = ErrorCode.UNKNOWN;
                        onError(errorCode, s);
                        return;
                    }
                }
            }
        }
    }
}
