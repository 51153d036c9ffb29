// Stand-in for the card reader's SDK: a menu button.
package com.newland.mtype.module.common.lcd.menu;

public class MenuObj extends Menu {
	private MenuObj(String key, String label) {
		super(key, label);
	}

	public static MenuObj createButtonMenu(String key, String label) {
		return new MenuObj(key, label);
	}
}
