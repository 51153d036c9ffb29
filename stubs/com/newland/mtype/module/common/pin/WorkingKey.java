// Stand-in for the card reader's SDK: a PIN key slot.
package com.newland.mtype.module.common.pin;

public class WorkingKey {
	public WorkingKey(int index) {
	}
}
