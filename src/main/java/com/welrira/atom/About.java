/*
 * Shows a modal information box with the licensed application title, a one-line description and
 * the licensee's name, centred on the given frame.
 */
package com.welrira.atom;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/******************************************************************************/
/**
* The About box: the application title and who it is licensed to.
*/
/******************************************************************************/
class About
{
  /**
   * Creating the object shows the box; the box is modal, so the constructor returns only after the
   * user closes it.
   */
  About(JFrame owner)
  {
    String text = Params.licensedApplicationTitle + "\n"
                + "Contacts, history, letters, e-mail and tasks\n\n"
                + "Licensed to: " + Params.licensedToName;
    JOptionPane.showMessageDialog(owner, text, "About " + Params.licensedApplicationTitle, JOptionPane.INFORMATION_MESSAGE);
  }
}
