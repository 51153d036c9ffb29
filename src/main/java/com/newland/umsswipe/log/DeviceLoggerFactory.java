/*
 * Hands out a new MyDeviceLogger bound to the given tag on each call.
 */
package com.newland.umsswipe.log;

public class DeviceLoggerFactory {
	public static MyDeviceLogger getLogger(String tag) {
		return new MyDeviceLogger(tag);
	}
}
