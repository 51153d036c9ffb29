// Stand-in for the card reader's SDK: the outcome of a keypad reading: the value, nothing, or an error.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.DeviceEvent;

public class KeyBoardReadingEvent<T> implements DeviceEvent {
	private T value;
	private Exception exception;

	public KeyBoardReadingEvent() {
	}

	public KeyBoardReadingEvent(T value) {
		this.value = value;
	}

	public KeyBoardReadingEvent(Exception e) {
		this.exception = e;
	}

	/** what was typed; null for no input or an error */
	public T getValue() {
		return value;
	}

	public Exception getException() {
		return exception;
	}
}
