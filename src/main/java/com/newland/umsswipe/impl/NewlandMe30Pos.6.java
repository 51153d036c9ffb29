package com.newland.umsswipe.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.chinaums.umsswipe.api.UMSSwipeBasic.PrintInfoResult;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.util.concurrent.TimeUnit;

/**
 * This adapts the UMS swipe ICC interface to a Newland device. printInfo runs on its own thread
 * and reports through onReturnPrintInfoResult.
 */
public class NewlandMe30Pos implements UMSSwipeICC {

    private Device device;

    private GetDeviceInfo deviceInfo;

    /**
     * This is the printer call timeout, in seconds, for every print and printBytes call in this
     * class.
     */
    public final static Integer TIMEOUT = 60;

    @Override
    public void printInfo(final int printTime, final String info) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                PrinterStatus printerStatus = PrinterStatus.BUSY;
                try {
                    // The Bluetooth check runs first, so no module is requested from a device that
                    // is not connected.
                    if (!checkBTState() || device == null) {

                        onNoDeviceDetected();
                        return;
                    }

                    // 判断是否支持当前功能
                    SecurityModule securityModule = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
                    deviceInfo = securityModule.getDeviceInfo();
                    // Capability 7 is read from the device state. Without it, the run reports
                    // NOT_SUPPORTED and prints nothing.
                    boolean support = isSupport(7, deviceInfo.getDeviceState());
                    if (!support) {

                        onReturnPrintInfoResult(PrintInfoResult.NOT_SUPPORTED);
                        return;
                    }

                    Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
                    printer.init();
                    // The status is read once after init. Only NORMAL starts printing. OUTOF_PAPER
                    // and every other status report at once without sending data.
                    printerStatus = printer.getStatus();

                    // strPrintData is consumed from the front as lines are taken, and sb holds
                    // lines that have been taken but not yet sent.
                    String strPrintData = info;
                    StringBuffer sb = new StringBuffer();
                    LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);

                    switch (printerStatus) {
                        case NORMAL:
                            // The loop runs while unparsed input remains or the buffer still holds
                            // lines not yet sent. Each pass takes one newline-terminated line into
                            // cmd, or, when no newline is left, flushes the buffer and the
                            // trailing text and goes round again.
                            while (strPrintData.length() > 0 || sb.toString().length() > 0) {

                                PrintInfoResult printInfoResult = null;
                                String cmd = "";
                                // 查找换行标记上的数据
                                int dataLen = strPrintData.length();
                                int nextLineIndex = strPrintData.indexOf("\n");
                                logger.debug("打印数据长度：" + dataLen + "回车位置：" + nextLineIndex);
                                if (nextLineIndex != -1) {
                                    // cmd keeps its trailing "\n", so buffered lines print on
                                    // separate rows. The pause parser below also depends on that
                                    // last character being the newline.
                                    cmd = strPrintData.substring(0, nextLineIndex + 1);
                                    logger.debug("打印指令：" + cmd);
                                    strPrintData = strPrintData.substring(nextLineIndex + 1);
                                } else {
                                    try {
                                        // No newline is left here, so any lines buffered so far
                                        // must go out before the trailing text. Otherwise they
                                        // would print after it, out of order.
                                        if (sb.toString().length() > 0) {
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (bool != PrinterResult.NORMAL) {
                                                if (bool == PrinterResult.OUTOF_PAPER) {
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
                                            // The buffer is reset only after a NORMAL result.
                                            // Every other result returns first, so no text is ever
                                            // sent twice.
                                            sb = new StringBuffer();
                                        }
                                        // The limit is measured in GBK bytes, not chars, because a
                                        // CJK char takes two bytes in GBK. For example, 300
                                        // Chinese chars are 300 in length but 600 bytes, so they
                                        // take this branch.
                                        if (strPrintData.getBytes("GBK").length > 500) {
                                            int strLen = strPrintData.length();
                                            // The cut is 500 chars, not 500 bytes. With the
                                            // 300-char example, pageLen is 300 and the whole tail
                                            // is sent at once. Longer text is cut into 500-char
                                            // slices, one per pass, and the continue after the try
                                            // lets the next pass handle the rest.
                                            int pageLen = Math.min(500, strLen);
                                            String str1 = strPrintData.substring(0, pageLen);
                                            strPrintData = strPrintData.substring(pageLen);
                                            sb.append(str1);
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (bool != PrinterResult.NORMAL) {
                                                if (bool == PrinterResult.OUTOF_PAPER) {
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
                                            // The tail fits, so it is sent in one call. Clearing
                                            // strPrintData together with the buffer lets the loop
                                            // condition become false and end the loop.
                                            sb.append(strPrintData);
                                            logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                            PrinterResult bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;
                                            if (bool != PrinterResult.NORMAL) {

                                                if (bool == PrinterResult.OUTOF_PAPER) {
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
                                    // This continue must stay. Without it, an empty cmd would fall
                                    // through to the pause, image and buffering steps below.
                                    continue;
                                }

                                // A pause line flushes the buffer before waiting, so text that
                                // comes before the pause is on paper when the wait starts.
                                int foundPause = cmd.indexOf("*pause");
                                if (foundPause != -1) {
                                    try {
                                        logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                        PrinterResult bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                        printInfoResult = PrintInfoResult.OK;
                                        if (bool != PrinterResult.NORMAL) {
                                            if (bool == PrinterResult.OUTOF_PAPER) {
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
                                        System.out.println("------------------------打印结果：" + bool);
                                        sb = new StringBuffer();
                                    } catch (Exception e) {
                                        lcd.clearScreen();
                                        lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL.toString(), 3);
                                        e.printStackTrace();
                                        onReturnPrintInfoResult(PrintInfoResult.FAIL);
                                        return;
                                    }
                                    // The pause value is whatever follows "*pause" up to, but not
                                    // including, the trailing newline, with all spaces removed.
                                    // printPause gets it as a string, still unparsed.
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
                                        // The width*height field runs from offset 9 of the cut cmd
                                        // to the next space. A missing space, a missing "*" or a
                                        // non-numeric value throws, and the catch below reports
                                        // FAIL instead of printing a broken image.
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
                                    // A line with an image marker but no "data:" is not printed as
                                    // an image. It falls through to normal text buffering, marker
                                    // included.
                                    int dataSign = cmd.indexOf("data:");
                                    if (dataSign != -1) {

                                        try {
                                            // 数据头不完整时在此抛出异常
                                            cmd.substring(dataSign + "data:".length(), dataSign + 12);

                                            PrinterResult bool = PrinterResult.NORMAL;

                                            // Text buffered before the image is flushed first, so
                                            // it prints above the image.
                                            bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                            printInfoResult = PrintInfoResult.OK;

                                            // 打印图片
                                            if (bool == PrinterResult.NORMAL) {

                                                StringBuffer imageBytesToBuPrint  = new StringBuffer();

                                                // The base64 payload starts at dataSign + 12.
                                                // nextLineIndex was measured on the line before cmd
                                                // was cut at imageSign, so this end index is only
                                                // correct when the marker is at the start of the
                                                // line.
                                                String encodeStr = cmd.substring(dataSign + 12, nextLineIndex);
                                                // lessData is the image header up to the payload
                                                // start. It is printed as its own line before the
                                                // bitmap rows are sent.
                                                String lessData = cmd.substring(0, dataSign + 12);

                                                // Flag 2 is the android.util.Base64 NO_WRAP flag.
                                                byte[] bytes = Base64.decode(encodeStr, 2);
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                                //图片缩放
                                                Bitmap bitmapScale = reSizeBitmap(bitmap, wide, hight);

                                                byte[][] mapArray = bitmap2bytes(bitmapScale);
                                                int w = bitmapScale.getWidth();
                                                // maxh is the number of bitmap rows joined into one
                                                // printBytes call. Each call sends up to maxh rows
                                                // and then a newline.
                                                int maxh = calMaxH(w);  // 每次传输的图片行数

                                                bool = printer.print(imageBytesToBuPrint.toString(), TIMEOUT, TimeUnit.SECONDS);
                                                printInfoResult = PrintInfoResult.OK;

                                                if (bool == PrinterResult.NORMAL) {

                                                    // 分割字节后打印   start
                                                    bool = printer.print(new StringBuffer().append(lessData + "\n").toString(), TIMEOUT, TimeUnit.SECONDS);

                                                    if (bool == PrinterResult.NORMAL) {

                                                        sb = new StringBuffer();
                                                        // Rows are sent in chunks of maxh. The last chunk
                                                        // may be shorter because maxBytesToSend is clamped
                                                        // to the rows left. For example, with 10 rows and
                                                        // maxh 4, the chunks are rows 0-3, 4-7 and 8-9.
                                                        for (int i = 0; i < mapArray.length - 1; i += maxh) {

                                                            int maxBytesToSend = Math.min(maxh, mapArray.length - i);
                                                            byte[] bytesToSend = new byte[0];

                                                            // 拼接一次要传输的字节数组
                                                            for (int j = i; j < i + maxBytesToSend; j++) {

                                                                bytesToSend = ISOUtils.concat(bytesToSend, mapArray[j]);

                                                            }
                                                            // 打印一次
                                                            bytesToSend = ISOUtils.concat(bytesToSend, "\n".getBytes());

                                                            // Paper status is polled before each chunk, so
                                                            // running out mid-image stops the transfer and
                                                            // reports NO_PAPER.
                                                            printerStatus = printer.getStatus();
                                                            if (printerStatus == PrinterStatus.OUTOF_PAPER) {
                                                                onReturnPrintInfoResult(PrintInfoResult.NO_PAPER);
                                                                return;
                                                            }
                                                            printer.printBytes(bytesToSend, TIMEOUT, TimeUnit.SECONDS);
                                                            sb = new StringBuffer();
                                                        }
                                                    } else if (bool == PrinterResult.OUTOF_PAPER) {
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
                                                } else if (bool == PrinterResult.OUTOF_PAPER) {
                                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                                    onReturnPrintInfoResult(printInfoResult);
                                                    return;
                                                } else {
                                                    printInfoResult = PrintInfoResult.FAIL;
                                                    onReturnPrintInfoResult(printInfoResult);
                                                    return;
                                                }
                                            } else if (bool == PrinterResult.OUTOF_PAPER) {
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
                                        // After an image line, skip the text buffering below, so
                                        // the raw base64 line is never printed as text.
                                        continue;
                                    }
                                }

                                try {
                                    // Plain lines are joined in the buffer while the joined GBK
                                    // size stays under 500 bytes. This reduces printer calls
                                    // without going past that size.
                                    int bTotal = sb.toString().getBytes("GBK").length + cmd.getBytes("GBK").length;

                                    // For example, a buffer of 480 bytes plus a 30-byte line gives
                                    // 510, so the buffer is printed and the line starts a new
                                    // buffer.
                                    if (bTotal < 500) {

                                        sb.append(cmd);

                                    } else {
                                        //打印
                                        logger.debug("缓存长度：" + sb.length() + " 缓存数据：\n" + sb.toString());
                                        PrinterResult bool = printer.print(sb.toString(), TIMEOUT, TimeUnit.SECONDS);
                                        printInfoResult = PrintInfoResult.OK;
                                        if (bool != PrinterResult.NORMAL) {
                                            if (bool == PrinterResult.OUTOF_PAPER) {
                                                printInfoResult = PrintInfoResult.NO_PAPER;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                            } else {
                                                printInfoResult = PrintInfoResult.FAIL;
                                                lcd.clearScreen();
                                                lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINT_FAIL_COLON.toString() + bool.toString(), 3);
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
                            // other than NORMAL or OUTOF_PAPER leaves printInfoResult null in the
                            // callback.
                            printerStatus = printer.getStatus();
                            PrintInfoResult printInfoResult = null;
                            switch (printerStatus) {
                                case NORMAL:
                                    printInfoResult = PrintInfoResult.OK;
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.PRINT_SUCC.toString(), 3);
                                    // This sleep keeps the worker thread alive while the success
                                    // message is on screen. The callback fires only after about 3
                                    // seconds.
                                    Thread.sleep(3000);
                                    break;
                                case OUTOF_PAPER:
                                    printInfoResult = PrintInfoResult.NO_PAPER;
                                    lcd.clearScreen();
                                    lcd.drawWithinTime(NewlandMe30PosLanguage.ERR_PRINTER_OUT_OF_PAPER.toString(), 3);
                                    break;
                                default:
                                    break;
                            }
                            logger.debug("《《《打印结束！");
                            onReturnPrintInfoResult(printInfoResult);

                            break;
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
     * This sends each message to both the UMS logger and the Newland logger under the same tag.
     */
    static class logger {

        private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
        private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

        public static void debug(String msg) {

            umsLogger.debug(msg);
            newlandLogger.debug(msg);

        }

        /**
         * error writes at debug level on both loggers, the same as debug.
         */
        public static void error(String msg) {

            umsLogger.debug(msg);
            newlandLogger.debug(msg);
        }
    }
}
