package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/******************************************************************************/
/**
* The main window of Atom: it opens the database named in the definition
* file, logs the user on and hosts the navigation menus and screens.
*/
/******************************************************************************/
class Application
{
  /**
   * How often the task reminders are checked, in milliseconds.
   */
  private static final int REMINDER_INTERVAL = 30000;

  private JFrame frame;
  MyTasks reminder;
  Timer reminderTimer;

  /****************************************************************************/
  /**
   * Opens the main window.
   * @param applicationLF   0 = the Java look and feel, 1 = the system's
   * @param definitionFile  The definition file
   */
  /****************************************************************************/
  Application(byte applicationLF, String definitionFile)
  {
    Params.applicationLF = applicationLF;
    // Set before any window is created, so every component takes it. Any value other than 1, or a
    // failure here, keeps the default look and feel.
    if (applicationLF == 1)
    {
      try
      {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception ex) {}
    }

    // Database
    try
    {
      Params.loadDefinitionFile(definitionFile);
      Params.openDBConnections();
      // A failure in any of these steps shows the message and returns before a window exists.
      DatabaseVersion.checkVersion();
    }
    catch (SQLException ex)
    {
      JOptionPane.showMessageDialog(null, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Main window
    frame = new JFrame(Params.licensedApplicationTitle);
    // Loaded before the icon is set and before any screen is built, since screens such as
    // AddressDetails read Images in their field initialisers.
    Images.loadImages();
    frame.setIconImage(Images.iconImage);
    // Set before logon and navigation, so they and the postcode look-up can use the main frame.
    Params.frame = frame;

    // Log on
    if (Params.securityEnabled)
    {
      Logon logon = new Logon(frame);
      if (!logon.logonUser())
      {
        // The frame was never shown, so only the connections and the frame need releasing.
        Params.CloseDBConnections();
        frame.dispose();
        return;
      }
      Params.userLogon = logon;
    }
    else
    {
      Params.userID = "SYSTEM";
      Params.userName = "SYSTEM";
      Params.userTypeID = 0;
      Params.userTypeName = "SYSTEM";
    }

    // Menus, screens and status bar
    Params.navigation = new Navigation();
    frame.setJMenuBar(Params.navigation.getMenuBar());
    frame.getContentPane().add(Params.navigation.getToolBar(), BorderLayout.NORTH);
    frame.getContentPane().add(Params.navigation.getNavigationPanel(), BorderLayout.CENTER);
    frame.getContentPane().add(Params.navigation.getStatusBar(), BorderLayout.SOUTH);
    Params.navigation.userId.setText(" " + Params.userID);
    Params.navigation.userType.setText(" " + Params.userTypeName);
    Params.navigation.environment.setText(" " + getDatabaseName());

    // Closing is left to AppExit, which decides whether the application really ends.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
                            {
                              public void windowClosing(WindowEvent e)
                              { Params.navigation.AppExit(); }
                            }
                           );

    // The window takes the size of its largest screen, within the screen.
    frame.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
    frame.setSize(frameSize);
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    frame.setVisible(true);

    // Task reminders: the reminder window shows itself when a reminder falls due.
    reminder = new MyTasks(MyTasks.mode_REMINDER);
    reminderTimer = new Timer(REMINDER_INTERVAL, new ActionListener()
                              {
                                public void actionPerformed(ActionEvent e)
                                { checkReminders(); }
                              }
                             );
    // The first check runs as soon as the timer starts, then every REMINDER_INTERVAL (30 seconds).
    reminderTimer.setInitialDelay(0);
    reminderTimer.start();
  }

  /****************************************************************************/
  /**
   * Refreshes the reminder window and shows it when it holds reminders.
   */
  /****************************************************************************/
  private void checkReminders()
  {
    reminder.refresh(false);
    // A window that is already visible is not shown again on each tick.
    if (reminder.getNumberOfTasks() > 0 && !reminder.isVisible())
      reminder.show();
  }

  /****************************************************************************/
  /**
   * The database name shown in the status bar: the last part of the JDBC URL
   * before its attributes, for example AtomDB from jdbc:derby:AtomDB;create=true.
   */
  /****************************************************************************/
  private String getDatabaseName()
  {
    String name = Params.db_url;
    if (name == null)
      return "";
    if (name.indexOf(';') >= 0)
      name = name.substring(0, name.indexOf(';'));
    int start = Math.max(name.lastIndexOf(':'), Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')));
    return name.substring(start + 1);
  }
}
