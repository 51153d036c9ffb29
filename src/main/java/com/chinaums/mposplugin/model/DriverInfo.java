package com.chinaums.mposplugin.model;

import com.chinaums.umsswipe.api.UMSSwipeICC;

/**
 * 当前选用的刷卡器
 */
public class DriverInfo {
    /** 刷卡器在 DriverManager 中的编号，小于 0 表示还没有选刷卡器 */
    public int driverId;
    /**
     * Reader handle for the selection that driverId, driverName and driverIdentifier describe.
     */
    public UMSSwipeICC driver;
    /** 刷卡器名称（蓝牙名） */
    public String driverName;
    /** 刷卡器地址 */
    public String driverIdentifier;
}
