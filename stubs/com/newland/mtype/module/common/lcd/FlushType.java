// Stand-in for the card reader's SDK: when drawing reaches the screen.
package com.newland.mtype.module.common.lcd;

public enum FlushType {
}
