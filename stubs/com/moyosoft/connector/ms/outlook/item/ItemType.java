package com.moyosoft.connector.ms.outlook.item;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ItemType: the store knows mails and
 * contacts.
 */
public enum ItemType
{
  MAIL, CONTACT;

  public boolean isMail()
  {
    return this == MAIL;
  }

  public boolean isContact()
  {
    return this == CONTACT;
  }
}
