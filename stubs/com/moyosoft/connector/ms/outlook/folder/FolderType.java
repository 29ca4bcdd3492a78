package com.moyosoft.connector.ms.outlook.folder;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) FolderType: the default folders,
 * which are the store's sub-folders Inbox, Outbox and Contacts.
 */
public enum FolderType
{
  INBOX, OUTBOX, CONTACTS
}
