package com.chinaums.mposplugin;

/**
 * 运行时的配置，由插件的入口和页面设置
 */
public class AppConfig {
    /** 商户是否允许无定位信息交易 */
    public static boolean allowLocNull;
    /** 渠道类型，见 Const.ChannelType */
    public static String channel;
    /** 请求中不上送位置信息 */
    public static boolean hideLocation;
    /** 平板（横屏）布局 */
    public static boolean isPad;
}
