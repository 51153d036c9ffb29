package com.newland.umsswipe.log;

import android.util.Log;

/**
 * The driver's own logger: writes to the Android log under its tag, debug messages only while debug
 * output is on.
 */
public class MyDeviceLogger {
	private final String tag;

	MyDeviceLogger(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		if (RunningModel.isDebugEnabled) {
			// String.valueOf logs a null message as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public void error(String msg) {
		// Errors are written whatever the debug switch says.
		Log.e(tag, String.valueOf(msg));
	}
}
