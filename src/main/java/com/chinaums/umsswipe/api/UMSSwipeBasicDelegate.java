package com.chinaums.umsswipe.api;

import java.util.Hashtable;

/**
 * callback MPOS device message
 * 1. CardNumber
 * 2. DecryptData
 */
public interface UMSSwipeBasicDelegate {
	
	/**
	 * @param checkCardResult
	 *            check card result
	 * @param orignalData
	 *            card information
	 * @Description: return checkCard method result
	 */
	void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult,
                                 Hashtable<String, String> orignalData);

	/**
	 * check device is presented response from api checkDevice function
	 * 
	 * @param isDevicePresent
	 *            is MPOS device presented
	 * @Description: return checkDevice method result
	 */
	void onReturnCheckDeviceResult(boolean isDevicePresent);

	/**
	 * return PIN input type from api function requestPIN.
	 * 
	 * @param pinResult pin result
	 * @param encryptedData encrypted data
	 * @param pinBlock pin block
	 * @Description: return requestPIN method result
	 */
	void onReturnPINResult(UMSSwipeBasic.PINResult pinResult, String encryptedData,String pinBlock);

	/**
	 * return ksn information from api getKsn function
	 * 
	 * @param ksnInfo
	 *            encrypted data.
	 * @Description: return getKsn method result
	 */
	void onReturnKsn(Hashtable<String, String> ksnInfo);

	/**
	 * return authenticate device information from api authenticateDevice
	 * function.
	 * 
	 * @param returnCode
	 *            exception code
	 * @param returnMessage
	 *            exception message
	 * @Description: 认证后的返回信息
	 */
	void onReturnAuthenticateDeviceResult(String returnCode,String returnMessage);

	/**
	 * tips for some error information
	 * 
	 * @param errorCode
	 *            error return code
	 * @param errorMessage
	 *            error return message
	 * @Description: tips for some error information
	 */
	void onError(UMSSwipeBasic.ErrorCode errorCode, String errorMessage);

	/**
	 * Notification when device is connected
	 * 
	 * @Description: 连接成功
	 */
	void onDeviceConnected();
	
	/**
	 * Notification when device is disconnected
	 * 
	 * @Description: 连接断开
	 */
	void onDeviceDisconnected();

	/**
	 * Notification when plugin device
	 * 
	 * @Description: 插入刷卡设备
	 */
	void onDevicePlugged();

	/**
	 * Notification when no plugin device
	 * 
	 * @Description: 拔除刷卡设备
	 */
	void onDeviceUnplugged();

	/**
	 * return hardware information data from api getDeviceInfo
	 * 
	 * @param deviceInfo
	 *            hardware information
	 * @Description: return interface method result
	 */
	void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

	/**
	 * return print information flag from api printInfo
	 * 
	 * @param printInfoResult
	 *            print information result
	 * @Description: return interface method result
	 */
	void onReturnPrintInfoResult(UMSSwipeBasic.PrintInfoResult printInfoResult);
	
	/**
	 * return offline inquiry information
	 * 
	 * @param offlineInquiry
	 *            offline inquiry data
	 * @Description: return interface method result
	 */
	void onReturnOfflineInquiry(Hashtable<String, Object> offlineInquiry);

	/**
	 * return wait for swipe card
	 * 
	 * @Description: return wait for swipe card message
	 */
	void onWaitingForCard();

	/**
	 * return no devices' detect
	 * 
	 * @Description: 无设备的连接
	 */
	void onNoDeviceDetected();

	/**
	 * MPOS device power down
	 * 
	 * @Description: MPOS device power down
	 */
	void onPowerDown();
	
	/**
	 * Display action text on the screen of UMSSwipe POS.
	 * 显示在UMSSwipe POS屏幕动作文本。
	 * @param text text showed to display
	 */
	void onDisplayText(String text);

	/**
	 * On battery level is low or critically low.
	 * 当电池电量低或严重低时。
	 * @param batteryStatus battery level
	 */
	void onBatteryLow(UMSSwipeBasic.BatteryStatus batteryStatus);

	/**
	 * update progress of upgrade firmware.
	 * @param info 升级进度代码
	 * @param description 升级进度描述
	 * @Description: update progress of upgrade firmware
	 */
	void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo info,
                                         String description);
}
