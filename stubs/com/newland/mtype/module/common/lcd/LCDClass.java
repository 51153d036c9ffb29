// Stand-in for the card reader's SDK: the kind of screen.
package com.newland.mtype.module.common.lcd;

public enum LCDClass {
	MONOCHROME
}
