// Stand-in for the card reader's SDK: the screen command that loads a menu.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.command.DeviceCommand;

import java.util.concurrent.TimeUnit;

public class LoadMenuByTimeCmd extends DeviceCommand {
	public final MenuRoot menu;

	public LoadMenuByTimeCmd(MenuRoot menu, long timeout, TimeUnit unit) {
		this.menu = menu;
	}

	public static class LoadMenuByTimeResult {
		private final LoadMenuResult result;

		public LoadMenuByTimeResult(LoadMenuResult result) {
			this.result = result;
		}

		public LoadMenuResult getLoadMenuResult() {
			return result;
		}
	}
}
