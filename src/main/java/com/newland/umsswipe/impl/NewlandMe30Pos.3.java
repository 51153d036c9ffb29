package com.newland.umsswipe.impl;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.usb.UsbV100ConnParams;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;
import java.util.Hashtable;

public class NewlandMe30Pos implements UMSSwipeICC {

	private Context context;
	private DeviceDriver driver;
	private Device device;

	private String batteryLevel; // 电池电量

	/**
	 * Keys of the map passed to onReturnKsn. device_id is also used in the device info map.
	 */
	public enum KSN_KEY {
		device_id("deviceId"), trackKsn("trackKsn"), pbocKsn("pbocKsn"), pinKsn(
				"pinKsn");

		private String value;

		private KSN_KEY(String string) {
			this.value = string;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Writes every message both to the UMS logger and to the Newland logger.
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory
				.getLogger("NewlandMe30Pos");

		public static void debug(String s) {
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}

		public static void error(String s) {
			umsLogger.debug(s);
			newlandLogger.debug(s);
		}
	}

	public boolean isBlueTooth = true;

	public NewlandMe30Pos(Context context) {
		initMe30Pos(context, UMSSwipeBasic.ConnectionMode.BLUETOOTH);
	}

	public NewlandMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		initMe30Pos(context, connectionMode);
	}

	private void initMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		this.context = context;
		try {
			// The driver is loaded by name at run time. If loading fails, driver stays null and a
			// later connect throws inside startBluetooth, which reports a disconnect.
			driver = (DeviceDriver) Class.forName(
					"com.newland.me.MESeriesDriver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any mode other than USB_CABLE, including null, selects Bluetooth.
		if (UMSSwipeBasic.ConnectionMode.USB_CABLE == connectionMode) {
			isBlueTooth = false;
		} else {
			isBlueTooth = true;
		}
	}

	private void showMsg(String s) {
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	private UMSSwipeICCDelegate umsSwipeBasicDelegate;

	private GetDeviceInfo deviceInfo;

	private UMSSwipeBasic.BatteryStatus batteryStatus;

	/**
	 * This method should be called whenever you want to register an delegate to
	 * receive asynchronous message from UMSSwipe object.
	 * 
	 * @param umsSwipeDelegate
	 */
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate umsSwipeDelegate) {
		// The delegate must also implement UMSSwipeICCDelegate; otherwise this cast throws
		// ClassCastException.
		this.umsSwipeBasicDelegate = (UMSSwipeICCDelegate) umsSwipeDelegate;
	}

	public static final Integer TIMEOUT = 60;

	/**
	 * Cancels the current operation and resets the device.
	 */
	public void resetUMSSwipe() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without an adapter or connection the device is not touched; the delegate is told
				// that no device was detected.
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				// A dead or absent device is skipped without any callback. Any failure during
				// cancel or reset is reported to the delegate as TIMEOUT.
				if (device != null && device.isAlive()) {
					try {
						device.cancelCurrentExecute();
						cancelCardRead();
						cancelPininput();
						DeviceManager deviceManager = (DeviceManager) device
								.getStandardModule(ModuleType.COMMON_DEVICEMANAGER);
						deviceManager.reset();
					} catch (Exception e) {
						e.printStackTrace();
						onError(UMSSwipeBasic.ErrorCode.TIMEOUT,
								NewlandMe30PosLanguage.ERR_DEVICE_RESET
										.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * Connection state of the device.
	 */
	TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;

	/**
	 * Judge whether the device is connected to the host
	 */
	public boolean isDevicePresent() {
		return TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate;
	}

	/**
	 * Connects to the device over Bluetooth, or over USB when that mode was
	 * chosen at construction. 连接
	 * 
	 * @param deviceName
	 * @param deviceIdentifier
	 *            Bluetooth address of the device
	 */
	public void startBluetooth(final String deviceName,
			final String deviceIdentifier) {
		logger.debug("start bluetooth");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Serializes connect attempts that lock the same state object, so two calls do not
				// both open a connection.
				synchronized (btstate) {
					logger.debug("btstate:" + btstate);
					// Reuses an existing live connection: the delegate is told it is connected and
					// no new connection is opened.
					if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate
							&& device != null && device.isAlive()) {
						logger.debug("BTDeviceInnerState:" + btstate + "\ndevice:"
								+ device.toString() + "\nisAlive:"
								+ device.isAlive());
						onDeviceConnected();
						return;
					}
					try {
						if (isBlueTooth == false) {
							UsbV100ConnParams connParams = new UsbV100ConnParams();
							device = driver.connect(
									context,
									connParams,
									new DeviceEventListener<ConnectionCloseEvent>() {
										@Override
										public void onEvent(
												ConnectionCloseEvent connectionCloseEvent, Handler handler) {
											logger.debug("------>DeviceEventListener");
											// Called by the driver when the link closes, so
											// isDevicePresent turns false without a stopBluetooth
											// call.
											btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
											onDeviceDisconnected();
										}

										@Override
										public Handler getUIHandler() {
											// No UI handler is supplied.
											return null;
										}
									});
						} else {
							System.out.println("connect to bt device success! name: " + deviceName + " mac:" + deviceIdentifier);
							// An empty or null address cannot be connected to. The delegate first
							// gets a disconnect and then an INPUT_INVALID error.
							if (deviceIdentifier == null || "".equals(deviceIdentifier)) {
								onDeviceDisconnected();
								onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID, NewlandMe30PosLanguage.ERR_BLUETOOTH_ADDRESS.toString());
								return;
							}
							BlueToothV100ConnParams connParams = new BlueToothV100ConnParams(deviceIdentifier);
							connParams.setUsingInsecure(true);
							device = driver.connect(
									context,
									connParams,
									new DeviceEventListener<ConnectionCloseEvent>() {
										@Override
										public void onEvent(
												ConnectionCloseEvent connectionCloseEvent, Handler handler) {
											System.out.println("------>DeviceEventListener");
											btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
											onDeviceDisconnected();
										}

										@Override
										public Handler getUIHandler() {
											return null;
										}
									});
						}

						// If the driver returns no device, the method returns silently and the
						// state stays as it was.
						if (device == null)
							return;

						onDeviceConnected();
						btstate = TagConstent.BTDeviceInnerState.STATE_CONNECTED;
						System.out.println("connect to bt device success! name: " + deviceName + " mac:" + deviceIdentifier);
						// 获取电量
						try {
							batteryLevel = getBatteryLevel();
							// 获取电量状态
							if (checkBatteryLevel()) {
								if (batteryStatus == UMSSwipeBasic.BatteryStatus.LOW) {
									onBatteryLow(batteryStatus);
								}
							} else {
								onBatteryLow(batteryStatus);
								onError(UMSSwipeBasic.ErrorCode.UNKNOWN, NewlandMe30PosLanguage.ERR_BATTERY_LOWER.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						onDeviceDisconnected();
					}
				}
			}
		}).start();

	}

	public void stopBluetooth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("stopBluetooth");
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				try {
					if (device != null && device.isAlive()) {
						device.destroy();
					}
					device = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					device = null;
					btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
				}
			}
		}).start();

	}

	/**
	 * Checks whether the device is connected; the result is sent to the
	 * delegate.
	 */
	public void checkDevice() {
		if (!checkBTState()) {
			onNoDeviceDetected();
			return;
		}
		// Reports only the cached connection state and does no device I/O, so it can run on the
		// calling thread.
		if (!isDevicePresent()) {
			onReturnCheckDeviceResult(false);
		} else {
			onReturnCheckDeviceResult(true);
		}
	}

	/**
	 * Terminal related information The results will send to the listener when
	 * the Async call completes
	 * 
	 */
	@Override
	public void getDeviceInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}

					Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					logger.debug("正在获取设备信息...");
					deviceInfo = securityModule.getDeviceInfo();
					logger.debug("获取设备信息成功!");
					// Hashtable rejects null values with a NullPointerException, so the boot
					// version is added only when present. The other values are put unchecked, and
					// a null among them ends in the outer catch with a COMM_ERROR.
					if (deviceInfo.getBootVersion() != null) {
						deviceInfoData.put(
								DeviceInfoKey.bootLoaderVersion.toString(),
								deviceInfo.getBootVersion());
					}
					deviceInfoData.put(DeviceInfoKey.hardwareVersion.getValue(),
							deviceInfo.getFirmwareVersion());
					deviceInfoData.put(DeviceInfoKey.firmwareVersion.getValue(),
							deviceInfo.getAppVersion());
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack1
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack2
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedTrack3
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isSupportedPINPad
							.getValue(), "true");
					deviceInfoData.put(DeviceInfoKey.isOldDevice.getValue(),
							"false");

					int deviceState = deviceInfo.getDeviceState();

					deviceInfoData.put(DeviceInfoKey.isSupportedLCD.getValue(),
							String.valueOf(isSupport(8, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedRFID.getValue(),
							String.valueOf(isSupport(6, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedIC.getValue(),
							String.valueOf(isSupport(5, deviceState)));
					deviceInfoData.put(DeviceInfoKey.isSupportedPrinter
							.getValue(), String.valueOf(isSupport(7,
							deviceState)));
					deviceInfoData.put(
							DeviceInfoKey.isSupportedBluetooth.getValue(),
							String.valueOf(isSupport(2, deviceState)));

					deviceInfoData.put(KSN_KEY.device_id.getValue(),
							getString(deviceInfo.getCsn()));
					deviceInfoData.put("sn", (getString(deviceInfo.getSn())));
					deviceInfoData.put(DeviceInfoKey.manufacturer.getValue(),
							ISOUtils.hexString(deviceInfo
									.getManufacturerId()));
					byte[] productId = deviceInfo.getProductId();
					deviceInfoData.put(DeviceInfoKey.model.getValue(),
							ISOUtils.hexString(productId));

					// 电量未读到时上报的默认等级
					int batteryLevelValue = 2;
					try {
						logger.debug("正在获取电池电量...");
						batteryLevel = getBatteryLevel();
						logger.debug("获取电池电量成功!");
						BatteryEntity batteryEntity = device.getBatteryEntity();
						// Worked example of the conversion below: 0 gives level 1, 24 gives 1, 25
						// gives 2, 50 gives 3, 99 gives 4 and 100 gives 5. While charging,
						// getBatteryLevel returns "99", so a charging device always reports level
						// 4. A non-numeric string throws NumberFormatException, which the catch
						// below absorbs.
						batteryLevelValue = Integer.valueOf(batteryLevel);
						// 电量百分比换算为等级
						batteryLevelValue = batteryLevelValue == 0 ? 1
								: batteryLevelValue / 25 + 1;

						// 是否为充电状态
						if (batteryEntity.getChargeState() == 0) {
							deviceInfoData.put(
									DeviceInfoKey.isCharging.getValue(),
									"false");
						} else {
							deviceInfoData.put(
									DeviceInfoKey.isCharging.getValue(),
									"true");
						}
						if (batteryEntity.getUsbState() == 0) {
							deviceInfoData.put(
									DeviceInfoKey.isUsbConnected.getValue(),
									"false");
						} else {
							deviceInfoData.put(
									DeviceInfoKey.isUsbConnected.getValue(),
									"true");
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						logger.error("获取电池电量失败! " + e1.getMessage());
					}finally {
						// Runs on success and failure alike, so the batteryLevel key is always
						// present in the map handed to the delegate.
						deviceInfoData.put(DeviceInfoKey.batteryLevel.getValue(),
								String.valueOf(batteryLevelValue));	
					}

					// AID and RID checks have their own try, so a device without an EMV module
					// still returns its info, just without the isAIDLoaded and isRIDLoaded keys.
					try {
						EmvModule emvModule = (EmvModule) device
								.getStandardModule(ModuleType.COMMON_EMV);
						logger.debug("判断是否装载AID...");
						boolean isHasAid = emvModule.hasAid();
						logger.debug("AID装载结果: " + isHasAid);
						deviceInfoData.put(DeviceInfoKey.isAIDLoaded.getValue(),
								isHasAid+"");
						logger.debug("判断是否装载RID...");
						boolean isHasRid = emvModule.hasRid();
						logger.debug("RID装载结果: " + isHasRid);
						deviceInfoData.put(DeviceInfoKey.isRIDLoaded.getValue(),
								isHasRid+"");
					} catch (Exception e) {
						logger.debug(NewlandMe30PosLanguage.ERR_NOT_SUPPORT_GET_AID_AND_RID
								.toString());
						e.printStackTrace();
					}
					// Reached only if nothing before it threw outside the inner tries. Otherwise
					// the delegate gets onError instead of the info map.
					onReturnDeviceInfo(deviceInfoData);
				} catch (Exception e) {
					logger.error("获取设备信息失败! " + e.getMessage());
					e.printStackTrace();
					onError(
							UMSSwipeBasic.ErrorCode.COMM_ERROR,
							NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO
									.toString());
				}

			}
		}).start();
	}

	/**
	 * Must be called only with a connected device, since device is dereferenced without a null
	 * check.
	 */
	private String getBatteryLevel() {
		logger.debug("device.getBatteryEntity().getChargeState():"
				+ device.getBatteryEntity().getChargeState());
		if (device.getBatteryEntity().getChargeState() != 0) {// !=0 充电中
			// While charging, the device level is not queried; the fixed "99" makes callers treat
			// the battery as nearly full.
			return "99";
		} else {
			return device.getBatteryLevel();
		}
	}

	public void getKsn() {
		logger.debug("getksn()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!checkBTState()) {
						onNoDeviceDetected();
						return;
					}
					SecurityModule securityModule = (SecurityModule) device
							.getStandardModule(ModuleType.COMMON_SECURITY);
					Hashtable<String, String> pinKsnData = new Hashtable<String, String>();
					// The four KSN values are put unchecked into a Hashtable, so a null one
					// throws. The exception is only printed, and the delegate then gets no
					// callback.
					deviceInfo = securityModule.getDeviceInfo(); // 获取KSN
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.device_id.getValue(),
							deviceInfo.getCsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.trackKsn.getValue(),
							deviceInfo.getTrackKsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.pbocKsn.getValue(),
							deviceInfo.getPbocKsn());
					pinKsnData.put(NewlandMe30Pos.KSN_KEY.pinKsn.getValue(),
							deviceInfo.getPinKsn());
					onReturnKsn(pinKsnData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
