package com.moyosoft.connector.ms.outlook.attachment;

import com.moyosoft.connector.com.ComponentObjectModelException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookAttachment: a file in a mail's
 * attachment folder. Its content ID (for "cid:" references in the HTML body) is its file name.
 */
public class OutlookAttachment
{
  private final File file;

  public OutlookAttachment(File file)
  {
    this.file = file;
  }

  public String getFileName()
  {
    return file.getName();
  }

  public String getContentId()
  {
    return file.getName();
  }

  public void saveAsFile(File target)
  {
    try
    {
      Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException ex)
    {
      throw new ComponentObjectModelException("Cannot save attachment " + file.getName() + ": " + ex.getMessage(), 0x80004005);
    }
  }
}
