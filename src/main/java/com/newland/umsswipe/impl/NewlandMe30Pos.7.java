package com.newland.umsswipe.impl;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// This file is an excerpt of a larger class. It covers firmware upgrade, offline transaction
// requests, bitmap conversion, device parameter storage, reversal handling and battery checks.
// Members used here but declared in the other parts:
//   private void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult checkCardResult, Hashtable<String, String> decodeData)
//   private void onReturnTransactionResult(UMSSwipeBasic.TransactionResult transactionResult, Hashtable<String, String> transactionInfo)
//   private void onDisplayText(String msg)
//   private void onReturnUpgradeFirmwareProgress(UMSSwipeBasic.UpgradeFirmwareInfo arg0, String arg1)
//   private void onReturnGetOfflineTransactionInfoResult(Hashtable<String, String> data)
//   private void onReturnGetOfflineTransactionsResult(int count, ArrayList<Hashtable<String, String>> idList)
public class NewlandMe30Pos implements UMSSwipeICC {

	private Device device;

	public enum OnlineProcessKey {
		/**
		 * 卡序列号
		 */
		cardSeqNum,
		/**
		 * 主账号
		 */
		PAN,
		/**
		 * 55域有效数据的KSN
		 */
		pbocKsn,
		/**
		 * 55域数据
		 */
		icData,
		/**
		 * 二磁道KSN
		 */
		trackKsn,
		/**
		 * 二磁道有限数据
		 */
		encTrack2Ex,
		/**
		 * 密码KSN
		 */
		pinKsn,
		/**
		 * 密文密码
		 */
		encPIN,
		/**
		 * 应答码
		 */
		respCode,
		/**
		 * 授权码
		 */
		authCode,
		/**
		 * 订单号
		 */
		orderId,
		/**
		 * 脚本
		 */
		scriptData,
		tcData,
		reversalData,
		tusn,
		SN
	}

	/**
	 * 刷卡结果返回
	 *
	 */
	public enum CheckCardResultKey {
		trackKsn("trackKsn"),// 刷卡：磁道数据有效数据KSN
		maskedPAN("maskedPAN"),// 刷卡：PAN码
		cardholderName("cardholderName"),// 刷卡：持卡人姓名
		expiryDate("expiryDate"),// 刷卡：卡片有限期
		serviceCode("serviceCode"),// 刷卡：服务代码
		encTrack2Ex("encTrack2Ex"),// 刷卡：磁道二有限数据
		deviceId("deviceId"),// 刷卡：设备ID
		// 刷卡：往RSA管理平台请求密文RSA加密后的磁道数据
		encTrack2RSA("encTrack2RSA"),
		authData("authData");// 刷卡： 返回电签认证信息

		private String value;

		private CheckCardResultKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}


	private GetDeviceInfo deviceInfo;

	private String batteryLevel;
	private UMSSwipeBasic.BatteryStatus batteryStatus;

	/** 设备当前蓝牙连接状态(默认断开) */
	TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;

	// 同时输出到UMS扩展日志和Newland日志
	static class logger {

		private static MyDeviceLogger umsLogger = DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger(NewlandMe30Pos.class.getSimpleName());

		public static void debug(String msg) {
			umsLogger.debug(msg);
			newlandLogger.debug(msg);
		}

		/**
		 * Writes the message at debug level to both loggers.
		 * @param debugerror
		 */
		public static void error(String debugerror) {
			umsLogger.debug(debugerror);
			newlandLogger.debug(debugerror);
		}
	}


	/**
	 * Shows the printing notice on the LCD and waits the given number of seconds (3 if not a number).
	 * @param second
	 */
	private void printPause(String second) {
		int pauseTime = 0;

		try {
			// A value that is not a number, or null, falls back to a 3-second pause.
			pauseTime = Integer.valueOf(second);
		} catch (Exception e) {
			e.printStackTrace();
			pauseTime = 3;
		}


		LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
		try {
			lcd.clearScreen();
			lcd.drawWithinTime(NewlandMe30PosLanguage.PRINTING.toString(), pauseTime);
			// Blocks the calling thread for the whole pause after the notice is drawn.
			Thread.sleep(pauseTime * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared pool of 10 threads, so at most 10 upgrade or offline lookups run at once and
	 * callbacks arrive on pool threads.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);


	@Override
	public void upgradeFirmware(final byte[] firmware) {
		executorService.execute(new Runnable() {

			public void run() {
				DeviceManager deviceManager = (DeviceManager) device.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);

				byte[] datas = new byte[1024];
				ByteArrayInputStream bais = null;
				bais = new ByteArrayInputStream(firmware);

				int len = 0, count = 0, totalLength = firmware.length;
				UpdateAppState state = UpdateAppState.START;

				// 首先通知STARTING
				UMSSwipeBasic.UpgradeFirmwareInfo info = UMSSwipeBasic.UpgradeFirmwareInfo.STARTING;
				onReturnUpgradeFirmwareProgress(info, "0");

				// 升级中LOADING
				info = UMSSwipeBasic.UpgradeFirmwareInfo.LOADING;

				boolean isFirstCmd = true;

				try {
					while ((len = bais.read(datas)) != -1) {
						if (isFirstCmd) {
							state = UpdateAppState.START;
						} else {
							state = UpdateAppState.UPDATING;
						}
						// The first chunk always goes with START and all later chunks with
						// UPDATING; only the last chunk can be shorter than 1024 bytes, and it is
						// copied so no stale bytes from the buffer are sent.
						if (len == 1024) {
							deviceManager.UpdateAppOrFirmware(state, datas);
							isFirstCmd = false;
							count = count + len;
						} else {
							byte[] updateDatas = new byte[len];
							System.arraycopy(datas, 0, updateDatas, 0, updateDatas.length);

							deviceManager.UpdateAppOrFirmware(state, updateDatas);
							count = count + len;
						}

						// Percent is a float string, e.g. 2048 of 3000 bytes gives "68.26667"; an
						// empty firmware array skips the loop and goes straight to END.
						String percent = String.valueOf(((float) count / totalLength) * 100);

						onReturnUpgradeFirmwareProgress(info, percent);

					}

					// 判断是否升级成功
					// 发送升级结束指令
					UpdateAppRespCode updateAppResp = deviceManager.UpdateAppOrFirmware(UpdateAppState.END, null)
							.getCode();
					if (updateAppResp == UpdateAppRespCode.SUCCESS) {
						// 成功FINISHED
						info = UMSSwipeBasic.UpgradeFirmwareInfo.FINISHED;
						onReturnUpgradeFirmwareProgress(info, "100");
					} else {
						// 升级失败
						info = UMSSwipeBasic.UpgradeFirmwareInfo.FAILED;
						String value = NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL.toString();
						onReturnUpgradeFirmwareProgress(info, value);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 升级失败FAILED
					info = UMSSwipeBasic.UpgradeFirmwareInfo.FAILED;
					onReturnUpgradeFirmwareProgress(info, NewlandMe30PosLanguage.UPDATE_FIRMWARE_FAIL.toString());
				}
			}
		});

	}

	@Override
	public void confirmOfflineTransaction(final String transactionId) {
		try {
			OffLineStorageManager.getInstance(device).comfirmOffline(transactionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getOfflineTransactionInfo(final String transactionId) {
		executorService.execute(new Runnable() {

			public void run() {
				Hashtable<String, String> data = new Hashtable<String, String>();
				try {
					data = OffLineStorageManager.getInstance(device).getOfflineData(transactionId);
					onReturnGetOfflineTransactionInfoResult(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void getOfflineTransactions(final boolean details) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<Hashtable<String, String>> arrayList = OffLineStorageManager.getInstance(device)
							.getOfflineDataCount();
					int totalCount = arrayList.size();

					if (details) {
						onReturnGetOfflineTransactionsResult(totalCount, arrayList);
					} else {
						// Without details the count is still the real total, but the list is
						// empty.
						onReturnGetOfflineTransactionsResult(totalCount, new ArrayList<Hashtable<String, String>>());
					}
				} catch (Exception e) {
					// A storage failure is reported as zero transactions instead of an error.
					onReturnGetOfflineTransactionsResult(0, new ArrayList<Hashtable<String, String>>());
					e.printStackTrace();
				}

			}
		}).start();

	}

	@Override
	public void confirmAllOfflineTransactions() {
		try {
			OffLineStorageManager.getInstance(device).initOfflineFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** calculate the offset of a pixel at byte */
	private int calXoffset(int x) {
		return 7 - (x % 8);
	}

	/** calculate the maxHeight for the 800 bytes */
	private int calMaxH(int width) {
		int height = 800;
		int w = 0;
		if (width % 8 == 0) {
			w = width / 8;
		} else {
			w = width / 8 + 1;
		}
		// Gives how many rows of that row width fit in 800 bytes, e.g. width 384 is 48 bytes per
		// row, so 16 rows; widths over 6400 give 0.
		return height / w;
	}

	/** Resize to fit the width of the printing paper */
	private Bitmap reSizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Width and height are scaled on their own, so the aspect ratio changes unless newWidth
		// and newHeight keep it.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return temp;
	}

	/** change the Bitmap to bytes */
	private byte[][] bitmap2bytes(Bitmap bitmap) {
		byte[][] data16 = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int h = 0;
		int w = 0;
		if (width % 8 == 0) {
			w = width / 8;
		} else {
			w = width / 8 + 1;
		}
		h = height;

		int bitmapPixel;

		// Each row is rounded up to whole bytes, e.g. width 20 gives 3 bytes per row with the last
		// 4 bits unused.
		data16 = new byte[h][w];
		int Xoff = 0;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				bitmapPixel = bitmap.getPixel(j, i);
				// Alpha is dropped, so only pure RGB white 0xFFFFFF is left blank; any other
				// color, even near white or fully transparent non-white, prints as black.
				bitmapPixel = bitmapPixel & (0x00FFFFFF);
				// if pixel is not white, it need to print(1)
				if (bitmapPixel != 0x00FFFFFF) {
					Xoff = calXoffset(j);
					// Pixels are packed MSB first, so pixel j lands in byte j/8 at bit 7-(j%8):
					// pixel 0 sets 0x80, pixel 9 sets 0x40 of byte 1.
					data16[i][j / 8] = (byte) (data16[i][j / 8] | (0x01 << Xoff));
					data16[i][j / 8] = (byte) (data16[i][j / 8] & 0xFF);
				}
			}
		}

		return data16;
	}

	/**
	 * byte数组转十六进制String
	 */
	private String bytes2HexString(byte[] b) {

		if (b == null) {
			return "";
		} else {

			return ISOUtils.hexString(b);
		}
	}

	/**
	 * 十六进制String转byte数组
	 */
	private byte[] hexString2Bytes(String hex) {
		if (hex == null) {

			return new byte[0];
		} else {

			return ISOUtils.hex2byte(hex);
		}
	}

	public byte[] getLastTransactionInfo(InfoType type) {
		// 取上笔交易附加信息
		EmvModule emv = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
		byte[] result = emv.getLastTransactionInfo(type);

		return result;
	}

	private void initDeviceInfo() {
		deviceInfo = ((SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY)).getDeviceInfo();
	}

	private List<byte[]> dealEncriptData(byte[] datas) {
		List<byte[]> list = new ArrayList<byte[]>();

		if (datas == null) {

			return list;
		}

		try {
			int index = 0;
			int len = datas.length;
			while (index < len) {

				// 1、取分卡数据的长度
				int length = ISOUtils.bytesToInt(new byte[] { datas[index++] }, 0, 1, true);
				list.add(getSubBytes(datas, index, length));
				index += length;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private byte[] getSubBytes(byte[] datas, int start, int length) {
		// Returns null rather than a short copy when the range runs past the end of the array.
		if (datas == null || datas.length < start + length) {
			return null;
		} else {
			byte[] result = new byte[length];
			System.arraycopy(datas, start, result, 0, length);
			return result;
		}
	}

	// Device parameter keys used here: 40706 reversal flag, 40707 order id, 40708 reversal count.

	private void setStringParams(int iKey, String value) {
		TLVPackage tlvp = ISOUtils.newTlvPackage();

		// A negative key or null value is ignored without writing anything.
		if (iKey < 0 || value == null) {

			return;
		}

		try {
			// Values are stored as GBK bytes and getStringParams reads them back as GBK, so both
			// sides must keep the same charset.
			tlvp.append(iKey, value.getBytes("GBK"));
			device.setDeviceParams(tlvp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private String getStringParams(int iKey) {
		String sReturn = "";

		try {
			logger.debug("getStringParams getDeviceParams 正在获取设备参数 ————>");
			TLVPackage tlvp = device.getDeviceParams(iKey);
			logger.debug("getStringParams getDeviceParams 获取设备参数成功 ————>");

			byte[] data = tlvp.getValue(iKey);
			if (data == null) {
				logger.debug("getStringParams data=null ————>");
				// A missing parameter reads as an empty string, which doReversel treats as a count
				// of 0.
				return sReturn;
			}

			sReturn = new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return sReturn;
	}

	private void cancelCardRead(){
		((CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER)).cancelCardRead();
	}

	private void cancelPininput(){
		((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT)).cancelPinInput();
	}

	final void needReversel() {

		try {
				// 与后台约定需要做冲正
				setStringParams(40706, "1");
				setStringParams(40708, "3");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void noNeedReversel() {
		// 与后台约定当做完冲正后赋值FALSE
		setStringParams(40706, "0");
		setStringParams(40708, "0");
	}

	/**
	 * 冲正
	 * @return true if a reversal was reported
	 */
	private boolean doReversel() {

		logger.debug("doReversel start ————>");

		// 取上次交易是否需要冲正
		String reverselFlag = null; // 是否有冲正标记
		String reverselCountString = null; // 冲正次数
		reverselFlag = getStringParams(40706);
		logger.debug("reverselFlag: " + reverselFlag + "————>");
		reverselCountString = getStringParams(40708);

		logger.debug("reverselCountString: " + reverselCountString + "————>");
		onDisplayText( NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);
		if ("".equals(reverselCountString)) {
			reverselCountString = "0";
		}

		// Integer.valueOf throws NumberFormatException on any stored text other than digits, which
		// is not caught here; an empty value was mapped to "0" just above.
		int count = Integer.valueOf(reverselCountString);

		// 如果需要冲正
		if ("1".equals(reverselFlag) && count > 0) {
			// -1
			--count;
			String countValue = String.valueOf(count);
			setStringParams(40708, countValue);


			Hashtable<String, String> reversalInfo = new Hashtable<String, String>();

			// 发送刷卡成功标志，告诉外部是冲正，走联机流程
			initDeviceInfo();
			reversalInfo.put(CheckCardResultKey.deviceId.toString(), deviceInfo.getCsn());
			// The tusn is the fixed prefix "00000303" followed by the device SN.
			reversalInfo.put(OnlineProcessKey.tusn.toString(), ("00000303" + deviceInfo.getSn()));
			reversalInfo.put(OnlineProcessKey.SN.toString(), deviceInfo.getCsn());

			// The reversal is first reported as a pending card read so the caller takes the online
			// path, then as a terminated transaction carrying the reversal data.
			onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult.PENDING_PROCESS, reversalInfo);

			// 其他解析上笔交易对应参数
			Hashtable<String, String> resultInfo = new Hashtable<String, String>();
			resultInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			byte[] value = getLastTransactionInfo(InfoType.LastReverselInfo);

			TLVPackage tlvp = ISOUtils.newTlvPackage();
			// The unpack runs after the count in 40708 has already been lowered, so a failure here
			// still uses up one reversal attempt.
			tlvp.unpack(value);
			// 冲正域
			resultInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));

			// substring(0, 16) throws StringIndexOutOfBoundsException when tag 0xDF79 is absent or
			// shorter than 8 bytes, because bytes2HexString then returns fewer than 16 hex
			// characters.
			resultInfo.put(OnlineProcessKey.pbocKsn.toString(),
					bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));

			// 通知结果
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, resultInfo);

			logger.debug("doReversel return true ————>");

			return true;
		} else {
			logger.debug("doReversel return false ————>");
			return false;
		}
	}

	private boolean doReversel1() {

		// 取上次交易是否需要冲正
		String reverselFlag = null; // 是否有冲正标记
		String reverselCountString = null; // 冲正次数
		reverselFlag = getStringParams(40706);
		reverselCountString = getStringParams(40708);

		onDisplayText( NewlandMe30PosLanguage.REVERSEL_FLAG_COLON.toString() + reverselFlag + ", " + NewlandMe30PosLanguage.REVERSEL_COUNT_COLON.toString() + reverselCountString);

		if ("".equals(reverselCountString)) {
			reverselCountString = "0";
		}
		int count = Integer.valueOf(reverselCountString);

		logger.debug("2308 reverselFlag:" + reverselFlag + "    reverselCountString:" + reverselCountString + "       count:" + count);
		// 如果需要冲正
		if ("1".equals(reverselFlag) && count > 0) {
			// -1
			--count;
			String countValue = String.valueOf(count);
			setStringParams(40708, countValue);

			Hashtable<String, String> resultInfo = new Hashtable<String, String>();

			resultInfo.put(OnlineProcessKey.orderId.toString(), getStringParams(40707));
			logger.debug("orderId:" + getStringParams(40707));
			byte[] value = getLastTransactionInfo(InfoType.LastReverselInfo);

			TLVPackage tlvp = ISOUtils.newTlvPackage();
			tlvp.unpack(value);
			// 冲正域
			resultInfo.put(OnlineProcessKey.reversalData.toString(), bytes2HexString(tlvp.getValue(0xDF78)));
			logger.debug("reversalData:" + tlvp.getValue(0xDF78));
			resultInfo.put(OnlineProcessKey.pbocKsn.toString(),
					bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			logger.debug("pbocKsn:" + bytes2HexString(tlvp.getValue(0xDF79)).substring(0, 16));
			// 通知结果
			onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, resultInfo);

			return true;
		} else {
			return false;
		}

	}

	/**
	 * @param type
	 * @return always an empty string
	 */
	private String convertTradeType(UMSSwipeBasic.TransactionType type) {
		String tradeType = "";

		switch (type) {
		default:
			break;
		}

		return tradeType;
	}

	private boolean checkBTState() {
		logger.debug("checkBTState :" + btstate.toString() + " ————>");

		// Any state other than STATE_DISCONNECTED counts as connected.
		return btstate.equals(TagConstent.BTDeviceInnerState.STATE_DISCONNECTED) ? false : true;
	}

	private boolean checkBatteryLevel() {
		boolean ret = false;

		try {
			// An unknown level is stored as 99, so it passes the check and stays 99 until it is
			// set elsewhere.
			if (batteryLevel == null) {
				batteryLevel = "99";
			}
			int level = Integer.valueOf(batteryLevel);

			// Below 13 the check fails; 13 and 14 pass but mark the battery LOW; 15 and up pass
			// with no status. A non-numeric level throws, is caught, and returns false while
			// leaving the old status.
			if (level < 13) {
				batteryStatus = UMSSwipeBasic.BatteryStatus.CRITICALLY_LOW;
			} else if (level < 15) {
				ret = true;
				batteryStatus = UMSSwipeBasic.BatteryStatus.LOW;
			} else {
				ret = true;
				batteryStatus = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 判断硬件是否支持了此功能
	 * 
	 * @param i
	 *            功能对应的bit位置
	 * @param cardTypes
	 *            硬件支持标志，为null时抛出UnsupportedOperationException
	 * @return true-支持
	 */
	private boolean isSupport(int i, Integer cardTypes) {
		if (cardTypes == null) {
			throw new UnsupportedOperationException("hardware not support this method yet!");
		}
		// Bit i is counted from the high end of the low byte: i=1 tests 0x80 and i=8 tests 0x01,
		// so i above 8 gives a negative shift distance that Java masks to a large left shift.
		return (cardTypes >> (8 - i) & 0x01) == 1;
	}

}
