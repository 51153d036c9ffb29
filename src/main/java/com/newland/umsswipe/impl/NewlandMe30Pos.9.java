package com.newland.umsswipe.impl;
import android.os.Handler;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {
    /**
     * PIN entry timeout, in seconds.
     */
    public static final Integer TIMEOUT = 60;
    private Device device;
    private EmvTransController controller;
    private UMSSwipeBasic.PbocOption pbocOptionNow;
    private String orderIdNow;
    /**
     * This field is replaced on each transaction. The PIN listener fills it in later, so a new
     * transaction that starts before the listener fires changes which table it writes into.
     */
    Hashtable<String, String> data;

    /**
     * Both methods write to the UMS logger and the device logger at debug level. error does not
     * raise the level.
     */
    static class logger {
        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String msg) {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }

        public static void error(String msg) {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }
    }

    /**
     * Builds the online-request fields from the EMV data and then starts PIN entry on working key
     * 1. The result arrives asynchronously in the listener, which completes data and hands it on.
     */
    private void QPBOCInputPin(EmvTransInfo emvTransInfo) {
        data = new Hashtable<String, String>();
        try {
            String cardSequenceNumber = emvTransInfo.getCardSequenceNumber();
            String cardSeqNum = "";
            if (cardSequenceNumber != null && !cardSequenceNumber.isEmpty()) {
                // Left-pads the card sequence number with zeros to three digits, so "1" becomes
                // "001". Values of three or more digits are not padded.
                for (int i = cardSequenceNumber.length(); i < 3; i++) {
                    cardSeqNum += "0";
                }
            }
            cardSeqNum += cardSequenceNumber;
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
            // The KSN hex string is split in two. Characters 0 to 16 (the first 8 bytes) become
            // pbocKsn and characters 20 to 36 (bytes 10 to 17) become trackKsn. The KSN must be at
            // least 18 bytes or substring throws.
            data.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
            data.put(OnlineProcessKey.encTrack2Ex.toString(), bytes2HexString(emvTransInfo.getTrack_2_eqv_data()));
            data.put(OnlineProcessKey.trackKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(20, 36));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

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
                                // Only the first 8 bytes of the PIN KSN (16 hex characters) are
                                // kept.
                                String pinKsn = ISOUtils.hexString(event.getKsn()).substring(0, 16);
                                // An encrypted PIN block that contains sixteen hex zeros is
                                // treated as a bypass. PIN and pinKsn are then sent as empty
                                // strings, not left out.
                                if (PIN.contains("0000000000000000")) {
                                    pinResult = UMSSwipeBasic.PINResult.BYPASS;
                                    PIN = "";
                                    pinKsn = "";
                                }
                                data.put(OnlineProcessKey.pinKsn.toString(), pinKsn);
                                data.put(OnlineProcessKey.encPIN.toString(), PIN);
                                // For the three online-pay options, needReversel starts on its own
                                // thread before the online request is raised. The two run
                                // concurrently.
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
                                // Called for both the ENTERED and BYPASS outcomes, with data
                                // carrying the PIN fields set just above.
                                onRequestOnlineProcess(data);
                            } else if (event.isFailed()) {
                                Exception error = (Exception) event.getException();
                                // A device error whose message holds "nativeCode:06" is reported
                                // as a user cancel, not as a communication error.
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
     * Collects the card and EMV fields into a new data table and reports it with the given
     * transaction result. The outer try also stops exceptions from the callback from propagating.
     */
    private void qpbocResult(EmvTransInfo emvTransInfo, String trackEncryptedData, UMSSwipeBasic.TransactionResult transactionResult) {
        logger.debug("qpbocResult,transactionResult=" + transactionResult);
        try {
            // Called only for its effect of getting the storage manager for this device. The
            // return value is not used.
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
                data.put("identifier", trackEncryptedData);
                // pbocKsn is added only when a KSN is present. Unlike the PIN path, trackKsn is
                // never set here.
                if (emvTransInfo.getKsn() != null) {
                    data.put(OnlineProcessKey.pbocKsn.toString(), bytes2HexString(emvTransInfo.getKsn()).substring(0, 16));
                }

                data.put("transactionAmount", getString(emvTransInfo.getAmountAuthorisedNumeric()));
                String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

                if (checkString(emvTransInfo.getTransaction_time())) {
                    String time = emvTransInfo.getTransaction_time();
                    String date = emvTransInfo.getTransactionDate();
                    // The first two digits of the current year are prefixed to the 6-digit date
                    // and 6-digit time, each zero-padded after integer parsing. For example, year
                    // 2024, date "240315" and time "93015" give "20240315093015". A non-numeric
                    // date or time throws, and the remaining fields are then skipped.
                    String transactionTime = year.substring(0, 2) + String.format("%06d", Integer.parseInt(date)) + String.format("%06d", Integer.parseInt(time));
                    data.put("transactionTime", transactionTime);
                    // transactionId is built exactly like transactionTime.
                    String transactionId = year.substring(0, 2) + String.format("%06d", Integer.parseInt(date)) + String.format("%06d", Integer.parseInt(time));
                    data.put("transactionId", transactionId);
                }

                data.put("cardBalance", getString(emvTransInfo.getPbocCardFunds()));
                data.put(OnlineProcessKey.orderId.toString(), orderIdNow);
                // Only the first four characters of the expiry date are kept. A shorter or null
                // value throws, and cardExpiredDate is left out.
                data.put("cardExpiredDate", getString(emvTransInfo.getCardExpirationDate().substring(0, 4)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always reached unless OffLineStorageManager.getInstance throws. The data passed is
            // the field, which may still hold an earlier table if the inner block failed before it
            // was replaced.
            onReturnTransactionResult(transactionResult, data);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * onlineDate must be 14 digits in the form yyyyMMddHHmmss. If it cannot be parsed, the device
     * clock is left unchanged.
     */
    private void getDeviceDate(String onlineDate) {
        DeviceManager deviceManger = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date date = sdf.parse(onlineDate);
            deviceManger.setDeviceDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the content plus a cancel/OK prompt and waits up to 30 seconds for Cancel or Enter. It
     * returns false only on the cancel key. In that case any running EMV flow is cancelled and a
     * CANCEL result is reported before returning.
     */
    private boolean confirm(StringBuilder contentbuilder) {
        contentbuilder.append(NewlandMe30PosLanguage.CANCEL_OK.toString());
        contentbuilder.append("\r\n");
        KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> mode = new HashSet<KeyMode>();
        mode.add(KeyMode.Cancel);
        mode.add(KeyMode.Enter);
        // Any return value other than 27 counts as confirmation.
        int time = keyboard.readWithWords(mode, contentbuilder.toString(), 30L, TimeUnit.SECONDS);
        // 27 is the cancel key
        if (time == 27) {
            if (controller != null) {
                controller.cancelEmv();
            }

            onReturnTransactionResult(UMSSwipeBasic.TransactionResult.CANCEL, new Hashtable<String, String>());
            return false;
        }
        return true;
    }

    private boolean confirmCardInfo(String amount, String cardNo, String endDate) {
        // Only the exact string "0.00" skips confirmation. Other zero spellings such as "0" still
        // go on to the option check.
        if (amount.equals("0.00")) {
            return true;
        } else if (!UMSSwipeBasic.PbocOption.GET_TRACK2.equals(pbocOptionNow)) {
            return true;
        } else {
            StringBuilder contentbuilder = new StringBuilder();
            appendLine(contentbuilder, NewlandMe30PosLanguage.SHOW_CONFIRM_DCC_AGREEMENT_AMOUNT.toString(), amount.toString());
            appendLine(contentbuilder, cardNo);
            appendLine(contentbuilder, NewlandMe30PosLanguage.EXPIRY_DATE.toString(), endDate);
            return confirm(contentbuilder);
        }
    }

    private boolean confirmOnlineTransaction(String amount) {
        if (amount.equals("0.00")) {
            return true;
        } else if (!UMSSwipeBasic.PbocOption.BEA_ONLINE_PAY.equals(pbocOptionNow) && !UMSSwipeBasic.PbocOption.BEA_CNY_ONLINE_PAY.equals(pbocOptionNow)) {
            return true;
        } else {
            StringBuilder contentbuilder = new StringBuilder();
            appendLine(contentbuilder, amount.toString());
            appendLine(contentbuilder, NewlandMe30PosLanguage.CONFIRM_TRANSACTION.toString());
            contentbuilder.append("\r\n");
            return confirm(contentbuilder);
        }
    }

    /**
     * The toString names of these constants are the keys used in the online-process data tables.
     */
    public static enum OnlineProcessKey {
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
}
