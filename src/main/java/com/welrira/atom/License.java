package com.welrira.atom;

import javax.swing.JOptionPane;

/******************************************************************************/
/**
* Shows the licence details the definition file holds.
*/
/******************************************************************************/
class License
{
  /****************************************************************************/
  /**
   * Shows the licensed application title and the licensed-to name.
   */
  /****************************************************************************/
  static void showLicense()
  {
    // Both values are read from Params on each call. A null value appears as the word null in the
    // message.
    String text = "Application: " + Params.licensedApplicationTitle + "\n"
                + "Licensed to: " + Params.licensedToName;
    JOptionPane.showMessageDialog(Params.frame, text, "License", JOptionPane.INFORMATION_MESSAGE);
  }
}
