package com.welrira.atom;

/**
 * A menu item the logged-on user's type may use (a row of tblMenuAccess).
 */
class MenuItemAccess {
	private String menuName;
	private String menuItemName;

	/**
	 * Both names are stored as given. Neither is checked for null or empty text.
	 */
	MenuItemAccess(String menuName, String menuItemName) {
		this.menuName = menuName;
		this.menuItemName = menuItemName;
	}

	String getMenuName() {
		return menuName;
	}

	String getMenuItemName() {
		return menuItemName;
	}
}
