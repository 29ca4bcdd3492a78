package com.welrira.atom;

import javax.swing.KeyStroke;

/**
 * A user-defined shortcut of a menu item (a row of tblMenuAccelerator).
 */
class MenuItemAccelerator {
	private String menuName;
	private String menuItemName;
	private KeyStroke keyStroke;

	/**
	 * The menu name, item name and key stroke are stored exactly as given. None of them is
	 * checked, so a null key stroke stays null.
	 */
	MenuItemAccelerator(String menuName, String menuItemName, KeyStroke keyStroke) {
		this.menuName = menuName;
		this.menuItemName = menuItemName;
		this.keyStroke = keyStroke;
	}

	String getMenuName() {
		return menuName;
	}

	String getMenuItemName() {
		return menuItemName;
	}

	KeyStroke getKeyStroke() {
		return keyStroke;
	}
}
