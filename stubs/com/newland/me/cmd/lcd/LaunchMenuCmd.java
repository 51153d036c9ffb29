// Stand-in for the card reader's SDK: the screen command that runs the loaded menu and returns the item chosen.
package com.newland.me.cmd.lcd;

import com.newland.mtypex.command.DeviceCommand;

import java.util.concurrent.TimeUnit;

public class LaunchMenuCmd extends DeviceCommand {
	public final long timeout;
	public final TimeUnit unit;

	public LaunchMenuCmd(long timeout, TimeUnit unit) {
		this.timeout = timeout;
		this.unit = unit;
	}

	public static class LaunchMenuResult {
		public static final int OK = 0, CANCELLED = 1, NO_MENU = 2, MAC_ERROR = 3, TIMEOUT = 4;
		private final int resultCode;
		private final String selectedItem;

		public LaunchMenuResult(int resultCode, String selectedItem) {
			this.resultCode = resultCode;
			this.selectedItem = selectedItem;
		}

		public int getResultCode() {
			return resultCode;
		}

		public boolean isCancelled() {
			return resultCode == CANCELLED;
		}

		public boolean isNoMenu() {
			return resultCode == NO_MENU;
		}

		public boolean isMacError() {
			return resultCode == MAC_ERROR;
		}

		public boolean isTimeout() {
			return resultCode == TIMEOUT;
		}

		public String getSelectedItem() {
			return selectedItem;
		}
	}
}
