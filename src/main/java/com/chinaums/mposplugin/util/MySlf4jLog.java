/*
 * Static wrappers that pass a message to an slf4j Logger at a fixed level. printSafeWord masks
 * long digit runs before logging at info level.
 */
package com.chinaums.mposplugin.util;

import org.slf4j.Logger;

/**
 * slf4j 日志；printSafeWord 打印前把长串数字（卡号等）脱敏
 */
public class MySlf4jLog {

    public static void debug(Logger logger, String msg) {
        logger.debug(msg);
    }

    public static void info(Logger logger, String msg) {
        logger.info(msg);
    }

    public static void warn(Logger logger, String msg) {
        logger.warn(msg);
    }

    public static void error(Logger logger, String msg) {
        logger.error(msg);
    }

    public static void error(Logger logger, Throwable e) {
        // String.valueOf turns a null message into the text "null". The throwable is passed along
        // so its stack trace is logged.
        logger.error(String.valueOf(e.getMessage()), e);
    }

    /**
     * 12位及以上的数字只保留前6位和后4位，如 6222021234567890 打印为 622202******7890
     */
    public static void printSafeWord(Logger logger, String msg) {
        // An 11-digit run is left unchanged. The masked middle always becomes six asterisks
        // whatever its length, so 20 digits print as 6 digits, 6 stars and 4 digits. A null msg is
        // logged as null.
        logger.info(msg == null ? null : msg.replaceAll("(\\d{6})\\d{2,}(\\d{4})", "$1******$2"));
    }
}
