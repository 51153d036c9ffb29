// Stand-in for the card reader's SDK: the keypad command that shows words and waits for one of the accepted keys.
package com.newland.me.cmd.keyboard;

import com.newland.mtype.module.common.keyboard.KeyMode;
import com.newland.mtypex.command.DeviceCommand;

import java.util.Set;

public class KeyBoardWordsCmd extends DeviceCommand {
	public final int timeoutMillis;
	public final Set<KeyMode> acceptKeys;
	public final String words;

	public KeyBoardWordsCmd(int timeoutMillis, Set<KeyMode> acceptKeys, String words) {
		this.timeoutMillis = timeoutMillis;
		this.acceptKeys = acceptKeys;
		this.words = words;
	}

	public static class KeyBoardWordsResult {
		private final int keyCode;

		public KeyBoardWordsResult(int keyCode) {
			this.keyCode = keyCode;
		}

		public int getKeyCode() {
			return keyCode;
		}
	}
}
