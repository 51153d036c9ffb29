// Stand-in for the card reader's SDK: the card slots.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
	IC1
}
