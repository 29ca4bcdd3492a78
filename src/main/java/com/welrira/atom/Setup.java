/*
 * Main window for the setup wizard: shows a splash screen, loads images, publishes itself and the
 * look-and-feel code through Params, embeds a SetupWizard and centres itself on screen. Closing
 * the window cancels the wizard, and launchApplication later starts the main Application with the
 * same settings.
 */
package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/******************************************************************************/
/**
* This window hosts the setup wizard and can launch Atom afterwards.
*/
/******************************************************************************/
class Setup extends JFrame
{
  private SplashWindow splashscreen;
  private String definitionFile = null;
  private byte applicationLF = 0;
  private SetupWizard setupWizard;

  Setup(byte applicationLF, String definitionFile)
  {
    this.applicationLF = applicationLF;
    this.definitionFile = definitionFile;
    splashscreen = new SplashWindow(this,"Images/splash.jpg");
    // Opening the window removes the splash, and the close button goes through the wizard's
    // cancel; setupWizard is assigned below, before the window is shown.
    addWindowListener(new WindowAdapter()
                      {
                        public void windowOpened( WindowEvent e )
                        { splashscreen.dispose(); }
                        public void windowClosing( WindowEvent e )
                        { setupWizard.cancel(false); }
                      }
                     );
    // Images are loaded and Params is filled before the wizard is constructed, and the frame icon
    // is taken from the loaded images.
    Images.loadImages();
    Params.frame = this;
    Params.applicationLF = applicationLF;
    setupWizard = new SetupWizard(this);
    setBackground( Color.white );
    setTitle("Welcome");
    setIconImage(Images.iconImage);
    getContentPane().add(setupWizard, BorderLayout.CENTER );
    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getPreferredSize();
    // A frame taller than the screen is treated as half the screen height, and a wider one as the
    // full width; these sizes are used only for positioning.
    if ( frameSize.height > screenSize.height )
    {
      frameSize.height = screenSize.height/2;
    }
    if ( frameSize.width > screenSize.width )
    {
      frameSize.width = screenSize.width;
    }
    // Centres the window: an 800x600 frame on a 1920x1080 screen is placed at (560, 240).
    setLocation( ( screenSize.width - frameSize.width ) / 2 , ( screenSize.height - frameSize.height ) / 2 );
    setVisible( true );
  }

  public void launchApplication()
  {
    // Passes on the look-and-feel code and definition file given to this window's constructor.
    new Application(applicationLF,definitionFile);
  }
}
