// Stand-in for the card reader's SDK: the screen command that draws a line.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtypex.command.DeviceCommand;

public class DrawLineCmd extends DeviceCommand {
	public DrawLineCmd(PicLine picture) {
	}
}
