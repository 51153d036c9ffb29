package com.newland.umsswipe.impl;

import com.newland.mtype.util.ISOUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Parses a card's transaction log. Each record has the PBOC log layout: 9A date (3), 9F21 time
 * (3), 9F02 amount (6), 9F03 other amount (6), 9F1A country (2), 5F2A currency (2), 9F4E merchant
 * name (20), 9C type (1), 9F36 ATC (2), 45 bytes in all.
 */
public class TransInfoUtil {
	static final int RECORD_LENGTH = 45;

	/** @return the records, or null when the log holds none */
	public static ArrayList<TransInfo> getTransInfo(byte[] pbocLog) {
		if (pbocLog == null || pbocLog.length < RECORD_LENGTH) {
			return null;
		}
		ArrayList<TransInfo> list = new ArrayList<TransInfo>();
		// Only whole 45-byte records are read; a shorter tail is ignored, so 100 bytes give 2
		// records.
		for (int i = 0; i + RECORD_LENGTH <= pbocLog.length; i += RECORD_LENGTH) {
			String time = ISOUtils.hexString(pbocLog, i, 6);
			// The BCD amount reads as decimal digits, e.g. 000000012345 gives 12345.
			long amount = Long.parseLong(ISOUtils.hexString(pbocLog, i + 6, 6));
			// The merchant name sits at offset 22 (3+3+6+6+2+2). NUL padding is dropped.
			String merchant = new String(pbocLog, i + 22, 20, Charset.forName("GBK")).replace("\0", "").trim();
			list.add(new TransInfo(merchant, amount, ISOUtils.hexString(pbocLog, i + 42, 1), time));
		}
		return list;
	}
}
