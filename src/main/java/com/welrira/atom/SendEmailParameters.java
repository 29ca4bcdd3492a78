/*
 * Holds every setting for one e-mail send: sender, recipient lists, subject and message,
 * attachments, importance, a standard letter name, and both Outlook and SMTP account details.
 * Instances are filled through one of the constructors and then adjusted with the setters. The
 * getters hand the stored values back unchanged, including the attachment vector itself.
 */
package com.welrira.atom;

import com.moyosoft.connector.com.Dispatch;

import java.util.Vector;

class SendEmailParameters
{
  /**
   * Defaults to true in the no-argument constructor; the shown code only stores and returns it.
   */
  private boolean useUserOutlookAccount;
  private String fromName;
  /**
   * A single String, like the recipient lists, stored as given without parsing or validation.
   */
  private String fromList;
  private String toList;
  private String ccList;
  private String bccList;
  private String subject;
  private String message;
  /**
   * Stored by reference, so callers that change the vector after setting it also change what this
   * object returns. Entries may be File objects or String paths, as SendEmail accepts both.
   */
  private Vector attachments;
  /**
   * The same codes SendEmail's send methods take: 1 for high, 2 for low, anything else for default
   * importance.
   */
  private int importanceType;
  private String standardLetterName;
  /**
   * COM handle of an Outlook account, null when none is chosen.
   */
  private com.moyosoft.connector.com.Dispatch outlookAccount;
  /**
   * SMTP settings default to empty strings rather than null, unlike the other string fields.
   */
  private String smtpServer;
  private String username;
  private String password;

  /**
   * Builds an empty parameter set: every text field is null, the importance is 0, the Outlook
   * account is null, and the SMTP host and credentials are empty strings.
   */
  public SendEmailParameters()
  {
    useUserOutlookAccount = true;
    fromName = null;
    fromList = null;
    toList = null;
    ccList = null;
    bccList = null;
    subject = null;
    message = null;
    attachments = null;
    importanceType = 0;
    standardLetterName = null;
    outlookAccount = null;
    smtpServer = "";
    username = "";
    password = "";
  }

  /**
   * Sets everything except the attachments, which stay null; useful when a send has no attached
   * files.
   */
  public SendEmailParameters(boolean useUserOutlookAccount, String fromName, String fromList, String toList, String ccList,
                             String bccList, String subject, String message,
                             int importanceType, String standardLetterName,
                             com.moyosoft.connector.com.Dispatch outlookAccount, String smtpServer, String username,
                             String password)
  {
    this.useUserOutlookAccount = useUserOutlookAccount;
    this.fromName = fromName;
    this.fromList = fromList;
    this.toList = toList;
    this.ccList = ccList;
    this.bccList = bccList;
    this.subject = subject;
    this.message = message;
    this.importanceType = importanceType;
    this.standardLetterName = standardLetterName;
    this.outlookAccount = outlookAccount;
    this.smtpServer = smtpServer;
    this.username = username;
    this.password = password;
  }

  /**
   * Same as the previous constructor, plus the attachment vector, which is stored as passed
   * without copying.
   */
  public SendEmailParameters(boolean useUserOutlookAccount, String fromName, String fromList, String toList, String ccList, String bccList,
                             String subject, String message,
                             Vector attachments, int importanceType,
                             String standardLetterName, com.moyosoft.connector.com.Dispatch outlookAccount, String smtpServer, String username,
                             String password)
  {
    this.useUserOutlookAccount = useUserOutlookAccount;
    this.fromName = fromName;
    this.fromList = fromList;
    this.toList = toList;
    this.ccList = ccList;
    this.bccList = bccList;
    this.subject = subject;
    this.message = message;
    this.attachments = attachments;
    this.importanceType = importanceType;
    this.standardLetterName = standardLetterName;
    this.outlookAccount = outlookAccount;
    this.smtpServer = smtpServer;
    this.username = username;
    this.password = password;
  }

  public void setUseUserOutlookAccount(boolean useUserOutlookAccount)               { this.useUserOutlookAccount = useUserOutlookAccount; }
  public void setFromName(String fromName)                                          { this.fromName = fromName; }
  public void setFromList(String fromList)                                          { this.fromList = fromList; }
  public void setToList(String toList)                                              { this.toList = toList; }
  public void setCCList(String ccList)                                              { this.ccList = ccList; }
  public void setBCCList(String bccList)                                            { this.bccList = bccList; }
  public void setSubject(String subject)                                            { this.subject = subject; }
  public void setMessage(String message)                                            { this.message = message; }
  /**
   * Replaces the stored vector reference; passing null clears the attachments.
   */
  public void setAttachments(Vector attachments)                                    { this.attachments = attachments; }
  public void setImportanceType(int importanceType)                                 { this.importanceType = importanceType; }
  public void setStandardLetterName(String standardLetterName)                      { this.standardLetterName = standardLetterName; }
  public void setOutlookAccount(com.moyosoft.connector.com.Dispatch outlookAccount) { this.outlookAccount = outlookAccount; }
  public void setSMTPServer(String smtpServer)                                      { this.smtpServer = smtpServer; }
  public void setUsername(String username)                                          { this.username = username; }
  public void setPassword(String password)                                          { this.password = password; }

  public boolean getUseUserOutlookAccount()                              { return useUserOutlookAccount; }
  public String getFromName()                                            { return fromName; }
  public String getFromList()                                            { return fromList; }
  public String getToList()                                              { return toList; }
  public String getCCList()                                              { return ccList; }
  public String getBCCList()                                             { return bccList; }
  public String getSubject()                                             { return subject; }
  public String getMessage()                                             { return message; }
  /**
   * Returns the stored vector itself, not a copy, or null when none was set.
   */
  public Vector getAttachments()                                         { return attachments; }
  public int getImportanceType()                                         { return importanceType; }
  public String getStandardLetterName()                                  { return standardLetterName; }
  public com.moyosoft.connector.com.Dispatch getOutlookAccount()                     { return outlookAccount; }
  public String getSMTPServer()                                          { return smtpServer; }
  public String getUsername()                                            { return username; }
  public String getPassword()                                            { return password; }
}
