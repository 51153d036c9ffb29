// Stand-in for the card reader's SDK: the printer module.
package com.newland.mtype.module.common.printer;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface Printer extends Module {
	void init();

	PrinterStatus getStatus();

	PrinterResult print(String text, long timeout, TimeUnit unit);

	PrinterResult printBytes(byte[] rows, long timeout, TimeUnit unit);
}
