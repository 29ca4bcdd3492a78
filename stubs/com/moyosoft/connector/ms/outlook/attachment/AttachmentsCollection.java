package com.moyosoft.connector.ms.outlook.attachment;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) AttachmentsCollection: the
 * attachment files of a mail.
 */
public class AttachmentsCollection
{
  private final List<File> files;

  public AttachmentsCollection(List<File> files)
  {
    this.files = files;
  }

  public AttachmentsIterator iterator()
  {
    return new AttachmentsIterator(files.iterator());
  }
}
