/*
 * Builds a dialog that collects the settings for importing contacts from a spreadsheet file, then
 * shows how that import is going. The constructor builds every panel, fills the contact type box
 * from tblContactType, clears the progress bar and log, and shows the window. Pressing Import
 * checks the filename and swaps which of Import and Cancel is enabled. It then passes the chosen
 * contact type ID, the file, the row range and the selected index of every column box to a new
 * ImportContactsFromExcel and calls its start method. The setter and message methods are public so
 * the importer, which is handed this dialog, can report back. Cancel and closing the window both
 * call the importer's cancel.
 */
package com.welrira.atom;

import com.welrira.textfields.LightNumberField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.ExcelFileFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.jdic.desktop.Desktop;

// ===================================================================
// Import contact details dialog box. Ask for the parameters defining
// the import.
// ===================================================================
class ImportContactsFromExcelDialog {
  
  // Define all fields.
  
  private EscapeDialog importDialog;
  
  /**
   * Its items are the trimmed names read from tblContactType, after a blank first entry. Each
   * item's position matches the same position in contactTypeIDs and contactTypeNames, and that is
   * how the chosen name is turned back into an ID.
   */
  private JComboBox contactType = new JComboBox();
  
  /**
   * Holds the spreadsheet path, typed by hand or filled in by the file chooser. It is trimmed
   * before use, but the empty checks in checkMand and the View button test the untrimmed text.
   */
  private JTextField filename = new JTextField(22);
  
  /**
   * Opens the file chooser, which writes its choice into filename.
   */
  private JButton getFilename = new JButton(Images.moreIcon);
  
  /**
   * Opens whatever file filename currently names with the desktop's associated program.
   */
  private JButton viewFile = new JButton(Images.openIcon);
  
  /**
   * The first and last spreadsheet rows to import, read through getNumber and passed unchanged to
   * the importer's constructor.
   */
  private LightNumberField firstRow = new LightNumberField(5);
  
  private LightNumberField lastRow = new LightNumberField(5);
  
  /**
   * Every column box lists the entries of ImportContactsFromExcel.columns, and startImport passes
   * its selected index rather than its text, so the order of that list fixes what each index
   * means. A combo box built from a non-empty array starts with its first entry selected, so a box
   * the user never touches sends index 0.
   */
  private JComboBox companyOrganisationNameColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox salutationColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox forenamesColumn=
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox surnameColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox jobTitleColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox departmentColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  /**
   * Laid out in the top section beside the name fields, yet passed as the last constructor
   * argument in startImport.
   */
  private JComboBox notesColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressLine1Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressLine2Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressLine3Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressTownColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressCountyColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  /**
   * The two business postcode boxes share one row of the form, with the label Or: between them,
   * and go to the importer as two separate indexes.
   */
  private JComboBox businessAddressPostcode1Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressPostcode2Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessAddressCountryColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  /**
   * The two business phone boxes share one form row, marked 1 and 2, and are passed as separate
   * arguments.
   */
  private JComboBox businessPhoneNumber1Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessPhoneNumber2Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessFaxNumberColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  /**
   * The two business email boxes share one form row in the same way as the phone boxes.
   */
  private JComboBox businessEmailAddress1Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessEmailAddress2Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox businessWebsiteURLColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressLine1Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressLine2Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressLine3Column =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressTownColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressCountyColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressPostcodeColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeAddressCountryColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homePhoneNumberColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox mobileNumberColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  private JComboBox homeEmailAddressColumn =
                    new JComboBox(ImportContactsFromExcel.columns);
  
  /**
   * A read-only log that is filled only through addLogEntry and emptied by init before each run.
   * Its 2 rows and 52 columns set its preferred size inside the scroll pane.
   */
  private JTextArea importLog = new JTextArea(2, 52);
  
  /**
   * Enabled while idle. startImport disables it and loadCompleted enables it again, so the button
   * can launch only one import at a time.
   */
  private JButton startImport;
  
  /**
   * Starts disabled and is enabled only after startImport has assigned importContactsFromExcel, so
   * stopLoad always has an importer to call when run from this button.
   */
  private JButton cancelImport;
  
  /**
   * Its range is 0 to 100, and setProgress writes a rounded percentage into it.
   */
  private JProgressBar progressBar;
  
  /**
   * A single space, unlike an empty string, gives the label a text line's height before any
   * progress text arrives.
   */
  private JLabel progressLabel;
  
  // Declare variable(s) used during the import process.
  
  private ImportContactsFromExcel importContactsFromExcel = null;
  
  /**
   * Parallel to contactTypeNames and to the items of contactType. Index 0 holds ID 0 for the blank
   * entry, and each later index holds the ID read from the query row at the same point.
   */
  private Vector<Integer> contactTypeIDs = new Vector<Integer>();
  /**
   * The trimmed names in the same order. getContactTypeID searches this vector and reads the ID at
   * the matching index.
   */
  private Vector<String> contactTypeNames = new Vector<String>();
  
// ===========
// Constructor
// ===========
  
  ImportContactsFromExcelDialog ( ) {
    // Must run before init, because progressBar is created only inside setupPanel, which
    // createDialog calls. init would fail on a null bar if the order were reversed.
    createDialog();
    // Clear the progress bar and log.
    init();
    // Display dialog box.
    importDialog.setVisible(true);
   }
  
// ===============================
// Create dialog box and set sizes
// ===============================
  
  private void createDialog ( ) {
    // Define dialog box, with title.
    importDialog = new EscapeDialog(Params.frame,
                                    "Atom - Import Contact Details From Excel",
                                    true);
    
    // windowOpened puts focus on the contact type box when the window first appears. windowClosing
    // cancels an import if one has ever been started.
    importDialog.addWindowListener(new WindowAdapter( ) {
      public void windowOpened ( WindowEvent e ) {
        // Set focus on the first field.
        contactType.requestFocus();
        }
      // Cancel any running import process when the window is closed.
      public void windowClosing ( WindowEvent e ) {
        // importContactsFromExcel is assigned only in startImport and never cleared in this class.
        // So once any import has been started, closing the window calls cancel on the most recent
        // importer.
        if ( importContactsFromExcel != null ) importContactsFromExcel.cancel();
        }
        } );
    
    // Set the dialog box to have a FlowLayout layout manager.
    importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,
                                                           0, 0));
    
    // Add dialog box panel(s).
    
    importDialog.getContentPane().add(setupPanel());
    
    // pack sizes the dialog from the preferred sizes set in setupPanel, so the size read below for
    // centring is valid only after this call.
    importDialog.pack();
    
    // Centre the dialog box on the screen.
    
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The clamped size is used only to work out the location; the dialog itself is not resized.
    // Example: on a 1280 by 800 screen, a 700 by 900 dialog is given a height of 400 for the sum,
    // which places it at (290, 200).
    Dimension dialogSize = importDialog.getSize();
    if ( dialogSize.height > screenSize.height ) dialogSize.height =
                                                 screenSize.height / 2;
    // A dialog wider than the screen is treated as exactly screen width, which gives an x position
    // of 0.
    if ( dialogSize.width > screenSize.width ) dialogSize.width =
                                               screenSize.width;
    // Halving the spare space on each axis centres the dialog. A negative result is impossible
    // here because both dimensions were clamped first.
    importDialog.setLocation((screenSize.width - dialogSize.width) / 2,
                             (screenSize.height - dialogSize.height) / 2);
   }
  
// ==================
// Set up dialog box.
// ==================
  
  private JPanel setupPanel ( ) {
    // Main contact type field.
    
    contactType.setEditable(false);
    // The box is not editable, so only names loaded from the table can be chosen. getContactTypeID
    // relies on that when it looks the name up again.
    contactType.setBackground(Color.white);
    contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN));
    
    // A database failure while loading contact types is shown to the user but does not stop the
    // dialog being built. The box keeps the blank entry and any names added before the failure.
    try {
      getContactTypes();
      }
    catch ( Exception ex ) {
      JOptionPane.showMessageDialog(Params.frame,
                                    ex.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
      }
    
    // The two icon buttons beside the filename field get a small fixed size.
    getFilename.setPreferredSize(new Dimension(25, 22));
    getFilename.setToolTipText("Select a file to import");
    
    getFilename.addActionListener(new ActionListener( ) {
      public void actionPerformed ( ActionEvent e ) {
        chooseFilename();
        }
        } );
    
    viewFile.setPreferredSize(new Dimension(25, 22));
    viewFile.setToolTipText("Open the file");
    
    viewFile.addActionListener(new ActionListener( ) {
      public void actionPerformed ( ActionEvent e ) {
        // Does nothing when the field is empty. Text made only of spaces passes this test and is
        // trimmed to an empty path before being opened.
        if ( ! filename.getText().equals("") ) {
          try {
            File dataFile = new File(filename.getText().trim());
            // Desktop.open from JDIC asks the operating system to open the file with its
            // associated program. Any exception is caught and shown in an error dialog rather than
            // escaping to the event thread.
            Desktop.open(dataFile);
            }
          catch ( Exception ex ) {
            JOptionPane.showMessageDialog(Params.frame,
                                          ex.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            }
          }
        }
        } );
    
    // Start the load process.
    
    startImport = new JButton("Import");
    startImport.setPreferredSize(new Dimension(75, 25));
    startImport.setToolTipText("Import the selected file");
    startImport.setMnemonic('I');
    
    startImport.addActionListener(new ActionListener( ) {
      public void actionPerformed ( ActionEvent e ) {
        // Runs on the event thread. The method of the same name below checks the inputs and
        // launches the importer.
        startImport();
        }
        } );
    
    // Cancel the load process.
    
    cancelImport = new JButton("Cancel");
    cancelImport.setPreferredSize(new Dimension(75, 25));
    cancelImport.setToolTipText("Cancel the import of the selected file");
    cancelImport.setMnemonic('C');
    // startImport enables it and loadCompleted disables it again.
    cancelImport.setEnabled(false);
    
    cancelImport.addActionListener(new ActionListener( ) {
      public void actionPerformed ( ActionEvent e ) {
        // Reached only after startImport has enabled the button, by which time
        // importContactsFromExcel is set.
        stopLoad();
        }
        } );
    
    // The various column(s).
    
    companyOrganisationNameColumn.setEditable(false);
    // Every column box gets the same four settings: not editable, 40 by 22 pixels, white, plain
    // font. A new column box needs these calls, a row in one of the layouts below and a place in
    // the startImport argument list.
    companyOrganisationNameColumn.setPreferredSize
                                  (new Dimension(40, 22));
    companyOrganisationNameColumn.setBackground(Color.white);
    companyOrganisationNameColumn.setFont
                   (companyOrganisationNameColumn.getFont().deriveFont
                                                 (Font.PLAIN));
    
    salutationColumn.setEditable(false);
    salutationColumn.setPreferredSize(new Dimension(40, 22));
    salutationColumn.setBackground(Color.white);
    salutationColumn.setFont(salutationColumn.getFont().deriveFont
                                             (Font.PLAIN));
    
    forenamesColumn.setEditable(false);
    forenamesColumn.setPreferredSize(new Dimension(40, 22));
    forenamesColumn.setBackground(Color.white);
    forenamesColumn.setFont(forenamesColumn.getFont().deriveFont
                                             (Font.PLAIN));
    
    surnameColumn.setEditable(false);
    surnameColumn.setPreferredSize(new Dimension(40, 22));
    surnameColumn.setBackground(Color.white);
    surnameColumn.setFont(surnameColumn.getFont().deriveFont
                                             (Font.PLAIN));
    
    jobTitleColumn.setEditable(false);
    jobTitleColumn.setPreferredSize(new Dimension(40, 22));
    jobTitleColumn.setBackground(Color.white);
    jobTitleColumn.setFont(jobTitleColumn.getFont().deriveFont
                                             (Font.PLAIN));
    
    departmentColumn.setEditable(false);
    departmentColumn.setPreferredSize(new Dimension(40, 22));
    departmentColumn.setBackground(Color.white);
    departmentColumn.setFont(departmentColumn.getFont().deriveFont
                                             (Font.PLAIN));
    
    businessAddressLine1Column.setEditable(false);
    businessAddressLine1Column.setPreferredSize(new Dimension(40, 22));
    businessAddressLine1Column.setBackground(Color.white);
    businessAddressLine1Column.setFont(businessAddressLine1Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessAddressLine2Column.setEditable(false);
    businessAddressLine2Column.setPreferredSize(new Dimension(40, 22));
    businessAddressLine2Column.setBackground(Color.white);
    businessAddressLine2Column.setFont(businessAddressLine2Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessAddressLine3Column.setEditable(false);
    businessAddressLine3Column.setPreferredSize(new Dimension(40, 22));
    businessAddressLine3Column.setBackground(Color.white);
    businessAddressLine3Column.setFont(businessAddressLine3Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessAddressTownColumn.setEditable(false);
    businessAddressTownColumn.setPreferredSize(new Dimension(40, 22));
    businessAddressTownColumn.setBackground(Color.white);
    businessAddressTownColumn.setFont(businessAddressTownColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessAddressCountyColumn.setEditable(false);
    businessAddressCountyColumn.setPreferredSize(new Dimension(40, 22));
    businessAddressCountyColumn.setBackground(Color.white);
    businessAddressCountyColumn.setFont(businessAddressCountyColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessAddressPostcode1Column.setEditable(false);
    businessAddressPostcode1Column.setPreferredSize(new Dimension(40, 22));
    businessAddressPostcode1Column.setBackground(Color.white);
    businessAddressPostcode1Column.setFont(businessAddressPostcode1Column.
                                                                getFont().
                                                                deriveFont
                                                                (Font.PLAIN));
    
    businessAddressPostcode2Column.setEditable(false);
    businessAddressPostcode2Column.setPreferredSize(new Dimension(40, 22));
    businessAddressPostcode2Column.setBackground(Color.white);
    businessAddressPostcode2Column.setFont(businessAddressPostcode2Column.
                                                                getFont().
                                                                deriveFont
                                                                (Font.PLAIN));
    
    businessAddressCountryColumn.setEditable(false);
    businessAddressCountryColumn.setPreferredSize(new Dimension(40, 22));
    businessAddressCountryColumn.setBackground(Color.white);
    businessAddressCountryColumn.setFont(businessAddressCountryColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessPhoneNumber1Column.setEditable(false);
    businessPhoneNumber1Column.setPreferredSize(new Dimension(40, 22));
    businessPhoneNumber1Column.setBackground(Color.white);
    businessPhoneNumber1Column.setFont(businessPhoneNumber1Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessPhoneNumber2Column.setEditable(false);
    businessPhoneNumber2Column.setPreferredSize(new Dimension(40, 22));
    businessPhoneNumber2Column.setBackground(Color.white);
    businessPhoneNumber2Column.setFont(businessPhoneNumber2Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessFaxNumberColumn.setEditable(false);
    businessFaxNumberColumn.setPreferredSize(new Dimension(40, 22));
    businessFaxNumberColumn.setBackground(Color.white);
    businessFaxNumberColumn.setFont(businessFaxNumberColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    businessEmailAddress1Column.setEditable(false);
    businessEmailAddress1Column.setPreferredSize(new Dimension(40, 22));
    businessEmailAddress1Column.setBackground(Color.white);
    businessEmailAddress1Column.setFont(businessEmailAddress1Column.getFont().
                                                                    deriveFont
                                                                    (Font.PLAIN));
    
    businessEmailAddress2Column.setEditable(false);
    businessEmailAddress2Column.setPreferredSize(new Dimension(40, 22));
    businessEmailAddress2Column.setBackground(Color.white);
    businessEmailAddress2Column.setFont(businessEmailAddress2Column.getFont().
                                                                    deriveFont
                                                                    (Font.PLAIN));
    
    businessWebsiteURLColumn.setEditable(false);
    businessWebsiteURLColumn.setPreferredSize(new Dimension(40, 22));
    businessWebsiteURLColumn.setBackground(Color.white);
    businessWebsiteURLColumn.setFont(businessWebsiteURLColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    // Styled here among the business boxes, though it is laid out in the top section.
    notesColumn.setEditable(false);
    notesColumn.setPreferredSize(new Dimension(40, 22));
    notesColumn.setBackground(Color.white);
    notesColumn.setFont(notesColumn.getFont().
                        deriveFont
                        (Font.PLAIN));    
    
    homeAddressLine1Column.setEditable(false);
    homeAddressLine1Column.setPreferredSize(new Dimension(40, 22));
    homeAddressLine1Column.setBackground(Color.white);
    homeAddressLine1Column.setFont(homeAddressLine1Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    homeAddressLine2Column.setEditable(false);
    homeAddressLine2Column.setPreferredSize(new Dimension(40, 22));
    homeAddressLine2Column.setBackground(Color.white);
    homeAddressLine2Column.setFont(homeAddressLine2Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    homeAddressLine3Column.setEditable(false);
    homeAddressLine3Column.setPreferredSize(new Dimension(40, 22));
    homeAddressLine3Column.setBackground(Color.white);
    homeAddressLine3Column.setFont(homeAddressLine3Column.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    homeAddressTownColumn.setEditable(false);
    homeAddressTownColumn.setPreferredSize(new Dimension(40, 22));
    homeAddressTownColumn.setBackground(Color.white);
    homeAddressTownColumn.setFont(homeAddressTownColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    homeAddressCountyColumn.setEditable(false);
    homeAddressCountyColumn.setPreferredSize(new Dimension(40, 22));
    homeAddressCountyColumn.setBackground(Color.white);
    homeAddressCountyColumn.setFont(homeAddressCountyColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));

    homeAddressPostcodeColumn.setEditable(false);
    homeAddressPostcodeColumn.setPreferredSize(new Dimension(40, 22));
    homeAddressPostcodeColumn.setBackground(Color.white);
    homeAddressPostcodeColumn.setFont(homeAddressPostcodeColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));

    homeAddressCountryColumn.setEditable(false);
    homeAddressCountryColumn.setPreferredSize(new Dimension(40, 22));
    homeAddressCountryColumn.setBackground(Color.white);
    homeAddressCountryColumn.setFont(homeAddressCountryColumn.getFont().
                                                              deriveFont
                                                              (Font.PLAIN));
    
    homePhoneNumberColumn.setEditable(false);
    homePhoneNumberColumn.setPreferredSize(new Dimension(40, 22));
    homePhoneNumberColumn.setBackground(Color.white);
    homePhoneNumberColumn.setFont(homePhoneNumberColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    mobileNumberColumn.setEditable(false);
    mobileNumberColumn.setPreferredSize(new Dimension(40, 22));
    mobileNumberColumn.setBackground(Color.white);
    mobileNumberColumn.setFont(mobileNumberColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    homeEmailAddressColumn.setEditable(false);
    homeEmailAddressColumn.setPreferredSize(new Dimension(40, 22));
    homeEmailAddressColumn.setBackground(Color.white);
    homeEmailAddressColumn.setFont(homeEmailAddressColumn.getFont().
                                                                  deriveFont
                                                                  (Font.PLAIN));
    
    // Progress bar.
    
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    // setStringPainted makes the bar draw its string, which setProgress sets to text such as 15%.
    progressBar.setPreferredSize(new Dimension(500, 25));
    progressBar.setStringPainted(true);
    
    // Progress label.
    
    progressLabel = new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
    progressLabel.setForeground(Color.black);
    
    importLog.setEditable(false);
    // The Params.noEditColour background, together with setEditable(false), marks the log as
    // read-only. Word wrap keeps long entries within the 52-column width.
    importLog.setBackground(Params.noEditColour);
    importLog.setLineWrap(true);
    importLog.setWrapStyleWord(true);
    
    JScrollPane logPane = new JScrollPane(importLog);
    // The scroll bar is always shown, so the pane keeps the same width whether or not the log
    // overflows its two rows.
    logPane.setVerticalScrollBarPolicy(JScrollPane.
                                       VERTICAL_SCROLLBAR_ALWAYS);
    
    // Setup business sub-panel.

    // Business label panel.
    
    JPanel businessLabelPanel = new JPanel();
    // A GridLayout with 11 rows and 0 columns takes its column count from the number of
    // components, so 11 labels make one column. Labels pair with the rows of businessFieldPanel
    // only by order, so adding or moving a row must be done in both grids with their row counts
    // kept equal.
    businessLabelPanel.setLayout(new GridLayout(11, 0, 0, 9));
    businessLabelPanel.add(new JLabel("Addr line1 column: "));
    businessLabelPanel.add(new JLabel("Addr line2 column: "));
    businessLabelPanel.add(new JLabel("Addr line3 column: "));
    businessLabelPanel.add(new JLabel("Addr town column: "));
    // This is the widest label, and GridLayout gives every cell the largest preferred size, so its
    // trailing spaces set the width of every label cell on the business tab.
    businessLabelPanel.add(new JLabel(
                           "Addr county/state column:           "));
    businessLabelPanel.add(new JLabel("Addr postcode column: "));
    businessLabelPanel.add(new JLabel("Addr country column: "));
    businessLabelPanel.add(new JLabel("Phone number column 1: "));
    businessLabelPanel.add(new JLabel("Fax number column: "));
    businessLabelPanel.add(new JLabel("Email address column 1: "));
    businessLabelPanel.add(new JLabel("Website URL column: "));
    
    // Business fields panel.
    
    JPanel businessFieldPanel = new JPanel();
    // The row gap here is 3, against 9 in the label grid, and each row is a FlowLayout panel
    // holding one or two boxes.
    businessFieldPanel.setLayout(new GridLayout(11, 0, 0, 3));
    
    JPanel businessAddressLine1ColumnPanel = new JPanel();
    businessAddressLine1ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressLine1ColumnPanel.add(businessAddressLine1Column);
    businessFieldPanel.add(businessAddressLine1ColumnPanel);
    
    JPanel businessAddressLine2ColumnPanel = new JPanel();
    businessAddressLine2ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressLine2ColumnPanel.add(businessAddressLine2Column);
    businessFieldPanel.add(businessAddressLine2ColumnPanel);
    
    JPanel businessAddressLine3ColumnPanel = new JPanel();
    businessAddressLine3ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressLine3ColumnPanel.add(businessAddressLine3Column);
    businessFieldPanel.add(businessAddressLine3ColumnPanel);
    
    JPanel businessAddressTownColumnPanel = new JPanel();
    businessAddressTownColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressTownColumnPanel.add(businessAddressTownColumn);
    businessFieldPanel.add(businessAddressTownColumnPanel);
    
    JPanel businessAddressCountyColumnPanel = new JPanel();
    businessAddressCountyColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressCountyColumnPanel.add(businessAddressCountyColumn);
    businessFieldPanel.add(businessAddressCountyColumnPanel);
    
    JPanel businessAddressPostcodeColumnPanel = new JPanel();
    // The postcode, phone and email rows each hold two boxes. The second box in each pair is a
    // separate importer argument, not a choice the importer is told about here.
    businessAddressPostcodeColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressPostcodeColumnPanel.add(businessAddressPostcode1Column);
    businessAddressPostcodeColumnPanel.add(new JLabel("     Or: "));
    businessAddressPostcodeColumnPanel.add(businessAddressPostcode2Column);
    businessFieldPanel.add(businessAddressPostcodeColumnPanel);
    
    JPanel businessAddressCountryColumnPanel = new JPanel();
    businessAddressCountryColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessAddressCountryColumnPanel.add(businessAddressCountryColumn);
    businessFieldPanel.add(businessAddressCountryColumnPanel);
    
    JPanel businessPhoneNumberColumnPanel = new JPanel();
    businessPhoneNumberColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessPhoneNumberColumnPanel.add(businessPhoneNumber1Column);
    businessPhoneNumberColumnPanel.add(new JLabel("     2: "));
    businessPhoneNumberColumnPanel.add(businessPhoneNumber2Column);
    businessFieldPanel.add(businessPhoneNumberColumnPanel);
    
    JPanel businessFaxNumberColumnPanel = new JPanel();
    businessFaxNumberColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessFaxNumberColumnPanel.add(businessFaxNumberColumn);
    businessFieldPanel.add(businessFaxNumberColumnPanel);

    JPanel businessEmailAddressColumnPanel = new JPanel();
    businessEmailAddressColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessEmailAddressColumnPanel.add(businessEmailAddress1Column);
    businessEmailAddressColumnPanel.add(new JLabel("     2: "));
    businessEmailAddressColumnPanel.add(businessEmailAddress2Column);
    businessFieldPanel.add(businessEmailAddressColumnPanel);
    
    JPanel businessWebsiteURLColumnPanel = new JPanel();
    businessWebsiteURLColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    businessWebsiteURLColumnPanel.add(businessWebsiteURLColumn);
    businessFieldPanel.add(businessWebsiteURLColumnPanel);
    
    // Business panel.
    
    JPanel businessPanel = new JPanel();
    // Labels sit on the left and fields on the right, inside a small inset border. The home tab
    // below is built the same way.
    businessPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    businessPanel.add(businessLabelPanel);
    businessPanel.add(businessFieldPanel);
    businessPanel.setBorder(new EmptyBorder(3, 5, 3, 0));
    
    // Setup home sub-panel.

    // Home label panel.
    
    JPanel homeLabelPanel = new JPanel();
    // Ten rows, matching the ten rows added to homeFieldPanel. The home tab has one postcode,
    // phone and email box each, and adds a mobile row.
    homeLabelPanel.setLayout(new GridLayout(10, 0, 0, 9));
    homeLabelPanel.add(new JLabel("Addr line1 column: "));
    homeLabelPanel.add(new JLabel("Addr line2 column: "));
    homeLabelPanel.add(new JLabel("Addr line3 column: "));
    homeLabelPanel.add(new JLabel("Addr town column: "));
    homeLabelPanel.add(new JLabel(
                           "Addr county/state column:           "));
    homeLabelPanel.add(new JLabel("Addr postcode column: "));
    homeLabelPanel.add(new JLabel("Addr country column: "));
    homeLabelPanel.add(new JLabel("Phone number column: "));
    homeLabelPanel.add(new JLabel("Mobile number column: "));
    homeLabelPanel.add(new JLabel("Email address column: "));
    
    // Home fields panel.
    
    JPanel homeFieldPanel = new JPanel();
    homeFieldPanel.setLayout(new GridLayout(10, 0, 0, 3));
    
    JPanel homeAddressLine1ColumnPanel = new JPanel();
    homeAddressLine1ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressLine1ColumnPanel.add(homeAddressLine1Column);
    homeFieldPanel.add(homeAddressLine1ColumnPanel);
    
    JPanel homeAddressLine2ColumnPanel = new JPanel();
    homeAddressLine2ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressLine2ColumnPanel.add(homeAddressLine2Column);
    homeFieldPanel.add(homeAddressLine2ColumnPanel);
    
    JPanel homeAddressLine3ColumnPanel = new JPanel();
    homeAddressLine3ColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressLine3ColumnPanel.add(homeAddressLine3Column);
    homeFieldPanel.add(homeAddressLine3ColumnPanel);
    
    JPanel homeAddressTownColumnPanel = new JPanel();
    homeAddressTownColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressTownColumnPanel.add(homeAddressTownColumn);
    homeFieldPanel.add(homeAddressTownColumnPanel);
    
    JPanel homeAddressCountyColumnPanel = new JPanel();
    homeAddressCountyColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressCountyColumnPanel.add(homeAddressCountyColumn);
    homeFieldPanel.add(homeAddressCountyColumnPanel);
    
    JPanel homeAddressPostcodeColumnPanel = new JPanel();
    homeAddressPostcodeColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressPostcodeColumnPanel.add(homeAddressPostcodeColumn);
    homeFieldPanel.add(homeAddressPostcodeColumnPanel);
    
    JPanel homeAddressCountryColumnPanel = new JPanel();
    homeAddressCountryColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeAddressCountryColumnPanel.add(homeAddressCountryColumn);
    homeFieldPanel.add(homeAddressCountryColumnPanel);
    
    JPanel homePhoneNumberColumnPanel = new JPanel();
    homePhoneNumberColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homePhoneNumberColumnPanel.add(homePhoneNumberColumn);
    homeFieldPanel.add(homePhoneNumberColumnPanel);
    
    JPanel mobileNumberColumnPanel = new JPanel();
    mobileNumberColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    mobileNumberColumnPanel.add(mobileNumberColumn);
    homeFieldPanel.add(mobileNumberColumnPanel);
    
    JPanel homeEmailAddressColumnPanel = new JPanel();
    homeEmailAddressColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                                             0, 0));
    homeEmailAddressColumnPanel.add(homeEmailAddressColumn);
    homeFieldPanel.add(homeEmailAddressColumnPanel);
    
    // Home panel.
    
    JPanel homePanel = new JPanel();
    homePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    homePanel.add(homeLabelPanel);
    homePanel.add(homeFieldPanel);
    homePanel.setBorder(new EmptyBorder(3, 5, 3, 0));
    
    // Combine the two address sub-panels.
    
    JTabbedPane addressPane = new JTabbedPane(JTabbedPane.RIGHT);
    // The tabs sit on the right edge. Only one address set is visible at a time, but startImport
    // reads both sets of boxes whichever tab is showing.
    addressPane.add("Business", businessPanel);
    addressPane.add("Home", homePanel);
    
    // Setup top sub-panel.

    // Label panel.
    
    JPanel topLabelPanel = new JPanel();
    // Ten labels for the ten rows of topFieldPanel. The first-data-row row also carries the
    // last-row field, which has its label inline.
    topLabelPanel.setLayout(new GridLayout(10, 0, 0, 9));
    topLabelPanel.add(new JLabel("Contact type: "));
    topLabelPanel.add(new JLabel("Filename: "));
    topLabelPanel.add(new JLabel("First data row: "));
    topLabelPanel.add(new JLabel("Company/organisation column: "));
    topLabelPanel.add(new JLabel("Salutation column: "));
    topLabelPanel.add(new JLabel("Forename(s) column: "));
    topLabelPanel.add(new JLabel("Surname column: "));
    topLabelPanel.add(new JLabel("Job title column: "));
    topLabelPanel.add(new JLabel("Department column: "));
    topLabelPanel.add(new JLabel("Contact notes column: "));
    
    // Fields panel.
    
    JPanel topFieldPanel = new JPanel();
    // Its gap is 0, against 9 in topLabelPanel. Labels and fields still pair only by order.
    topFieldPanel.setLayout(new GridLayout(10, 0, 0, 0));
    
    JPanel contactTypePanel = new JPanel();
    contactTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    contactTypePanel.add(contactType);
    topFieldPanel.add(contactTypePanel);
    
    // This row holds the text field, the chooser button and the view button, spaced by two-space
    // labels.
    JPanel filenamePanel = new JPanel();
    filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filenamePanel.add(filename);
    filenamePanel.add(new JLabel("  "));
    filenamePanel.add(getFilename);
    filenamePanel.add(new JLabel("  "));
    filenamePanel.add(viewFile);
    topFieldPanel.add(filenamePanel);
    
    // The first and last row fields share one grid row, with the last-row label placed between
    // them.
    JPanel dataRowPanel = new JPanel();
    dataRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    dataRowPanel.add(firstRow);
    dataRowPanel.add(new JLabel("      Last data row: "));
    dataRowPanel.add(lastRow);
    topFieldPanel.add(dataRowPanel);
    
    JPanel companyOrganisationNameColumnPanel = new JPanel();
    companyOrganisationNameColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    companyOrganisationNameColumnPanel.add(companyOrganisationNameColumn);
    topFieldPanel.add(companyOrganisationNameColumnPanel);
    
    JPanel salutationColumnPanel = new JPanel();
    salutationColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    salutationColumnPanel.add(salutationColumn);
    topFieldPanel.add(salutationColumnPanel);
    
    JPanel forenamesColumnPanel = new JPanel();
    forenamesColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    forenamesColumnPanel.add(forenamesColumn);
    topFieldPanel.add(forenamesColumnPanel);
    
    JPanel surnameColumnPanel = new JPanel();
    surnameColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    surnameColumnPanel.add(surnameColumn);
    topFieldPanel.add(surnameColumnPanel);
    
    JPanel jobTitleColumnPanel = new JPanel();
    jobTitleColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    jobTitleColumnPanel.add(jobTitleColumn);
    topFieldPanel.add(jobTitleColumnPanel);
    
    JPanel departmentColumnPanel = new JPanel();
    departmentColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    departmentColumnPanel.add(departmentColumn);
    topFieldPanel.add(departmentColumnPanel);
    
    JPanel notesColumnPanel = new JPanel();
    notesColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT,
                                            0, 0));
    notesColumnPanel.add(notesColumn);
    topFieldPanel.add(notesColumnPanel);
    
    // Top Panel.
    
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    topPanel.add(topLabelPanel);
    topPanel.add(topFieldPanel);
    topPanel.setBorder(new EmptyBorder(5, 5, 0, 0));
    
    // Progress bar panel.
    
    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
    progressPanel.add(progressBar);
    
    // Progress label panel.
    
    JPanel progressLabelPanel = new JPanel();
    progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
    progressLabelPanel.add(progressLabel);
    
    // Combine the detail panels.
    
    Box detailBox = Box.createVerticalBox();
    // A 5-pixel strut indents the top and address sections. The progress rows are not indented.
    Box topBox = Box.createHorizontalBox();
    Box addressBox = Box.createHorizontalBox();
    Box progressBox = Box.createHorizontalBox();
    Box labelBox = Box.createHorizontalBox();
    topBox.add(Box.createHorizontalStrut(5));
    topBox.add(topPanel);
    addressBox.add(Box.createHorizontalStrut(5));
    addressBox.add(addressPane);
    progressBox.add(progressPanel);
    labelBox.add(progressLabelPanel);
    detailBox.add(topBox);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(addressBox);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(3));
    detailBox.add(labelBox);
    
    // Button panel.
    
    Box buttonBox = Box.createVerticalBox();
    // A 480-pixel vertical strut pushes Import and Cancel down the right-hand column beside the
    // detail box.
    buttonBox.add(Box.createVerticalStrut(480));
    buttonBox.add(startImport);
    buttonBox.add(Box.createVerticalStrut(20));
    buttonBox.add(cancelImport);
    buttonBox.setBorder(new EmptyBorder(0, 10, 0, 0));
    
    // Combine stuff
    
    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    detailPanel.add(detailBox);
    detailPanel.add(buttonBox);
    
    JPanel logPanel = new JPanel();
    logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    logPanel.add(logPane);
    // The log sits below the details, inside a titled border.
    logPanel.setBorder(new TitledBorder("Import Log"));
    
    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    
    Box dialogBox = Box.createVerticalBox();
    dialogBox.add(detailPanel);
    dialogBox.add(logPanel);
    
    dialogPanel.add(dialogBox);
    
    // createDialog adds this panel as the only child of the content pane.
    return dialogPanel;
   }
    
// ==================
// Contact type lookups, loaded from the database into the combo box.
// ==================
    
    // Given a contact type ID returns the matching contact type name.
    private String getContactTypeName ( Integer contactTypeID ) {
        // Finds the ID's position in contactTypeIDs and returns the name at the same position in
        // contactTypeNames. ID 0 gives the blank name.
        String contactTypeName = null;
        // Use the contact type IDs array to see if the ID exists.
        int i = contactTypeIDs.indexOf(contactTypeID);
        // Get the contact type name at the same point in the contact type
        // names array.
        contactTypeName = contactTypeNames.elementAt(i);
        return contactTypeName;
    }
    
    // Given a contact type name returns the matching contact type ID.
    private int getContactTypeID ( String contactTypeName ) {
        // Searches contactTypeNames and returns the ID at the same index, so the blank entry gives
        // 0. Example: if the query returned two names, selecting the second finds index 2 and
        // returns the ID read with it.
        Integer contactTypeID = null;
        // Use the contact type names array to see if the name exists.
        int i = contactTypeNames.indexOf(contactTypeName);
        if ( i >= 0 ) {
           // Get the contact type ID at the same point in the contact type
           // IDs array.
           contactTypeID = contactTypeIDs.elementAt(i);
         }
        return contactTypeID;
    }
    
    /**
     * Rebuilds the combo box and both vectors from scratch. Clearing all three first means a
     * repeat call does not add duplicates or shift the indexes out of step.
     */
    private void getContactTypes ( ) throws Exception {
      contactType.removeAllItems();
      contactTypeIDs.removeAllElements();
      contactTypeNames.removeAllElements();
      // Add a blank contact type for use in cases when a blank entry is needed
      // (an optional field).
      contactType.addItem("");
      // ID 0 pairs with the blank item. addItem selects the first item put into an empty box, so
      // the blank is the initial selection and an untouched box sends 0 to the importer.
      contactTypeIDs.addElement(new Integer(0));
      contactTypeNames.addElement("");
      // Go through the contact types table to get all required columns in
      // alphabetical order.
      String query = " select ID,"
                   + "\t Name"
                   + " from"
                   + "\t tblContactType"
                   + " order by Name";
      try {
        // Rows arrive ordered by Name, so the box lists types alphabetically. Each row is appended
        // to the box and to both vectors in the same step, which keeps their indexes equal.
        ResultSet resultSet  = Params.db_statement.executeQuery(query);
        while ( resultSet.next() ) {
          int contactTypeID = resultSet.getInt(1);
          String contactTypeName = resultSet.getString(2);
          // Names are trimmed before they are stored, so getContactTypeID compares against the
          // same trimmed text the box shows.
          if ( contactTypeName != null )contactTypeName = contactTypeName.trim();
          contactType.addItem(contactTypeName);
          contactTypeIDs.addElement(new Integer(contactTypeID));
          contactTypeNames.addElement(contactTypeName);
          }
        // Close the result set.
        resultSet.close();
        }
        catch ( SQLException ex ) {
          // Turns the SQLException into a plain Exception whose message adds the SQL state in
          // brackets and the vendor error code. setupPanel shows it in an error dialog.
          throw new Exception (   ex.getMessage()
                              + " [" + ex.getSQLState() + "] "
                              + "Database error code:" + ex.getErrorCode());
          }
      // Keeps the width the box worked out from its longest item and fixes the height at 21. This
      // runs only when the query succeeded, since the throw above skips it.
      contactType.setPreferredSize(new Dimension((int)contactType.getPreferredSize().getWidth(), 21));
      }
    
// =========
// Initialise.
// =========
  
  private void init ( ) {
    // Resets the bar value to 0 and empties the log. The bar's painted string and progressLabel
    // keep their old text until setProgress next writes them.
    progressBar.setValue(0);
    importLog.setText("");
   }
  
// =========================
// Choose the Excel filename.
// =========================
  
  private void chooseFilename ( ) {
    // A new chooser is made on each press, so it always opens in the working directory rather than
    // in the folder used last time.
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Choose An Excel File");
    fc.setApproveButtonMnemonic('O');
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);
    // Add a custom file filter.
    fc.setFileFilter(new ExcelFileFilter());
    // Set the current directory to be where the application is launched from.
    fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    // Show the dialog box.
    if (fc.showDialog(importDialog, "Ok") == JFileChooser.APPROVE_OPTION) {
      // Only an approved choice changes the field; cancelling leaves the previous text as it was.
      filename.setText(fc.getSelectedFile().getPath());
      }
    }
  
// ===============================
// Check mandatory input parameters.
// ===============================
  
  private void checkMand ( ) throws Exception {
    // The checks run in order and stop at the first failure, which moves focus to the filename
    // field and throws with the message that startImport shows.
    if ( filename.getText().equals("") ) {
      filename.requestFocus();
      throw new Exception("Please enter a filename");
     }
    else {
      // Text made only of spaces passes the empty test above, trims to an empty path, fails
      // exists(), and so gets the valid-filename message.
      File dataFile = new File(filename.getText().trim());
      // A directory fails isFile and is rejected here along with a path that does not exist.
      if ( ! ( dataFile.exists() && dataFile.isFile() ) ) {
        filename.requestFocus();
        throw new Exception("Please enter a valid filename");
       }
      else if ( ! dataFile.canRead() ) {
        filename.requestFocus();
        throw new Exception("The file cannot be read");
       }
     }
   }
  
// ===============
// Start the load process.
// ===============
  
  private void startImport ( ) {
    try {
      // A failed check returns before any button or progress state changes, so the dialog stays
      // ready for another try.
      checkMand();
     }
    catch ( Exception ex ) {
      JOptionPane.showMessageDialog(Params.frame,
                                    ex.getMessage(),
                                    "Atom - Import Contact Details",
                                    JOptionPane.ERROR_MESSAGE);
      return;
     }
    
    // Clear progress bar and log.
    init();
    // Disable the import button while the import is going on.
    startImport.setEnabled(false);
    // Import stays off and Cancel on until loadCompleted reverses them.
    cancelImport.setEnabled(true);
    File dataFile = new File(filename.getText().trim());
      // The argument order follows the importer's constructor, not the form, so notes comes last
      // though its box is in the top section. getContactTypeID turns the selected name back into
      // its ID, and each column argument is a position in ImportContactsFromExcel.columns. Each
      // press builds a fresh importer and replaces the field, which windowClosing and stopLoad
      // then use.
      importContactsFromExcel = new ImportContactsFromExcel(
                                                        this,
                                                        getContactTypeID((String)contactType.getSelectedItem()),
                                                        dataFile,
                                                        firstRow.getNumber(),
                                                        lastRow.getNumber(),
                                                        companyOrganisationNameColumn.getSelectedIndex(),
                                                        salutationColumn.getSelectedIndex(),
                                                        forenamesColumn.getSelectedIndex(),
                                                        surnameColumn.getSelectedIndex(),
                                                        jobTitleColumn.getSelectedIndex(),
                                                        departmentColumn.getSelectedIndex(),
                                                        businessAddressLine1Column.getSelectedIndex(),
                                                        businessAddressLine2Column.getSelectedIndex(),
                                                        businessAddressLine3Column.getSelectedIndex(),
                                                        businessAddressTownColumn.getSelectedIndex(),
                                                        businessAddressCountyColumn.getSelectedIndex(),
                                                        businessAddressPostcode1Column.getSelectedIndex(),
                                                        businessAddressPostcode2Column.getSelectedIndex(),
                                                        businessAddressCountryColumn.getSelectedIndex(),
                                                        businessPhoneNumber1Column.getSelectedIndex(),
                                                        businessPhoneNumber2Column.getSelectedIndex(),
                                                        businessFaxNumberColumn.getSelectedIndex(),
                                                        businessEmailAddress1Column.getSelectedIndex(),
                                                        businessEmailAddress2Column.getSelectedIndex(),
                                                        businessWebsiteURLColumn.getSelectedIndex(),
                                                        homeAddressLine1Column.getSelectedIndex(),
                                                        homeAddressLine2Column.getSelectedIndex(),
                                                        homeAddressLine3Column.getSelectedIndex(),
                                                        homeAddressTownColumn.getSelectedIndex(),
                                                        homeAddressCountyColumn.getSelectedIndex(),
                                                        homeAddressPostcodeColumn.getSelectedIndex(),
                                                        homeAddressCountryColumn.getSelectedIndex(),
                                                        homePhoneNumberColumn.getSelectedIndex(),
                                                        mobileNumberColumn.getSelectedIndex(),
                                                        homeEmailAddressColumn.getSelectedIndex(),
                                                        notesColumn.getSelectedIndex());
      // start is called only after the field is assigned, so Cancel and window closing already
      // refer to this importer.
      importContactsFromExcel.start();
  }
  
// ==========================================================
// Stop the load process.
// ==========================================================
  
  private void stopLoad ( ) {
    // Leaves both buttons as they are; only loadCompleted switches Import back on and Cancel off.
    importContactsFromExcel.cancel();
   }
  
// =========================
// Update the progress label.
// =========================
  
  public void setProgressLabel ( String text ) {
    // Replaces the whole label text. The next setProgress call overwrites it with a record count.
    progressLabel.setText(text);
  }
  
// =============
// Update progress bar.
// =============
  
  public void setProgress ( Long recordCountParam, Long numberOfRecordsParam ) {
    // These setters change Swing components directly, without invokeLater, unlike the two message
    // methods below. The counts are unboxed and turned into a rounded percentage. Example: 37 of
    // 250 records is 14.8 percent, which rounds to 15, so the bar is set to 15 and shows 15%.
    long recordCount = recordCountParam.longValue();
    long numberOfRecords = numberOfRecordsParam.longValue();
    Double progressPct = new Double(Math.round(((double)recordCount
                                                 / numberOfRecords * 100)));
    int progress = progressPct.intValue();
    progressBar.setValue(progress);
    progressBar.setString(progress + "%");
    // Update the progress bar message.
    NumberFormat numberFormat = NumberFormat.getInstance();
    // NumberFormat.getInstance uses the default locale. Under an English locale, 12345 of 20000
    // shows as 12,345 records imported [out of 20,000].
    progressLabel.setText(numberFormat.format(recordCount)
                                + " records imported"
                                + " [out of "
                                + numberFormat.format(numberOfRecords) + "]");
   }
  
// ========================================
// Import completion handler.
// ========================================
  
  public void loadCompleted ( Long recordsCreated ) {
    // Re-enable the import button.
    startImport.setEnabled(true);
    // Restores the idle button state, then queues the created-record count through
    // importContactsFromExcelMessage so the message box appears on the event thread.
    cancelImport.setEnabled(false);
    // Display result message.
    importContactsFromExcelMessage(recordsCreated.longValue() + " record(s) created",
                                   "Import Contact Details");
   }
  
// ===================================================
// To display a error dialog sent to us from the ImportContactsFromExcel
// thread. The invokeLater() hands off showing the dialog to the event
// thread.
// ===================================================
  
  public void importContactsFromExcelException ( final String exceptionMessage,
                                                final String exceptionTitle ) {
    // invokeLater returns at once, so the calling thread is not held while the modal message box
    // stays open.
    EventQueue.invokeLater(new Runnable() {
      public void run ( ) {
        // The final parameters let the anonymous Runnable read the message and title after this
        // method has returned.
        JOptionPane.showMessageDialog(Params.frame,
                                      exceptionMessage,
                                      exceptionTitle,
                                      JOptionPane.ERROR_MESSAGE);
       }
       });
   }
 
// ===================================================
// To display a message dialog after an import has finished.
// The invokeLater() hands off showing the dialog to the event thread.
// ===================================================
  
  public void importContactsFromExcelMessage ( final String messageText,
                                               final String messageTitle ) {
    // Shown as an information message. loadCompleted uses it for the number of records created.
    EventQueue.invokeLater(new Runnable() {
      public void run ( ) {
        JOptionPane.showMessageDialog(Params.frame,
                                      messageText,
                                      messageTitle,
                                      JOptionPane.INFORMATION_MESSAGE);
       }
       });
   }
 
// =============================
// Add a log entry to text area.
// =============================
  
  public void addLogEntry ( String text ) {
    // append adds no line break, so each entry needs its own newline to start on a separate line.
    // Like setProgress, this writes to the text area directly.
    importLog.append(text);
   }

  }
