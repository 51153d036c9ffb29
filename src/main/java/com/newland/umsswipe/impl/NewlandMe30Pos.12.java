package com.newland.umsswipe.impl;
import android.os.Handler;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {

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

    // log module
    static class logger {

        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String str) {
            umsLogger.debug(str);
            newlandLogger.debug(str);

        }

        public static void error(String str) {
            umsLogger.debug(str);
            newlandLogger.debug(str);
        }
    }

    private UMSSwipeICCDelegate umsSwipeBasicDelegate;
    private Device device;                          // device
    private EmvTransController controller;
    private UMSSwipeBasic.PbocOption pbocOptionNow;
    private String currencySymbolNow;

    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> dccInfo) throws Exception {

        String disclosure = dccInfo.get("disclosure");
        String amountForeignCurrency = dccInfo.get("amountForeignCurrency");
        String foreignCurrencyCode = dccInfo.get("foreignCurrencyCode");
        BigDecimal amountForeignCurrencyCt = BigDecimal.ZERO;
        // The foreign amount is converted only when the foreign currency code is "cny"
        // (case-insensitive); for any other code the line shown later reads 0.00. A null code
        // skips conversion and appends "null" text below.
        if (foreignCurrencyCode != null && foreignCurrencyCode.toLowerCase().equals("cny")) {
            BigDecimal digitby100 = parseDecimal(amountForeignCurrency);
            // Same minor-unit conversion as the CNY line, e.g. "5000" becomes 50.00.
            amountForeignCurrencyCt = digitby100.divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN);
        }

        String amountCny = dccInfo.get("amountCny");
        // The CNY amount string is in minor units (cents); it is scaled to two places, divided by
        // 100 and rounded again, e.g. "12345" becomes 123.45. A null or unparseable value depends
        // on parseDecimal, not shown here.
        String numberCurrencyCny = parseDecimal(amountCny).setScale(2, RoundingMode.HALF_DOWN).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_DOWN).toString();
        String exchangeRate = dccInfo.get("rate");
        String raisePrice = dccInfo.get("markup");

        StringBuilder sb = new StringBuilder();
        appendLine(sb, "CNY", numberCurrencyCny);
        //-----限制DCC汇率 raisePrice 一行内 字符长度--------//
        int transcurrencyLen = sb.toString().getBytes("GBK").length;
        append(sb, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_EXCHANGE_RATE.toString(), exchangeRate);
        sb.append("  ");
        append(sb, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_RAISE_PRICE.toString(), raisePrice);
        // Only the bytes of the rate and markup segment are counted by subtracting the length
        // recorded before it, e.g. 40 total bytes minus 18 gives 22.
        int markupLen = sb.toString().getBytes("GBK").length - transcurrencyLen;

        // When the rate and markup segment exceeds 20 bytes, a space is appended instead of a line
        // break; a segment of 20 bytes or less ends its own line.
        if (markupLen > 20) {
            sb.append("  ");
        } else {
            sb.append("\r\n");
        }

        appendLine(sb, foreignCurrencyCode, amountForeignCurrencyCt.toString());
        // The last line lists the two choices the keyboard accepts: key 1 for the foreign
        // currency, key 2 for CNY.
        sb.append("1.").append(foreignCurrencyCode).append("          2.CNY").append("\r\n");
        String englishMessage = sb.toString();

        System.out.println(englishMessage);

        KeyBoard keyBoard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> modes = new HashSet<KeyMode>();
        modes.add(KeyMode.NUM_1);
        modes.add(KeyMode.NUM_2);
        // Only keys 1 and 2 are accepted, with a 30 second timeout. Any other returned value
        // leaves the result at "01".
        byte selectKey = keyBoard.readWithWords(modes, englishMessage, 30, TimeUnit.SECONDS);

        // "01" is the default result, reported when no expected key comes back.
        String dccAcceptResult = "01";
        logger.debug("showConfirmDCCAgreement selectKey = " + selectKey);
        switch (selectKey) {
            // 49 is the ASCII code of '1'; choosing the foreign currency also requires confirming
            // the disclosure text.
            case 49: // key '1'

                byte disclosureKey = drawString(disclosure, 30);
                logger.debug("showConfirmDCCAgreement disclosureKey = " + disclosureKey);
                // 13 is the ASCII carriage return, so only Enter on the disclosure screen accepts
                // DCC with "00".
                if (disclosureKey == 13) { // enter key
                    dccAcceptResult = "00";
                } else {
                    dccAcceptResult = "01";

                    // The EMV flow is cancelled only if a controller exists, and the transaction
                    // is reported as cancelled with an empty result table before the DCC result is
                    // sent.
                    if (controller != null) {
                        controller.cancelEmv();
                    }

                    onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
                }

                break;
            // 50 is the ASCII code of '2'; choosing CNY reports "02" with no disclosure step.
            case 50: // key '2'
                dccAcceptResult = "02";
                break;
        }
        logger.debug("showConfirmDCCAgreement dccAcceptResult = " + dccAcceptResult);

        // The delegate always receives a result code, including after a cancellation on the
        // disclosure screen.
        this.umsSwipeBasicDelegate.onReturnConfirmDCCAgreementResult(dccAcceptResult);

    }

    @Override
    public String getApiVersion() {
        return "NewlandME30_Android_Driver_3.0.0.2";
    }

    @Override
    public void notifyLanguageSwitch(String languageCode) {

        // Only "zh-CN" and "en-US" are accepted; any other code throws before the language
        // changes. A null code throws NullPointerException from the string switch.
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

        // The language setting is stored even when no device is connected; the LCD is updated only
        // while the device is alive.
        if (null != device && device.isAlive()) {
            LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
            lcd.setLanguage(NewlandMe30PosLanguage.getLanguage());
        }

    }

    //region testing
    public void testPinInput(AccountInputType inputType, String inputAmount) {
        try {
            if (checkBTState()) {
                startPininput(inputType, inputAmount);
            } else {
                onNoDeviceDetected();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The screen is cleared after a failure so a partial PIN prompt does not stay
                // displayed.
                LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
                lcd.clearScreen();

            } catch (Exception e2) {
                e.printStackTrace();
            }
        }


    }

    public boolean testConfirm1() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.GET_TRACK2;
        return confirmCardInfo("100.00", "623063000100010001", "201801");
    }

    public boolean testConfirm2() {
        pbocOptionNow = UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY;
        currencySymbolNow = "SGD";
        return confirmOnlineTransaction("100.00");
    }

    private boolean checkString(String s) {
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

    public enum CheckCardResultKey {
        trackKsn("trackKsn"),
        maskedPAN("maskedPAN"),
        cardholderName("cardholderName"),
        expiryDate("expiryDate"),
        serviceCode("serviceCode"),
        encTrack2Ex("encTrack2Ex"),
        deviceId("deviceId"),
        encTrack2RSA("encTrack2RSA"),
        authData("authData");

        CheckCardResultKey(String value) {
            this.value = value;
        }

        private String value;

        public String getValue() {
            return this.value;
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

    public enum KSN_KEY {
        device_id("deviceId"),
        trackKsn("trackKsn"),
        pbocKsn("pbocKsn"),
        pinKsn("pinKsn");

        KSN_KEY(String value) {
            this.value = value;
        }

        private String value;

        public String getValue() {
            return this.value;
        }
    }

    public enum DeviceInfoKey {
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

    public enum OfflineInquiryKey {
        PAN,
        Balance,
        Transactions,
        Merchant,
        Amount,
        Type,
        Time
    }

    /**
     * One-shot listener: onEvent records the event and releases one thread blocked in startWait.
     */
    private class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
        private final Object syncObj = new Object();
        private T event;
        private boolean isClosed = false;

        @Override
        public Handler getUIHandler() {
            return null;
        }

        @Override
        public void onEvent(T t, Handler handler) {
            event = t;
            // The flag is set under the lock so a waiter that checks it later returns at once
            // instead of blocking on a notify that already happened.
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }
        }

        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                // A single if rather than a loop means a spurious wakeup returns before any event
                // arrives, so callers may see a null event.
                if (!isClosed) {
                    syncObj.wait();
                }
            }
        }
    }

    /**
     * Same one-shot wait pattern as EventHolder: awaitEvent returns at once if the event already
     * arrived.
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
                // The flag is checked once, not in a loop, so a spurious wakeup can return with no
                // event stored.
                if (!isClosed) {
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
