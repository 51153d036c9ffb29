// Stand-in for the card reader's SDK: the screen command that loads a menu with its update and countdown settings.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.command.DeviceCommand;

import java.util.concurrent.TimeUnit;

public class LoadMenuCmd extends DeviceCommand {
	public final MenuRoot menu;

	public LoadMenuCmd(MenuRoot menu, int updateIndexBackgroundTimeoutInSeconds, byte[] aesPassword, byte[] aesPasswordAdditional,
			long countdownTimeoutFrom, TimeUnit countdownTimeoutUnit) {
		this.menu = menu;
	}

	public static class LoadMenuResult2 {
		private final LoadMenuResult result;

		public LoadMenuResult2(LoadMenuResult result) {
			this.result = result;
		}

		public LoadMenuResult getLoadMenuResult() {
			return result;
		}
	}
}
