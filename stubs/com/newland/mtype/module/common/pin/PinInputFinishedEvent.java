// Stand-in for the card reader's SDK: the outcome of a PIN entry.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

public class PinInputFinishedEvent implements DeviceEvent {
	private final byte[] encrypPin;
	private final byte[] ksn;
	private final boolean userCanceled;
	private final Exception exception;

	public PinInputFinishedEvent(byte[] encrypPin, byte[] ksn, boolean userCanceled, Exception exception) {
		this.encrypPin = encrypPin;
		this.ksn = ksn;
		this.userCanceled = userCanceled;
		this.exception = exception;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public boolean isSuccess() {
		return !userCanceled && exception == null;
	}

	public boolean isFailed() {
		return exception != null;
	}

	public Exception getException() {
		return exception;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
