// Stand-in for the card reader's SDK: the one simulated reader every connection reaches, and all its state.
package com.newland.me;

import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The reader a test or a start's request sets up: the card presented, the keys typed on the
 * keypad, battery, identity, KSNs, AIDs and RIDs, stored parameters (offline records among them),
 * what was printed and what the screen shows. Its modules answer from this state.
 */
public class SimulatedReader {
	/** key codes the keypad sends: type("1234\r") enters 1234 and presses Enter */
	public static final char ENTER = '\r', CANCEL = 27, BACKSPACE = '\b';
	/** device parameter holding the offline transactions (a JSON array of records) */
	public static final int OFFLINE_RECORDS_TAG = 0x9F05;

	private static volatile SimulatedReader current = new SimulatedReader();

	public static SimulatedReader get() {
		return current;
	}

	/** replaces the reader by a fresh one with the default state; the old one's link drops */
	public static synchronized SimulatedReader reset() {
		current.dropLink();
		current.cancelAll();
		current = new SimulatedReader();
		return current;
	}

	// identity and capabilities
	public String serialNumber = "30000001";
	public String csn = "ME30000000000001";
	public String bootVersion = "1.0.0";
	public String firmwareVersion = "V1.0";
	public String appVersion = "3.0.2";
	public byte[] manufacturerId = { 0x00, 0x01 };
	public byte[] productId = { 0x00, 0x30 };
	/** 0x40 Bluetooth, 0x08 IC, 0x04 RF, 0x02 printer, 0x01 LCD */
	public int deviceState = 0x4F;
	public String trackKsn = "FFFF9876543210E00001";
	public String pbocKsn = "FFFF9876543210E00002";
	public String pinKsn = "FFFF9876543210E00003";
	/** the key the reader answers authentication randoms with */
	public byte[] authKey = "ME30 device key".getBytes(Charset.forName("US-ASCII"));

	// power and link
	public volatile int battery = 80;
	public volatile boolean charging;
	public volatile boolean usb;
	/** whether a connect finds the reader */
	public volatile boolean inRange = true;
	/** the address the reader was last reached at */
	public volatile String address;

	// card, keypad, screen
	public volatile Card card;
	public final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();
	public final List<String> screen = new CopyOnWriteArrayList<String>();
	public volatile NewlandMe30PosLanguage.LanguageType language = NewlandMe30PosLanguage.LanguageType.Chinese;
	public volatile MenuRoot menu;
	public volatile Date clock;

	// EMV, storage, printer, firmware
	public final List<String> aids = new CopyOnWriteArrayList<String>();
	public final Map<String, List<CAPublicKey>> rids = new ConcurrentHashMap<String, List<CAPublicKey>>();
	public final Map<Integer, byte[]> params = new ConcurrentHashMap<Integer, byte[]>();
	/** field 55 of the last online request, the data a reversal needs */
	public volatile byte[] lastOnlineData;
	public volatile boolean paper = true;
	public final List<String> printed = new CopyOnWriteArrayList<String>();
	public volatile byte[] firmware;
	public volatile int resets;

	private volatile int generation;
	private MeDevice device;

	/** presses the keys of text in order (ENTER, CANCEL, BACKSPACE for those keys) */
	public void type(String text) {
		for (char c : text.toCharArray()) {
			keys.add((int) c);
		}
	}

	/** the link to the reader drops (out of range, switched off) */
	public synchronized void dropLink() {
		if (device != null) {
			device.close();
			device = null;
		}
	}

	synchronized MeDevice connect(String address, DeviceEventListener<ConnectionCloseEvent> onClose) {
		if (!inRange) {
			throw new DeviceInvokeException("no reader answers at " + address);
		}
		dropLink();
		this.address = address;
		device = new MeDevice(this, onClose);
		return device;
	}

	/** stops what the reader is doing (waiting for a card, a key or a PIN) */
	void cancelAll() {
		generation++;
	}

	int generation() {
		return generation;
	}

	/** @return the next key typed before deadline, or null when the reader's work was cancelled */
	Integer nextKey(long deadline, int generation) {
		while (true) {
			if (generation != this.generation) {
				return null;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				throw new ProcessTimeoutException("no key pressed");
			}
			try {
				Integer key = keys.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
				if (key != null) {
					return key;
				}
			} catch (InterruptedException e) {
				throw new DeviceInvokeException("interrupted");
			}
		}
	}

	/** @return the card presented in one of kinds before deadline, or null when cancelled */
	Card waitCard(Set<Card.Kind> kinds, long deadline, int generation) {
		while (true) {
			if (generation != this.generation) {
				return null;
			}
			Card c = card;
			if (c != null && kinds.contains(c.kind)) {
				return c;
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new ProcessTimeoutException("no card presented");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new DeviceInvokeException("interrupted");
			}
		}
	}

	/** keeps an offline-approved transaction until the driver confirms its upload */
	synchronized void storeOfflineRecord(Map<String, String> record) {
		byte[] stored = params.get(OFFLINE_RECORDS_TAG);
		try {
			JSONArray records = stored == null ? new JSONArray() : new JSONArray(new String(stored, "UTF-8"));
			records.put(new JSONObject(record));
			params.put(OFFLINE_RECORDS_TAG, records.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new DeviceInvokeException("offline store broken: " + e);
		}
	}

	/** A card to present: magstripe, chip, contactless or M1. */
	public static class Card {
		public enum Kind {
			MAGSTRIPE, CHIP, CONTACTLESS, M1
		}

		public final Kind kind;
		public String pan;
		/** YYMM */
		public String expiry = "3012";
		public String serviceCode = "201";
		public String cardholderName = "ZHANG/SAN";
		public String sequenceNumber = "01";
		public String aid = "A000000333010101";
		public String label = "UnionPay Debit";
		public String atr = "3B6C0000815A00000000000000";
		/** electronic cash balance, minor units */
		public long balance;
		/** electronic cash load and single-transaction limits (9F77, 9F78), minor units */
		public long loadLimit = 100000, singleLimit = 100000;
		/** the card's currency, 4 digits ("0156" is CNY) */
		public String currency = "0156";
		/** card transaction qualifiers (contactless), hex */
		public String cdcvm = "0000";
		/** transaction log, records of 45 bytes (TransInfoUtil's layout) */
		public byte[] log;
		/** M1 card: serial number, key A (hex) and data blocks by number (hex) */
		public String serial;
		public String keyA;
		public final Map<Integer, String> blocks = new HashMap<Integer, String>();
		int atc;

		public Card(Kind kind, String pan) {
			this.kind = kind;
			this.pan = pan;
		}

		/** track 2 as the stripe holds it */
		public String track2() {
			return pan + "=" + expiry + serviceCode + "0000000000";
		}
	}

	static List<String> lines(String text) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r?\n")) {
			lines.add(line);
		}
		return lines;
	}
}
