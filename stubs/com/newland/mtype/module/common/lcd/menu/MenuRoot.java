// Stand-in for the card reader's SDK: the top of a menu.
package com.newland.mtype.module.common.lcd.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuRoot extends Menu {
	private final List<MenuObj> subMenus = new ArrayList<MenuObj>();

	private MenuRoot() {
		super("", "");
	}

	public static MenuRoot newInstance() {
		return new MenuRoot();
	}

	public void addSubMenu(MenuObj menu) {
		subMenus.add(menu);
	}

	public List<MenuObj> getSubMenus() {
		return subMenus;
	}
}
