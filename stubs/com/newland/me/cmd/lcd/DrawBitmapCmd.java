// Stand-in for the card reader's SDK: the screen command that draws a bitmap.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtypex.command.DeviceCommand;

public class DrawBitmapCmd extends DeviceCommand {
	public DrawBitmapCmd(PicBitmap picture) {
	}
}
