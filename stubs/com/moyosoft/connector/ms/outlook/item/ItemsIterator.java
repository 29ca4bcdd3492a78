package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ItemsIterator: the *.properties files
 * of a store folder in name order, each read when it is reached. An item is a contact when its Type
 * key is CONTACT, a mail when it is MAIL; without a Type key, items in a folder named Contacts are
 * contacts and all others mails.
 */
public class ItemsIterator
{
  private final Outlook outlook;
  private final File[] files;
  private int next = 0;

  public ItemsIterator(Outlook outlook, File folder)
  {
    this.outlook = outlook;
    File[] found = folder.listFiles((dir, name) -> name.endsWith(".properties"));
    files = (found == null) ? new File[0] : found;
    Arrays.sort(files);
  }

  public boolean hasNext()
  {
    return next < files.length;
  }

  public OutlookItem nextItem()
  {
    File file = files[next++];
    Properties properties = OutlookItem.load(file);
    String type = properties.getProperty("Type");
    boolean contact = (type == null) ? file.getParentFile().getName().equals("Contacts")
                                     : ItemType.valueOf(type.trim().toUpperCase()).isContact();
    if (contact)
      return new OutlookContact(file, properties);
    return new OutlookMail(outlook, file, properties);
  }
}
