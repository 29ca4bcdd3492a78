package com.moyosoft.connector.ms.outlook.mail;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.attachment.AttachmentType;
import com.moyosoft.connector.ms.outlook.attachment.AttachmentsCollection;
import com.moyosoft.connector.ms.outlook.item.ImportanceType;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookMail: a mail of the store.
 * Its keys are SenderName, SenderEmailAddress, To, CC, BCC, Subject, HTMLBody, ReceivedTime (in
 * OutlookItem.DATE_FORMAT), Importance (HIGH, LOW or NORMAL; NORMAL when missing); its attachments
 * are the files of the folder of the same name. send() files the mail, with copies of its
 * attachments, under the store's Sent Items folder as Mail-*.properties, with the current user as
 * sender and the time of sending as ReceivedTime; nothing is delivered.
 */
public class OutlookMail extends OutlookItem
{
  private final Outlook outlook;
  private final List<File> attachments = new ArrayList<File>();

  /**
   * A mail read from the given store file, or a new one when the file is null.
   */
  public OutlookMail(Outlook outlook, File file, Properties properties)
  {
    super(ItemType.MAIL, file, properties);
    this.outlook = outlook;
    if (file != null)
    {
      File[] files = attachmentFolder(file).listFiles(File::isFile);
      if (files != null)
      {
        Arrays.sort(files);
        attachments.addAll(Arrays.asList(files));
      }
    }
  }

  public String getSenderName()         { return get("SenderName"); }
  public String getSenderEmailAddress() { return get("SenderEmailAddress"); }
  public String getTo()                 { return get("To"); }
  public String getCC()                 { return get("CC"); }
  public String getBCC()                { return get("BCC"); }
  public String getSubject()            { return get("Subject"); }
  public String getHTMLBody()           { return get("HTMLBody"); }

  public void setTo(String to)             { set("To", to); }
  public void setCC(String cc)             { set("CC", cc); }
  public void setBCC(String bcc)           { set("BCC", bcc); }
  public void setSubject(String subject)   { set("Subject", subject); }
  public void setHTMLBody(String htmlBody) { set("HTMLBody", htmlBody); }

  public Date getReceivedTime()
  {
    String value = get("ReceivedTime");
    if (value == null)
      return null;
    try
    {
      return new SimpleDateFormat(DATE_FORMAT).parse(value.trim());
    }
    catch (ParseException ex)
    {
      throw new ComponentObjectModelException("ReceivedTime is not " + DATE_FORMAT + ": " + value, 0x80004005);
    }
  }

  public ImportanceType getImportance()
  {
    String value = get("Importance");
    return (value == null) ? ImportanceType.NORMAL : ImportanceType.valueOf(value.trim().toUpperCase());
  }

  public void setImportance(ImportanceType importance)
  {
    set("Importance", importance.name());
  }

  public int getAttachmentsCount()
  {
    return attachments.size();
  }

  public AttachmentsCollection getAttachments()
  {
    return new AttachmentsCollection(attachments);
  }

  public void createAttachment(File file, AttachmentType type)
  {
    if (! file.isFile())
      throw new ComponentObjectModelException("Cannot attach " + file.getPath() + ": no such file", 0x80070002);
    attachments.add(file);
  }

  /**
   * The store has no Outlook objects behind it; the handle's calls do nothing.
   */
  public Dispatch getDispatch()
  {
    return new Dispatch();
  }

  public void send()
  {
    try
    {
      File sentItems = new File(outlook.getStore(), "Sent Items");
      Files.createDirectories(sentItems.toPath());
      // Outlook would deliver the mail; this stub only files it here, and gives the current user's
      // name as the sender's address as well as the sender's name.
      File sent = File.createTempFile("Mail-", ".properties", sentItems);
      set("Type", "MAIL");
      set("SenderName", outlook.getCurrentUser().getName());
      set("SenderEmailAddress", outlook.getCurrentUser().getName());
      set("ReceivedTime", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
      if (! attachments.isEmpty())
      {
        File folder = attachmentFolder(sent);
        Files.createDirectories(folder.toPath());
        for (File attachment : attachments)
          Files.copy(attachment.toPath(), new File(folder, attachment.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      try (Writer writer = Files.newBufferedWriter(sent.toPath(), StandardCharsets.UTF_8))
      {
        properties.store(writer, "Mail sent through the Outlook store");
      }
    }
    catch (IOException ex)
    {
      throw new ComponentObjectModelException("Cannot send the mail: " + ex.getMessage(), 0x80004005);
    }
  }
}
