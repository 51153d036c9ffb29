// Stand-in for the card reader's SDK: a menu entry: its key and label.
package com.newland.mtype.module.common.lcd.menu;

public class Menu {
	public final String key;
	public final String label;

	Menu(String key, String label) {
		this.key = key;
		this.label = label;
	}
}
