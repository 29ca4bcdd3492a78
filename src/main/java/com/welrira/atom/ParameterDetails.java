package com.welrira.atom;

import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The system parameters held in the definition file: the database and its connection, the
 * attachment directory, the name the product is licensed to and the postcode look up address.
 * Saved changes take full effect when Atom is next started.
 */
class ParameterDetails extends JPanel {

	private JComboBox<String>	database			= new JComboBox<String>(new String[] {"DERBY", "SQLSERVER", "MSACCESS", "MYSQL", "POSTGRESQL"});
	private TextField			url					= new TextField(45);
	private TextField			username			= new TextField(20);
	private JPasswordField		password			= new JPasswordField(20);
	private TextField			server				= new TextField(20);
	private TextField			port				= new TextField(6);
	private TextField			attachmentDirectory	= new TextField(30);
	private TextField			licensedToName		= new TextField(30);
	private TextField			postcodeLookupURL	= new TextField(45);

	// The definition file's keys of the fields, in the order of getValues
	private static final String[]	keys			= {"Database", "URL", "Username", "Password", "Server", "Port",
	                                 			   "AttachmentDirectory", "LicensedToName", "PostcodeLookupURL"};

	// The values as last shown or saved, to tell whether the fields have been changed
	private String[]			savedValues			= null;

	ParameterDetails() {
		JPanel databasePanel = setupPanel(new String[] {"Database: ", "Connection URL: ", "User name: ", "Password: ", "Server: ", "Port: "},
		                                  new JComponent[] {database, url, username, password, server, port});
		databasePanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new TitledBorder("Database")));

		JPanel otherPanel = setupPanel(new String[] {"Attachment directory: ", "Licensed to: ", "Postcode look up address: "},
		                               new JComponent[] {attachmentDirectory, licensedToName, postcodeLookupURL});
		otherPanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new TitledBorder("Other")));

		JLabel noteLabel = new JLabel("Changes take effect when Atom is next started");
		noteLabel.setFont(noteLabel.getFont().deriveFont(Font.PLAIN));
		noteLabel.setForeground(Color.black);
		JPanel notePanel = new JPanel();
		notePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		notePanel.add(noteLabel);

		JPanel parametersPanel = new JPanel();
		parametersPanel.setLayout(new BorderLayout(0, 0));
		parametersPanel.add(databasePanel, BorderLayout.NORTH);
		parametersPanel.add(otherPanel, BorderLayout.CENTER);
		parametersPanel.add(notePanel, BorderLayout.SOUTH);

		setLayout(new BorderLayout(0, 0));
		add(parametersPanel, BorderLayout.NORTH);
		setBorder(new EmptyBorder(10, 10, 10, 10));
	}

	/**
	 * Lines up a label with each field, each field keeping its preferred width.
	 */
	private JPanel setupPanel(String[] labels, JComponent[] fields) {
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 0, 2, 0);

		// Labels and fields pair by index; fields needs at least as many entries as labels.
		for (int i = 0; i < labels.length; i++) {
			constraints.gridy = i;
			constraints.gridx = 0;
			fieldPanel.add(new JLabel(labels[i]), constraints);
			constraints.gridx = 1;
			fieldPanel.add(fields[i], constraints);
		}

		JPanel panel = new JPanel();
		// The left-aligned flow keeps the grid at its preferred width instead of letting the
		// border layout stretch it.
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(fieldPanel);

		return panel;
	}

	/**
	 * Returns the field values, in the order of keys.
	 */
	private String[] getValues() {
		// Must stay in the order of keys, since save() pairs the two arrays by index.
		return new String[] {(String) database.getSelectedItem(), url.getText(), username.getText(),
		                     new String(password.getPassword()), server.getText(), port.getText(),
		                     attachmentDirectory.getText(), licensedToName.getText(), postcodeLookupURL.getText()};
	}

	// ---------------- Screen methods --------------------

	public void init() {
		find();
	}

	/**
	 * Shows the settings held in the definition file; a setting it does not hold shows the value
	 * in use.
	 */
	public void find() {
		// Starts empty so that, if the file cannot be read, each field below falls back to the
		// value in use.
		Properties definition = new Properties();
		try {
			definition = Params.readDefinitionFile();
		}
		catch (IOException ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The combo box is not editable, so a stored name that is not one of its five items leaves
		// the current selection as it was.
		database.setSelectedItem(definition.getProperty(keys[0], Params.database));
		url.setText(definition.getProperty(keys[1], Params.db_url));
		username.setText(definition.getProperty(keys[2], Params.db_username));
		password.setText(definition.getProperty(keys[3], Params.db_password));
		server.setText(definition.getProperty(keys[4], Params.db_server));
		port.setText(definition.getProperty(keys[5], Params.db_port));
		attachmentDirectory.setText(definition.getProperty(keys[6], Params.attachmentDirectory));
		licensedToName.setText(definition.getProperty(keys[7], Params.licensedToName));
		postcodeLookupURL.setText(definition.getProperty(keys[8], Params.postcodeLookupURL));

		// The shown values become the baseline for modified(), so an unchanged screen is not
		// reported as modified.
		savedValues = getValues();
	}

	/**
	 * Writes the settings to the definition file. The settings in use are not changed until Atom
	 * is next started.
	 */
	public void save() throws Exception {
		// Only the URL is required; this is checked before the file is touched, so a blank URL
		// writes nothing.
		if (url.getText().trim().equals(""))
			throw new Exception("Enter the connection URL");

		String[] values = getValues();
		// Reads the file again so keys this screen does not show are kept when it is written back.
		Properties definition = Params.readDefinitionFile();
		for (int i = 0; i < keys.length; i++)
			definition.setProperty(keys[i], values[i]);
		Params.writeDefinitionFile(definition);

		// Only set once the write has succeeded, so a failed save leaves the screen still reported
		// as modified.
		savedValues = values;
	}

	public boolean modified() {
		// False until find() has run, as there is no baseline to compare with.
		return savedValues != null && !Arrays.equals(savedValues, getValues());
	}
}
