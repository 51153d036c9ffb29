/*
 * All methods except getDriverContext have empty bodies, so the driver can be given a delegate
 * that drops every event. getDriverContext returns the Context passed to the constructor. Results
 * that arrive while this delegate is installed are discarded, and this class makes no call back to
 * the driver in reply.
 */
package com.chinaums.umsswipe.drivers;

import android.content.Context;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 什么也不做的刷卡器回调：页面不再接收刷卡器的回调时交给驱动
 */
public class UMSSwipeDelegateAdaptor implements UMSSwipeICCDelegate {
    /**
     * This strong reference lasts as long as the driver keeps this delegate. If an Activity is
     * passed, it stays referenced for that time too.
     */
    private final Context context;

    public UMSSwipeDelegateAdaptor(Context context) {
        this.context = context;
    }

    @Override
    public Context getDriverContext() {
        return context;
    }

    /**
     * Card check results and their raw data are dropped.
     */
    @Override
    public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> orignalData) {
    }

    @Override
    public void onReturnCheckDeviceResult(boolean isDevicePresent) {
    }

    /**
     * PIN results, including the encrypted data and PIN block, are ignored and not stored.
     */
    @Override
    public void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String encryptedData, String pinBlock) {
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> ksnInfo) {
    }

    @Override
    public void onReturnAuthenticateDeviceResult(String returnCode, String returnMessage) {
    }

    /**
     * Errors are swallowed as well, so a failure while this delegate is installed leaves no record
     * in the app.
     */
    @Override
    public void onError(UMSSwipeBasic.ErrorCode errorCode, String errorMessage) {
    }

    /**
     * Connect, disconnect, plug and unplug events are all ignored here.
     */
    @Override
    public void onDeviceConnected() {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onDevicePlugged() {
    }

    @Override
    public void onDeviceUnplugged() {
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
    }

    @Override
    public void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult) {
    }

    @Override
    public void onReturnOfflineInquiry(Hashtable<String, Object> offlineInquiry) {
    }

    @Override
    public void onWaitingForCard() {
    }

    @Override
    public void onNoDeviceDetected() {
    }

    @Override
    public void onPowerDown() {
    }

    @Override
    public void onDisplayText(String text) {
    }

    @Override
    public void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus) {
    }

    @Override
    public void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo info, String description) {
    }

    /**
     * Nothing is chosen from appList here.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
    }

    /**
     * The online-process request gets no answer from this class.
     */
    @Override
    public void onRequestOnlineProcess(Hashtable<String, String> tlv) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean powerOnResult, String atr, String ksnInfo, int icCardType) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean cancelOfflineResult) {
    }

    @Override
    public void onReturnApduResult(boolean result, String apdu, int apudLen) {
    }

    @Override
    public void onReturnPAN(String pan) {
    }

    /**
     * The transaction result and its data table are discarded.
     */
    @Override
    public void onReturnTransactionResult( UMSSwipeBasic.TransactionResult onlineProcessResult, Hashtable<String, String> et) {
    }

    @Override
    public void onReturnGetOfflineTransactionInfoResult( Hashtable<String, String> transInfo) {
    }

    @Override
    public void onStartPboc() {
    }

    /**
     * The offline transactions reported here are not kept.
     */
    @Override
    public void onReturnGetOfflineTransactionsResult(int count, ArrayList<Hashtable<String, String>> data) {
    }

    @Override
    public void onReturnConfirmDCCAgreementResult(String dccResult) {
    }

    /**
     * AID and RID update outcomes are discarded, whether they succeed or fail.
     */
    @Override
    public void onReturnUpdateAIDResult(boolean result) {
    }

    @Override
    public void onReturnUpdateRIDResult(boolean result) {
    }
}
