/*
 * Edits one contact row of tblContact in a Swing panel. The panel has a header for the name,
 * company, type and business activity, and tabs for business and home details, keywords and
 * contact history. init loads the two lookup lists and clears the form. find reads the row and
 * fills the widgets, then loads the two AddressDetails editors and the history. save validates the
 * form, saves both addresses first so their IDs can go into the contact row, and then inserts or
 * updates that row. The email, letter and label actions save through the owning object first so
 * contactID is current, and sending, letter and SMS results go back to that owner by reflection.
 * modified compares the widgets with a fresh read of the row, and the static deleteContact removes
 * a contact together with its history, emails, attachments, letters and addresses.
 */
package com.welrira.atom;

import com.moyosoft.connector.com.Dispatch;
import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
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
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.jdic.desktop.Desktop;
import org.jdesktop.jdic.desktop.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The owner passed in as parent is typed only as Object and is reached by reflection. To support
 * every action its class must expose public methods named actionSave, previousRecord, nextRecord,
 * contactEmailSent, contactLetterCreated and contactSMSSent with the parameter types used below. A
 * missing method surfaces only at run time, when the matching button is pressed.
 */
class Contact extends JPanel
{
	/**
	 * BUSINESS and HOME choose which tab's address and email fields emailContact, contactLetter
	 * and addressLabel read. Any other byte value matches neither branch, so those methods fall
	 * back to their empty defaults.
	 */
	private final static byte BUSINESS = 0;
	private final static byte HOME = 1;

	/**
	 * Index 0 is the blank choice and means no salutation. save writes SQL null for it, and
	 * emailContact adds a greeting only when the selected index is above 0. The list order is
	 * therefore significant: keep the blank entry first.
	 */
	public final static String [] salutations =
		{
			"",
			"Mr",
			"Mrs",
			"Miss",
			"Ms",
			"Mr & Mrs",
			"Mr & Miss",
			"Messrs",
			"Dr",
			"Prof.",
			"Sir",
			"Captain",
			"Major",
			"Colonel",
			"Brigadier",
			"General"
		};

	/**
	 * Target of all reflective calls. Its runtime class is searched with getMethod, so only public
	 * methods on it are found.
	 */
	private Object parent;
	/**
	 * Frame whose title setFrameTitle keeps in step with the name fields, and the parent of every
	 * error box and dialog opened here.
	 */
	private JFrame parentFrame;

	/**
	 * Key of the row being edited. clear and cloneContact reset it to 0. save looks it up, and
	 * when no row matches it replaces it with a new ID from IDGenerator before inserting. Every
	 * reflected callback passes this value to the owner as a Long.
	 */
	private long contactID;

	private JButton
		previous = new JButton(Images.upIcon),
		next = new JButton(Images.downIcon);
	private JComboBox contactType = new JComboBox();
	private JComboBox salutation = new JComboBox(salutations);
	private TextField forenames = new TextField(14);
	private TextField surname = new TextField(14);
	private TextField companyOrganisationName = new TextField(25);
	private TextField department = new TextField(34);
	private TextField jobTitle = new TextField(34);
	private JComboBox companyBusinessActivity = new JComboBox();
	/**
	 * Set from the contact row by find and handed to businessAddress.find. save does not read this
	 * field; it uses the ID that businessAddress.save returns instead.
	 */
	private long businessAddressID;
	private AddressDetails businessAddress;
	private TextField businessPhoneNumber = new TextField(15);
	private TextField businessPhoneNumber2 = new TextField(15);
	private TextField businessFaxNumber = new TextField(15);
	private TextField businessEmailAddress = new TextField(20);
	private JButton emailBusinessAddress1 = new JButton(Images.emailIcon);
	private TextField businessEmailAddress2 = new TextField(20);
	private JButton emailBusinessAddress2 = new JButton(Images.emailIcon);
	private TextField businessWebsiteURL = new TextField(20);
	private JButton viewBusinessWebsiteURL = new JButton(Images.webIcon);
	private JButton
		emailContactBusiness = new JButton("Email"),
		contactLetterBusiness = new JButton("Letter"),
		addressLabelBusiness = new JButton("Label");
	/**
	 * Home counterpart of businessAddressID, loaded by find and passed to homeAddress.find.
	 */
	private long homeAddressID;
	private AddressDetails homeAddress;
	private TextField homePhoneNumber = new TextField(15);
	private TextField mobileNumber = new TextField(15);
	private TextField homeEmailAddress = new TextField(20);
	private JButton emailHomeAddress = new JButton(Images.emailIcon);
	private JButton
		emailContactHome = new JButton("Email"),
		contactLetterHome = new JButton("Letter"),
		addressLabelHome = new JButton("Label");
	private JButton smsContact = new JButton("SMS");
	private TextArea keywords = new TextArea(5, 5);
	private HTMLEditor notes;
	private ContactHistory contactHistory;

	/**
	 * True once find has loaded a row or save has written one. modified reads the stored row only
	 * while this is true; otherwise it compares the widgets against empty values.
	 */
	private boolean foundContact = false;

	/**
	 * These two vectors run parallel to the contactType combo. Position i of the combo, of
	 * contactTypeIDs and of contactTypeNames describe the same entry, and position 0 is always the
	 * blank entry with ID 0. The two business-activity vectors below follow the same rule for
	 * their combo.
	 */
	private Vector<Integer> contactTypeIDs = new Vector<Integer>();
	private Vector<String> contactTypeNames = new Vector<String>();
	private Vector<Integer> companyBusinessActivityIDs = new Vector<Integer>();
	private Vector<String> companyBusinessActivityNames = new Vector<String>();

	public final static byte textAnywhereFormat_OLD = 1;
	public final static byte textAnywhereFormat_NEW = 2;
	public final static byte textAnywhereFormat = textAnywhereFormat_NEW;
	public final static boolean longSMSFormat = true;

	/**
	 * The four sub-editors are created before setupPanel because the layout code adds them into
	 * the tabs and panels. Reversing the order would add null components.
	 */
	Contact(Object parent, JFrame parentFrame)
	{
		this.parent = parent;
		this.parentFrame = parentFrame;

		businessAddress = new AddressDetails(this.parentFrame);
		homeAddress = new AddressDetails(this.parentFrame);
		notes = new HTMLEditor(this.parentFrame);
		contactHistory = new ContactHistory(this.parentFrame);

		setupPanel();
	}

	/**
	 * Builds the header (salutation, forenames, surname, company, type, activity and the
	 * previous/next buttons) and a tabbed pane with Business, Home, Keywords and History tabs.
	 * Every listener wired here reports exceptions in an error box instead of letting them escape
	 * the event thread.
	 */
	private void setupPanel()
	{
		previous.setPreferredSize(new Dimension(22, 22));
		previous.setMaximumSize(new Dimension(22, 22));
		previous.setToolTipText("Previous record");
		previous.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The record is saved through the owner before moving. If actionSave throws,
					// previousRecord is never called, so unsaved edits are not left behind when
					// another record would be loaded.
					try { actionSave(); previousRecord(); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		next.setPreferredSize(new Dimension(22, 22));
		next.setMaximumSize(new Dimension(22, 22));
		next.setToolTipText("Next record");
		next.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Same save-then-move order as the previous button, here moving to the
					// following record.
					try { actionSave(); nextRecord(); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		// Word wrapping keeps long keyword text inside the tab width, so only the vertical scroll
		// bar is normally needed.
		keywords.setWrapStyleWord(true);
		keywords.setLineWrap(true);
		notes.setPreferredSize(new Dimension(450, 300));
		salutation.setEditable(false);
		salutation.setBackground(Color.white);
		salutation.setForeground(Color.BLUE);
		salutation.setFont(salutation.getFont().deriveFont(Font.PLAIN));
		salutation.setFont(salutation.getFont().deriveFont(Font.PLAIN, 24f));
		// Keeps the width the combo computed for its longest entry but forces the height to 35
		// pixels so the 24-point text fits.
		salutation.setPreferredSize(new Dimension((int)salutation.getPreferredSize().getWidth(), 35));
		// The salutation refreshes the title on every selection change, while the text fields
		// below do so on focus loss. The title therefore follows the name each time the user
		// leaves a field.
		salutation.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ae){setFrameTitle();}});
		forenames.setFont(forenames.getFont().deriveFont(Font.PLAIN, 24f));
		forenames.setForeground(Color.BLUE);
		forenames.addFocusListener(new FocusAdapter(){public void focusLost(FocusEvent fe){setFrameTitle();}});
		surname.setFont(surname.getFont().deriveFont(Font.PLAIN, 24f));
		surname.setForeground(Color.BLUE);
		surname.addFocusListener(new FocusAdapter(){public void focusLost(FocusEvent fe){setFrameTitle();}});
		companyOrganisationName.setFont(companyOrganisationName.getFont().deriveFont(Font.PLAIN, 18f));
		companyOrganisationName.setForeground(Color.BLUE);
		companyOrganisationName.addFocusListener(new FocusAdapter(){public void focusLost(FocusEvent fe){setFrameTitle();}});
		contactType.setEditable(false);
		contactType.setBackground(Color.white);
		contactType.setForeground(Color.BLUE);
		contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN, 18f));
		companyBusinessActivity.setEditable(false);
		companyBusinessActivity.setBackground(Color.white);
		companyBusinessActivity.setForeground(Color.BLUE);
		companyBusinessActivity.setFont(companyBusinessActivity.getFont().deriveFont(Font.PLAIN));
		companyBusinessActivity.setFont(companyBusinessActivity.getFont().deriveFont(
			Font.PLAIN, 18f));

		// The right-aligned flow panel with a 30-pixel left border keeps the navigation arrows
		// apart from the business-activity combo on the same row.
		JPanel navigationPanel = new JPanel();
		navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		navigationPanel.add(previous);
		navigationPanel.add(next);
		navigationPanel.setBorder(new EmptyBorder(0, 30, 0, 0));

		JPanel companyOrganisationPanel = new JPanel();
		companyOrganisationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		companyOrganisationPanel.add(companyOrganisationName);
		companyOrganisationPanel.add(new JLabel("    "));
		companyOrganisationPanel.add(contactType);
		companyOrganisationPanel.add(new JLabel("    "));
		companyOrganisationPanel.add(companyBusinessActivity);
		companyOrganisationPanel.add(navigationPanel);

		// Row 0 holds the captions and row 1 the fields under them. The captions are padded with
		// spaces so each one sits above its field; changing field widths or fonts means adjusting
		// that padding.
		JPanel row0Panel = new JPanel();
		row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row0Panel.add(new JLabel("Salutation:"));
		row0Panel.add(new JLabel("                               Forename(s):"));
		row0Panel.add(new JLabel("                                                                       Surname:"));
		row0Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
		JPanel row1Panel = new JPanel();
		row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		row1Panel.add(salutation);
		row1Panel.add(forenames);
		row1Panel.add(surname);
		JPanel row2Panel = new JPanel();
		row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Row 2 holds the captions for the company row. They are spaced with blanks to line up
		// over the company field, the type combo and the activity combo.
		row2Panel.add(new JLabel("Company/Organisation:"));
		row2Panel.add(new JLabel("                                                                               Type:"));
		row2Panel.add(new JLabel("                                                       Business Activity:"));
		row2Panel.setBorder(new EmptyBorder(10, 5, 0, 5));
		JPanel row3Panel = new JPanel();
		row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row3Panel.add(companyOrganisationPanel);
		row3Panel.setBorder(new EmptyBorder(0, 5, 0, 5));
		Box titleBox1 = Box.createVerticalBox();
		titleBox1.add(row0Panel);
		titleBox1.add(Box.createVerticalStrut(5));
		titleBox1.add(row1Panel);
		titleBox1.add(Box.createVerticalStrut(5));
		titleBox1.add(row2Panel);
		titleBox1.add(Box.createVerticalStrut(5));
		// titleBox1 stacks the name rows and the company caption row, and titleBox2 holds the
		// company row. Both go into a left-aligned flow panel so the header keeps its preferred
		// width instead of stretching.
		Box titleBox2 = Box.createVerticalBox();
		titleBox2.add(row3Panel);
		JPanel titlePanel1 = new JPanel();
		titlePanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel1.add(titleBox1);
		Box titleBox = Box.createVerticalBox();
		titleBox.add(titlePanel1);
		titleBox.add(titleBox2);
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titlePanel.add(titleBox);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout());
		detailsPanel.add(titlePanel, BorderLayout.NORTH);

		JPanel keywordsPanel = new JPanel();
		keywordsPanel.setLayout(new BorderLayout(0, 0));
		keywordsPanel.add(new JScrollPane(keywords), BorderLayout.CENTER);
		keywordsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Tab order is Business, Home, Keywords, History. The business and home tab builders also
		// wire their buttons, so each must run only once per panel.
		JTabbedPane contactPane = new JTabbedPane();
		contactPane.add("Business", businessPanel());
		contactPane.add("Home", homePanel());
		contactPane.add("Keywords", keywordsPanel);
		contactPane.add("History", contactHistory);

		// The header goes north at its preferred height and the tabs take the remaining space,
		// with a 10-pixel vertical gap between them.
		setLayout(new BorderLayout(0, 10));
		add(detailsPanel, BorderLayout.NORTH);
		add(contactPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds the Business tab. The left column stacks the address editor above a labels/fields
	 * grid for phones, fax, two emails, website and the contact buttons; the right column holds
	 * job title, department and the HTML notes editor.
	 */
	private JPanel businessPanel()
	{
		emailBusinessAddress1.setPreferredSize(new Dimension(22, 22));
		emailBusinessAddress1.setToolTipText("Send an email to the contact");
		emailBusinessAddress1.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The small envelope button mails the text of the first business email field
					// directly. It does not save first, unlike the Email button, which goes
					// through emailContact(BUSINESS).
					try { emailContact(businessEmailAddress.getText()); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		emailBusinessAddress2.setPreferredSize(new Dimension(22, 22));
		emailBusinessAddress2.setToolTipText("Send an email to the contact");
		emailBusinessAddress2.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Same as the first envelope button, but for the second business email field.
					try { emailContact(businessEmailAddress2.getText()); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		emailContactBusiness.setPreferredSize(new Dimension(70, 21));
		emailContactBusiness.setToolTipText("Email the contact");
		emailContactBusiness.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Email button saves the record through the owner, then opens the
					// parameter dialog for the first business address.
					try { emailContact(BUSINESS); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		contactLetterBusiness.setPreferredSize(new Dimension(70, 21));
		contactLetterBusiness.setToolTipText("Write a letter to the contact");
		contactLetterBusiness.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Letter button saves the record, then builds a letter addressed to the
					// business address.
					try { contactLetter(BUSINESS); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		addressLabelBusiness.setPreferredSize(new Dimension(70, 21));
		addressLabelBusiness.setToolTipText("Create an address label for the contact");
		addressLabelBusiness.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Label button saves the record, then builds a plain-text label from the
					// business address.
					try { addressLabel(BUSINESS); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		viewBusinessWebsiteURL.setPreferredSize(new Dimension(22, 22));
		viewBusinessWebsiteURL.setToolTipText("View the web site");
		viewBusinessWebsiteURL.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					if (!businessWebsiteURL.getText().equals(""))
					{
						try
						{
							String url = "";
							if (businessWebsiteURL.getText().startsWith("http")) url = businessWebsiteURL.getText();
							else url = "http://" + businessWebsiteURL.getText();
							// Opens the system browser through the JDIC Desktop class. A malformed
							// URL or a browser failure lands in the catch below and is shown in an
							// error box.
							Desktop.browse(new URL(url));
						}
						catch (Exception ex)
						{
							JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		);

		JPanel businessPhoneNumber1Panel = new JPanel();
		businessPhoneNumber1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessPhoneNumber1Panel.add(businessPhoneNumber);
		JPanel businessPhoneNumber2Panel = new JPanel();
		businessPhoneNumber2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessPhoneNumber2Panel.add(businessPhoneNumber2);
		JPanel businessFaxNumberPanel = new JPanel();
		businessFaxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessFaxNumberPanel.add(businessFaxNumber);
		JPanel businessEmailAddress1Panel = new JPanel();
		businessEmailAddress1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessEmailAddress1Panel.add(businessEmailAddress);
		businessEmailAddress1Panel.add(new JLabel("  "));
		businessEmailAddress1Panel.add(emailBusinessAddress1);
		JPanel businessEmailAddress2Panel = new JPanel();
		businessEmailAddress2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessEmailAddress2Panel.add(businessEmailAddress2);
		businessEmailAddress2Panel.add(new JLabel("  "));
		businessEmailAddress2Panel.add(emailBusinessAddress2);
		JPanel businessWebsiteURLPanel = new JPanel();
		businessWebsiteURLPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		businessWebsiteURLPanel.add(businessWebsiteURL);
		businessWebsiteURLPanel.add(new JLabel("  "));
		businessWebsiteURLPanel.add(viewBusinessWebsiteURL);
		JPanel makeContactPanel = new JPanel();
		makeContactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		makeContactPanel.add(emailContactBusiness);
		makeContactPanel.add(new JLabel("  "));
		makeContactPanel.add(contactLetterBusiness);
		makeContactPanel.add(new JLabel("  "));
		makeContactPanel.add(addressLabelBusiness);
		JPanel contactLabelsPanel = new JPanel();
		// The labels grid has seven rows with 7-pixel gaps, while the fields grid has seven rows
		// with 1-pixel gaps. The difference offsets the taller field rows so each caption lines up
		// with its field, so both grids must keep the same row count and order.
		contactLabelsPanel.setLayout(new GridLayout(7, 0, 0, 7));
		contactLabelsPanel.add(new JLabel("Telephone 1:     "));
		contactLabelsPanel.add(new JLabel("Telephone 2:     "));
		contactLabelsPanel.add(new JLabel("Fax: "));
		contactLabelsPanel.add(new JLabel("Email 1: "));
		contactLabelsPanel.add(new JLabel("Email 2: "));
		contactLabelsPanel.add(new JLabel("Website: "));
		contactLabelsPanel.add(new JLabel("Contact: "));
		JPanel contactFieldsPanel = new JPanel();
		contactFieldsPanel.setLayout(new GridLayout(7, 0, 0, 1));
		contactFieldsPanel.add(businessPhoneNumber1Panel);
		contactFieldsPanel.add(businessPhoneNumber2Panel);
		contactFieldsPanel.add(businessFaxNumberPanel);
		contactFieldsPanel.add(businessEmailAddress1Panel);
		contactFieldsPanel.add(businessEmailAddress2Panel);
		contactFieldsPanel.add(businessWebsiteURLPanel);
		contactFieldsPanel.add(makeContactPanel);
		JPanel contactPanel = new JPanel();
		contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactPanel.add(contactLabelsPanel);
		contactPanel.add(contactFieldsPanel);
		// The address editor sits directly above the phone and email block, with a 5-pixel strut
		// between them.
		Box addressBox = Box.createVerticalBox();
		addressBox.add(businessAddress);
		addressBox.add(Box.createVerticalStrut(5));
		addressBox.add(contactPanel);
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout(0, 0));
		leftPanel.add(addressBox, BorderLayout.NORTH);
		leftPanel.setBorder(new EmptyBorder(0, 0, 0, 5));

		JPanel departmentPanel = new JPanel();
		departmentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		departmentPanel.add(department);
		JPanel jobTitlePanel = new JPanel();
		jobTitlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jobTitlePanel.add(jobTitle);
		// These two rows pair the Job title and Department captions with their fields, using the
		// same gap offset as the contact grid above.
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
		labelsPanel.add(new JLabel("Job title: "));
		labelsPanel.add(new JLabel("Department: "));
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(2, 0, 0, 2));
		fieldsPanel.add(jobTitlePanel);
		fieldsPanel.add(departmentPanel);
		JPanel rightTopPanel = new JPanel();
		rightTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rightTopPanel.add(labelsPanel);
		rightTopPanel.add(fieldsPanel);
		rightTopPanel.setBorder(new EmptyBorder(0, 10, 5, 5));

		// The notes editor is wrapped in a scroll pane and fills the centre of the right column
		// under the job title and department rows.
		JPanel notesPanel = new JPanel();
		notesPanel.setLayout(new BorderLayout(0, 0));
		notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
		notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout(0, 0));
		rightPanel.add(rightTopPanel, BorderLayout.NORTH);
		rightPanel.add(notesPanel, BorderLayout.CENTER);

		// The left column takes its preferred width on the west side, and the right column with
		// the notes takes the rest of the tab.
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout(0, 0));
		detailsPanel.add(leftPanel, BorderLayout.WEST);
		detailsPanel.add(rightPanel, BorderLayout.CENTER);
		detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
		return detailsPanel;
	}

	/**
	 * Builds the Home tab: the home address editor over a four-row grid of telephone, mobile with
	 * SMS button, email with envelope button, and the Email, Letter and Label buttons.
	 */
	private JPanel homePanel()
	{
		emailHomeAddress.setPreferredSize(new Dimension(22, 22));
		emailHomeAddress.setToolTipText("Send an email to the contact");
		emailHomeAddress.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The envelope button mails the home email field directly, without saving the
					// record first.
					try { emailContact(homeEmailAddress.getText()); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		emailContactHome.setPreferredSize(new Dimension(70, 21));
		emailContactHome.setToolTipText("Email the contact");
		emailContactHome.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Email button on this tab saves the record first, then prepares an email
					// to the home address.
					try { emailContact(HOME); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		contactLetterHome.setPreferredSize(new Dimension(70, 21));
		contactLetterHome.setToolTipText("Write a letter to the contact");
		contactLetterHome.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Letter button saves the record, then builds a letter addressed to the
					// home address.
					try { contactLetter(HOME); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		addressLabelHome.setPreferredSize(new Dimension(70, 21));
		addressLabelHome.setToolTipText("Create an address label for the contact");
		addressLabelHome.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The Label button saves the record, then builds a label from the home
					// address.
					try { addressLabel(HOME); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		smsContact.setFont(smsContact.getFont().deriveFont(11f));
		smsContact.setPreferredSize(new Dimension(64, 21));
		smsContact.setToolTipText("Send an SMS to the contact");
		// Alt+S triggers the SMS button, which opens the SMS dialog prefilled with the mobile
		// number.
		smsContact.setMnemonic('S');
		smsContact.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try { smsContact(); }
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);

		JPanel homePhoneNumberPanel = new JPanel();
		homePhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		homePhoneNumberPanel.add(homePhoneNumber);
		JPanel mobileNumberPanel = new JPanel();
		mobileNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mobileNumberPanel.add(mobileNumber);
		mobileNumberPanel.add(new JLabel("  "));
		mobileNumberPanel.add(smsContact);
		JPanel homeEmailAddressPanel = new JPanel();
		homeEmailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		homeEmailAddressPanel.add(homeEmailAddress);
		homeEmailAddressPanel.add(new JLabel("  "));
		homeEmailAddressPanel.add(emailHomeAddress);
		JPanel makeContactPanel = new JPanel();
		makeContactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		makeContactPanel.add(emailContactHome);
		makeContactPanel.add(new JLabel("  "));
		makeContactPanel.add(contactLetterHome);
		makeContactPanel.add(new JLabel("  "));
		makeContactPanel.add(addressLabelHome);
		JPanel contactLabelsPanel = new JPanel();
		// Four caption rows pair one to one with the four field panels below, using 7- and 3-pixel
		// gaps to keep them aligned.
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
		Box homeBox = Box.createVerticalBox();
		homeBox.add(homeAddress);
		homeBox.add(Box.createVerticalStrut(3));
		homeBox.add(contactPanel);
		// Unlike the business tab, the home tab sits in a left-aligned flow panel, so it keeps its
		// preferred size instead of stretching with the tab.
		JPanel homePanel = new JPanel();
		homePanel.add(homeBox);
		homePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		homePanel.setBorder(new EmptyBorder(5, 5, 0, 0));
		return homePanel;
	}

	/**
	 * Maps a stored ID to its display name through the parallel vectors. The ID must already have
	 * been loaded by getContactTypes; an unknown ID gives index -1, which elementAt rejects with
	 * an exception.
	 */
	private String getContactTypeName(Integer contactTypeID)
	{
		String contactTypeName = null;
		int i = contactTypeIDs.indexOf(contactTypeID);
		contactTypeName = contactTypeNames.elementAt(i);
		return contactTypeName;
	}

	/**
	 * Maps the combo's displayed text back to its ID by position in contactTypeNames. The blank
	 * entry maps to 0.
	 */
	private int getContactTypeID(String contactTypeName)
	{
		Integer contactTypeID = null;
		int i = contactTypeNames.indexOf(contactTypeName);
		if (i >= 0) contactTypeID = contactTypeIDs.elementAt(i);
		return contactTypeID;
	}

	/**
	 * Rebuilds the type combo and its parallel vectors from tblContactType in name order. The
	 * blank entry with ID 0 is added before the query runs, so index 0 exists even when the query
	 * fails. Names are trimmed so the displayed text and the stored names compare equal in the
	 * lookups.
	 */
	private void getContactTypes() throws Exception
	{
		contactType.removeAllItems();
		contactTypeIDs.removeAllElements();
		contactTypeNames.removeAllElements();
		contactType.addItem("");
		contactTypeIDs.addElement(new Integer(0));
		contactTypeNames.addElement("");

		String query =
			" select ID,\t" +
			" Name" +
			" from\t" +
			" tblContactType" +
			" order by Name";
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			while (resultSet.next())
			{
				int contactTypeID = resultSet.getInt(1);
				String contactTypeName = resultSet.getString(2);
				if (contactTypeName != null) contactTypeName = contactTypeName.trim();
				contactType.addItem(contactTypeName);
				contactTypeIDs.addElement(new Integer(contactTypeID));
				contactTypeNames.addElement(contactTypeName);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// JDBC errors are rethrown as a plain Exception whose message carries the SQL state
			// and vendor error code, so callers only have to handle one type.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

// Sets a minimum width of 180 pixels and a fixed height of 28. For example, a computed width of
// 120 becomes 180, while 240 is kept.
int width = (int)contactType.getPreferredSize().getWidth();
if (width < 180) width = 180;
contactType.setPreferredSize(new Dimension(width, 28));
	}

	/**
	 * Business-activity twin of getContactTypeName. The ID must be present in
	 * companyBusinessActivityIDs, or elementAt throws.
	 */
	private String getCompanyBusinessActivityName(Integer companyBusinessActivityID)
	{
		String companyBusinessActivityName = null;
		int i = companyBusinessActivityIDs.indexOf(companyBusinessActivityID);
		companyBusinessActivityName = companyBusinessActivityNames.elementAt(i);
		return companyBusinessActivityName;
	}

	/**
	 * Business-activity twin of getContactTypeID. The blank entry maps to 0.
	 */
	private int getCompanyBusinessActivityID(String companyBusinessActivityName)
	{
		Integer companyBusinessActivityID = null;
		int i = companyBusinessActivityNames.indexOf(companyBusinessActivityName);
		if (i >= 0) companyBusinessActivityID = companyBusinessActivityIDs.elementAt(i);
		return companyBusinessActivityID;
	}

	/**
	 * Reloads the business-activity combo from tblCompanyBusinessActivity, with the same
	 * blank-first and trimming rules as getContactTypes.
	 */
	private void getCompanyBusinessActivities() throws Exception
	{
		companyBusinessActivity.removeAllItems();
		companyBusinessActivityIDs.removeAllElements();
		companyBusinessActivityNames.removeAllElements();
		companyBusinessActivity.addItem("");
		companyBusinessActivityIDs.addElement(new Integer(0));
		companyBusinessActivityNames.addElement("");

		String query =
			" select ID,\t" +
			" Name" +
			" from\t" +
			" tblCompanyBusinessActivity" +
			" order by Name";
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			while (resultSet.next())
			{
				int companyBusinessActivityID = resultSet.getInt(1);
				String companyBusinessActivityName = resultSet.getString(2);
				if (companyBusinessActivityName != null) companyBusinessActivityName = companyBusinessActivityName.trim();
				companyBusinessActivity.addItem(companyBusinessActivityName);
				companyBusinessActivityIDs.addElement(new Integer(companyBusinessActivityID));
				companyBusinessActivityNames.addElement(companyBusinessActivityName);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

// Minimum width here is 150 pixels with a height of 28; for example, a computed width of 100
// becomes 150.
int width = (int)companyBusinessActivity.getPreferredSize().getWidth();
if (width < 150) width = 150;
companyBusinessActivity.setPreferredSize(new Dimension(width, 28));
	}

	/**
	 * Title is the text Params.formatName builds from salutation, forenames and surname, followed
	 * by " - " and the company when both are present. It is the company alone when that text is
	 * empty, and "Contact Details" when both are empty.
	 */
	private void setFrameTitle()
	{
		String contactName = Params.formatName((String)salutation.getSelectedItem(), forenames.getText(), surname.getText());
		if (!companyOrganisationName.getText().equals(""))
		{
			if (contactName != null && !contactName.equals(""))
				contactName = contactName + " - " + companyOrganisationName.getText();
			else contactName = companyOrganisationName.getText();
		}
		String title = "Contact Details";
		if (contactName != null && !contactName.equals("")) title = contactName;
		parentFrame.setTitle(title);
	}

	/**
	 * Calls the owner's public no-argument actionSave. The empty parameter and argument arrays
	 * select the no-argument overload. An InvocationTargetException is unwrapped so the caller
	 * shows the owner's own message rather than the reflection wrapper.
	 */
	private void actionSave() throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
			};
			Object [] arguments =
			{
			};
			Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
			actionSaveMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw e; }
		catch (IllegalAccessException e) { throw e; }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * Reflective call to the owner's public no-argument previousRecord, with the same unwrapping
	 * rule as actionSave.
	 */
	private void previousRecord() throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
			};
			Object [] arguments =
			{
			};
			Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
			previousRecordMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw e; }
		catch (IllegalAccessException e) { throw e; }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * Reflective call to the owner's public no-argument nextRecord, with the same unwrapping rule
	 * as actionSave.
	 */
	private void nextRecord() throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
			};
			Object [] arguments =
			{
			};
			Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
			nextRecordMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw e; }
		catch (IllegalAccessException e) { throw e; }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * Opens a new, empty message to the given addresses. The Outlook connector held in
	 * Params.outlookApplication is created once and shared. If creating it or reading its current
	 * user throws, the desktop mail client reached through JDIC is used instead.
	 */
	private void emailContact(String emailToList) throws Exception
	{
		String emailFromName = "";
		String emailFromList = "";
		String emailSubject = "";
		String emailMessage = "";
		int importanceType = 0;

		try
		{
			boolean useOutlook = true;
			try
			{
				if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
				emailFromName = Params.outlookApplication.getCurrentUser().getName();
				emailFromList = Params.outlookApplication.getCurrentUser().getName();
			}
			catch (Exception ex) { useOutlook = false; }

			if (useOutlook)
			{
				SendEmail.sendOutlookMsg(emailToList, null, null, emailSubject, emailMessage,
					importanceType, null, true);
			}
			else
			{
				Vector toAddr = new Vector();
				// The fallback path splits the address text on commas and semicolons, so text
				// holding two addresses separated by ';' produces two recipients. Empty pieces are
				// dropped by StringTokenizer.
				StringTokenizer t = new StringTokenizer(emailToList, ",;");
				while (t.hasMoreTokens())
				{
					String emailAddr = t.nextToken();
					toAddr.addElement(emailAddr);
				}

				Message msg = new Message();
				msg.setToAddrs(toAddr);
				msg.setSubject(emailSubject);
				msg.setBody(emailMessage);
				Desktop.mail(msg);
			}
		}
		catch (Exception e) { throw e; }
	}

	/**
	 * Saves first so contactID refers to a stored row, then works out the sender. The flags in
	 * tblParameters row 1 decide between the Outlook connector and an SMTP account read from
	 * tblEmailAccount. The chosen sender, the recipient field and an optional greeting are then
	 * handed to EmailParameterDialog.
	 */
	private void emailContact(byte homeOrBusiness) throws Exception
	{
		actionSave();

		boolean useUserOutlookAccount = false;
		boolean useUserAccount = false;
		String emailName = "";
		String emailAddress = "";
		String smtpServer = "";
		String username = "";
		String password = "";
		String query =
			" select SendEmailsFromOutlook,\t" +
			" SendEmailsFromUserAccount" +
			" from\t" +
			" tblParameters" +
			" where\t" +
			" ID = 1";
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next())
			{
				String sendEmailsFromOutlook = resultSet.getString(1);
				String sendEmailsFromUserAccount = resultSet.getString(2);
				// A flag counts only when it is exactly "T". When the row is missing the Outlook
				// path is chosen. When both flags are set, Outlook wins, because useUserAccount is
				// read only in the else branch below.
				if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T")) useUserOutlookAccount = true;
				if (sendEmailsFromUserAccount != null && sendEmailsFromUserAccount.equals("T")) useUserAccount = true;
			}
			else useUserOutlookAccount = true;
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		if (useUserOutlookAccount)
		{
			if (Params.outlookApplication == null) Params.outlookApplication = new Outlook();
			emailName = Params.outlookApplication.getCurrentUser().getName();
			// Both the sender name and the sender address are taken from the Outlook current
			// user's name.
			emailAddress = Params.outlookApplication.getCurrentUser().getName();
		}
		else
		{
			query =
				" select EmailName,\t" +
				"     EmailAddress,\t" +
				"     SMTPServer, \t" +
				"     Username,\t" +
				"     Password" +
				" from   tblEmailAccount";
			// Without the per-user flag, the shared row keyed 'SYSTEM' is used. If no row matches,
			// the sender and SMTP fields stay as empty strings.
			if (useUserAccount) query = query + " where     UserID = '" + Params.userID + "'";
			else query = query + " where    UserID = 'SYSTEM'";
			try
			{
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next())
				{
					emailName = resultSet.getString(1);
					emailAddress = resultSet.getString(2);
					smtpServer = resultSet.getString(3);
					username = resultSet.getString(4);
					password = resultSet.getString(5);
					if (emailName != null) emailName = emailName.trim();
					if (emailAddress != null) emailAddress = emailAddress.trim();
					if (smtpServer != null) smtpServer = smtpServer.trim();
					if (username != null) username = username.trim();
					if (password != null) password = password.trim();
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception("Error creating database connection - " +
					ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		String emailMessage = "";
		// A greeting such as "Dear Mrs Jones" is added only when a real salutation is chosen
		// (index above 0) and a surname is present; otherwise the body starts empty.
		if (salutation.getSelectedIndex() > 0 && !surname.getText().equals(""))
		{
			emailMessage = "Dear " + (String)salutation.getSelectedItem() + " " + surname.getText();
		}

		String emailTo = "";
		// Only the first business address is used for BUSINESS; the second business address is
		// reachable only through its own envelope button.
		if (homeOrBusiness == BUSINESS) emailTo = businessEmailAddress.getText();
		if (homeOrBusiness == HOME) emailTo = homeEmailAddress.getText();

		EmailParameterDialog emailParameterDialog = new EmailParameterDialog(this, useUserOutlookAccount);
		emailParameterDialog.setContactID(contactID);
		emailParameterDialog.setFromName(emailName);
		emailParameterDialog.setFromList(emailAddress);
		emailParameterDialog.setToList(emailTo);
		emailParameterDialog.setMessage(emailMessage);
		// SMTP host and login are passed on only for the SMTP path; the Outlook path does not need
		// them.
		if (!useUserOutlookAccount)
		{
			emailParameterDialog.setSMTPServer(smtpServer);
			emailParameterDialog.setUsername(username);
			emailParameterDialog.setPassword(password);
		}
		emailParameterDialog.getParameters();
	}

	private void contactLetter(byte homeOrBusiness) throws Exception
	{
		actionSave();

		String line1 = "";
		String line2 = "";
		String line3 = "";
		String town = "";
		String county = "";
		String postcode = "";
		String country = "";
		if (homeOrBusiness == BUSINESS)
		{
			line1 = businessAddress.getAddress().getLine1();
			line2 = businessAddress.getAddress().getLine2();
			line3 = businessAddress.getAddress().getLine3();
			town = businessAddress.getAddress().getTown();
			county = businessAddress.getAddress().getCounty();
			postcode = businessAddress.getAddress().getPostcode();
			country = businessAddress.getAddress().getCountry();
		}
		if (homeOrBusiness == HOME)
		{
			line1 = homeAddress.getAddress().getLine1();
			line2 = homeAddress.getAddress().getLine2();
			line3 = homeAddress.getAddress().getLine3();
			town = homeAddress.getAddress().getTown();
			county = homeAddress.getAddress().getCounty();
			postcode = homeAddress.getAddress().getPostcode();
			country = homeAddress.getAddress().getCountry();
		}
		if (line1 != null) line1 = line1.trim();
		if (line2 != null) line2 = "<br>" + line2.trim();
		if (line3 != null) line3 = "<br>" + line3.trim();
		if (town != null) town = "<br>" + town.trim();
		if (county != null) county = "<br>" + county.trim();
		if (postcode != null) postcode = "<br>" + postcode.trim();
		if (country != null) country = "<br>" + country.trim();
		String contactName = Params.formatName((String)salutation.getSelectedItem(),
			forenames.getText(), surname.getText());
		String contactAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);
		// For business letters the company name becomes the first address line, followed by a
		// break.
		if (homeOrBusiness == BUSINESS && !companyOrganisationName.getText().equals(""))
		{
			contactAddress = companyOrganisationName.getText() + "<br>" + contactAddress;
		}
		String today = "";
		// Formats the current date from Params.getCurrentDate as weekday name, two-digit day, full
		// month name and four-digit year.
		SimpleDateFormat todayFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		today = todayFormat.format(Params.getCurrentDate().getTime());
		// The letter is four paragraphs: name and address, date, greeting, then an empty paragraph
		// for the body. Unlike emailContact, the greeting is always included, even when no
		// salutation is chosen.
		String letterText =
			"<p>" + contactName + "<br>" +
				contactAddress + "</p>" +
			"<p>" + today + "</p>" +
			"<p>Dear " + (String)salutation.getSelectedItem() + " " + surname.getText() + "</p>" +
			"<p></p>";
		LetterDialog letter = new LetterDialog(this);
		letter.setContactID(contactID);
		letter.setMessage(letterText);
		letter.createLetter();
	}

	private void addressLabel(byte homeOrBusiness) throws Exception
	{
		actionSave();

		String line1 = "";
		String line2 = "";
		String line3 = "";
		String town = "";
		String county = "";
		String postcode = "";
		String country = "";
		if (homeOrBusiness == BUSINESS)
		{
			line1 = businessAddress.getAddress().getLine1();
			line2 = businessAddress.getAddress().getLine2();
			line3 = businessAddress.getAddress().getLine3();
			town = businessAddress.getAddress().getTown();
			county = businessAddress.getAddress().getCounty();
			postcode = businessAddress.getAddress().getPostcode();
			country = businessAddress.getAddress().getCountry();
		}
		if (homeOrBusiness == HOME)
		{
			line1 = homeAddress.getAddress().getLine1();
			line2 = homeAddress.getAddress().getLine2();
			line3 = homeAddress.getAddress().getLine3();
			town = homeAddress.getAddress().getTown();
			county = homeAddress.getAddress().getCounty();
			postcode = homeAddress.getAddress().getPostcode();
			country = homeAddress.getAddress().getCountry();
		}
		if (line1 != null) line1 = line1.trim();
		if (line2 != null) line2 = "\n" + line2.trim();
		if (line3 != null) line3 = "\n" + line3.trim();
		if (town != null) town = "\n" + town.trim();
		if (county != null) county = "\n" + county.trim();
		if (postcode != null) postcode = "\n" + postcode.trim();
		if (country != null) country = "\n" + country.trim();
		String contactName = Params.formatName((String)salutation.getSelectedItem(),
			forenames.getText(), surname.getText());
		String contactAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);
		if (homeOrBusiness == BUSINESS && !companyOrganisationName.getText().equals(""))
		{
			contactAddress = companyOrganisationName.getText() + "\n" + contactAddress;
		}
		new AddressLabel(contactName + "\n" + contactAddress, this, parentFrame);
	}

	/**
	 * Performs the actual send described by a SendEmailParameters. A null argument is ignored.
	 * Null text fields are turned into empty strings before use, so neither the mail call nor the
	 * history record receives null for them. The attachments vector may still be null.
	 */
	public void sendEmail(SendEmailParameters parameters) throws Exception
	{
		if (parameters == null) return;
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

		if (emailFromName == null) emailFromName = "";
		if (emailFromList == null) emailFromList = "";
		if (emailToList == null) emailToList = "";
		if (emailCCList == null) emailCCList = "";
		if (emailBCCList == null) emailBCCList = "";
		if (emailSubject == null) emailSubject = "";
		if (emailMessage == null) emailMessage = "";
		if (useUserOutlookAccount)
		{
			// The overload with attachments is used only for a non-empty vector, so both a null
			// and an empty list take the plain overload.
			if (emailAttachments != null && !emailAttachments.isEmpty()) SendEmail.sendOutlookMsg(
				emailToList, emailCCList, emailBCCList, emailSubject,
				emailMessage, emailAttachments, importanceType, outlookAccount, false);
			else SendEmail.sendOutlookMsg(
				emailToList, emailCCList, emailBCCList, emailSubject,
				emailMessage, importanceType, outlookAccount, false);
		}
		else
		{
			// The SMTP path uses the host, username and password carried in the parameters, along
			// with the From name and address.
			if (emailAttachments != null && !emailAttachments.isEmpty()) SendEmail.sendMsg(smtpServer, username, password,
				emailToList, emailCCList, emailBCCList,
				emailFromList, emailFromName,
				emailSubject, emailMessage, emailAttachments, importanceType);
			else SendEmail.sendMsg(smtpServer, username, password,
				emailToList, emailCCList, emailBCCList,
				emailFromList, emailFromName,
				emailSubject, emailMessage, importanceType);
		}

		//Add the email to the contact history
		contactEmailSent(emailToList, emailCCList, emailBCCList,
			emailFromList, emailSubject, emailMessage,
			emailAttachments, importanceType, standardLetterName);
		// If either send call throws, the history entry and this confirmation are skipped and the
		// exception reaches the caller.
		JOptionPane.showMessageDialog(parentFrame, "The email has been sent",
			"Email", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Passes the sent email to the owner so it can be recorded against contactID. The parameter
	 * types are the wrapper classes Long and Integer, so the owner's method must declare exactly
	 * these types, not long or int, or getMethod fails with the "No contactEmailSent method found"
	 * message.
	 */
	public void contactEmailSent(String emailToList, String emailCCList, String emailBCCList,
		String emailFromList, String emailSubject, String emailMessage,
		Vector emailAttachments, int importanceType, String standardLetterName) throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
				Long.class, String.class, String.class, String.class, String.class,
				String.class, String.class, Vector.class, Integer.class, String.class
			};
			Object [] arguments =
			{
				new Long(contactID),
				emailToList, emailCCList, emailBCCList, emailFromList,
				emailSubject, emailMessage, emailAttachments, new Integer(importanceType),
				standardLetterName
			};

			Method contactEmailSentMethod = parent.getClass().getMethod("contactEmailSent", parameterTypes);
			contactEmailSentMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw new Exception("No contactEmailSent method found"); }
		catch (IllegalAccessException e) { throw new Exception("The contactEmailSent method could not be accessed"); }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * Public entry for a created letter. It passes straight through to the owner callback with the
	 * current contactID.
	 */
	public void letterCreated(String standardLetterName, String letterText, File wordFile) throws Exception
	{
		contactLetterCreated(standardLetterName, letterText, wordFile);
	}

	/**
	 * Reflective callback to the owner's contactLetterCreated(Long, String, String, File), with
	 * the same exact-type rule as contactEmailSent.
	 */
	private void contactLetterCreated(String standardLetterName, String letterText, File wordFile) throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
				Long.class, String.class, String.class, File.class
			};
			Object [] arguments =
			{
				new Long(contactID), standardLetterName, letterText, wordFile
			};

			Method contactLetterCreatedMethod = parent.getClass().getMethod("contactLetterCreated", parameterTypes);
			contactLetterCreatedMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw new Exception("No contactLetterCreated method found"); }
		catch (IllegalAccessException e) { throw new Exception("The contactLetterCreated method could not be accessed"); }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * Opens the SMS dialog prefilled with the mobile field and an empty body.
	 */
	private void smsContact() throws Exception
	{
		sendSMS(mobileNumber.getText(), "");
	}

	/**
	 * Builds and shows a modal dialog with an editable number, a body area and a read-only
	 * character count. The count is the body document's length, updated on every key press,
	 * release and typed event, so typing "Hello" shows 5.
	 */
	private void sendSMS(String mobileNumber, String messageDetails) throws Exception
	{
		int maxBodySize = 160;
		final TextField mobilePhoneNumber = new TextField(12);
		final TextArea body = new TextArea(20, 40);
		final NumberField bodySize = new NumberField(5);
		body.addKeyListener
		(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent ke)
				{
					bodySize.setNumber(body.getDocument().getLength());
					bodySize.setForeground(Color.BLACK);
				}
				public void keyReleased(KeyEvent ke)
				{
					bodySize.setNumber(body.getDocument().getLength());
					bodySize.setForeground(Color.BLACK);
				}
				public void keyTyped(KeyEvent ke)
				{
					bodySize.setNumber(body.getDocument().getLength());
					bodySize.setForeground(Color.BLACK);
				}
			}
		);
		bodySize.setEditable(false);

		mobilePhoneNumber.setText(mobileNumber);
		body.setText(messageDetails);
		bodySize.setNumber(body.getDocument().getLength());
		bodySize.setForeground(Color.BLACK);

		// The dialog is modal, so setVisible at the end blocks until Ok succeeds or Cancel closes
		// it.
		final EscapeDialog smsDialog = new EscapeDialog(parentFrame, "SMS Contact", true);
		smsDialog.addWindowListener
		(
			new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					// Once the window is shown, the caret is moved to the start of the body and
					// focus is given to it, so typing starts in the message.
					body.setCaretPosition(0);
					body.requestFocus();
				}
			}
		);
		JButton okay = new JButton("Ok");
		okay.setMnemonic('O');
		okay.setPreferredSize(new Dimension(80, 25));
		okay.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						// The dialog is disposed only after sms returns normally. On any failure
						// the error is shown over the dialog, which stays open with focus on the
						// number for correction.
						sms(mobilePhoneNumber.getText(), body.getText());
						smsDialog.dispose();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(smsDialog, ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
						mobilePhoneNumber.requestFocus();
					}
				}
			}
		);
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					smsDialog.dispose();
				}
			}
		);

		JPanel mobilePhoneNumberPanel = new JPanel();
		mobilePhoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mobilePhoneNumberPanel.add(mobilePhoneNumber);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(0, 2, 5, 0));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);
		buttonPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
		JPanel bodySizePanel = new JPanel();
		bodySizePanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		bodySizePanel.add(new JLabel("Number of characters: "));
		bodySizePanel.add(bodySize);
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		topPanel.add(new JLabel("Mobile number: "));
		topPanel.add(mobilePhoneNumberPanel);
		topPanel.add(buttonPanel);
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridLayout(0, 2, 0, 0));
		bottomPanel.add(new JLabel(""));
		bottomPanel.add(bodySizePanel);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(5, 5));
		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(new JScrollPane(body), BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));

		smsDialog.getContentPane().add(panel, BorderLayout.CENTER);
		smsDialog.pack();
		Point point = parentFrame.getLocation();
		int frameHeight = parentFrame.getHeight();
		int frameWidth = parentFrame.getWidth();
		int dialogHeight = smsDialog.getHeight();
		int dialogWidth = smsDialog.getWidth();
		// Centres the dialog over the frame. For example, an 800x600 frame and a 400x300 dialog
		// give an offset of (200, 150) from the frame's top-left corner.
		int translateX = (int)(frameWidth / 2) - (int)(dialogWidth / 2);
		int translateY = (int)(frameHeight / 2) - (int)(dialogHeight / 2);
		point.translate(translateX, translateY);
		smsDialog.setLocation(point);
		smsDialog.setVisible(true);
	}

	/**
	 * Sends one SMS through an HTTP form service. Four settings are read from tblParameters row 1
	 * and must all be non-empty. Every value is URL-encoded as UTF-8 and posted, and the XML reply
	 * is checked for a success code. Only then is the message recorded through the owner and a
	 * confirmation shown.
	 */
	private void sms(String mobileNumber, String smsText) throws Exception
	{
		String smsUsername = "";
		String smsPassword = "";
		String smsAccount = "";
		String smsOriginator = "";
		String query =
			" select SMSUsername,\t" +
			" SMSPassword,\t" +
			" SMSAccount,\t" +
			" SMSOriginator" +
			" from   tblParameters" +
			" where  ID = 1";
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next())
			{
				smsUsername = resultSet.getString(1);
				smsPassword = resultSet.getString(2);
				smsAccount = resultSet.getString(3);
				smsOriginator = resultSet.getString(4);
				// Nulls become empty strings. When the row is missing, all four stay empty, so the
				// first check below throws "No SMS username has been set up" before any network
				// traffic happens.
				if (smsUsername != null) smsUsername = smsUsername.trim(); else smsUsername = "";
				if (smsPassword != null) smsPassword = smsPassword.trim(); else smsPassword = "";
				if (smsAccount != null) smsAccount = smsAccount.trim(); else smsAccount = "";
				if (smsOriginator != null) smsOriginator = smsOriginator.trim(); else smsOriginator = "";
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		if (smsUsername == null || smsUsername.equals(""))
		{
			throw new Exception("No SMS username has been set up");
		}
		if (smsPassword == null || smsPassword.equals(""))
		{
			throw new Exception("No SMS password has been set up");
		}
		if (smsAccount == null || smsAccount.equals(""))
		{
			throw new Exception("No SMS account reference has been set up");
		}
		if (smsOriginator == null || smsOriginator.equals(""))
		{
			throw new Exception("No SMS originator has been set up");
		}

		try
		{
			String clientID = URLEncoder.encode(smsUsername, "UTF-8");
			String clientPass = URLEncoder.encode(smsPassword, "UTF-8");
			String clientRef = URLEncoder.encode(smsAccount, "UTF-8");
			// The account value is used both as the billing reference and as the message
			// reference.
			String billingRef = URLEncoder.encode(smsAccount, "UTF-8");
			String body = URLEncoder.encode(smsText, "UTF-8");
			String connection = "2";
			String originator = URLEncoder.encode(smsOriginator, "UTF-8");
			String oType = "1";
			String destination = URLEncoder.encode(mobileNumber, "UTF-8");
			try
			{
				// The body is built as key=value pairs joined by "&", with keys and values
				// URL-encoded. The reply data and status notification URL are sent as empty
				// values.
				String data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("sendsms", "UTF-8");
				data = data + "&" + URLEncoder.encode("returncsvstring", "UTF-8") + "=" +
					URLEncoder.encode("false", "UTF-8");
				data = data + "&" + URLEncoder.encode("externallogin", "UTF-8") + "=" + clientID;
				data = data + "&" + URLEncoder.encode("password", "UTF-8") + "=" + clientPass;
				data = data + "&" + URLEncoder.encode("clientbillingreference", "UTF-8") + "=" + billingRef;
				data = data + "&" + URLEncoder.encode("clientmessagereference", "UTF-8") + "=" + clientRef;
				data = data + "&" + URLEncoder.encode("originator", "UTF-8") + "=" + originator;
				data = data + "&" + URLEncoder.encode("destinations", "UTF-8") + "=" + destination;
				data = data + "&" + URLEncoder.encode("body", "UTF-8") + "=" + body;
				data = data + "&" + URLEncoder.encode("validity", "UTF-8") + "=" + URLEncoder.encode("72", "UTF-8");
				data = data + "&" + URLEncoder.encode("charactersetid", "UTF-8") + "=" +
					URLEncoder.encode("2", "UTF-8");
				data = data + "&" + URLEncoder.encode("replymethodid", "UTF-8") + "=" +
					URLEncoder.encode("4", "UTF-8");
				data = data + "&" + URLEncoder.encode("replydata", "UTF-8") + "=" +
					URLEncoder.encode("", "UTF-8");
				data = data + "&" + URLEncoder.encode("statusnotificationurl", "UTF-8") + "=" +
					URLEncoder.encode("", "UTF-8");
				URL url = new URL("https://www.textapp.net/webservice/httpservice.aspx");
				URLConnection conn = url.openConnection();
				// Enabling output makes the HTTP connection send the form as a POST body.
				conn.setDoOutput(true);
				// The platform default charset is acceptable here because URLEncoder output
				// consists only of ASCII characters.
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();
				wr.close();
				// Get the response
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// The reply lines are rejoined with CRLF into one string so the XML parser can
				// read the whole reply.
				String result = "";
				String responseLine;
				while ((responseLine = rd.readLine()) != null)
				{
					result = result + responseLine + "\r\n";
				}
				rd.close();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Parse the service response without resolving external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(result));
				Document document = db.parse(is);
				document.getDocumentElement().normalize();
				// The reply must contain a Transaction element with Code and Description children.
				// If either is missing, item(0) returns null and the following call throws, which
				// the Ok button shows as an error.
				NodeList nodeList = document.getElementsByTagName("Transaction");
				Element element = (Element)nodeList.item(0);
				NodeList codeList = element.getElementsByTagName("Code");
				Element line = (Element)codeList.item(0);
				String returnCode = line.getFirstChild().getNodeValue();
				codeList = element.getElementsByTagName("Description");
				line = (Element)codeList.item(0);
				String returnDescription = line.getFirstChild().getNodeValue();
				// Any code other than "1" is treated as a failure and raised with the service's
				// description text.
				if (!returnCode.equals("1")) throw new Exception("SMS failed: " + returnDescription);
			}
			catch (MalformedURLException e) { throw e; }
			catch (IOException e) { throw e; }
		}
		catch (MalformedURLException e) { throw e; }
		catch (IOException e) { throw e; }
		catch (Exception e) { throw e; }

		// Reached only when the service returned code "1", so failed sends are never written to
		// the history.
		contactSMSSent(smsText);

		JOptionPane.showMessageDialog(parentFrame, "The SMS message has been sent",
			"SMS Sent", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Reflective callback to the owner's contactSMSSent(Long, String) with the current contactID.
	 * The exact-type rule of contactEmailSent applies.
	 */
	private void contactSMSSent(String smsText) throws Exception
	{
		try
		{
			Class [] parameterTypes =
			{
				Long.class, String.class
			};
			Object [] arguments =
			{
				new Long(contactID), smsText
			};

			Method contactSMSSentMethod = parent.getClass().getMethod("contactSMSSent", parameterTypes);
			contactSMSSentMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e) { throw new Exception("No contactSMSSent method found"); }
		catch (IllegalAccessException e) { throw new Exception("The contactSMSSent method could not be accessed"); }
		catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
	}

	/**
	 * The only requirement enforced here is a non-empty surname. Focus moves to the surname field
	 * before the exception is thrown, so the user lands on it after dismissing the error.
	 */
	public void checkMand() throws Exception
	{
		if (surname.getText().equals("")) { surname.requestFocus(); throw new Exception("Enter a surname"); }
		Address address = businessAddress.getAddress();
		if (address.getLine1() == null && address.getLine2() == null && address.getLine3() == null &&
			address.getTown() == null && address.getCounty() == null && address.getPostcode() == null &&
			address.getCountry() == null)
		{
		}
	}

	/**
	 * Initialises the sub-editors, loads both lookup lists, then clears. The lists must be filled
	 * before clear, because clear selects index 0 in both combos. A lookup error is shown but does
	 * not stop init, leaving just the blank entries to choose from.
	 */
	public void init()
	{
		businessAddress.init();
		homeAddress.init();
		contactHistory.init();
		try
		{
			getContactTypes();
			getCompanyBusinessActivities();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
		clear();
		contactType.requestFocus();
	}

	/**
	 * Resets every field, both address editors and the history to an empty new record with
	 * contactID 0, then refreshes the frame title from the emptied fields.
	 */
	public void clear()
	{
		contactID = 0;
		contactType.setSelectedIndex(0);
		salutation.setSelectedItem("");
		forenames.setText("");
		surname.setText("");
		companyOrganisationName.setText("");
		department.setText("");
		jobTitle.setText("");
		companyBusinessActivity.setSelectedIndex(0);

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
		contactHistory.clear();
		contactHistory.setContactEmailAddresses("");
		setFrameTitle();

		foundContact = false;
		contactType.requestFocus();
	}

	/**
	 * The contact name argument is ignored; only the ID is used.
	 */
	public void showContact(Long contactID, String contactName)
	{
		showContact(contactID);
	}

	/**
	 * Loads the given ID without clearing first. If no row matches, the widgets keep their
	 * previous content while foundContact becomes false.
	 */
	public void showContact(Long contactID)
	{
		this.contactID = contactID.longValue();
		try { find(); }
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Clears the form, sets the ID, and enables the previous/next arrows as the caller directs
	 * before loading. The arrows keep that state until the next call.
	 */
	public void find(long contactID, boolean enablePrevious, boolean enableNext) throws Exception
	{
		clear();
		this.contactID = contactID;
		previous.setEnabled(enablePrevious);
		next.setEnabled(enableNext);
		find();
	}

	/**
	 * Loads the row for contactID into the widgets. Text values are trimmed once set, and the type
	 * and activity names are found through the parallel vectors. Only when a row was found are the
	 * address editors and the history loaded, the semicolon-joined email list refreshed and the
	 * title updated.
	 */
	public void find() throws Exception
	{
		foundContact = false;

		String query =
			" select ContactTypeID,\t" +
			" Salutation,\t" +
			" Forenames,\t" +
			" Surname,\t" +
			" JobTitle,\t" +
			" CompanyOrganisationName,\t" +
			" Department,\t" +
			" BusinessAddressID,\t" +
			" BusinessPhoneNumber,\t" +
			" BusinessPhoneNumber2,\t" +
			" BusinessFaxNumber,\t" +
			" BusinessEmailAddress,\t" +
			" BusinessEmailAddress2,\t" +
			" BusinessWebsiteURL,\t" +
			" HomeAddressID,\t" +
			" HomePhoneNumber,\t" +
			" MobileNumber,\t" +
			" HomeEmailAddress,\t" +
			" CompanyBusinessActivityID,\t" +
			" ContactKeywords,\t" +
			" ContactNotes" +
			" from\t" +
			" tblContact" +
			" where\t" +
			" ID = " + contactID;
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next())
			{
				int contactTypeID = resultSet.getInt(1);
				// In this non-editable combo, a stored value that is not in the salutations list
				// leaves the selection unchanged.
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
				int companyBusinessActivityID = resultSet.getInt(19);
				keywords.setText(resultSet.getString(20));
				// The local variable notes shadows the editor field, which is why the editor is
				// written through this.notes below.
				String notes = resultSet.getString(21);

				if (!forenames.getText().equals("")) forenames.setText(forenames.getText().trim());
				if (!surname.getText().equals("")) surname.setText(surname.getText().trim());
				if (!jobTitle.getText().equals("")) jobTitle.setText(jobTitle.getText().trim());
				if (!companyOrganisationName.getText().equals("")) companyOrganisationName.setText(companyOrganisationName.getText().trim());
				if (!department.getText().equals("")) department.setText(department.getText().trim());
				if (!businessPhoneNumber.getText().equals("")) businessPhoneNumber.setText(businessPhoneNumber.getText().trim());
				if (!businessPhoneNumber2.getText().equals("")) businessPhoneNumber2.setText(businessPhoneNumber2.getText().trim());
				if (!businessFaxNumber.getText().equals("")) businessFaxNumber.setText(businessFaxNumber.getText().trim());
				if (!businessEmailAddress.getText().equals("")) businessEmailAddress.setText(businessEmailAddress.getText().trim());
				if (!businessEmailAddress2.getText().equals("")) businessEmailAddress2.setText(businessEmailAddress2.getText().trim());
				if (!businessWebsiteURL.getText().equals("")) businessWebsiteURL.setText(businessWebsiteURL.getText().trim());
				if (!homePhoneNumber.getText().equals("")) homePhoneNumber.setText(homePhoneNumber.getText().trim());
				if (!mobileNumber.getText().equals("")) mobileNumber.setText(mobileNumber.getText().trim());
				if (!homeEmailAddress.getText().equals("")) homeEmailAddress.setText(homeEmailAddress.getText().trim());
				if (!keywords.getText().equals("")) keywords.setText(keywords.getText().trim());
				// Empty or null notes clear the editor. Otherwise the caret goes to the top so the
				// start of the text is visible.
				if (notes != null && !notes.equals(""))
				{
					this.notes.setText(notes.trim());
					this.notes.setCaretPosition(0);
				}
				else this.notes.setText("");

				// Relies on init having loaded the lookup lists. An ID missing from them makes the
				// lookup throw.
				contactType.setSelectedItem(getContactTypeName(contactTypeID));
				companyBusinessActivity.setSelectedItem(getCompanyBusinessActivityName(companyBusinessActivityID));
				foundContact = true;
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		if (foundContact)
		{
			try
			{
				businessAddress.find(businessAddressID);
				homeAddress.find(homeAddressID);
				contactHistory.find(contactID);

				// Joins the non-empty addresses in the order business 1, business 2, home, using
				// ";". For example, business 1 set, business 2 empty and home set give two
				// addresses joined by one ";".
				String contactEmailAddresses = "";
				if (!businessEmailAddress.getText().equals("")) contactEmailAddresses = businessEmailAddress.getText();
				if (!businessEmailAddress2.getText().equals(""))
				{
					if (!contactEmailAddresses.equals("")) contactEmailAddresses = contactEmailAddresses + ";";
					contactEmailAddresses = contactEmailAddresses + businessEmailAddress2.getText();
				}
				if (!homeEmailAddress.getText().equals(""))
				{
					if (!contactEmailAddresses.equals("")) contactEmailAddresses = contactEmailAddresses + ";";
					contactEmailAddresses = contactEmailAddresses + homeEmailAddress.getText();
				}
				contactHistory.setContactEmailAddresses(contactEmailAddresses);
			}
			catch (Exception ex) { throw ex; }
			setFrameTitle();
		}
		contactType.requestFocus();
	}

	/**
	 * Writes the form to tblContact and returns the row's ID. The steps are: check mandatory
	 * fields; probe for an existing row to choose insert or update; turn each field into a quoted
	 * SQL literal, or null when empty; save both addresses for their IDs; run the statement; then
	 * save the history and refresh its email list.
	 */
	public long save() throws Exception
	{
		boolean insert = true;
		try { checkMand(); } catch (Exception me) { throw me; }

		String select =
			"select 0 from tblContact where ID = " + contactID;
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(select);
			if (resultSet.next()) insert = false;
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Type and activity IDs come from the displayed text through the parallel vectors, so the
		// blank choice stores 0.
		int contactTypeID = getContactTypeID((String)contactType.getSelectedItem());
		// These locals shadow the widget fields of the same name, so widgets are read through this
		// below.
		String salutation = null;
		String forenames = null;
		String surname = null;
		String jobTitle = null;
		String companyOrganisationName = null;
		String department = null;
		int companyBusinessActivityID = getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem());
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
		// The blank salutation at index 0 stays null and is stored as SQL null.
		if (this.salutation.getSelectedIndex() > 0 && !((String)this.salutation.getSelectedItem()).equals(""))
			salutation = "'" + StringManager.SQLStringFormat((String)this.salutation.getSelectedItem()) + "'";
		// Each non-empty value passes through StringManager.SQLStringFormat and is wrapped in
		// single quotes. Empty fields stay null.
		if (!this.forenames.getText().equals("")) forenames = "'" + StringManager.SQLStringFormat(this.forenames.getText()) + "'";
		if (!this.surname.getText().equals("")) surname = "'" + StringManager.SQLStringFormat(this.surname.getText()) + "'";
		if (!this.jobTitle.getText().equals("")) jobTitle = "'" + StringManager.SQLStringFormat(this.jobTitle.getText()) + "'";
		if (!this.companyOrganisationName.getText().equals(""))
			companyOrganisationName = "'" + StringManager.SQLStringFormat(this.companyOrganisationName.getText()) + "'";
		if (!this.department.getText().equals("")) department = "'" + StringManager.SQLStringFormat(this.department.getText()) + "'";
		if (!this.businessPhoneNumber.getText().equals(""))
			businessPhoneNumber = "'" + StringManager.SQLStringFormat(this.businessPhoneNumber.getText()) + "'";
		if (!this.businessPhoneNumber2.getText().equals(""))
			businessPhoneNumber2 = "'" + StringManager.SQLStringFormat(this.businessPhoneNumber2.getText()) + "'";
		if (!this.businessFaxNumber.getText().equals(""))
			businessFaxNumber = "'" + StringManager.SQLStringFormat(this.businessFaxNumber.getText()) + "'";
		if (!this.businessEmailAddress.getText().equals(""))
			businessEmailAddress = "'" + StringManager.SQLStringFormat(this.businessEmailAddress.getText()) + "'";
		if (!this.businessEmailAddress2.getText().equals(""))
			businessEmailAddress2 = "'" + StringManager.SQLStringFormat(this.businessEmailAddress2.getText()) + "'";
		if (!this.businessWebsiteURL.getText().equals(""))
			businessWebsiteURL = "'" + StringManager.SQLStringFormat(this.businessWebsiteURL.getText()) + "'";
		if (!this.homePhoneNumber.getText().equals(""))
			homePhoneNumber = "'" + StringManager.SQLStringFormat(this.homePhoneNumber.getText()) + "'";
		if (!this.mobileNumber.getText().equals(""))
			mobileNumber = "'" + StringManager.SQLStringFormat(this.mobileNumber.getText()) + "'";
		if (!this.homeEmailAddress.getText().equals(""))
			homeEmailAddress = "'" + StringManager.SQLStringFormat(this.homeEmailAddress.getText()) + "'";
		if (!this.keywords.getText().equals("")) keywords = "'" + StringManager.SQLStringFormat(this.keywords.getText()) + "'";
		if (!this.notes.getText().equals("")) notes = "'" + StringManager.SQLStringFormat(this.notes.getText()) + "'";
		String saveStatement = "";
		try
		{
			// The addresses are saved before the contact statement because their returned IDs go
			// into the row. An exception here stops the save before the contact row is written.
			businessAddressID = businessAddress.save();
			homeAddressID = homeAddress.save();
		}
		catch (Exception ex) { throw ex; }
		if (insert)
		{
			// A new ID replaces contactID, so the history save and all later callbacks use the
			// inserted row's key.
			try { contactID = IDGenerator.getID("tblContact", "ID"); } catch (Exception ex) { throw ex; }
			// Null locals are concatenated as the text null, which SQL reads as NULL. An empty job
			// title therefore appears as ",null," in the values list.
			saveStatement =
				" insert into tblContact" +
				"\t(" +
				"ID" +
				",\t ContactTypeID" +
				",\t Salutation" +
				",\t Forenames" +
				",\t Surname" +
				",\t JobTitle" +
				",\t CompanyOrganisationName" +
				",\t Department" +
				",\t BusinessAddressID" +
				",\t BusinessPhoneNumber" +
				",\t BusinessPhoneNumber2" +
				",\t BusinessFaxNumber" +
				",\t BusinessEmailAddress" +
				",\t BusinessEmailAddress2" +
				",\t BusinessWebsiteURL" +
				",\t HomeAddressID" +
				",\t HomePhoneNumber" +
				",\t MobileNumber" +
				",\t HomeEmailAddress" +
				",\t CompanyBusinessActivityID" +
				",\t ContactKeywords" +
				",\t ContactNotes" +
				") values (" + contactID +
				"," + contactTypeID +
				"," + salutation +
				"," + forenames +
				"," + surname +
				"," + jobTitle +
				"," + companyOrganisationName +
				"," + department +
				"," + businessAddressID +
				"," + businessPhoneNumber +
				"," + businessPhoneNumber2 +
				"," + businessFaxNumber +
				"," + businessEmailAddress +
				"," + businessEmailAddress2 +
				"," + businessWebsiteURL +
				"," + homeAddressID +
				"," + homePhoneNumber +
				"," + mobileNumber +
				"," + homeEmailAddress +
				"," + companyBusinessActivityID +
				"," + keywords +
				"," + notes +
				")";
		}
		else
		{
			// The update rewrites every column, so a field cleared in the form becomes NULL in the
			// row.
			saveStatement =
				" update tblContact" +
				" set" +
				"    ContactTypeID = " + contactTypeID + "," +
				"\t     Salutation = " + salutation + "," +
				"\t     Forenames = " + forenames + "," +
				"\t     Surname = " + surname + "," +
				"\t     JobTitle = " + jobTitle + "," +
				"\t     CompanyOrganisationName = " + companyOrganisationName + "," +
				"\t     Department = " + department + "," +
				"\t     BusinessAddressID = " + businessAddressID + "," +
				"\t     BusinessPhoneNumber = " + businessPhoneNumber + "," +
				"\t     BusinessPhoneNumber2 = " + businessPhoneNumber2 + "," +
				"\t     BusinessFaxNumber = " + businessFaxNumber + "," +
				"\t     BusinessEmailAddress = " + businessEmailAddress + "," +
				"\t     BusinessEmailAddress2 = " + businessEmailAddress2 + "," +
				"\t     BusinessWebsiteURL = " + businessWebsiteURL + "," +
				"\t     HomeAddressID = " + homeAddressID + "," +
				"\t     HomePhoneNumber = " + homePhoneNumber + "," +
				"\t     MobileNumber = " + mobileNumber + "," +
				"\t     HomeEmailAddress = " + homeEmailAddress + "," +
				"\t     CompanyBusinessActivityID = " + companyBusinessActivityID + "," +
				"\t     ContactKeywords = " + keywords + "," +
				"\t     ContactNotes = " + notes +
				" where" +
				"  ID = " + contactID;
		}
		try
		{
			Params.db_statement.executeUpdate(saveStatement);
			// History rows are saved only after the contact row exists, with the final contactID.
			contactHistory.save(contactID);
			String contactEmailAddresses = "";
			if (!this.businessEmailAddress.getText().equals(""))
				contactEmailAddresses = this.businessEmailAddress.getText();
			if (!this.businessEmailAddress2.getText().equals(""))
			{
				if (!contactEmailAddresses.equals("")) contactEmailAddresses = contactEmailAddresses + ";";
				contactEmailAddresses = contactEmailAddresses + this.businessEmailAddress2.getText();
			}
			if (!this.homeEmailAddress.getText().equals(""))
			{
				if (!contactEmailAddresses.equals("")) contactEmailAddresses = contactEmailAddresses + ";";
				contactEmailAddresses = contactEmailAddresses + this.homeEmailAddress.getText();
			}
			contactHistory.setContactEmailAddresses(contactEmailAddresses);
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex) { throw ex; }
		// From here on, modified compares against the row just written.
		foundContact = true;
		return contactID;
	}

	/**
	 * Reports whether the form differs from what is stored. When foundContact is true the row is
	 * re-read, with nulls turned into "" and values trimmed, then compared with the trimmed
	 * widgets; otherwise every stored value counts as "" or 0, so any entered text counts as a
	 * change. The address editors and the history are consulted as well.
	 */
	public boolean modified()
	{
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
		String keywords = "";
		String notes = "";
		if (foundContact)
		{
			String query =
				" select ContactTypeID,\t" +
				"     Salutation,\t" +
				"     Forenames,\t" +
				"     Surname,\t" +
				"     JobTitle,\t" +
				"     CompanyOrganisationName,\t" +
				"     Department,\t" +
				"     BusinessPhoneNumber,\t" +
				"     BusinessPhoneNumber2,\t" +
				"     BusinessFaxNumber,\t" +
				"     BusinessEmailAddress,\t" +
				"     BusinessEmailAddress2,\t" +
				"     BusinessWebsiteURL,\t" +
				"     HomePhoneNumber,\t" +
				"     MobileNumber,\t" +
				"     HomeEmailAddress,\t" +
				"     CompanyBusinessActivityID,\t" +
				"     ContactKeywords,\t" +
				"     ContactNotes" +
				" from   tblContact" +
				" where  ID = " + contactID;
			try
			{
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next())
				{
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
					keywords = resultSet.getString(18);
					notes = resultSet.getString(19);

					if (salutation != null) salutation = salutation.trim(); else salutation = "";
					if (forenames != null) forenames = forenames.trim(); else forenames = "";
					if (surname != null) surname = surname.trim(); else surname = "";
					if (jobTitle != null) jobTitle = jobTitle.trim(); else jobTitle = "";
					if (companyOrganisationName != null) companyOrganisationName = companyOrganisationName.trim(); else companyOrganisationName = "";
					if (department != null) department = department.trim(); else department = "";
					if (businessPhoneNumber != null) businessPhoneNumber = businessPhoneNumber.trim(); else businessPhoneNumber = "";
					if (businessPhoneNumber2 != null) businessPhoneNumber2 = businessPhoneNumber2.trim(); else businessPhoneNumber2 = "";
					if (businessFaxNumber != null) businessFaxNumber = businessFaxNumber.trim(); else businessFaxNumber = "";
					if (businessEmailAddress != null) businessEmailAddress = businessEmailAddress.trim(); else businessEmailAddress = "";
					if (businessEmailAddress2 != null) businessEmailAddress2 = businessEmailAddress2.trim(); else businessEmailAddress2 = "";
					if (businessWebsiteURL != null) businessWebsiteURL = businessWebsiteURL.trim(); else businessWebsiteURL = "";
					if (homePhoneNumber != null) homePhoneNumber = homePhoneNumber.trim(); else homePhoneNumber = "";
					if (mobileNumber != null) mobileNumber = mobileNumber.trim(); else mobileNumber = "";
					if (homeEmailAddress != null) homeEmailAddress = homeEmailAddress.trim(); else homeEmailAddress = "";
					if (keywords != null) keywords = keywords.trim(); else keywords = "";
					if (notes != null) notes = notes.trim(); else notes = "";
				}
				resultSet.close();
			}
			catch (Exception ex) { return false; }
		}
		// The salutation widget is compared untrimmed, with a null selection treated as "".
		String sal = (String)this.salutation.getSelectedItem();
		if (sal == null) sal = "";
		// The blank type choice maps to 0, which matches both a stored 0 and the default for a
		// record that is not yet stored.
		if (contactTypeID != getContactTypeID((String)contactType.getSelectedItem())) modifiedFlag = true;
		if (!salutation.equals(sal)) modifiedFlag = true;
		if (!forenames.equals(this.forenames.getText().trim())) modifiedFlag = true;
		if (!surname.equals(this.surname.getText().trim())) modifiedFlag = true;
		if (!companyOrganisationName.equals(this.companyOrganisationName.getText().trim())) modifiedFlag = true;
		if (!department.equals(this.department.getText().trim())) modifiedFlag = true;
		if (!jobTitle.equals(this.jobTitle.getText().trim())) modifiedFlag = true;
		if (companyBusinessActivityID !=
			getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem())) modifiedFlag = true;
		if (!businessPhoneNumber.equals(this.businessPhoneNumber.getText().trim())) modifiedFlag = true;
		if (!businessPhoneNumber2.equals(this.businessPhoneNumber2.getText().trim())) modifiedFlag = true;
		if (!businessFaxNumber.equals(this.businessFaxNumber.getText().trim())) modifiedFlag = true;
		if (!businessEmailAddress.equals(this.businessEmailAddress.getText().trim())) modifiedFlag = true;
		if (!businessEmailAddress2.equals(this.businessEmailAddress2.getText().trim())) modifiedFlag = true;
		if (!businessWebsiteURL.equals(this.businessWebsiteURL.getText().trim())) modifiedFlag = true;
		if (!homePhoneNumber.equals(this.homePhoneNumber.getText().trim())) modifiedFlag = true;
		if (!mobileNumber.equals(this.mobileNumber.getText().trim())) modifiedFlag = true;
		if (!homeEmailAddress.equals(this.homeEmailAddress.getText().trim())) modifiedFlag = true;
		if (!keywords.equals(this.keywords.getText().trim())) modifiedFlag = true;
		if (!notes.equals(this.notes.getText().trim())) modifiedFlag = true;
		if (businessAddress.modified()) modifiedFlag = true;
		if (homeAddress.modified()) modifiedFlag = true;
		if (contactHistory.modified()) modifiedFlag = true;
		return modifiedFlag;
	}

	/**
	 * Overrides Component.addKeyListener to register the listener on every editable child,
	 * including the address editors and the history. The panel itself is not registered, so the
	 * owner hears keys typed into any field.
	 */
	public void addKeyListener(KeyListener l)
	{
		contactType.addKeyListener(l);
		salutation.addKeyListener(l);
		forenames.addKeyListener(l);
		surname.addKeyListener(l);
		companyOrganisationName.addKeyListener(l);
		department.addKeyListener(l);
		jobTitle.addKeyListener(l);
		companyBusinessActivity.addKeyListener(l);
		businessPhoneNumber.addKeyListener(l);
		businessPhoneNumber2.addKeyListener(l);
		businessFaxNumber.addKeyListener(l);
		businessEmailAddress.addKeyListener(l);
		businessEmailAddress2.addKeyListener(l);
		businessWebsiteURL.addKeyListener(l);
		homePhoneNumber.addKeyListener(l);
		mobileNumber.addKeyListener(l);
		homeEmailAddress.addKeyListener(l);
		keywords.addKeyListener(l);
		notes.addKeyListener(l);
		businessAddress.addKeyListener(l);
		homeAddress.addKeyListener(l);
		contactHistory.addKeyListener(l);
	}

	/**
	 * Deletes a contact and everything that hangs off it. History rows are walked on db_statement3
	 * and attachments on db_statement2, while deletes run on db_statement. Separate statements are
	 * needed because running another statement on a JDBC Statement closes its open ResultSet. Per
	 * history row, email entries lose their attachments, email row and files, and letter entries
	 * lose their letter row; the addresses and the contact row go last.
	 */
	public static void deleteContact(long contactID) throws Exception
	{
		String query = "";
		String query2 = "";
		String query3 = "";
		String delete = "";
		Vector<File> attachmentFiles = new Vector<File>();

		try
		{
			query3 =
				" select ID,\t" +
				" ContactType,\t" +
				" EmailID,\t" +
				" LetterID" +
				" from   tblContactHistory" +
				" where  ContactID = " + contactID;
			ResultSet resultSet3 = Params.db_statement3.executeQuery(query3);
			while (resultSet3.next())
			{
				int contactHistoryID = resultSet3.getInt(1);
				int contactType = resultSet3.getInt(2);
				long emailID = resultSet3.getLong(3);
				long letterID = resultSet3.getLong(4);

				// Email history entry
				if (contactType == 1)
				{
					// The file list is renewed for each email so the files of an earlier email are
					// not deleted a second time.
					attachmentFiles = new Vector<File>();
					query2 =
						" select AttachmentID,\t" +
						" Filename" +
						" from   tblEmailAttachment" +
						" where  EmailID = " + emailID;
					ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);
					while (resultSet2.next())
					{
						int attachmentID = resultSet2.getInt(1);
						String filename = resultSet2.getString(2);
						delete =
							" delete from tblEmailAttachment" +
							" where  EmailID = " + emailID +
							" and    AttachmentID = " + attachmentID;
						Params.db_statement.executeUpdate(delete);
						if (filename != null)
						{
							File attachmentFile = new File(filename.trim());
							attachmentFiles.addElement(attachmentFile);
						}
					}
					resultSet2.close();
					delete =
						" delete from tblEmail" +
						" where  ID = " + emailID;
					Params.db_statement.executeUpdate(delete);
					// Files are deleted only after their database rows have been removed.
					for (int i = 0; i < attachmentFiles.size(); i++)
					{
						File attachmentFile = attachmentFiles.elementAt(i);
						attachmentFile.delete();
					}
					// The email's attachment folder is named after its ID under
					// Params.attachmentDirectory, so email 42 uses folder "42". The folder is only
					// queued in Params.tempFiles here, not deleted.
					File directory = new File(Params.attachmentDirectory, "" + emailID);
					Params.tempFiles.addElement(directory);
				}
				// Letter history entry
				if (contactType == 2)
				{
					delete =
						" delete from tblLetter" +
						" where  ID = " + letterID;
					Params.db_statement.executeUpdate(delete);
				}
				delete =
					" delete from tblContactHistory" +
					" where  ContactID = " + contactID +
					" and    ID = " + contactHistoryID;
				Params.db_statement.executeUpdate(delete);
			}
			resultSet3.close();

			// If the contact row is missing, both IDs stay 0 and the address deletes below target
			// ID 0.
			long businessAddressID = 0;
			long homeAddressID = 0;
			query =
				" select BusinessAddressID,\t" +
				"     HomeAddressID" +
				" from   tblContact" +
				" where  ID = " + contactID;
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next())
			{
				businessAddressID = resultSet.getLong(1);
				homeAddressID = resultSet.getLong(2);
			}
			resultSet.close();

			delete =
				" delete from tblAddress" +
				" where  ID = " + businessAddressID;
			Params.db_statement.executeUpdate(delete);
			delete =
				" delete from tblAddress" +
				" where  ID = " + homeAddressID;
			Params.db_statement.executeUpdate(delete);
			delete =
				" delete from tblContact" +
				" where  ID = " + contactID;
			Params.db_statement.executeUpdate(delete);
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception e) { throw e; }
	}

	/**
	 * Returns focus to this panel when a dialog it opened reports that it has closed.
	 */
	public void dialogClosed() { requestFocus(); }

	public String getContactType() { return (String)contactType.getSelectedItem(); }

	/**
	 * Overrides Component.getName to return the formatted contact name instead of the component
	 * name, so Swing code that calls getName on this panel also gets that name.
	 */
	public String getName()
	{
		return Params.formatName((String)salutation.getSelectedItem(),
			forenames.getText(), surname.getText());
	}

	public String getCompanyOrganisationName() { return companyOrganisationName.getText(); }

	public String getJobTitle() { return jobTitle.getText(); }

	/**
	 * Returns the Address currently held by the business editor, including any unsaved edits.
	 */
	public Address getBusinessAddress() { return businessAddress.getAddress(); }

	public String getBusinessPhoneNumber() { return businessPhoneNumber.getText(); }

	public String getBusinessPhoneNumber2() { return businessPhoneNumber2.getText(); }

	public String getBusinessFaxNumber() { return businessFaxNumber.getText(); }

	public String getBusinessEmailAddress() { return businessEmailAddress.getText(); }

	public String getBusinessEmailAddress2() { return businessEmailAddress2.getText(); }

	/**
	 * Returns the Address currently held by the home editor.
	 */
	public Address getHomeAddress() { return homeAddress.getAddress(); }

	public String getHomePhoneNumber() { return homePhoneNumber.getText(); }

	public String getMobileNumber() { return mobileNumber.getText(); }

	public String getHomeEmailAddress() { return homeEmailAddress.getText(); }

	/**
	 * Reloads the history tab for the current contactID, for example after the owner has recorded
	 * an email, letter or SMS.
	 */
	public void refreshContactHistory() throws Exception
	{
		try { contactHistory.find(contactID); }
		catch (Exception ex) { throw ex; }
	}

	/**
	 * Turns the displayed record into a new unsaved one. All IDs, including those held by the
	 * address editors, are zeroed so the next save inserts a new contact and new addresses instead
	 * of overwriting the source. The personal fields are cleared, while company, type, activity
	 * and department are kept. Business and home details are kept only when their flag is true.
	 * Keywords, notes and history are always cleared, and foundContact goes false.
	 */
	public void cloneContact(boolean copyBusiness, boolean copyHome)
	{
		contactID = 0;
		businessAddressID = 0;
		homeAddressID = 0;
		businessAddress.setAddressID(0);
		homeAddress.setAddressID(0);

		salutation.setSelectedIndex(0);
		forenames.setText("");
		surname.setText("");
		jobTitle.setText("");

		if (!copyBusiness)
		{
			businessAddress.clear();
			businessPhoneNumber.setText("");
			businessPhoneNumber2.setText("");
			businessFaxNumber.setText("");
			businessEmailAddress.setText("");
			businessEmailAddress2.setText("");
			businessWebsiteURL.setText("");
		}
		if (!copyHome)
		{
			homeAddress.clear();
			homePhoneNumber.setText("");
			mobileNumber.setText("");
			homeEmailAddress.setText("");
		}
		keywords.setText("");
		notes.setText("");
		contactHistory.clear();

		foundContact = false;
	}
}
