// Stand-in for the card reader's SDK: the screen command that moves the cursor.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtypex.command.DeviceCommand;

public class SetCursorPositionCmd extends DeviceCommand {
	public final Point point;

	public SetCursorPositionCmd(Point point) {
		this.point = point;
	}
}
