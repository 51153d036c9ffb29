// Stand-in for the card reader's SDK: the outcome of a print.
package com.newland.mtype.module.common.printer;

public enum PrinterResult {
	NORMAL, OUTOF_PAPER
}
