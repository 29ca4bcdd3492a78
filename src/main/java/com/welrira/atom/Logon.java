package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Logs a user on when security is enabled, checking the user ID and password against tblUser,
 * keeps the user's entry in the list of logged on users (tblLoggedOnUser) and changes the user's
 * password.
 */
class Logon
{
	private JFrame owner;

	private EscapeDialog dialog;

	private TextField userID;
	private JPasswordField password;
	private JPasswordField newPassword;
	private JPasswordField confirmPassword;

	// Set once a user has logged on, it is what logonUser returns
	private boolean loggedOn;

	Logon(JFrame owner)
	{
		this.owner = owner;
	}

	/**
	 * Shows the log on dialog until a user has logged on or the dialog is cancelled.
	 *
	 * @return true when a user has logged on, false when cancelled
	 */
	public boolean logonUser()
	{
		// Reset on every call, so a cancelled dialog returns false even after an earlier log on.
		loggedOn = false;

		userID = new TextField(10);
		password = new JPasswordField(15);

		JButton okay = new JButton("Ok");
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				logonAction();
			}
		});

		createDialog(Params.licensedApplicationTitle + " - Log On", new String[] {"User ID: ", "Password: "},
		             new java.awt.Component[] {userID, password}, okay);

		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				userID.requestFocus();
			}
		});

		dialog.setVisible(true);

		// Read once setVisible returns. The dialog is created modal, so by then it has been
		// closed.
		return loggedOn;
	}

	/**
	 * Checks the user ID and password. A valid user is recorded as logged on and becomes the
	 * current user; otherwise the dialog stays open for another try.
	 */
	private void logonAction()
	{
		// The ID is trimmed and upper-cased before the lookup. The ID recorded afterwards is the
		// one read from tblUser.
		String logonUserID = userID.getText().trim().toUpperCase();
		String encryptedPassword = new String(encryptPassword(new String(password.getPassword())));

		String query = " select tblUser.UserID,"
		             + "\t tblUser.UserName,"
		             + "\t tblUser.Password,"
		             + "\t tblUser.UserTypeID,"
		             + "\t tblUserType.Name"
		             + " from   tblUser"
		             + " left join tblUserType on"
		             + "\t tblUserType.ID = tblUser.UserTypeID"
		             + " where  tblUser.UserID = '" + StringManager.SQLStringFormat(logonUserID) + "'";

		try
		{
			boolean validUser = false;
			String userName = null;
			int userTypeID = 0;
			String userTypeName = null;

			ResultSet rs = Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				String userPassword = rs.getString(3);

				// A missing user and a wrong password get the same message. Trailing spaces in the
				// stored value do not fail the match.
				if (userPassword != null && userPassword.trim().equals(encryptedPassword))
				{
					validUser = true;
					logonUserID = rs.getString(1).trim();
					userName = rs.getString(2);
					userTypeID = rs.getInt(4);
					userTypeName = rs.getString(5);

					if (userName != null)
						userName = userName.trim();

					if (userTypeName != null)
						userTypeName = userTypeName.trim();
				}
			}

			rs.close();

			if (!validUser)
			{
				JOptionPane.showMessageDialog(dialog, "The user ID or password is not valid", "Log On", JOptionPane.ERROR_MESSAGE);
				password.setText("");
				password.requestFocus();
				return;
			}

			// A log on replaces any entry left for the user by an earlier session
			String logonDateTime = Params.dateDelimiter
			                     + new SimpleDateFormat(Params.dateTimeDBFormat).format(Params.getCurrentTime().getTime())
			                     + Params.dateDelimiter;

			// The delete and insert are committed together. A SQL error rolls both back and leaves
			// the dialog open for another try.
			Params.db_statement.executeUpdate(" delete from tblLoggedOnUser"
			                                + " where  UserID = '" + StringManager.SQLStringFormat(logonUserID) + "'");

			Params.db_statement.executeUpdate(" insert into tblLoggedOnUser"
			                                + "\t(UserID,"
			                                + "\t LogonDateTime)"
			                                + " values ('" + StringManager.SQLStringFormat(logonUserID) + "',"
			                                + logonDateTime + ")");

			Params.db.commit();

			// The Params user fields change only after the commit succeeds.
			Params.userID = logonUserID;
			Params.userName = userName;
			Params.userTypeID = userTypeID;
			Params.userTypeName = userTypeName;

			loggedOn = true;

			dialog.dispose();
		}
		catch (SQLException ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException e)
			{
			}

			JOptionPane.showMessageDialog(dialog, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
			                              "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the dialog for the user to change his password: the old password must be given and
	 * the new one entered twice.
	 *
	 * @param userID The user whose password is changed
	 */
	public void changePassword(final String userID)
	{
		// Replaces the shared password field, so each action method reads the field of the dialog
		// built last.
		password = new JPasswordField(15);
		newPassword = new JPasswordField(15);
		confirmPassword = new JPasswordField(15);

		JButton okay = new JButton("Ok");
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				changePasswordAction(userID);
			}
		});

		createDialog(Params.licensedApplicationTitle + " - Change Password",
		             new String[] {"Old password: ", "New password: ", "Confirm new password: "},
		             new java.awt.Component[] {password, newPassword, confirmPassword}, okay);

		dialog.setVisible(true);
	}

	/**
	 * Checks the passwords entered and saves the new one.
	 *
	 * @param userID The user whose password is changed
	 */
	private void changePasswordAction(String userID)
	{
		// Even an empty old password is hashed and checked against the stored value.
		String oldPassword = new String(encryptPassword(new String(password.getPassword())));

		// Only emptiness is checked, so any non-empty new password is accepted.
		if (newPassword.getPassword().length == 0)
		{
			JOptionPane.showMessageDialog(dialog, "Enter a new password", "Change Password", JOptionPane.ERROR_MESSAGE);
			newPassword.requestFocus();
			return;
		}

		if (!new String(newPassword.getPassword()).equals(new String(confirmPassword.getPassword())))
		{
			JOptionPane.showMessageDialog(dialog, "The new password and its confirmation do not match", "Change Password", JOptionPane.ERROR_MESSAGE);
			confirmPassword.setText("");
			confirmPassword.requestFocus();
			return;
		}

		String query = " select Password"
		             + " from   tblUser"
		             + " where  UserID = '" + StringManager.SQLStringFormat(userID) + "'";

		try
		{
			boolean validPassword = false;

			ResultSet rs = Params.db_statement.executeQuery(query);

			if (rs.next())
			{
				String userPassword = rs.getString(1);

				if (userPassword != null && userPassword.trim().equals(oldPassword))
					validPassword = true;
			}

			rs.close();

			if (!validPassword)
			{
				JOptionPane.showMessageDialog(dialog, "The old password is not valid", "Change Password", JOptionPane.ERROR_MESSAGE);
				password.setText("");
				password.requestFocus();
				return;
			}

			// The hex digest holds no quote, so it goes into the statement without
			// SQLStringFormat.
			Params.db_statement.executeUpdate(" update tblUser"
			                                + " set    Password = '" + new String(encryptPassword(new String(newPassword.getPassword()))) + "'"
			                                + " where  UserID = '" + StringManager.SQLStringFormat(userID) + "'");

			Params.db.commit();
		}
		catch (SQLException ex)
		{
			try
			{
				Params.db.rollback();
			}
			catch (SQLException e)
			{
			}

			JOptionPane.showMessageDialog(dialog, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
			                              "Error", JOptionPane.ERROR_MESSAGE);
			// On a database error the dialog stays open and no success message is shown.
			return;
		}

		dialog.dispose();

		JOptionPane.showMessageDialog(Params.frame, "Your password has been changed", "Change Password", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Removes the user from the list of logged on users.
	 *
	 * @param userID The user logging out
	 */
	public void logoutUser(String userID)
		throws Exception
	{
		try
		{
			Params.db_statement.executeUpdate(" delete from tblLoggedOnUser"
			                                + " where  UserID = '" + StringManager.SQLStringFormat(userID) + "'");

			// Nothing is rolled back here. A failure is rethrown with the SQL state and error
			// code.
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Encrypts a password as it is held in tblUser: the SHA-256 digest of the password in
	 * hexadecimal, 64 characters that never include a quote.
	 *
	 * @param password The plain password
	 * @return The encrypted password
	 */
	public static char[] encryptPassword(String password)
	{
		byte[] digest;

		try
		{
			// Every Java platform must provide SHA-256, so this catch is not expected to run.
			digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.getMessage());
		}

		char[] hexDigits = "0123456789ABCDEF".toCharArray();
		// 32 digest bytes give 64 characters, two upper-case hex digits per byte. Stored values
		// are compared exactly after trimming, so the case of the digits must not change.
		char[] encryptedPassword = new char[digest.length * 2];

		for (int i = 0; i < digest.length; i++)
		{
			// >> sign-extends a negative byte, so the mask keeps only its top four bits. Example:
			// 0xA7 is -89, -89 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'. The low digit is 7, so
			// the byte becomes "A7".
			encryptedPassword[i * 2] = hexDigits[(digest[i] >> 4) & 0x0F];
			encryptedPassword[i * 2 + 1] = hexDigits[digest[i] & 0x0F];
		}

		return encryptedPassword;
	}

	/**
	 * Builds the modal dialog with a label for each field, Ok and Cancel, and centres it.
	 */
	private void createDialog(String title, String[] labels, java.awt.Component[] fields, JButton okay)
	{
		dialog = new EscapeDialog(owner, title, true);

		okay.setPreferredSize(new Dimension(75, 25));

		JButton cancel = new JButton("Cancel");
		cancel.setPreferredSize(new Dimension(75, 25));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dialog.dispose();
			}
		});

		JPanel labelPanel = new JPanel();
		// fields must have at least as many entries as labels, and labels and fields are paired by
		// index.
		labelPanel.setLayout(new GridLayout(labels.length, 0, 0, 7));

		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(labels.length, 0, 0, 3));

		for (int i = 0; i < labels.length; i++)
		{
			labelPanel.add(new JLabel(labels[i]));

			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(fields[i]);
			fieldPanel.add(panel);
		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		Box detailBox = Box.createHorizontalBox();
		detailBox.add(labelPanel);
		detailBox.add(fieldPanel);
		detailBox.add(Box.createHorizontalStrut(15));
		detailBox.add(buttonPanel);

		JPanel detailPanel = new JPanel();
		detailPanel.add(detailBox);
		detailPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		dialog.getContentPane().add(detailPanel, "Center");
		// Enter in any field presses Ok.
		dialog.getRootPane().setDefaultButton(okay);
		dialog.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();

		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}
}
