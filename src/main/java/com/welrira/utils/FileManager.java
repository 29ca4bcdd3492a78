package com.welrira.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public class FileManager {
  /** Makes the directory and any missing parents; a directory that exists already is fine. */
  public static void createDirectory(File directory) throws IOException {
    // isDirectory is checked first because mkdirs returns false for a directory that exists. A
    // plain file of that name throws.
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cannot create the directory " + directory.getPath());
  }

  /** Copies a file, overwriting the destination. */
  public static void copyFile(File source, File destination) throws IOException {
    // Without REPLACE_EXISTING, Files.copy throws when the destination exists.
    Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
