// Stand-in for the card reader's SDK: the screen command that shows a menu and returns the key of the item chosen.
package com.newland.me.cmd.lcd;

import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuObj;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtypex.command.DeviceCommand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ShowMenuCmd extends DeviceCommand {
	public final MenuRoot menu;
	public final long timeout;
	public final TimeUnit unit;

	public ShowMenuCmd(MenuRoot menu, long timeout, TimeUnit unit) {
		this.menu = menu;
		this.timeout = timeout;
		this.unit = unit;
	}

	/** the menu's items by key */
	public Map<String, Menu> getMenuMap() {
		Map<String, Menu> map = new LinkedHashMap<String, Menu>();
		for (MenuObj item : menu.getSubMenus()) {
			map.put(item.key, item);
		}
		return map;
	}

	public static class ShowMenuResult {
		private final String selectedKey;

		/** @param selectedKey null when cancelled */
		public ShowMenuResult(String selectedKey) {
			this.selectedKey = selectedKey;
		}

		public boolean isCancelled() {
			return selectedKey == null;
		}

		public String getSelectedKey() {
			return selectedKey;
		}
	}
}
