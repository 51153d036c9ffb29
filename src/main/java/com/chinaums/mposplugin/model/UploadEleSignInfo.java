/*
 * Serializable payload for an electronic-signature upload. type is fixed at construction, while
 * orderId and remarks stay null until set.
 */
package com.chinaums.mposplugin.model;

import java.io.Serializable;
import java.util.List;

/**
 * 电子签名上送的信息，随广播发出
 */
public class UploadEleSignInfo implements Serializable {
    /** 上送类型 */
    public int type;
    public String orderId;
    public List<SignRemarkInfo> remarks;

    public UploadEleSignInfo(int type) {
        this.type = type;
    }
}
