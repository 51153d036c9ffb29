package com.newland.umsswipe.cardbin;

/**
 * Reads the card transaction qualifiers a contactless card returns: byte 1 bit 8 asks for an
 * online PIN, byte 2 bit 8 says a consumer device CVM was performed. Missing bytes read as 0.
 */
public class Cdvcm {
	private final boolean needPin;
	private final boolean docdcvm;

	public Cdvcm(byte[] cdcvm) {
		// Example: {0x80, 0x00} gives needPin true and docdcvm false. A one-byte array never sets
		// docdcvm.
		needPin = cdcvm != null && cdcvm.length > 0 && (cdcvm[0] & 0x80) != 0;
		docdcvm = cdcvm != null && cdcvm.length > 1 && (cdcvm[1] & 0x80) != 0;
	}

	public boolean isNeedPin() {
		return needPin;
	}

	public boolean isDocdcvm() {
		return docdcvm;
	}
}
