package com.welrira.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Shows folders and Excel (.xls) files in a file chooser. */
public class ExcelFileFilter extends FileFilter {
  public boolean accept(File file) {
    // Folders pass so that the user can move through them. Case is ignored, so .XLS passes; a name
    // ending in .xlsx is not shown.
    return file.isDirectory() || file.getName().toLowerCase().endsWith(".xls");
  }

  public String getDescription() {
    return "Excel files (*.xls)";
  }
}
