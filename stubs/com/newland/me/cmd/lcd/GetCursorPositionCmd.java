// Stand-in for the card reader's SDK: the screen command that reads the cursor position.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtypex.command.DeviceCommand;

public class GetCursorPositionCmd extends DeviceCommand {

	public static class GetCursorPositionResult {
		private final Point value;

		public GetCursorPositionResult(Point value) {
			this.value = value;
		}

		public Point getPosition() {
			return value;
		}
	}
}
