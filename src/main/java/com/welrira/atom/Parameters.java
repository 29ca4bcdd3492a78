/*
 * Provides a tabbed settings panel with three tabs: which email account to send and import with,
 * SMS gateway credentials, and a postcode access token. All of it is stored in the single
 * tblParameters row with ID 1. find() copies that row into the widgets, save() inserts or updates
 * it from them, and modified() re-reads it to compare against what is on screen. The
 * foundParameters flag links these methods: modified() compares with the database only after
 * find() has loaded a row or save() has stored one, and otherwise compares with the defaults that
 * clear() sets. The nested EmailAccount panel is loaded and saved under the key "SYSTEM" alongside
 * the row.
 */
package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class Parameters extends JPanel implements ApplicationScreenInterface {

	private JTabbedPane		parametersPane				= new JTabbedPane();

	/**
	 * The group keeps the three radio buttons mutually exclusive, so the stored SendEmailsFrom
	 * flags can describe at most one true choice.
	 */
	private ButtonGroup		emailAccountGroup			= new ButtonGroup();
	private JRadioButton	outlookAccount				= new JRadioButton(
																" The user's Outlook account", true);
	private JRadioButton	userAccount					= new JRadioButton(
																" The user's email account", false);
	private JRadioButton	systemAdminUserAccount		= new JRadioButton(
																" The following email account:",
																false);
	/**
	 * Holds the fixed account used when the third radio button is chosen; it is read and written
	 * under the key "SYSTEM".
	 */
	private EmailAccount	systemAdminUserEmailAccount	= new EmailAccount();

	private TextField		smsUsername					= new TextField(20);
	private TextField		smsPassword					= new TextField(15);
	private TextField		smsAccount					= new TextField(15);
	private TextField		smsOriginator				= new TextField(15);

	private TextField		postcodeAccessToken			= new TextField(15);

	/**
	 * True once the parameters row is known to exist, either loaded by find() or written by
	 * save(). modified() uses it to decide whether to query the table or compare against defaults.
	 */
	private boolean			foundParameters				= false;

	/**
	 * Tab order follows the add calls, so index 0 is the Emails tab that init() selects.
	 */
	Parameters() {

		parametersPane.add("Emails", setupEmailsPanel());
		parametersPane.add("SMS", setupSMSPanel());
		parametersPane.add("Postcode", setupPostcodePanel());

		setLayout(new BorderLayout(0, 0));
		add(parametersPane, java.awt.BorderLayout.CENTER);

		setBorder(new EmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
	}

	/**
	 * The radio buttons are added to the ButtonGroup before they are placed in the grid, which
	 * keeps selection exclusive from the first click.
	 */
	private JPanel setupEmailsPanel() {
		emailAccountGroup.add(outlookAccount);
		emailAccountGroup.add(userAccount);
		emailAccountGroup.add(systemAdminUserAccount);

		JPanel usePanel = new JPanel();
		usePanel.setLayout(new GridLayout(3, 0, 0, 0));
		usePanel.add(outlookAccount);
		usePanel.add(userAccount);
		usePanel.add(systemAdminUserAccount);

		Box emailBox = Box.createVerticalBox();
		emailBox.add(usePanel);
		// A vertical Box stacks the three choices above the account form, and the NORTH placement
		// below keeps both at their preferred height.
		emailBox.add(systemAdminUserEmailAccount);

		JPanel emailAccountPanel = new JPanel();
		emailAccountPanel.setLayout(new BorderLayout(0, 0));
		emailAccountPanel.add(emailBox, java.awt.BorderLayout.NORTH);
		emailAccountPanel.setBorder(new CompoundBorder(new EmptyBorder(new java.awt.Insets(5, 5,
				5, 5)), new TitledBorder("When sending/importing emails use")));

		return emailAccountPanel;
	}

	private JPanel setupSMSPanel() {
		JPanel labelPanel = new JPanel();
		// The label grid uses a vertical gap of 7 while the field grid uses 3; the taller text
		// fields then line up row by row with the shorter labels.
		labelPanel.setLayout(new GridLayout(4, 0, 0, 7));
		labelPanel.add(new JLabel("Username: "));
		labelPanel.add(new JLabel("Password: "));
		labelPanel.add(new JLabel("Account reference: "));
		labelPanel.add(new JLabel("Originator: "));

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(4, 0, 0, 3));

		// Username panel
		JPanel usernamePanel = new JPanel();
		usernamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		usernamePanel.add(smsUsername);
		fieldPanel.add(usernamePanel);

		// Password panel
		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		passwordPanel.add(smsPassword);
		fieldPanel.add(passwordPanel);

		// Account panel
		JPanel accountPanel = new JPanel();
		accountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		accountPanel.add(smsAccount);
		fieldPanel.add(accountPanel);

		// Originator panel
		JPanel originatorPanel = new JPanel();
		originatorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		originatorPanel.add(smsOriginator);
		fieldPanel.add(originatorPanel);

		JPanel smsAccountPanel = new JPanel();
		smsAccountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		smsAccountPanel.add(labelPanel);
		smsAccountPanel.add(fieldPanel);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(smsAccountPanel, java.awt.BorderLayout.WEST);
		panel.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));

		return panel;
	}

	/**
	 * Uses the same label-column and field-column layout as the SMS tab, with a single row.
	 */
	private JPanel setupPostcodePanel() {
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(1, 0, 0, 7));
		labelPanel.add(new JLabel("Access token: "));

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(1, 0, 0, 3));

		// Postcode panel
		JPanel postcodeAccessTokenPanel = new JPanel();
		postcodeAccessTokenPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		postcodeAccessTokenPanel.add(postcodeAccessToken);
		fieldPanel.add(postcodeAccessTokenPanel);

		JPanel postcodePanel = new JPanel();
		postcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		postcodePanel.add(labelPanel);
		postcodePanel.add(fieldPanel);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(postcodePanel, java.awt.BorderLayout.WEST);
		panel.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));

		return panel;
	}

	/**
	 * The fixed account's fields are mandatory only when that account is the selected choice;
	 * otherwise its checks are skipped. Any exception is passed to the caller.
	 */
	private void checkMand() throws Exception {
		if (systemAdminUserAccount.isSelected()) {
			systemAdminUserEmailAccount.checkMand();
		}
	}

	// ---------------- ApplicationScreenInterface methods --------------------

	public void init() {
		// The email account panel is initialised before find() loads it, and the Emails tab is
		// reset as the visible tab on each init.
		systemAdminUserEmailAccount.init();
		find();
		parametersPane.setSelectedIndex(0);
	}

	public void clearFilter() {
	}

	/**
	 * Restores the state used for a missing row: Outlook selected, every text field empty, and
	 * foundParameters false.
	 */
	public void clear() {
		outlookAccount.setSelected(true);
		userAccount.setSelected(false);
		systemAdminUserAccount.setSelected(false);
		systemAdminUserEmailAccount.clear();
		smsUsername.setText("");
		smsPassword.setText("");
		smsAccount.setText("");
		smsOriginator.setText("");
		postcodeAccessToken.setText("");

		foundParameters = false;
	}

	/**
	 * Flag is reset first so that a failed query leaves the panel marked as not loaded.
	 */
	public void find() {
		foundParameters = false;

		// Reads the seven columns in a fixed order; the getString indexes below depend on this
		// order.
		String query = " select SendEmailsFromOutlook,"
		                + "\t SendEmailsFromUserAccount," + "\t SMSUsername," + "\t SMSPassword,"
		                + "\t SMSAccount," + "\t SMSOriginator," + "\t PostcodeAccessToken"
		                + " from   tblParameters" + " where  ID = 1";

		try {
			ResultSet resultSet = Params.db_statement.executeQuery(query);

			// With no row, clear() sets the defaults, and the EmailAccount lookup still runs
			// afterwards.
			if (resultSet.next()) {
				String sendEmailsFromOutlook = resultSet.getString(1);
				String sendEmailsFromUserAccount = resultSet.getString(2);
				smsUsername.setText(resultSet.getString(3));
				smsPassword.setText(resultSet.getString(4));
				smsAccount.setText(resultSet.getString(5));
				smsOriginator.setText(resultSet.getString(6));
				postcodeAccessToken.setText(resultSet.getString(7));

				// "T" in the Outlook column wins even if the user-account column is also "T". When
				// neither column is "T", including when both are NULL, the fixed account is
				// chosen. For example, "F" and "F" selects systemAdminUserAccount.
				if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T")) {
					outlookAccount.setSelected(true);
					userAccount.setSelected(false);
					systemAdminUserAccount.setSelected(false);
				} else if (sendEmailsFromUserAccount != null && sendEmailsFromUserAccount.equals("T")) {
					outlookAccount.setSelected(false);
					userAccount.setSelected(true);
					systemAdminUserAccount.setSelected(false);
				} else {
					outlookAccount.setSelected(false);
					userAccount.setSelected(false);
					systemAdminUserAccount.setSelected(true);
				}
				// Stored values may carry trailing padding, so each non-empty field is trimmed
				// after loading. This keeps modified(), which trims the database copy, from
				// reporting a change straight after a load.
				if (!smsUsername.getText().equals("")) {
					smsUsername.setText(smsUsername.getText().trim());
				}
				if (!smsPassword.getText().equals(""))
					smsPassword.setText(smsPassword.getText().trim());
				if (!smsAccount.getText().equals(""))
					smsAccount.setText(smsAccount.getText().trim());
				if (!smsOriginator.getText().equals(""))
					smsOriginator.setText(smsOriginator.getText().trim());

				if (!postcodeAccessToken.getText().equals(""))
					postcodeAccessToken.setText(postcodeAccessToken.getText().trim());

				foundParameters = true;
			} else {
				clear();
			}

			resultSet.close();

			// Runs after the row has been handled, so the fixed account is looked up even when no
			// parameters row exists.
			systemAdminUserEmailAccount.find("SYSTEM");
		} catch (SQLException ex) {
			// SQL failures show the message, SQLState and vendor error code in a dialog on
			// Params.frame instead of propagating.
			JOptionPane.showMessageDialog(Params.frame, "Could not read the parameter details\n"
			                + ex.getMessage() + " [" + ex.getSQLState()
			                + "] Database error code:" + ex.getErrorCode(), "Error",
			                JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, "Could not read the parameter details\n"
			                + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	} // end method find

	public void add() {
	}

	public void delete() throws Exception {
	}

	/**
	 * Steps run in order: the mandatory check, a check for an existing row, building the SQL
	 * values, then the write. A failure at any step throws and stops the later steps.
	 */
	public void save() throws Exception {
		boolean insert = true;

		String select;

		// Check the mandatory fields - this may throw an exception which
		// will abort the save
		try {
			checkMand();

			// See if the parameters record exists
			select = "select 0" + " from tblParameters" + " where ID = 1";

		} catch (Exception me) {
			throw me;
		}


		try {
			// "select 0" only tests whether row 1 exists; a hit switches the statement from insert
			// to update.
			ResultSet resultSet = Params.db_statement.executeQuery(select);

			// The record exists so perform an update
			if (resultSet.next()) {
				insert = false;
			}
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
			                + "] Database error code:" + ex.getErrorCode());
		}

		// Format the columns
		String sendEmailsFromOutlook = "'F'";
		// The Outlook and user-account flags are always written as 'T' or 'F'. Selecting the fixed
		// account writes 'F' to both, and find() reads that back as the third choice.
		if (outlookAccount.isSelected())
			sendEmailsFromOutlook = "'T'";

		String sendEmailsFromUserAccount = "'F'";
		if (userAccount.isSelected())
			sendEmailsFromUserAccount = "'T'";

		// An empty field leaves the variable null, and string concatenation then inserts the bare
		// word null, which stores SQL NULL. Non-empty text is quoted after passing through
		// StringManager.SQLStringFormat.
		String smsUsername = null;
		if (!this.smsUsername.getText().equals("")) {
			smsUsername = "'" + StringManager.SQLStringFormat(this.smsUsername.getText()) + "'";
		}

		String smsPassword = null;
		if (!this.smsPassword.getText().equals("")) {
			smsPassword = "'" + StringManager.SQLStringFormat(this.smsPassword.getText()) + "'";
		}

		String smsAccount = null;
		if (!this.smsAccount.getText().equals("")) {
			smsAccount = "'" + StringManager.SQLStringFormat(this.smsAccount.getText()) + "'";
		}

		String smsOriginator = null;
		if (!this.smsOriginator.getText().equals("")) {
			smsOriginator = "'" + StringManager.SQLStringFormat(this.smsOriginator.getText())
			                + "'";
		}

		String postcodeAccessToken = null;
		if (!this.postcodeAccessToken.getText().equals("")) {
			postcodeAccessToken = "'"
			                + StringManager.SQLStringFormat(this.postcodeAccessToken.getText())
			                + "'";
		}

		String saveStatement = "";
		// The insert fixes ID at 1 so that later find(), save() and modified() calls all address
		// the same single row.
		if (insert) {
			saveStatement = " insert into tblParameters"
			                + "\t(ID," + "\t SendEmailsFromOutlook,"
			                + "\t SendEmailsFromUserAccount," + "\t SMSUsername,"
			                + "\t SMSPassword," + "\t SMSAccount," + "\t SMSOriginator,"
			                + "\t PostcodeAccessToken)" + " values(1," + sendEmailsFromOutlook
			                + "," + sendEmailsFromUserAccount + "," + smsUsername + ","
			                + smsPassword + "," + smsAccount + "," + smsOriginator + ","
			                + postcodeAccessToken + ")";
		} else {
			saveStatement = " update tblParameters"
			                + " set    SendEmailsFromOutlook = " + sendEmailsFromOutlook
			                + "," + "\t     SendEmailsFromUserAccount = "
			                + sendEmailsFromUserAccount + "," + "\t     SMSUsername = "
			                + smsUsername + "," + "\t     SMSPassword = " + smsPassword
			                + "," + "\t     SMSAccount = " + smsAccount + ","
			                + "\t     SMSOriginator = " + smsOriginator + ","
			                + "\t     PostcodeAccessToken = " + postcodeAccessToken
			                + " where  ID = 1";
		}

		try {
			Params.db_statement.executeUpdate(saveStatement);

			try {
				// Runs only after the parameters row has been written.
				systemAdminUserEmailAccount.save("SYSTEM");
			} catch (Exception e) {
				// A failure saving the fixed account is ignored unless that account is selected or
				// its panel reports edits. Otherwise an empty, unused account form could block
				// saving the rest.
				if (systemAdminUserAccount.isSelected() ||
				                systemAdminUserEmailAccount.modified()) {
					throw e;
				}
			}
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
			                + "] Database error code:" + ex.getErrorCode());
		}

		// Marks the row as existing so the next modified() compares against the database.
		foundParameters = true;
	}

	/**
	 * Reports true if any widget differs from the stored row, or from the clear() defaults when no
	 * row is loaded. Each check only sets the flag, so every comparison runs, including the one on
	 * the nested account.
	 */
	public boolean modified() {
		boolean modifiedFlag = false;
		boolean sendEmailsFromOutlook = false;
		boolean sendEmailsFromUserAccount = false;
		String smsUsername = "";
		String smsPassword = "";
		String smsAccount = "";
		String smsOriginator = "";
		String postcodeAccessToken = "";

		// The stored values start as false and empty strings. A loaded row with NULL columns is
		// normalised to "" and then trimmed, matching how find() fills the fields.
		if (foundParameters) {
			String query = " select SendEmailsFromOutlook," + "\t     SendEmailsFromUserAccount,"
			                + "        SMSUsername," + "        SMSPassword,"
			                + "        SMSAccount,"
			                + "        SMSOriginator,"
			                + "        PostcodeAccessToken"
			                + " from   tblParameters" + " where  ID = 1";

			try {
				ResultSet resultSet = Params.db_statement.executeQuery(query);

				if (resultSet.next()) {
					String sendEmailsFromOutlk = resultSet.getString(1);
					String sendEmailsFromUserAcc = resultSet.getString(2);
					smsUsername = resultSet.getString(3);
					smsPassword = resultSet.getString(4);
					smsAccount = resultSet.getString(5);
					smsOriginator = resultSet.getString(6);
					postcodeAccessToken = resultSet.getString(7);

					// As in find(), only an exact "T" counts as true, so NULL or "F" leaves the
					// flag false.
					if (sendEmailsFromOutlk != null && sendEmailsFromOutlk.equals("T")) {
						sendEmailsFromOutlook = true;
					}
					if (sendEmailsFromUserAcc != null && sendEmailsFromUserAcc.equals("T")) {
						sendEmailsFromUserAccount = true;
					}
					if (smsUsername != null)
						smsUsername = smsUsername.trim();
					else
						smsUsername = "";
					if (smsPassword != null)
						smsPassword = smsPassword.trim();
					else
						smsPassword = "";
					if (smsAccount != null)
						smsAccount = smsAccount.trim();
					else
						smsAccount = "";
					if (smsOriginator != null)
						smsOriginator = smsOriginator.trim();
					else
						smsOriginator = "";
					if (postcodeAccessToken != null)
						postcodeAccessToken = postcodeAccessToken.trim();
					else
						postcodeAccessToken = "";
				}
				resultSet.close();
			} catch (SQLException ex) {
				// A database error here returns false, so a caller treats the screen as unchanged
				// rather than failing.
				return false;
			}
		} else {
			// Without a stored row the baseline is the clear() state with Outlook selected. Any
			// other selection counts as a change, and the checks below compare the text fields
			// against "".
			sendEmailsFromOutlook = true;
			if (!outlookAccount.isSelected()) {
				modifiedFlag = true;
			}
		}

		// This is an exclusive-or between the stored flag and the radio button; the user-account
		// flag is compared the same way. The third button needs no check, because the other two
		// flags already imply its state.
		if ((sendEmailsFromOutlook && !outlookAccount.isSelected())
		                || (!sendEmailsFromOutlook && outlookAccount.isSelected())) {
			modifiedFlag = true;
		}
		if ((sendEmailsFromUserAccount && !userAccount.isSelected())
		                || (!sendEmailsFromUserAccount && userAccount.isSelected())) {
			modifiedFlag = true;
		}
		// Edits in the nested account panel count as changes to this screen.
		if (systemAdminUserEmailAccount.modified())
			modifiedFlag = true;
		// Comparisons are exact, so whitespace typed around a value is reported as a change even
		// though the loaded copy was trimmed.
		if (!smsUsername.equals(this.smsUsername.getText()))
			modifiedFlag = true;
		if (!smsPassword.equals(this.smsPassword.getText()))
			modifiedFlag = true;
		if (!smsAccount.equals(this.smsAccount.getText()))
			modifiedFlag = true;
		if (!smsOriginator.equals(this.smsOriginator.getText()))
			modifiedFlag = true;
		if (!postcodeAccessToken.equals(this.postcodeAccessToken.getText()))
			modifiedFlag = true;

		return modifiedFlag;


	} // end method modified

}
