// Stand-in for the card reader's SDK: how text is shown.
package com.newland.mtype.module.common.lcd;

public enum DispType {
	NORMAL
}
