/*
 * Shows a dialog that copies every contact item in a chosen Outlook folder into the application's
 * database as new tblContact rows, with optional tblAddress rows. The constructor builds the
 * dialog, loads contact types from tblContactType into a combo box and two index-aligned vectors,
 * picks the default contacts folder, then shows the dialog. Pressing Ok runs okayAction, which
 * walks the folder's items, reads each contact's fields and passes them to loadContact.
 * loadContact tidies and quotes the values and issues the inserts through Params.db_statement.
 * Commit is called once after the loop, and rollback is called if any step throws. The Outlook
 * handle is kept in Params.outlookApplication and is created on first use by whichever of init or
 * the Choose button runs first.
 */
package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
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

/**
 * An instance lives only as long as its dialog: all of its work happens in the constructor and in
 * the Ok button's listener.
 */
public class ImportOutlookContacts
{
	
	// Dialog components
	private EscapeDialog 					dialog;
	/**
	 * Besides starting the import, this button shows the wait cursor while the import runs.
	 */
	private JButton 						okay	         = new JButton("Ok");
	
	// Contact details
	private JComboBox<String>				contactType		 = new JComboBox<String>();
	/**
	 * Stays null until init or the Choose button sets it, and okayAction reads its items.
	 */
	private OutlookFolder                   outlookFolder    = null;
	/**
	 * Read-only, so the folder can only be changed through the Choose button.
	 */
	private JTextField						outlookFolderName = new JTextField(15);
	private JButton							chooseFolder     = new JButton("Choose");
	
	// Contact types
	private Vector<Integer>					contactTypeIDs		= new Vector<Integer>();
	private Vector<String>					contactTypeNames	= new Vector<String>();
	
	/**
	 * createDialog must run before the last step because it creates the dialog object that
	 * setVisible is called on.
	 */
	public ImportOutlookContacts()
	{
		createDialog();
		init();
		dialog.setVisible(true);
	}
	
	/////////////////
	// Dialog code //
	/////////////////

	private void createDialog()
	{
		// The title is the licensed application title followed by a fixed suffix.
		dialog = new EscapeDialog(Params.frame, (Params.licensedApplicationTitle + " - Import Outlook Contacts"), true);
		okay.setMnemonic('O');
		// Any exception from okayAction is shown as an error box with its message, and the dialog
		// stays open because dispose is only reached after a successful import.
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
                try
                {
                	okayAction();
                }
				catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
			} 
		});
		
		outlookFolderName.setEditable(false);
        chooseFolder.setPreferredSize(new Dimension(80, 22));
        chooseFolder.setMaximumSize(new Dimension(80, 22));
        chooseFolder.setToolTipText("Choose an Outlook folder");
        chooseFolder.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {                    
                    // The Outlook handle is created lazily and stored in Params, so later dialogs
                    // reuse the same instance.
                    if (Params.outlookApplication == null)
                    {
                        Params.outlookApplication = new Outlook();
                    }
                    
                    OutlookFolder chosenFolder = FolderChooser.open(Params.frame, Params.outlookApplication.getFolders());
                    // A null result leaves both the current folder and its displayed name
                    // unchanged.
                    if (chosenFolder != null)
                    {
                    	outlookFolder = chosenFolder;
                    	outlookFolderName.setText(outlookFolder.getName());
                    }
                }
                catch(Exception e) {}
            }
        });
        
        contactType.setEditable(false);
        contactType.setBackground(Color.white);
        contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN));
		// If loading fails, the error is shown but the dialog is still built, and the combo may
		// then hold only the blank entry that is added before the query runs.
		try
		{
	        getContactTypes();
		}
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
		
		// Create the labels panel
		JPanel labelsPanel = new JPanel();
		// Both grids have two rows, so row i of the labels panel pairs with row i of the fields
		// panel. The labels use a 7-pixel vertical gap and the fields a 3-pixel gap.
		labelsPanel.setLayout(new GridLayout(2, 0, 0, 7));
		labelsPanel.add(new JLabel("Contact type: "));
		labelsPanel.add(new JLabel("Folder: "));
		
		// Create the fields panel
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(2, 0, 0, 3));

		// Contacttype
		JPanel contactTypePanel = new JPanel();
		contactTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contactTypePanel.add(contactType);
		fieldsPanel.add(contactTypePanel);
		
		// Folder
		JPanel folderPanel = new JPanel();
		folderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		folderPanel.add(outlookFolderName);
		folderPanel.add(new JLabel("  "));
		folderPanel.add(chooseFolder);
		fieldsPanel.add(folderPanel);

		// Create the button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		// At NORTH of the east panel, the button keeps its preferred height and sits at the top
		// rather than stretching.
		buttonPanel.add(okay, BorderLayout.NORTH);
		buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Create the dialog panel
		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		dialogPanel.add(labelsPanel);
		dialogPanel.add(fieldsPanel);
		dialogPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Add the main panels to the dialog
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.EAST);
		dialog.pack();

		// The dialog is centred on the screen and then moved 30 pixels down. For example, on a
		// 1920x1080 screen a 400x150 dialog lands at x=(1920-400)/2=760 and y=(1080-150)/2+30=495.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// The clamped sizes are only used to compute the location; setSize is never called, so the
		// dialog keeps its packed size.
		if (dialogSize.height > screenSize.height)
		{
			dialogSize.height = screenSize.height / 2;
		}
		if (dialogSize.width > screenSize.width)
		{
			dialogSize.width = screenSize.width;
		}
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, ((screenSize.height - dialogSize.height) / 2) + 30);		
	}

	/**
	 * Reverse lookup over the parallel vectors: it finds the ID's position in contactTypeIDs and
	 * returns the name at that position. For example, IDs [0,4,2] and names
	 * ["","Client","Supplier"] give "Client" for 4.
	 */
	private String getContactTypeName(Integer contactTypeID)
	{
		String      contactTypeName = null;
		int         i;
		
		i = contactTypeIDs.indexOf(contactTypeID);
		contactTypeName = contactTypeNames.elementAt(i);
		
		return contactTypeName;
	}
	
	/**
	 * Finds the name's position in contactTypeNames and returns the ID at that position. The blank
	 * entry yields 0, and if names repeat, indexOf picks the first match.
	 */
	private int getContactTypeID(String contactTypeName)
	{
		Integer     contactTypeID = null;
		int         i;
		
		i = contactTypeNames.indexOf(contactTypeName);
		if (i >= 0)
		{
			contactTypeID = contactTypeIDs.elementAt(i);
		}
		return contactTypeID;
	}


	/**
	 * Rebuilds the combo box and both lookup vectors from tblContactType, with a blank entry first
	 * and the rows after it in Name order. An SQLException is rethrown as a plain Exception whose
	 * message carries the SQL state and the database error code.
	 */
	private void getContactTypes() throws Exception
	{
		int			    contactTypeID;
		String			query;
		ResultSet		resultSet;
		String          contactTypeName;
		
		// All three lists are cleared together so that repeated calls neither duplicate entries
		// nor break their index alignment.
		contactType.removeAllItems();
		contactTypeIDs.removeAllElements();
		contactTypeNames.removeAllElements();
		
		// Add blank item to types
		contactType.addItem("");
		contactTypeIDs.addElement(new Integer(0));
		contactTypeNames.addElement("");
		
		query = " select ID," +
				"\t Name" +
				" from" +
				"\t tblContactType" +
				" order by Name";
		try
		{
			resultSet = Params.db_statement.executeQuery(query);
			while (resultSet.next())
			{										
                contactTypeID = resultSet.getInt(1);
                contactTypeName = resultSet.getString(2);
                // Names are trimmed so that padded database values match the text shown in the
                // combo. A null name is added unchanged.
                if (contactTypeName != null)
                {
                	contactTypeName = contactTypeName.trim();
                }
				contactType.addItem(contactTypeName);
				contactTypeIDs.addElement(new Integer(contactTypeID));
				contactTypeNames.addElement(contactTypeName);
			}

			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	    // Keeps the computed width but fixes the height at 21 pixels.
	    contactType.setPreferredSize(new Dimension((int) contactType.getPreferredSize().getWidth(), 21));        
	}
	
	/**
	 * Selects the user's default contacts folder as the starting folder. On failure an error is
	 * shown and outlookFolder keeps its previous value, which is null on first use, until Choose
	 * sets it.
	 */
	private void init()
	{
        try
        {            
            if (Params.outlookApplication == null)
            {
                Params.outlookApplication = new Outlook();
            }
            
            // Get start folder
            outlookFolder = Params.outlookApplication.getDefaultFolder(FolderType.CONTACTS);
            outlookFolderName.setText(outlookFolder.getName());
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
	
	/**
	 * Reads each contact item from the selected folder, hands its fields to loadContact, and
	 * counts the contacts inserted. The wait cursor is restored on both the success path and the
	 * failure path. On success it reports the count and disposes the dialog; on failure it rolls
	 * back and rethrows to the Ok listener.
	 */
	private void okayAction() throws Exception
	{
		ItemsIterator	        iterator;
		OutlookItem		        item;
		OutlookContact	        contact;
		String                  companyOrganisationName;
		String                  department;
		String                  jobTitle;
		String                  salutation;
		String                  forenames;
		String                  surname;
		String                  businessAddressLine1;
		String                  businessAddressLine2;
		String                  businessAddressLine3;
		String                  businessAddressTown;
		String                  businessAddressCounty;
		String                  businessAddressPostcode;
		String                  businessAddressCountry;
		String                  homeAddressLine1;
		String                  homeAddressLine2;
		String                  homeAddressLine3;
		String                  homeAddressTown;
		String                  homeAddressCounty;
		String                  homeAddressPostcode;
		String                  homeAddressCountry;
		String                  businessPhoneNumber1;
		String                  businessPhoneNumber2;
		String                  businessFaxNumber;
		String                  homePhoneNumber;
		String                  mobileNumber;
		String                  businessEmailAddress1;
		String                  businessEmailAddress2;
		String                  homeEmailAddress;
		String                  businessWebsiteURL;
		String                  contactNotes;
		int                     contactsCreated = 0;
		
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		okay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		try
		{
			// get contacts
			iterator = outlookFolder.getItems().iterator();
			while(iterator.hasNext())
			{
				item = iterator.nextItem();
				// Null items and items whose type is not a contact are skipped and are not
				// counted.
				if ((item != null) && item.getType().isContact())
				{
					contact = (OutlookContact) (Object)item;
					
					companyOrganisationName = contact.getCompanyName();
					department              = contact.getDepartment();
					jobTitle  				= contact.getJobTitle();
					salutation      		= contact.getTitle();
					forenames      			= contact.getFirstName();
					surname      			= contact.getLastName();
					
					businessAddressLine1	= contact.getBusinessAddressStreet();
					businessAddressLine2	= null;
					businessAddressLine3	= null;
					businessAddressTown		= contact.getBusinessAddressCity();
					businessAddressCounty   = contact.getBusinessAddressState();
					businessAddressPostcode = contact.getBusinessAddressPostalCode();
					businessAddressCountry  = contact.getBusinessAddressCountry();
					homeAddressLine1        = contact.getHomeAddressStreet();
					homeAddressLine2        = null;
					homeAddressLine3        = null;
					homeAddressTown         = contact.getHomeAddressCity();
					homeAddressCounty       = contact.getHomeAddressState();
					homeAddressPostcode     = contact.getHomeAddressPostalCode();
					homeAddressCountry      = contact.getHomeAddressCountry();
					
					businessPhoneNumber1	= contact.getBusinessTelephoneNumber();
					businessPhoneNumber2	= contact.getBusiness2TelephoneNumber();
					businessFaxNumber		= contact.getBusinessFaxNumber();
					homePhoneNumber			= contact.getHomeTelephoneNumber();
					mobileNumber			= contact.getMobileTelephoneNumber();
					// Email 1 and 2 become the business addresses and Email 3 the home address.
					businessEmailAddress1	= contact.getEmail1Address();
					businessEmailAddress2	= contact.getEmail2Address();
					homeEmailAddress		= contact.getEmail3Address();
					businessWebsiteURL		= contact.getWebPage();
					contactNotes			= contact.getBody();
					
					// The arguments are matched to loadContact's parameters by position, and their
					// order differs from the order they are read in. Because every parameter is a
					// String, a swapped pair would still compile and would store data in the wrong
					// column.
					loadContact(companyOrganisationName, salutation, forenames, surname, jobTitle,
								department, businessAddressLine1, businessAddressLine2, businessAddressLine3,
								businessAddressTown, businessAddressCounty, businessAddressPostcode, businessAddressCountry,
								businessPhoneNumber1, businessPhoneNumber2, businessFaxNumber, businessEmailAddress1, businessEmailAddress2,
								businessWebsiteURL, homeAddressLine1, homeAddressLine2, homeAddressLine3,
								homeAddressTown, homeAddressCounty, homeAddressPostcode, homeAddressCountry,
								homePhoneNumber, mobileNumber, homeEmailAddress,
								contactNotes);
					// Counted only after loadContact returns, so the count equals the number of
					// tblContact inserts issued.
					contactsCreated++;
				}
			}
			
			// All inserts are committed in a single commit after the loop, once every contact has
			// loaded.
			Params.db.commit();
		}
		catch (Exception ex)
		{
			dialog.setCursor(Cursor.getDefaultCursor());
			okay.setCursor(Cursor.getDefaultCursor());
			// A failure inside rollback is ignored so that the original exception is the one
			// rethrown and shown.
			try { Params.db.rollback(); } catch (Exception e2) {}
			throw ex;
		}
		
		dialog.setCursor(Cursor.getDefaultCursor());
		okay.setCursor(Cursor.getDefaultCursor());
		// The message shows the count, for example "12 contacts imported".
		JOptionPane.showMessageDialog(dialog, contactsCreated + " contacts imported", "Import Outlook Contacts", JOptionPane.INFORMATION_MESSAGE);
		dialog.dispose();
	}
	
	/**
	 * Tidies one contact and writes it. The steps are: shift address lines up, normalise
	 * salutation and countries, derive a US state from the postcode, quote every non-null value
	 * for SQL, insert up to two tblAddress rows, then insert the tblContact row. Any value left
	 * null is concatenated into the SQL text as the word null.
	 */
	private void loadContact(String             companyOrganisationName,
			                 String             salutation,
                		     String             forenames,
                		     String             surname,
                		     String             jobTitle,
                		     String             department,
                		     String             businessAddressLine1,
                		     String             businessAddressLine2,
                		     String             businessAddressLine3,
                		     String             businessAddressTown,
                		     String             businessAddressCounty,
                		     String             businessAddressPostcode,
                		     String             businessAddressCountry,
                		     String             businessPhoneNumber1,
                		     String             businessPhoneNumber2,
                		     String             businessFaxNumber,
                		     String             businessEmailAddress1,
                		     String             businessEmailAddress2,
                		     String             businessWebsiteURL,
                		     String             homeAddressLine1,
                		     String             homeAddressLine2,
                		     String             homeAddressLine3,
                		     String             homeAddressTown,
                		     String             homeAddressCounty,
                		     String             homeAddressPostcode,
                		     String             homeAddressCountry,
                		     String             homePhoneNumber,
                		     String             mobileNumber,
                		     String             homeEmailAddress,
                		     String             contactNotes) throws Exception
	{
		String          query = "";
		String          saveStatement = "";
		long		    businessAddressID = 0;
		long		    homeAddressID = 0;
		long		    contactID = 0;
		boolean         found;
		
		// Check addresses
		// Move lines up in address to fill any blanks
		if (businessAddressLine1 == null)
		{
			if (businessAddressLine2 != null)
			{
				businessAddressLine1 = businessAddressLine2;
				businessAddressLine2 = null;
				if (businessAddressLine3 != null)
				{
					businessAddressLine2 = businessAddressLine3;
					businessAddressLine3 = null;
				}
			}
			else if (businessAddressLine3 != null)
			{
				businessAddressLine1 = businessAddressLine3;
				businessAddressLine3 = null;
			}
			
		}
		if (homeAddressLine1 == null)
		{
			if (homeAddressLine2 != null)
			{
				homeAddressLine1 = homeAddressLine2;
				homeAddressLine2 = null;
				if (homeAddressLine3 != null)
				{
					homeAddressLine2 = homeAddressLine3;
					homeAddressLine3 = null;
				}
			}
			else if (homeAddressLine3 != null)
			{
				homeAddressLine1 = homeAddressLine3;
				homeAddressLine3 = null;
			}
			
		}
		
		// Fix some invalid values in some fields
		if (salutation != null)
		{
			// Common spellings are first mapped to a standard form. The result is then kept only
			// if it matches an entry of Contact.salutations, ignoring case, and it takes that
			// entry's spelling. Anything else, including a mapped value that is missing from the
			// list, becomes null. For example "mrs." becomes "Mrs" here.
			if (salutation.equalsIgnoreCase("MR")) salutation = "Mr";
			if (salutation.equalsIgnoreCase("MR.")) salutation = "Mr";
			if (salutation.equalsIgnoreCase("MRS")) salutation = "Mrs";
			if (salutation.equalsIgnoreCase("MRS.")) salutation = "Mrs";
			if (salutation.equalsIgnoreCase("MISS")) salutation = "Miss";
			if (salutation.equalsIgnoreCase("MISS.")) salutation = "Miss";
			if (salutation.equalsIgnoreCase("MS")) salutation = "Ms";
			if (salutation.equalsIgnoreCase("MS.")) salutation = "Ms";
			if (salutation.equalsIgnoreCase("DR")) salutation = "Dr";
			if (salutation.equalsIgnoreCase("DR.")) salutation = "Dr";
			if (salutation.equalsIgnoreCase("SIR")) salutation = "Sir";
			if (salutation.equalsIgnoreCase("SIR.")) salutation = "Sir";
			if (salutation.equalsIgnoreCase("PROFESSOR")) salutation = "Prof.";
			if (salutation.equalsIgnoreCase("PROF")) salutation = "Prof.";
			if (salutation.equalsIgnoreCase("PROF.")) salutation = "Prof.";
			found = false;
			for (int i = 0; i < Contact.salutations.length; i++)
			{
				if (salutation.equalsIgnoreCase(Contact.salutations[i]))
				{
					salutation = Contact.salutations[i];
					found = true;
					break;
				}
			}
			if (found == false)
			{
				salutation = null;
			}
		}
		
		// Country aliases are rewritten first, for example "U.K." to "United Kingdom", and the
		// result must then match AddressDetails.countries, ignoring case, or it becomes null.
		if (businessAddressCountry != null)
		{
			if (businessAddressCountry.equalsIgnoreCase("USA")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("U.S.A.")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("US")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("U.S.")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("United States")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("United States Of America")) businessAddressCountry = "United States of America";
			if (businessAddressCountry.equalsIgnoreCase("UK")) businessAddressCountry = "United Kingdom";
			if (businessAddressCountry.equalsIgnoreCase("U.K.")) businessAddressCountry = "United Kingdom";
			found = false;
			for (int i = 0; i < AddressDetails.countries.length; i++)
			{
				if (businessAddressCountry.equalsIgnoreCase(AddressDetails.countries[i]))
				{
					businessAddressCountry = AddressDetails.countries[i];
					found = true;
					break;
				}
			}
			if (found == false)
			{
				businessAddressCountry = null;
			}
		}
		// Same alias mapping and list check as for the business country, applied to the home
		// country.
		if (homeAddressCountry != null)
		{
			if (homeAddressCountry.equalsIgnoreCase("USA")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("U.S.A.")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("US")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("U.S.")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("United States")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("United States Of America")) homeAddressCountry = "United States of America";
			if (homeAddressCountry.equalsIgnoreCase("UK")) homeAddressCountry = "United Kingdom";
			if (homeAddressCountry.equalsIgnoreCase("U.K.")) homeAddressCountry = "United Kingdom";
			found = false;
			for (int i = 0; i < AddressDetails.countries.length; i++)
			{
				if (homeAddressCountry.equalsIgnoreCase(AddressDetails.countries[i]))
				{
					homeAddressCountry = AddressDetails.countries[i];
					found = true;
					break;
				}
			}
			if (found == false)
			{
				homeAddressCountry = null;
			}
		}
		// When a US business address has no state but the postcode begins with a code from
		// AddressDetails.USStateCodes, the code becomes the county and is stripped from the
		// postcode. For example, if the list holds "NY", "NY 10001" gives county "NY" and postcode
		// "10001". The first code in array order wins, and startsWith is case-sensitive.
		if (businessAddressCounty == null &&
			businessAddressCountry != null &&
			businessAddressCountry.equals("United States of America") &&
			businessAddressPostcode != null)
		{
			for (int i = 0; i < AddressDetails.USStateCodes.length; i++)
			{
				if (businessAddressPostcode.startsWith(AddressDetails.USStateCodes[i]))
				{
					businessAddressCounty = AddressDetails.USStateCodes[i];
					businessAddressPostcode = businessAddressPostcode.substring(businessAddressCounty.length()).trim();
					break;
				}
			}
		}
		// The same state-from-postcode derivation, applied to the home address.
		if (homeAddressCounty == null &&
			homeAddressCountry != null &&
			homeAddressCountry.equals("United States of America") &&
			homeAddressPostcode != null)
		{
			for (int i = 0; i < AddressDetails.USStateCodes.length; i++)
			{
				if (homeAddressPostcode.startsWith(AddressDetails.USStateCodes[i]))
				{
					homeAddressCounty = AddressDetails.USStateCodes[i];
					homeAddressPostcode = homeAddressPostcode.substring(homeAddressCounty.length()).trim();
					break;
				}
			}
		}
		
		// Every non-null value is wrapped in single quotes after passing through
		// StringManager.SQLStringFormat. Names, titles, address lines and towns also go through
		// initCap, postcodes are upper-cased, and phone numbers, emails, web address and notes
		// keep the text as typed.
		if (companyOrganisationName != null) companyOrganisationName           = "'" + StringManager.SQLStringFormat(initCap(companyOrganisationName)) + "'";
		if (salutation != null) salutation                                     = "'" + StringManager.SQLStringFormat(salutation) + "'";
		if (forenames != null) forenames                                       = "'" + StringManager.SQLStringFormat(initCap(forenames)) + "'";
		if (surname != null) surname                                           = "'" + StringManager.SQLStringFormat(initCap(surname)) + "'";
		if (jobTitle != null) jobTitle                                         = "'" + StringManager.SQLStringFormat(initCap(jobTitle)) + "'";
		if (department != null) department                                     = "'" + StringManager.SQLStringFormat(initCap(department)) + "'";
		if (businessAddressLine1 != null) businessAddressLine1                 = "'" + StringManager.SQLStringFormat(initCap(businessAddressLine1)) + "'";
		if (businessAddressLine2 != null) businessAddressLine2                 = "'" + StringManager.SQLStringFormat(initCap(businessAddressLine2)) + "'";
		if (businessAddressLine3 != null) businessAddressLine3                 = "'" + StringManager.SQLStringFormat(initCap(businessAddressLine3)) + "'";
		if (businessAddressTown != null) businessAddressTown                   = "'" + StringManager.SQLStringFormat(initCap(businessAddressTown)) + "'";
		// A US county is left as it is so that a state code stays upper case; initCap would turn
		// "NY" into "Ny". Other counties are title-cased.
		if (businessAddressCounty != null)
		{
			if (businessAddressCountry != null &&
				businessAddressCountry.equals("United States of America"))
			{
				businessAddressCounty = "'" + StringManager.SQLStringFormat(businessAddressCounty) + "'";
			}
			else
			{
				businessAddressCounty = "'" + StringManager.SQLStringFormat(initCap(businessAddressCounty)) + "'";
			}
		}
		if (businessAddressPostcode != null) businessAddressPostcode           = "'" + StringManager.SQLStringFormat(businessAddressPostcode.toUpperCase()) + "'";
		if (businessAddressCountry != null) businessAddressCountry             = "'" + StringManager.SQLStringFormat(businessAddressCountry) + "'";
		if (businessPhoneNumber1 != null) businessPhoneNumber1                 = "'" + StringManager.SQLStringFormat(businessPhoneNumber1) + "'";
		if (businessPhoneNumber2 != null) businessPhoneNumber2                 = "'" + StringManager.SQLStringFormat(businessPhoneNumber2) + "'";
		if (businessFaxNumber != null) businessFaxNumber                       = "'" + StringManager.SQLStringFormat(businessFaxNumber) + "'";
		if (businessEmailAddress1 != null) businessEmailAddress1               = "'" + StringManager.SQLStringFormat(businessEmailAddress1) + "'";
		if (businessEmailAddress2 != null) businessEmailAddress2               = "'" + StringManager.SQLStringFormat(businessEmailAddress2) + "'";
		if (businessWebsiteURL != null) businessWebsiteURL                     = "'" + StringManager.SQLStringFormat(businessWebsiteURL) + "'";
		if (homeAddressLine1 != null) homeAddressLine1                         = "'" + StringManager.SQLStringFormat(initCap(homeAddressLine1)) + "'";
		if (homeAddressLine2 != null) homeAddressLine2                         = "'" + StringManager.SQLStringFormat(initCap(homeAddressLine2)) + "'";
		if (homeAddressLine3 != null) homeAddressLine3                         = "'" + StringManager.SQLStringFormat(initCap(homeAddressLine3)) + "'";
		if (homeAddressTown != null) homeAddressTown                           = "'" + StringManager.SQLStringFormat(initCap(homeAddressTown)) + "'";
		if (homeAddressCounty != null)
		{
			if (homeAddressCountry != null &&
				homeAddressCountry.equals("United States of America"))
			{
				homeAddressCounty = "'" + StringManager.SQLStringFormat(homeAddressCounty) + "'";
			}
			else
			{
				homeAddressCounty = "'" + StringManager.SQLStringFormat(initCap(homeAddressCounty)) + "'";
			}
		}
		if (homeAddressPostcode != null) homeAddressPostcode                   = "'" + StringManager.SQLStringFormat(homeAddressPostcode.toUpperCase()) + "'";
		if (homeAddressCountry != null) homeAddressCountry                     = "'" + StringManager.SQLStringFormat(homeAddressCountry) + "'";
		if (homePhoneNumber != null) homePhoneNumber                           = "'" + StringManager.SQLStringFormat(homePhoneNumber) + "'";
		if (mobileNumber != null) mobileNumber                                 = "'" + StringManager.SQLStringFormat(mobileNumber) + "'";
		if (homeEmailAddress != null) homeEmailAddress                         = "'" + StringManager.SQLStringFormat(homeEmailAddress) + "'";
		if (contactNotes != null) contactNotes                                 = "'" + StringManager.SQLStringFormat(contactNotes) + "'";

		// Add the contact
		// Check for addresses
		if (businessAddressLine1 != null ||
			businessAddressLine2 != null ||
			businessAddressLine3 != null ||
			businessAddressTown != null ||
			businessAddressCounty != null ||
			businessAddressPostcode != null ||
			businessAddressCountry != null)
		{
			// A new ID is obtained from IDGenerator for each address row written.
			businessAddressID = IDGenerator.getID("tblAddress", "ID");
			saveStatement =
				" insert into tblAddress" +
				"   (" +
				"ID," +
				"    Line1," +
				"    Line2," +
				"    Line3," +
				"    Town," +
				"    County," +
				"    Postcode," +
				"    Country)" +
				" values (" + 
				businessAddressID + "," +
				businessAddressLine1 + "," +
				businessAddressLine2 + "," +
				businessAddressLine3 + "," +
				businessAddressTown + "," +
				businessAddressCounty + "," +
				businessAddressPostcode  + "," +
				businessAddressCountry  +
				")";
			try
			{
				Params.db_statement.executeUpdate(saveStatement);
			}
			catch (SQLException ex)
			{
				// The failing statement is printed to standard output, and the SQLException is
				// rewrapped with its SQL state and error code; okayAction then rolls back.
				System.out.println(saveStatement);
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}
		// Same rule for the home address: no home fields means no row is written and HomeAddressID
		// is stored as 0.
		if (homeAddressLine1 != null ||
			homeAddressLine2 != null ||
			homeAddressLine3 != null ||
			homeAddressTown != null ||
			homeAddressCounty != null ||
			homeAddressPostcode != null ||
			homeAddressCountry != null)
		{
			homeAddressID = IDGenerator.getID("tblAddress", "ID");
			saveStatement =
				" insert into tblAddress" +
				"   (" +
				"ID," +
				"    Line1," +
				"    Line2," +
				"    Line3," +
				"    Town," +
				"    County," +
				"    Postcode," +
				"    Country)" +
				" values (" + 
				homeAddressID + "," +
				homeAddressLine1 + "," +
				homeAddressLine2 + "," +
				homeAddressLine3 + "," +
				homeAddressTown + "," +
				homeAddressCounty + "," +
				homeAddressPostcode  + "," +
				homeAddressCountry  +
				")";
			try
			{
				Params.db_statement.executeUpdate(saveStatement);
			}
			catch (SQLException ex)
			{
				// Prints the failing home-address statement and rewraps the error in the same way
				// as for the business address.
				System.out.println(saveStatement);
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}
		// The contact row is written last because it refers to the address IDs produced above.
		contactID = IDGenerator.getID("tblContact", "ID");
		saveStatement =
			" insert into tblContact" +
			"   (" +
			"ID," +
			"    ContactTypeID," +
			"    CompanyOrganisationName," +
			"    Salutation," +
			"    Forenames," +
			"    Surname," +
			"    JobTitle," +
			"    Department," +
			"    BusinessAddressID," +
			"    BusinessPhoneNumber," +
			"    BusinessPhoneNumber2," +
			"    BusinessFaxNumber," +
			"    BusinessEmailAddress," +
			"    BusinessEmailAddress2," +
			"    BusinessWebsiteURL," +
			"    HomeAddressID," +
			"    HomePhoneNumber," +
			"    MobileNumber," +
			"    HomeEmailAddress," +
			"    ContactNotes)" +
			" values (" + 
			contactID + "," +
			getContactTypeID((String) contactType.getSelectedItem()) + "," +
			companyOrganisationName + "," +
			salutation + "," +
			forenames + "," +
			surname + "," +
			jobTitle + "," +
			department + "," +
			businessAddressID + "," +
			businessPhoneNumber1 + "," +
			businessPhoneNumber2 + "," + 
			businessFaxNumber + "," + 
			businessEmailAddress1 + "," + 
			businessEmailAddress2 + "," + 
			businessWebsiteURL + "," + 
			homeAddressID + "," + 
			homePhoneNumber + "," + 
			mobileNumber + "," + 
			homeEmailAddress + "," + 
			contactNotes +
			")";
		try
		{
			Params.db_statement.executeUpdate(saveStatement);
		}
		catch (SQLException ex)
		{
			// Prints the failing contact statement and rewraps the error in the same way as the
			// address inserts.
			System.out.println(saveStatement);
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Upper-cases the first character and every character that follows a space, and lower-cases
	 * all the others. For example "mcDONALD house" gives "Mcdonald House". Only a space counts as
	 * a word break, so "o'neil-smith" gives "O'neil-smith".
	 */
	private String initCap(String text)
	{
		// Starting with a space makes the first character count as the start of a word.
		char          prevChar = ' ';
		StringBuilder sb;
		String        initCapText = new String();

		sb = new StringBuilder();

		for (int i = 0; i < text.length(); i++)
		{
			if (prevChar == ' ')
				sb.append(Character.toUpperCase(text.charAt(i)));
			else
				sb.append(Character.toLowerCase(text.charAt(i)));

			prevChar = text.charAt(i);
		}
		initCapText = sb.toString();
		return initCapText;
	}
}
