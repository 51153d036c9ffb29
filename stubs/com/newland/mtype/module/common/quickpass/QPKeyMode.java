// Stand-in for the card reader's SDK: which M1 sector key authenticates.
package com.newland.mtype.module.common.quickpass;

public enum QPKeyMode {
	KEYA_0X60
}
