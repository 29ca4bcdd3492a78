package com.moyosoft.connector.ms.outlook.recipient;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookRecipient, here only the
 * store's current user (see Outlook).
 */
public class OutlookRecipient
{
  private final String name;

  public OutlookRecipient(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
