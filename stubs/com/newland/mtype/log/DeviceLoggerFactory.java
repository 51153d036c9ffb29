// Stand-in for the card reader's SDK: its logger factory; writes to the Android log at verbose level.
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLoggerFactory {
	public static DeviceLogger getLogger(final String tag) {
		return new DeviceLogger() {
			@Override
			public void debug(String msg) {
				Log.v(tag, String.valueOf(msg));
			}
		};
	}
}
