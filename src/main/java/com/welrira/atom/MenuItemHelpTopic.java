package com.welrira.atom;

/******************************************************************************/
/**
* The help page of a menu item, with the item's menu, name and path
* (for example "File|Database|Export database").
*/
/******************************************************************************/
class MenuItemHelpTopic
{
  private String helpURL;
  private String menuName;
  private String menuItemName;
  private String menuItemPath;

  /**
   * All four strings are stored as given, without checks. The path is kept alongside the menu and
   * item names rather than built from them.
   */
  MenuItemHelpTopic(String helpURL, String menuName, String menuItemName, String menuItemPath)
  {
    this.helpURL = helpURL;
    this.menuName = menuName;
    this.menuItemName = menuItemName;
    this.menuItemPath = menuItemPath;
  }
}
