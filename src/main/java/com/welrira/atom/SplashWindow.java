package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/******************************************************************************/
/**
* A window that shows the splash image, read from the class path, until its
* owner disposes it. Where the image is missing the window is blank.
*/
/******************************************************************************/
class SplashWindow extends JWindow
{
  SplashWindow(Frame owner, String imagePath)
  {
    super(owner);
    JLabel splash = new JLabel();
    // The leading slash makes the path start at the class-path root instead of this package's
    // folder.
    URL imageURL = SplashWindow.class.getResource("/" + imagePath);
    if (imageURL != null)
      splash.setIcon(new ImageIcon(imageURL));
    else
      splash.setPreferredSize(new Dimension(400, 250));
    splash.setOpaque(true);
    splash.setBackground(Color.white);
    splash.setBorder(BorderFactory.createLineBorder(Color.gray));
    getContentPane().add(splash, BorderLayout.CENTER);
    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension splashSize = getSize();
    // Centred. For example, on a 1920x1080 screen a 400x250 window is placed at (760, 415).
    setLocation((screenSize.width - splashSize.width) / 2, (screenSize.height - splashSize.height) / 2);
    setVisible(true);
  }
}
