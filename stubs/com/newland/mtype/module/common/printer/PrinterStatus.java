// Stand-in for the card reader's SDK: the printer's state.
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
	NORMAL, OUTOF_PAPER, BUSY
}
