/*
 * Keeps offline transaction records on the reader as one JSON array in a single device parameter.
 * Every public method loads the whole array from the device first; nothing is cached between
 * calls. comfirmOffline and initOfflineFile then write a complete new array back, so the stored
 * value is always replaced, never edited in place.
 */
package com.newland.umsswipe.impl;

import com.newland.mtype.Device;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The offline transactions the reader keeps until they are uploaded: a JSON array of records
 * (key/value tables, found by "transactionId") in the reader's device parameter 0x9F05.
 */
public class OffLineStorageManager {
	/**
	 * Reading and writing both use this one tag, so the whole store lives in a single TLV value.
	 */
	static final int OFFLINE_TAG = 0x9F05;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Device device;

	/**
	 * Private, so instances come only from getInstance, which rejects a null device.
	 */
	private OffLineStorageManager(Device device) {
		this.device = device;
	}

	public static OffLineStorageManager getInstance(Device device) {
		if (device == null) {
			throw new IllegalStateException("no reader connected");
		}
		// Makes a new manager on each call. A manager holds no records itself, so any instances
		// for the same device share one store.
		return new OffLineStorageManager(device);
	}

	private JSONArray load() throws Exception {
		byte[] value = device.getDeviceParams(OFFLINE_TAG).getValue(OFFLINE_TAG);
		// A missing or empty value reads as an empty store. Any other bytes must be JSON array
		// text, or the JSONArray constructor throws JSONException.
		return value == null || value.length == 0 ? new JSONArray() : new JSONArray(new String(value, UTF8));
	}

	private void save(JSONArray records) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// UTF-8 is used both here and in load, so non-ASCII values survive the round trip.
		tlv.append(OFFLINE_TAG, records.toString().getBytes(UTF8));
		device.setDeviceParams(tlv);
	}

	private static Hashtable<String, String> toTable(JSONObject record) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (Iterator<String> keys = record.keys(); keys.hasNext();) {
			String key = keys.next();
			// optString turns each value into text, so numbers come back in their string form and
			// nested objects as JSON text.
			table.put(key, record.optString(key));
		}
		return table;
	}

	/** Removes the uploaded transaction from the store. */
	public void comfirmOffline(String transactionId) throws Exception {
		JSONArray records = load();
		JSONArray kept = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			// A record without transactionId compares as an empty string. Every matching record is
			// dropped, so duplicates all go. A null transactionId never equals a string, so
			// nothing is removed.
			if (!records.getJSONObject(i).optString("transactionId").equals(transactionId)) {
				kept.put(records.getJSONObject(i));
			}
		}
		// Saved even when nothing matched, so the parameter is rewritten on every call.
		save(kept);
	}

	/** @return the stored transaction, empty when there is none with that id */
	public Hashtable<String, String> getOfflineData(String transactionId) throws Exception {
		JSONArray records = load();
		for (int i = 0; i < records.length(); i++) {
			// Only the first matching record is returned.
			if (records.getJSONObject(i).optString("transactionId").equals(transactionId)) {
				return toTable(records.getJSONObject(i));
			}
		}
		// A new empty table, not null, when no record matches.
		return new Hashtable<String, String>();
	}

	/** @return every stored transaction */
	public ArrayList<Hashtable<String, String>> getOfflineDataCount() throws Exception {
		// Returns every record as a table, in stored order. An empty store gives an empty list.
		JSONArray records = load();
		ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
		for (int i = 0; i < records.length(); i++) {
			list.add(toTable(records.getJSONObject(i)));
		}
		return list;
	}

	/** Empties the store. */
	public void initOfflineFile() {
		// Writes an empty array, which load reads back as no records.
		save(new JSONArray());
	}
}
