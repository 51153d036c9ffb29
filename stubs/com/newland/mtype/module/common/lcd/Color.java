// Stand-in for the card reader's SDK: a screen colour.
package com.newland.mtype.module.common.lcd;

public enum Color {
	BLACK, WHITE
}
