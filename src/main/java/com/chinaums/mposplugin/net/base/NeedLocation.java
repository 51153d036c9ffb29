package com.chinaums.mposplugin.net.base;

/**
 * 表明当前的命令需要位置信息支持
 */
public interface NeedLocation {

}
