/*
 * Runs the window for adding, viewing and copying one contact, and logs emails, letters, SMS
 * messages and tasks for that contact in the database. The Contact panel held in contactDetails
 * does the field editing and the contact save. This class commits or rolls back the shared
 * connection in Params.db, then reports the outcome to its parent object by looking up public
 * callback methods such as contactSaved and contactAdded through reflection. The fields mode,
 * contactID and rowID record whether the contact is new and which parent row it belongs to. The
 * close, save and copy actions read and update those fields.
 */
package com.welrira.atom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.FileManager;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Atom contact details
 */
public class ContactDetails
{

	// Dialog modes
	private final static byte mode_ADD = 0;
	/**
	 * Together with mode_ADD, this sets which parent callback a save fires: contactAdded while the
	 * contact is new, contactSaved once it belongs to a parent row.
	 */
	private final static byte mode_VIEW = 1;
		
	/**
	 * Receiver of the reflective callbacks. It must declare them public with the exact boxed
	 * parameter types used below, or getMethod fails with NoSuchMethodException.
	 */
	private Object parent;
	private JFrame dialog;
	private JButton okay = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	private JButton copy = new JButton("Copy");
	private JButton addTask = new JButton("Task");
	private JCheckBox copyBusiness = new JCheckBox(" Business", true);
	private JCheckBox copyHome = new JCheckBox(" Home", false);
	/**
	 * Contact panel that holds the field values. It is built again on each createDialog call and
	 * does the actual contact save.
	 */
	private Contact contactDetails;
	/**
	 * Database ID of the contact on screen. It is 0 while adding or just after a copy, and is
	 * replaced by the value returned from each successful save.
	 */
	private long contactID = 0;
	/**
	 * Row index that the parent gave this contact. It is passed back in contactSaved,
	 * previousRecord and nextRecord.
	 */
	private int rowID = 0;
	private byte mode;
	/**
	 * Stays true until a close has been decided. The close handlers then set it to false before
	 * dispose, so the windowClosed handler does not ask the save question a second time.
	 */
	private boolean checkModified = true;

	/**
	 * The single open task dialog, if any. It is cleared through dialogClosed(Byte, Integer).
	 */
	private TaskDetails taskDetails;
	
	/**
	 * Class constructor.
	 */
	public ContactDetails(Object parent)
	{
		// Only the parent is kept here. No window exists until add or find calls createDialog.
		this.parent = parent;
	}

	/**
	 * Display contact details dialog in add mode.
	 */
	public void add()
	{
		// Resets the row and contact IDs so that a save from a blank form goes through
		// contactAdded rather than contactSaved.
		rowID = 0;
		contactID = 0;
		mode = mode_ADD;
		createDialog();
		// Clearing happens after createDialog because contactDetails is created inside it.
		contactDetails.clear();
		dialog.setVisible(true);
	}

	/**
	 * Display contact details dialog in view mode.
	 */
	public void find(int rowID, long contactID, boolean enablePrevious, boolean enableNext) throws Exception
	{
		this.rowID = rowID;
		this.contactID = contactID;
		mode = mode_VIEW;
		// View mode reuses an existing window, so moving between records keeps the same frame
		// instead of building a new one each time.
		if (dialog == null)
		{
			createDialog();
		}
		contactDetails.find(this.contactID, enablePrevious, enableNext);
		// The task button starts disabled in createDialog and is enabled only here, so a task can
		// be created only for a contact that was loaded through find.
		addTask.setEnabled(true);
		dialog.setVisible(true);
	}
		
	/**
	 * Create dialog.
	 */
	private void createDialog()
	{
		
		dialog = new JFrame("Contact Details");
		dialog.setIconImage(Images.iconImage);
		// The default close is turned off so that the window listener alone decides whether to
		// prompt, save or dispose.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		contactDetails = new Contact(this, dialog);
		init();
		// Listen for window events
		dialog.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					// Gives the Contact panel the keyboard focus once the frame first appears.
					contactDetails.requestFocus();
				}
				public void windowClosing(WindowEvent e)
				{
					// A Yes answer saves through okayAction, which disposes only if the save
					// succeeds; on failure the error is shown and the window stays open. A No
					// answer, or no changes, marks the close as decided and disposes.
					if (checkModified == true)
					{
						if (modified() == true)
						{
							int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (option == JOptionPane.YES_OPTION)
							{
								okayAction();
							}
							else
							{
								checkModified = false;
								dialog.dispose();
							}
						}
						else
						{
							checkModified = false;
							dialog.dispose();
						}
					}
				}
				// Dispose triggers this handler. When the close came through windowClosing or
				// Cancel, checkModified is already false and nothing happens. okayAction disposes
				// without clearing the flag, so after a save the modified check runs again here.
				public void windowClosed(WindowEvent e)
				{
					if (checkModified == true)
					{
						if (modified() == true)
						{
							int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (option == JOptionPane.YES_OPTION)
							{
								okayAction();
							}
							else
							{
								checkModified = false;
								dialog.dispose();
							}
						}
						else
						{
							checkModified = false;
							dialog.dispose();
						}
					}
				}
			});
		// Alt+O saves the contact, notifies the parent and closes the window.
		okay.setMnemonic('O');
		okay.setPreferredSize(new Dimension(80, 25));
		okay.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					okayAction();
				}
			});
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Cancel still offers to save unsaved edits, and then closes by the same rules
					// as the window close button.
					if (modified() == true)
					{
						int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (option == JOptionPane.YES_OPTION)
						{
							okayAction();
						}
						else
						{
							checkModified = false;
							dialog.dispose();
						}
					}
					else
					{
						checkModified = false;
						dialog.dispose();
					}
				}
			});
		// Alt+Y saves the current contact and then turns the form into an unsaved copy of it.
		copy.setMnemonic('Y');
		copy.setPreferredSize(new Dimension(80, 25));
		copy.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					copy();
				}
			});
		addTask.setMnemonic('T');
		addTask.setPreferredSize(new Dimension(80, 25));
		// Disabled until find loads an existing contact, because a task needs a saved contact ID.
		addTask.setEnabled(false);
		addTask.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					addTask();
				}
			});
		JPanel okayPanel = new JPanel();
		okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		okayPanel.add(okay);
		JPanel cancelPanel = new JPanel();
		cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		cancelPanel.add(cancel);
		JPanel copyBusinessPanel = new JPanel();
		copyBusinessPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		copyBusinessPanel.add(copyBusiness);
		JPanel copyHomePanel = new JPanel();
		copyHomePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		copyHomePanel.add(copyHome);
		JPanel copyPanel = new JPanel();
		copyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		copyPanel.add(copy);
		JPanel addTaskPanel = new JPanel();
		addTaskPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		addTaskPanel.add(addTask);
		// Create copy box.
		Box copyBox = Box.createVerticalBox();
		copyBox.add(copyBusinessPanel);
		copyBox.add(copyHomePanel);
		copyBox.add(copyPanel);
		// The two check boxes choose which address groups cloneContact carries into the copy.
		// Business is ticked by default and Home is not.
		copyBox.setBorder(new TitledBorder("Copy Contact"));
		// Create button box.
		Box buttonBox = Box.createVerticalBox();
		buttonBox.add(okayPanel);
		buttonBox.add(Box.createVerticalStrut(2));
		buttonBox.add(cancelPanel);
		buttonBox.add(Box.createVerticalStrut(15));
		buttonBox.add(copyBox);
		buttonBox.add(Box.createVerticalStrut(20));
		buttonBox.add(addTaskPanel);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		// Placing the button stack at NORTH of a BorderLayout keeps the buttons at their preferred
		// height instead of stretching them down the side of the form.
		buttonPanel.add(buttonBox, BorderLayout.NORTH);
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout(5, 5));
		controlPanel.add(buttonPanel, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		dialog.getContentPane().add(contactDetails, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
		// The window is packed before centring because the real width and height are known only
		// after pack.
		dialog.pack();
		// Centre dialog.
		Point point = Params.frame.getLocation();
		int frameHeight = Params.frame.getHeight();
		int frameWidth = Params.frame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		// Centres the dialog over the main frame using integer halves. For example, a 800x600
		// frame at (100,50) and a 400x300 dialog give offsets of 200 and 150, which places the
		// dialog at (300,200).
		int translateX = (frameWidth / 2) - (dialogWidth / 2);
		int translateY = (frameHeight / 2) - (dialogHeight / 2);
		point.translate(translateX, translateY);
		dialog.setLocation(point);
	}
	
	/**
	 * Initialise all the components and variables of the dialog.
	 */
	private void init()
	{
		// Hands field setup over to the Contact panel.
		contactDetails.init();
	}

	/**
	 * Check if there are unsaved changed to the contact.
	 */
	private boolean modified()
	{
		boolean modifiedFlag = false;
		// The Contact panel is the only source of the unsaved-changes state.
		if (contactDetails.modified() == true)
		{
			modifiedFlag = true;
		}
		return modifiedFlag;
	}
		
	/**
	 * Save and/or update contact change and fire the contactAdded or contactSaved method.
	 */
	private void okayAction()
	{
		try
		{
			// The save and commit happen first, so the parent is told only about data that is
			// already stored. Any failure skips dispose and leaves the dialog open with an error
			// message.
			save();
			if (mode == mode_VIEW)
			{
				contactSaved();
			}
			if (mode == mode_ADD)
			{
				contactAdded();
			}
			dialog.dispose();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Save contact.
	 */
	public void actionSave() throws Exception
	{
		// Saves without closing the window. A failure is passed unchanged to the caller, which
		// must report it.
		try
		{
			save();
			if (mode == mode_VIEW)
			{
				contactSaved();
			}
			if (mode == mode_ADD)
			{
				// The first save of a new contact records the row the parent created and switches
				// to view mode, so later saves update that row through contactSaved.
				rowID = contactAdded();
				mode = mode_VIEW;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Copy contact details.
	 */
	private void copy()
	{
		// The wait cursor is set only on the Copy button and is put back whether or not the copy
		// succeeds.
		copy.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			// The current contact is saved and reported before cloning, so the original stays
			// stored even if the copy is never saved.
			save();
			if (mode == mode_VIEW)
			{
				contactSaved();
			}
			if (mode == mode_ADD)
			{
				contactAdded();
			}
			// After cloning, contactID is reset to 0 and the mode to add, so the next save reports
			// through contactAdded. The task button stays disabled until find loads a contact
			// again.
			contactDetails.cloneContact(copyBusiness.isSelected(), copyHome.isSelected());
			contactID = 0;
			mode = mode_ADD;
			addTask.setEnabled(false);
		}
		catch (Exception ex)
		{
			copy.setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		copy.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Save the contact to the database.
	 */
	private void save() throws Exception
	{
		try
		{
			// The Contact panel's save returns the contact's database ID. Both that save and the
			// commit share the Params.db transaction.
			contactID = contactDetails.save();
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			// Rollback errors are swallowed so the caller sees the original failure. SQL failures
			// are rewrapped to carry the SQL state and vendor error code.
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw ex;
		}
	}

	/**
	 * Create new task for the contact.
	 */
	private void addTask()
	{
		if (taskDetails != null)
		{
			taskDetails.close();
		}
		// Any earlier task dialog is closed first, so at most one is open. This object is passed
		// as the new dialog's parent.
		taskDetails = new TaskDetails(this, (byte) 1, 0, dialog);
		taskDetails.addDetails();
		// The contact ID is boxed into a Long. Inside addTask it is the ID from the last find or
		// save.
		taskDetails.showContact(new Long(contactID), contactDetails.getName());
	}
	
	/**
	 * Using reflection allows the code below to be implemented by the parent.
	 */
	public void contactSaved() throws Exception
	{
		// Builds display text from the current fields and passes it to the parent's
		// contactSaved(Integer, Long, String x8) method. The nine display values follow rowID and
		// contactID in a fixed order that the parent's signature must match.
		String contactName = contactDetails.getName();
		String companyOrganisationName = contactDetails.getCompanyOrganisationName();
		String jobTitle = contactDetails.getJobTitle();
		// The seven business address parts are passed to Params.formatAddress in a fixed order:
		// three lines, town, county, postcode, country.
		String businessAddress = Params.formatAddress(contactDetails.getBusinessAddress().getLine1(), contactDetails.getBusinessAddress().getLine2(), contactDetails.getBusinessAddress().getLine3(), contactDetails.getBusinessAddress().getTown(), contactDetails.getBusinessAddress().getCounty(), contactDetails.getBusinessAddress().getPostcode(), contactDetails.getBusinessAddress().getCountry());
		String businessPhoneNumber1 = contactDetails.getBusinessPhoneNumber();
		String businessPhoneNumber2 = contactDetails.getBusinessPhoneNumber2();
		String businessFaxNumber = contactDetails.getBusinessFaxNumber();
		String businessEmailAddress1 = contactDetails.getBusinessEmailAddress();
		String businessEmailAddress2 = contactDetails.getBusinessEmailAddress2();
		String homeAddress = Params.formatAddress(contactDetails.getHomeAddress().getLine1(), contactDetails.getHomeAddress().getLine2(), contactDetails.getHomeAddress().getLine3(), contactDetails.getHomeAddress().getTown(), contactDetails.getHomeAddress().getCounty(), contactDetails.getHomeAddress().getPostcode(), contactDetails.getHomeAddress().getCountry());
		String homePhoneNumber = contactDetails.getHomePhoneNumber();
		String mobileNumber = contactDetails.getMobileNumber();
		String homeEmailAddress = contactDetails.getHomeEmailAddress();
		// Combine phone numbers
		String businessPhoneNumber = "";
		// A null value and an empty string count alike as absent. For example, "0123" and "0456"
		// give "0123 / 0456", and only "0456" gives "0456".
		if ((businessPhoneNumber1 != null) && (!businessPhoneNumber1.equals("")))
		{
			businessPhoneNumber += businessPhoneNumber1;
			if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
			{
				businessPhoneNumber += " / " + businessPhoneNumber2;
			}
		}
		else if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
		{
			businessPhoneNumber += businessPhoneNumber2;
		}
		// Combine email addresses
		String businessEmailAddress = "";
		if ((businessEmailAddress1 != null) && (!businessEmailAddress1.equals("")))
		{
			businessEmailAddress += businessEmailAddress1;
			if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
			{
				businessEmailAddress += " / " + businessEmailAddress2;
			}
		}
		else if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
		{
			businessEmailAddress += businessEmailAddress2;
		}
		// Combine phone numbers, faxes and email addresses
		String businessContactDetails = "";
		// The labelled parts are joined with newlines, and a separator is added only after an
		// earlier part. For example, a phone and an email with no fax give "Phone: ..." then
		// "Email: ..." on the next line. The padding after "Fax:" and "Email:" is part of the
		// label text.
		if ((businessPhoneNumber != null) && (!businessPhoneNumber.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Phone: " + businessPhoneNumber;
		}
		if ((businessFaxNumber != null) && (!businessFaxNumber.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Fax:     " + businessFaxNumber;
		}
		if ((businessEmailAddress != null) && (!businessEmailAddress.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Email:   " + businessEmailAddress;
		}
		// Combine phone numbers and email addresses
		String homeContactDetails = "";
		// Home details follow the same pattern as the business details: one labelled line each for
		// phone, mobile and email, with empty values skipped.
		if ((homePhoneNumber != null) && (!homePhoneNumber.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Phone: " + homePhoneNumber;
		}
		if ((mobileNumber != null) && (!mobileNumber.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Mobile: " + mobileNumber;
		}
		if ((homeEmailAddress != null) && (!homeEmailAddress.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Email:   " + homeEmailAddress;
		}
	
		try
		{
			Class[] parameterTypes = {Integer.class, Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
			Object[] arguments = {new Integer(rowID), new Long(contactID), contactDetails.getContactType(), contactName, companyOrganisationName, jobTitle, businessAddress, businessContactDetails, homeAddress, homeContactDetails};
			// getMethod finds only public methods whose declared parameters match these boxed
			// classes exactly. A parent that declares int or long parameters is not found.
			Method contactSavedMethod = parent.getClass().getMethod("contactSaved", parameterTypes);
			contactSavedMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			throw new Exception("No contactSaved method found");
		}
		catch (IllegalAccessException e)
		{
			throw new Exception("The contactSaved method could not be accessed");
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the exception that the parent's method threw, so callers see the parent's
			// own error and not the reflection wrapper.
			throw (Exception)e.getCause();
		}
	}
	
	/**
	 * Using reflection allows the code below to be implemented by the parent.
	 */
	public int contactAdded() throws Exception
	{
		// Builds the same display text as contactSaved, but calls the parent's contactAdded
		// without a row index, because the parent creates the row.
		String contactName = contactDetails.getName();
		String companyOrganisationName = contactDetails.getCompanyOrganisationName();
		String jobTitle = contactDetails.getJobTitle();
		String businessAddress = Params.formatAddress(contactDetails.getBusinessAddress().getLine1(), contactDetails.getBusinessAddress().getLine2(), contactDetails.getBusinessAddress().getLine3(), contactDetails.getBusinessAddress().getTown(), contactDetails.getBusinessAddress().getCounty(), contactDetails.getBusinessAddress().getPostcode(), contactDetails.getBusinessAddress().getCountry());
		String businessPhoneNumber1 = contactDetails.getBusinessPhoneNumber();
		String businessPhoneNumber2 = contactDetails.getBusinessPhoneNumber2();
		String businessFaxNumber = contactDetails.getBusinessFaxNumber();
		String businessEmailAddress1 = contactDetails.getBusinessEmailAddress();
		String businessEmailAddress2 = contactDetails.getBusinessEmailAddress2();
		String homeAddress = Params.formatAddress(contactDetails.getHomeAddress().getLine1(), contactDetails.getHomeAddress().getLine2(), contactDetails.getHomeAddress().getLine3(), contactDetails.getHomeAddress().getTown(), contactDetails.getHomeAddress().getCounty(), contactDetails.getHomeAddress().getPostcode(), contactDetails.getHomeAddress().getCountry());
		String homePhoneNumber = contactDetails.getHomePhoneNumber();
		String mobileNumber = contactDetails.getMobileNumber();
		String homeEmailAddress = contactDetails.getHomeEmailAddress();
		// Combine phone numbers
		String businessPhoneNumber = "";
		if ((businessPhoneNumber1 != null) && (!businessPhoneNumber1.equals("")))
		{
			businessPhoneNumber += businessPhoneNumber1;
			if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
			{
				businessPhoneNumber += " / " + businessPhoneNumber2;
			}
		}
		else if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
		{
			businessPhoneNumber += businessPhoneNumber2;
		}
		// Combine email addresses
		String businessEmailAddress = "";
		if ((businessEmailAddress1 != null) && (!businessEmailAddress1.equals("")))
		{
			businessEmailAddress += businessEmailAddress1;
			if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
			{
				businessEmailAddress += " / " + businessEmailAddress2;
			}
		}
		else if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
		{
			businessEmailAddress += businessEmailAddress2;
		}
		// Combine phone numbers, faxes and email addresses
		String businessContactDetails = "";
		if ((businessPhoneNumber != null) && (!businessPhoneNumber.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Phone: " + businessPhoneNumber;
		}
		if ((businessFaxNumber != null) && (!businessFaxNumber.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Fax:     " + businessFaxNumber;
		}
		if ((businessEmailAddress != null) && (!businessEmailAddress.equals("")))
		{
			if (!businessContactDetails.equals(""))
			{
				businessContactDetails += "\n";
			}
			businessContactDetails += "Email:   " + businessEmailAddress;
		}
		// Combine phone numbers and email addresses
		String homeContactDetails = "";
		if ((homePhoneNumber != null) && (!homePhoneNumber.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Phone: " + homePhoneNumber;
		}
		if ((mobileNumber != null) && (!mobileNumber.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Mobile: " + mobileNumber;
		}
		if ((homeEmailAddress != null) && (!homeEmailAddress.equals("")))
		{
			if (!homeContactDetails.equals(""))
			{
				homeContactDetails += "\n";
			}
			homeContactDetails += "Email:   " + homeEmailAddress;
		}
	
		try
		{
			// This list is contactSaved's list without the leading Integer row parameter. The
			// order must match the arguments array below.
			Class[] parameterTypes = {Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
			Object[] arguments = {new Long(contactID), contactDetails.getContactType(), contactName, companyOrganisationName, jobTitle, businessAddress, businessContactDetails, homeAddress, homeContactDetails};
			Method contactAddedMethod = parent.getClass().getMethod("contactAdded", parameterTypes);
			// The parent's method must return an Integer, or an int that invoke boxes. That value
			// becomes the row index that actionSave stores in rowID.
			Integer rowId = (Integer)contactAddedMethod.invoke(parent, arguments);
			return rowId.intValue();
		}
		catch (NoSuchMethodException e)
		{
			throw new Exception("No contactAdded method found");
		}
		catch (IllegalAccessException e)
		{
			throw new Exception("The contactAdded method could not be accessed");
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}
	
	/**
	 * Using reflection allows the code below to be implemented by the parent.
	 */
	private void dialogClosed()
	{
		try
		{
			// Null parameter types and arguments mean the lookup targets a public no-argument
			// dialogClosed. Failures here are only printed and never reach the caller.
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", parameterTypes);
			dialogClosedMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Using reflection allows the code below to be implemented by the parent.
	 */
	public void previousRecord() throws Exception
	{
		try
		{
			// Passes this dialog and the current row so that the parent can load the neighbouring
			// record, presumably by calling find on this same object. Reflection failures are
			// rethrown as they are.
			Class[] parameterTypes = {ContactDetails.class, Integer.class};
			Object[] arguments = {this, new Integer(rowID)};
			Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
			previousRecordMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			throw e;
		}
		catch (IllegalAccessException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}
	
	/**
	 * Using reflection allows the code below to be implemented by the parent.
	 */
	public void nextRecord() throws Exception
	{
		try
		{
			// Mirrors previousRecord, looking up the parent's public nextRecord(ContactDetails,
			// Integer).
			Class[] parameterTypes = {ContactDetails.class, Integer.class};
			Object[] arguments = {this, new Integer(rowID)};
			Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
			nextRecordMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			throw e;
		}
		catch (IllegalAccessException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw (Exception)e.getCause();
		}
	}
	
	/**
	 * Log email sent to contact.
	 */
	public void contactEmailSent(Long contactID, String emailToList, String emailCCList, String emailBCCList, String emailFromList, String emailSubject, String emailMessage, Vector<File> emailAttachments, Integer importanceType, String standardLetterName) throws Exception
	{
		String saveStatement = null;
		
		// Unboxing a null importanceType throws NullPointerException here, before any database
		// work begins.
		int emailImportance = importanceType;
		// The quote marks are part of the value because it is concatenated straight into the SQL
		// as a 'T' or 'F' literal.
		String attachments = "'F'";
		if (emailAttachments != null && !emailAttachments.isEmpty())
		{
			attachments = "'T'";
		}

		LightDateTimeField emailSentDate = new LightDateTimeField();
		emailSentDate.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		emailSentDate.setDateTime(Params.getCurrentTime());
		
		try
		{
			// The email row's ID comes from IDGenerator. It is also the name of the attachment
			// folder and the key for the attachment and history rows.
			long emailID = IDGenerator.getID("tblEmail", "ID");
 			saveStatement = " insert into tblEmail"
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
				+ emailID
				+ ",?,?,?,?,?,"
				+ emailSentDate.getDBDateTime()
				+ ","
				+ "'text/html',"
				+ attachments					
				+ ","
				+ emailImportance
				+ ",?)";
		
			// The bound values must follow the placeholder order: From, To, CC, BCC and Subject,
			// then MessageText last, which is after the literal columns.
			executeUpdate(saveStatement, emailFromList, emailToList, emailCCList, emailBCCList, emailSubject, emailMessage);
			
			if (emailAttachments != null && !emailAttachments.isEmpty())
			{
				// Each email's attachments go into their own folder named after the email ID
				// inside Params.attachmentDirectory.
				File directory = new File(Params.attachmentDirectory, emailID + "");
				FileManager.createDirectory(directory);
			
				for (int i = 0; i < emailAttachments.size(); i++)
				{
					File emailAttachment = (File)emailAttachments.elementAt(i);
					File attachmentFile = new File(directory, emailAttachment.getName());
					// Each file copy runs on a separately started thread. The attachment row below
					// is inserted without waiting for the copy to finish.
					CopyFileThread copyFileThread = new CopyFileThread(emailAttachment, attachmentFile);
					copyFileThread.start();
				
					// Attachment IDs are numbered from 1 within each email, so the third file in
					// the vector gets 3.
					int attachmentID = (i + 1);
					saveStatement = " insert into tblEmailAttachment"
						+ "	(EmailID,"
						+ "	 AttachmentID,"
						+ "	 Filename) values ("
						+ emailID
						+ ","
						+ attachmentID
						+ ",?)";
					
					executeUpdate(saveStatement, StringManager.slashStringFormat(attachmentFile.getPath()));
				}
			}
		
			// Uses the next free history number for this contact. The email, attachment and
			// history rows are all committed together below.
			int ID = getContactHistoryID(contactID.longValue());
		
			String notes = "";
			if (standardLetterName != null && !standardLetterName.equals(""))
			{
				notes = standardLetterName + " email sent to the contact\n" + "Subject: " + emailSubject;
			}
			else
			{
				notes = "Email sent to the contact\n" + "Subject: " + emailSubject;
			}
		
			saveStatement = " insert into tblContactHistory"
				+ "	(ContactID,"
				+ "	 ID,"
				+ "	 ContactDateTime,"
				+ "	 ContactType,"
				+ "	 MadeOrReceived,"
				+ "	 UserID,"
				+ "	 ContactNotes,"
				+ "	 EmailID) values ("
				+ contactID.longValue()
				+ ","
				+ ID
				+ ","
				+ emailSentDate.getDBDateTime()
				+ ","
				+ 1
				+ ","
				+ 1
				+ ",?,?,"
				+ emailID
				+ ")";

			// The user ID is bound as a string, and the notes name the standard letter when one
			// was given.
			executeUpdate(saveStatement, String.valueOf(Params.userID), notes);
			
			Params.db.commit();

			// The history list is refreshed only after the commit succeeds, so it never shows rows
			// that were rolled back.
			contactDetails.refreshContactHistory();
			dialog.requestFocus();
		}
		catch (SQLException ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			// Any failure rolls back every insert made since the last commit, and the exception is
			// rethrown to the caller.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw ex;
		}
	}
	
	/**
	 * Log letter sent to contact.
	 */
	public void contactLetterCreated(Long contactID, String standardLetterName, String letterText, File wordFile) throws Exception
	{
		String saveStatement = null;

		LightDateTimeField contactDateTime = new LightDateTimeField();
		contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		contactDateTime.setDateTime(Params.getCurrentTime());

		String filename = null;
		// The filename stays null when no word-processor file was produced, and that null is bound
		// to the Filename column.
		if (wordFile != null)
		{
			filename = wordFile.getPath();
		}
		
		try
		{
			// The letter text is stored in its own row first. Its ID links the history entry to
			// that text.
			long letterID = IDGenerator.getID("tblLetter", "ID");
		
			saveStatement = " insert into tblLetter"
				+ "	(ID,"
				+ "	 LetterText) values ("
				+ letterID
				+ ",?)";
		
			executeUpdate(saveStatement, letterText);
		
			int ID = getContactHistoryID(contactID.longValue());
		
			String notes = "";
			if (standardLetterName != null && !standardLetterName.equals(""))
			{
				notes = standardLetterName + " letter sent to the contact";
			}
			else
			{
				notes = "Letter sent to the contact";
			}
		
			saveStatement = " insert into tblContactHistory"
				+ "	(ContactID,"
				+ "	 ID,"
				+ "	 ContactDateTime,"
				+ "	 ContactType,"
				+ "	 MadeOrReceived,"
				+ "	 UserID,"
				+ "	 ContactNotes,"
				+ "	 LetterID,"
				+ "	 Filename) values ("
				+ contactID.longValue()
				+ ","
				+ ID
				+ ","
				+ contactDateTime.getDBDateTime()
				+ ","
				+ 2
				+ ","
				+ 1
				+ ",?,?,"
				+ letterID
				+ ",?)";
		
			// Three values are bound in placeholder order: user ID, notes, then filename, which
			// comes after the literal LetterID.
			executeUpdate(saveStatement, String.valueOf(Params.userID), notes, filename);
			
			Params.db.commit();
				
			contactDetails.refreshContactHistory();
		}
		catch (SQLException ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw ex;
		}
	}

	/**
	 * Log SMS sent to contact.
	 */
	public void contactSMSSent(Long contactID, String smsText) throws Exception
	{
		String saveStatement = null;

		LightDateTimeField contactDateTime = new LightDateTimeField();
		contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		contactDateTime.setDateTime(Params.getCurrentTime());
		
		try
		{
			// Only a history row is written for an SMS. The message text itself is stored as the
			// contact notes.
			int ID = getContactHistoryID(contactID.longValue());
		
			saveStatement = " insert into tblContactHistory"
				+ "	(ContactID,"
				+ "	 ID,"
				+ "	 ContactDateTime,"
				+ "	 ContactType,"
				+ "	 MadeOrReceived,"
				+ "	 UserID,"
				+ "	 ContactNotes) values ("
				+ contactID.longValue()
				+ ","
				+ ID
				+ ","
				+ contactDateTime.getDBDateTime()
				+ ","
				+ 6
				+ ","
				+ 1
				+ ",?,?)";
		
			executeUpdate(saveStatement, String.valueOf(Params.userID), smsText);
			
			Params.db.commit();
				
			contactDetails.refreshContactHistory();
		}
		catch (SQLException ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			throw ex;
		}
	}
	
	/**
	 * Get next contact history ID for contact.
	 */
	private int getContactHistoryID(long contactID) throws Exception
	{
		int contactHistoryID = 0;
		
		// The contact ID is a long, so it is concatenated straight into the SQL.
		String query = " select max(ID) from"
			+ "	 tblContactHistory where"
			+ "	 ContactID = " + contactID;
		  
		try
		{
			// This runs on the shared Params.db_statement. By JDBC rules, running a new query
			// there closes any result set still open on that statement.
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next())
			{
				// When a contact has no history yet, max returns SQL NULL, which getInt reads as
				// 0, so the first entry gets ID 1. Existing IDs 1, 2 and 5 give 6.
				contactHistoryID = resultSet.getInt(1);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		
		contactHistoryID++;
		return contactHistoryID;
	}
	
	/**
	 * Execute an update statement with the given string parameter values.
	 */
	private void executeUpdate(String statement, String... values) throws SQLException
	{
		// Binds each value as a string to the ? placeholders in order, starting at index 1. The
		// statement is closed even when the update fails. The method never commits; each caller
		// commits or rolls back itself.
		PreparedStatement preparedStatement = Params.db.prepareStatement(statement);
		try
		{
			for (int i = 0; i < values.length; i++)
			{
				preparedStatement.setString(i + 1, values[i]);
			}
			preparedStatement.executeUpdate();
		}
		finally
		{
			preparedStatement.close();
		}
	}
	
	/*
	 * Task dialog parent interface methods
	 */
	
	public void dialogClosed(Byte taskModeParam, Integer rowParam)
	{
		// Dropping the reference means the next addTask does not try to close a dialog that is
		// already gone.
		taskDetails = null;
	}
	
	public void saveDetails(Byte modeParam, Integer rowParam)
	{
		try
		{
			// The task insert and the commit happen together. Any failure rolls back and is shown
			// in a message box instead of being thrown.
			saveTaskDetails();
			Params.db.commit();
			// The task list is refreshed only when Params.myTasks exists.
			if (Params.myTasks != null)
			{
				Params.myTasks.refresh(true);
			}
			contactDetails.requestFocus();
		}
		catch (Exception ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException re)
			{
			}
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads every value from the open task dialog, so taskDetails must not be null here. Inserts
	 * one tblTask row but leaves the commit to the caller.
	 */
	private void saveTaskDetails() throws Exception
	{
		LightDateField taskDate = new LightDateField();
		LightDateTimeField taskTime = new LightDateTimeField();
		LightDateTimeField reminderDateTime = new LightDateTimeField();

		taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		
		long contactID = taskDetails.getContactID();
		int taskType = taskDetails.getTaskType();
		taskDate.setDate(taskDetails.getTaskDate());
		taskTime.setDateTime(taskDetails.getTaskTime());
		int taskDuration = taskDetails.getTaskDuration();
		String userID = taskDetails.getUserID();
		String taskNotes = taskDetails.getTaskNotes();
		boolean rem = taskDetails.getReminder();
		int reminderValue = taskDetails.getReminderValue();
		boolean dismissed = taskDetails.getReminderDismissed();
		boolean taskClosed = taskDetails.getClosed();
		// The user ID and notes are trimmed before binding, and null values are left as null.
		if (userID != null)
		{
			userID = userID.trim();
		}
		if (taskNotes != null)
		{
			taskNotes = taskNotes.trim();
		}
		String closed = "'F'";
		if (taskClosed == true)
		{
			closed = "'T'";
		}
		String reminder = "'F'";
		if (rem == true)
		{
			reminder = "'T'";
		}
		String reminderDismissed = "'F'";
		if (dismissed == true)
		{
			reminderDismissed = "'T'";
		}

		// The reminder time starts as the task time and is moved back by reminderValue minutes on
		// the Calendar returned by getDateTime. For example, a task at 10:30 with a value of 15
		// gives a reminder at 10:15.
		reminderDateTime.setDateTime(taskTime.getText());
		reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1);

		try
		{
			// The new task's ID comes from IDGenerator.
			long ID = IDGenerator.getID("tblTask", "ID");
		
			String saveStatement = " insert into tblTask"
				+ "   (ID,"
				+ "    ContactID,"
				+ "    TaskType,"
				+ "    TaskDate,"
				+ "    TaskTime,"
				+ "    TaskDuration,"
				+ "    UserID,"
				+ "    Reminder,"
				+ "    ReminderValue,"
				+ "    ReminderDateTime,"
				+ "    ReminderDismissed,"
				+ "    Closed,"
				+ "    Notes) values ("
					+ ID
				+ "," + contactID
				+ "," + taskType
				+ "," + taskDate.getDBDate()
				+ "," + taskTime.getDBDateTime()
				+ "," + taskDuration
				+ ",?"
				+ "," + reminder
				+ "," + reminderValue
				+ "," + reminderDateTime.getDBDateTime()
				+ "," + reminderDismissed
				+ "," + closed
				+ ",?"
				+ ")";
		
			// Only the user ID and notes are bound. The dates, numbers and 'T'/'F' flags are
			// concatenated into the SQL text.
			executeUpdate(saveStatement, userID, taskNotes);
		}
		catch (SQLException ex)
		{
			// SQL failures are rewrapped with the SQL state and error code. saveDetails then rolls
			// back and shows the message.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

}
