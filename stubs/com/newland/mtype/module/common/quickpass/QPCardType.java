// Stand-in for the card reader's SDK: the kinds of contactless card the RF module powers on.
package com.newland.mtype.module.common.quickpass;

public enum QPCardType {
	M1CARD
}
