package com.chinaums.umsswipe.api;

import java.util.Hashtable;
import java.util.List;

/**
 * These are list overloads of updateAID and updateRID, so several AIDs or RIDs can go in one call.
 * Key loading and the cash box command also live here.
 */
public interface UMSSwipeICC4U extends UMSSwipeICC {

    /**
     * Add/Remove AID from POS
     *
     * @param operation operation enumeration:ADD/REMOVE/REMOVE_ALL
     * @param AIDs      string list
     */
    void updateAID(UMSSwipeBasic.Operation operation, List<String> AIDs);

    /**
     * Add/Remove RID from POS
     *
     * @param operation add/delete/clear
     * @param RIDs      string list
     */
    void updateRID(UMSSwipeBasic.Operation operation, List<String> RIDs);

    /**
     * 加载卡密钥至刷卡设备中
     *
     * @param mKey
     * 各数据项含义如下：
     * M_Type 密钥主号
     * M_No   密钥子号
     * M_LRC  需要对DataArea做异或校验
     * DataArea 包括加密主密钥，MAC密钥，DES密钥，计算Check Value的累加和密钥。那么它们的定义如下：
     * MK密钥，MAC密钥，DES密钥，计算Check Value的累加和密钥各占1个字节，可以单独发送，
     * 但是为保持统一，1字节的长度也需要以ASCII码的形式带有2个字节的长度信息
     */
    void loadMKey(Hashtable<String, String> mKey);

    /**
     * 加载保密密钥签到至刷卡设备使用
     * <p>
     * 各数据项含义如下：
     * W_Type 密钥主号
     * W_No   密钥子号
     * W_LRC  需要对DataArea做异或校验
     * DataArea 包括加密主密钥，MAC密钥，DES密钥，计算Check Value的累加和密钥。那么它们的定义如下：
     * MK密钥，MAC密钥，DES密钥，计算Check Value的累加和密钥各占1个字节，可以单独发送，
     * 但是为保持统一，1字节的长度也需要以ASCII码的形式带有2个字节的长度信息
     *
     * @param key
     */
    void loadWKey(Hashtable<String, String> key);

    /**
     * open cash box
     *
     * @param code 开钱箱Cmd
     */
    void openCashBox(String code);
}
