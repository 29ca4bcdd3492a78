package com.moyosoft.connector.ms.outlook.attachment;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) AttachmentType; the store keeps every
 * attachment as a copy of the file.
 */
public enum AttachmentType
{
  BY_VALUE
}
