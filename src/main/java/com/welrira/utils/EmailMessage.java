package com.welrira.utils;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/** One message read from a mail server, with its attachments saved to files. */
public class EmailMessage {
  private Address[] fromList;
  private Address[] toList;
  private Address[] ccList;
  private Address[] bccList;
  private String subject;
  private Date sentDate;
  private boolean attachments;
  private String messageText;
  private Vector<File> attachmentFiles;
  private int importanceType;

  /**
   * The message number and content type are taken as the reader has them; nothing reads them
   * back. importanceType is 0 normal, 1 high, 2 low.
   */
  public EmailMessage(int msgNumber, Address[] fromList, Address[] toList, Address[] ccList, Address[] bccList, String subject, Date sentDate, boolean attachments, String messageText,
      String messageContentType, Vector<File> attachmentFiles, int importanceType) {
    // The arrays and the Vector are kept as passed, not copied; getAttachmentFiles hands out that
    // same Vector.
    this.fromList = fromList;
    this.toList = toList;
    this.ccList = ccList;
    this.bccList = bccList;
    this.subject = subject;
    this.sentDate = sentDate;
    this.attachments = attachments;
    this.messageText = messageText;
    this.attachmentFiles = attachmentFiles;
    this.importanceType = importanceType;
  }

  public String getFromListString() {
    return listString(fromList);
  }

  public String getToListString() {
    return listString(toList);
  }

  public String getCCListString() {
    return listString(ccList);
  }

  public String getBCCListString() {
    return listString(bccList);
  }

  public String getSubject() {
    return subject;
  }

  public Date getSentDate() {
    return sentDate;
  }

  public boolean getAttachments() {
    return attachments;
  }

  public String getMessageText() {
    return messageText;
  }

  public Vector<File> getAttachmentFiles() {
    return attachmentFiles;
  }

  public int getImportanceType() {
    return importanceType;
  }

  /**
   * The bare e-mail addresses, separated by ", " (so that a single sender compares equal to a
   * contact's address, and a list can be parsed back for a reply). Null when there is no list.
   */
  private static String listString(Address[] addresses) {
    // An empty array gives "", not null.
    if (addresses == null) return null;
    String list = "";
    for (int i = 0; i < addresses.length; i++) {
      // The separator goes before every address but the first, so none trails at the end.
      if (i > 0) list += ", ";
      // An InternetAddress gives its bare address without the personal name; other address types
      // fall back to toString.
      if (addresses[i] instanceof InternetAddress) list += ((InternetAddress) addresses[i]).getAddress();
      else list += addresses[i].toString();
    }
    return list;
  }
}
