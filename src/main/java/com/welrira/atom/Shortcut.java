/*
 * Creates Windows shortcuts that start Atom or start or stop its database server. Each public
 * method fills the shared static fields with the target, arguments, icon and working directory,
 * resolves the destination folder with getPath, and then writes the link with
 * createWindowsShortcut. Only on Windows is a folder resolved and a link written; on other systems
 * the methods return without doing anything once path is null.
 */
package com.welrira.atom;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

/******************************************************************************/
/**
 * This class provides static methods to perform operations to shortcuts.  If
 * the operating system is Windows, shortcuts can be created
 */
/******************************************************************************/
class Shortcut
{
  /**
   * Location codes accepted by the create methods; getPath maps each code to a folder.
   */
  public static final byte LOCATION_WORKING_DIR          = 0;
  public static final byte LOCATION_DESKTOP              = 1;
  public static final byte LOCATION_STARTMENU            = 2;
  public static final byte LOCATION_STARTMENU_PROGRAMS   = 3;
  public static final byte LOCATION_STARTMENU_GROUP      = 4;

  /**
   * State shared by the public methods and the two helpers, reset at the start of each create
   * call.
   */
  private static byte shortcutLocation;
  private static String target = null;
  private static String path = null;
  private static String desc = null;
  private static String args = null;
  private static String cwd = null;
  private static String iconfile = null;
  private static int iconnr = 0;
  private static String osName = null;
  private static String osUserName = null;

  /****************************************************************************/
  /**
   * This method creates a shortcut that launches Atom, depending on the
   * operating system
   */
  /****************************************************************************/
  public static void createShortcut(byte location) throws Exception
  {
    // All fields must be set before getPath and createWindowsShortcut run, because both read them
    // instead of taking arguments.
    shortcutLocation = location;

    osName = System.getProperty("os.name");
    osUserName = System.getProperty("user.name");
    cwd = System.getProperty("user.dir");
    // Paths are joined with backslashes, matching the Windows-only use of the result.
    iconfile = cwd + "\\" + Params.iconFile;
    target = cwd + "\\jre\\bin\\javaw.exe";
    // The shortcut runs the bundled javaw.exe with "-jar <jarFile> /log=AtomLog.txt", so Atom
    // starts without a console and logs to that file.
    args = "-jar " + Params.jarFile + " /log=" + "AtomLog.txt";
    getPath();
    // A null path ends the call quietly, without creating anything or raising an error.
    if (path==null)
      return;

    if (osName.startsWith("Windows"))
    {
      try
      {
        createWindowsShortcut("Atom");
      }

      catch (Exception ex) { throw ex; }
    }
  }

  /****************************************************************************/
  /**
   * This method creates a shortcut that starts the database server, depending
   * on the operating system
   */
  /****************************************************************************/
  public static void createStartDerbyServerShortcut(byte location) throws Exception
  {
    shortcutLocation = location;

    osName = System.getProperty("os.name");
    osUserName = System.getProperty("user.name");
    cwd = System.getProperty("user.dir");
    iconfile = cwd + "\\" + Params.iconFile;
    target = cwd + "\\startNetworkServer.bat";
    // The batch file receives the database server and port from Params as two space-separated
    // arguments.
    args = Params.db_server + " " + Params.db_port;
    getPath();
    if (path==null)
      return;

    if (osName.startsWith("Windows"))
    {
      try
      {
        createWindowsShortcut("Start database server");
      }

      catch (Exception ex) { throw ex; }
    }
  }

  /****************************************************************************/
  /**
   * This method creates a shortcut that stops the database server, depending
   * on the operating system
   */
  /****************************************************************************/
  public static void createStopDerbyServerShortcut(byte location) throws Exception
  {
    shortcutLocation = location;

    osName = System.getProperty("os.name");
    osUserName = System.getProperty("user.name");
    cwd = System.getProperty("user.dir");
    iconfile = cwd + "\\" + Params.iconFile;
    target = cwd + "\\stopNetworkServer.bat";
    args = Params.db_server + " " + Params.db_port;
    getPath();
    if (path==null)
      return;

    if (osName.startsWith("Windows"))
    {
      try
      {
        createWindowsShortcut("Stop database server");
      }

      catch (Exception ex) { throw ex; }
    }
  }

  /****************************************************************************/
  /**
   * This method selects the path to the directory where the shortcut will be
   * placed.  The location is determined by a combination of the operating system
   * and the user preference.
   */
  /****************************************************************************/
  private static void getPath()
  {
    // Sets path only on Windows; elsewhere, or for an unknown location code, path keeps its
    // earlier value, which is null before any Windows call.
    if (osName.startsWith("Windows"))
    {
      if (shortcutLocation==LOCATION_WORKING_DIR)
        path = cwd;
      else if (shortcutLocation==LOCATION_DESKTOP)
        path = JShellLink.getDirectory("common_desktopdirectory");
      else if (shortcutLocation==LOCATION_STARTMENU)
      {
        File desktop = new File(JShellLink.getDirectory("common_programs"));
        // The Start menu folder is taken as the parent of the all-users Programs folder.
        path = desktop.getParent();
      }
      else if (shortcutLocation==LOCATION_STARTMENU_PROGRAMS)
        path = JShellLink.getDirectory("common_programs");
      else if (shortcutLocation==LOCATION_STARTMENU_GROUP)
        path = JShellLink.getDirectory("common_programs") + "\\" + "Atom" + "\\";
    }
  }

  /****************************************************************************/
  /**
   * This method creates the Windows version of the shortcut
   */
  /****************************************************************************/
  private static void createWindowsShortcut(String name) throws Exception
  {
    try
    {
      JShellLink link = new JShellLink();
      link.setFolder(path);
      link.setName(name);
      link.setPath(target);
      link.setArguments(args);
      link.setWorkingDirectory(cwd);
      link.setIconLocation(iconfile);
      link.save();
    }

    catch (Exception ex)
    {
      // The target folder is printed before the error is rethrown with the original message
      // appended.
      System.out.println("Path:" + path);
      throw new Exception("Failed to create shortcut:" + ex.getMessage());
    }
  }
}
