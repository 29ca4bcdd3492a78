package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

  /*****************************************************************************************************************************************************************************************************************************
	 * 	DESCRIPTION		This class deals with the Parameters panel
	 *****************************************************************************************************************************************************************************************************************************/

class Parameters extends JPanel implements ApplicationScreenInterface
  {
    /*************************************************************************************************************************************************************************************************************************
  	 * 	PRIVATE GLOBAL VARIABLES
  	 *************************************************************************************************************************************************************************************************************************/

  	/*	Tabbed pane */
    private JTabbedPane   parametersPane = new JTabbedPane();
    
  	/* Buttongroup -  email accounts for emails being sent/imported*/
	private ButtonGroup emailAccountGroup = new ButtonGroup();
	
	/*	Radio button - user's Outlook email */
	private JRadioButton outlookAccount = new JRadioButton(" The user's Outlook account",true);
	
	/*	Radio button - user's email */
	private JRadioButton userAccount = new JRadioButton(" The user's email account",false);
	
	
	/*	Radio button - system user's email */
	private JRadioButton systemAdminUserAccount = new JRadioButton(" The following email account:",false);
    
	/*	System's email account details  */
    private EmailAccount systemAdminUserEmailAccount = new EmailAccount();
	
	/**
	 * True only while the controls reflect a tblParameters row that was read or written. modified
	 * relies on it to choose between comparing with the database and comparing with the defaults.
	 */
	private boolean foundParameters = false;
	 	
	/*************************************************************************************************************************************************************************************************************************
  	 * 	PUBLIC CONSTRUCTORS 
  	 *************************************************************************************************************************************************************************************************************************/
	/**
    * 	Function:		Parameters
    *	Description:   Constructor building the parameters panel
	*	Input:         	N/A
	*	Output:        	N/A
    */
  Parameters()
  {
  	parametersPane.add("Emails", setupEmailsPanel());
  	parametersPane.setBorder(new EmptyBorder(10,0,0,0));
  	
  	setLayout(new BorderLayout(0, 0));
    add(parametersPane, BorderLayout.CENTER);
    setBorder(new EmptyBorder(10,10,10,10));
  }

  	/*************************************************************************************************************************************************************************************************************************
  	* 	PRIVATE FUNCTIONS  																						
  	*************************************************************************************************************************************************************************************************************************/
  	/**
    * 	Function:		setupEmailsPanel
    *	Description:    	Function to return emails panel 
	*	Input:          	N/A
	*	Output:         	JPanel - Emails details panel
    */	
private JPanel setupEmailsPanel()
{
	// Grouping the three buttons keeps exactly one of them selected at a time.
	emailAccountGroup.add(outlookAccount);
	emailAccountGroup.add(userAccount);
	emailAccountGroup.add(systemAdminUserAccount);
	
	JPanel usePanel = new JPanel();
	// Three rows with 0 columns lets GridLayout work out the column count, giving one button per
	// row.
	usePanel.setLayout(new GridLayout(3, 0, 0, 0));
	usePanel.add(outlookAccount);
	usePanel.add(userAccount);
	usePanel.add(systemAdminUserAccount);
	
	Box emailBox = Box.createVerticalBox();
	emailBox.add(usePanel);
	emailBox.add(systemAdminUserEmailAccount);

	JPanel emailAccountPanel = new JPanel();
	emailAccountPanel.setLayout(new BorderLayout(0, 0));

	emailAccountPanel.add(emailBox, BorderLayout.NORTH);
	emailAccountPanel.setBorder(new CompoundBorder(new EmptyBorder(5,5,5,5), new TitledBorder("When sending/importing emails use")));
	return emailAccountPanel;
}

	/**
	 * 		Function: 		checkMand
	 *		Description: 	Function to check all the entered fields are valid
	 *		Input: 			N/A 
	 *		Output: 		Nothing if all OK, exception otherwise.
	 */
private void checkMand() throws Exception
{
    // The account details are only mandatory when that account is the selected option.
    if (systemAdminUserAccount.isSelected())
    	systemAdminUserEmailAccount.checkMand();
}

	/*************************************************************************************************************************************************************************************************************************
  	* 	PUBLIC FUNCTIONS  																						
  	*************************************************************************************************************************************************************************************************************************/
	/**
    * 	Function:                     interfaceName.init
    *	Description:                       Public function to initialise panel controls
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void init()
{ 
	// The account panel is initialised before find, so find fills it after its reset rather than
	// having its values wiped.
	systemAdminUserEmailAccount.init();
	find();
	parametersPane.setSelectedIndex(0);
}

	/**
    * 	Function:                     interfaceName.clearFilter
    *	Description:                       Public function to clear the query view filter controls
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void  clearFilter(){}

	/**
    * 	Function:                     interfaceName.clear
    *	Description:                       Public function to clear the entry panel controls
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void  clear()
{ 
   // These are the same defaults the buttons are created with: Outlook selected and the other two
   // off.
   outlookAccount.setSelected(true);
   userAccount.setSelected(false);
   systemAdminUserAccount.setSelected(false);
   systemAdminUserEmailAccount.clear();
   foundParameters = false;
} 

  /**
    * 	Function:                     interfaceName.find
    *	Description:                       Public function to find the parameters
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void find()
{
    // This is reset first, so a failed or empty read leaves modified comparing against the
    // defaults.
    foundParameters = false;
    String query =  " select SendEmailsFromOutlook," +
    				"\t SendEmailsFromUserAccount" +
                   	" from   tblParameters" +
                  	" where  ID = 1";
     
	try
    {
    	ResultSet resultSet = Params.db_statement.executeQuery(query);
		//	No need to loop as the query is based on the primary key 
		if (resultSet.next())
		{
			String sendEmailsFromOutlook = resultSet.getString(1);  
			String sendEmailsFromUserAccount = resultSet.getString(2);

			// Only the literal "T" counts as set; null or any other value reads as not set.
			if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T"))
			{
			   outlookAccount.setSelected(true);
			   userAccount.setSelected(false);
			   systemAdminUserAccount.setSelected(false);
			}
		    else if (sendEmailsFromUserAccount != null && sendEmailsFromUserAccount.equals("T"))
			{
			   outlookAccount.setSelected(false);
			   userAccount.setSelected(true);
			   systemAdminUserAccount.setSelected(false);		
			}
		    else
			{
				outlookAccount.setSelected(false);
			   	userAccount.setSelected(false);
			  	systemAdminUserAccount.setSelected(true);			
			}
			foundParameters = true;
		}
		else
		clear();

		resultSet.close();  
		 
		// The "SYSTEM" account details are loaded whether or not a parameters row was found, and
		// are skipped if the query above throws.
		systemAdminUserEmailAccount.find("SYSTEM");
	}
 	catch (SQLException ex)
	{
		// Errors are shown to the user here rather than thrown, so init carries on and still
		// selects the first tab.
		JOptionPane.showMessageDialog(Params.frame, 
        	"Could not read the parameter details\n"+ ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), 	
		    "Error", JOptionPane.ERROR_MESSAGE);
	}
	catch (Exception ex)
	{
		JOptionPane.showMessageDialog(Params.frame, 
        	"Could not read the parameter details\n"+ ex.getMessage(), 	
		    "Error", JOptionPane.ERROR_MESSAGE);
	} 
}

	/**
    * 	Function:                     add
    *	Description:                       Public function to add a parameter
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void add()
{}

public void delete() 
	throws Exception
{}

	/**
    * 	Function:                     save
    *	Description:                       Public function to save a parameter
    *	Input:                        N/A
    *	Output:                       N/A
    */
public void save()                                                                                    
	throws Exception
{
	boolean 	insert    = true;
	String		select = "";

    /*	Check the mandatory fields are valid */
    try
	{
    	checkMand();
  		// The select is only built once checkMand has passed, so invalid input stops the save
  		// before any database work.
  		select =  "select 0 from tblParameters where ID = 1";
	}
  	catch(Exception me) {throw me;}


	/* 	We'll need to work out if we're doing an insert or an update */
	try
    {
    	ResultSet resultSet = Params.db_statement.executeQuery(select);
		// tblParameters holds a single row with ID 1, so one matching row means this save must be
		// an update.
		if (resultSet.next())	    
	  	insert = false;
   		resultSet.close();
   	}
 	catch (SQLException ex)
	{throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}


	// The system account option has no column of its own and is saved as 'F' in both flags. For
	// example, choosing it writes values(1,'F','F').
	String sendEmailsFromOutlook = "'F'";
	if (outlookAccount.isSelected())
	   sendEmailsFromOutlook = "'T'";
	
	String sendEmailsFromUserAccount = "'F'";
	if (userAccount.isSelected())
	   sendEmailsFromUserAccount = "'T'";

	 
	//	Create empty sql statement
	String saveStatement = "";
	
   	// The quotes are already part of the flag values, so they are pasted straight into the SQL
   	// text.
   	if (insert)
   	saveStatement = " insert into tblParameters" +
     				"\t(ID," +
     				"\t SendEmailsFromOutlook," +
     				"\t SendEmailsFromUserAccount)" +
                  	" values(1," + sendEmailsFromOutlook + 
                  			"," + sendEmailsFromUserAccount + ")";
   	else
   	saveStatement = " update tblParameters" +
     				" set    SendEmailsFromOutlook = " + sendEmailsFromOutlook +
     				",\t     SendEmailsFromUserAccount = " + sendEmailsFromUserAccount +
                  	" where  ID = 1";

	try
	{	
		Params.db_statement.executeUpdate(saveStatement);

		// now save the emailAccount details
  		try
		{systemAdminUserEmailAccount.save("SYSTEM");}
		catch(Exception e) 
		{
			// only re throw if the system account is selected or its details were changed
			if (systemAdminUserAccount.isSelected() || systemAdminUserEmailAccount.modified())  
			   throw e;
		} 
	}
	catch (SQLException ex)
	{
		throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	}

	// Later calls to modified now compare the controls against the stored row rather than the
	// defaults.
	foundParameters = true;
}

	/**
    * 	Function:		modified
    *	Description:        Public function to check if there have been changes in setup details
	*	Input:              N/A
	*	Output:             TRUE - changes made FALSE - no changes made
    */
public boolean modified()
{
	// Both stored flags start false and are set from a row that was read, or to the defaults when
	// no row was found, so a null column counts as 'F'.
	boolean modifiedFlag = false;
    
    boolean sendEmailsFromOutlook = false;
	boolean sendEmailsFromUserAccount = false;
	
    if (foundParameters)
    {
    	String query =  " select SendEmailsFromOutlook," +
    				"\t     SendEmailsFromUserAccount" +
                   	" from   tblParameters" +
                  	" where  ID = 1";

		try
    	{
    		ResultSet resultSet = Params.db_statement.executeQuery(query);

			//	No need to loop as the query is based on the primary key 
			if (resultSet.next())
			{
				String sendEmailsFromOutlk = resultSet.getString(1);  
				String sendEmailsFromUserAcc = resultSet.getString(2);
				
				if (sendEmailsFromOutlk != null && sendEmailsFromOutlk.equals("T"))
				   sendEmailsFromOutlook = true;
				if (sendEmailsFromUserAcc != null && sendEmailsFromUserAcc.equals("T"))
				   sendEmailsFromUserAccount = true;
			}
			resultSet.close();
		}
 		catch (SQLException ex){return false;}
    }
    else // no saved parameters yet, so anything other than the default Outlook choice is a change
    {	
    	sendEmailsFromOutlook = true;
    	if (!outlookAccount.isSelected())  
		   modifiedFlag = true;
    }  
      
    //	Check the modified  flags
    if ((sendEmailsFromOutlook && !outlookAccount.isSelected()) ||
       (!sendEmailsFromOutlook && outlookAccount.isSelected()))
    modifiedFlag = true;
    
    if ((sendEmailsFromUserAccount && !userAccount.isSelected()) ||
       (!sendEmailsFromUserAccount && userAccount.isSelected()))
    modifiedFlag = true;
    
	// Changes to the system account's details count even when that account is not the selected
	// option.
	if (systemAdminUserEmailAccount.modified())
	   modifiedFlag = true;
	
	return modifiedFlag;
}
}
