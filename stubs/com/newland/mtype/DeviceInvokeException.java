// Stand-in for the card reader's SDK: a reader operation that failed; "nativeCode:06" in the message is a cancel on the reader.
package com.newland.mtype;

public class DeviceInvokeException extends RuntimeException {
	public DeviceInvokeException(String message) {
		super(message);
	}
}
