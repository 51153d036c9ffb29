package com.chinaums.umsswipe.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * callback MPOS device message 1. CardNumber 2. DecryptData
 */
public interface UMSSwipeICCDelegate extends UMSSwipeBasicDelegate {

    /**
     * return driver effect context
     * 得到驱动的上下文
     *
     * @Description: return driver effect context
     */
    Context getDriverContext() throws Exception;

    /**
     * return return application select list from IC card.
     * 返回应用选择列表
     *
     * @Description: return select application operation
     */
    void onRequestSelectApplication(ArrayList<String> appList);

    /**
     * return online request process information from IC card.
     *
     * @Description: request online process
     */
    void onRequestOnlineProcess(Hashtable<String, String> tlv);

    /**
     * MPOS device power on.
     *
     * @param powerOnResult power on result
     * @param atr           atr
     * @param ksnInfo       ksnInfo
     * @param icCardType    card type
     * @Description: return powerOnResult result
     */
    void onReturnPowerOnIccResult(boolean powerOnResult,
                                  String atr, String ksnInfo, int icCardType);

    /**
     * MPOS device power off.
     *
     * @param cancelOfflineResult power off result
     * @Description: return power off result
     */
    void onReturnPowerOffIccResult(boolean cancelOfflineResult);

    /**
     * apdu result 发送apdu返回方法
     *
     * @param result  result
     * @param apdu    response apdu
     * @param apudLen response length
     */
    void onReturnApduResult(boolean result, String apdu, int apudLen);

    /**
     * 返回PAN
     *
     * @param pan PAN
     */
    void onReturnPAN(String pan);

    /**
     * return send online process result
     *
     * @param onlineProcessResult
     */
    void onReturnTransactionResult(
            UMSSwipeBasic.TransactionResult onlineProcessResult,
            Hashtable<String, String> et);

    /**
     * return offline transaction information from api getOfflineTransactionInfo.
     *
     * @param transInfo getOfflineTransactionInfo transaction detail.
     * @Description: return offline transaction information data
     */
    void onReturnGetOfflineTransactionInfoResult(
            Hashtable<String, String> transInfo);

    /**
     * @Description: run when start pboc transaction
     */
    void onStartPboc();

    /**
     * return offline transactions from IC card.
     *
     * @param count transaction count
     * @param data  offline transaction information data
     */
    void onReturnGetOfflineTransactionsResult(int count, ArrayList<Hashtable<String, String>> data);

    /**
     * return DCC agreement confirmation result
     *
     * @param dccResult DCC result
     */

    void onReturnConfirmDCCAgreementResult(String dccResult);

    /**
     * return update AID response from POS device. 更新AID返回方法
     *
     * @param result result enumeration
     * @Description: onReturnUpdateAIDResult
     */
    void onReturnUpdateAIDResult(boolean result);

    /**
     * return update RID response from POS device. 更新RID返回方法
     *
     * @param result result enumeration
     * @Description: onReturnUpdateRIDResult
     */
    void onReturnUpdateRIDResult(boolean result);

}
