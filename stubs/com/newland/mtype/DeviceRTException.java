// Stand-in for the card reader's SDK: a failed reader call, with its code.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
	public DeviceRTException(int code, String message) {
		super(message + " (code " + code + ")");
	}
}
