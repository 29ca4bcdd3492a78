/*
 * Collects first-run settings in a panel hosted by a Setup window, then on Finish points the
 * shared Params fields at an embedded Derby database in the chosen folder and runs the database
 * steps. Those steps open the connection, create the version 1 tables if absent, let
 * DatabaseVersion bring them up to date, close the connection and write the definition file. Only
 * once all of that succeeds are the chosen shortcuts made, the Setup window disposed and the
 * application launched. A database or file error shows a message and leaves the window open with
 * the normal cursor back, so the user can change the folder and press Finish again.
 */
package com.welrira.atom;

import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/******************************************************************************/
/**
* The first-run setup: the database folder, the licensed-to name and the
* shortcuts. Finish creates the database, writes the definition file and
* launches Atom.
*/
/******************************************************************************/
class SetupWizard extends JPanel
{
  /**
   * Owning window: every dialog here is parented to it, its cursor shows the wait state, and it is
   * disposed on finish or cancel.
   */
  private Setup setup;
  private TextField databaseFolder = new TextField(30);
  private JButton browse = new JButton("Browse");
  private TextField licensedToName = new TextField(30);
  private JCheckBox desktopShortcut = new JCheckBox("Create a shortcut on the desktop");
  private JCheckBox startMenuShortcut = new JCheckBox("Create a shortcut in the Start menu");
  private JButton finish = new JButton("Finish");
  private JButton cancel = new JButton("Cancel");

  SetupWizard(Setup setup)
  {
    this.setup = setup;

    JLabel welcome = new JLabel("Welcome to Atom. Enter the details below and press Finish to create the database.");
    welcome.setFont(welcome.getFont().deriveFont(Font.PLAIN));

    // Database
    databaseFolder.setText("AtomDB");
    databaseFolder.setToolTipText("The folder that holds the Derby database, relative to the working directory or in full");
    browse.setToolTipText("Choose the folder in which the database folder is created");
    browse.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        chooseFolder();
      }
    });

    // Labels and fields
    JPanel labelPanel = new JPanel();
    // The label grid and fieldPanel's grid are separate layouts that line up row for row only
    // while both hold the same number of rows, so a new field needs a new label here too.
    labelPanel.setLayout(new GridLayout(2, 0, 0, 7));
    labelPanel.add(new JLabel("Database folder: "));
    labelPanel.add(new JLabel("Licensed to: "));

    JPanel folderPanel = new JPanel();
    folderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    folderPanel.add(databaseFolder);
    folderPanel.add(browse);
    JPanel namePanel = new JPanel();
    namePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    namePanel.add(licensedToName);
    JPanel fieldPanel = new JPanel();
    fieldPanel.setLayout(new GridLayout(2, 0, 0, 3));
    fieldPanel.add(folderPanel);
    fieldPanel.add(namePanel);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    detailsPanel.add(labelPanel);
    detailsPanel.add(fieldPanel);

    // Shortcuts can only be created where the operating system has them.
    boolean shortcuts = System.getProperty("os.name").startsWith("Windows");
    // Off Windows the boxes stay unchecked and cannot be ticked, so finish never tries to create
    // shortcuts there.
    desktopShortcut.setEnabled(shortcuts);
    startMenuShortcut.setEnabled(shortcuts);
    JPanel shortcutPanel = new JPanel();
    shortcutPanel.setLayout(new GridLayout(2, 0, 0, 0));
    shortcutPanel.add(desktopShortcut);
    shortcutPanel.add(startMenuShortcut);
    shortcutPanel.setBorder(new TitledBorder("Shortcuts"));

    JPanel centrePanel = new JPanel();
    centrePanel.setLayout(new BorderLayout(0, 10));
    centrePanel.add(detailsPanel, BorderLayout.NORTH);
    centrePanel.add(shortcutPanel, BorderLayout.CENTER);

    // Buttons
    finish.setMnemonic('F');
    finish.setToolTipText("Create the database and start Atom");
    finish.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        finish();
      }
    });
    cancel.setMnemonic('C');
    cancel.setToolTipText("Close without setting up Atom");
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancel(true);
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttonPanel.add(finish);
    buttonPanel.add(cancel);

    setLayout(new BorderLayout(0, 10));
    add(welcome, BorderLayout.NORTH);
    add(centrePanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
    setBorder(new EmptyBorder(10, 10, 10, 10));
  }

  /**
   * Choose the folder that the database folder goes in: Derby creates a
   * database only in a folder that does not exist yet.
   */
  private void chooseFolder()
  {
    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Folder for the Database");
    // The chooser returns the parent folder and "AtomDB" is appended to it, so choosing C:\Data
    // gives C:\Data\AtomDB, a folder Derby can create.
    if (chooser.showOpenDialog(setup) == JFileChooser.APPROVE_OPTION)
      databaseFolder.setText(new File(chooser.getSelectedFile(), "AtomDB").getPath());
  }

  /**
   * Create the database, write the definition file and launch Atom.
   */
  private void finish()
  {
    String folder = databaseFolder.getText().trim();
    if (folder.equals(""))
    {
      JOptionPane.showMessageDialog(setup, "Enter the database folder", "Error", JOptionPane.ERROR_MESSAGE);
      databaseFolder.requestFocus();
      return;
    }

    // These must be set before openDBConnections, which connects with db_url, and before
    // saveDefinitionFile, which writes them out. With folder "AtomDB" the URL is
    // "jdbc:derby:AtomDB;create=true;...", and create=true makes Derby create the database if it
    // is missing and otherwise just connect. Derby applies territory and collation only when it
    // creates a database.
    Params.database = "DERBY";
    Params.db_url = "jdbc:derby:" + folder + ";create=true;territory=en_GB;collation=TERRITORY_BASED:PRIMARY";
    Params.licensedToName = licensedToName.getText().trim();

    setup.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    {
      // Create the database, or bring an existing one up to date.
      Params.openDBConnections();
      // When tblDatabaseVersion already exists, createDatabase returns at once, so running setup
      // again on an existing folder only upgrades that database through checkVersion.
      Params.createDatabase();
      DatabaseVersion.checkVersion();
      // createDatabase commits its own work before this close, which rolls back anything left
      // uncommitted. The database is therefore kept even if writing the definition file then
      // fails, and a retry reuses it.
      Params.CloseDBConnections();

      Params.saveDefinitionFile();
    }
    catch (SQLException ex)
    {
      setup.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(setup, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (Exception ex)
    {
      setup.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(setup, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    setup.setCursor(Cursor.getDefaultCursor());

    // Shortcuts: a failure is reported and setup goes on.
    try
    {
      // If the desktop shortcut throws, the Start menu one is not tried, but setup still goes on
      // to launch.
      if (desktopShortcut.isSelected())
        Shortcut.createShortcut(Shortcut.LOCATION_DESKTOP);
      if (startMenuShortcut.isSelected())
        Shortcut.createShortcut(Shortcut.LOCATION_STARTMENU_GROUP);
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(setup, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    setup.dispose();
    setup.launchApplication();
  }

  /**
   * Close the setup window without setting up Atom.
   * @param confirm   true = ask the user first
   */
  public void cancel(boolean confirm)
  {
    // cancel(false) closes without asking; the Cancel button always passes true.
    if (confirm)
    {
      int option = JOptionPane.showConfirmDialog(setup, "Close without setting up Atom?", "Cancel Setup",
                                                 JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (option != JOptionPane.YES_OPTION)
        return;
    }
    setup.dispose();
  }
}
