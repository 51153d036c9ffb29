// Stand-in for the card reader's SDK: the driver that connects to a reader.
package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.event.DeviceEventListener;

public interface DeviceDriver {
	/** @param onClose told when the link to the reader closes */
	Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> onClose);
}
