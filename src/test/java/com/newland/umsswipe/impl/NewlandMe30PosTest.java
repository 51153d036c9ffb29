/*
 * Runs NewlandMe30Pos under Robolectric against a SimulatedReader that is reset before each test
 * and that the test then configures and inspects. Each driver gets a dynamic-proxy delegate that
 * records every callback name in order in calls and the latest arguments per name in last. The
 * driver answers on its own threads and posts to the main looper, so await idles that looper until
 * a named callback appears, and settle drains leftover posts. tearDown restores the static
 * language and debug flag so one test cannot change the next.
 */
package com.newland.umsswipe.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.me.SimulatedReader;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.util.ISOUtils;
import com.newland.umsswipe.log.RunningModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** D1 (connect, check, disconnect, reset, battery) and D2 (device info, KSN, version, authentication, log, language). */
@RunWith(RobolectricTestRunner.class)
public class NewlandMe30PosTest {
	private SimulatedReader reader;
	/**
	 * Thread-safe collections, because callbacks are written on whichever thread delivers them
	 * while the test thread reads.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Keeps only the latest arguments per callback; a call without arguments is stored as an empty
	 * array so await's result can still be indexed.
	 */
	private final Map<String, Object[]> last = new ConcurrentHashMap<String, Object[]>();

	@Before
	public void setUp() {
		reader = SimulatedReader.reset();
	}

	@After
	public void tearDown() {
		NewlandMe30PosLanguage.setLanguage(NewlandMe30PosLanguage.LanguageType.Chinese);
		RunningModel.isDebugEnabled = false;
	}

	/** the driver as the plugin makes it, with a delegate that records each callback */
	private NewlandMe30Pos driver() {
		NewlandMe30Pos pos = new NewlandMe30Pos(RuntimeEnvironment.getApplication());
		// The handler returns null for every delegate method, so each callback is only recorded.
		pos.setUMSSwipeDelegate((UMSSwipeICCDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { UMSSwipeICCDelegate.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					last.put(method.getName(), args == null ? new Object[0] : args);
					return null;
				}));
		return pos;
	}

	private NewlandMe30Pos connected() {
		NewlandMe30Pos pos = driver();
		pos.startBluetooth("ME30", "00:11:22:33:44:55");
		// settle after the connect callback lets connect-time follow-ups, such as the battery
		// warnings tested below, arrive before the test goes on.
		await("onDeviceConnected");
		settle();
		assertTrue(pos.isDevicePresent());
		return pos;
	}

	/** runs the main looper until the callback came */
	private Object[] await(String callback) {
		// Gives each callback five seconds; the failure message lists every callback seen so far.
		long end = System.currentTimeMillis() + 5000;
		while (!last.containsKey(callback)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail(callback + " never came; got " + calls);
			}
			sleep(5);
		}
		// Removing the entry means a later await for the same name waits for a new call, as with
		// the repeated getKsn calls in the D2 test.
		return last.remove(callback);
	}

	/** lets the driver's threads finish and delivers what they posted */
	private void settle() {
		// About 200 ms in total: twenty 10 ms sleeps, each followed by a looper idle to deliver
		// what the threads posted.
		for (int i = 0; i < 20; i++) {
			sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns an interrupt into a test failure, since sleep cannot throw a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void d1ConnectCheckResetDisconnect() {
		NewlandMe30Pos pos = connected();
		assertEquals("00:11:22:33:44:55", reader.address);

		pos.checkDevice();
		assertEquals(true, await("onReturnCheckDeviceResult")[0]);

		// A line is put on the screen so the test can show that reset clears it.
		reader.screen.add("PRINTING");
		pos.resetUMSSwipe();
		// Reset sends no callback, so the test polls the reader's reset counter for up to five
		// seconds.
		long end = System.currentTimeMillis() + 5000;
		while (reader.resets == 0 && System.currentTimeMillis() < end) {
			sleep(5);
		}
		assertEquals(1, reader.resets);
		assertTrue(reader.screen.isEmpty());

		pos.stopBluetooth();
		await("onDeviceDisconnected");
		assertFalse(pos.isDevicePresent());
		pos.checkDevice();
		await("onNoDeviceDetected");
		// The earlier check result was already taken out by await, so a new key here would mean
		// the disconnected driver still answered.
		assertFalse(last.containsKey("onReturnCheckDeviceResult") || calls.contains("onError") || calls.contains("onBatteryLow"));
	}

	@Test
	public void emptyAddressIsRefusedBeforeAnyConnect() {
		NewlandMe30Pos pos = driver();
		pos.startBluetooth("ME30", "");
		Object[] error = await("onError");
		// Order matters: the driver reports a disconnect before the error, and nothing else.
		assertEquals(Arrays.asList("onDeviceDisconnected", "onError"), calls);
		assertEquals(UMSSwipeBasic.ErrorCode.INPUT_INVALID, error[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_BLUETOOTH_ADDRESS.toString(), error[1]);
		// A null address shows that the empty address never reached the reader.
		assertNull(reader.address);
		assertFalse(pos.isDevicePresent());
	}

	@Test
	public void unreachableOrLostReaderReportsDisconnect() {
		// An unreachable reader makes the connect attempt end in onDeviceDisconnected rather than
		// a connect error.
		reader.inRange = false;
		NewlandMe30Pos pos = driver();
		pos.startBluetooth("ME30", "00:11:22:33:44:55");
		await("onDeviceDisconnected");
		assertFalse(calls.contains("onDeviceConnected"));
		pos.getDeviceInfo();
		await("onNoDeviceDetected");

		reader.inRange = true;
		pos = connected();
		// Losing the link after a good connect must also report a disconnect and clear
		// isDevicePresent.
		reader.dropLink();
		await("onDeviceDisconnected");
		assertFalse(pos.isDevicePresent());
		pos.getKsn();
		await("onNoDeviceDetected");
	}

	@Test
	public void batteryWarningsFollowLevelAndCharging() {
		// Level 12 gives CRITICALLY_LOW plus an UNKNOWN error, 14 gives LOW without an error, 15
		// gives nothing, and 3 while charging gives nothing.
		reader.battery = 12;
		connected();
		assertEquals(UMSSwipeBasic.BatteryStatus.CRITICALLY_LOW, await("onBatteryLow")[0]);
		Object[] error = await("onError");
		assertEquals(UMSSwipeBasic.ErrorCode.UNKNOWN, error[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_BATTERY_LOWER.toString(), error[1]);

		reader.battery = 14;
		connected();
		assertEquals(UMSSwipeBasic.BatteryStatus.LOW, await("onBatteryLow")[0]);
		// The onError from the level-12 round was already removed by await, so a key here could
		// only come from the level-14 connect.
		assertFalse(last.containsKey("onError"));

		reader.battery = 15;
		connected();
		reader.battery = 3;
		reader.charging = true;
		connected();
		assertFalse(last.containsKey("onBatteryLow") || last.containsKey("onError"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void d2DeviceInfoKsnVersionAuthenticationLogAndLanguage() throws Exception {
		reader.battery = 60;
		reader.usb = true;
		reader.aids.add("A000000333010101");
		NewlandMe30Pos pos = connected();

		pos.getDeviceInfo();
		Map<String, String> info = (Map<String, String>) await("onReturnDeviceInfo")[0];
		assertEquals(reader.csn, info.get("deviceId"));
		assertEquals(reader.serialNumber, info.get("sn"));
		assertEquals(reader.appVersion, info.get("firmwareVersion"));
		assertEquals("0030", info.get("model"));
		// The raw level 60 is reported as "3"; the test fixes the driver's mapping at this point.
		assertEquals("3", info.get("batteryLevel"));
		assertEquals("true", info.get("isUsbConnected"));
		// One AID and no RID were loaded, so only the AID flag is true.
		assertEquals("true", info.get("isAIDLoaded"));
		assertEquals("false", info.get("isRIDLoaded"));

		pos.getKsn();
		Map<String, String> ksn = (Map<String, String>) await("onReturnKsn")[0];
		assertEquals(reader.csn, ksn.get("deviceId"));
		assertEquals(reader.pinKsn, ksn.get("pinKsn"));
		assertEquals(reader.trackKsn, ksn.get("trackKsn"));

		assertEquals("NewlandME30_Android_Driver_3.0.0.2", pos.getApiVersion());

		pos.authenticateDevice("12345678");
		Object[] auth = await("onReturnAuthenticateDeviceResult");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(reader.authKey, "HmacSHA256"));
		// The expected answer is recomputed independently: "12345678" packed into BCD bytes 12 34
		// 56 78, then HMAC-SHA256 under the reader's key, given as hex.
		assertEquals(ISOUtils.hexString(mac.doFinal(ISOUtils.str2bcd("12345678", true))), auth[0]);
		assertEquals(reader.csn, auth[1]);

		pos.logSwitch(true);
		pos.getKsn();
		await("onReturnKsn");
		assertTrue(debugLogged());
		pos.logSwitch(false);
		// Clearing the captured log keeps debug lines from the enabled round from counting after
		// logging is switched off.
		ShadowLog.clear();
		pos.getKsn();
		await("onReturnKsn");
		assertFalse(debugLogged());

		pos.notifyLanguageSwitch("en-US");
		// While connected, the language switch also reaches the reader, and later error text comes
		// out in English.
		assertEquals(NewlandMe30PosLanguage.LanguageType.English, reader.language);
		pos.authenticateDevice("");
		assertEquals("Device authentication random number is empty", await("onError")[1]);
	}

	private static boolean debugLogged() {
		// Scans Robolectric's captured log for any DEBUG entry under the driver's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NewlandMe30Pos")) {
			if (item.type == Log.DEBUG) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void deviceInfoReadsCapabilitiesAndChargingLevel() {
		// The four capability flags asserted below are read from this state value.
		reader.deviceState = 0x4B;
		reader.battery = 0;
		reader.charging = true;
		// A null boot version leaves the key out of the map instead of storing a null value.
		reader.bootVersion = null;
		NewlandMe30Pos pos = connected();
		pos.getDeviceInfo();
		Map<String, String> info = (Map<String, String>) await("onReturnDeviceInfo")[0];
		assertEquals("false", info.get("isSupportedRFID"));
		assertEquals("true", info.get("isSupportedIC"));
		assertEquals("true", info.get("isSupportedPrinter"));
		assertEquals("true", info.get("isSupportedBluetooth"));
		assertEquals("true", info.get("isCharging"));
		// A level of 0 while charging is reported as "4".
		assertEquals("4", info.get("batteryLevel"));
		assertFalse(info.containsKey("bootLoaderVersion"));

		// A missing firmware version makes getDeviceInfo fail with COMM_ERROR instead of returning
		// a partial map.
		reader.firmwareVersion = null;
		pos.getDeviceInfo();
		Object[] error = await("onError");
		assertEquals(UMSSwipeBasic.ErrorCode.COMM_ERROR, error[0]);
		assertEquals(NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO.toString(), error[1]);

		// A missing PIN KSN makes getKsn fail with the same device-info message.
		reader.pinKsn = null;
		pos.getKsn();
		assertEquals(NewlandMe30PosLanguage.ERR_GET_DEVICE_INFO.toString(), await("onError")[1]);
	}

	@Test
	public void languageSwitchTakesOnlyKnownCodesAndWorksOffline() {
		NewlandMe30Pos pos = driver();
		pos.notifyLanguageSwitch("en-US");
		assertEquals(NewlandMe30PosLanguage.LanguageType.English, NewlandMe30PosLanguage.getLanguage());
		// Offline, the switch changes only the static language; the reader keeps Chinese.
		assertEquals(NewlandMe30PosLanguage.LanguageType.Chinese, reader.language);
		try {
			// An unknown code throws IllegalArgumentException and leaves the current language
			// unchanged.
			pos.notifyLanguageSwitch("fr-FR");
			fail("an unknown code is refused");
		} catch (IllegalArgumentException expected) {
			assertEquals(NewlandMe30PosLanguage.LanguageType.English, NewlandMe30PosLanguage.getLanguage());
		}
		pos.notifyLanguageSwitch("zh-CN");
		// Switching back to zh-CN makes the message constants return Chinese text again.
		assertEquals("设备认证失败", NewlandMe30PosLanguage.ERR_DEVICE_AUTHENTICATION.toString());
	}
}
