// Stand-in for the card reader's SDK: the screen command that reads the font size.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.FontSize;
import com.newland.mtypex.command.DeviceCommand;

public class GetFontSizeCmd extends DeviceCommand {

	public static class GetFontSizeResult {
		private final FontSize value;

		public GetFontSizeResult(FontSize value) {
			this.value = value;
		}

		public FontSize getFontSize() {
			return value;
		}
	}
}
