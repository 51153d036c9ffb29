// Stand-in for the card reader's SDK: its byte, hex and BCD helpers.
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

public class ISOUtils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** upper-case hex, no separators */
	public static String hexString(byte[] b) {
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] hex2byte(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}

	/** packs digits two to a byte; an odd count is padded with a 0 nibble on the left (padLeft) or right */
	public static byte[] str2bcd(String digits, boolean padLeft) {
		String s = digits.length() % 2 == 0 ? digits : (padLeft ? "0" + digits : digits + "0");
		return hex2byte(s);
	}

	public static int bytesToInt(byte[] b, int offset, int len, boolean bigEndian) {
		int v = 0;
		for (int i = 0; i < len; i++) {
			int k = bigEndian ? offset + i : offset + len - 1 - i;
			v = (v << 8) | (b[k] & 0xFF);
		}
		return v;
	}

	/** the four bytes of an int */
	public static byte[] intToBytes(int v, boolean bigEndian) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[bigEndian ? 3 - i : i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static TLVPackage newTlvPackage() {
		return new TLVPackage();
	}
}
