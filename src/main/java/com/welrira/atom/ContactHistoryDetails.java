/*
 * Runs a non-modal dialog that shows, adds or edits one contact-history entry: date/time, type,
 * direction, user, notes and an optional correspondence file, plus a card area for an imported
 * email or a stored letter. viewDetails or addDetails loads the fields, saves a snapshot that
 * modified() later compares against, and shows the dialog. The type and direction combo listeners
 * decide which card, file controls and dialog size appear. Results go to the parent object by
 * reflection: saveDetails(Byte, Integer) on OK, contactEmailSent after an email is sent, and
 * dialogClosed() once the window closes. The public getters expose the current field values.
 */
package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.attachment.AttachmentsIterator;
import com.moyosoft.connector.ms.outlook.attachment.OutlookAttachment;
import com.moyosoft.connector.ms.outlook.item.ImportanceType;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;
import com.welrira.textfields.DateTimeField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EmailMessage;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.FileManager;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Registers itself as the KeyListener of its own input fields and buttons, so Alt+F1 reaches
 * help() from whichever of them has focus.
 */
class ContactHistoryDetails extends JPanel implements KeyListener {
	/**
	 * Typed only as Object, so any class works as the receiver if it declares the public methods
	 * that saveDetails, contactEmailSent and dialogClosed look up by reflection.
	 */
	private Object parent;
	private long contactID;
	/**
	 * mode and rowId are never read here except to be boxed and passed to the parent's
	 * saveDetails; setMode and setRow replace them between uses of the same instance.
	 */
	private byte mode;
	private int rowId;
	/**
	 * Used twice: as the filter passed to ImportEmail.selectEmail, and as the prefilled To list in
	 * emailFile.
	 */
	private String contactEmailAddresses;
	private MyEscapeDialog dialog;
	private JButton okay = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	private JButton print = new JButton("Print");
	private DateTimeField contactDateTime = new DateTimeField(10);
	/**
	 * The selected index drives the layout. Index 0 is rejected by okayAction, 1 shows the Email
	 * card, 2 handles letters and shows Print, 3 enlarges the notes and hides the file row, and 5
	 * is the only type allowed without a direction.
	 */
	private JComboBox contactType = new JComboBox(Params.contactTypes);
	private JComboBox contactDirection = new JComboBox(Params.contactDirections);
	private JComboBox user = new JComboBox();
	private TextArea contactNotes = new TextArea();
	private JScrollPane contactNotesPane = new JScrollPane(contactNotes);
	private JLabel correspondenceFilenameLabel = new JLabel("File: ");
	private TextField correspondenceFilename = new TextField(33);
	private JButton getFilename = new JButton(Images.moreIcon);
	private JButton viewFile = new JButton(Images.openIcon);
	private JButton emailFile = new JButton(Images.emailIcon);
	private JButton importEmail = new JButton("Import ...");
	/**
	 * The card panel holds three cards named "", "Email" and "Letter"; the names passed to show()
	 * must match the ones added near the end of createDialog.
	 */
	private CardLayout contactDetailsLayout = new CardLayout();
	private JPanel contactDetailsPanel = new JPanel();
	/**
	 * 0 means no email is linked. It is set from viewDetails or from the new ID created during
	 * importEmail, and clear() resets it. The type listener and windowOpened test it.
	 */
	private long emailID = 0;
	private EmailReadingPane emailMessageDetails = new EmailReadingPane(this);
	private JScrollPane emailMessageDetailsPane = new JScrollPane(
			emailMessageDetails);
	/**
	 * 0 means no letter is linked. Only viewDetails sets it. A non-zero value locks the type,
	 * direction and date, and loads the letter text.
	 */
	private long letterID = 0;
	private HTMLViewer letter;
	private JScrollPane letterDetailsPane;
	private JPanel letterPanel;

	/**
	 * Snapshot of the values as loaded, written by viewDetails or addDetails; modified() compares
	 * the live fields against it to decide whether to prompt on cancel.
	 */
	private String originalContactDateTime = "";
	private int originalContactType = 0;
	private int originalContactDirection = 0;
	private String originalUserID = "";
	private String originalContactNotes = "";
	private String originalCorrespondenceFilename = "";
	private long originalEmailID = 0;
	/**
	 * Parallel lists matching the user combo entry for entry. Index 0 is the blank entry in all
	 * three, so the same index links a displayed name to its ID.
	 */
	private Vector<String> userIDs = new Vector<String>();
	private Vector<String> userNames = new Vector<String>();

	/**
	 * Builds the dialog but does not show it; it stays hidden until viewDetails or addDetails
	 * calls setVisible.
	 */
	ContactHistoryDetails(Object parent, long contactID, byte mode, int rowId,
			String contactEmailAddresses) {
		super();

		this.parent = parent;
		this.contactID = contactID;
		this.mode = mode;
		this.rowId = rowId;
		this.contactEmailAddresses = contactEmailAddresses;

		createDialog();
		init();
	}

	/**
	 * Wires every listener, nests the fields into boxes and panels, installs the three cards, and
	 * then packs the dialog and centres it over the main frame.
	 */
	private void createDialog() {

		// Create the dialog
		dialog = new MyEscapeDialog(Params.frame,
				Params.licensedApplicationTitle + " - Contact History Details",
				false);
		// Closing the window goes through cancelAction, so the save prompt appears just as it does
		// for the Cancel button.
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelAction();
			}
		});

		// Create the dialog components.
		contactNotes.setLineWrap(true);
		contactNotes.setWrapStyleWord(true);

		okay.setMnemonic('O');
		// Validation and save failures from okayAction appear as an error box, and the dialog
		// stays open for correction.
		okay.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					okayAction();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(dialog, ex.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		cancel.setMnemonic('C');
		cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				cancelAction();
			}
		});

		// Print starts hidden; only the type-2 branch of the type listener makes it visible.
		print.setVisible(false);
		print.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				print();
			}
		});

		// Starts hidden; the type listener shows it only for type 1 while no email is linked, and
		// viewDetails hides it again.
		importEmail.setVisible(false);

		letter = new HTMLViewer(Params.frame);
		letterDetailsPane = new JScrollPane(letter);
		// The 750x400 letter size matches the card size that the listeners set when they show the
		// Letter card.
		letter.setPreferredSize(new java.awt.Dimension(750, 400));
		letter.setScrollPaneBorder(new javax.swing.border.LineBorder(
				Color.white, 5));

		letterPanel = new JPanel();
		letterPanel.setBackground(new Color(163, 162, 187));
		letterPanel.setLayout(new BorderLayout());
		letterPanel.add(letterDetailsPane, BorderLayout.CENTER);
		letterPanel.setBorder(new CompoundBorder((new EmptyBorder(6, 6, 6, 6)),
				new LineBorder(Color.black)));

		// Create the combo boxes.
		contactType.setPreferredSize(new Dimension(100, 22));
		contactType.setEditable(false);
		contactType.setBackground(Color.white);
		contactType
				.setFont(contactType.getFont().deriveFont(java.awt.Font.PLAIN));
		// Each branch picks the card, sets the file-row visibility, the notes pane size, the card
		// panel size and the dialog size, and then calls reDraw to pack and recentre. For example,
		// choosing index 3 hides the file row, sets a 400x400 notes pane and a 620x520 dialog, and
		// shrinks the card panel to 1x1 so the empty card takes no space.
		contactType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (contactType.getSelectedIndex() == 1) {
					contactDetailsLayout.show(contactDetailsPanel, "Email");
					correspondenceFilenameLabel.setVisible(false);
					correspondenceFilename.setVisible(false);
					getFilename.setVisible(false);
					viewFile.setVisible(false);
					emailFile.setVisible(false);
					// An email can be imported only once; after emailID is set, the button stays
					// hidden.
					if (emailID == 0) {
						importEmail.setVisible(true);
					} else {
						importEmail.setVisible(false);
					}
					print.setVisible(false);
					contactNotesPane.setPreferredSize(new Dimension(400, 100));
					contactNotesPane.setMinimumSize(new Dimension(400, 100));
					contactDetailsPanel
							.setPreferredSize(new Dimension(750, 400));
					dialog.setPreferredSize(new Dimension(800, 700));
					dialog.setMinimumSize(new Dimension(800, 700));
					reDraw();
				} else if (contactType.getSelectedIndex() == 2) {
					// A new letter (letterID 0) has its direction forced to index 2 and locked.
					// setSelectedIndex also fires the direction listener, which runs its own
					// type-2 layout before this branch continues. Only direction 1 shows the
					// Letter card.
					if (letterID == 0) {
						contactDirection.setSelectedIndex(2);
						contactDirection.setEnabled(false);
					}
					importEmail.setVisible(false);
					if (contactDirection.getSelectedIndex() == 1) {
						contactDetailsLayout.show(contactDetailsPanel,
								"Letter");
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(750,
								400));
						dialog.setPreferredSize(new Dimension(800, 700));
						dialog.setMinimumSize(new Dimension(800, 700));
					} else {
						contactDetailsLayout.show(contactDetailsPanel, "");
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 250));
						dialog.setMinimumSize(new Dimension(620, 250));
					}
					print.setVisible(true);
					reDraw();
				} else {

					// Any type other than 1 or 2 resets the direction to index 0 and re-enables
					// it, which undoes the lock applied for a new letter.
					contactDetailsLayout.show(contactDetailsPanel, "");
					contactDirection.setSelectedIndex(0);
					contactDirection.setEnabled(true);
					importEmail.setVisible(false);
					if (contactType.getSelectedIndex() == 3) {
						correspondenceFilenameLabel.setVisible(false);
						correspondenceFilename.setVisible(false);
						getFilename.setVisible(false);
						viewFile.setVisible(false);
						emailFile.setVisible(false);
						contactNotesPane.setPreferredSize(new Dimension(400,
								400));
						contactNotesPane.setMinimumSize(new Dimension(400, 400));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 520));
						dialog.setMinimumSize(new Dimension(620, 520));
					} else {
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 250));
						dialog.setMinimumSize(new Dimension(620, 250));
					}
					print.setVisible(false);
					reDraw();
				}
			}
		});

		// Create the combo boxes.
		contactDirection.setPreferredSize(new Dimension(100, 22));
		contactDirection.setEditable(false);
		contactDirection.setBackground(Color.white);
		contactDirection.setFont(contactDirection.getFont().deriveFont(
				java.awt.Font.PLAIN));
		// Repeats the type listener's layout for the current type whenever the direction changes.
		// Under type 2 it switches between the Letter card (direction 1) and the empty card. It
		// never changes the card for type 1, and it only hides Print in the final branch.
		contactDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (contactType.getSelectedIndex() == 1) {
					contactNotesPane.setPreferredSize(new Dimension(400, 100));
					contactNotesPane.setMinimumSize(new Dimension(400, 100));
					contactDetailsPanel.setPreferredSize(new Dimension(750, 400));
					dialog.setPreferredSize(new Dimension(800, 700));
					dialog.setMinimumSize(new Dimension(800, 700));
					reDraw();
				} else if (contactType.getSelectedIndex() == 2) {
					if (contactDirection.getSelectedIndex() == 1) {
						contactDetailsLayout.show(contactDetailsPanel,
								"Letter");
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(750,
								400));
						dialog.setPreferredSize(new Dimension(800, 700));
						dialog.setMinimumSize(new Dimension(800, 700));
					} else {
						contactDetailsLayout.show(contactDetailsPanel, "");
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 250));
						dialog.setMinimumSize(new Dimension(620, 250));
					}
					reDraw();
				} else {
					if (contactType.getSelectedIndex() == 3) {
						correspondenceFilenameLabel.setVisible(false);
						correspondenceFilename.setVisible(false);
						getFilename.setVisible(false);
						viewFile.setVisible(false);
						emailFile.setVisible(false);
						contactNotesPane.setPreferredSize(new Dimension(400,
								400));
						contactNotesPane.setMinimumSize(new Dimension(400, 400));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 520));
						dialog.setMinimumSize(new Dimension(620, 520));
					} else {
						correspondenceFilenameLabel.setVisible(true);
						correspondenceFilename.setVisible(true);
						getFilename.setVisible(true);
						viewFile.setVisible(true);
						emailFile.setVisible(true);
						contactNotesPane
								.setPreferredSize(new Dimension(400, 100));
						contactNotesPane.setMinimumSize(new Dimension(400, 100));
						contactDetailsPanel.setPreferredSize(new Dimension(1, 1));
						dialog.setPreferredSize(new Dimension(620, 250));
						dialog.setMinimumSize(new Dimension(620, 250));
					}
					print.setVisible(false);
					reDraw();
				}
			}
		});

		// Create the combo boxes.
		user.setPreferredSize(new Dimension(200, 22));
		user.setEditable(false);
		user.setBackground(Color.white);
		user.setFont(user.getFont().deriveFont(java.awt.Font.PLAIN));

		// Add key listener to the components.
		contactDateTime.addKeyListener(this);
		contactType.addKeyListener(this);
		contactDirection.addKeyListener(this);
		user.addKeyListener(this);
		contactNotes.addKeyListener(this);
		correspondenceFilename.addKeyListener(this);
		getFilename.addKeyListener(this);
		viewFile.addKeyListener(this);
		emailFile.addKeyListener(this);
		okay.addKeyListener(this);
		cancel.addKeyListener(this);

		getFilename.setPreferredSize(new Dimension(25, 22));
		getFilename.setMinimumSize(new Dimension(25, 22));
		getFilename.setMaximumSize(new Dimension(25, 22));
		getFilename.setToolTipText("Select a file");
		getFilename.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				chooseFilename();
			}
		});

		viewFile.setPreferredSize(new Dimension(22, 22));
		viewFile.setToolTipText("Open the file");
		viewFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// With an empty filename the button does nothing. Otherwise the file is handed to
				// the desktop's associated application, and any failure appears as an error box.
				if (!correspondenceFilename.getText().equals("")) {
					try {
						Desktop.open(new File(correspondenceFilename.getText()));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame,
								ex.getMessage(), "Atom - Contact Details",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		emailFile.setPreferredSize(new Dimension(22, 22));
		emailFile.setToolTipText("Email the file");
		emailFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// emailFile saves the contact first, so a save or send failure is reported here
				// and no email dialog appears.
				if (!correspondenceFilename.getText().equals("")) {
					try {
						emailFile();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(Params.frame,
								ex.getMessage(), "Atom - Contact Details",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		importEmail.setPreferredSize(new Dimension(80, 22));
		importEmail.setToolTipText("Import email details");
		importEmail.setMnemonic('I');
		importEmail.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					importEmail();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(Params.frame,
							ex.getMessage(), "Atom - Contact Details",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// An existing email or letter has its type locked, so focus goes to the notes; a new entry
		// starts on the type combo.
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				if ((emailID > 0) || (letterID > 0)) {
					contactNotes.requestFocus();
				} else {
					contactType.requestFocus();
				}
			}

			// windowClosed fires after dispose(), so every path that disposes the dialog (OK,
			// Cancel, No, close()) notifies the parent through dialogClosed.
			public void windowClosed(WindowEvent e) {
				dialogClosed();
			}
		});

		JPanel contactTypePanel = new JPanel();
		contactTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactTypePanel.add(contactType);
		JPanel contactDirectionPanel = new JPanel();
		contactDirectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactDirectionPanel.add(contactDirection);
		contactDirectionPanel.add(new JLabel("    " + "User: "));
		contactDirectionPanel.add(user);
		contactDirectionPanel.add(new JLabel("    "));
		contactDirectionPanel.add(importEmail);
		JPanel contactDateTimePanel = new JPanel();
		contactDateTimePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactDateTimePanel.add(contactDateTime);
		JPanel contactNotesPanel = new JPanel();
		contactNotesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactNotesPanel.add(contactNotesPane);
		JPanel correspondenceFilenamePanel = new JPanel();
		correspondenceFilenamePanel
				.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		correspondenceFilenamePanel.add(correspondenceFilename);
		correspondenceFilenamePanel.add(new JLabel("  "));
		correspondenceFilenamePanel.add(getFilename);
		correspondenceFilenamePanel.add(new JLabel("  "));
		correspondenceFilenamePanel.add(viewFile);
		correspondenceFilenamePanel.add(new JLabel("  "));
		correspondenceFilenamePanel.add(emailFile);

		Box fieldBox = Box.createVerticalBox();
		Box contactTypeBox = Box.createHorizontalBox();
		Box contactDirectionBox = Box.createHorizontalBox();
		Box contactDateTimeBox = Box.createHorizontalBox();
		Box contactNotesBox = Box.createHorizontalBox();
		Box correspondenceFilenameBox = Box.createHorizontalBox();
		contactTypeBox.add(new JLabel("Type:"));
		contactTypeBox.add(Box.createHorizontalStrut(30));
		contactTypeBox.add(contactTypePanel);
		contactDirectionBox.add(new JLabel("Contact:"));
		contactDirectionBox.add(Box.createHorizontalStrut(15));
		contactDirectionBox.add(contactDirectionPanel);
		contactDateTimeBox.add(new JLabel("Date/time: "));
		contactDateTimeBox.add(Box.createHorizontalStrut(1));
		contactDateTimeBox.add(contactDateTimePanel);
		contactNotesBox.add(new JLabel("Notes:        "));
		contactNotesBox.add(contactNotesPanel);
		// The file row has no label, so this strut indents it roughly to where the fields of the
		// rows above begin.
		correspondenceFilenameBox.add(Box.createHorizontalStrut(59));
		correspondenceFilenameBox.add(correspondenceFilenamePanel);
		fieldBox.add(contactTypeBox);
		fieldBox.add(Box.createVerticalStrut(2));
		fieldBox.add(contactDirectionBox);
		fieldBox.add(Box.createVerticalStrut(2));
		fieldBox.add(contactDateTimeBox);
		fieldBox.add(Box.createVerticalStrut(2));
		fieldBox.add(contactNotesBox);
		fieldBox.add(Box.createVerticalStrut(2));
		fieldBox.add(correspondenceFilenameBox);

		// This local panel shadows the field of the same name. It only wraps the field box, while
		// this.contactDetailsPanel, configured below, is the card panel.
		JPanel contactDetailsPanel = new JPanel();
		contactDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactDetailsPanel.add(fieldBox);

		JPanel buttonsPanel = new JPanel();
		// Four grid rows with only two buttons keep OK and Cancel at the top of the column, each a
		// quarter of the panel's height.
		buttonsPanel.setLayout(new GridLayout(4, 0, 0, 3));
		buttonsPanel.add(okay);
		buttonsPanel.add(cancel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(buttonsPanel, BorderLayout.NORTH);
		buttonPanel.setBorder(new EmptyBorder(0, 0, 10, 0));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(contactDetailsPanel, BorderLayout.CENTER);
		topPanel.add(buttonPanel, BorderLayout.EAST);

		// The card names registered here are the strings that the listeners pass to
		// contactDetailsLayout.show.
		this.contactDetailsPanel.setLayout(contactDetailsLayout);
		this.contactDetailsPanel.add("", new JPanel());
		this.contactDetailsPanel.add("Email", emailMessageDetailsPane);
		this.contactDetailsPanel.add("Letter", letterPanel);

		JPanel contactPanel = new JPanel();
		contactPanel.setLayout(new BorderLayout());
		contactPanel.add(topPanel, BorderLayout.NORTH);
		contactPanel.add(this.contactDetailsPanel, BorderLayout.CENTER);
		contactPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(contactPanel, BorderLayout.CENTER);

		// Resize and position the dialog.
		dialog.pack();
		java.awt.Point point = Params.frame.getLocation();
		int frameHeight = Params.frame.getHeight();
		int frameWidth = Params.frame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		int translateX = (frameWidth / 2) - (dialogWidth / 2);
		int translateY = (frameHeight / 2) - (dialogHeight / 2);
		point.translate(translateX, translateY);
		dialog.setLocation(point);
	}

	/**
	 * Packs to the preferred sizes that a listener has just set, and then recentres with the same
	 * arithmetic used in createDialog.
	 */
	private void reDraw() {
		dialog.pack();
		java.awt.Point point = Params.frame.getLocation();
		int frameHeight = Params.frame.getHeight();
		int frameWidth = Params.frame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		int translateX = (frameWidth / 2) - (dialogWidth / 2);
		int translateY = (frameHeight / 2) - (dialogHeight / 2);
		point.translate(translateX, translateY);
		dialog.setLocation(point);

		repaint();
	}

	/**
	 * Looks the ID up in userIDs and returns the name at the same index. A null ID is treated as
	 * the blank entry at index 0, so a null or unknown ID yields the blank name.
	 */
	private String getUserName(String userID) {
		String userName = "";

		if (userID == null) {
			userID = "";
		}

		// Derive the User Name from the User ID if possible.
		int i = userIDs.indexOf(userID);
		if (i >= 0) {
			userName = userNames.elementAt(i);
		}

		return userName;
	}

	/**
	 * The reverse lookup. If two users share a name, indexOf finds the first one, so both names
	 * map to that user's ID.
	 */
	private String getUserID(String userName) {
		String userID = "";

		if (userName == null) {
			userName = "";
		}

		// Derive the User ID from the User Name if possible.
		int i = userNames.indexOf(userName);
		if (i >= 0) {
			userID = userIDs.elementAt(i);
		}

		return userID;
	}

	/**
	 * Reloads the combo and both lists from tblUser in UserName order, after a blank first entry.
	 * Clearing all three first keeps them aligned index for index.
	 */
	private void getUsers() throws Exception {
		user.removeAllItems();
		userIDs.removeAllElements();
		userNames.removeAllElements();

		user.addItem("");
		userIDs.addElement("");
		userNames.addElement("");

		ResultSet resultSet;
		String query = " select UserID, "
				+ "	 UserName "
				+ "from "
				+ "	 tblUser "
				+ "order by "
				+ "	 UserName";

		try {
			resultSet = Params.db_statement.executeQuery(query);
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);

				// Trim the data.
				if (userID != null)
					userID = userID.trim();
				if (userName != null)
					userName = userName.trim();

				user.addItem(userName);
				userIDs.addElement(userID);
				userNames.addElement(userName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			// SQL failures are rethrown as a plain Exception whose message carries the SQLState
			// and the vendor error code.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Starts in the working directory and allows one file only; cancelling leaves the filename
	 * field unchanged.
	 */
	private void chooseFilename() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Choose A File");
		fc.setApproveButtonMnemonic('O');
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setCurrentDirectory(new java.io.File(System.getProperty("user.dir")));

		if (fc.showDialog(dialog, "Ok") == JFileChooser.APPROVE_OPTION) {
			correspondenceFilename.setText(fc.getSelectedFile().getPath());
		}
	}

	/**
	 * Lets the user pick a message and inserts it as a tblEmail row plus one tblEmailAttachment
	 * row per attachment, all committed together. Attachments are copied into a directory named
	 * after the new email ID. The email is then shown, and the date, direction and notes are
	 * filled in. If selectEmail returns false, nothing is imported.
	 */
	private void importEmail() throws Exception {
		// The wait cursor is set on the frame, this panel and the button, and the same three are
		// restored at the end.
		Params.frame.setCursor(java.awt.Cursor
				.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		this.setCursor(java.awt.Cursor
				.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		this.importEmail.setCursor(java.awt.Cursor
				.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

		ImportEmail importEmail = new ImportEmail();

		// Select the email to import.
		if (importEmail.selectEmail(contactEmailAddresses)) {
			// Two message types are handled, EmailMessage and OutlookMail; any other object leaves
			// every field at the defaults above.
			Object message = importEmail.getSelectedEmail();

			// Create the date/time field.
			DateTimeField sentDate = new DateTimeField();
			sentDate.setDisplayFormat(Params.dateTimeFormat,
					Params.dateDelimiter, Params.timeDelimiter,
					Params.dateTimeDBFormat);

			// Extract the email details from the message.

			String fromList = "";
			String toList = "";
			String ccList = "";
			String bccList = "";
			String subject = "";
			String messageText = "";
			boolean attachment = false;
			Vector<EmailAttachmentFile> attachmentFiles = new Vector<EmailAttachmentFile>();
			// Stored importance codes are 0 for normal, 1 for high and 2 for low, as the
			// OutlookMail mapping below shows.
			int importanceType = 0;

			if (message instanceof EmailMessage) {
				fromList = ((EmailMessage) message).getFromListString();
				toList = ((EmailMessage) message).getToListString();
				ccList = ((EmailMessage) message).getCCListString();
				bccList = ((EmailMessage) message).getBCCListString();
				subject = ((EmailMessage) message).getSubject();
				messageText = ((EmailMessage) message).getMessageText();
				attachment = ((EmailMessage) message).getAttachments();
				sentDate.setDateTime(((EmailMessage) message).getSentDate());
				Vector<File> attachFiles = ((EmailMessage) message)
						.getAttachmentFiles();
				for (int i = 0; i < attachFiles.size(); i++) {
					File attachmentFile = attachFiles.elementAt(i);
					// These attachments get an empty content ID, so the image rewrite below can
					// match them only by file name.
					attachmentFiles.addElement(new EmailAttachmentFile(
							attachmentFile, ""));
				}
				importanceType = ((EmailMessage) message).getImportanceType();
			}

			// Here the sender name fills the From list, the HTML body is the message text and the
			// received time is the date.
			if (message instanceof OutlookMail) {
				fromList = ((OutlookMail) message).getSenderName();
				toList = ((OutlookMail) message).getTo();
				ccList = ((OutlookMail) message).getCC();
				bccList = ((OutlookMail) message).getBCC();
				subject = ((OutlookMail) message).getSubject();
				messageText = ((OutlookMail) message).getHTMLBody();
				if (((OutlookMail) message).getAttachmentsCount() > 0) {
					attachment = true;
				}
				sentDate.setDateTime(((OutlookMail) message).getReceivedTime());
				if (((OutlookMail) message).getImportance() == ImportanceType.HIGH) {
					importanceType = 1;
				}
				if (((OutlookMail) message).getImportance() == ImportanceType.LOW) {
					importanceType = 2;
				}
				if (((OutlookMail) message).getImportance() == ImportanceType.NORMAL) {
					importanceType = 0;
				}

				// Build the file names and save the attached files.
				String tempDir = File.createTempFile("tmp", "tmp")
						.getParentFile().getPath();
				AttachmentsIterator iterator = (((OutlookMail) message))
						.getAttachments().iterator();
				while (iterator.hasNext()) {
					OutlookAttachment attachFile = iterator.nextItem();
					// getName() strips directory parts from the attachment name. The canonical
					// parent check then rejects any name that still resolves outside the temp
					// directory; for example, ".." resolves to the temp directory's parent and
					// throws.
					File attachmentFile = new File(tempDir, new File(
							attachFile.getFileName()).getName());
					File attachmentParent = attachmentFile.getCanonicalFile()
							.getParentFile();
					if ((attachmentParent == null)
							|| !attachmentParent.equals(new File(tempDir)
									.getCanonicalFile())) {
						throw new Exception("Invalid attachment file name: "
								+ attachFile.getFileName());
					}
					// Attachments are first saved to the temp directory and later copied into the
					// per-email attachment directory.
					attachFile.saveAsFile(attachmentFile);
					attachmentFiles.addElement(new EmailAttachmentFile(
							attachmentFile, attachFile.getContentId()));
				}
			}

			// Constrain the email details to the column lengths.
			if ((fromList != null) && (fromList.length() > 200)) {
				StringBuffer hold = new StringBuffer(fromList);
				hold.setLength(200);
				fromList = hold.toString();
			}
			if ((toList != null) && (toList.length() > 200)) {
				StringBuffer hold = new StringBuffer(toList);
				hold.setLength(200);
				toList = hold.toString();
			}
			if ((ccList != null) && (ccList.length() > 200)) {
				StringBuffer hold = new StringBuffer(ccList);
				hold.setLength(200);
				ccList = hold.toString();
			}
			if ((bccList != null) && (bccList.length() > 200)) {
				StringBuffer hold = new StringBuffer(bccList);
				hold.setLength(200);
				bccList = hold.toString();
			}
			if ((subject != null) && (subject.length() > 200)) {
				StringBuffer hold = new StringBuffer(subject);
				hold.setLength(200);
				subject = hold.toString();
			}

			// The unquoted subject is kept for the notes text, before the quoting below wraps it
			// for SQL.
			String notesSubject = subject;

			// Convert strings for database where necessary.
			if (fromList != null) {
				fromList = "'" + StringManager.SQLStringFormat(fromList) + "'";
			}
			if (toList != null) {
				toList = "'" + StringManager.SQLStringFormat(toList) + "'";
			}
			if (ccList != null) {
				ccList = "'" + StringManager.SQLStringFormat(ccList) + "'";
			}
			if (bccList != null) {
				bccList = "'" + StringManager.SQLStringFormat(bccList) + "'";
			}
			if (subject != null) {
				subject = "'" + StringManager.SQLStringFormat(subject) + "'";
			}
			String attachments = "'F'";
			if (attachment) {
				attachments = "'T'";
			}

			// Remove unwanted HTML elements.
			messageText = StringManager.replaceString(messageText,
					"<st1:City w:st=\"on\">", "");
			messageText = StringManager.replaceString(messageText,
					"<st1:place w:st=\"on\">", "");
			messageText = StringManager.replaceString(messageText,
					"</st1:place>", "");
			messageText = StringManager.replaceString(messageText,
					"</st1:City>", "");

			// Save the email.
			String saveStatement = null;
			try {

				// Create the email details record.
				emailID = IDGenerator.getID("tblEmail", "ID");

				// Convert file references to full path names.
				int index = 0;
				// This loop rewrites each image source in the HTML body that names an attachment
				// to the attachment's local file URL. A lowercase "<img" is searched for before
				// "<IMG", and likewise "src" before "SRC".
				// The loop ends when no further tag or attribute is found after the current index.
				while (true) {
					int ind = messageText.indexOf("<img", index);
					if (ind >= 0) {
						index = ind;
					} else {
						ind = messageText.indexOf("<IMG", index);
						if (ind >= 0) {
							index = ind;
						} else {
							break;
						}
					}
					ind = messageText.indexOf("src", index);
					if (ind >= 0) {
						index = ind;
					} else {
						ind = messageText.indexOf("SRC", index);
						if (ind >= 0) {
							index = ind;
						} else {
							break;
						}
					}

					// The image source is taken to be the text between the next two double quotes.
					// If either quote is missing, the rewrite ends. For example, src="cid:abc"
					// gives cid:abc.
					index = messageText.indexOf("\"", index);
					if (index < 0) {
						break;
					}
					index++;
					int end = messageText.indexOf("\"", index);
					if (end < 0) {
						break;
					}
					String imageFilename = messageText.substring(index, end);

					for (int i = 0; i < attachmentFiles.size(); i++) {
						File f = attachmentFiles.elementAt(i).getAttachmentFile();
						String contentID = "cid:"
								+ attachmentFiles.elementAt(i).getContentID();
						if ((imageFilename.indexOf(f.getName()) >= 0)
								|| imageFilename.equalsIgnoreCase(contentID)) {
							File directory = new File(
									System.getProperty("user.dir"),
									Params.attachmentDirectory);
							directory = new File(directory, "" + emailID);
							imageFilename = new File(directory, f.getName())
									.getPath();
							messageText = messageText.substring(0, index) + "file://"
									+ imageFilename + messageText.substring(end);
							break;
						}
					}
				}

				// Quoting happens only after the rewrite, so the image search works on the
				// unescaped HTML.
				if (messageText != null) {
					messageText = "'"
							+ StringManager.SQLStringFormat(messageText) + "'";
				}
				// MessageContentType is always stored as 'text/html', whichever message type was
				// imported.
				saveStatement = " insert into tblEmail "
						+ "	(ID, "
						+ "	 FromList, "
						+ "	 ToList, "
						+ "	 CCList, "
						+ "	 BCCList, "
						+ "	 Subject, "
						+ "	 SentReceivedDate, "
						+ "	 MessageContentType, "
						+ "	 Attachments, "
						+ "	 Importance, "
						+ "	 MessageText) values (" + emailID + ","
						+ fromList + "," + toList + "," + ccList + ","
						+ bccList + "," + subject + "," + sentDate.getDBDateTime()
						+ "," + "'text/html'," + attachments + ","
						+ importanceType + "," + messageText + ")";
				Params.db_statement.executeUpdate(saveStatement);

				// Save any attached files.
				if ((attachmentFiles != null) && !attachmentFiles.isEmpty()) {

					// Attachments go into a subdirectory named after the new email ID, matching
					// the paths written into the image sources.
					File directory = new File(Params.attachmentDirectory, ""
							+ emailID);
					FileManager.createDirectory(directory);

					for (int i = 0; i < attachmentFiles.size(); i++) {
						File emailAttachment = attachmentFiles.elementAt(i)
								.getAttachmentFile();
						File attachmentFile = new File(directory,
								emailAttachment.getName());

						// The copy runs on its own thread, so the row insert and the commit do not
						// wait for it to finish.
						new CopyFileThread(emailAttachment, attachmentFile)
								.start();

						// Attachment IDs are 1-based, in list order; for example, the third file
						// gets AttachmentID 3.
						int attachmentID = i + 1;
						saveStatement = " insert into tblEmailAttachment "
								+ "	(EmailID, "
								+ "	 AttachmentID, "
								+ "	 Filename) values (" + emailID + ","
								+ attachmentID + ",'"
								+ StringManager.SQLStringFormat(StringManager
										.slashStringFormat(attachmentFile
												.getPath()))
								+ "')";
						Params.db_statement.executeUpdate(saveStatement);
					}

				}

				// Commit the new email details.
				Params.db.commit();

				// Display the email details.
				emailMessageDetails.readEmail(emailID, contactID);

				// Set the contact details.
				contactDateTime.setDateTime(sentDate.getDateTime());
				// Once an email is imported, the direction is set to index 2 and the notes are
				// prefilled.
				contactDirection.setSelectedIndex(2);
				contactNotes.setText("Email received from the contact"
						+ "\nSubject: " + notesSubject);
			} catch (SQLException ex) {
				try {
					Params.db.rollback();
				} catch (SQLException e) {
				}
				throw new Exception(ex.getMessage() + " ["
						+ ex.getSQLState() + "] Database error code:"
						+ ex.getErrorCode());
			} catch (Exception ex) {
				try {
					Params.db.rollback();
				} catch (SQLException e) {
				}
				throw ex;
			}
		}

		Params.frame.setCursor(java.awt.Cursor.getDefaultCursor());
		this.setCursor(java.awt.Cursor.getDefaultCursor());
		this.importEmail.setCursor(java.awt.Cursor.getDefaultCursor());
	}

	/**
	 * Loads the letter text for letterID through db_statement2 and shows it trimmed. If no row is
	 * found, the viewer keeps its previous content.
	 */
	private void setLetterDetails() throws Exception {
		ResultSet resultSet;
		String query = " select LetterText from "
				+ "	 tblLetter where "
				+ "	 ID = "
				+ letterID;

		try {
			resultSet = Params.db_statement2.executeQuery(query);
			if (resultSet.next()) {
				String letterText = resultSet.getString(1);

				// Trim the data.
				if (letterText != null)
					letterText = letterText.trim();

				letter.setText(letterText);
			}
			resultSet.close();
		} catch (SQLException ex) {
			try {
				Params.db.rollback();
			} catch (SQLException e) {
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			try {
				Params.db.rollback();
			} catch (SQLException e) {
			}
			throw ex;
		}
	}

	/**
	 * Checks run in this order: date, type, then direction. Focus moves to the first failing
	 * field. Type 5 is the only type accepted with direction 0.
	 */
	private void okayAction() throws Exception {
		if (contactDateTime.getText().equals("")) {
			contactDateTime.requestFocus();
			throw new Exception("Enter a date/time for the contact");
		}
		if (contactType.getSelectedIndex() == 0) {
			contactType.requestFocus();
			throw new Exception("Select a contact type");
		}
		if (contactDirection.getSelectedIndex() == 0
				&& contactType.getSelectedIndex() != 5) {
			contactDirection.requestFocus();
			throw new Exception("Select a contact direction");
		}
		
		try {
			saveDetails();

			// The dialog is disposed only after saveDetails returns. A failed reflective call
			// throws and keeps the dialog open.
			dialog.dispose();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Without changes the dialog just closes. With changes, Cancel keeps it open, No discards and
	 * closes, and Yes saves through okayAction; a failed save is reported and the dialog stays
	 * open. Closing the prompt itself matches none of the three options and also leaves the dialog
	 * open.
	 */
	private void cancelAction() {
		if (modified()) {
			int option = JOptionPane.showConfirmDialog(dialog,
					"Do you want to save the changes made", "Save Changes",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (option == JOptionPane.CANCEL_OPTION) {
				return;
			}
			if (option == JOptionPane.NO_OPTION) {
				dialog.dispose();
			}
			if (option == JOptionPane.YES_OPTION) {
				try {
					okayAction();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(dialog, ex.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} else {
			dialog.dispose();
		}
	}

	/**
	 * Prints only the letter viewer's content; any failure appears in an error box.
	 */
	private void print() {
		try {
			letter.print();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * If the user list fails to load, an error box appears, but the dialog still works with no
	 * users loaded.
	 */
	private void init() {
		// Specify the date display format.
		contactDateTime.setDisplayFormat(Params.dateTimeFormat,
				Params.dateDelimiter, Params.timeDelimiter,
				Params.dateTimeDBFormat);

		try {
			getUsers();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}

		// Initialise the email reading pane.
		emailMessageDetails.init();
	}

	/**
	 * Resetting the combos fires their listeners, so the layout returns to the index-0 state. An
	 * exception from clearing the date is ignored.
	 */
	private void clear() {
		try {
			contactDateTime.setDateTime("");
		} catch (Exception e) {
		}
		contactType.setSelectedIndex(0);
		contactDirection.setSelectedIndex(0);
		user.setSelectedIndex(0);
		contactNotes.setText("");
		correspondenceFilename.setText("");
		emailID = 0;
		emailMessageDetails.clear();
	}

	/**
	 * Null snapshot strings are normalised to "" first, so that a null original still compares
	 * equal to a field that shows empty text.
	 */
	private boolean modified() {
		// Compare the current details with the original details.

		if (originalContactDateTime == null)
			originalContactDateTime = "";
		if (originalUserID == null)
			originalUserID = "";
		if (originalContactNotes == null)
			originalContactNotes = "";
		if (originalCorrespondenceFilename == null)
			originalCorrespondenceFilename = "";

		// If the details are different then return true.
		if (!contactDateTime.getText().equals(originalContactDateTime))
			return true;
		if (contactType.getSelectedIndex() != originalContactType)
			return true;
		if (contactDirection.getSelectedIndex() != originalContactDirection)
			return true;
		// A user change is ignored only when the original ID is "SYSTEM" and the selection maps to
		// the blank ID. For example, SYSTEM with the blank entry counts as unchanged, but SYSTEM
		// with any named user counts as modified.
		if (!getUserID((String) user.getSelectedItem()).equals(originalUserID)) {
			if (!originalUserID.equals("SYSTEM")
					|| !getUserID((String) user.getSelectedItem())
							.equals("")) {
				return true;
			}
		}
		if (!contactNotes.getText().equals(originalContactNotes))
			return true;
		if (!correspondenceFilename.getText().equals(
				originalCorrespondenceFilename))
			return true;
		if (emailID != originalEmailID)
			return true;

		// No details have been modified.
		return false;
	}

	/**
	 * Looks up and calls the parent's saveDetails with the current mode and rowId, then rethrows
	 * whatever the parent throws.
	 */
	private void saveDetails() throws Exception {
		// Use reflection to save the contact.
		try {
			// The parent must declare a public saveDetails(Byte, Integer). getMethod matches these
			// boxed types exactly, so a method taking byte and int would not be found. Lookup and
			// invocation failures are rethrown as in contactEmailSent.
			Class[] parameterTypes = { Byte.class, Integer.class };
			Object[] arguments = { new Byte(mode), new Integer(rowId) };
			Method saveDetailsMethod = parent.getClass().getMethod(
					"saveDetails", parameterTypes);
			saveDetailsMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw new Exception("No saveDetails method found");
		} catch (IllegalAccessException e) {
			throw new Exception("The saveDetails method could not be accessed");
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * A null parameter array makes getMethod look up the no-argument dialogClosed. Failures are
	 * only printed, so closing never fails because of the parent.
	 */
	private void dialogClosed() {
		// Use reflection to tell the parent that the dialog has closed.
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method dialogClosedMethod = parent.getClass().getMethod(
					"dialogClosed", parameterTypes);
			dialogClosedMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the contact through the parent first. It then reads the sending route from
	 * tblParameters row 1, gathers sender and server details, and opens the email parameter dialog
	 * prefilled with the correspondence file as the attachment.
	 */
	private void emailFile() throws Exception {

		// Save the contact.
		saveDetails();

		boolean useUserOutlookAccount = false;
		boolean useUserAccount = false;
		String emailName = "";
		String emailAddress = "";
		String smtpServer = "";
		String username = "";
		String password = "";

		// Get the send emails via Outlook parameter.
		ResultSet resultSet;
		String query = " select SendEmailsFromOutlook, "
				+ "	 SendEmailsFromUserAccount "
				+ "from "
				+ "	 tblParameters where "
				+ "	 ID = 1";
		try {
			resultSet = Params.db_statement.executeQuery(query);

			if (resultSet.next()) {
				String sendEmailsFromOutlook = resultSet.getString(1);
				String sendEmailsFromUserAccount = resultSet.getString(2);
				if ((sendEmailsFromOutlook != null)
						&& sendEmailsFromOutlook.equals("T")) {
					useUserOutlookAccount = true;
				}
				if ((sendEmailsFromUserAccount != null)
						&& sendEmailsFromUserAccount.equals("T")) {
					useUserAccount = true;
				}
			} else {
				// If the parameter row is missing, the Outlook route is used.
				useUserOutlookAccount = true;
			}

			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		}

		if (useUserOutlookAccount) {
			// Start the outlook application if not already running.
			try {
				// The Outlook instance is created once and kept in Params, where later calls reuse
				// it.
				if (Params.outlookApplication == null) {
					Params.outlookApplication = new com.moyosoft.connector.ms.outlook.Outlook();
				}
			} catch (com.moyosoft.connector.com.ComponentObjectModelException ex) {
				throw new Exception(ex.getMessage() + " HResult: "
						+ ex.getHResult());
			} catch (Exception ex) {
				throw ex;
			}

			emailName = Params.outlookApplication.getCurrentUser().getName();
			emailAddress = Params.outlookApplication.getCurrentUser().getName();
		} else {
			query = " select EmailName, "
					+ "	     EmailAddress, "
					+ "	     SMTPServer, "
					+ "	     Username, "
					+ "	     Password from "
					+ "	     tblEmailAccount";
			// With the user-account flag, the current user's account row is read; otherwise the
			// row for UserID SYSTEM. If no row is found, all values stay blank.
			if (useUserAccount) {
				query += " where "
						+ "     UserID = '"
						+ Params.userID + "'";
			} else {
				query += " where "
						+ "    UserID = 'SYSTEM'";
			}
			try {
				resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next()) {
					emailName = resultSet.getString(1);
					emailAddress = resultSet.getString(2);
					smtpServer = resultSet.getString(3);
					username = resultSet.getString(4);
					password = resultSet.getString(5);

					// Trim the data.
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
			} catch (SQLException ex) {
				throw new Exception("Error creating database connection - "
						+ ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode());
			}
		}

		// Prepare the email connection, message and attachments.
		String emailMessage = "";
		// The only attachment is the file named in the correspondence field, and the message body
		// starts empty.
		Vector<File> attachments = new Vector<File>();
		attachments.addElement(new File(correspondenceFilename.getText()));

		// Display the email dialog.
		EmailParameterDialog emailParameterDialog = new EmailParameterDialog(
				this, useUserOutlookAccount);
		emailParameterDialog.setFromName(emailName);
		emailParameterDialog.setFromList(emailAddress);
		emailParameterDialog.setToList(contactEmailAddresses);
		emailParameterDialog.setMessage(emailMessage);
		emailParameterDialog.setAttachments(attachments);
		// SMTP server and credentials are passed only on the non-Outlook route.
		if (!useUserOutlookAccount) {
			emailParameterDialog.setSMTPServer(smtpServer);
			emailParameterDialog.setUsername(username);
			emailParameterDialog.setPassword(password);
		}
		emailParameterDialog.getParameters();
	}

	/**
	 * Returns at once for null parameters. Otherwise it defaults null address and text fields to
	 * "", sends by one of four SendEmail calls chosen by route and by whether attachments exist,
	 * and then records the send through the parent.
	 */
	public void sendEmail(SendEmailParameters parameters) throws Exception {

		if (parameters == null) {
			// Nothing to send
			return;
		}

		// Extract the details from the email parameters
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
		com.moyosoft.connector.com.Dispatch outlookAccount = null;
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

		// Default any missing details.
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
		// An empty attachment vector takes the simple-message call, just as a null one does.
		if (useUserOutlookAccount) {
			// Send the email.
			if ((emailAttachments != null) && !emailAttachments.isEmpty()) {
				// Send the email message with attachments.
				SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList,
						emailSubject, emailMessage, emailAttachments,
						importanceType, outlookAccount);
			} else {
				// Send a simple email message.
				SendEmail.sendOutlookMsg(emailToList, emailCCList, emailBCCList,
						emailSubject, emailMessage, importanceType,
						outlookAccount);
			}
		} else {
			if ((emailAttachments != null) && !emailAttachments.isEmpty()) {
				// Send the email message with attachments.
				SendEmail.sendMsg(smtpServer, username, password, emailToList,
						emailCCList, emailBCCList, emailFromList, emailFromName,
						emailSubject, emailMessage, emailAttachments,
						importanceType);
			} else {
				// Send a simple email message.
				SendEmail.sendMsg(smtpServer, username, password, emailToList,
						emailCCList, emailBCCList, emailFromList, emailFromName,
						emailSubject, emailMessage, importanceType);
			}
		}

		// Record the email details.
		contactEmailSent(new Long(contactID), emailToList, emailCCList,
				emailBCCList, emailFromList, emailSubject, emailMessage,
				emailAttachments, Integer.valueOf(importanceType),
				standardLetterName);

		// Confirm that the email has been sent.
		JOptionPane.showMessageDialog(Params.frame, "The email has been sent",
				"Email", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Forwards the address, subject, body, attachment and importance values to the eight-argument
	 * overload, then shows a confirmation over this dialog.
	 */
	public void contactEmailSent(Long contactID, String emailToList,
			String emailCCList, String emailBCCList, String emailFromList,
			String emailSubject, String emailMessage, Vector emailAttachments,
			Integer importanceType, String standardLetterName) throws Exception {
		contactEmailSent(emailToList, emailCCList, emailBCCList, emailFromList,
				emailSubject, emailMessage, emailAttachments, importanceType);
		JOptionPane.showMessageDialog(dialog, "The email has been sent",
				"Email", JOptionPane.INFORMATION_MESSAGE);
	}

	public void contactEmailSent(String emailToList, String emailCCList,
			String emailBCCList, String emailFromList, String emailSubject,
			String emailMessage, Vector emailAttachments, Integer importanceType)
			throws Exception {

		// Use reflection to update 'Contact History' details.
		try {
			// The parent must declare a public contactEmailSent with exactly these eight parameter
			// types. As with saveDetails, failures here are rethrown: a lookup or access failure
			// becomes a plain Exception, and an exception thrown inside the parent method is
			// rethrown as its cause.
			Class[] parameterTypes = { String.class, String.class,
					String.class, String.class, String.class, String.class,
					Vector.class, Integer.class };
			// The argument order must match parameterTypes position by position, since invoke
			// passes them as given.
			Object[] arguments = { emailToList, emailCCList, emailBCCList,
					emailFromList, emailSubject, emailMessage,
					emailAttachments, importanceType };
			Method contactEmailSentMethod = parent.getClass().getMethod(
					"contactEmailSent", parameterTypes);
			contactEmailSentMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw new Exception("No contactEmailSent method found");
		} catch (IllegalAccessException e) {
			throw new Exception("The contactEmailSent method could not be accessed");
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}

	}

	/**
	 * Builds a KeyStroke from the event's key code and modifiers, and compares it with Alt+F1.
	 * Modifiers must match exactly; for example, Ctrl+Alt+F1 does not match.
	 */
	public void keyPressed(KeyEvent ke) {
		KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke
				.getModifiers());
		KeyStroke altF1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1,
				ActionEvent.ALT_MASK);

		if (keyStroke.equals(altF1)) {
			help();
		}
	}

	public void keyReleased(KeyEvent ke) {
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void help() {
	}

	/**
	 * Loads a stored entry into the fields, saves the snapshot, locks fields and loads content for
	 * a linked email or letter, and then shows the dialog.
	 */
	public void viewDetails(Calendar contactDateTime, int contactType,
			int contactDirection, String userID, String contactNotes,
			String correspondenceFilename, long emailID, long letterID) {
		this.contactDateTime.setDateTime(contactDateTime);
		// Type is set before direction because the type listener may reset or force the direction;
		// setting the direction afterwards restores the stored value.
		this.contactType.setSelectedIndex(contactType);
		this.contactDirection.setSelectedIndex(contactDirection);
		// An unknown or null userID selects the blank entry, since getUserName returns "" for it.
		this.user.setSelectedItem(getUserName(userID));
		this.contactNotes.setText(contactNotes);
		this.correspondenceFilename.setText(correspondenceFilename);
		this.emailID = emailID;
		this.letterID = letterID;
		this.contactNotes.setCaretPosition(0);
		// When the type was selected above, the listener saw the old emailID and may have shown
		// the Import button; hiding it here overrides that.
		importEmail.setVisible(false);

		// Get a copy of the original details in order to be able to check
		// for modifications.
		originalContactDateTime = this.contactDateTime.getText();
		originalContactType = contactType;
		originalContactDirection = contactDirection;
		originalUserID = userID;
		originalContactNotes = contactNotes;
		originalCorrespondenceFilename = correspondenceFilename;
		originalEmailID = emailID;
		try {
			// A linked email locks the type and date, and the reading pane loads the message for
			// this contact.
			if (this.emailID > 0) {
				this.contactType.setEnabled(false);
				this.contactDateTime.setEnabled(false);
				emailMessageDetails.readEmail(this.emailID, contactID);
				this.contactNotes.requestFocus();
			}
			// A linked letter also locks the direction, overriding the enabled state the listeners
			// may have set.
			if (this.letterID > 0) {
				this.contactType.setEnabled(false);
				this.contactDirection.setEnabled(false);
				this.contactDateTime.setEnabled(false);
				setLetterDetails();
				this.contactNotes.requestFocus();
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		// The dialog is non-modal, so this returns at once; results reach the parent later through
		// the reflective calls.
		dialog.setVisible(true);
	}

	/**
	 * Clears the fields and snapshot for a new entry, then preselects the current user.
	 * originalUserID is set to the same ID, so the preselection alone does not count as a change.
	 */
	public void addDetails() {
		clear();

		// Get a copy of the original details in order to be able to check
		// for modifications.
		originalContactDateTime = "";
		originalContactType = 0;
		originalContactDirection = 0;
		originalUserID = "";
		originalContactNotes = "";
		originalCorrespondenceFilename = "";
		originalEmailID = 0;
		this.user.setSelectedItem(getUserName(Params.userID));
		originalUserID = Params.userID;
		dialog.setVisible(true);
	}

	/**
	 * The null check allows close() on an instance whose dialog was never created.
	 */
	public void close() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	/**
	 * @return the contactDateTime
	 */
	public java.util.Calendar getContactDateTime() {
		return contactDateTime.getDateTime();
	}

	/**
	 * @return the contactType
	 */
	public int getContactType() {
		return contactType.getSelectedIndex();
	}

	/**
	 * @return the madeOrReceived
	 */
	public int getMadeOrReceived() {
		return contactDirection.getSelectedIndex();
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		// Returns "" when the blank entry is selected or the shown name is not in the loaded list.
		return getUserID((String) user.getSelectedItem());
	}

	/**
	 * @return the contactNotes
	 */
	public String getContactNotes() {
		return contactNotes.getText();
	}

	/**
	 * @return the correspondenceFilename
	 */
	public String getCorrespondenceFilename() {
		return correspondenceFilename.getText();
	}

	/**
	 * @return the emailID
	 */
	public long getEmailID() {
		return emailID;
	}

	/**
	 * @return the letterID
	 */
	public long getLetterID() {
		return letterID;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * @param rowId
	 *            the rowId to set
	 */
	public void setRow(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * Returns focus to this dialog after a popup closes.
	 */
	public void popupClosed() {
		dialog.requestFocus();
	}

	/**
	 * Overrides the base dialog's cancel() so that this path also goes through cancelAction and
	 * its save prompt.
	 */
	class MyEscapeDialog extends EscapeDialog {
		public MyEscapeDialog(java.awt.Frame owner, String title, boolean modal) {
			super(owner, title, modal);
		}

		public void cancel() {
			cancelAction();
		}
	}

	/**
	 * Pairs a saved attachment file with its content ID; the image rewrite in importEmail matches
	 * "cid:" sources against this ID.
	 */
	class EmailAttachmentFile {
		private File attachmentFile;
		private String contentID;

		EmailAttachmentFile() {
		}

		EmailAttachmentFile(File attachmentFile, String contentID) {
			this.attachmentFile = attachmentFile;
			this.contentID = contentID;
		}

		private File getAttachmentFile() {
			return attachmentFile;
		}

		private String getContentID() {
			return contentID;
		}

	}

}
