package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.FoldersCollection;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.recipient.OutlookRecipient;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) Outlook application. Instead of
 * Outlook it opens a store on disk: the folder named by the system property outlook.store, or
 * Outlook in the working directory. Its sub-folders (Inbox, Outbox, Sent Items, Contacts, and any
 * others) are the Outlook folders; each item is a properties file in them (see OutlookItem). The
 * optional store.properties in the store folder names the current user (CurrentUser=...); without
 * it the current user is the system user name.
 */
public class Outlook
{
  private final File store;
  private final OutlookRecipient currentUser;

  /**
   * Opens the store. A missing store folder is reported as Outlook not being available.
   */
  public Outlook()
  {
    String path = System.getProperty("outlook.store");
    store = (path == null) ? new File(System.getProperty("user.dir"), "Outlook") : new File(path);
    if (! store.isDirectory())
      throw new ComponentObjectModelException("Outlook is not available: no store folder " + store.getPath(), 0x80040154);
    File storeFile = new File(store, "store.properties");
    Properties properties = storeFile.isFile() ? OutlookItem.load(storeFile) : new Properties();
    currentUser = new OutlookRecipient(properties.getProperty("CurrentUser", System.getProperty("user.name")));
  }

  /**
   * The store folder (used by the stand-in's folders and mails).
   */
  public File getStore()
  {
    return store;
  }

  public OutlookRecipient getCurrentUser()
  {
    return currentUser;
  }

  /**
   * The Inbox, Outbox or Contacts folder of the store (it need not exist until written to).
   */
  public OutlookFolder getDefaultFolder(FolderType type)
  {
    String name;
    switch (type)
    {
      case INBOX:  name = "Inbox"; break;
      case OUTBOX: name = "Outbox"; break;
      default:     name = "Contacts";
    }
    return new OutlookFolder(this, new File(store, name));
  }

  /**
   * The top-level folders of the store.
   */
  public FoldersCollection getFolders()
  {
    return new OutlookFolder(this, store).getFolders();
  }
}
