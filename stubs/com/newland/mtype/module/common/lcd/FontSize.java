// Stand-in for the card reader's SDK: the font size.
package com.newland.mtype.module.common.lcd;

public enum FontSize {
	SMALL
}
