// Stand-in for the card reader's SDK: which stored transaction data to read.
package com.newland.mtype.module.common.emv;

public enum InfoType {
	LastReverselInfo
}
