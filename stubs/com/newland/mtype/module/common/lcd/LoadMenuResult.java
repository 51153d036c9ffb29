// Stand-in for the card reader's SDK: the outcome of loading a menu.
package com.newland.mtype.module.common.lcd;

public enum LoadMenuResult {
	SUCCESS, FAILED
}
