/*
 * Static wrappers around one slf4j logger named "mposplugin" for the debug, info and error levels;
 * logError also passes the throwable so its stack trace is logged.
 */
package com.chinaums.mposplugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件的调试日志
 */
public class DebugLog {
    private static final Logger logger = LoggerFactory.getLogger("mposplugin");

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void i(String msg) {
        logger.info(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }

    public static void logError(String msg, Throwable e) {
        logger.error(msg, e);
    }
}
