// Stand-in for the card reader's SDK: a listener for reader events (called on the reader's own thread).
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T extends DeviceEvent> {
	void onEvent(T event, Handler handler);

	Handler getUIHandler();
}
