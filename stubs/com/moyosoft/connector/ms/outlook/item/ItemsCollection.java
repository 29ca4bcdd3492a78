package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.ms.outlook.Outlook;

import java.io.File;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ItemsCollection: the items of a store
 * folder.
 */
public class ItemsCollection
{
  private final Outlook outlook;
  private final File folder;

  public ItemsCollection(Outlook outlook, File folder)
  {
    this.outlook = outlook;
    this.folder = folder;
  }

  public ItemsIterator iterator()
  {
    return new ItemsIterator(outlook, folder);
  }
}
