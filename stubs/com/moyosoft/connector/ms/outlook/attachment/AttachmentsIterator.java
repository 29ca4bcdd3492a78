package com.moyosoft.connector.ms.outlook.attachment;

import java.io.File;
import java.util.Iterator;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) AttachmentsIterator.
 */
public class AttachmentsIterator
{
  private final Iterator<File> files;

  public AttachmentsIterator(Iterator<File> files)
  {
    this.files = files;
  }

  public boolean hasNext()
  {
    return files.hasNext();
  }

  public OutlookAttachment nextItem()
  {
    return new OutlookAttachment(files.next());
  }
}
