/*
 * Holds the payment server address in a static field that is null until setServerAddress runs. The
 * debug switch comes from the JVM system property mposplugin.debug and is on only when that
 * property equals "true", ignoring case.
 */
package com.chinaums.mposplugin;

/**
 * 运行环境：支付服务器地址（一个设置，没有写死的地址）和调试开关
 */
public class EnvConfig {
    /** 支付服务器地址，如 http://127.0.0.1:8080，未设置时为 null */
    private static String serverAddress;

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    /**
     * 系统属性 mposplugin.debug 为 true 时是调试环境
     */
    public static boolean isDebug() {
        return Boolean.getBoolean("mposplugin.debug");
    }
}
