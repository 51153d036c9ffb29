// Stand-in for the card reader's SDK: the ME series driver; every connect reaches the one SimulatedReader.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceConnParams;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

public class MESeriesDriver implements DeviceDriver {
	@Override
	public Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> onClose) {
		String address = params instanceof BlueToothV100ConnParams ? ((BlueToothV100ConnParams) params).address : "usb";
		return SimulatedReader.get().connect(address, onClose);
	}
}
