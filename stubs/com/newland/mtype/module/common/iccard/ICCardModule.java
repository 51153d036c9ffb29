// Stand-in for the card reader's SDK: the contact IC card slot(s).
package com.newland.mtype.module.common.iccard;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface ICCardModule extends Module {
	/** @return the card's answer to reset */
	byte[] powerOn(ICCardSlot slot, int cardType);

	void powerOff(ICCardSlot slot, ICCardType cardType);

	/** @return the card's response to apdu, status word included */
	byte[] call(ICCardSlot slot, ICCardType cardType, byte[] apdu, long timeout, TimeUnit unit);
}
