/*
 * A serializable name/value row of a sales slip. The two-argument constructor leaves id null.
 */
package com.chinaums.mposplugin.model;

import java.io.Serializable;

/**
 * 签购单明细的一行
 */
public class SignRemarkInfo implements Serializable {
    public String id;
    public String name;
    public String value;

    public SignRemarkInfo() {
    }

    public SignRemarkInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
