// Stand-in for the card reader's SDK: reaching a reader over Bluetooth.
package com.newland.mtypex.bluetooth;

import com.newland.mtype.DeviceConnParams;

public class BlueToothV100ConnParams implements DeviceConnParams {
	public final String address;

	public BlueToothV100ConnParams(String address) {
		this.address = address;
	}

	public void setUsingInsecure(boolean usingInsecure) {
	}
}
