/*
 * Swing panel that edits one row of tblContact. A block of header fields sits above a tabbed pane
 * holding the business details, home details, keywords, products, notes and history. init loads
 * the type and activity lookup lists and blanks the form. find reads a row by contactID into the
 * widgets and then loads the two address panels, the products panel and the history panel. save
 * writes everything back as an insert or an update and returns the ID, and modified compares the
 * widgets with a fresh read of the row. The email, letter and label buttons first run the
 * navigation save, then build default text from the fields on screen; finished emails and letters
 * are reported to the parent object by reflection.
 */
package com.welrira.atom;

import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.DateField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Holds both the widgets and the identity of the record shown: contactID, the two address IDs and
 * foundContact together tell save whether to insert or update and tell modified what to compare
 * against.
 */
class Contact extends JPanel {

    /**
     * Filled by getContactTypes so that entry i of the combo, contactTypeIDs and contactTypeNames
     * describe the same type, with entry 0 the blank choice mapped to ID 0.
     */
    private JComboBox contactType = new JComboBox();
    /**
     * Index 0 is the empty salutation, which save stores as a database NULL and emailContact
     * treats as "no salutation" when building a greeting.
     */
    private JComboBox salutation = new JComboBox(salutations);
    private TextField forenames = new TextField(20);
    private TextField surname = new TextField(34);
    private TextField companyOrganisationName = new TextField(34);
    private TextField department = new TextField(34);
    private TextField jobTitle = new TextField(34);
    /**
     * Filled by getCompanyBusinessActivities in step with companyBusinessActivityIDs and
     * companyBusinessActivityNames, with entry 0 the blank choice mapped to ID 0.
     */
    private JComboBox companyBusinessActivity = new JComboBox();
    /**
     * The selected index itself is what save writes to ContactStatus and what find selects from
     * that column, so position in contactStatus is the stored code; for example index 4 is
     * "Client".
     */
    private JComboBox status = new JComboBox(contactStatus);
    private DateField enquiryDate = new DateField(8);
    /**
     * ID of the tblAddress row for the business address, read from BusinessAddressID in find and
     * passed to businessAddress.find; clear and cloneContact reset it to 0.
     */
    private long businessAddressID;
    /**
     * Child panel that owns the business address fields, loaded by its own find and written by its
     * own save, whose returned ID goes into the contact row.
     */
    private AddressDetails businessAddress = new AddressDetails();
    private TextField businessPhoneNumber = new TextField(15);
    private TextField businessPhoneNumber2 = new TextField(15);
    private TextField businessFaxNumber = new TextField(15);
    private TextField businessEmailAddress = new TextField(20);
    private TextField businessEmailAddress2 = new TextField(20);
    private TextField businessWebsiteURL = new TextField(20);
    /**
     * Icon button that opens businessWebsiteURL in the desktop browser through the handler set up
     * in businessPanel.
     */
    private JButton viewBusinessWebsiteURL = new JButton(Images.webIcon);
    private JButton emailContactBusiness = new JButton("Email");
    private JButton contactLetterBusiness = new JButton("Letter");
    private JButton addressLabelBusiness = new JButton("Label");
    /**
     * ID of the tblAddress row for the home address, read from HomeAddressID in find and passed to
     * homeAddress.find; clear and cloneContact reset it to 0.
     */
    private long homeAddressID;
    private AddressDetails homeAddress = new AddressDetails();
    private TextField homePhoneNumber = new TextField(15);
    private TextField mobileNumber = new TextField(15);
    private TextField homeEmailAddress = new TextField(20);
    private JButton emailContactHome = new JButton("Email");
    private JButton contactLetterHome = new JButton("Letter");
    private JButton addressLabelHome = new JButton("Label");
    private TextArea keywords = new TextArea(5, 5);
    private TextArea notes = new TextArea(5, 5);
    /**
     * Child tab panels built with parentFrame in the constructor; both are loaded and saved by
     * contactID, so they must be saved after a new contactID has been generated.
     */
    private ContactProducts contactProducts;
    private ContactHistory contactHistory;
    /**
     * Receiver of the contactEmailSent and contactLetterCreated callbacks, which are looked up by
     * reflection, so its class needs public methods with exactly the boxed parameter types used
     * there.
     */
    private Object parent;
    /**
     * ID of the contact shown; 0 after clear or cloneContact, which normally makes save find no
     * row and insert with a fresh ID.
     */
    private long contactID;
    private JFrame parentFrame;
    /**
     * True once find has located the row or save has written it; modified reads the stored row
     * only when this is true and otherwise compares the widgets with blank defaults.
     */
    private boolean foundContact = false;
    /**
     * Selectors passed to emailContact, contactLetter and addressLabel to pick the business or
     * home address and email field.
     */
    private static final byte BUSINESS = 0;
    private static final byte HOME = 1;
    /**
     * Parallel lookup lists behind contactType, kept the same length and order as the combo so an
     * index found in one applies to the others.
     */
    private Vector<Integer> contactTypeIDs = new Vector<>();
    private Vector<String> contactTypeNames = new Vector<>();
    /**
     * Parallel lookup lists behind companyBusinessActivity, kept in the same order as that combo's
     * entries.
     */
    private Vector<Integer> companyBusinessActivityIDs = new Vector<>();
    private Vector<String> companyBusinessActivityNames = new Vector<String>();
    /**
     * Choices for the salutation combo; the leading empty string is the "none" entry at index 0.
     */
    public static final String salutations[] = { "", "Mr", "Mrs", "Miss", "Ms", "Mr & Mrs", "Mr & Miss", "Messrs",
            "Dr", "Prof.", "Sir", "Captain", "Major", "Colonel", "Brigadier", "General" };
    /**
     * Choices for the status combo; the position of each label is the number stored in
     * ContactStatus, so entries must not be reordered without migrating stored values.
     */
    public static final String contactStatus[] = { "", "Cold prospect", "Warm prospect", "Hot prospect", "Client" };

    /**
     * The child panels are created before setupPanel because setupPanel adds them as tabs; nothing
     * is loaded from the database until init is called.
     */
    Contact(Object parent, JFrame parentFrame) {
        this.parent = parent;
        this.parentFrame = parentFrame;

        contactProducts = new ContactProducts(this.parentFrame);
        contactHistory = new ContactHistory(this.parentFrame);
        setupPanel();
    }

    /**
     * Builds the fixed layout once: eight header rows above a tabbed pane, with labels and fields
     * in two separate grids placed side by side.
     */
    private void setupPanel() {
        // Word wrapping on both text areas keeps long keyword and note text inside the scroll
        // pane's width instead of scrolling sideways.
        keywords.setWrapStyleWord(true);
        keywords.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);

        // A non-editable combo only yields names taken from the loaded list, which
        // getContactTypeID can map back to an ID.
        contactType.setEditable(false);
        contactType.setBackground(Color.white);
        contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN));

        companyBusinessActivity.setEditable(false);
        companyBusinessActivity.setBackground(Color.white);
        companyBusinessActivity.setFont(companyBusinessActivity.getFont().deriveFont(Font.PLAIN));

        salutation.setEditable(false);
        // Keeps the combo's natural width but fixes its height at 20 pixels so it lines up with
        // the text fields in the same row.
        salutation.setPreferredSize(new Dimension((int) salutation.getPreferredSize().getWidth(), 20));
        salutation.setBackground(Color.white);
        salutation.setFont(salutation.getFont().deriveFont(Font.PLAIN));

        status.setEditable(false);
        status.setPreferredSize(new Dimension((int) status.getPreferredSize().getWidth(), 20));
        status.setBackground(Color.white);
        status.setFont(status.getFont().deriveFont(Font.PLAIN));

        // Each field sits in its own left-aligned FlowLayout panel so the grid cell does not
        // stretch the field to the full column width.
        JPanel contactTypePanel = new JPanel();
        contactTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        contactTypePanel.add(contactType);

        JPanel companyOrganisationPanel = new JPanel();
        companyOrganisationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        companyOrganisationPanel.add(companyOrganisationName);

        // Salutation and forenames share one row, so the "Salutation: " label in the label grid
        // covers both widgets.
        JPanel forenamePanel = new JPanel();
        forenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        forenamePanel.add(salutation);
        forenamePanel.add(new JLabel("  Forenames: "));
        forenamePanel.add(forenames);

        JPanel surnamePanel = new JPanel();
        surnamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        surnamePanel.add(surname);

        JPanel departmentPanel = new JPanel();
        departmentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        departmentPanel.add(department);

        JPanel jobTitlePanel = new JPanel();
        jobTitlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        jobTitlePanel.add(jobTitle);

        JPanel companyBusinessActivityPanel = new JPanel();
        companyBusinessActivityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        companyBusinessActivityPanel.add(companyBusinessActivity);

        // Enquiry date and status share the last header row under the "Date of enquiry: " label.
        JPanel contactStatusPanel = new JPanel();
        contactStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        contactStatusPanel.add(enquiryDate);
        contactStatusPanel.add(new JLabel("    Status: "));
        contactStatusPanel.add(status);

        // The label grid and fieldsPanel both have eight rows in the same order, so the nth label
        // lines up with the nth field row; adding or removing a row in one needs the same change
        // in the other.
        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(8, 0, 0, 6));
        labelsPanel.add(new JLabel("Type:  "));
        labelsPanel.add(new JLabel("Company/Organisation: "));
        labelsPanel.add(new JLabel("Prime activity: "));
        labelsPanel.add(new JLabel("Salutation: "));
        labelsPanel.add(new JLabel("Surname: "));
        labelsPanel.add(new JLabel("Job title: "));
        labelsPanel.add(new JLabel("Department: "));
        labelsPanel.add(new JLabel("Date of enquiry: "));

        // Field rows in the same order as labelsPanel: type, company, activity, salutation with
        // forenames, surname, job title, department, date with status.
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(8, 0, 0, 2));
        fieldsPanel.add(contactTypePanel);
        fieldsPanel.add(companyOrganisationPanel);
        fieldsPanel.add(companyBusinessActivityPanel);
        fieldsPanel.add(forenamePanel);
        fieldsPanel.add(surnamePanel);
        fieldsPanel.add(jobTitlePanel);
        fieldsPanel.add(departmentPanel);
        fieldsPanel.add(contactStatusPanel);

        // Puts the label column to the left of the field column with no gaps, forming the header
        // block.
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(labelsPanel);
        detailsPanel.add(fieldsPanel);

        // Keywords and notes each get a scroll pane filling their tab, with a 5-pixel margin.
        JPanel keywordsPanel = new JPanel();
        keywordsPanel.setLayout(new BorderLayout(0, 0));
        keywordsPanel.add(new JScrollPane(keywords), BorderLayout.CENTER);
        keywordsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        JPanel notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
        notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Tab order as shown to the user; business and home panels are built here, which also
        // wires their buttons.
        JTabbedPane contactPane = new JTabbedPane();
        contactPane.add("Business", businessPanel());
        contactPane.add("Home", homePanel());
        contactPane.add("Keywords", keywordsPanel);
        contactPane.add("Products", contactProducts);
        contactPane.add("Notes", notesPanel);
        contactPane.add("History", contactHistory);

        // Header block at the top, tabs taking the remaining space, with a 3-pixel vertical gap
        // between them.
        setLayout(new BorderLayout(0, 3));
        add(detailsPanel, BorderLayout.NORTH);
        add(contactPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Wires the business-side buttons with the BUSINESS selector and lays out a five-row label and
     * field grid under the business address panel. Every handler catches any exception and shows
     * its message in an error dialog on parentFrame, so failures while saving, querying or sending
     * stay inside the event handler.
     */
    private JPanel businessPanel() {
        // All three action buttons share a fixed 70 by 21 size so the row stays aligned.
        emailContactBusiness.setPreferredSize(new Dimension(70, 21));
        emailContactBusiness.setToolTipText("Email the contact");
        emailContactBusiness.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    emailContact(BUSINESS);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        contactLetterBusiness.setPreferredSize(new Dimension(70, 21));
        contactLetterBusiness.setToolTipText("Write a letter to the contact");
        contactLetterBusiness.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    contactLetter(BUSINESS);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        addressLabelBusiness.setPreferredSize(new Dimension(70, 21));
        addressLabelBusiness.setToolTipText("Create an address label for the contact");
        addressLabelBusiness.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    addressLabel(BUSINESS);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Square 22-pixel button holding only the web icon.
        viewBusinessWebsiteURL.setPreferredSize(new Dimension(22, 22));
        viewBusinessWebsiteURL.setToolTipText("View the web site");
        viewBusinessWebsiteURL.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // An empty website field makes the button do nothing.
                if (!businessWebsiteURL.getText().equals("")) {
                    try {
                        String url = "";

                        if (businessWebsiteURL.getText().startsWith("http")) {
                            url = businessWebsiteURL.getText();
                        } else {
                            url = "http://" + businessWebsiteURL.getText();
                        }

                        // Opens the address in the desktop's default browser through the JDIC
                        // Desktop API.
                        Desktop.browse(new URL(url));
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        // Second telephone number shares the row of the first under the "Telephone 1:" label.
        JPanel businessPhoneNumberPanel = new JPanel();
        businessPhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        businessPhoneNumberPanel.add(businessPhoneNumber);
        businessPhoneNumberPanel.add(new JLabel("   Telephone 2: "));
        businessPhoneNumberPanel.add(businessPhoneNumber2);

        JPanel businessFaxNumberPanel = new JPanel();
        businessFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        businessFaxNumberPanel.add(businessFaxNumber);

        // Second email address shares the row of the first under the "Email 1:" label.
        JPanel businessEmailAddressPanel = new JPanel();
        businessEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        businessEmailAddressPanel.add(businessEmailAddress);
        businessEmailAddressPanel.add(new JLabel("   Email 2: "));
        businessEmailAddressPanel.add(businessEmailAddress2);

        JPanel businessWebsiteURLPanel = new JPanel();
        businessWebsiteURLPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        businessWebsiteURLPanel.add(businessWebsiteURL);
        businessWebsiteURLPanel.add(new JLabel("  "));
        businessWebsiteURLPanel.add(viewBusinessWebsiteURL);

        // Email, letter and label buttons in one row, separated by two-space labels as spacers.
        JPanel makeContactPanel = new JPanel();
        makeContactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        makeContactPanel.add(emailContactBusiness);
        makeContactPanel.add(new JLabel("  "));
        makeContactPanel.add(contactLetterBusiness);
        makeContactPanel.add(new JLabel("  "));
        makeContactPanel.add(addressLabelBusiness);

        // Five label rows matching the five field rows in contactFieldsPanel; the different
        // vertical gaps keep the labels level with the taller field rows.
        JPanel contactLabelsPanel = new JPanel();
        contactLabelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
        contactLabelsPanel.add(new JLabel("Telephone 1:     "));
        contactLabelsPanel.add(new JLabel("Fax: "));
        contactLabelsPanel.add(new JLabel("Email 1: "));
        contactLabelsPanel.add(new JLabel("Website: "));
        contactLabelsPanel.add(new JLabel("Contact: "));

        JPanel contactFieldsPanel = new JPanel();
        contactFieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
        contactFieldsPanel.add(businessPhoneNumberPanel);
        contactFieldsPanel.add(businessFaxNumberPanel);
        contactFieldsPanel.add(businessEmailAddressPanel);
        contactFieldsPanel.add(businessWebsiteURLPanel);
        contactFieldsPanel.add(makeContactPanel);

        JPanel contactPanel = new JPanel();
        contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        contactPanel.add(contactLabelsPanel);
        contactPanel.add(contactFieldsPanel);

        // Vertical stack: the business address panel, a 3-pixel strut, then the telephone, fax,
        // email, website and contact rows.
        Box businessBox = Box.createVerticalBox();
        businessBox.add(businessAddress);
        businessBox.add(Box.createVerticalStrut(3));
        businessBox.add(contactPanel);

        // Wraps the box in a left-aligned panel so the business tab keeps the box's natural size
        // at top left.
        JPanel businessPanel = new JPanel();
        businessPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        businessPanel.add(businessBox);
        businessPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
        return businessPanel;
    }

    /**
     * Same pattern as businessPanel for the home tab: buttons wired with the HOME selector, each
     * showing any exception in an error dialog, and a four-row label and field grid under the home
     * address panel.
     */
    private JPanel homePanel() {
        emailContactHome.setPreferredSize(new Dimension(70, 21));
        emailContactHome.setToolTipText("Email the contact");
        emailContactHome.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    emailContact(HOME);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        contactLetterHome.setPreferredSize(new Dimension(70, 21));
        contactLetterHome.setToolTipText("Write a letter to the contact");
        contactLetterHome.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    contactLetter(HOME);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        addressLabelHome.setPreferredSize(new Dimension(70, 21));
        addressLabelHome.setToolTipText("Create an address label for the contact");
        addressLabelHome.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    addressLabel(HOME);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel homePhoneNumberPanel = new JPanel();
        homePhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        homePhoneNumberPanel.add(homePhoneNumber);

        JPanel mobileNumberPanel = new JPanel();
        mobileNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mobileNumberPanel.add(mobileNumber);

        JPanel homeEmailAddressPanel = new JPanel();
        homeEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        homeEmailAddressPanel.add(homeEmailAddress);

        JPanel makeContactPanel = new JPanel();
        makeContactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        makeContactPanel.add(emailContactHome);
        makeContactPanel.add(new JLabel("  "));
        makeContactPanel.add(contactLetterHome);
        makeContactPanel.add(new JLabel("  "));
        makeContactPanel.add(addressLabelHome);

        // Four label rows matching the four field rows: telephone, mobile, email and the contact
        // buttons.
        JPanel contactLabelsPanel = new JPanel();
        contactLabelsPanel.setLayout(new GridLayout(4, 0, 0, 7));
        contactLabelsPanel.add(new JLabel("Telephone:        "));
        contactLabelsPanel.add(new JLabel("Mobile: "));
        contactLabelsPanel.add(new JLabel("Email: "));
        contactLabelsPanel.add(new JLabel("Contact: "));

        JPanel contactFieldsPanel = new JPanel();
        contactFieldsPanel.setLayout(new GridLayout(4, 0, 0, 3));
        contactFieldsPanel.add(homePhoneNumberPanel);
        contactFieldsPanel.add(mobileNumberPanel);
        contactFieldsPanel.add(homeEmailAddressPanel);
        contactFieldsPanel.add(makeContactPanel);

        JPanel contactPanel = new JPanel();
        contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        contactPanel.add(contactLabelsPanel);
        contactPanel.add(contactFieldsPanel);

        // Home address panel, a 3-pixel strut, then the home contact rows.
        Box homeBox = Box.createVerticalBox();
        homeBox.add(homeAddress);
        homeBox.add(Box.createVerticalStrut(3));
        homeBox.add(contactPanel);

        JPanel homePanel = new JPanel();
        homePanel.add(homeBox);
        homePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        homePanel.setBorder(new EmptyBorder(5, 5, 0, 0));
        return homePanel;
    }

    /**
     * Maps an ID to its name through the parallel lists; for example a NULL ContactTypeID read by
     * getInt comes in as 0, which is found at index 0 and gives the blank entry.
     */
    private String getContactTypeName(Integer contactTypeID) {
        String contactTypeName = null;
        // indexOf compares with Integer.equals, so a freshly boxed Integer matches the stored one
        // by value.
        int i = contactTypeIDs.indexOf(contactTypeID);
        contactTypeName = contactTypeNames.elementAt(i);
        return contactTypeName;
    }

    /**
     * Maps a selected name back to its ID by position in contactTypeNames; the blank name "" is at
     * index 0 and gives ID 0.
     */
    private int getContactTypeID(String contactTypeName) {
        Integer contactTypeID = null;
        int i = contactTypeNames.indexOf(contactTypeName);

        if (i >= 0) {
            contactTypeID = contactTypeIDs.elementAt(i);
        }

        return contactTypeID;
    }

    /**
     * Rebuilds the contact type combo and both parallel lists from tblContactType, sorted by name.
     * Clearing all three first and adding to all three in each step keeps their indexes in step,
     * so it can be called again to refresh the list.
     */
    private void getContactTypes() throws Exception {
        contactType.removeAllItems();
        contactTypeIDs.removeAllElements();
        contactTypeNames.removeAllElements();

        // The blank entry is added before the query runs, so even if the query fails the combo has
        // an index 0 that clear can select.
        contactType.addItem("");
        contactTypeIDs.addElement(new Integer(0));
        contactTypeNames.addElement("");

        String query = " select ID,"
                + "\t Name from"
                + "\t tblContactType order by Name";

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            while (resultSet.next()) {
                int contactTypeID = resultSet.getInt(1);
                String contactTypeName = resultSet.getString(2);

                // Names are trimmed before being stored so the same trimmed text is both shown and
                // looked up.
                if (contactTypeName != null) {
                    contactTypeName = contactTypeName.trim();
                }

                contactType.addItem(contactTypeName);
                contactTypeIDs.addElement(new Integer(contactTypeID));
                contactTypeNames.addElement(contactTypeName);
            }

            resultSet.close();
        } catch (SQLException ex) {
            // Every SQLException in this class is rewrapped in a plain Exception whose message
            // adds the SQL state and vendor code, in the form "message [state] Database error
            // code:n".
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Sized after the items are added so the preferred width fits the longest name; only the
        // height is forced to 20.
        contactType.setPreferredSize(new Dimension((int) contactType.getPreferredSize().getWidth(), 20));
    }

    /**
     * Same lookup as getContactTypeName over the activity lists; ID 0 from a NULL column gives the
     * blank entry.
     */
    private String getCompanyBusinessActivityName(Integer companyBusinessActivityID) {
        String companyBusinessActivityName = null;
        int i = companyBusinessActivityIDs.indexOf(companyBusinessActivityID);
        companyBusinessActivityName = companyBusinessActivityNames.elementAt(i);
        return companyBusinessActivityName;
    }

    /**
     * Maps the selected activity name to its ID by position; the blank name gives ID 0.
     */
    private int getCompanyBusinessActivityID(String companyBusinessActivityName) {
        Integer companyBusinessActivityID = null;
        int i = companyBusinessActivityNames.indexOf(companyBusinessActivityName);

        if (i >= 0) {
            companyBusinessActivityID = companyBusinessActivityIDs.elementAt(i);
        }

        return companyBusinessActivityID;
    }

    /**
     * Rebuilds the activity combo and its parallel lists from tblCompanyBusinessActivity, sorted
     * by name, with the same blank first entry and error wrapping as getContactTypes.
     */
    private void getCompanyBusinessActivities() throws Exception {
        companyBusinessActivity.removeAllItems();
        companyBusinessActivityIDs.removeAllElements();
        companyBusinessActivityNames.removeAllElements();

        companyBusinessActivity.addItem("");
        companyBusinessActivityIDs.addElement(new Integer(0));
        companyBusinessActivityNames.addElement("");

        String query = " select ID,"
                + "\t Name from"
                + "\t tblCompanyBusinessActivity order by Name";

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            while (resultSet.next()) {
                int companyBusinessActivityID = resultSet.getInt(1);
                String companyBusinessActivityName = resultSet.getString(2);

                if (companyBusinessActivityName != null) {
                    companyBusinessActivityName = companyBusinessActivityName.trim();
                }

                companyBusinessActivity.addItem(companyBusinessActivityName);
                companyBusinessActivityIDs.addElement(new Integer(companyBusinessActivityID));
                companyBusinessActivityNames.addElement(companyBusinessActivityName);
            }

            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Enforces a minimum width of 100 pixels: if the longest name only needs 80, the combo is
        // still 100 wide; if it needs 150, 150 is kept.
        int width = (int) companyBusinessActivity.getPreferredSize().getWidth();

        if (width < 100) {
            width = 100;
        }

        companyBusinessActivity.setPreferredSize(new Dimension(width, 20));
    }

    /**
     * Prepares a new email to the contact and opens EmailParameterDialog with defaults. It saves
     * pending edits first, so the dialog works with a stored contactID. It then reads the sending
     * mode from the tblParameters row with ID 1 and takes the sender either from the Outlook
     * connector's current user or from a tblEmailAccount row, whose SMTP server and login are
     * passed on only in the SMTP mode.
     */
    private void emailContact(byte homeOrBusiness) throws java.lang.Exception {
        //save any unsaved data
        Params.navigation.actionSave();

        //See if can send e-mails from Outlook/User account
        boolean useUserOutlookAccount = false;
        // Both modes start false and are only switched on by a column value of exactly "T".
        boolean useUserAccount = false;
        String emailName = "";
        String emailAddress = "";
        String smtpServer = "";
        String username = "";
        String password = "";
        String query = " select SendEmailsFromOutlook,"
                + "\t SendEmailsFromUserAccount from"
                + "\t tblParameters where"
                + "\t ID = 1";

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            // With a parameters row the two columns decide the mode; without one, the Outlook mode
            // is chosen.
            if (resultSet.next()) {
                String sendEmailsFromOutlook = resultSet.getString(1);
                String sendEmailsFromUserAccount = resultSet.getString(2);

                if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T")) {
                    useUserOutlookAccount = true;
                }

                if (sendEmailsFromUserAccount != null && sendEmailsFromUserAccount.equals("T")) {
                    useUserAccount = true;
                }
            } else {
                useUserOutlookAccount = true;
            }

            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        //If using Outlook account get name and address
        if (useUserOutlookAccount) {
            // The Outlook connection object is created on first use and kept in
            // Params.outlookApplication, so later calls reuse it.
            if (Params.outlookApplication == null) {
                Params.outlookApplication = new Outlook();
            }

            //Get user name
            emailName = Params.outlookApplication.getCurrentUser().getName();
            emailAddress = Params.outlookApplication.getCurrentUser().getName();
        } else {
            //Using SMTP server and user/SYSTEM e-mail details
            query = " select EmailName,"
                    + "\t     EmailAddress,"
                    + "\t     SMTPServer, "
                    + "\t     Username,"
                    + "\t     Password from "
                    + "  tblEmailAccount";

            //Set where condition
            if (useUserAccount) {
                // With per-user sending enabled the account row is the one for Params.userID;
                // otherwise the shared row whose UserID is 'SYSTEM' is used.
                query += " where     UserID = '" + Params.userID + "'";
            } else {
                query += " where    UserID = 'SYSTEM'";
            }

            try {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                // If no account row matches, the sender name, address, server and login all stay
                // empty strings; values from a row are trimmed and a NULL column stays null.
                if (resultSet.next()) {
                    emailName = resultSet.getString(1);
                    emailAddress = resultSet.getString(2);
                    smtpServer = resultSet.getString(3);
                    username = resultSet.getString(4);
                    password = resultSet.getString(5);

                    if (emailName != null) {
                        emailName = emailName.trim();
                    }

                    if (emailAddress != null) {
                        emailAddress = emailAddress.trim();
                    }

                    if (smtpServer != null) {
                        smtpServer = smtpServer.trim();
                    }

                    if (username != null) {
                        username = username.trim();
                    }

                    if (password != null) {
                        password = password.trim();
                    }
                }

                resultSet.close();
            } catch (SQLException ex) {
                // SMTP-mode query failures are reported with a "Error creating database connection
                // - " prefix in front of the usual message, state and code.
                throw new Exception("Error creating database connection - " + ex.getMessage() + " ["
                        + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        //Create default message
        String emailMessage = "";

        // A greeting is only prefilled when a salutation is chosen and a surname is present; for
        // example salutation "Dr" and surname "Example" give "Dear Dr Example", while a missing
        // surname leaves the message empty.
        if (salutation.getSelectedIndex() > 0 && !surname.getText().equals("")) {
            emailMessage = "Dear " + (String) salutation.getSelectedItem() + " " + surname.getText();
        }

        //Get the contact's e-mail address
        String emailTo = "";

        // The business choice uses only the first business email field; businessEmailAddress2 is
        // not put in the To list.
        if (homeOrBusiness == BUSINESS) {
            emailTo = businessEmailAddress.getText();
        }

        if (homeOrBusiness == HOME) {
            emailTo = homeEmailAddress.getText();
        }

        //Get the e-mail parameters
        EmailParameterDialog emailParameterDialog = new EmailParameterDialog(this, useUserOutlookAccount);
        // The dialog is built with this panel and the chosen mode, then given the contact ID,
        // sender, recipient and greeting before it is shown.
        emailParameterDialog.setContactID(contactID);
        emailParameterDialog.setFromName(emailName);
        emailParameterDialog.setFromList(emailAddress);
        emailParameterDialog.setToList(emailTo);
        emailParameterDialog.setMessage(emailMessage);

        // Server and login details are only passed in the SMTP mode; in the Outlook mode they are
        // not set at all.
        if (!useUserOutlookAccount) {
            emailParameterDialog.setSMTPServer(smtpServer);
            emailParameterDialog.setUsername(username);
            emailParameterDialog.setPassword(password);
        }

        emailParameterDialog.getParameters();
    }

    /**
     * Starts a letter to the contact at the chosen address. It saves pending edits, gathers the
     * address lines, builds an HTML opening with name, address, today's date and a greeting, and
     * hands it to LetterDialog.
     */
    private void contactLetter(byte homeOrBusiness) throws Exception {
        //save any unsaved data
        Params.navigation.actionSave();

        //get address details
        String line1 = "";
        String line2 = "";
        String line3 = "";
        String town = "";
        String county = "";
        String postcode = "";
        String country = "";

        // The selector picks which AddressDetails to read; each getter call on getAddress returns
        // the current address fields of that panel.
        if (homeOrBusiness == BUSINESS) {
            line1 = businessAddress.getAddress().getLine1();
            line2 = businessAddress.getAddress().getLine2();
            line3 = businessAddress.getAddress().getLine3();
            town = businessAddress.getAddress().getTown();
            county = businessAddress.getAddress().getCounty();
            postcode = businessAddress.getAddress().getPostcode();
            country = businessAddress.getAddress().getCountry();
        }

        if (homeOrBusiness == HOME) {
            line1 = homeAddress.getAddress().getLine1();
            line2 = homeAddress.getAddress().getLine2();
            line3 = homeAddress.getAddress().getLine3();
            town = homeAddress.getAddress().getTown();
            county = homeAddress.getAddress().getCounty();
            postcode = homeAddress.getAddress().getPostcode();
            country = homeAddress.getAddress().getCountry();
        }

        // Every part but the first that is not null gets an HTML line break in front, so
        // Params.formatAddress can join them; for example line1 "1 High St" and town "Town", with
        // the rest null, become "1 High St" and "<br>Town". Null parts stay null and are passed on
        // as null.
        if (line1 != null) {
            line1 = line1.trim();
        }

        if (line2 != null) {
            line2 = "<br>" + line2.trim();
        }

        if (line3 != null) {
            line3 = "<br>" + line3.trim();
        }

        if (town != null) {
            town = "<br>" + town.trim();
        }

        if (county != null) {
            county = "<br>" + county.trim();
        }

        if (postcode != null) {
            postcode = "<br>" + postcode.trim();
        }

        if (country != null) {
            country = "<br>" + country.trim();
        }

        //get contact's name
        String contactName = Params.formatName(
                (String) salutation.getSelectedItem(), forenames.getText(), surname.getText());

        //format the address
        String contactAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);

        // For a business letter a non-empty company name becomes the first address line, above the
        // formatted address.
        if (homeOrBusiness == BUSINESS && !companyOrganisationName.getText().equals("")) {
            contactAddress = companyOrganisationName.getText() + "<br>" + contactAddress;
        }

        //make today's date the default date for the letter
        String today = "";
        // The pattern gives the full weekday name, a two-digit day, the full month name and a
        // four-digit year, taken from Params.getCurrentDate.
        SimpleDateFormat todayFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
        today = todayFormat.format(Params.getCurrentDate().getTime());

        //make default letter text
        String letterText = "<p>" + contactName + "<br>" + contactAddress + "</p><p>" + today + "</p>"
                + "<p>Dear " + (String) salutation.getSelectedItem() + " " + surname.getText() + "</p><p></p>";

        //create letter
        LetterDialog letter = new LetterDialog(this);
        // The letter dialog receives the contact ID so the letter can be tied to this contact,
        // then the prefilled HTML text, and createLetter starts it.
        letter.setContactID(contactID);
        letter.setMessage(letterText);
        letter.createLetter();
    }

    /**
     * Builds an address label for the chosen address and opens AddressLabel with it. It follows
     * the same steps as contactLetter, but separates lines with newline characters instead of HTML
     * breaks and adds no date or greeting.
     */
    private void addressLabel(byte homeOrBusiness) throws Exception {
        //save any unsaved data
        Params.navigation.actionSave();

        //get address details
        String line1 = "";
        String line2 = "";
        String line3 = "";
        String town = "";
        String county = "";
        String postcode = "";
        String country = "";

        if (homeOrBusiness == BUSINESS) {
            line1 = businessAddress.getAddress().getLine1();
            line2 = businessAddress.getAddress().getLine2();
            line3 = businessAddress.getAddress().getLine3();
            town = businessAddress.getAddress().getTown();
            county = businessAddress.getAddress().getCounty();
            postcode = businessAddress.getAddress().getPostcode();
            country = businessAddress.getAddress().getCountry();
        }

        if (homeOrBusiness == HOME) {
            line1 = homeAddress.getAddress().getLine1();
            line2 = homeAddress.getAddress().getLine2();
            line3 = homeAddress.getAddress().getLine3();
            town = homeAddress.getAddress().getTown();
            county = homeAddress.getAddress().getCounty();
            postcode = homeAddress.getAddress().getPostcode();
            country = homeAddress.getAddress().getCountry();
        }

        if (line1 != null) {
            line1 = line1.trim();
        }

        // Each part after the first that is not null gets a leading newline; for example town
        // "Town" becomes "\nTown", so the formatted address prints one part per line.
        if (line2 != null) {
            line2 = "\n" + line2.trim();
        }

        if (line3 != null) {
            line3 = "\n" + line3.trim();
        }

        if (town != null) {
            town = "\n" + town.trim();
        }

        if (county != null) {
            county = "\n" + county.trim();
        }

        if (postcode != null) {
            postcode = "\n" + postcode.trim();
        }

        if (country != null) {
            country = "\n" + country.trim();
        }

        //get contact name
        String contactName = Params.formatName(
                (String) salutation.getSelectedItem(), forenames.getText(), surname.getText());

        //format the address
        String contactAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);

        // For the business label a non-empty company name goes on its own line above the address.
        if (homeOrBusiness == BUSINESS && !companyOrganisationName.getText().equals("")) {
            contactAddress = companyOrganisationName.getText() + "\n" + contactAddress;
        }

        // The label text is the formatted name, a newline, then the address; the AddressLabel is
        // given this panel and parentFrame.
        new AddressLabel(contactName + "\n" + contactAddress, this, parentFrame);
    }

    /**
     * Sends an email described by SendEmailParameters and then reports it to the parent. A null
     * argument returns at once without sending. The text fields are turned from null into empty
     * strings, one of four SendEmail calls is chosen by the Outlook flag and by whether
     * attachments exist, and contactEmailSent passes the details on. If sending throws, the parent
     * is not told and no confirmation appears.
     */
    public void sendEmail(SendEmailParameters parameters) throws Exception {
        if (parameters == null) {
            return;
        }

        // These starting values are all replaced by the getters below; only the null checks that
        // follow give them defaults.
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

        // Only these seven text values get empty-string defaults; the attachments, standard letter
        // name, Outlook account, server and login are passed on as returned, nulls included.
        if (emailFromName == null) {
            emailFromName = "";
        }

        if (emailFromList == null) {
            emailFromList = "";
        }

        if (emailToList == null) {
            emailToList = "";
        }

        if (emailCCList == null) {
            emailCCList = "";
        }

        if (emailBCCList == null) {
            emailBCCList = "";
        }

        if (emailSubject == null) {
            emailSubject = "";
        }

        if (emailMessage == null) {
            emailMessage = "";
        }

        //send the e-mail
        if (useUserOutlookAccount) {
            // In the Outlook mode the Outlook account from the parameters chooses the sending
            // account; the variant with attachments is used only when the list is non-null and not
            // empty.
            if (emailAttachments != null && !emailAttachments.isEmpty()) {
                SendEmail.sendOutlookMsg(
                        emailToList,
                        emailCCList,
                        emailBCCList,
                        emailSubject,
                        emailMessage,
                        emailAttachments,
                        importanceType,
                        outlookAccount);
            } else {
                SendEmail.sendOutlookMsg(
                        emailToList,
                        emailCCList,
                        emailBCCList,
                        emailSubject,
                        emailMessage,
                        importanceType,
                        outlookAccount);
            }
        } else {
            // In the SMTP mode the server and login from the parameters are used along with the
            // sender address and name; as above, an empty attachment list takes the variant
            // without attachments.
            if (emailAttachments != null && !emailAttachments.isEmpty()) {
                SendEmail.sendMsg(
                        smtpServer,
                        username,
                        password,
                        emailToList,
                        emailCCList,
                        emailBCCList,
                        emailFromList,
                        emailFromName,
                        emailSubject,
                        emailMessage,
                        emailAttachments,
                        importanceType);
            } else {
                SendEmail.sendMsg(
                        smtpServer,
                        username,
                        password,
                        emailToList,
                        emailCCList,
                        emailBCCList,
                        emailFromList,
                        emailFromName,
                        emailSubject,
                        emailMessage,
                        importanceType);
            }
        }

        //pass the email details on to the parent
        contactEmailSent(
                emailToList,
                emailCCList,
                emailBCCList,
                emailFromList,
                emailSubject,
                emailMessage,
                emailAttachments,
                importanceType,
                standardLetterName);
        // The confirmation shows only after both the send and the parent callback have returned
        // without an exception.
        JOptionPane.showMessageDialog(parentFrame, "The email has been sent", "Email", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Forwards the e-mail details to the parent's contactEmailSent method
     *
     * @param emailToList      addresses the e-mail was sent to
     * @param emailCCList      addresses the e-mail was copied to
     * @param emailBCCList     addresses the e-mail was blind copied to
     * @param emailFromList    address the e-mail was sent from
     * @param emailSubject     subject of the e-mail
     * @param emailMessage     the body text of the e-mail
     * @param emailAttachments attached files
     * @param importanceType   email importance type
     * @param standardLetterName the standard letter that was used to generate the e-mail
     */
    public void contactEmailSent(
            String emailToList,
            String emailCCList,
            String emailBCCList,
            String emailFromList,
            String emailSubject,
            String emailMessage,
            Vector emailAttachments,
            int importanceType,
            String standardLetterName) throws Exception {
        // Calls parent.contactEmailSent by reflection, so this panel can report to any parent
        // class that declares the method. The parent's method must be public and take exactly
        // Long, six Strings, Vector, Integer and String in this order, because getMethod matches
        // the declared parameter types and does not convert primitives.
        try {
            // The order of this type array must match the arguments array below and the parent's
            // declared parameter list.
            Class[] parameterTypes = {
                Long.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Vector.class,
                Integer.class,
                String.class
            };
            // contactID and importanceType are boxed to match the Long and Integer parameter types
            // the lookup asked for.
            Object[] arguments = {
                new Long(contactID),
                emailToList,
                emailCCList,
                emailBCCList,
                emailFromList,
                emailSubject,
                emailMessage,
                emailAttachments,
                new Integer(importanceType),
                standardLetterName
            };
            // getMethod only finds public methods, including inherited ones, with exactly these
            // parameter types.
            java.lang.reflect.Method contactEmailSentMethod = parent.getClass().getMethod("contactEmailSent", parameterTypes);
            contactEmailSentMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            // A parent without a matching method produces this message, which the button handlers
            // show in an error dialog.
            throw new Exception("No contactEmailSent method found");
        } catch (IllegalAccessException e) {
            throw new Exception("The contactEmailSent method could not be accessed");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Exceptions thrown inside the parent's method arrive wrapped in
            // InvocationTargetException; the cause is rethrown so the caller sees the parent's own
            // message.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Called when a letter has been created for the contact
     *
     * @param standardLetterName name of the letter template
     * @param letterText text of the letter
     * @param wordFile file containing the letter
     */
    public void letterCreated(String standardLetterName, String letterText, File wordFile) throws Exception {
        // Public entry point for letter completion that passes the details on to the parent
        // through contactLetterCreated.
        contactLetterCreated(standardLetterName, letterText, wordFile);
    }

    /**
     * Forward the letter details to the parent's contactLetterCreated method
     */
    private void contactLetterCreated(String standardLetterName, String letterText, File wordFile)
            throws Exception {
        // Same reflective call as contactEmailSent, for a parent method taking Long, two Strings
        // and File in that order, with contactID boxed as the first argument.
        try {
            Class[] parameterTypes = {Long.class, String.class, String.class, File.class};
            Object[] arguments = {new Long(contactID), standardLetterName, letterText, wordFile};
            java.lang.reflect.Method contactLetterCreatedMethod = parent.getClass().getMethod("contactLetterCreated", parameterTypes);
            contactLetterCreatedMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw new Exception("No contactLetterCreated method found");
        } catch (IllegalAccessException e) {
            throw new Exception("The contactLetterCreated method could not be accessed");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The parent's own exception is rethrown unwrapped, as in contactEmailSent.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Checks the fields save requires before any database work. An empty surname moves focus to
     * the surname field and throws "Enter a surname", and save passes that on without writing
     * anything.
     */
    public void checkMand() throws Exception {
        if (surname.getText().equals("")) {
            surname.requestFocus();
            throw new Exception("Enter a surname");
        }

        Address address = businessAddress.getAddress();

        if (address.getLine1() == null
                && address.getLine2() == null
                && address.getLine3() == null
                && address.getTown() == null
                && address.getCounty() == null
                && address.getPostcode() == null
                && address.getCountry() == null) {
        }
    }

    /**
     * Prepares the panel for use: date format first, then the child panels, then the lookup lists,
     * then clear. The lookups must come before clear because clear selects index 0 of both combos,
     * which needs at least the blank entry to exist.
     */
    public void init() {
        enquiryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        businessAddress.init();
        homeAddress.init();
        contactProducts.init();
        contactHistory.init();

        // A lookup failure is shown in a dialog rather than thrown, and clear still runs because
        // each lookup method adds its blank entry before querying.
        try {
            getContactTypes();
            getCompanyBusinessActivities();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        clear();
        contactType.requestFocus();
    }

    /**
     * Resets the form to a new, unsaved contact. The contact and address IDs go back to 0 so the
     * next save inserts, every widget and child panel is blanked, and foundContact is cleared so
     * modified compares with blank defaults.
     */
    public void clear() {
        contactID = 0;
        contactType.setSelectedIndex(0);
        salutation.setSelectedItem("");
        forenames.setText("");
        surname.setText("");
        companyOrganisationName.setText("");
        department.setText("");
        jobTitle.setText("");
        companyBusinessActivity.setSelectedIndex(0);

        // Any exception from blanking the date is ignored so the rest of the reset still runs.
        try {
            enquiryDate.setDate("");
        } catch (Exception e) {
        }

        status.setSelectedIndex(0);
        businessAddressID = 0;
        businessAddress.clear();
        businessPhoneNumber.setText("");
        businessPhoneNumber2.setText("");
        businessFaxNumber.setText("");
        businessEmailAddress.setText("");
        businessEmailAddress2.setText("");
        businessWebsiteURL.setText("");
        homeAddressID = 0;
        homeAddress.clear();
        homePhoneNumber.setText("");
        mobileNumber.setText("");
        homeEmailAddress.setText("");
        keywords.setText("");
        notes.setText("");
        contactProducts.clear();
        contactHistory.clear();
        // The history panel's list of this contact's email addresses is emptied along with its
        // rows.
        contactHistory.setContactEmailAddresses("");
        foundContact = false;
        contactType.requestFocus();
    }

    /**
     * Overload taking a display name as well; it only forwards the ID to showContact(Long).
     */
    public void showContact(Long contactID, String contactName) {
        showContact(contactID);
    }

    /**
     * Loads the given contact and shows any failure in an error dialog instead of throwing, for
     * callers that cannot handle exceptions.
     */
    public void showContact(Long contactID) {
        this.contactID = contactID;

        try {
            find();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sets the contact ID and then loads it with find().
     */
    public void find(long contactID) throws Exception {
        this.contactID = contactID;
        find();
    }

    /**
     * Loads the contact with the current contactID into the widgets and child panels. foundContact
     * is reset first and only set when the row exists; with no row the widgets keep their previous
     * contents and the children are not reloaded. Text values are trimmed after loading, combos
     * are selected by name through the lookup lists, and the history panel is given the contact's
     * email addresses.
     */
    public void find() throws Exception {
        foundContact = false;
        String query = " select ContactTypeID,"
                + "\t Salutation,"
                + "\t Forenames,"
                + "\t Surname,"
                + "\t JobTitle,"
                + "\t CompanyOrganisationName,"
                + "\t Department,"
                + "\t BusinessAddressID,"
                + "\t BusinessPhoneNumber,"
                + "\t BusinessPhoneNumber2,"
                + "\t BusinessFaxNumber,"
                + "\t BusinessEmailAddress,"
                + "\t BusinessEmailAddress2,"
                + "\t BusinessWebsiteURL,"
                + "\t HomeAddressID,"
                + "\t HomePhoneNumber,"
                + "\t MobileNumber,"
                + "\t HomeEmailAddress,"
                + "\t CompanyBusinessActivityID,"
                + "        EnquiryDate,"
                + "        ContactStatus,"
                + "\t ContactKeywords,"
                + "\t ContactNotes from"
                + "\t tblContact where"
                + "\t ID = " + contactID;

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            if (resultSet.next()) {
                // The type and activity IDs and the status are held in locals and applied to the
                // combos after all text fields are filled.
                int contactTypeID = resultSet.getInt(1);
                salutation.setSelectedItem(resultSet.getString(2));
                forenames.setText(resultSet.getString(3));
                surname.setText(resultSet.getString(4));
                jobTitle.setText(resultSet.getString(5));
                companyOrganisationName.setText(resultSet.getString(6));
                department.setText(resultSet.getString(7));
                businessAddressID = resultSet.getLong(8);
                businessPhoneNumber.setText(resultSet.getString(9));
                businessPhoneNumber2.setText(resultSet.getString(10));
                businessFaxNumber.setText(resultSet.getString(11));
                businessEmailAddress.setText(resultSet.getString(12));
                businessEmailAddress2.setText(resultSet.getString(13));
                businessWebsiteURL.setText(resultSet.getString(14));
                homeAddressID = resultSet.getLong(15);
                homePhoneNumber.setText(resultSet.getString(16));
                mobileNumber.setText(resultSet.getString(17));
                homeEmailAddress.setText(resultSet.getString(18));

                // getInt returns 0 for a NULL column, which maps to the blank activity entry.
                int companyBusinessActivityID = resultSet.getInt(19);
                // getDate returns null for a NULL column; what the date field shows then is up to
                // DateField.setDate.
                enquiryDate.setDate(resultSet.getDate(20));

                // This local shadows the status combo field, which is why the combo is reached
                // through this.status below.
                int status = resultSet.getInt(21);

                keywords.setText(resultSet.getString(22));
                notes.setText(resultSet.getString(23));

                // Trimming here matches modified, which trims both the stored values and the
                // widget text, so padding in a column does not show up as an edit.
                if (!forenames.getText().equals("")) {
                    forenames.setText(forenames.getText().trim());
                }

                if (!surname.getText().equals("")) {
                    surname.setText(surname.getText().trim());
                }

                if (!jobTitle.getText().equals("")) {
                    jobTitle.setText(jobTitle.getText().trim());
                }

                if (!companyOrganisationName.getText().equals("")) {
                    companyOrganisationName.setText(companyOrganisationName.getText().trim());
                }

                if (!department.getText().equals("")) {
                    department.setText(department.getText().trim());
                }

                if (!businessPhoneNumber.getText().equals("")) {
                    businessPhoneNumber.setText(businessPhoneNumber.getText().trim());
                }

                if (!businessPhoneNumber2.getText().equals("")) {
                    businessPhoneNumber2.setText(businessPhoneNumber2.getText().trim());
                }

                if (!businessFaxNumber.getText().equals("")) {
                    businessFaxNumber.setText(businessFaxNumber.getText().trim());
                }

                if (!businessEmailAddress.getText().equals("")) {
                    businessEmailAddress.setText(businessEmailAddress.getText().trim());
                }

                if (!businessEmailAddress2.getText().equals("")) {
                    businessEmailAddress2.setText(businessEmailAddress2.getText().trim());
                }

                if (!businessWebsiteURL.getText().equals("")) {
                    businessWebsiteURL.setText(businessWebsiteURL.getText().trim());
                }

                if (!homePhoneNumber.getText().equals("")) {
                    homePhoneNumber.setText(homePhoneNumber.getText().trim());
                }

                if (!mobileNumber.getText().equals("")) {
                    mobileNumber.setText(mobileNumber.getText().trim());
                }

                if (!homeEmailAddress.getText().equals("")) {
                    homeEmailAddress.setText(homeEmailAddress.getText().trim());
                }

                if (!keywords.getText().equals("")) {
                    keywords.setText(keywords.getText().trim());
                }

                if (!notes.getText().equals("")) {
                    notes.setText(notes.getText().trim());
                }

                // The stored IDs are turned back into names because the combos hold names; for
                // example ID 0 selects the blank entry.
                contactType.setSelectedItem(getContactTypeName(new Integer(contactTypeID)));
                companyBusinessActivity.setSelectedItem(getCompanyBusinessActivityName(new Integer(companyBusinessActivityID)));
                // The stored status number is used directly as the combo index.
                this.status.setSelectedIndex(status);

                foundContact = true;
            }

            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Addresses, products and history are only loaded when the contact row exists, using the
        // address IDs just read; any exception from them is passed on unchanged.
        if (foundContact) {
            try {
                businessAddress.find(businessAddressID);
                homeAddress.find(homeAddressID);
                contactProducts.find(contactID);
                contactHistory.find(contactID);

                //Make a list of the contact's e-mail addresses for the contact history
                String contactEmailAddresses = "";

                // Joins the non-blank addresses with ";" and no separator for blanks; for example
                // first business "A", second business empty and home "C" give "A;C".
                if (!businessEmailAddress.getText().equals("")) {
                    contactEmailAddresses = businessEmailAddress.getText();
                }

                if (!businessEmailAddress2.getText().equals("")) {
                    if (!contactEmailAddresses.equals("")) {
                        contactEmailAddresses += ";";
                    }

                    contactEmailAddresses += businessEmailAddress2.getText();
                }

                if (!homeEmailAddress.getText().equals("")) {
                    if (!contactEmailAddresses.equals("")) {
                        contactEmailAddresses += ";";
                    }

                    contactEmailAddresses += homeEmailAddress.getText();
                }

                contactHistory.setContactEmailAddresses(contactEmailAddresses);
            } catch (Exception ex) {
                throw ex;
            }
        }

        contactType.requestFocus();
    }

    /**
     * Writes the contact and returns its ID. checkMand runs first; a row lookup by contactID
     * decides insert or update. Each text field becomes a quoted literal or the word null, the two
     * addresses are saved first so their IDs can go into the contact row, and a new ID is
     * generated only for an insert. The products and history panels are saved last, with the final
     * contactID.
     */
    public long save() throws Exception {
        boolean insert = true;

        try {
            checkMand();
        } catch (Exception me) {
            throw me;
        }

        // Only the existence of a row matters here; any row returned means update, none means
        // insert.
        String select = "select 0 from tblContact where ID = " + contactID;

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(select);

            if (resultSet.next()) {
                insert = false;
            }

            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The combo selections are stored as IDs looked up by name, and the status as its index.
        int contactTypeID = getContactTypeID((String) contactType.getSelectedItem());
        // These locals shadow the widget fields with the same names; the widgets are reached
        // through this below, and the locals hold SQL literal text.
        String salutation = null;
        String forenames = null;
        String surname = null;
        String jobTitle = null;
        String companyOrganisationName = null;
        String department = null;
        int companyBusinessActivityID = getCompanyBusinessActivityID((String) companyBusinessActivity.getSelectedItem());
        int status = this.status.getSelectedIndex();
        long businessAddressID = 0;
        String businessPhoneNumber = null;
        String businessPhoneNumber2 = null;
        String businessFaxNumber = null;
        String businessEmailAddress = null;
        String businessEmailAddress2 = null;
        String businessWebsiteURL = null;
        long homeAddressID = 0;
        String homePhoneNumber = null;
        String mobileNumber = null;
        String homeEmailAddress = null;
        String keywords = null;
        String notes = null;

        // Index 0 or an empty item leaves salutation null, which the statement writes as SQL NULL.
        if (this.salutation.getSelectedIndex() > 0 && !((String) this.salutation.getSelectedItem()).equals("")) {
            // Each non-empty value is passed through StringManager.SQLStringFormat and wrapped in
            // single quotes; empty fields stay null, so the statement gets the bare word null for
            // them.
            salutation = "'" + StringManager.SQLStringFormat((String) this.salutation.getSelectedItem()) + "'";
        }

        if (!this.forenames.getText().equals("")) {
            forenames = "'" + StringManager.SQLStringFormat(this.forenames.getText()) + "'";
        }

        if (!this.surname.getText().equals("")) {
            surname = "'" + StringManager.SQLStringFormat(this.surname.getText()) + "'";
        }

        if (!this.jobTitle.getText().equals("")) {
            jobTitle = "'" + StringManager.SQLStringFormat(this.jobTitle.getText()) + "'";
        }

        if (!this.companyOrganisationName.getText().equals("")) {
            companyOrganisationName = "'" + StringManager.SQLStringFormat(this.companyOrganisationName.getText()) + "'";
        }

        if (!this.department.getText().equals("")) {
            department = "'" + StringManager.SQLStringFormat(this.department.getText()) + "'";
        }

        if (!this.businessPhoneNumber.getText().equals("")) {
            businessPhoneNumber = "'" + StringManager.SQLStringFormat(this.businessPhoneNumber.getText()) + "'";
        }

        if (!this.businessPhoneNumber2.getText().equals("")) {
            businessPhoneNumber2 = "'" + StringManager.SQLStringFormat(this.businessPhoneNumber2.getText()) + "'";
        }

        if (!this.businessFaxNumber.getText().equals("")) {
            businessFaxNumber = "'" + StringManager.SQLStringFormat(this.businessFaxNumber.getText()) + "'";
        }

        if (!this.businessEmailAddress.getText().equals("")) {
            businessEmailAddress = "'" + StringManager.SQLStringFormat(this.businessEmailAddress.getText()) + "'";
        }

        if (!this.businessEmailAddress2.getText().equals("")) {
            businessEmailAddress2 = "'" + StringManager.SQLStringFormat(this.businessEmailAddress2.getText()) + "'";
        }

        if (!this.businessWebsiteURL.getText().equals("")) {
            businessWebsiteURL = "'" + StringManager.SQLStringFormat(this.businessWebsiteURL.getText()) + "'";
        }

        if (!this.homePhoneNumber.getText().equals("")) {
            homePhoneNumber = "'" + StringManager.SQLStringFormat(this.homePhoneNumber.getText()) + "'";
        }

        if (!this.mobileNumber.getText().equals("")) {
            mobileNumber = "'" + StringManager.SQLStringFormat(this.mobileNumber.getText()) + "'";
        }

        if (!this.homeEmailAddress.getText().equals("")) {
            homeEmailAddress = "'" + StringManager.SQLStringFormat(this.homeEmailAddress.getText()) + "'";
        }

        if (!this.keywords.getText().equals("")) {
            keywords = "'" + StringManager.SQLStringFormat(this.keywords.getText()) + "'";
        }

        if (!this.notes.getText().equals("")) {
            notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) + "'";
        }

        String saveStatement = "";

        try {
            // Both address panels save first and return their row IDs, which are written into the
            // contact row; an address failure stops the save before the contact row is touched.
            businessAddressID = businessAddress.save();
            homeAddressID = homeAddress.save();
        } catch (Exception ex) {
            throw ex;
        }

        if (insert) {
            try {
                // A new ID from IDGenerator replaces contactID only on insert; it becomes the ID
                // saved to the products and history panels below.
                contactID = IDGenerator.getID("tblContact", "ID");
            } catch (Exception ex) {
                throw ex;
            }

            // Column list and value list must stay in the same order; the date literal comes from
            // enquiryDate.getDBDate.
            saveStatement = " insert into tblContact"
                    + "\t(ID,"
                    + "\t ContactTypeID,"
                    + "\t Salutation,"
                    + "\t Forenames,"
                    + "\t Surname,"
                    + "\t JobTitle,"
                    + "\t CompanyOrganisationName,"
                    + "\t Department,"
                    + "\t BusinessAddressID,"
                    + "\t BusinessPhoneNumber,"
                    + "\t BusinessPhoneNumber2,"
                    + "\t BusinessFaxNumber,"
                    + "\t BusinessEmailAddress,"
                    + "\t BusinessEmailAddress2,"
                    + "\t BusinessWebsiteURL,"
                    + "\t HomeAddressID,"
                    + "\t HomePhoneNumber,"
                    + "\t MobileNumber,"
                    + "\t HomeEmailAddress,"
                    + "\t CompanyBusinessActivityID,"
                    + "    EnquiryDate,"
                    + "    ContactStatus,"
                    + "\t ContactKeywords,"
                    + "\t ContactNotes) values ("
                    + contactID
                    + "," + contactTypeID
                    + "," + salutation
                    + "," + forenames
                    + "," + surname
                    + "," + jobTitle
                    + "," + companyOrganisationName
                    + "," + department
                    + "," + businessAddressID
                    + "," + businessPhoneNumber
                    + "," + businessPhoneNumber2
                    + "," + businessFaxNumber
                    + "," + businessEmailAddress
                    + "," + businessEmailAddress2
                    + "," + businessWebsiteURL
                    + "," + homeAddressID
                    + "," + homePhoneNumber
                    + "," + mobileNumber
                    + "," + homeEmailAddress
                    + "," + companyBusinessActivityID
                    + "," + enquiryDate.getDBDate()
                    + "," + status
                    + "," + keywords
                    + "," + notes + ")";
        } else {
            // Update of every column of the existing row, with the same literals as the insert,
            // keyed by contactID.
            saveStatement = " update tblContact set "
                    + "   ContactTypeID = " + contactTypeID
                    + ",\t     Salutation = " + salutation
                    + ",\t     Forenames = " + forenames
                    + ",\t     Surname = " + surname
                    + ",\t     JobTitle = " + jobTitle
                    + ",\t     CompanyOrganisationName = " + companyOrganisationName
                    + ",\t     Department = " + department
                    + ",\t     BusinessAddressID = " + businessAddressID
                    + ",\t     BusinessPhoneNumber = " + businessPhoneNumber
                    + ",\t     BusinessPhoneNumber2 = " + businessPhoneNumber2
                    + ",\t     BusinessFaxNumber = " + businessFaxNumber
                    + ",\t     BusinessEmailAddress = " + businessEmailAddress
                    + ",\t     BusinessEmailAddress2 = " + businessEmailAddress2
                    + ",\t     BusinessWebsiteURL = " + businessWebsiteURL
                    + ",\t     HomeAddressID = " + homeAddressID
                    + ",\t     HomePhoneNumber = " + homePhoneNumber
                    + ",\t     MobileNumber = " + mobileNumber
                    + ",\t     HomeEmailAddress = " + homeEmailAddress
                    + ",\t     CompanyBusinessActivityID = " + companyBusinessActivityID
                    + ",        EnquiryDate = " + enquiryDate.getDBDate()
                    + ",        ContactStatus = " + status
                    + ",\t     ContactKeywords = " + keywords
                    + ",\t     ContactNotes = " + notes
                    + " where "
                    + " ID = " + contactID;
        }

        try {
            // The contact row is written before products and history because they are saved
            // against contactID.
            Params.db_statement.executeUpdate(saveStatement);
            contactProducts.save(contactID);
            contactHistory.save(contactID);

            // Rebuilds the history panel's email list from the saved fields, joined with ";" as in
            // find.
            String contactEmailAddresses = "";

            if (!this.businessEmailAddress.getText().equals("")) {
                contactEmailAddresses = this.businessEmailAddress.getText();
            }

            if (!this.businessEmailAddress2.getText().equals("")) {
                if (!contactEmailAddresses.equals("")) {
                    contactEmailAddresses += ";";
                }

                contactEmailAddresses += this.businessEmailAddress2.getText();
            }

            if (!this.homeEmailAddress.getText().equals("")) {
                if (!contactEmailAddresses.equals("")) {
                    contactEmailAddresses += ";";
                }

                contactEmailAddresses += this.homeEmailAddress.getText();
            }

            contactHistory.setContactEmailAddresses(contactEmailAddresses);
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            throw ex;
        }

        // After a save the record counts as stored, so a later modified call compares against this
        // row.
        foundContact = true;
        return contactID;
    }

    /**
     * Reports whether the form differs from what is stored. For a found contact it reads the row
     * again, trims the text columns and turns nulls into empty strings; for a new contact it
     * compares with blanks, 0 IDs, an empty date and status 0. It then checks every field and asks
     * all four child panels, since the checks do not stop at the first difference. Any exception
     * while reading the row makes it return false.
     */
    public boolean modified() {
        boolean modifiedFlag = false;
        int contactTypeID = 0;
        String salutation = "";
        String forenames = "";
        String surname = "";
        String jobTitle = "";
        String companyOrganisationName = "";
        String department = "";
        String businessPhoneNumber = "";
        String businessPhoneNumber2 = "";
        String businessFaxNumber = "";
        String businessEmailAddress = "";
        String businessEmailAddress2 = "";
        String businessWebsiteURL = "";
        String homePhoneNumber = "";
        String mobileNumber = "";
        String homeEmailAddress = "";
        int companyBusinessActivityID = 0;
        // A separate date field set to the same display format turns the stored date into the same
        // text the on-screen date field shows, so the two can be compared as strings.
        LightDateField enquiryDate = new LightDateField();
        int status = 0;
        String keywords = "";
        String notes = "";

        enquiryDate.setDisplayFormat(
                Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        // With no stored record the defaults above stand in for it, so any non-blank field,
        // selection or date counts as a change.
        if (foundContact) {
            String query = " select ContactTypeID,"
                    + "\t     Salutation,"
                    + "\t     Forenames,"
                    + "\t     Surname,"
                    + "\t     JobTitle,"
                    + "\t     CompanyOrganisationName,"
                    + "\t     Department,"
                    + "\t     BusinessPhoneNumber,"
                    + "\t     BusinessPhoneNumber2,"
                    + "\t     BusinessFaxNumber,"
                    + "\t     BusinessEmailAddress,"
                    + "\t     BusinessEmailAddress2,"
                    + "\t     BusinessWebsiteURL,"
                    + "\t     HomePhoneNumber,"
                    + "\t     MobileNumber,"
                    + "\t     HomeEmailAddress,"
                    + "\t     CompanyBusinessActivityID,"
                    + "        EnquiryDate,"
                    + "        ContactStatus,"
                    + "\t     ContactKeywords,"
                    + "\t     ContactNotes from "
                    + "  tblContact where"
                    + "  ID = " + contactID;

            try {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                // If the row has gone, the defaults stay and the form is compared with blanks.
                if (resultSet.next()) {
                    contactTypeID = resultSet.getInt(1);
                    salutation = resultSet.getString(2);
                    forenames = resultSet.getString(3);
                    surname = resultSet.getString(4);
                    jobTitle = resultSet.getString(5);
                    companyOrganisationName = resultSet.getString(6);
                    department = resultSet.getString(7);
                    businessPhoneNumber = resultSet.getString(8);
                    businessPhoneNumber2 = resultSet.getString(9);
                    businessFaxNumber = resultSet.getString(10);
                    businessEmailAddress = resultSet.getString(11);
                    businessEmailAddress2 = resultSet.getString(12);
                    businessWebsiteURL = resultSet.getString(13);
                    homePhoneNumber = resultSet.getString(14);
                    mobileNumber = resultSet.getString(15);
                    homeEmailAddress = resultSet.getString(16);
                    companyBusinessActivityID = resultSet.getInt(17);
                    enquiryDate.setDate(resultSet.getDate(18));
                    status = resultSet.getInt(19);
                    keywords = resultSet.getString(20);
                    notes = resultSet.getString(21);

                    // Stored text is trimmed and nulls become empty strings, and the widget text
                    // is trimmed in the comparisons below, so a NULL column and an empty field
                    // compare equal.
                    if (salutation != null) {
                        salutation = salutation.trim();
                    } else {
                        salutation = "";
                    }

                    if (forenames != null) {
                        forenames = forenames.trim();
                    } else {
                        forenames = "";
                    }

                    if (surname != null) {
                        surname = surname.trim();
                    } else {
                        surname = "";
                    }

                    if (jobTitle != null) {
                        jobTitle = jobTitle.trim();
                    } else {
                        jobTitle = "";
                    }

                    if (companyOrganisationName != null) {
                        companyOrganisationName = companyOrganisationName.trim();
                    } else {
                        companyOrganisationName = "";
                    }

                    if (department != null) {
                        department = department.trim();
                    } else {
                        department = "";
                    }

                    if (businessPhoneNumber != null) {
                        businessPhoneNumber = businessPhoneNumber.trim();
                    } else {
                        businessPhoneNumber = "";
                    }

                    if (businessPhoneNumber2 != null) {
                        businessPhoneNumber2 = businessPhoneNumber2.trim();
                    } else {
                        businessPhoneNumber2 = "";
                    }

                    if (businessFaxNumber != null) {
                        businessFaxNumber = businessFaxNumber.trim();
                    } else {
                        businessFaxNumber = "";
                    }

                    if (businessEmailAddress != null) {
                        businessEmailAddress = businessEmailAddress.trim();
                    } else {
                        businessEmailAddress = "";
                    }

                    if (businessEmailAddress2 != null) {
                        businessEmailAddress2 = businessEmailAddress2.trim();
                    } else {
                        businessEmailAddress2 = "";
                    }

                    if (businessWebsiteURL != null) {
                        businessWebsiteURL = businessWebsiteURL.trim();
                    } else {
                        businessWebsiteURL = "";
                    }

                    if (homePhoneNumber != null) {
                        homePhoneNumber = homePhoneNumber.trim();
                    } else {
                        homePhoneNumber = "";
                    }

                    if (mobileNumber != null) {
                        mobileNumber = mobileNumber.trim();
                    } else {
                        mobileNumber = "";
                    }

                    if (homeEmailAddress != null) {
                        homeEmailAddress = homeEmailAddress.trim();
                    } else {
                        homeEmailAddress = "";
                    }

                    if (keywords != null) {
                        keywords = keywords.trim();
                    } else {
                        keywords = "";
                    }

                    if (notes != null) {
                        notes = notes.trim();
                    } else {
                        notes = "";
                    }
                }

                resultSet.close();
            } catch (Exception ex) {
                // A failed read reports no modification, so callers will not be asked to save
                // because of a database error.
                return false;
            }
        }

        // A null combo selection is treated as the empty salutation so it equals a NULL stored
        // value.
        String sal = (String) this.salutation.getSelectedItem();

        if (sal == null) {
            sal = "";
        }

        // Contact type and activity are compared by ID, mapping the selected name back through the
        // lookup lists.
        if (contactTypeID != getContactTypeID((String) contactType.getSelectedItem())) {
            modifiedFlag = true;
        }

        if (!salutation.equals(sal)) {
            modifiedFlag = true;
        }

        if (!forenames.equals(this.forenames.getText().trim())) {
            modifiedFlag = true;
        }

        if (!surname.equals(this.surname.getText().trim())) {
            modifiedFlag = true;
        }

        if (!companyOrganisationName.equals(this.companyOrganisationName.getText().trim())) {
            modifiedFlag = true;
        }

        if (!department.equals(this.department.getText().trim())) {
            modifiedFlag = true;
        }

        if (!jobTitle.equals(this.jobTitle.getText().trim())) {
            modifiedFlag = true;
        }

        if (companyBusinessActivityID
                != getCompanyBusinessActivityID((String) companyBusinessActivity.getSelectedItem())) {
            modifiedFlag = true;
        }

        if (!businessPhoneNumber.equals(this.businessPhoneNumber.getText().trim())) {
            modifiedFlag = true;
        }

        if (!businessPhoneNumber2.equals(this.businessPhoneNumber2.getText().trim())) {
            modifiedFlag = true;
        }

        if (!businessFaxNumber.equals(this.businessFaxNumber.getText().trim())) {
            modifiedFlag = true;
        }

        if (!businessEmailAddress.equals(this.businessEmailAddress.getText().trim())) {
            modifiedFlag = true;
        }

        if (!businessEmailAddress2.equals(this.businessEmailAddress2.getText().trim())) {
            modifiedFlag = true;
        }

        if (!businessWebsiteURL.equals(this.businessWebsiteURL.getText().trim())) {
            modifiedFlag = true;
        }

        if (!homePhoneNumber.equals(this.homePhoneNumber.getText().trim())) {
            modifiedFlag = true;
        }

        if (!mobileNumber.equals(this.mobileNumber.getText().trim())) {
            modifiedFlag = true;
        }

        if (!homeEmailAddress.equals(this.homeEmailAddress.getText().trim())) {
            modifiedFlag = true;
        }

        // Dates are compared as display text, which works because both fields were given the same
        // format.
        if (!enquiryDate.getText().equals(this.enquiryDate.getText())) {
            modifiedFlag = true;
        }

        // Status is compared as the stored number against the selected index.
        if (status != this.status.getSelectedIndex()) {
            modifiedFlag = true;
        }

        if (!keywords.equals(this.keywords.getText().trim())) {
            modifiedFlag = true;
        }

        if (!notes.equals(this.notes.getText().trim())) {
            modifiedFlag = true;
        }

        // Child panels report their own edits; any one of them marks the whole contact as
        // modified.
        if (businessAddress.modified()) {
            modifiedFlag = true;
        }

        if (homeAddress.modified()) {
            modifiedFlag = true;
        }

        if (contactProducts.modified()) {
            modifiedFlag = true;
        }

        if (contactHistory.modified()) {
            modifiedFlag = true;
        }

        return modifiedFlag;
    }

    /**
     * Overrides the panel's own addKeyListener to attach the listener to every editing widget and
     * child panel instead, so the listener hears keystrokes typed in any field; the panel itself
     * does not receive the listener.
     */
    public void addKeyListener(KeyListener d) {
        contactType.addKeyListener(d);
        salutation.addKeyListener(d);
        forenames.addKeyListener(d);
        surname.addKeyListener(d);
        companyOrganisationName.addKeyListener(d);
        department.addKeyListener(d);
        jobTitle.addKeyListener(d);
        companyBusinessActivity.addKeyListener(d);
        businessPhoneNumber.addKeyListener(d);
        businessPhoneNumber2.addKeyListener(d);
        businessFaxNumber.addKeyListener(d);
        businessEmailAddress.addKeyListener(d);
        businessEmailAddress2.addKeyListener(d);
        businessWebsiteURL.addKeyListener(d);
        homePhoneNumber.addKeyListener(d);
        mobileNumber.addKeyListener(d);
        homeEmailAddress.addKeyListener(d);
        enquiryDate.addKeyListener(d);
        status.addKeyListener(d);
        keywords.addKeyListener(d);
        notes.addKeyListener(d);
        businessAddress.addKeyListener(d);
        homeAddress.addKeyListener(d);
        contactProducts.addKeyListener(d);
        contactHistory.addKeyListener(d);
    }

    /**
     * Deletes a contact and everything attached to it by ID, without needing a panel instance. It
     * walks the history rows first, then removes the two addresses, the product links and finally
     * the contact row. Three statements are used because executing a new query on a JDBC Statement
     * closes the ResultSet it already has open: db_statement3 holds the history rows,
     * db_statement2 the attachment rows, and db_statement runs the deletes and lookups.
     */
    public static void deleteContact(long contactID) throws Exception {
        String query = "";
        String query2 = "";
        String query3 = "";
        String delete = "";
        Vector<File> attachmentFiles = new Vector<File>();

        try {
            query3 = " select ID,"
                    + "\t ContactType,"
                    + "\t EmailID,"
                    + "\t LetterID from"
                    + "   tblContactHistory where"
                    + "  ContactID = " + contactID;

            // The outer loop's result set stays open across all the deletes below, so it must not
            // share a statement with them.
            ResultSet resultSet3 = Params.db_statement3.executeQuery(query3);

            while (resultSet3.next()) {
                int contactHistoryID = resultSet3.getInt(1);
                int contactType = resultSet3.getInt(2);
                long emailID = resultSet3.getLong(3);
                long letterID = resultSet3.getLong(4);

                //Delete e-mail and attachments
                if (contactType == 1) {
                    // The attachment file list is started afresh for each history row so files of
                    // earlier emails are not deleted twice.
                    attachmentFiles = new Vector<File>();
                    query2 = " select AttachmentID,"
                            + "\t Filename from"
                            + "   tblEmailAttachment where"
                            + "  EmailID = " + emailID;

                    ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);

                    while (resultSet2.next()) {
                        int attachmentID = resultSet2.getInt(1);
                        String filename = resultSet2.getString(2);
                        delete = " delete from tblEmailAttachment where"
                                + "  EmailID = " + emailID + " and"
                                + "    AttachmentID = " + attachmentID;
                        // Each attachment row is deleted as it is read, and its stored file name
                        // is remembered so the file can be removed once the database rows are
                        // gone.
                        Params.db_statement.executeUpdate(delete);

                        if (filename != null) {
                            File attachmentFile = new File(filename.trim());
                            attachmentFiles.addElement(attachmentFile);
                        }
                    }

                    resultSet2.close();
                    // The email row is deleted only after all its attachment rows.
                    delete = " delete from tblEmail where"
                            + "  ID = " + emailID;
                    Params.db_statement.executeUpdate(delete);

                    //Delete the attachment files and add their directory to the temporary files list
                    for (int i = 0; i < attachmentFiles.size(); i++) {
                        // The return value of File.delete is not checked, so a file that cannot be
                        // removed does not stop the loop.
                        File attachmentFile = attachmentFiles.elementAt(i);
                        attachmentFile.delete();
                    }

                    // The email's folder under Params.attachmentDirectory, named after the email
                    // ID, is added to Params.tempFiles rather than deleted here.
                    File directory = new File(Params.attachmentDirectory, "" + emailID);
                    Params.tempFiles.addElement(directory);
                }

                //Delete letter
                if (contactType == 2) {
                    // For history rows of type 2 the linked tblLetter row is deleted by LetterID.
                    delete = " delete from tblLetter where"
                            + "  ID = " + letterID;
                    Params.db_statement.executeUpdate(delete);
                }

                // The history row is deleted last, matched on both contact and history ID.
                delete = " delete from tblContactHistory where"
                        + "  ContactID = " + contactID + " and"
                        + "    ID = " + contactHistoryID;
                Params.db_statement.executeUpdate(delete);
            }

            resultSet3.close();

            //Get address id's
            long businessAddressID = 0;
            long homeAddressID = 0;
            query = " select BusinessAddressID,"
                    + "\t     HomeAddressID from "
                    + "  tblContact where"
                    + "  ID = " + contactID;

            // The address IDs are read before the contact row is deleted; if no contact row exists
            // they stay 0 and the address deletes target ID 0.
            ResultSet resultSet = Params.db_statement.executeQuery(query);

            if (resultSet.next()) {
                businessAddressID = resultSet.getLong(1);
                homeAddressID = resultSet.getLong(2);
            }

            resultSet.close();

            //delete addresses, products and contact
            delete = " delete from tblAddress where"
                    + "  ID = " + businessAddressID;
            Params.db_statement.executeUpdate(delete);

            delete = " delete from tblAddress where"
                    + "  ID = " + homeAddressID;
            Params.db_statement.executeUpdate(delete);

            delete = " delete from tblContactProduct where"
                    + "  ContactID = " + contactID;
            Params.db_statement.executeUpdate(delete);

            // The contact row goes last, after every row that refers to it.
            delete = " delete from tblContact where"
                    + "  ID = " + contactID;
            Params.db_statement.executeUpdate(delete);
        } catch (SQLException ex) {
            throw new Exception(
                    ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Puts focus back on this panel when a dialog opened from it is closed.
     */
    public void dialogClosed() {
        requestFocus();
    }

    public String getContactType() {
        return (String) contactType.getSelectedItem();
    }

    /**
     * This overrides Component.getName, so anything that asks this panel for its component name
     * gets the formatted contact name built by Params.formatName.
     */
    public String getName() {
        return Params.formatName((String) salutation.getSelectedItem(), forenames.getText(), surname.getText());
    }

    public String getCompanyOrganisationName() {
        return companyOrganisationName.getText();
    }

    public String getJobTitle() {
        return jobTitle.getText();
    }

    /**
     * Returns the address object held by the business address panel, reflecting the fields
     * currently shown.
     */
    public Address getBusinessAddress() {
        return businessAddress.getAddress();
    }

    public String getBusinessPhoneNumber() {
        return businessPhoneNumber.getText();
    }

    public String getBusinessPhoneNumber2() {
        return businessPhoneNumber2.getText();
    }

    public String getBusinessFaxNumber() {
        return businessFaxNumber.getText();
    }

    public String getBusinessEmailAddress() {
        return businessEmailAddress.getText();
    }

    public String getBusinessEmailAddress2() {
        return businessEmailAddress2.getText();
    }

    /**
     * Returns the address object held by the home address panel, reflecting the fields currently
     * shown.
     */
    public Address getHomeAddress() {
        return homeAddress.getAddress();
    }

    public String getHomePhoneNumber() {
        return homePhoneNumber.getText();
    }

    public String getMobileNumber() {
        return mobileNumber.getText();
    }

    public String getHomeEmailAddress() {
        return homeEmailAddress.getText();
    }

    /**
     * Reloads only the history tab for the current contactID, for example after an email or letter
     * has been added; exceptions pass on unchanged.
     */
    public void refreshContactHistory() throws Exception {
        try {
            //refresh contact history
            contactHistory.find(contactID);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /** Turns the contact into a new one, optionally keeping the business and home details */
    public void cloneContact(boolean copyBusiness, boolean copyHome) {
        // Zeroing the contact ID and both address IDs, including each AddressDetails' own ID,
        // makes the next save insert new rows instead of overwriting the original contact's rows.
        // Contact type, company, department, activity, enquiry date and status are kept.
        contactID = 0;
        businessAddressID = 0;
        homeAddressID = 0;
        businessAddress.setAddressID(0);
        homeAddress.setAddressID(0);

        //Clear personal details
        salutation.setSelectedIndex(0);
        forenames.setText("");
        surname.setText("");
        jobTitle.setText("");

        // Without copyBusiness the business address and every business phone, fax, email and
        // website field are blanked; with it they are kept for the new contact.
        if (!copyBusiness) {
            businessAddress.clear();
            businessPhoneNumber.setText("");
            businessPhoneNumber2.setText("");
            businessFaxNumber.setText("");
            businessEmailAddress.setText("");
            businessEmailAddress2.setText("");
            businessWebsiteURL.setText("");
        }

        // Without copyHome the home address, phone, mobile and email are blanked.
        if (!copyHome) {
            homeAddress.clear();
            homePhoneNumber.setText("");
            mobileNumber.setText("");
            homeEmailAddress.setText("");
        }

        // Keywords, notes, products and history are cleared whichever details were copied, and
        // foundContact is cleared so modified treats the result as a new contact.
        keywords.setText("");
        notes.setText("");
        contactProducts.clear();
        contactHistory.clear();
        foundContact = false;
    }
}
