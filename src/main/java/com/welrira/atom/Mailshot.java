package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Window for a mailshot to the contacts the Contacts screen hands it: type 0 sends an e-mail to
 * each ticked contact, type 1 writes a letter to each ticked contact into one Word file (a letter
 * a page) and opens it. The text is the chosen standard letter, filled in for each contact, or
 * else the text typed. Each e-mail or letter is recorded in the contact's history. The calling
 * window's public dialogClosed(), if it has one, is called when the window closes.
 */
class Mailshot {

  /**
   * createDialog treats any type but 0 as a letter mailshot, while okayEvent acts only on 0 and 1.
   */
  private static final byte type_EMAIL = 0;
  private static final byte type_LETTER = 1;

  // Objects
  private Object parent;
  private byte type;
  private EscapeDialog dialog;
  private MailshotContacts mailshotContacts;
  private JComboBox standardLetter = new JComboBox();
  private JTextField subject = new JTextField(40);
  private HTMLEditor messageText;
  private JButton okay;
  private JButton cancel = new JButton("Cancel");
  private Vector<Integer> standardLetterIDs = new Vector<Integer>();
  private Vector<String> standardLetterNames = new Vector<String>();

  // Constructor
  Mailshot(Object parent, byte type, Vector<Vector<Object>> contactDetails) {
    this.parent = parent; // calling window
    this.type = type;
    mailshotContacts = new MailshotContacts(type);
    mailshotContacts.find(contactDetails);
    try {
      getStandardLetters();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    createDialog();
    // Modeless, so the constructor returns once the window is shown.
    dialog.setVisible(true);
  }

  // Create the dialog form
  private void createDialog() {

    if (type == type_EMAIL) {
      dialog = new EscapeDialog(Params.frame, "Email Mailshot", false);
      okay = new JButton("Send");
      okay.setMnemonic('S');
      okay.setToolTipText("Email the ticked contacts");
    } else {
      dialog = new EscapeDialog(Params.frame, "Letter Mailshot", false);
      okay = new JButton("Write");
      okay.setMnemonic('W');
      okay.setToolTipText("Write a letter to the ticked contacts");
    }
    // windowClosed follows dispose, so Send, Write and Cancel all lead to dialogClosed.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        dialogClosed();
      }
    });

    messageText = new HTMLEditor(Params.frame);
    messageText.setPreferredSize(new Dimension(700, 450));

    standardLetter.setEditable(false);
    standardLetter.setBackground(Color.white);
    standardLetter.setFont(standardLetter.getFont().deriveFont(Font.PLAIN));
    standardLetter.addActionListener (new ActionListener () {
      public void actionPerformed(ActionEvent ae) {
        try {
          // A standard letter is shown as it is stored and cannot be edited here: each contact
          // gets it filled in with their own details. The blank entry clears the text for typing.
          int standardLetterID = getStandardLetterID((String)standardLetter.getSelectedItem());
          if (standardLetterID == 0) messageText.setText("");
          else messageText.setText(StandardLetterDetails.getStandardLetterText(standardLetterID));
          messageText.setEditable(standardLetterID == 0);
          messageText.setCaretPosition(0);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    okay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        okayEvent();
      }
    });
    cancel.setMnemonic('C');
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        dialog.dispose();
      }
    });

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new GridLayout(0,1,0,5));
    JPanel standardLetterPanel = new JPanel();
    standardLetterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    standardLetterPanel.add(getLabel("Standard letter: ", standardLetter));
    standardLetterPanel.add(standardLetter);
    detailPanel.add(standardLetterPanel);
    // The subject field is shown only for e-mail; letters have none.
    if (type == type_EMAIL) {
      JPanel subjectPanel = new JPanel();
      subjectPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      subjectPanel.add(getLabel("Subject: ", subject));
      subjectPanel.add(subject);
      detailPanel.add(subjectPanel);
    }

    JPanel buttonPanel = new JPanel();
    // Two rows stack Send or Write above Cancel.
    buttonPanel.setLayout(new GridLayout(2,0,0,5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout(5,5));
    topPanel.add(detailPanel, BorderLayout.CENTER);
    topPanel.add(buttonPanel, BorderLayout.EAST);

    JPanel messagePanel = new JPanel();
    messagePanel.setLayout(new BorderLayout(0,5));
    messagePanel.add(topPanel, BorderLayout.NORTH);
    messagePanel.add(messageText, BorderLayout.CENTER);

    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout(10,0));
    dialogPanel.add(mailshotContacts, BorderLayout.WEST);
    dialogPanel.add(messagePanel, BorderLayout.CENTER);
    dialogPanel.setBorder(new EmptyBorder(10,10,10,10));
    dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
    dialog.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    // Sizes are capped at the screen so the centring below never goes negative, e.g. a 1000x600
    // dialog on a 1280x800 screen sits at (140, 100).
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);

  }

  // Create a label for a field
  private JLabel getLabel(String text, java.awt.Component field) {
    JLabel label = new JLabel(text);
    label.setLabelFor(field);
    return label;
  }

  // Return the ID of the standard letter with the specified name
  private int getStandardLetterID(String standardLetterName) {
    Integer standardLetterID = null;
    // indexOf returns the first match, so two letters with the same name both resolve to the first
    // one's ID.
    int i = standardLetterNames.indexOf(standardLetterName);
    if (i >= 0) standardLetterID = standardLetterIDs.elementAt(i);
    return standardLetterID;
  }

  // Retrieve the stored standard letter details
  private void getStandardLetters() throws Exception {

    // Index 0 is a blank placeholder with ID 0, meaning no standard letter.
    standardLetter.addItem("");
    standardLetterIDs.addElement(Integer.valueOf(0));
    standardLetterNames.addElement("");

    String query = " select ID,"
                 + "	 Name"
                 + " from"
                 + "	 tblStandardLetter"
                 + " order by"
                 + " Name";
    try {
      // Ordered by name so the list is alphabetical after the blank entry.
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      while (resultSet.next()) {
        int standardLetterID = resultSet.getInt(1);
        String standardLetterName = resultSet.getString(2); if (standardLetterName != null) standardLetterName = standardLetterName.trim();
        standardLetter.addItem(standardLetterName);
        standardLetterIDs.addElement(Integer.valueOf(standardLetterID));
        standardLetterNames.addElement(standardLetterName);
      }
      resultSet.close();
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    }

  }

  // Event to be fired when the send or write button is clicked
  private void okayEvent() {
    Vector<Vector<Object>> contacts = mailshotContacts.getContacts();
    if (contacts.isEmpty()) {
      JOptionPane.showMessageDialog(dialog, "No contacts are ticked", dialog.getTitle(), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // The cursor is reset only on failure; on success the window is disposed.
    okay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      if (type == type_EMAIL) {
        sendEmails(contacts);
        // Disposed first, so the message shows over the main frame once the window has gone.
        dialog.dispose();
        JOptionPane.showMessageDialog(Params.frame, "The email has been sent to " + contacts.size() + " contact(s)", "Email", JOptionPane.INFORMATION_MESSAGE);
      }
      if (type == type_LETTER) {
        File wordFile = writeLetters(contacts);
        dialog.dispose();
        // Open the Word file for printing
        Desktop.open(wordFile);
      }
    } catch (Exception ex) {
      okay.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  // The text for one contact: the standard letter filled in for them, or else the text typed
  private String getText(long contactID) throws Exception {
    // Resolved for each contact, since a standard letter is filled in with that contact's details.
    int standardLetterID = getStandardLetterID((String)standardLetter.getSelectedItem());
    if (standardLetterID == 0) return messageText.getText();
    return StandardLetterDetails.getStandardLetterText(standardLetterID, contactID);
  }

  private String getStandardLetterName() {
    // Index 0 is the blank entry, which names no letter.
    if (standardLetter.getSelectedIndex() > 0) return (String)standardLetter.getSelectedItem();
    return "";
  }

  /**
   * Sends the e-mail to each contact on its own, through Outlook or the SMTP account as the Contact
   * screen does, and records it. A failure stops the mailshot; the contacts before it have had the
   * e-mail and have it in their history.
   */
  private void sendEmails(Vector<Vector<Object>> contacts) throws Exception {

    // See if e-mails are sent from Outlook or from the user's or the SYSTEM account
    boolean useUserOutlookAccount = false;
    boolean useUserAccount = false;
    String emailName = "";
    String emailAddress = "";
    String smtpServer = "";
    String username = "";
    String password = "";
    String query = " select SendEmailsFromOutlook,"
                 + "	 SendEmailsFromUserAccount from"
                 + "	 tblParameters where"
                 + "	 ID = 1";
    // With no parameter row, e-mails go through Outlook.
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      if (resultSet.next()) {
        // Only "T" turns a flag on; null or any other value leaves it off.
        useUserOutlookAccount = "T".equals(resultSet.getString(1));
        useUserAccount = "T".equals(resultSet.getString(2));
      } else {
        useUserOutlookAccount = true;
      }
      resultSet.close();

      if (useUserOutlookAccount) {
        // The Outlook connection is made once and kept in Params for later sends.
        if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
        emailAddress = Params.outlookApplication.getCurrentUser().getName();
      } else {
        // The user's own account row when that flag is set, else the row for SYSTEM.
        query = " select EmailName,"
              + "	 EmailAddress,"
              + "	 SMTPServer,"
              + "	 Username,"
              + "	 Password from"
              + "	 tblEmailAccount where"
              + "	 UserID = '" + (useUserAccount ? Params.userID : "SYSTEM") + "'";
        resultSet = Params.db_statement.executeQuery(query);
        // With no matching account row, server, login and sender all stay blank.
        if (resultSet.next()) {
          emailName = trim(resultSet.getString(1));
          emailAddress = trim(resultSet.getString(2));
          smtpServer = trim(resultSet.getString(3));
          username = trim(resultSet.getString(4));
          password = trim(resultSet.getString(5));
        }
        resultSet.close();
      }
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    }

    String emailSubject = subject.getText();
    String standardLetterName = getStandardLetterName();

    for (int i = 0; i < contacts.size(); i++) {
      // Element 0 of each contact row is its ID as a Long and element 2 its e-mail address.
      long contactID = ((Long)contacts.elementAt(i).elementAt(0)).longValue();
      String emailTo = (String)contacts.elementAt(i).elementAt(2);
      String emailMessage = getText(contactID);
      try {
        if (useUserOutlookAccount)
          SendEmail.sendOutlookMsg(emailTo, "", "", emailSubject, emailMessage, 0, null);
        else
          SendEmail.sendMsg(smtpServer, username, password, emailTo, "", "", emailAddress, emailName, emailSubject, emailMessage, 0);
      } catch (Exception ex) {
        // i counts the e-mails already sent, e.g. a failure on the third of ten contacts reads "2
        // of 10 sent".
        throw new Exception("The email to " + emailTo + " could not be sent (" + i + " of " + contacts.size() + " sent): " + ex.getMessage());
      }

      // Record the e-mail in the contact's history
      String notes;
      if (!standardLetterName.equals("")) notes = standardLetterName + " email sent to the contact\nSubject: " + emailSubject;
      else notes = "Email sent to the contact\nSubject: " + emailSubject;
      // Each contact's e-mail row and history row are committed together before the next contact
      // is sent, so a later failure leaves the earlier contacts recorded.
      try {
        long emailID = IDGenerator.getID("tblEmail", "ID");
        String SQLStatement = " insert into tblEmail"
                            + "	(ID,"
                            + "	 FromList,"
                            + "	 ToList,"
                            + "	 CCList,"
                            + "	 BCCList,"
                            + "	 Subject,"
                            + "	 SentReceivedDate,"
                            + "	 MessageContentType,"
                            + "	 Attachments,"
                            + "	 Importance,"
                            + "	 MessageText) values ("
                            + emailID + ","
                            + "'" + StringManager.SQLStringFormat(emailAddress) + "',"
                            + "'" + StringManager.SQLStringFormat(emailTo) + "',"
                            + "'',"
                            + "'',"
                            + "'" + StringManager.SQLStringFormat(emailSubject) + "',"
                            + getCurrentDateTime() + ","
                            + "'text/html',"
                            + "'F',"
                            + "0,"
                            + "'" + StringManager.SQLStringFormat(emailMessage) + "')";
        Params.db_statement.executeUpdate(SQLStatement);
        // The e-mail ID is set and the letter ID is 0, so no letter is linked.
        insertContactHistory(contactID, 1, notes, emailID, 0); // contact type 1 -> Email
        Params.db.commit();
      } catch (Exception ex) {
        // Rolls back only this contact's uncommitted inserts; earlier contacts are already
        // committed.
        try { Params.db.rollback(); } catch (SQLException ex1) {}
        throw ex;
      }
    }

  }

  /**
   * Writes the letters, a page each, into a new Word file in the Letters folder of the working
   * directory, and records each letter in its contact's history. The history holds the letter's
   * own text; it does not name the file, which holds the other contacts' letters too.
   */
  private File writeLetters(Vector<Vector<Object>> contacts) throws Exception {

    Vector<String> letterTexts = new Vector<String>();
    // Only the body of each letter is added, so the combined document has a single html and body.
    StringBuffer html = new StringBuffer("<html><body>");
    for (int i = 0; i < contacts.size(); i++) {
      long contactID = ((Long)contacts.elementAt(i).elementAt(0)).longValue();
      String letterText = getText(contactID);
      letterTexts.addElement(letterText);
      // Each letter starts on a new page
      if (i > 0) html.append("<br style=\"page-break-before:always\" clear=\"all\">");
      html.append(getBody(letterText));
    }
    html.append("</body></html>");

    // mkdirs does nothing when the folder already exists.
    File letters = new File(System.getProperty("user.dir"), "Letters");
    letters.mkdirs();
    // Each mailshot gets a new unique name in the Letters folder, so earlier files are not
    // overwritten; the file is left in place for printing.
    File wordFile = File.createTempFile("atom", ".doc", letters);
    // Pound signs as their HTML entity, so that Word reads them
    FileConverter.convertHTMLToDoc(StringManager.replaceString(html.toString(), "\u00a3", "&pound;"), wordFile);

    String standardLetterName = getStandardLetterName();
    String notes;
    if (!standardLetterName.equals("")) notes = standardLetterName + " letter sent to the contact";
    else notes = "Letter sent to the contact";
    // The history is written only after the Word file exists and is committed once for all
    // contacts, so a database failure leaves the file in place but records no letter.
    try {
      for (int i = 0; i < contacts.size(); i++) {
        long contactID = ((Long)contacts.elementAt(i).elementAt(0)).longValue();
        long letterID = IDGenerator.getID("tblLetter", "ID");
        String SQLStatement = " insert into tblLetter"
                            + "	(ID,"
                            + "	 LetterText) values ("
                            + letterID + ","
                            + "'" + StringManager.SQLStringFormat(letterTexts.elementAt(i)) + "')";
        Params.db_statement.executeUpdate(SQLStatement);
        // The letter ID is set and the e-mail ID is 0, so no e-mail is linked.
        insertContactHistory(contactID, 2, notes, 0, letterID); // contact type 2 -> Letter
      }
      Params.db.commit();
    } catch (SQLException ex) {
      try { Params.db.rollback(); } catch (SQLException ex1) {}
      // SQL errors carry their state and code in the message, which okayEvent shows.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    } catch (Exception ex) {
      try { Params.db.rollback(); } catch (SQLException ex1) {}
      throw ex;
    }

    return wordFile;

  }

  // The part of an HTML document between its body tags (all of it when it has none)
  private String getBody(String htmlText) {
    // Tags are found in a lower-case copy so "<BODY>" and "<body>" both match; the indexes are
    // then used on the original text.
    String lower = htmlText.toLowerCase();
    int start = lower.indexOf("<body");
    // Starts just after the opening tag's '>', e.g. "<body bgcolor=white>Dear" gives "Dear"; with
    // no '>' the result is -1 + 1, the start of the text.
    if (start >= 0) start = lower.indexOf(">", start) + 1; else start = 0;
    int end = lower.lastIndexOf("</body>");
    // A missing closing tag, or one before the start, takes the text to its end.
    if (end < start) end = htmlText.length();
    return htmlText.substring(start, end);
  }

  // Insert a tblContactHistory row made to the contact by the user, with the next ID for the contact
  private void insertContactHistory(long contactID, int contactType, String notes, long emailID, long letterID) throws Exception {

    int ID = ContactDetails.getContactHistoryID(contactID);
    try {
      // An emailID or letterID of 0 means none and is written as NULL.
      String SQLStatement = " insert into tblContactHistory"
                   + "	(ContactID,"
                   + "	 ID,"
                   + "	 ContactDateTime,"
                   + "	 ContactType,"
                   + "	 MadeOrReceived,"
                   + "	 UserID,"
                   + "	 ContactNotes,"
                   + "	 EmailID,"
                   + "	 LetterID) values ("
                   + contactID + ","
                   + ID + ","
                   + getCurrentDateTime() + ","
                   + contactType + ","
                   + 1 + "," // Made/Received -> Made (to contact).
                   + "'" + Params.userID + "',"
                   + "'" + StringManager.SQLStringFormat(notes) + "',"
                   + (emailID == 0 ? "NULL" : "" + emailID) + ","
                   + (letterID == 0 ? "NULL" : "" + letterID) + ")";
      Params.db_statement.executeUpdate(SQLStatement);
    } catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    }

  }

  // The current date and time in the database format
  private String getCurrentDateTime() throws Exception {
    // Formatted with the display and database settings held in Params.
    LightDateTimeField dateTime = new LightDateTimeField();
    dateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
    dateTime.setDateTime(Params.getCurrentTime());
    return dateTime.getDBDateTime();
  }

  /**
   * A null value is returned as null.
   */
  private String trim(String s) {
    if (s != null) return s.trim();
    return s;
  }

  // Tell the calling window that the dialog has closed, if it wants to know
  private void dialogClosed() {
    try {
      // Only a public method with no parameters matches; a parent without one is skipped silently,
      // and any other failure is printed.
      Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", new Class[0]);
      dialogClosedMethod.invoke(parent, new Object[0]);
    } catch (NoSuchMethodException ex) {
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
