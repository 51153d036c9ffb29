/*
 * Maps each key to a fixed byte array, which getValue hands out unchanged.
 */
package com.newland.mtype.module.common.keyboard;

public enum KeyMode {
	/**
	 * NUM_0 to NUM_7 each set one bit in the second byte, 1 shifted left by the digit (NUM_3 gives
	 * 0x08); the other keys hold empty arrays.
	 */
	Enter(new byte[] {}), Cancel(new byte[] {}), Backspace(new byte[] {}), F2(
			new byte[] {}), F1(new byte[] {}), NUM_9(new byte[] {}), NUM_8(
			new byte[] {}), NUM_7(new byte[] { 0x00, (byte) 0x80 }), NUM_6(new byte[] {
			0x00, 0x40 }), NUM_5(new byte[] { 0x00, 0x20 }), NUM_4(new byte[] {
			0x00, 0x10 }), NUM_3(new byte[] { 0x00, 0x08 }), NUM_2(new byte[] {
			0x00, 0x04 }), NUM_1(new byte[] { 0x00, 0x02 }), NUM_0(new byte[] {
			0x00, 0x01 });

	private byte[] value;

	private KeyMode(byte[] value) {
		this.value = value;
	}
	
	/**
	 * Returns the stored array itself, so a caller's changes show in later calls.
	 */
	public byte[] getValue() {
	    return value;
    }
}
