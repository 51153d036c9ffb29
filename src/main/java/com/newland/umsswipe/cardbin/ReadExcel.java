package com.newland.umsswipe.cardbin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks a card up in the BIN tables the app hands in as "binTables":
 * {"binAList":[{"bank":..,"bins":[..]}],"binBList":[..]}; "tableA" is binAList, "tableB" binBList.
 */
public class ReadExcel {

	/** @return true when pan starts with one of the BINs of the named table */
	public boolean readBins(String table, String pan, String binTables) {
		if (table == null || pan == null || binTables == null) {
			return false;
		}
		try {
			// "tableA" becomes "binAList". A name shorter than five characters throws here and the
			// method returns false.
			String key = "bin" + table.substring("table".length()) + "List";
			JSONArray banks = new JSONObject(binTables).optJSONArray(key);
			for (int i = 0; banks != null && i < banks.length(); i++) {
				JSONArray bins = banks.getJSONObject(i).optJSONArray("bins");
				for (int j = 0; bins != null && j < bins.length(); j++) {
					String bin = bins.optString(j);
					// Blank entries are skipped so they never match every pan.
					if (bin.length() > 0 && pan.startsWith(bin)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Malformed JSON ends up here, and the method returns false, the same as no match.
			e.printStackTrace();
		}
		return false;
	}
}
