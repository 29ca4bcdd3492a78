package net.jimmc.jshortcut;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the Windows shortcut library's (net.jimmc.jshortcut) JShellLink. save() writes the
 * shortcut's fields as a properties file NAME.shortcut in its folder (keys Name, Path, Arguments,
 * WorkingDirectory, IconLocation); getDirectory answers a folder under the user's home.
 */
public class JShellLink
{
  private String folder;
  private String name;
  private String path;
  private String arguments;
  private String workingDirectory;
  private String iconLocation;

  /**
   * The folder for a special folder name: common_desktopdirectory is Desktop and common_programs
   * is Start Menu/Programs under the user's home; any other name is that name under the home.
   */
  public static String getDirectory(String name)
  {
    File home = new File(System.getProperty("user.home"));
    if (name.equals("common_desktopdirectory"))
      return new File(home, "Desktop").getPath();
    if (name.equals("common_programs"))
      return new File(new File(home, "Start Menu"), "Programs").getPath();
    return new File(home, name).getPath();
  }

  public void setFolder(String folder)                     { this.folder = folder; }
  public void setName(String name)                         { this.name = name; }
  public void setPath(String path)                         { this.path = path; }
  public void setArguments(String arguments)               { this.arguments = arguments; }
  public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
  public void setIconLocation(String iconLocation)         { this.iconLocation = iconLocation; }

  /**
   * Writes the shortcut file, making its folder when it does not exist.
   */
  public void save() throws IOException
  {
    // The library writes a Windows .lnk shortcut that the shell can follow; this stub writes a
    // text file instead, so nothing on the desktop or in the Start menu will launch it.
    Properties fields = new Properties();
    put(fields, "Name", name);
    put(fields, "Path", path);
    put(fields, "Arguments", arguments);
    put(fields, "WorkingDirectory", workingDirectory);
    put(fields, "IconLocation", iconLocation);
    File directory = new File(folder);
    Files.createDirectories(directory.toPath());
    try (Writer writer = Files.newBufferedWriter(new File(directory, name + ".shortcut").toPath(), StandardCharsets.UTF_8))
    {
      fields.store(writer, "Shortcut");
    }
  }

  private static void put(Properties fields, String key, String value)
  {
    if (value != null)
      fields.setProperty(key, value);
  }
}
