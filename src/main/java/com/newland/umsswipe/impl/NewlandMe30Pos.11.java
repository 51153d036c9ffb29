package com.newland.umsswipe.impl;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import com.newland.umsswipe.log.RunningModel;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NewlandMe30Pos implements UMSSwipeICC {

    Hashtable<String, String> data;

    private Device device;
    private UMSSwipeICCDelegate umsSwipeBasicDelegate;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs this class. That thread must have a looper, or construction throws.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {}
    };

    /********************************************
     *                  日志
     ********************************************/
    static class logger {
        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String msg) {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }

        /**
         * Writes at debug level, like debug(), so error messages are filtered by the same debug
         * switch as other logs.
         */
        public static void error(String msg) {
            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }

    }



    /********************************************
     *                   辅助
     ********************************************/




    private String getManufacturer(String str) {
        String str2 = "";
        if (str.equals("0001")) {
            str2 = "Newland";
        } else if (str.equals("0002")) {
            str2 = "Landi";
        } else if (str.equals("0003")) {
            str2 = "Pax";
        } else if (str.equals("0004")) {
            str2 = "Sunyard";
        } else if (str.equals("0005")) {
            str2 = "Xinguodu";
        } else if (str.equals("0006")) {
            str2 = "dynamicode";
        } else if (str.equals("0007")) {
            str2 = "Hisense";
        } else if (str.equals("0008")) {
            str2 = "Newpos";
        } else if (str.equals("0009")) {
            str2 = "Centerm";
        }
        return str2;
    }


    private String getDeviceModel(String str) {
        String str2 = "";
        if (str.equals("0031")) {
            str2 = "ME31";
        } else if (str.equals("0030")) {
            str2 = "ME30";
        } else if (str.equals("0035")) {
            str2 = "M35";
        } else if (str.equals("0036")) {
            str2 = "M36";
        } else if (str.equals("0180")) {
            str2 = "D180";
        } else if (str.equals("D200")) {
            str2 = "D200";
        } else if (str.equals("0210")) {
            str2 = "D210";
        } else if (str.equals("0218")) {
            str2 = "Vi218";
        } else if (str.equals("0200")) {
            str2 = "K200";
        } else if (str.equals("4702")) {
            str2 = "G2";
        } else if (str.equals("0020")) {
            str2 = "HZ-M20";
        } else if (str.equals("0022")) {
            str2 = "HZ-M22";
        } else if (str.equals("5008")) {
            str2 = "P8";
        } else if (str.equals("4E58")) {
            str2 = "N58";
        } else if (str.equals("0821")) {
            str2 = "C821";
        } else if (str.equals("0933")) {
            str2 = "C933E";
        }
        return str2;
    }

    /********************************************
     *               Handler回调
     ********************************************/
    private void onReturnPINResult(final UMSSwipeBasic.PINResult PINResult, final String pinKsn, final String PIN) {

        // Each callback is posted through mHandler, so the delegate runs on the looper thread that
        // built this object rather than on the caller's thread. The delegate is read when the
        // Runnable runs, so clearing it in between drops the callback without an error.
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

    private void onRequestOnlineProcess(final Hashtable<String, String> requestOnlineProcessStringStringHashtable) {
        logger.debug("onRequestOnlineProcess:");


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onRequestOnlineProcess(requestOnlineProcessStringStringHashtable);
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

    private void onReturnUpdateRIDResult(final boolean b) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateRIDResult(b);
                }
            }
        });
    }

    private void onReturnPowerOnIccResult(final boolean isAsyncReader, final String ksn, final String atr, final int len) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOnIccResult(isAsyncReader, ksn, atr, len);
                }
            }
        });
    }

    private void onReturnPowerOffIccResult(final boolean b) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnPowerOffIccResult(b);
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

    private void onReturnUpdateAIDResult(final boolean b) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnUpdateAIDResult(b);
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

    private void onReturnCheckDeviceResult(final boolean b) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (umsSwipeBasicDelegate != null) {
                    umsSwipeBasicDelegate.onReturnCheckDeviceResult(b);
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

    /**
     * NORMAL maps to OK and OUTOF_PAPER maps to NO_PAPER. Every other printer status, including
     * null, maps to FAIL.
     */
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
        if (on) {
            RunningModel.isDebugEnabled = true;

        } else {
            RunningModel.isDebugEnabled = false;
        }

    }

    /** 加载菜单 **/
    public LoadMenuResult loadMenu(MenuRoot menuRoot, int menuType, byte[] menuData, byte[] extData, long time, TimeUnit unit){
        // The device must already be set. A null device, or a device without an LCD module, fails
        // here.
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, menuType, menuData, extData, time, unit);
        return result;
    }

    /** 加载菜单 **/
    public LoadMenuResult loadMenu(MenuRoot menuRoot, long time, TimeUnit unit){
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        LoadMenuResult result = lcd.loadMenu(menuRoot, time, unit);
        return result;
    }


    /** 启动菜单 **/
    public String launchMenu(long time, TimeUnit unit){
        LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
        String result = lcd.launchMenu(time, unit);
        return result;
    }

    /**
     * 加载自定义测试菜单，每个键值对生成一个按钮菜单
     */
    public LoadMenuResult loadTestMenu(LinkedHashMap<String, String> menuMap, int menuType) {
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
        Charset charset = Charset.forName("GBK");

        StringBuilder appendStr = new StringBuilder();
        StringBuilder displayStr = new StringBuilder();

        int sumLen = 0;
        // Walks one UTF-16 char at a time, so a supplementary character (surrogate pair) is split
        // and each half is encoded on its own by GBK.
        for (int j = 0; j < str.length(); j++) {
            String temp = str.substring(j, j + 1);
            int len = temp.getBytes(charset).length;
            sumLen = sumLen + len;
            // A line that reaches exactly 20 bytes is closed with the current char included, and
            // the byte count restarts at zero. With ASCII input, 20 characters make one full line.
            if (sumLen == 20) {
                displayStr.append(appendStr);
                appendStr = new StringBuilder();
                displayStr.append(temp).append("\r\n");
                sumLen = 0;
            } else if (sumLen > 20) {
                displayStr.append(appendStr);
                appendStr = new StringBuilder();
                displayStr.append("\r\n");
                appendStr.append(temp);
                sumLen = len;
            } else {
                appendStr.append(temp);
            }
        }
        // Whatever is left under 20 bytes is appended without a trailing line break. Empty input
        // returns an empty string, and a null input throws at str.length().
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
        String pagingString = divideStringByPage(str);

        KeyBoard keyBoard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
        Set<KeyMode> acceptableKeys = new HashSet<KeyMode>();
        acceptableKeys.add(KeyMode.Enter);
        acceptableKeys.add(KeyMode.Cancel);
        byte bt = keyBoard.readWithWords(acceptableKeys, pagingString, timeout, TimeUnit.SECONDS);

        return bt;
    }

    /**
     * Wraps the "key:value" pair on its own, so each pair starts its 20-byte line count from zero.
     */
    private void append(StringBuilder sb, String key, String value) {
        sb.append(divideStringByPage(key + ":" + value));
    }

    /**
     * Adds a line break after the pair even when the wrapped text already ended with one, which
     * can leave a blank line.
     */
    private void appendLine(StringBuilder sb, String key, String value) {
        append(sb, key, value);
        sb.append("\r\n");
    }

    private void appendLine(StringBuilder sb, String value) {
        sb.append(value);
        sb.append("\r\n");
    }

    /**
     * A null or empty string gives zero. Any other text that is not numeric makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    private BigDecimal parseDecimal(String val) {
        if (!TextUtils.isEmpty(val)) {
            return new BigDecimal(val);
        }
        return BigDecimal.ZERO;
    }

}
