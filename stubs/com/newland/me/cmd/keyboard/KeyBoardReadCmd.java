// Stand-in for the card reader's SDK: the keypad command that reads an amount, number, string or password (mode 1/2/3/4).
package com.newland.me.cmd.keyboard;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.command.DeviceCommand;

import java.math.BigDecimal;

public class KeyBoardReadCmd extends DeviceCommand {
	public final int timeoutMillis;
	public final int mode;
	public final int minLen;
	public final int maxLen;
	public final String hintText;
	public final String initialText;
	private volatile boolean cancelled;

	public KeyBoardReadCmd(int timeoutMillis, int mode, int minLen, int maxLen, DispType dispType, String hintText, String initialText) {
		this.timeoutMillis = timeoutMillis;
		this.mode = mode;
		this.minLen = minLen;
		this.maxLen = maxLen;
		this.hintText = hintText;
		this.initialText = initialText;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** result code 0: input read; 6: no input */
	public static class KeyBoardReadResult {
		private final int resultCode;
		private final String text;

		public KeyBoardReadResult(int resultCode, String text) {
			this.resultCode = resultCode;
			this.text = text;
		}

		public int getResultCode() {
			return resultCode;
		}

		public String getText() {
			return text;
		}

		public BigDecimal getNumber() {
			return new BigDecimal(text);
		}

		/** the digits typed are minor units */
		public BigDecimal getAmount() {
			return new BigDecimal(text).movePointLeft(2);
		}
	}
}
