/*
 * Holds page-switch constants; AnimType has a single value, NONE.
 */
package com.chinaums.dnyfrgm.fw;

/**
 * 页面切换的常量
 */
public class PageSwitcherConst {

    /**
     * 页面切换的动画
     */
    public enum AnimType {
        NONE
    }
}
