// Stand-in for the card reader's SDK: the keypad command that waits for one key.
package com.newland.me.cmd.keyboard;

import com.newland.mtypex.command.DeviceCommand;

public class KeyBoardSingleKeyCmd extends DeviceCommand {
	public final int timeoutMillis;

	public KeyBoardSingleKeyCmd(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public static class KeyBoardSingleKeyResult {
		private final int keyCode;

		public KeyBoardSingleKeyResult(int keyCode) {
			this.keyCode = keyCode;
		}

		public int getKeyCode() {
			return keyCode;
		}
	}
}
