/*
 * Shows a dialog for creating, editing and copying a standard letter held in tblStandardLetter,
 * and fills a letter's @ tokens with one contact's data. The caller picks the entry point: add()
 * opens an empty dialog and find() loads an existing row first, and both build a fresh dialog
 * through createDialog() before showing it. Ok, Copy and a Yes at the close prompt run checkMand()
 * and then save(), which inserts when standardLetterID is 0 and updates otherwise, commits, and
 * stores the saved values that modified() compares against. Results reach the parent object by
 * reflection, through standardLetterSaved or standardLetterAdded depending on the mode. The static
 * getStandardLetterText methods read a letter back, and the two-argument one replaces each token
 * the side buttons insert with values from tblContact and tblAddress.
 */
package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class StandardLetterDetails
{
	// The parent whose method must be called when a standard letter has been saved (edited) or added
	private Object parent;

	/**
	 * The mode decides which parent callback runs after Ok: mode_ADD reports every letter inserted
	 * in this dialog, and mode_VIEW reports the single edited row.
	 */
	private static final byte mode_ADD			= 0;
	private static final byte mode_VIEW			= 1;

	/**
	 * Rebuilt on every createDialog() call; okayAction() and the windowClosing handler are the
	 * places that dispose it.
	 */
	private EscapeDialog dialog;

	private JButton okay;
	private JButton cancel;
	/**
	 * The name field and the editor are replaced with new components in createDialog(), so they
	 * stay null until add() or find() runs, and checkMand(), modified() and save() all read them.
	 */
	private TextField standardLetterName;
	private HTMLEditor standardLetterText;
	private JButton copy;

	/**
	 * Each of these eighteen buttons inserts one @ token into the editor, and each token must be
	 * spelled as in the replaceString calls of getStandardLetterText(long, long) or it stays in
	 * the merged letter as typed.
	 */
	private JButton todaysDate;
	private JButton companyOrganisationName;
	private JButton contactName;
	private JButton contactSalutaton;
	private JButton contactForename;
	private JButton jobTitle;
	private JButton department;
	private JButton businessAddress;
	private JButton businessTelephone1;
	private JButton businessTelephone2;
	private JButton businessFax;
	private JButton businessEmailAddress1;
	private JButton businessEmailAddress2;
	private JButton businessWebSite;
	private JButton homeAddress;
	private JButton homeTelephone;
	private JButton mobilePhone;
	private JButton homeEmailAddress;


	/**
	 * Zero means the letter is not yet in tblStandardLetter: save() then takes a new ID and
	 * inserts, and any other value makes save() update that row.
	 */
	private long standardLetterID;

	// This holds the row id of the selected standard letter. It is passed back to the parent for
	// updating the details in its table
	private int rowID;

	/**
	 * Holds mode_ADD or mode_VIEW; add() and find() set it, and copy() switches it to mode_ADD.
	 */
	private byte mode;

	/**
	 * The name and text as last loaded by find() or written by save(); modified() compares the
	 * fields with these to decide whether closing has to ask about saving.
	 */
	private String origName;
	private String origLetterText;

	// This vector holds all new standard letters added in this standard letter details screen
	private Vector<Vector<Object>> standardLettersAdded;


	/**
	 * Creates the buttons once per instance, while the editor fields and the dialog are only made
	 * when add() or find() calls createDialog().
	 */
	public StandardLetterDetails(Object parent)
	{
		this.parent = parent;

		okay									  			= new JButton("Ok");
		cancel									  			= new JButton("Cancel");
		copy									  			= new JButton("Copy");

		standardLetterID									= 0;

		rowID 												= 0;
		origName											= "";
		origLetterText 										= "";

		// Grows by one entry for each insert that save() performs and shrinks only through
		// undoInsert(), so it can hold several letters when Copy is used more than once.
		standardLettersAdded  						 		= new Vector<Vector<Object>>();

		todaysDate											= new JButton("Today's Date");
		companyOrganisationName								= new JButton("Company/Organisation");
		contactName											= new JButton("Contact Name");
		contactSalutaton									= new JButton("Contact Salutation");
		contactForename										= new JButton("Contact Forename");
		jobTitle											= new JButton("Job Title");
		department											= new JButton("Department");
		businessAddress										= new JButton("Business Address");
		businessTelephone1									= new JButton("Business Telephone 1");
		businessTelephone2									= new JButton("Business Telephone 2");
		businessFax											= new JButton("Business Fax");
		businessEmailAddress1								= new JButton("Business Email 1");
		businessEmailAddress2								= new JButton("Business Email 2");
		businessWebSite										= new JButton("Business Web Site");
		homeAddress											= new JButton("Home Address");
		homeTelephone										= new JButton("Home Telephone");
		mobilePhone											= new JButton("Mobile");
		homeEmailAddress									= new JButton("Home Email");
	}



	/**
	 * Zeroing the ID makes the first save an insert, and mode_ADD makes Ok report through
	 * standardLetterAdded instead of standardLetterSaved.
	 */
	public void add()
	{
		rowID 												= 0;

		standardLetterID									= 0;

		mode 												= mode_ADD;

		// createDialog() has to run before anything touches the fields or the dialog, because it
		// is what creates them.
		createDialog();
		init();

		dialog.setVisible(true);
	}



	/**
	 * Opens an existing letter; rowID is passed back unchanged to the parent's standardLetterSaved
	 * so the parent can update its own row, and the letter's ID is used for the load and for later
	 * updates.
	 */
	public void find(int rowID, long standardLetterID)
		throws Exception
	{
		this.rowID											= rowID;

		this.standardLetterID 								= standardLetterID;

		mode 												= mode_VIEW;

		createDialog();
		init();

		// The ID is concatenated straight into the SQL, so it is always a number and needs no
		// quoting.
		String query										=  " select Name,"
																+"        LetterText"
																+" from   tblStandardLetter"
																+" where  ID = " + standardLetterID;

		try
		{
			ResultSet rs									= Params.db_statement.executeQuery(query);

			// When no row has this ID the fields stay empty and the orig values keep whatever they
			// held before.
			if (rs.next())
			{
				standardLetterName.setText(rs.getString(1));
				standardLetterText.setText(rs.getString(2));

				// The orig values are read back from the fields after trimming, so modified()
				// compares against the same text the dialog displays rather than the raw column
				// values.
				if(!standardLetterName.getText().equals(""))
					standardLetterName.setText(standardLetterName.getText().trim());

				if(!standardLetterText.getText().equals(""))
					standardLetterText.setText(standardLetterText.getText().trim());

				origName 									= standardLetterName.getText();
				origLetterText 								= standardLetterText.getText();
			}

			rs.close();
		}
		catch(SQLException ex)
		{
			// The SQLException is rewrapped with its message, SQL state and vendor code; at this
			// point the dialog has been built but is never shown.
			throw new Exception(ex.getMessage() +" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
		}

		// Moves the caret to position 0 before display, so the editor opens at the start of the
		// letter instead of wherever the load left it.
		standardLetterText.setCaretPosition(0);

		dialog.setVisible(true);
	}



	/**
	 * Builds new name and text components on each call, lays them out beside the Ok, Cancel and
	 * token buttons, and centres the packed dialog over Params.frame.
	 */
	private void createDialog()
	{
		standardLetterName									= new TextField(30);

		standardLetterText									= new HTMLEditor(Params.frame);
		standardLetterText.setPreferredSize(new Dimension(800, 550));

		dialog 												= new EscapeDialog(Params.frame, "Standard Letter", false)
		{
			// Escape closes the window the same way, so unsaved changes are asked about first.
			public void cancel()
			{
				dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			}
		};
		// With DO_NOTHING_ON_CLOSE the window stays up until windowClosing decides; otherwise it
		// would vanish before the save prompt could be answered.
		dialog.setDefaultCloseOperation(EscapeDialog.DO_NOTHING_ON_CLOSE);

		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Puts the cursor in the name field as soon as the window appears, so typing can
				// start there.
				standardLetterName.requestFocus();
			}

			// Closing with unsaved changes offers to save, while the dialog is still open. Choosing
			// Yes runs the same path as Ok, so an empty name or text shows the error and the dialog
			// stays open.
			public void windowClosing(WindowEvent e)
			{
				if (modified())
				{
					// Any answer other than Yes, including closing the prompt itself, falls
					// through to dispose() and throws the edits away.
					int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

					if (option == JOptionPane.YES_OPTION)
					{
						StandardLetterDetails.this.okayAction();
						return;
					}
				}
				dialog.dispose();
			}
		});

   		// Lets Alt+Y trigger Copy from the keyboard.
   		copy.setMnemonic('Y');

		copy.setPreferredSize(new Dimension(80, 25));

		copy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				StandardLetterDetails.this.copy();
			}
		});

		okay.setPreferredSize(new Dimension(65, 25));

		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				StandardLetterDetails.this.okayAction();
			}
		});

		cancel.setPreferredSize(new Dimension(65, 25));

		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Cancel closes the window as Escape does, through windowClosing.
				dialog.cancel();
			}
		});

		JPanel buttonPanel									= new JPanel();
		// Two rows and as many columns as needed, so Ok sits above Cancel with a 5-pixel gap
		// between them.
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		// A vertical stack: a 30-pixel gap, the Ok/Cancel pair, a 40-pixel gap, then the token
		// buttons.
		Box controlBox										= Box.createVerticalBox();
		controlBox.add(Box.createVerticalStrut(30));
		controlBox.add(buttonPanel);
		controlBox.add(Box.createVerticalStrut(40));
		controlBox.add(variablePanel());

		JPanel controlPanel 								= new JPanel();
		controlPanel.setLayout(new BorderLayout(5, 5));
		controlPanel.add(controlBox, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel name 										= new JPanel();
		name.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		name.add(new JLabel("Standard letter name: "));
		name.add(standardLetterName);
		name.add(new JLabel("  "));
		name.add(copy);

		JPanel detailPanel 									= new JPanel();
		detailPanel.setLayout(new BorderLayout(5, 5));
		detailPanel.add(name, BorderLayout.NORTH);
		// The editor sits in the centre of a BorderLayout inside a scroll pane, so extra space
		// from resizing goes to the letter text.
		detailPanel.add(new JScrollPane(standardLetterText), BorderLayout.CENTER);
		detailPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(detailPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

		// pack() has to come before the size reads below, because the centring uses the packed
		// width and height.
		dialog.pack();

		Point point 										= Params.frame.getLocation();
		int frameHeight										= Params.frame.getHeight();
		int frameWidth										= Params.frame.getWidth();
		int dialogHeight									= dialog.getHeight();
		int dialogWidth										= dialog.getWidth();

		// Offsets that centre the dialog on the frame; for a frame at (100, 50) sized 1000x800 and
		// a dialog of 950x620, translateX is 500 - 475 = 25 and translateY is 400 - 310 = 90,
		// placing the dialog at (125, 140). A dialog larger than the frame gives negative offsets
		// and starts left of or above the frame.
		int translateX										= (frameWidth / 2) - (dialogWidth / 2);
		int translateY										= (frameHeight / 2) - (dialogHeight / 2);

		point.translate(translateX, translateY);

		dialog.setLocation(point);
	}



	/**
	 * Wires each token button to insert its token at the editor and hand focus back to it, then
	 * stacks them in one column in the order they are added.
	 */
	private JPanel variablePanel()
	{
		todaysDate.setToolTipText("Add the current date");
		todaysDate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Every token handler follows this pattern: any exception from insertString or
				// requestFocus is caught and dropped, so a failed insert shows no message and
				// leaves the dialog open.
				try
				{
					standardLetterText.insertString("@Today");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		companyOrganisationName.setToolTipText("Add the company/organisation name");
		companyOrganisationName.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@CompanyName");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		contactName.setToolTipText("Add the contact name");
		contactName.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@ContactName");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		contactSalutaton.setToolTipText("Add the contact salutation");
		contactSalutaton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@ContactSalutation");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		contactForename.setToolTipText("Add the contact forename");
		contactForename.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@ContactForename");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		jobTitle.setToolTipText("Add the contact job title");
		jobTitle.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@JobTitle");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		department.setToolTipText("Add the contact department");
		department.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@Department");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessAddress.setToolTipText("Add the contact business address");
		businessAddress.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessAddress");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessTelephone1.setToolTipText("Add the contact business telephone number 1");
		businessTelephone1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessTelephone1");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessTelephone2.setToolTipText("Add the contact business telephone number 2");
		businessTelephone2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessTelephone2");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessFax.setToolTipText("Add the contact business fax number");
		businessFax.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessFax");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessEmailAddress1.setToolTipText("Add the contact business email address 1");
		businessEmailAddress1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessEmail1");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessEmailAddress2.setToolTipText("Add the contact business email address 2");
		businessEmailAddress2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessEmail2");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		businessWebSite.setToolTipText("Add the contact business web site");
		businessWebSite.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@BusinessWebSite");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		homeAddress.setToolTipText("Add the contact home address");
		homeAddress.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@HomeAddress");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		homeTelephone.setToolTipText("Add the contact home telephone number");
		homeTelephone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@HomeTelephone");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		mobilePhone.setToolTipText("Add the contact mobile number");
		mobilePhone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@MobileNumber");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		homeEmailAddress.setToolTipText("Add the contact home email address");
		homeEmailAddress.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					standardLetterText.insertString("@HomeEmail");
					standardLetterText.requestFocus();
				}
				catch(Exception ex)
				{
				}
			}
		});

		JPanel variablePanel								= new JPanel();
		// Eighteen rows for eighteen buttons with a 1-pixel gap; adding a button needs a matching
		// change to the row count.
		variablePanel.setLayout(new GridLayout(18, 0, 0, 1));

		variablePanel.add(todaysDate);
		variablePanel.add(companyOrganisationName);
		variablePanel.add(contactName);
		variablePanel.add(contactSalutaton);
		variablePanel.add(contactForename);
		variablePanel.add(jobTitle);
		variablePanel.add(department);
		variablePanel.add(businessAddress);
		variablePanel.add(businessTelephone1);
		variablePanel.add(businessTelephone2);
		variablePanel.add(businessFax);
		variablePanel.add(businessEmailAddress1);
		variablePanel.add(businessEmailAddress2);
		variablePanel.add(businessWebSite);
		variablePanel.add(homeAddress);
		variablePanel.add(homeTelephone);
		variablePanel.add(mobilePhone);
		variablePanel.add(homeEmailAddress);

		return variablePanel;
	}



	private void init()
	{
	}



	/**
	 * The name is checked first, so when both are empty only the name message appears; focus moves
	 * to the offending field before the message box opens.
	 */
	private boolean checkMand()
	{
		if(standardLetterName.getText().equals(""))
		{
			standardLetterName.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Enter a standard letter name", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(standardLetterText.getText().equals(""))
		{
			standardLetterText.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, "Enter a standard letter text", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}



	/**
	 * Returns true if either field differs from the values last loaded or saved; in add mode both
	 * orig values are empty, so any typed text counts as a change.
	 */
	private boolean modified()
	{
		boolean modifiedFlag = false;

		if(!standardLetterName.getText().equals(origName))
			modifiedFlag = true;

		if(!standardLetterText.getText().equals(origLetterText))
			modifiedFlag = true;

		return modifiedFlag;
	}



	/**
	 * Saves before notifying the parent, so a new letter already has its ID in
	 * standardLettersAdded when the parent receives it.
	 */
	private void okayAction()
	{
		if(checkMand())
		{
			try
			{
				save();

				// Only one branch can run, because copy() is the only other place that changes
				// mode and it never runs during okayAction().
				if(mode == mode_VIEW)
					standardLetterSaved();

				if(mode == mode_ADD)
					standardLetterAdded();

				// The dialog closes only when the save and the callback both succeed; if the
				// callback throws, the data is already committed, the orig values are updated, and
				// the dialog stays open showing the error.
				dialog.dispose();
			}
			catch(Exception ex)
			{
				// Both database errors from save() and exceptions raised inside the parent
				// callback arrive here and are shown as the message text.
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}



	/**
	 * Saves the current letter and then turns the dialog into an unsaved copy of it, keeping the
	 * text and prefixing the name, so the user can edit the copy and save it with Ok.
	 */
	private void copy()
	{
		copy.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if(checkMand())
		{
			try
			{
				save();

				// In view mode the parent learns about the original's save now, because mode_ADD
				// is set below and Ok would later report only through standardLetterAdded.
				if(mode == mode_VIEW)
					standardLetterSaved();

				// A zero ID makes the next save an insert under a fresh ID instead of an update to
				// the letter just saved.
				standardLetterID = 0;

				// The prefix goes onto the name as it was saved, so a letter called Reminder
				// becomes "Copy of Reminder".
				standardLetterName.setText("Copy of " + standardLetterName.getText());
				// Clearing the orig values makes modified() return true, so closing the copy
				// without Ok brings up the save prompt.
				origName = "";
				origLetterText = "";

				mode = mode_ADD;
			}
			catch(Exception ex)
			{
				// The cursor is also reset after the if block, so a failure leaves the default
				// cursor either way.
				copy.setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		copy.setCursor(Cursor.getDefaultCursor());
	}



	/**
	 * Forgets a new letter whose insert failed, so that the next save inserts it again.
	 */
	private void undoInsert(long previousID)
	{
		// Both conditions together mean this call to save() got a new ID and appended an entry; if
		// IDGenerator.getID threw, the ID is still 0 and nothing is removed.
		if(previousID == 0 && standardLetterID != 0)
		{
			standardLettersAdded.removeElementAt(standardLettersAdded.size() - 1);
			standardLetterID = 0;
		}
	}



	/**
	 * Builds one insert or update statement, runs it, commits, and records the saved field values
	 * as the new orig values; on any failure it rolls back, undoes the insert bookkeeping and
	 * rethrows.
	 */
	private void save()
		throws Exception
	{
		String saveStatement							 	= "";

		String standardLetterName 							= null;
		// A blank field stays null here, and string concatenation turns that into the word null in
		// the SQL; checkMand() runs before every shown caller, so those paths never reach this
		// with blank fields.
		if(!this.standardLetterName.getText().equals(""))
			standardLetterName = "'" + StringManager.SQLStringFormat(this.standardLetterName.getText()) + "'";

		String standardLetterText 							= null;
		if(!this.standardLetterText.getText().equals(""))
			standardLetterText = "'" + StringManager.SQLStringFormat(this.standardLetterText.getText()) + "'";

		// Kept so the catch blocks can tell an insert from an update when undoing the ID and the
		// vector entry.
		long previousID										= standardLetterID;

		try
		{
			if(standardLetterID == 0) // Save (insert) a new standard letter
			{
				// The ID is taken before the statement runs, so standardLetterID is already
				// non-zero if the insert then fails, which is what undoInsert() checks for.
				standardLetterID = IDGenerator.getID("tblStandardLetter", "ID");

				// Each entry is a two-element vector of the Long ID and the name as it was at
				// insert time; the parent receives these through standardLetterAdded.
				Vector<Object> addedLetter 			 		= new Vector<Object>();
				addedLetter.addElement(new Long(standardLetterID));
				addedLetter.addElement(this.standardLetterName.getText());

				standardLettersAdded.addElement(addedLetter);

				saveStatement  								= " insert into tblStandardLetter"
																+"   (ID,"
																+"    Name,"
																+"    LetterText)"
																+" values ("
																+standardLetterID+","
																+standardLetterName+","
																+standardLetterText+")";
			}
			else // Save (update) existing standard letter
			{
				saveStatement  								= " update tblStandardLetter"
																+" set    Name = " + standardLetterName
																+",\t LetterText = " + standardLetterText
																+" where  ID = " + standardLetterID;
			}

			// Both the insert and the update use the shared Params.db_statement and are committed
			// straight away through Params.db.
			Params.db_statement.executeUpdate(saveStatement);

			Params.db.commit();

			// Taken only after the commit succeeds, so a failed save leaves modified() still
			// reporting the unsaved edits.
			origName 									= this.standardLetterName.getText();
			origLetterText 								= this.standardLetterText.getText();
		}
		catch(SQLException ex)
		{
			// The ID and vector are restored before the rollback, so a retry inserts again instead
			// of updating a row that was never committed.
			undoInsert(previousID);

			try
			{
				// A failing rollback is ignored so that the original database error is the one
				// reported.
				Params.db.rollback();
			}
			catch(SQLException e)
			{
			}

			throw new Exception(ex.getMessage() +" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
		}
		catch(Exception ex)
		{
			// Non-SQL failures, such as one from IDGenerator or StringManager, get the same undo
			// and rollback but are rethrown unchanged.
			undoInsert(previousID);

			try
			{
				Params.db.rollback();
			}
			catch(SQLException e)
			{
			}

			throw ex;
		}
	}



	/**
	 * Tells the parent about an edited letter by calling its public standardLetterSaved(Integer,
	 * Long, String) with the row ID, letter ID and current name; getMethod matches those boxed
	 * types exactly.
	 */
	public void standardLetterSaved()
		throws Exception
	{
		try
		{
			Class[] parameterTypes 							= new Class[3];

			parameterTypes[0]								= Integer.class;
			parameterTypes[1]								= Long.class;
			parameterTypes[2]								= String.class;

			Object[] arguments 								= new Object[3];

			arguments[0]									= new Integer(rowID);
			arguments[1]									= new Long(standardLetterID);
			arguments[2]									= standardLetterName.getText();

			// getMethod only finds public methods, so the parent's callback has to be public with
			// exactly these parameter types or the not-found message is thrown.
			Method standardLetterSavedMethod = parent.getClass().getMethod("standardLetterSaved", parameterTypes);

			standardLetterSavedMethod.invoke(parent, arguments);
		}
		catch(NoSuchMethodException e)
		{
			throw new Exception("No standardLetterSaved method found");
		}
		catch(IllegalAccessException e)
		{
			throw new Exception("The standardLetterSaved method could not be accessed");
		}
		catch (InvocationTargetException e)
	 	{
	 		// Unwraps the exception the parent's method threw, so the caller shows the parent's
	 		// own message instead of the reflection wrapper's.
	 		Exception ex = (Exception) e.getCause();
	 		throw ex;
		}
	}


	/**
	 * Hands the parent the whole standardLettersAdded vector through its public
	 * standardLetterAdded(Vector) method, covering every letter inserted in this dialog, copies
	 * included.
	 */
	public void standardLetterAdded()
		throws Exception
	{
		try
		{
			Class[] parameterTypes 							= new Class[1];

			parameterTypes[0]								= Vector.class;

			Object[] arguments 								= new Object[1];

			arguments[0]									= standardLettersAdded;

			Method standardLetterAddedMethod = parent.getClass().getMethod("standardLetterAdded", parameterTypes);

			standardLetterAddedMethod.invoke(parent, arguments);
		}
		catch(NoSuchMethodException e)
		{
			throw new Exception("No standardLetterAdded method found");
		}
		catch(IllegalAccessException e)
		{
			throw new Exception("The standardLetterAdded method could not be accessed");
		}
		catch (InvocationTargetException e)
	 	{
	 		Exception ex = (Exception) e.getCause();
	 		throw ex;
		}
	}


	/**
	 * Returns the stored letter text trimmed, or an empty string when no row has this ID; a SQL
	 * NULL column comes back as null because only non-null text is trimmed.
	 */
	public static String getStandardLetterText(long standardLetterID)
		throws Exception
	{
		String standardLetterText 							= "";

		try
		{
			String query									=  " select LetterText"
																+" from   tblStandardLetter"
																+" where  ID = " + standardLetterID;

			ResultSet rs									= Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				standardLetterText							= rs.getString(1);

				if(standardLetterText != null)
					standardLetterText						= standardLetterText.trim();
			}

			rs.close();

			return standardLetterText;
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() +" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
		}
	}


	/**
	 * Reads the letter, the contact and the contact's two addresses, then replaces each @ token
	 * with that data; a missing letter, contact or address leaves the matching values empty, so
	 * their tokens are replaced with nothing.
	 */
	public static String getStandardLetterText(long standardLetterID, long contactID)
		throws Exception
	{
		String standardLetterText 							= "";

		String today										= "";
		String companyOrganisationName						= "";
		String contactName									= "";
		String contactSalutation							= "";
		String contactForename								= "";
		String jobTitle										= "";
		String department									= "";
		long businessAddressID								= 0;
		String businessAddress								= "";
		String businessTelephone1							= "";
		String businessTelephone2							= "";
		String businessFax									= "";
		String businessEmailAddress1						= "";
		String businessEmailAddress2						= "";
		String businessWebsite								= "";
		long homeAddressID									= 0;
		String homeAddress									= "";
		String homeTelephone								= "";
		String mobilePhone									= "";
		String homeEmailAddress								= "";

		// The pattern gives the full day name, a two-digit day, the full month name and a
		// four-digit year, worded in the default locale.
		SimpleDateFormat todayFormat			    		= new SimpleDateFormat("EEEE, dd MMMM yyyy");

		try
		{
			today											= todayFormat.format(Params.getCurrentDate().getTime());

			// Get the standard letter text from tblStandardLetter
			String query									=  " select LetterText"
																+" from   tblStandardLetter"
																+" where  ID = " + standardLetterID;

			// Each result set is closed before the next query runs on the same shared
			// Params.db_statement.
			ResultSet rs									= Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				standardLetterText							= rs.getString(1);

				if(standardLetterText != null)
					standardLetterText						= standardLetterText.trim();
			}

			rs.close();

			// Get all the necessary variables from tblContact
			query											=  " select CompanyOrganisationName,"
																+"\t     Salutation,"
																+"\t     Forenames,"
																+"\t     Surname,"
																+"\t     JobTitle,"
																+"\t     Department,"
																+"\t     BusinessAddressID,"
																+"\t     BusinessPhoneNumber,"
																+"\t     BusinessPhoneNumber2,"
																+"\t     BusinessFaxNumber,"
																+"\t     BusinessEmailAddress,"
																+"\t     BusinessEmailAddress2,"
																+"\t     BusinessWebsiteURL,"
																+"\t     HomeAddressID,"
																+"\t     HomePhoneNumber,"
																+"\t     MobileNumber,"
																+"\t     HomeEmailAddress"
																+" from   tblContact"
																+" where  ID = " + contactID;

			rs												= Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				companyOrganisationName						= rs.getString(1);
				String salutation							= rs.getString(2);
				String forenames 							= rs.getString(3);
				String surname 								= rs.getString(4);
				jobTitle									= rs.getString(5);
				department									= rs.getString(6);
				// getLong returns 0 for a SQL NULL, so a contact without an address, or no contact
				// row at all, looks up address ID 0 and finds a row only if one has that ID.
				businessAddressID							= rs.getLong(7);
				businessTelephone1							= rs.getString(8);
				businessTelephone2							= rs.getString(9);
				businessFax									= rs.getString(10);
				businessEmailAddress1						= rs.getString(11);
				businessEmailAddress2						= rs.getString(12);
				businessWebsite								= rs.getString(13);
				homeAddressID								= rs.getLong(14);
				homeTelephone								= rs.getString(15);
				mobilePhone									= rs.getString(16);
				homeEmailAddress							= rs.getString(17);

				// Every text value is trimmed, and a null becomes an empty string, so the
				// replacements below never receive null from the contact row.
				if(companyOrganisationName != null)
					companyOrganisationName					= companyOrganisationName.trim();
				else
					companyOrganisationName					= "";

				if(salutation != null)
					salutation								= salutation.trim();
				else
					salutation 								= "";

				if(forenames != null)
					forenames								= forenames.trim();
				else
					forenames								= "";

				if(surname != null)
					surname									= surname.trim();
				else
					surname 								= "";

				if(jobTitle != null)
					jobTitle								= jobTitle.trim();
				else
					jobTitle 								= "";

				if(department != null)
					department								= department.trim();
				else
					department								= "";

				if(businessTelephone1 != null)
					businessTelephone1 						= businessTelephone1.trim();
				else
					businessTelephone1 						= "";

				if(businessTelephone2 != null)
					businessTelephone2 						= businessTelephone2.trim();
				else
					businessTelephone2 						= "";

				if(businessFax != null)
					businessFax								= businessFax.trim();
				else
					businessFax								= "";

				if(businessEmailAddress1 != null)
					businessEmailAddress1 					= businessEmailAddress1.trim();
				else
					businessEmailAddress1 					= "";

				if(businessEmailAddress2 != null)
					businessEmailAddress2 					= businessEmailAddress2.trim();
				else
					businessEmailAddress2 					= "";

				if(businessWebsite != null)
					businessWebsite							= businessWebsite.trim();
				else
					businessWebsite							= "";

				if(homeTelephone != null)
					homeTelephone 							= homeTelephone.trim();
				else
					homeTelephone 							= "";

				if(mobilePhone != null)
					mobilePhone								= mobilePhone.trim();
				else
					mobilePhone								= "";

				if(homeEmailAddress != null)
					homeEmailAddress 						= homeEmailAddress.trim();
				else
					homeEmailAddress 						= "";

				contactName									= Params.formatName(salutation, forenames, surname);
				// Salutation and surname joined by one space, so Mr and Brown give "Mr Brown", and
				// a contact with neither gives a single space.
				contactSalutation							= salutation + " " + surname;
				contactForename								= forenames;
			}

			rs.close();

			// Get the business address and home address from tblAddress
			query											= " select Line1,"
																+"\t     Line2,"
																+"\t     Line3,"
																+"\t     Town,"
																+"\t     County,"
																+"\t     Postcode,"
																+"\t     Country"
																+" from   tblAddress"
																+" where  ID = " + businessAddressID;

			rs												= Params.db_statement.executeQuery(query);

			if (rs.next())
			{
 				String line1                        		= rs.getString(1);
                String line2                        		= rs.getString(2);
                String line3                        		= rs.getString(3);
                String town                         		= rs.getString(4);
                String county                       		= rs.getString(5);
                String postcode                     		= rs.getString(6);
                String country                      		= rs.getString(7);

                // Address parts are trimmed but nulls are kept here, and both null and trimmed
                // parts go on to Params.formatAddress.
                if(line1 != null)
    				line1 									= line1.trim();

                if(line2 != null)
    				line2 									= line2.trim();

    			if(line3 != null)
    				line3 								= line3.trim();

    			if(town != null)
    				town 								= town.trim();

    			if(county != null)
    				county 								= county.trim();

    			if(postcode != null)
    				postcode 								= postcode.trim();

    			if(country != null)
    				country 								= country.trim();

    			// The address goes into the HTML letter, so its lines are separated by <br>.
    			businessAddress								= StringManager.replaceString(Params.formatAddress(line1, line2, line3, town, county, postcode, country), "\n", "<br>");
			}

			rs.close();

			query											= " select Line1,"
																+"\t     Line2,"
																+"\t     Line3,"
																+"\t     Town,"
																+"\t     County,"
																+"\t     Postcode,"
																+"\t     Country"
																+" from   tblAddress"
																+" where  ID = " + homeAddressID;

			rs												= Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				String line1                        		= rs.getString(1);
                String line2                        		= rs.getString(2);
                String line3                        		= rs.getString(3);
                String town                         		= rs.getString(4);
                String county                       		= rs.getString(5);
                String postcode                     		= rs.getString(6);
                String country                      		= rs.getString(7);

                if(line1 != null)
    				line1 								= line1.trim();

                if(line2 != null)
    				line2 								= line2.trim();

    			if(line3 != null)
    				line3 								= line3.trim();

    			if(town != null)
    				town 								= town.trim();

    			if(county != null)
    				county 								= county.trim();

    			if(postcode != null)
    				postcode 								= postcode.trim();

    			if(country != null)
    				country 								= country.trim();

    			// The home address is built the same way as the business address, with newlines
    			// turned into br tags for the HTML letter.
    			homeAddress								= StringManager.replaceString(Params.formatAddress(line1, line2, line3, town, county, postcode, country), "\n", "<br>");
			}

			rs.close();
		}
		catch(SQLException ex)
		{
			// An SQL failure in any of the four queries stops the merge and is rewrapped with its
			// state and code, so no partly merged text is returned.
			throw new Exception(ex.getMessage() +" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
		}

		// Replacements run in this order on the growing text, so a contact value that itself
		// contains a later token, for example a job title holding @Department, would be replaced
		// again by the later call.
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@Today", today);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@CompanyName", companyOrganisationName);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@ContactName", contactName);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@ContactSalutation", contactSalutation);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@ContactForename", contactForename);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@JobTitle", jobTitle);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@Department", department);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@BusinessAddress", businessAddress);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessTelephone1", businessTelephone1);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessTelephone2", businessTelephone2);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessFax", businessFax);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessEmail1", businessEmailAddress1);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessEmail2", businessEmailAddress2);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@BusinessWebSite", businessWebsite);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@HomeAddress", homeAddress);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@HomeTelephone", homeTelephone);
		standardLetterText 									= StringManager.replaceString(standardLetterText, "@MobileNumber", mobilePhone);
		standardLetterText									= StringManager.replaceString(standardLetterText, "@HomeEmail", homeEmailAddress);

		// The merged text is returned as it stands, with any word starting with @ that matches
		// none of these tokens left unchanged.
		return standardLetterText;
	}

}
