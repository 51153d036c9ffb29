// Stand-in for the card reader's SDK: the outcome of a firmware update step.
package com.newland.mtype.module.common.manage;

public enum UpdateAppRespCode {
	SUCCESS, FAILED
}
