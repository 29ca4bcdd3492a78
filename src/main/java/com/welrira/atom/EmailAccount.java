/*
 * Edits and stores one user's email account settings (name, address, login username and password,
 * POP3 and SMTP servers), kept as one row per UserID in tblEmailAccount. find copies the stored
 * row into the fields, save writes the fields back as an insert or an update depending on whether
 * a row already exists, and modified compares the fields with the stored row to detect unsaved
 * edits. find and save both record the user ID and set foundParameters, which modified reads to
 * decide whether to query the database at all. checkMand stops at the first empty mandatory field;
 * save does not call it itself.
 */
package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Each SQL statement is built as text with values quoted inline and runs on the shared
 * Params.db_statement.
 */
class EmailAccount extends JPanel
{
    // Panel parameters.
    private String userID;
    private TextField emailName;
    private TextField emailAddress;
    private TextField username;
    private JPasswordField  password;
    private TextField POPServer;
    private TextField SMTPServer;
    /**
     * True once find has located a row or save has written one; clear and the start of find reset
     * it, and while it is false modified treats every stored value as empty.
     */
    private boolean foundParameters = false;

    // Database interface.
    private ResultSet resultSet = null;

    /**
     * Constructor
     */
    EmailAccount()
    {
        setLayout(new BorderLayout());
        add(setupAccountPanel(), BorderLayout.CENTER);
    }

    /**
     * Create the panel for the email account details.
     *
     * @return JPanel
     */
    private JPanel setupAccountPanel()
    {
        // Create the panel fields.
        emailName = new TextField(25);
        emailAddress = new TextField(25);
        username = new TextField(25);
        password = new JPasswordField(25);
        POPServer = new TextField(25);
        SMTPServer = new TextField(25);
        // The fixed preferred size replaces the width the 25 columns would give, so the password
        // box is laid out at 50 by 22 pixels inside its left-aligned flow panel.
        password.setPreferredSize(new Dimension(50, 22));

        // Create the panel labels.
        JPanel parameterLabels = new JPanel();
        // Six rows and zero columns give a single column. Labels are matched to fields by position
        // only, so this order must match the order the field panels are added below; the two grids
        // also use different vertical gaps, so changing field heights can put labels out of line
        // with their fields.
        parameterLabels.setLayout(new GridLayout(6, 0, 0, 7));
        parameterLabels.add(new JLabel("Name:"));
        parameterLabels.add(new JLabel("Email address:"));
        parameterLabels.add(new JLabel("Username: "));
        parameterLabels.add(new JLabel("Password: "));
        parameterLabels.add(new JLabel("Incoming mail server (POP3): "));
        parameterLabels.add(new JLabel("Outgoing mail server (SMTP):"));

        // Create the panel fields.
        JPanel parameterFields = new JPanel();
        parameterFields.setLayout(new GridLayout(6 , 0, 0, 2));

        JPanel emailNamePanel = new JPanel();
        emailNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailNamePanel.add(emailName);
        parameterFields.add(emailNamePanel);

        JPanel emailAddressPanel = new JPanel();
        emailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        emailAddressPanel.add(emailAddress);
        parameterFields.add(emailAddressPanel);

        JPanel usernamePanel = new JPanel();
        usernamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        usernamePanel.add(username);
        parameterFields.add(usernamePanel);

        JPanel passwordPanel = new JPanel();
        passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        passwordPanel.add(password);
        parameterFields.add(passwordPanel);

        JPanel POPServerPanel = new JPanel();
        POPServerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        POPServerPanel.add(POPServer);
        parameterFields.add(POPServerPanel);

        JPanel SMTPServerPanel = new JPanel();
        SMTPServerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        SMTPServerPanel.add(SMTPServer);
        parameterFields.add(SMTPServerPanel);

        // Create the parameter panel.
        JPanel parameterPanel = new JPanel();
        parameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        parameterPanel.add(parameterLabels);
        parameterPanel.add(parameterFields);
        parameterPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        return parameterPanel;
    }

    /**
     * Check that all mandatory parameters have been entered.
     *
     * @throws Exception
     */
    public void checkMand() throws Exception
    {
        // Fields are checked in screen order from the address down, the name is optional, and only
        // the first empty field is reported, with focus moved to it; a field holding only spaces
        // is not empty here and passes.
        if (emailAddress.getText().equals(""))
        {
            emailAddress.requestFocus();
            throw new Exception("Please enter an email address");
        }

        if (username.getText().equals(""))
        {
            username.requestFocus();
            throw new Exception("Please enter a username");
        }

        if (password.getPassword().length == 0)
        {
            password.requestFocus();
            throw new Exception("Please enter a password");
        }

        if (POPServer.getText().equals(""))
        {
            POPServer.requestFocus();
            throw new Exception("Please enter an incoming mail (POP3) server");
        }

        if (SMTPServer.getText().equals(""))
        {
            SMTPServer.requestFocus();
            throw new Exception("Please enter an outgoing mail (SMTP) server");
        }
    }

    public void init() {}

    public void clear()
    {
    	// Clear the  parameters.
    	userID = null;
        emailName.setText("");
        emailAddress.setText("");
        username.setText("");
        password.setText("");
        POPServer.setText("");
        SMTPServer.setText("");
        // With the flag false, a following modified call compares against empty strings instead of
        // querying, so a cleared form reports as unmodified.
        foundParameters = false;
    }

    public void add() {}

    public void delete() throws Exception {}

    /**
     * Find the email account for the current user.
     *
     * @throws Exception
     */
    public void find(String userID) throws Exception
    {
        // The user ID is stored and the flag reset before querying, so when no row exists the flag
        // stays false while the fields keep whatever they held before the call.
        this.userID = userID;
        foundParameters = false;

        String query = " select EmailName, " +
                             " EmailAddress, " +
                             " Username, " +
                             " Password, " +
                             " POPServer, " +
                             " SMTPServer " +
                       " from   tblEmailAccount" +
                       " where  UserID = '" + StringManager.SQLStringFormat(this.userID) + "'";

        // A SQLException is rethrown as a plain Exception whose message is the driver text
        // followed by the SQL state in brackets and the vendor error code.
        try
        {
            // Only the first row is read, and columns are taken by position, so the select list
            // and the getString indexes must stay in step.
            resultSet = Params.db_statement.executeQuery(query);

            if (resultSet.next())
            {
                emailName.setText(resultSet.getString(1));
                emailAddress.setText(resultSet.getString(2));
                username.setText(resultSet.getString(3));

                // The password goes into a local that hides the field, which is why the field is
                // reached as this.password below; it is set only when the stored value is non-null
                // and non-empty, so a blank stored password leaves the previous entry in place.
                String password = resultSet.getString(4);

                POPServer.setText(resultSet.getString(5));
                SMTPServer.setText(resultSet.getString(6));

                // Trim all the fields.
                if (!emailName.getText().equals(""))
                    emailName.setText(emailName.getText().trim());

                if (!emailAddress.getText().equals(""))
                    emailAddress.setText(emailAddress.getText().trim());

                if (!username.getText().equals(""))
                    username.setText(username.getText().trim());

                if ((password != null) && (!password.equals("")))
                    this.password.setText(password.trim());

                if (!POPServer.getText().equals(""))
                    POPServer.setText(POPServer.getText().trim());

                if (!SMTPServer.getText().equals(""))
                    SMTPServer.setText(SMTPServer.getText().trim());

                foundParameters = true;
            }

            resultSet.close();
        }
        catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}
    }

    /**
     * Save the email account for the current user.
     *
     * @throws Exception
     */
    public void save(String userID) throws Exception
    {
        this.userID = userID;
        // insert stays true unless the existence query returns a row, so a user without a row gets
        // an insert and any other user an update of every column.
        boolean insert = true;
        String select = "select 0 from tblEmailAccount where UserID = '" + StringManager.SQLStringFormat(this.userID) + "'";

        try
        {
            resultSet = Params.db_statement.executeQuery(select);

            if (resultSet.next())
                insert = false;

            resultSet.close();
        }
        catch (SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}

        // These locals hide the text fields and hold either a quoted literal or null; an empty
        // field leaves null, which concatenation writes as the word null, so the column is stored
        // as SQL NULL. For example an empty name with address a@b gives values
        // ('id',null,'a@b',...).
        String emailName = null;
        String emailAddress = null;
        String username = null;
        String password = null;
        String POPServer = null;
        String SMTPServer = null;

        if (!this.emailName.getText().equals(""))
            emailName = "'" + StringManager.SQLStringFormat(this.emailName.getText()) + "'";

        if (!this.emailAddress.getText().equals(""))
            emailAddress = "'" + StringManager.SQLStringFormat(this.emailAddress.getText()) + "'";

        if (!this.username.getText().equals(""))
            username = "'" + StringManager.SQLStringFormat(this.username.getText()) + "'";

        if (this.password.getPassword().length > 0)
        {
            // The password char array becomes a String so it can be formatted and quoted like the
            // other values.
            password = new String(this.password.getPassword(), 0, this.password.getPassword().length);
            password = "'" + StringManager.SQLStringFormat(password) + "'";
        }

        if (!this.POPServer.getText().equals(""))
            POPServer = "'" + StringManager.SQLStringFormat(this.POPServer.getText()) + "'";

        if (!this.SMTPServer.getText().equals(""))
            SMTPServer = "'" + StringManager.SQLStringFormat(this.SMTPServer.getText()) + "'";

        // Format the SQL string.
        String saveStatement = "";

        if (insert)
        {
            saveStatement = " insert into tblEmailAccount " +
                                " (UserID, " +
                                " EmailName, " +
                                " EmailAddress, " +
                                " Username, " +
                                " Password, " +
                                " POPServer, " +
                                " SMTPServer) " +
                                " values " +
                                " ('" + StringManager.SQLStringFormat(this.userID) + "'," +
                                emailName + "," +
                                emailAddress + "," +
                                username + "," +
                                password + ", " +
                                POPServer + "," +
                                SMTPServer + ")";
        }
        else
        {
            // All six columns are set, so a field left empty overwrites any stored value with
            // NULL.
            saveStatement = " update tblEmailAccount " +
                                " set    EmailName = " + emailName + ", " +
                                "    EmailAddress = " + emailAddress + ", " +
                                "    Username = " + username + ", " +
                                "    Password = " + password + ", " +
                                "    POPServer = " + POPServer + ", " +
                                "    SMTPServer = " + SMTPServer +
                            " where  UserID = '" + StringManager.SQLStringFormat(this.userID) + "'";
        }

        try
        {
            Params.db_statement.executeUpdate(saveStatement);
        }
        catch(SQLException ex) {throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());}

        // Set only after the statement succeeds, so modified will now compare against the saved
        // row.
        foundParameters = true;
    }

     /**
     * Check if any parameters have been modified since any updates were made to the database.
     *
     * @return boolean
     */
    public boolean modified()
    {
        // Stored values start as empty strings, so when no row was found, or the query finds none,
        // any non-empty field counts as a change.
        boolean modifiedFlag = false;
        String emailName = "";
        String emailAddress = "";
        String username = "";
        String password = "";
        String POPServer = "";
        String SMTPServer = "";

        if (foundParameters)
        {
            String query = " select EmailName, " +
                                 " EmailAddress, " +
                                 " Username, " +
                                 " Password, " +
                                 " POPServer, " +
                                 " SMTPServer " +
                           " from   tblEmailAccount " +
                           " where  UserID = '" + StringManager.SQLStringFormat(userID) + "'";

            try
            {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                if (resultSet.next())
                {
                    emailName = resultSet.getString(1);
                    emailAddress = resultSet.getString(2);
                    username = resultSet.getString(3);
                    password = resultSet.getString(4);
                    POPServer = resultSet.getString(5);
                    SMTPServer = resultSet.getString(6);

                    // Null columns become empty strings and each value is trimmed, matching the
                    // trimming find applies when filling the fields.
                    if (emailName != null)
                        emailName = emailName.trim();
                    else
                        emailName = "";

                    if (emailAddress != null)
                        emailAddress = emailAddress.trim();
                    else
                        emailAddress = "";

                    if (username != null)
                        username = username.trim();
                    else
                        username = "";

                    if (password != null)
                        password = password.trim();
                    else
                        password = "";

                    if (POPServer != null)
                        POPServer = POPServer.trim();
                    else
                        POPServer = "";

                    if (SMTPServer != null)
                        SMTPServer = SMTPServer.trim();
                    else
                        SMTPServer = "";
                }

                resultSet.close();
            }
            catch (Exception ex)
            {
            	// Any failure, including a database error, reports the form as unmodified instead
            	// of throwing.
            	return false;
            }
        }

        // Field text is compared untrimmed, so a trailing space typed after loading counts as a
        // change.
        String enteredPassword = new String(this.password.getPassword(), 0, this.password.getPassword().length);

        // Each of the six comparisons can only set the flag, so the result is true if any one
        // field differs.
        if (!emailName.equals(this.emailName.getText()))
            modifiedFlag = true;

        if (!emailAddress.equals(this.emailAddress.getText()))
            modifiedFlag = true;

        if (!username.equals(this.username.getText()))
            modifiedFlag = true;

        if (!password.equals(enteredPassword))
            modifiedFlag = true;

        if (!POPServer.equals(this.POPServer.getText()))
            modifiedFlag = true;

        if (!SMTPServer.equals(this.SMTPServer.getText()))
            modifiedFlag = true;

        return modifiedFlag;
    }
}
