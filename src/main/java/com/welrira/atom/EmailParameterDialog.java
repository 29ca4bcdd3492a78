/*
 * Builds a window for writing an e-mail and hands the result back to the window that opened it.
 * The constructor loads the standard letters from tblStandardLetter into a combo box, with their
 * IDs and names kept in two vectors in the same order. The caller fills in the contact, sender,
 * recipients, subject, message, attachments and SMTP details with the setters, then calls
 * getParameters. Send packs the form into a SendEmailParameters and passes it by reflection to the
 * parent's public sendEmail method. Cancel, closing the window and Escape all pass null the same
 * way.
 */
package com.welrira.atom;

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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Window for composing an e-mail; Send hands a SendEmailParameters to the calling window's public
 * sendEmail(SendEmailParameters) method by reflection, Cancel hands it null.
 */
class EmailParameterDialog implements KeyListener {

  // Objects
  private Object parent;
  /**
   * Passed unchanged into SendEmailParameters; this class never reads it otherwise.
   */
  private boolean useUserOutlookAccount;
  /**
   * The contact that a chosen standard letter is filled in for; 0 until setContactID is called.
   */
  private long contactID = 0;
  private String fromName = "";
  /**
   * The SMTP server and account details stay empty until their setters are called, and are read
   * only when Send is pressed.
   */
  private String smtpServer = "";
  private String username = "";
  private String password = "";
  private JFrame dialog;
  private JTextField from = new JTextField(40);
  private JTextField to = new JTextField(40);
  private JTextField cc = new JTextField(40);
  private JTextField bcc = new JTextField(40);
  private JTextField subject = new JTextField(40);
  private JComboBox standardLetter = new JComboBox();
  private JComboBox importance = new JComboBox(new String[] {"Normal", "High", "Low"});
  private DefaultListModel<File> attachments = new DefaultListModel<File>();
  private JList<File> attachmentList = new JList<File>(attachments);
  private JButton addAttachment = new JButton("Add");
  private JButton removeAttachment = new JButton("Remove");
  private HTMLEditor emailText;
  private JButton okay = new JButton("Send");
  private JButton cancel = new JButton("Cancel");
  /**
   * Index i of standardLetterIDs and standardLetterNames describes item i of the standardLetter
   * combo box, so all three must be filled and cleared together.
   */
  private Vector<Integer> standardLetterIDs = new Vector<Integer>();
  private Vector<String> standardLetterNames = new Vector<String>();

  // Constructor
  EmailParameterDialog(Object parent, boolean useUserOutlookAccount) {
    this.parent = parent; // calling window
    this.useUserOutlookAccount = useUserOutlookAccount;
    // Failures are swallowed, so the window still opens, with the blank entry and any letters read
    // before the error. The letters must load before createDialog adds the combo box's listener,
    // so filling the box cannot fire it while emailText is still null.
    try {getStandardLetters();} catch (Exception ex) {}
    createDialog();
  }

  // Show the dialog; the details are passed back through the parent's sendEmail method
  public void getParameters() {
    dialog.setVisible(true);
  }

  // Create the dialog form
  private void createDialog() {

    // A JFrame, not a modal dialog, so getParameters returns at once and the result arrives later
    // through sendEmail.
    dialog = new JFrame("Send An Email");
    dialog.setIconImage(Images.iconImage);

    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // If the caller has already filled in To, the cursor starts in Subject.
        if (to.getText().equals("")) to.requestFocus(); else subject.requestFocus();
      }
      // Closing the window is the same as Cancel
      public void windowClosing(WindowEvent e) {
        cancelEvent();
      }
    });

    emailText = new HTMLEditor(dialog);
    emailText.setPreferredSize(new Dimension(800, 450));

    // The sender comes from the e-mail account
    from.setEditable(false);

    standardLetter.setEditable(false);
    standardLetter.setBackground(Color.white);
    standardLetter.setFont(standardLetter.getFont().deriveFont(Font.PLAIN));
    standardLetter.addActionListener (new ActionListener () {
      public void actionPerformed(ActionEvent ae) {
        try {
          // Replaces the message with the chosen template, filled in for the current contactID;
          // the blank entry (ID 0) clears it.
          int standardLetterID = getStandardLetterID((String)standardLetter.getSelectedItem());
          // Any text already typed is replaced. Choosing the blank entry gives ID 0.
          emailText.setText(StandardLetterDetails.getStandardLetterText(standardLetterID, contactID));
          emailText.setCaretPosition(0);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    importance.setEditable(false);
    importance.setBackground(Color.white);
    importance.setFont(importance.getFont().deriveFont(Font.PLAIN));

    attachmentList.setVisibleRowCount(3);
    addAttachment.setMnemonic('A');
    addAttachment.setToolTipText("Attach a file");
    addAttachment.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
          File[] files = fileChooser.getSelectedFiles();
          // Each selected file is appended, so a file picked twice is listed twice.
          for (int i = 0; i < files.length; i++) attachments.addElement(files[i]);
        }
      }
    });
    removeAttachment.setMnemonic('R');
    removeAttachment.setToolTipText("Remove the selected attachments");
    removeAttachment.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        int[] rows = attachmentList.getSelectedIndices();
        // Removes from the highest selected index down, so each removal leaves the lower indices
        // still to be removed unchanged. For example, with rows 1 and 3 selected, row 3 goes first
        // and row 1 still points at the right file.
        for (int i = rows.length - 1; i >= 0; i--) attachments.removeElementAt(rows[i]);
      }
    });

    okay.setMnemonic('S');
    okay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        okayEvent();
      }
    });
    cancel.setMnemonic('C');
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        cancelEvent();
      }
    });

    // Lets Escape cancel from each of these components. From is read-only and is not registered.
    okay.addKeyListener(this);
    cancel.addKeyListener(this);
    to.addKeyListener(this);
    cc.addKeyListener(this);
    bcc.addKeyListener(this);
    subject.addKeyListener(this);
    standardLetter.addKeyListener(this);
    importance.addKeyListener(this);
    attachmentList.addKeyListener(this);
    emailText.addKeyListener(this);

    JPanel labelsPanel = new JPanel();
    // Five rows with equal gaps, matching fieldsPanel, so each label lines up with its field.
    labelsPanel.setLayout(new GridLayout(5,0,0,5));
    labelsPanel.add(getLabel("From: ", from));
    labelsPanel.add(getLabel("To: ", to));
    labelsPanel.add(getLabel("CC: ", cc));
    labelsPanel.add(getLabel("BCC: ", bcc));
    labelsPanel.add(getLabel("Subject: ", subject));

    JPanel fieldsPanel = new JPanel();
    fieldsPanel.setLayout(new GridLayout(5,0,0,5));
    fieldsPanel.add(from);
    fieldsPanel.add(to);
    fieldsPanel.add(cc);
    fieldsPanel.add(bcc);
    fieldsPanel.add(subject);

    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    optionsPanel.add(getLabel("Standard letter: ", standardLetter));
    optionsPanel.add(standardLetter);
    optionsPanel.add(new JLabel("  "));
    optionsPanel.add(getLabel("Importance: ", importance));
    optionsPanel.add(importance);

    JPanel attachmentButtonPanel = new JPanel();
    attachmentButtonPanel.setLayout(new GridLayout(2,0,0,5));
    attachmentButtonPanel.add(addAttachment);
    attachmentButtonPanel.add(removeAttachment);

    JPanel attachmentPanel = new JPanel();
    attachmentPanel.setLayout(new BorderLayout(5,0));
    attachmentPanel.add(getLabel("Attachments: ", attachmentList), BorderLayout.WEST);
    attachmentPanel.add(new JScrollPane(attachmentList), BorderLayout.CENTER);
    attachmentPanel.add(attachmentButtonPanel, BorderLayout.EAST);

    JPanel optionsAndAttachmentsPanel = new JPanel();
    optionsAndAttachmentsPanel.setLayout(new BorderLayout(0,5));
    optionsAndAttachmentsPanel.add(optionsPanel, BorderLayout.NORTH);
    optionsAndAttachmentsPanel.add(attachmentPanel, BorderLayout.CENTER);

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout(5,5));
    detailPanel.add(labelsPanel, BorderLayout.WEST);
    detailPanel.add(fieldsPanel, BorderLayout.CENTER);
    detailPanel.add(optionsAndAttachmentsPanel, BorderLayout.SOUTH);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2,0,0,5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BorderLayout());
    buttonsPanel.add(buttonPanel, BorderLayout.NORTH);

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout(5,5));
    topPanel.add(detailPanel, BorderLayout.CENTER);
    topPanel.add(buttonsPanel, BorderLayout.EAST);

    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout(0,5));
    dialogPanel.add(topPanel, BorderLayout.NORTH);
    dialogPanel.add(emailText, BorderLayout.CENTER);
    dialogPanel.setBorder(new EmptyBorder(10,10,10,10));
    dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
    dialog.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    // The size is clamped only to work out the position; the window itself is not resized. For
    // example, a 1100 pixel tall window on a 1024 pixel screen is placed at y = (1024 - 1024) / 2
    // = 0.
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    dialog.setLocation ((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);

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
    // one's ID. A name not in the list gives null.
    int i = standardLetterNames.indexOf(standardLetterName);
    if (i >= 0) standardLetterID = standardLetterIDs.elementAt(i);
    return standardLetterID;
  }

  // Retrieve the stored standard letter details
  private void getStandardLetters() throws Exception {

    // All three lists are cleared together to keep their indexes in step.
    standardLetter.removeAllItems();
    standardLetterIDs.removeAllElements();
    standardLetterNames.removeAllElements();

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
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      while (resultSet.next()) {
        int standardLetterID = resultSet.getInt(1);
        // Names are trimmed. A null name is still added, keeping the indexes aligned.
        String standardLetterName = resultSet.getString(2); if (standardLetterName != null) standardLetterName = standardLetterName.trim();
        standardLetter.addItem(standardLetterName);
        standardLetterIDs.addElement(Integer.valueOf(standardLetterID));
        standardLetterNames.addElement(standardLetterName);
      }
      resultSet.close();
    } catch (SQLException ex) {
      // The SQL state and vendor error code are added to the message that callers show.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    }

  }

  // Event to be fired when the send button is clicked
  private void okayEvent() {
    // The wait cursor is reset only on failure, because on success the window is disposed.
    okay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // Get the standard letter name; index 0 is the blank placeholder
      String standardLetterName = "";
      // Index 0 is the blank entry, which is sent as an empty name.
      if (standardLetter.getSelectedIndex() > 0) standardLetterName = (String)standardLetter.getSelectedItem();

      Vector<File> emailAttachments = new Vector<File>();
      // Copies the files out of the list model into a Vector of their own for the parameters.
      for (int i = 0; i < attachments.size(); i++) emailAttachments.addElement(attachments.elementAt(i));

      // The Outlook account is left null, so Outlook sends from its default account.
      SendEmailParameters parameters = new SendEmailParameters(useUserOutlookAccount, fromName, from.getText(),
          to.getText(), cc.getText(), bcc.getText(), subject.getText(), emailText.getText(), emailAttachments,
          importance.getSelectedIndex(), standardLetterName, null, smtpServer, username, password);

      sendEmail(parameters);
      // Reached only if the parent's sendEmail returns normally. If it throws, the window stays
      // open with the error shown, so the user can correct the e-mail and send again.
      dialog.dispose();
    } catch (Exception ex) {
      okay.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  // Event to be fired when the cancel button is clicked
  private void cancelEvent() {
    try {
      sendEmail(null);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    // The window closes on Cancel even if the parent's sendEmail fails.
    dialog.dispose();
  }

  // Pass the e-mail details to the parent; null means the e-mail was cancelled
  private void sendEmail(SendEmailParameters parameters) throws Exception {

    Class[] parameterTypes = {SendEmailParameters.class};
    Object[] arguments = {parameters};

    try {
      // getMethod finds only public methods, so the parent needs a public
      // sendEmail(SendEmailParameters), declared or inherited. Otherwise the user sees "No
      // sendEmail method found".
      Method sendEmailMethod = parent.getClass().getMethod("sendEmail", parameterTypes);
      sendEmailMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw new Exception("No sendEmail method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The sendEmail method could not be accessed");
    } catch (InvocationTargetException ex) {
      // Rethrows the parent's own exception so its message reaches the user.
      throw (Exception)ex.getCause();
    }

  }

  /**
   * Sets the contact used when a standard letter is chosen after this call; it does not refill a
   * letter already chosen.
   */
  public void setContactID(long contactID) {
    this.contactID = contactID;
  }

  public void setFromName(String fromName) {
    this.fromName = fromName;
  }

  /**
   * Fills the read-only From field, which is sent as the sender's address.
   */
  public void setFromList(String fromList) {
    from.setText(fromList);
  }

  public void setToList(String toList) {
    to.setText(toList);
  }

  public void setCCList(String ccList) {
    cc.setText(ccList);
  }

  public void setSubject(String subject) {
    this.subject.setText(subject);
  }

  /**
   * Puts the caret at the start so a long message opens scrolled to its top.
   */
  public void setMessage(String message) {
    emailText.setText(message);
    emailText.setCaretPosition(0);
  }

  /**
   * Replaces, rather than adds to, the attachments already listed.
   */
  public void setAttachments(Vector<File> attachments) {
    this.attachments.removeAllElements();
    for (int i = 0; i < attachments.size(); i++) this.attachments.addElement(attachments.elementAt(i));
  }

  public void setSMTPServer(String smtpServer) {
    this.smtpServer = smtpServer;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  // Escape cancels the e-mail, from any registered component
  public void keyPressed(KeyEvent ke) {
    // Because the modifiers are compared too, only a plain Escape cancels; Shift+Escape, for
    // example, does nothing.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiersEx());
    if (keyStroke.equals(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))) cancelEvent();
  }

  public void keyReleased(KeyEvent ke) {}
  public void keyTyped(KeyEvent ke) {}

}
