package com.moyosoft.connector.ms.outlook.folder;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) FoldersCollection: the sub-folders
 * of a store folder, in name order.
 */
public class FoldersCollection implements Iterable<OutlookFolder>
{
  private final List<OutlookFolder> folders;

  public FoldersCollection(List<OutlookFolder> folders)
  {
    this.folders = folders;
  }

  public Iterator<OutlookFolder> iterator()
  {
    return folders.iterator();
  }
}
