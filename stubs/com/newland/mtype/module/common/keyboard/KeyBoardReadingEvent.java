// Stand-in for the card reader's SDK: the outcome of a keypad reading: the value, nothing, or an error.
package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.DeviceEvent;

public class KeyBoardReadingEvent<T> implements DeviceEvent {
	public KeyBoardReadingEvent() {
	}

	public KeyBoardReadingEvent(T value) {
	}

	public KeyBoardReadingEvent(Exception e) {
	}
}
