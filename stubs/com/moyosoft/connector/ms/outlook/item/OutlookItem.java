package com.moyosoft.connector.ms.outlook.item;

import com.moyosoft.connector.com.ComponentObjectModelException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the Outlook bridge's (com.moyosoft.connector) OutlookItem: an item of the store,
 * a properties file (UTF-8) whose keys are the getters' names without "get" (Subject=...,
 * FirstName=...). A key that is missing gives null. Its attachments are the files in the folder of
 * the same name beside it (Hello.properties -> Hello/).
 */
public class OutlookItem
{
  /**
   * Format of the store's date values, e.g. ReceivedTime=2026-03-01 09:30:00 (local time).
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private final ItemType type;
  protected final File file;
  protected final Properties properties;

  protected OutlookItem(ItemType type, File file, Properties properties)
  {
    this.type = type;
    this.file = file;
    this.properties = properties;
  }

  public ItemType getType()
  {
    return type;
  }

  protected String get(String key)
  {
    return properties.getProperty(key);
  }

  protected void set(String key, String value)
  {
    if (value == null)
      properties.remove(key);
    else
      properties.setProperty(key, value);
  }

  /**
   * The folder holding the attachments of an item stored in the given file.
   */
  protected static File attachmentFolder(File file)
  {
    String name = file.getName();
    return new File(file.getParentFile(), name.substring(0, name.length() - ".properties".length()));
  }

  /**
   * Reads a store file.
   */
  public static Properties load(File file)
  {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
    {
      properties.load(reader);
    }
    catch (IOException ex)
    {
      throw new ComponentObjectModelException("Cannot read " + file.getPath() + ": " + ex.getMessage(), 0x80004005);
    }
    return properties;
  }
}
