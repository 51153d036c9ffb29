// Stand-in for the card reader's SDK: the screen command that draws a rectangle.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtypex.command.DeviceCommand;

public class DrawRectangleCmd extends DeviceCommand {
	public DrawRectangleCmd(PicRectangle picture) {
	}
}
