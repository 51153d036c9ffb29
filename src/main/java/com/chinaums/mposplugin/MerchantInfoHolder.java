/*
 * Static holder for the current merchant and for the IC-card remarks on the current slip. Setters
 * replace the stored object and getters return it as is, so all callers share the same mutable
 * instances.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前商户的信息，以及本笔交易签购单上的IC卡备注
 */
public class MerchantInfoHolder {
    private static MerchantInfo merchantInfo = new MerchantInfo();
    private static List<SignRemarkInfo> remarks = new ArrayList<>();

    public static MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public static void setMerchantInfo(MerchantInfo info) {
        merchantInfo = info;
    }

    /**
     * Reads from whichever MerchantInfo was last set.
     */
    public static String getCustomerId() {
        return merchantInfo.customerId;
    }

    public static List<SignRemarkInfo> getRemarks() {
        return remarks;
    }

    public static void setRemarks(List<SignRemarkInfo> list) {
        remarks = list;
    }
}
