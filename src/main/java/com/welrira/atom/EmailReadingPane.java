/*
 * Shows one stored email in a Swing panel and lets the user reply to it, reply to all or forward
 * it. readEmail loads a tblEmail row and its attachment file names, renders the status strip,
 * header and body, and caches the fields that email later quotes into the outgoing message. The
 * three toolbar buttons call email, which picks the sending account from tblParameters, builds the
 * quoted text and fills an EmailParameterDialog. sendEmail sends a SendEmailParameters through
 * either Outlook or SMTP via SendEmail, and for replies passes the details to the parent's
 * contactEmailSent method by reflection. The buttons stay disabled until readEmail shows a row,
 * and sendEmail reads the emailType value that email stored.
 */
package com.welrira.atom;

import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.LightDateTimeField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Implements HyperlinkListener so that link clicks in both the status pane and the header pane are
 * routed to hyperlinkUpdate.
 */
class EmailReadingPane extends JPanel implements HyperlinkListener {
  /**
   * Codes passed to email by the three toolbar handlers and stored in emailType. sendEmail
   * compares against the first two to decide whether to record the send against the contact.
   */
  private static final byte emailType_REPLY = 0;
  private static final byte emailType_REPLYALL = 1;
  private static final byte emailType_FORWARD = 2;
  /**
   * Typed as Object, so any owner works as long as it declares a public contactEmailSent method
   * with the exact parameter types that contactEmailSent looks up by reflection.
   */
  private Object parent;
  /**
   * Id of the displayed tblEmail row; set by readEmail and reset to 0 by clear.
   */
  private long emailID;
  /**
   * Passed to the parameter dialog by email and boxed as the first argument of the reflective
   * contactEmailSent call.
   */
  private long contactID;
  /**
   * Gray strip above the header that is made visible only when the message has high or low
   * importance.
   */
  private JPanel emailStatusPanel = new JPanel();
  private JLabel emailStatusLabel = new JLabel();
  private JEditorPane emailStatusDetails = new JEditorPane();
  private JEditorPane emailHeader = new JEditorPane();
  private HTMLViewer emailBody;
  private JButton reply = new JButton(Images.emailReplyIcon);
  private JButton replyAll = new JButton(Images.emailReplyAllIcon);
  private JButton forward = new JButton(Images.emailForwardIcon);
  /**
   * Copy of the displayed message written at the end of readEmail, with nulls already turned into
   * empty strings. email reads it to build the quoted block, the To and CC fields and the subject.
   */
  private String emailFromList;
  private String emailToList;
  private String emailCCList;
  private String emailSubject;
  private String emailSentDate;
  /**
   * Holds the message without the quoted block, so pressing a button twice never nests one block
   * inside another.
   */
  private String emailMessage;
  /**
   * Attachment files of the displayed message, resolved against the working directory. readEmail
   * empties the list first, and email hands it to the dialog for replies and forwards alike.
   */
  private Vector<File> attachments = new Vector<File>();
  /**
   * Records which button started the last email call; sendEmail reads it later.
   */
  private byte emailType;

  /**
   * Lays out the toolbar on top, then a panel whose north part holds the status strip above the
   * header and whose center holds the body viewer.
   */
  EmailReadingPane(Object parent) {
    this.parent = parent;
    emailHeader.setContentType("text/html");
    emailHeader.setPreferredSize(new Dimension(50, 120));
    emailBody = new HTMLViewer(Params.frame);
    emailBody.setPreferredSize(new Dimension(50, 100));
    emailBody.setScrollPaneBorder(new LineBorder(Color.white, 5));
    emailStatusDetails.setContentType("text/html");
    emailStatusDetails.setEditable(false);
    // The HTML panes are made non-editable because a JEditorPane fires hyperlink events only when
    // it cannot be edited. Without this, the attachment links in the header would not respond.
    emailHeader.setEditable(false);
    emailBody.setEditable(false);
    emailStatusDetails.addHyperlinkListener(this);
    emailHeader.addHyperlinkListener(this);
    emailStatusLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
    emailStatusPanel.setBackground(new Color(192, 192, 192));
    emailStatusPanel.setLayout(new BorderLayout(0, 0));
    emailStatusPanel.add(emailStatusLabel, BorderLayout.WEST);
    emailStatusPanel.add(emailStatusDetails, BorderLayout.CENTER);
    emailStatusPanel.setBorder(new LineBorder(Color.white, 5));
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout(0, 0));
    topPanel.add(emailStatusPanel, BorderLayout.NORTH);
    topPanel.add(emailHeader, BorderLayout.CENTER);
    JPanel emailPanel = new JPanel();
    emailPanel.setBackground(new Color(163, 162, 187));
    emailPanel.setLayout(new BorderLayout());
    emailPanel.add(topPanel, BorderLayout.NORTH);
    emailPanel.add(emailBody, BorderLayout.CENTER);
    setLayout(new BorderLayout());
    add(getToolbar(), BorderLayout.NORTH);
    add(emailPanel, BorderLayout.CENTER);
    // readEmail sets the same border again, and clear removes it.
    setBorder(new CompoundBorder(new EmptyBorder(6, 6, 6, 6),
        new LineBorder(Color.black)));
  }

  /**
   * Builds three 22 by 22 buttons that start disabled; readEmail enables them once a message is
   * shown. Each handler shows a wait cursor on its own button, calls email with its type code, and
   * reports any exception from email in an error dialog.
   */
  private JToolBar getToolbar() {
    reply.setPreferredSize(new Dimension(22, 22));
    reply.setMaximumSize(new Dimension(22, 22));
    reply.setToolTipText("Reply");
    reply.setEnabled(false);
    reply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          // email resets the cursor on all three buttons when it reaches its end.
          reply.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          email(emailType_REPLY);
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    replyAll.setPreferredSize(new Dimension(22, 22));
    replyAll.setMaximumSize(new Dimension(22, 22));
    replyAll.setToolTipText("Reply All");
    replyAll.setEnabled(false);
    replyAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          replyAll.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          email(emailType_REPLYALL);
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    forward.setPreferredSize(new Dimension(22, 22));
    forward.setMaximumSize(new Dimension(22, 22));
    forward.setToolTipText("Forward");
    forward.setEnabled(false);
    forward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          forward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          email(emailType_FORWARD);
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JToolBar toolBar = new JToolBar();
    toolBar.add(reply);
    toolBar.add(replyAll);
    toolBar.add(forward);
    // Setting floatable to false keeps the toolbar fixed inside the pane.
    toolBar.setFloatable(false);
    return toolBar;
  }

  //--------------------------------------------------------------------------//
  // private void email(byte type) throws Exception                           //
  //--------------------------------------------------------------------------//
  private void email(byte type) throws Exception {
    // Works out which account to send from, builds the quoted reply or forward text and opens the
    // parameter dialog with the fields filled in. Database errors are rethrown as plain exceptions
    // for the toolbar handler to display.
    String query;
    // Stored first so that sendEmail later knows whether this was a reply.
    emailType = type;
    boolean useUserOutlookAccount = false;
    boolean useUserAccount = false;
    String emailName = "";
    String emailAddress = "";
    String smtpServer = "";
    String username = "";
    String password = "";
    // Reads the single settings row with ID 1. A flag counts as set only when its value is exactly
    // "T".
    query =
        " select SendEmailsFromOutlook," +
        "\t SendEmailsFromUserAccount from" +
        "\t tblParameters where" +
        "\t ID = 1";
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      // If there is no settings row, Outlook is used. If the row exists but neither flag is "T",
      // both stay false and the fixed 'SYSTEM' account row is used. For example, Outlook "F" and
      // user account "T" selects the current user's own tblEmailAccount row. If both flags are
      // "T", Outlook wins because that branch is tested first.
      if (resultSet.next()) {
        String sendEmailsFromOutlook = resultSet.getString(1);
        String sendEmailsFromUserAccount = resultSet.getString(2);
        if (sendEmailsFromOutlook != null &&
            sendEmailsFromOutlook.equals("T"))
          useUserOutlookAccount = true;
        if (sendEmailsFromUserAccount != null &&
            sendEmailsFromUserAccount.equals("T"))
          useUserAccount = true;
      }
      else
        useUserOutlookAccount = true;
      resultSet.close();
    }
    catch (SQLException ex) {
      // Appends the SQL state and vendor error code to the message, so the error dialog shows
      // them.
      throw new Exception(ex.getMessage() +
          " [" + ex.getSQLState() + "] Database error code:" +
          ex.getErrorCode());
    }
    if (useUserOutlookAccount) {
      // The Outlook connection is created on first use and kept in Params for later calls.
      if (Params.outlookApplication == null)
        Params.outlookApplication = new Outlook();
      emailName = Params.outlookApplication.getCurrentUser().getName();
      emailAddress = Params.outlookApplication.getCurrentUser().getName();
    }
    else {
      query =
          " select EmailName," +
          "\t     EmailAddress," +
          "\t     SMTPServer, " +
          "\t     Username," +
          "\t     Password from" +
          "   tblEmailAccount";
      // The user's row is chosen with a bound parameter taken from Params.userID; otherwise the
      // literal 'SYSTEM' row is read.
      if (useUserAccount)
        query += " where     UserID = ?";
      else
        query += " where    UserID = 'SYSTEM'";
      try {
        PreparedStatement statement =
            Params.db_statement.getConnection().prepareStatement(query);
        if (useUserAccount)
          statement.setString(1, String.valueOf(Params.userID));
        ResultSet resultSet = statement.executeQuery();
        // Only the first matching row is used. With no row, all five values stay "". A null column
        // stays null, and non-null values are trimmed.
        if (resultSet.next()) {
          emailName = resultSet.getString(1);
          emailAddress = resultSet.getString(2);
          smtpServer = resultSet.getString(3);
          username = resultSet.getString(4);
          password = resultSet.getString(5);
          if (emailName != null)
            emailName = emailName.trim();
          if (emailAddress != null)
            emailAddress = emailAddress.trim();
          if (smtpServer != null)
            smtpServer = smtpServer.trim();
          if (username != null)
            username = username.trim();
          if (password != null)
            password = password.trim();
        }
        resultSet.close();
        statement.close();
      }
      catch (SQLException ex) {
        throw new Exception("Error creating database connection - " +
            ex.getMessage() + " [" +
            ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }
    // Quoted header placed above the original text. Addresses and subject are escaped, while the
    // sent date is inserted as already-formatted text. The CC line appears only when the original
    // had CC addresses.
    String originalMessageDetails =
        "<br><br><hr><b>From:&nbsp;</b>" +
        escapeHtml(emailFromList) +
        "<br><b>Sent:&nbsp;</b>" + emailSentDate +
        "<br><b>To:&nbsp;</b>" + escapeHtml(emailToList) + "<br>";
    if (!emailCCList.equals(""))
      originalMessageDetails += "<b>CC:&nbsp;</b>" + escapeHtml(emailCCList) + "<br>";
    originalMessageDetails += "<b>Subject:&nbsp;</b>" + escapeHtml(emailSubject) + "<br>";
    StringBuffer buf = new StringBuffer(this.emailMessage);
    // The block goes right after the opening body tag, so it appears at the top of the body. For
    // "<html><body bgcolor=x>Hi", i ends just past '>' and the block lands before "Hi". The search
    // is case-sensitive, so "<BODY" is not found and the block goes at 0. If '>' is missing,
    // indexOf returns -1 and the increment makes it 0 as well.
    int i = buf.indexOf("<body"); // find start of body tag in HTML document
    if (i >= 0) {
      i = buf.indexOf(">", i); // find the end of the body tag
      i++;
    }
    else
      i = 0;
    buf.insert(i, originalMessageDetails);
    // A local variable with the same name as the field, so the cached field keeps the unquoted
    // text.
    String emailMessage = buf.toString();
    String emailTo = "";
    // Replies are addressed to the original From list; a forward leaves To empty.
    if (type == emailType_REPLY || type == emailType_REPLYALL)
      emailTo = emailFromList;
    // The dialog is told whether Outlook is in use. The SMTP server, user name and password are
    // set further down only for the non-Outlook case.
    EmailParameterDialog emailParameterDialog
        = new EmailParameterDialog(this, useUserOutlookAccount);
    emailParameterDialog.setContactID(contactID);
    emailParameterDialog.setFromName(emailName);
    emailParameterDialog.setFromList(emailAddress);
    emailParameterDialog.setToList(emailTo);
    // Only reply all carries over the original CC list.
    if (type == emailType_REPLYALL)
      emailParameterDialog.setCCList(emailCCList);
    emailParameterDialog.setMessage(emailMessage);
    if (type == emailType_REPLY || type == emailType_REPLYALL) {
      // The prefix check ignores case, so "Re:" is not prefixed again.
      if (!emailSubject.toUpperCase().startsWith("RE:"))
        emailParameterDialog.setSubject("RE: " + emailSubject);
      else
        emailParameterDialog.setSubject(emailSubject);
    }
    // Uses the same case-insensitive rule with "FW:". "fw: x" is kept as it is, while "Fwd: x"
    // becomes "FW: Fwd: x" because "FWD:" does not start with "FW:".
    if (type == emailType_FORWARD) {
      if (!emailSubject.toUpperCase().startsWith("FW:"))
        emailParameterDialog.setSubject("FW: " + emailSubject);
      else
        emailParameterDialog.setSubject(emailSubject);
    }
    // The displayed message's attachments are offered for all three types, replies included.
    emailParameterDialog.setAttachments(attachments);
    if (!useUserOutlookAccount) {
      emailParameterDialog.setSMTPServer(smtpServer);
      emailParameterDialog.setUsername(username);
      emailParameterDialog.setPassword(password);
    }
    emailParameterDialog.getParameters();
    // The cursors are reset only after getParameters returns.
    reply.setCursor(Cursor.getDefaultCursor());
    replyAll.setCursor(Cursor.getDefaultCursor());
    forward.setCursor(Cursor.getDefaultCursor());
  }

  //--------------------------------------------------------------------------//
  // public void init()                                                       //
  //--------------------------------------------------------------------------//
  public void init() {
  }

  //--------------------------------------------------------------------------//
  // public void clear()                                                      //
  //--------------------------------------------------------------------------//
  // Clears the email reading pane ready to display a new message             //
  //--------------------------------------------------------------------------//
  public void clear() {
    // Disabling the buttons keeps email from running while nothing is displayed. The cached fields
    // and the attachment list are not cleared here; readEmail resets them on the next load.
    emailID = 0;
    emailStatusPanel.setVisible(false);
    emailHeader.setText("");
    emailBody.setText("");
    emailHeader.setVisible(false);
    emailBody.setVisible(false);
    reply.setEnabled(false);
    replyAll.setEnabled(false);
    forward.setEnabled(false);
    // The border is removed while empty, and readEmail restores it when it shows a row.
    setBorder(null);
  }

  //--------------------------------------------------------------------------//
  // public void readEmail(long emailID, long contactID) throws Exception     //
  //--------------------------------------------------------------------------//
  public void readEmail(long emailID, long contactID)
      throws Exception {
    // The ids are stored before the query, so a later contactEmailSent uses this contactID even if
    // no row is found.
    this.emailID = emailID;
    this.contactID = contactID;
    // Emptied first so files from the previously shown message do not carry over.
    this.attachments.removeAllElements();
    String query;
    String fromList = "";
    String toList = "";
    String ccList = "";
    String subject = "";
    // Used only to format the sent timestamp with the application's date and time settings. Its
    // text is shown in the header and cached for the quoted block.
    LightDateTimeField dateSent = new LightDateTimeField();
    String messageContentType = "";
    String message = "";
    boolean attachments = false;
    int importanceType = 0;
    dateSent.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter,
        Params.timeDelimiter, Params.dateTimeDBFormat);
    // Selects nine columns that are read below by position, from 1 to 9.
    query =
        " select FromList," +
        "\t ToList," +
        "\t CCList," +
        "\t Subject," +
        "\t SentReceivedDate," +
        "\t MessageContentType," +
        "\t MessageText," +
        "\t Attachments," +
        "\t Importance from" +
        "\t tblEmail where" +
        "\t ID = " + emailID;
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      // When no row matches, the panes are left as they were, but the cached fields still become
      // empty strings at the end.
      if (resultSet.next()) {
        fromList = resultSet.getString(1);
        toList = resultSet.getString(2);
        ccList = resultSet.getString(3);
        subject = resultSet.getString(4);
        dateSent.setDateTime(resultSet.getTimestamp(5));
        messageContentType = resultSet.getString(6);
        message = resultSet.getString(7);
        String attach = resultSet.getString(8);
        importanceType = resultSet.getInt(9);
        // Only an exact "T" marks the email as having attachments.
        if (attach != null && attach.equals("T"))
          attachments = true;
        else
          attachments = false;
        String attachmentFiles = "";
        if (attachments) {
          String query2 =
              " select Filename from" +
              "   tblEmailAttachment where" +
              "  EmailID = " + emailID;
          // A second statement is needed because running another query on Params.db_statement
          // would close the result set still being read. JDBC closes a statement's current
          // ResultSet when that statement executes again.
          ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);
          while (resultSet2.next()) {
            String filename = resultSet2.getString(1);
            // The stored name is resolved against the user.dir system property, which is the
            // process working directory.
            File f = new File(System.getProperty("user.dir"), filename);
            this.attachments.addElement(f);
            // Links are separated by two non-breaking spaces. For example, with files a and b, the
            // result is "a&nbsp;&nbsp;b", each as a link.
            if (!attachmentFiles.equals(""))
              attachmentFiles += "&nbsp;&nbsp;";
            attachmentFiles +=
                "<a href=\"file://" + escapeHtml(f.getPath()) + "\" " +
                "style=\"font:Arial;color:blue;text-decoration:underline\">" +
                escapeHtml(f.getName()) + "</a>";
          }
          resultSet2.close();
        }
        // Nulls become "" and other values are trimmed, so the equals("") tests here and in email
        // never see null.
        if (fromList != null)
          fromList = fromList.trim();
        else
          fromList = "";
        if (toList != null)
          toList = toList.trim();
        else
          toList = "";
        if (ccList != null)
          ccList = ccList.trim();
        else
          ccList = "";
        if (subject != null)
          subject = subject.trim();
        else
          subject = "";
        if (message != null)
          message = message.trim();
        else
          message = "";
        // Building the email status panel content
        String emailStatusText = "";
        // Importance 1 means high and 2 means low. Any other value, including the default 0,
        // leaves the text empty and hides the status panel.
        if (importanceType == 1) {
          if (!emailStatusText.equals(""))
            emailStatusText += "<br>";
          emailStatusText += "This message was sent with High importance.";
        }
        else if (importanceType == 2) {
          if (!emailStatusText.equals(""))
            emailStatusText += "<br>";
          emailStatusText += "This message was sent with Low importance.";
        }
        if (!emailStatusText.equals("")) {
          emailStatusPanel.setVisible(true);
          // Color 192,192,192 is the same gray as the #C0C0C0 body colour set in the HTML, so the
          // label, the pane and the page blend together.
          emailStatusLabel.setBackground(new Color(192, 192, 192));
          emailStatusDetails.setBackground(new Color(192, 192, 192));
          emailStatusLabel.setIcon(Images.infoIcon);
          emailStatusDetails.setText("<html><head></head><body bgcolor=\"#C0C0C0\">" +
              "<font face=\"System\" size=\"2\">" +
              emailStatusText +
              "</font></body></html>");
        }
        else
          emailStatusPanel.setVisible(false);
        // Building the email header content
        String messageHeaderHTML =
            "     <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
            "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">From:&nbsp;</font></b>" +
            "</td><td><font face=\"Arial\" size=\"4\" color=\"#313E75\">" +
            escapeHtml(fromList) + "</font></td></tr>" +
            "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">Sent:&nbsp;</font></b>" +
            "</td><td><font face=\"Arial\" size=\"4\" color=\"#313E75\">" +
            dateSent.getText() + "</font></td></tr>" +
            "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">To:&nbsp;</font></b>" +
            "</td><td><font face=\"Arial\" size=\"4\" color=\"#313E75\">" +
            escapeHtml(toList) + "</font></td></tr>";
        // The CC row is added only when the message has CC addresses.
        if (!ccList.equals(""))
          messageHeaderHTML +=
              "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">CC:&nbsp;</font></b>" +
              "</td><td><font face=\"Arial\" size=\"4\" color=\"#313E75\">" + escapeHtml(ccList) +
              "</font></td></tr>";
        messageHeaderHTML +=
            "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">Subject:&nbsp;</font></b>" +
            "</td><td><font face=\"Arial\" size=\"4\" color=\"#313E75\">" + escapeHtml(subject) +
            "</font></td></tr>";
        // The Attachments row follows the flag, so it appears with an empty cell when the flag is
        // "T" but no attachment rows exist.
        if (attachments)
          messageHeaderHTML +=
              "       <tr><td><b><font face=\"Arial\" size=\"4\" color=\"#313E75\">Attachments:&nbsp;</font></b>" +
              "</td><td>" + attachmentFiles + "</td></tr>";
        messageHeaderHTML += "     </table><hr>";
        // The new table replaces everything between the end of the opening body tag and the start
        // of "</body" in the pane's current HTML text. This drops the previous message's header
        // instead of appending to it.
        StringBuffer buf = new StringBuffer(emailHeader.getText());
        int from = buf.indexOf("<body"); //find start of body tag in HTML document
        if (from >= 0) {
          from = buf.indexOf(">", from); //find the end of the body tag
          from++;
        }
        else
          from = 0;
        int to = 0;
        to = buf.indexOf("</body");
        buf.replace(from, to, messageHeaderHTML);
        String emailMessageHeader = buf.toString();
        // set email content
        emailHeader.setText(emailMessageHeader);
        // The body is set from the trimmed message text.
        emailBody.setText(message);
        emailHeader.setVisible(true);
        emailBody.setVisible(true);
        // The reply, reply-all and forward buttons become usable only once a row has been
        // displayed.
        reply.setEnabled(true);
        replyAll.setEnabled(true);
        forward.setEnabled(true);
        setBorder(new CompoundBorder(new EmptyBorder(6, 6, 6, 6),
            new LineBorder(Color.black)));
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" +
          ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
    catch (Exception ex) {
      throw ex;
    }
    // Reached only when no exception was thrown, so a failed load keeps the previous cached
    // values.
    emailFromList = fromList;
    emailToList = toList;
    emailCCList = ccList;
    emailSubject = subject;
    emailSentDate = dateSent.getText();
    emailMessage = message;
  }

  /**
   * Escapes the five HTML-special characters so that addresses and subjects display as text and
   * cannot inject markup. A null input gives "". For example, a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;.
   */
  private static String escapeHtml(String text) {
    if (text == null)
      return "";
    // The initial capacity equals the input length. The builder grows whenever an entity replaces
    // a single character.
    StringBuilder sb = new StringBuilder(text.length());
    for (int k = 0; k < text.length(); k++) {
      char c = text.charAt(k);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  //--------------------------------------------------------------------------//
  // public void hyperlinkUpdate(HyperlinkEvent le)                           //
  //--------------------------------------------------------------------------//
  // Opens an activated link in the browser, the system file viewer or an     //
  // HTML page window                                                         //
  //--------------------------------------------------------------------------//
  public void hyperlinkUpdate(HyperlinkEvent le) {
    // Only clicks are handled; entering and leaving a link are ignored.
    if (le.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // The test looks for the substring "http:" anywhere in the link text, not only at the start.
      if (le.getDescription().indexOf("http:") != -1) {
        try
        {Desktop.browse(new URL(le.getDescription()));}
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
              JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (le.getDescription().indexOf("file:") != -1) {
        try {
          Desktop.open(new File(le.getDescription().substring(7)));
        }
        catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
              JOptionPane.ERROR_MESSAGE);
        }
      }
      else {
       // Any other link is shown in a DisplayHTMLPage window, which is given the raw link text.
       new DisplayHTMLPage(Params.frame, le.getDescription());
      }
    }
  }

  //--------------------------------------------------------------------------//
  // public void sendEmail(SendEmailParameters parameters)                    //
  //--------------------------------------------------------------------------//
  // Send the email with the supplied parameters                              //
  //--------------------------------------------------------------------------//
  public void sendEmail(SendEmailParameters parameters) throws Exception {
    // Focus returns to this pane first. A null parameters object means nothing is sent.
    this.requestFocus();
    if (parameters == null)
      return;
    boolean useUserOutlookAccount = true;
    String emailFromName = null;
    String emailFromList = null;
    String emailToList = null;
    String emailCCList = null;
    String emailBCCList = null;
    String emailSubject = null;
    String emailMessage = null;
    Vector emailAttachments = null;
    int importanceType = 0;
    String standardLetterName = "";
    Dispatch outlookAccount = null;
    String smtpServer = null;
    String username = null;
    String password = null;
    useUserOutlookAccount = parameters.getUseUserOutlookAccount();
    emailFromName = parameters.getFromName();
    emailFromList = parameters.getFromList();
    emailToList = parameters.getToList();
    emailCCList = parameters.getCCList();
    emailBCCList = parameters.getBCCList();
    emailSubject = parameters.getSubject();
    emailMessage = parameters.getMessage();
    emailAttachments = parameters.getAttachments();
    importanceType = parameters.getImportanceType();
    standardLetterName = parameters.getStandardLetterName();
    outlookAccount = parameters.getOutlookAccount();
    smtpServer = parameters.getSMTPServer();
    username = parameters.getUsername();
    password = parameters.getPassword();
    // Null text fields become "" before being passed to SendEmail. The SMTP settings, attachments
    // and Outlook account are passed as they are.
    if (emailFromName == null)
      emailFromName = "";
    if (emailFromList == null)
      emailFromList = "";
    if (emailToList == null)
      emailToList = "";
    if (emailCCList == null)
      emailCCList = "";
    if (emailBCCList == null)
      emailBCCList = "";
    if (emailSubject == null)
      emailSubject = "";
    if (emailMessage == null)
      emailMessage = "";
    // The Outlook path sends through the chosen Outlook account and does not use the from name,
    // from list or SMTP settings. In both paths, an empty attachment vector selects the overload
    // without attachments.
    if (useUserOutlookAccount) {
      if (emailAttachments != null && !emailAttachments.isEmpty())
        SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList,
            emailSubject, emailMessage, emailAttachments, importanceType,
            outlookAccount);
      else
        SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList,
            emailSubject, emailMessage, importanceType, outlookAccount);
    }
    else {
      if (emailAttachments != null && !emailAttachments.isEmpty())
        SendEmail.sendMsg(smtpServer, username, password,
            emailToList, emailCCList, emailBCCList,
            emailFromList, emailFromName,
            emailSubject, emailMessage, emailAttachments, importanceType);
      else
        SendEmail.sendMsg(smtpServer, username, password,
            emailToList, emailCCList, emailBCCList,
            emailFromList, emailFromName,
            emailSubject, emailMessage, importanceType);
    }
    // Only replies are recorded against the contact
    if (emailType == emailType_REPLY || emailType == emailType_REPLYALL)
      contactEmailSent(emailToList, emailCCList, emailBCCList,
          emailFromList, emailSubject, emailMessage,
          emailAttachments, importanceType, standardLetterName);
  }

  //--------------------------------------------------------------------------//
  // public void contactEmailSent(...) throws Exception                       //
  //--------------------------------------------------------------------------//
  // Records a sent email against a contact: uses reflection to call the      //
  // parent's contactEmailSent method.                                        //
  //--------------------------------------------------------------------------//
  public void contactEmailSent(String emailToList, String emailCCList,
      String emailBCCList, String emailFromList,
      String emailSubject, String emailMessage,
      Vector emailAttachments, int importanceType,
      String standardLetterName)
      throws Exception {
    // getMethod finds only public methods and matches the parameter types exactly. The parent must
    // therefore declare Long and Integer wrapper parameters, not primitive long and int.
    try {
      Class[] parameterTypes = {Long.class, String.class, String.class,
          String.class, String.class, String.class, String.class,
          Vector.class, Integer.class, String.class};
      // The argument order must match parameterTypes one for one, with contactID first and
      // standardLetterName last.
      Object[] arguments = {new Long(contactID), emailToList, emailCCList,
          emailBCCList, emailFromList, emailSubject, emailMessage,
          emailAttachments, new Integer(importanceType),
          standardLetterName};
      Method contactEmailSentMethod =
          parent.getClass().getMethod("contactEmailSent", parameterTypes);
      contactEmailSentMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e) {
      // The reflection exception is replaced by a plain message for the caller to display.
      throw new Exception("No contactEmailSent method found");
    }
    catch (IllegalAccessException e) {
      throw new Exception("The contactEmailSent method could not be accessed");
    }
    catch (InvocationTargetException e) {
      // Unwraps the exception thrown inside the parent's method, so the caller sees the parent's
      // own error instead of the reflection wrapper.
      throw (Exception)e.getCause();
    }
  }
}
