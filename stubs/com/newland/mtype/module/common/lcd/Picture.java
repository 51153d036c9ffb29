// Stand-in for the card reader's SDK: something drawn on the screen.
package com.newland.mtype.module.common.lcd;

public interface Picture {
}
