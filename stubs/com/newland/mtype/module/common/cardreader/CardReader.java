// Stand-in for the card reader's SDK: the card reader module, which waits for a card on the readers asked for.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader extends Module {
	/** shows screenText and reports once, through l, the reader a card came to (or why none did) */
	void openCardReader(ModuleType[] readers, long timeout, TimeUnit unit, String screenText, DeviceEventListener<OpenCardReaderEvent> l);

	void closeCardReader();

	void cancelCardRead();
}
