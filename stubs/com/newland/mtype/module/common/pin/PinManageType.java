// Stand-in for the card reader's SDK: how PIN keys are managed.
package com.newland.mtype.module.common.pin;

public enum PinManageType {
	FIXED
}
