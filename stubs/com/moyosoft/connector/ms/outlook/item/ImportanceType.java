package com.moyosoft.connector.ms.outlook.item;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) ImportanceType; in the store a mail's
 * Importance key holds the name (HIGH, LOW or NORMAL).
 */
public enum ImportanceType
{
  HIGH, LOW, NORMAL
}
