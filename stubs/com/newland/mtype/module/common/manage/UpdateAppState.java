// Stand-in for the card reader's SDK: the steps of a firmware update.
package com.newland.mtype.module.common.manage;

public enum UpdateAppState {
	START, UPDATING, END
}
