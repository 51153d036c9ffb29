// Stand-in for the card reader's SDK: the PIN pad.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface PinInput extends Module {
	/** reads a PIN on the keypad and reports it once, through l, as a PIN block for account */
	void startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType accountType, String account, byte[] padding,
			boolean flag, String prompt, long timeout, TimeUnit unit, DeviceEventListener<PinInputFinishedEvent> l);

	void cancelPinInput();
}
