package com.chinaums.umsswipe.api;

import java.util.Hashtable;

/**
 * This adds IC card power control, raw APDU exchange, online result handling and AID/RID
 * management to the basic device API. Results come back through UMSSwipeICCDelegate.
 */
public interface UMSSwipeICC extends UMSSwipeBasic {

    /**
     * IC卡下电
     */
    void powerOffIcc();

    /**
     * IC卡上电
     *
     * @param icCardType card type.
     */
    void powerOnIcc(UMSSwipeBasic.ICCardType icCardType);

    /**
     * 发送命令到刷卡设备
     *
     * @param apdu    存入给定的命令格式
     * @param secTime command timeout set time
     */
    void sendApdu(String apdu, int secTime);

    /**
     * send confirm transaction operation
     */
    void confirmTransaction();

    /**
     * 把在线处理结果发送给刷卡设备
     *
     * @param result 在线结果
     */
    void sendOnlineProcessResult(Hashtable<String, String> result);

    /**
     * 获取离线交易记录
     */
    void getOfflineTransactions(boolean isOnTag);

    /**
     * 获取多端应用中的离线交易记录
     *
     * @param aid application identifier.
     */
    void getOfflineTransactionInfo(String aid);

    /**
     * 确认交易从离线交易记录列表
     */
    void confirmAllOfflineTransactions();

    /**
     * 确认单个交易从离线交易记录列表
     *
     * @param aid application identifier.
     */
    void confirmOfflineTransaction(String aid);

    /**
     * show DCC agreement confirmation
     *
     * @param data DCC data
     */
    void showConfirmDCCAgreement(Hashtable<String, String> data);

    /**
     * when swipe IC card response select application from IC card.
     * call when user select AID manually.
     */
    void selectApplication(int index);

    /**
     * when swipe IC card response select application from IC card.
     * call this function when user cancel select application operation.
     */
    void cancelSelectApplication();

    /**
     * Add/Remove AID from POS
     *
     * @param operation requires function enumeration add or delete or clear
     * @param aid       AID
     */
    void updateAID(UMSSwipeBasic.Operation operation, String aid);

    /**
     * Add/Remove RID from POS
     *
     * @param operation add/delete/clear
     * @param rid       RID
     */
    void updateRID(UMSSwipeBasic.Operation operation, String rid);

}
