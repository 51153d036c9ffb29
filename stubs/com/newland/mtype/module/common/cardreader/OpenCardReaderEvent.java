// Stand-in for the card reader's SDK: the outcome of waiting for a card.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;

public class OpenCardReaderEvent implements DeviceEvent {
	private final ModuleType[] opened;
	private final boolean userCanceled;
	private final Exception exception;

	public OpenCardReaderEvent(ModuleType[] opened, boolean userCanceled, Exception exception) {
		this.opened = opened;
		this.userCanceled = userCanceled;
		this.exception = exception;
	}

	public ModuleType[] getOpenedCardReaders() {
		return opened;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public Exception getException() {
		return exception;
	}

	public boolean isSuccess() {
		return !userCanceled && exception == null && opened != null;
	}
}
