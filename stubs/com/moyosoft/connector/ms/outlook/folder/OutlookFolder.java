package com.moyosoft.connector.ms.outlook.folder;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.ItemsCollection;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookFolder: a folder of the store
 * (see Outlook). Its items are its *.properties files; its sub-folders are its folders, except the
 * attachment folders of its items.
 */
public class OutlookFolder
{
  private final Outlook outlook;
  private final File folder;

  public OutlookFolder(Outlook outlook, File folder)
  {
    this.outlook = outlook;
    this.folder = folder;
  }

  public String getName()
  {
    return folder.getName();
  }

  public ItemsCollection getItems()
  {
    return new ItemsCollection(outlook, folder);
  }

  /**
   * A new, unsaved item; only mails can be created.
   */
  public OutlookItem createItem(ItemType type)
  {
    if (type != ItemType.MAIL)
      throw new ComponentObjectModelException("Only mails can be created in the Outlook store", 0x80004001);
    return new OutlookMail(outlook, null, new Properties());
  }

  public FoldersCollection getFolders()
  {
    List<OutlookFolder> folders = new ArrayList<OutlookFolder>();
    File[] files = folder.listFiles();
    if (files != null)
    {
      Arrays.sort(files);
      for (File file : files)
        if (file.isDirectory() && ! new File(folder, file.getName() + ".properties").isFile())
          folders.add(new OutlookFolder(outlook, file));
    }
    return new FoldersCollection(folders);
  }
}
