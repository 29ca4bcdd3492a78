package com.welrira.utils;

/** Text helpers for SQL, paths and letters. */
public class StringManager {
  /**
   * Makes text safe inside a single-quoted SQL literal by doubling each single quote, so that
   * O'Neil becomes O''Neil. The caller adds the surrounding quotes. Null stays null.
   */
  public static String SQLStringFormat(String text) {
    if (text == null) return null;
    return text.replace("'", "''");
  }

  /** Replaces every occurrence of find in text by replacement. Null text stays null. */
  public static String replaceString(String text, String find, String replacement) {
    if (text == null) return null;
    // A null replacement goes in as the text "null".
    return text.replace(find, String.valueOf(replacement));
  }

  /** Turns back slashes in a path into forward slashes, which every platform reads. */
  public static String slashStringFormat(String path) {
    if (path == null) return null;
    // So C:\dir\file becomes C:/dir/file.
    return path.replace('\\', '/');
  }

  /** Removes every space, e.g. "SW1A 1AA" becomes "SW1A1AA". */
  public static String removeSpaces(String text) {
    if (text == null) return null;
    // Only the space character; tabs and other white space stay.
    return text.replace(" ", "");
  }
}
