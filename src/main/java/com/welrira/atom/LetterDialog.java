/*
 * Builds and shows a frame where a user writes a letter in an HTML editor, optionally starting
 * from a standard letter chosen from a combo box filled from the tblStandardLetter database table.
 * Choosing a standard letter replaces the editor text with that letter's text for the current
 * contact ID. Save can first write the HTML to a new .doc file in a Letters folder. It then hands
 * the letter name, text and file to the parent by reflection, closes the frame and opens the file.
 * Escape on the focused controls closes the frame without saving.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.jdesktop.jdic.desktop.Desktop;

class LetterDialog implements KeyListener {

  // Objects
  private Object parent;
  /**
   * Passed to StandardLetterDetails each time a standard letter is chosen, so it must be set
   * through setContactID before the user picks one; until then it stays 0.
   */
  private long contactID = 0;
  private JFrame dialog;
  private JButton print;
  private JComboBox standardLetter = new JComboBox();
  private JCheckBox writeToWordFile = new JCheckBox(" Write to a Word file", false);
  private HTMLEditor letterText;
  private JButton okay = new JButton("Save");
  private JButton cancel = new JButton("Cancel");
  /**
   * These two vectors stay index-aligned with the combo box items, with the blank entry at index 0
   * and ID 0, so a combo index or name maps to the same position in both.
   */
  private Vector<Integer> standardLetterIDs = new Vector<Integer>();
  private Vector<String> standardLetterNames = new Vector<String>();

  // Constructor
  LetterDialog(Object parent) {
    this.parent = parent; // calling window
    // This runs before createDialog, so the combo's action listener is not attached yet and adding
    // items cannot fire it while letterText is still null. A failed query is ignored and leaves
    // only the blank entry plus any rows read before the failure.
    try {getStandardLetters();} catch (Exception ex) {}
    createDialog();
  }

  // Create the letter
  public void createLetter() {
    // Showing the frame fires windowOpened, which moves the caret to the end of any text set
    // earlier through setMessage.
    dialog.setVisible(true);
  }

  // Create the dialog form
  private void createDialog() {
  
    dialog = new JFrame("Send A Letter");
    dialog.setIconImage(Images.iconImage);
    
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        letterText.setCaretPosition(letterText.getText().length());
        letterText.requestFocus();
      }
    });
    
    letterText = new HTMLEditor(dialog);
    letterText.setPreferredSize(new Dimension(800, 550));
    
    standardLetter.setEditable(false);
    standardLetter.setBackground(Color.white);
    standardLetter.setFont(standardLetter.getFont().deriveFont(Font.PLAIN));
    standardLetter.setPreferredSize(new Dimension((int)standardLetter.getPreferredSize().getWidth(), 21));
    standardLetter.addActionListener (new ActionListener () {
      public void actionPerformed(ActionEvent ae) {
        try {
          // Selecting the blank first entry looks up ID 0, which is still passed to
          // StandardLetterDetails along with the contact ID.
          int standardLetterID = getStandardLetterID((String)standardLetter.getSelectedItem());
          letterText.setText(StandardLetterDetails.getStandardLetterText(standardLetterID, contactID));
          letterText.setCaretPosition(0);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    print = new JButton("Print");
    print.setPreferredSize(new Dimension(80,25));
    print.setMnemonic('P');
    print.setToolTipText("Print the letter");
    print.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          letterText.print();
          if (dialog != null) dialog.requestFocus();
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    
    okay.setMnemonic('S');
    okay.setPreferredSize(new Dimension(80,25));
    okay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The wait cursor is set before the save work in okayEvent, which may write and convert a
        // file.
        okay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        okayEvent(); 
      }
    });
    cancel.setMnemonic('C');
    cancel.setPreferredSize(new Dimension(80,25));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        cancelEvent();
      }
    });
    
    okay.addKeyListener(this);
    cancel.addKeyListener(this);
    standardLetter.addKeyListener(this);
    writeToWordFile.addKeyListener(this);
    letterText.addKeyListener(this);

    JPanel standardLetterPanel = new JPanel();
    standardLetterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    standardLetterPanel.add(new JLabel("Standard letter: "));
    standardLetterPanel.add(standardLetter); 
    standardLetterPanel.add(new JLabel("  "));
    standardLetterPanel.add(print);

    JPanel writeToWordPanel = new JPanel();
    writeToWordPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    writeToWordPanel.add(writeToWordFile);

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());
    detailPanel.add(standardLetterPanel, BorderLayout.CENTER);
    detailPanel.add(writeToWordPanel, BorderLayout.SOUTH);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2,0,0,5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);
    
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BorderLayout(5,5));
    topPanel.add(detailPanel, BorderLayout.CENTER);
    topPanel.add(buttonPanel, BorderLayout.EAST);

    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout(0,5));
    dialogPanel.add(topPanel, BorderLayout.NORTH); 
    dialogPanel.add(letterText, BorderLayout.CENTER); 
    dialogPanel.setBorder(new EmptyBorder(10,10,10,10));
    dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
    dialog.pack();
    
    // Centring uses the packed size, capped for the position sum only. For example, a 1920x1080
    // screen and a 900x700 frame give a location of (510, 190). A frame taller than the screen is
    // placed as if it were half the screen height, but the frame itself is not resized.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height/2;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    dialog.setLocation ((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);

  }

  // Create the toolbar
  private JToolBar getToolbar() {
  
    // Create button objects for the toolbar
    JButton help = new JButton(Images.screenHelpIcon);
    help.setPreferredSize(new Dimension(22, 22));
    help.setMaximumSize(new Dimension(22, 22));
    help.setToolTipText("Help using this screen");
    help.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {help();}
    });

    JToolBar toolBar = new JToolBar();
    toolBar.add(help);
    toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
    toolBar.setFloatable(false);
    return toolBar;

  }

  // Return the name of the standard letter with the specified id
  private String getStandardLetterName(Integer standardLetterID) {
    String standardLetterName = null;
    // Looks up the name at the same index as the ID in the parallel vectors.
    int i = standardLetterIDs.indexOf(standardLetterID);
    standardLetterName = standardLetterNames.elementAt(i);
    return standardLetterName;
  }

  // Return the ID of the standard letter with the specified name
  private int getStandardLetterID(String standardLetterName) {
    Integer standardLetterID = null;
    // indexOf compares with equals and returns the first match, so with duplicate names the first
    // ID in name order is used.
    int i = standardLetterNames.indexOf(standardLetterName);
    if (i >= 0) standardLetterID = standardLetterIDs.elementAt(i);
    return standardLetterID;
  }

  // Retrieve the stored standard letter details
  private void getStandardLetters() throws Exception {

    // All three lists are emptied first so that a repeated call does not append a second copy of
    // every letter.
    standardLetter.removeAllItems();
    standardLetterIDs.removeAllElements();
    standardLetterNames.removeAllElements();

    // A blank first entry stands for no standard letter; letterCreated relies on index 0 being
    // this entry.
    standardLetter.addItem("");
    standardLetterIDs.addElement(new Integer(0));
    standardLetterNames.addElement("");

    String query = " select ID,"
                 + "	 Name"
               + " from"
               + "	 tblStandardLetter"
               + " order by"
               + " Name";
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query); // run the query
      while (resultSet.next()) { // for each record returned

        // Retrieve the field(s) from the resultset
        int standardLetterID = resultSet.getInt(1);
        // Names are trimmed before being stored, so the combo text and the stored name match for
        // the later indexOf lookup.
        String standardLetterName = resultSet.getString(2); if (standardLetterName != null) standardLetterName = standardLetterName.trim();

        standardLetter.addItem(standardLetterName);
        standardLetterIDs.addElement(new Integer(standardLetterID));
        standardLetterNames.addElement(standardLetterName);
          
      }
      
      resultSet.close(); // close the resultset      

    } catch (SQLException ex) {
      // The SQL state and vendor error code are added to the message because callers only show
      // getMessage in a dialog.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()  + "] Database error code:" + ex.getErrorCode());
    }
    
  }

  // Convert pound signs to their HTML entity
  private String HTMLFormat (String s) {
  
    String retvalue = s;
    StringBuffer hold = new StringBuffer();
    char c;
    
    // Copies each character and swaps the pound sign for its entity. For example, "£5 fee" becomes
    // "&pound;5 fee".
    for (int i=0; i < s.length(); i++) {
      if ((c = s.charAt (i)) == '\u00a3') {
        hold.append("&pound;");
      } else {
        hold.append (c);
      }
    }
    
    retvalue=hold.toString();
    return (retvalue);
    
  }

  // Modifications to be made to the HTML text so that it can be read by Word.
  private String getHTMLTextForWord(String htmlText) throws Exception {

    // Handle currency symbols
    htmlText = HTMLFormat(htmlText);
    
    return htmlText;

  }

  private File saveAsWord() throws Exception {

    try {

      // The pound-sign conversion is applied to the editor's HTML before conversion, so the Word
      // file gets the entity instead of the raw character.
      String htmlText = getHTMLTextForWord(letterText.getText());

      // Create a new Word file in the Letters folder, made if it is not there yet
      File letters = new File(System.getProperty("user.dir"), "Letters");
      // mkdirs does nothing when the folder already exists, so repeated saves reuse the same
      // Letters folder under the working directory.
      letters.mkdirs();
      // createTempFile gives each save a new unique name that starts with "atom" and ends in
      // ".doc", so earlier letters are never overwritten. The file is not marked for deletion.
      File wordFile = File.createTempFile("atom", ".doc", letters);

      // Run the conversion
      FileConverter.convertHTMLToDoc(htmlText, wordFile);
      
      return wordFile;
      
    } catch (Exception ex) {
      throw ex;
    }

  }

  // Event to be fired when the okay button is clicked
  private void okayEvent() {
    try {
      // Save as a Word file if requested
      File wordFile = null;
      // If writing the file throws, the parent is never told and the frame stays open with the
      // error shown.
      if (writeToWordFile.isSelected()) wordFile = saveAsWord();
      // Pass the created latter details to the parent for saving
      letterCreated(wordFile);
      // Close the dialog
      dialog.dispose();
      // Open the Word file for viewing (if requested)
      if (writeToWordFile.isSelected()) Desktop.open(wordFile);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  // Event to be fired when the cancel button is clicked
  private void cancelEvent() {
    dialog.dispose();
  }
  
  // Pass the created letter to the parent
  private void letterCreated(File wordFile) throws Exception {
  
    // Get the standard letter name
    String standardLetterName = "";
    // Index 0 is the blank entry, so when no standard letter is chosen the parent receives an
    // empty name rather than the blank item.
    if (standardLetter.getSelectedIndex() > 0) standardLetterName = (String)standardLetter.getSelectedItem();
    
    // Create arrays to hold the method parameter types and arguments
    Class[] parameterTypes = {String.class, String.class, File.class};
    // wordFile is null when the Word option is unchecked.
    Object[] arguments = {standardLetterName, letterText.getText(), wordFile};
    
    try {
      // getMethod finds only public methods, so the parent's class must declare or inherit a
      // public letterCreated(String, String, File).
      Method letterCreatedMethod = parent.getClass().getMethod("letterCreated", parameterTypes);
      letterCreatedMethod.invoke(parent, arguments);
    } catch (NoSuchMethodException ex) {
      throw new Exception("No letterCreated method found");
    } catch (IllegalAccessException ex) {
      throw new Exception("The letterCreated method could not be accessed");
    } catch (InvocationTargetException ex) {
      // The exception thrown inside the parent's method is unwrapped so that its own message
      // reaches the error dialog in okayEvent.
      throw (Exception)ex.getCause();
    } 
  
  }
  
  public void setContactID(long contactID) {
    this.contactID = contactID;
  }
  
  /**
   * Sets the editor text with the caret at the start. windowOpened later moves it to the end when
   * the frame is first shown.
   */
  public void setMessage(String letterText) {
    this.letterText.setText(letterText);
    this.letterText.setCaretPosition(0);
  }

  public void help() {}
  
  // Respond to automatic short-cut keystrokes
  public void keyPressed(KeyEvent ke) {

    // This listener is attached only to the Save and Cancel buttons, the combo box, the check box
    // and the editor, so these keys work only while one of them has focus.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    KeyStroke altF1  = KeyStroke.getKeyStroke(KeyEvent.VK_F1, ActionEvent.ALT_MASK);

    // Escape closes the frame without calling letterCreated, so nothing is passed to the parent.
    if (keyStroke.equals(escape)) dialog.dispose();
    // Alt+F1 calls help, which currently has an empty body.
    if (keyStroke.equals(altF1)) help();

  }

  public void keyReleased(KeyEvent ke) {}
  public void keyTyped(KeyEvent ke) {}


}
