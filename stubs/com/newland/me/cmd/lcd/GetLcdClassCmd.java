// Stand-in for the card reader's SDK: the screen command that reads the kind of screen.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtypex.command.DeviceCommand;

public class GetLcdClassCmd extends DeviceCommand {

	public static class GetLcdClassResult {
		private final LCDClass value;

		public GetLcdClassResult(LCDClass value) {
			this.value = value;
		}

		public LCDClass getLcdClass() {
			return value;
		}
	}
}
