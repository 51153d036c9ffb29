// Stand-in for the card reader's SDK: the screen command that shows text for a number of seconds.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

public class DrawTextTimedCmd extends DeviceCommand {
	public final String text;

	public DrawTextTimedCmd(String text, int timeoutSec) {
		this.text = text;
	}

	public static class DrawTextTimedResult {
		private final byte resultCode;

		public DrawTextTimedResult(byte resultCode) {
			this.resultCode = resultCode;
		}

		public byte getResultCode() {
			return resultCode;
		}
	}
}
