// Stand-in for the card reader's SDK: a picture to draw.
package com.newland.mtype.module.common.lcd;

public class PicLine implements Picture {
}
