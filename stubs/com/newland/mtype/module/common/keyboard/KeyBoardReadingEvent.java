// Stand-in for the card reader's SDK: the outcome of a keypad reading: the value, nothing, or an error.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.DeviceEvent;

public class KeyBoardReadingEvent<T> implements DeviceEvent {
	private final T value;
	private final Exception exception;

	public KeyBoardReadingEvent() {
		this(null, null);
	}

	public KeyBoardReadingEvent(T value) {
		this(value, null);
	}

	public KeyBoardReadingEvent(Exception e) {
		this(null, e);
	}

	private KeyBoardReadingEvent(T value, Exception e) {
		this.value = value;
		this.exception = e;
	}

	public T getValue() {
		return value;
	}

	public Exception getException() {
		return exception;
	}
}
