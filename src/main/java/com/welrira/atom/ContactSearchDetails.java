/*
 * Builds a frame for finding contacts, with a ContactSearch panel in the centre and Ok, Cancel and
 * Clear buttons down the right side. The constructor sets up the panel, builds the frame around it
 * and then clears it, so show can be called right after construction. Ok, or Enter typed in the
 * panel, takes the panel's where clause and passes it by reflection to a public
 * contactSearch(String) method on the parent object. The frame closes only if that call succeeds;
 * otherwise the error is shown and the frame stays open.
 */
package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ContactSearchDetails
{
  /**
   * Receives the finished search; its runtime class must offer a public contactSearch(String)
   * method.
   */
  private Object parent;
  private JFrame dialog;
  private JButton okay = new JButton("Ok");
  private JButton cancel = new JButton("Cancel");
  private JButton clear = new JButton("Clear");

  private ContactSearch contactSearchDetails;

  public ContactSearchDetails(Object parent)
  {
    this.parent = parent;
    contactSearchDetails = new ContactSearch(this, dialog);
    // Enter runs the same path as the Ok button, and the key event is consumed so it is not
    // handled further as typed text.
    contactSearchDetails.addKeyListener(new KeyAdapter()
    {
      public void keyTyped(KeyEvent ke)
      {
        if (ke.getKeyChar() == '\n')
        {
          ke.consume();
          okayAction();
        }
      }
    });
    // The panel is initialised before the frame packs it to size, then cleared so every new search
    // starts with empty criteria.
    init();
    createDialog();
    contactSearchDetails.clear();
  }

  public void show()
  {
    dialog.setVisible(true);
  }

  private void createDialog()
  {
    dialog = new JFrame("Find Contact(s)");
    dialog.setIconImage(Images.iconImage);
    dialog.addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
        // Puts focus in the search panel so Enter works as soon as the frame appears.
        contactSearchDetails.requestFocus();
      }

      public void windowClosing(WindowEvent e)
      {
      }

      public void windowClosed(WindowEvent e)
      {
      }
    });
    okay.setMnemonic('O');
    okay.setPreferredSize(new Dimension(80, 25));
    okay.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        okayAction();
      }
    });
    cancel.setMnemonic('C');
    cancel.setPreferredSize(new Dimension(80, 25));
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Closes without searching; the parent is never called.
        dialog.dispose();
      }
    });
    clear.setMnemonic('L');
    clear.setPreferredSize(new Dimension(80, 25));
    clear.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        contactSearchDetails.clear();
      }
    });

    JPanel okayPanel = new JPanel();
    okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    okayPanel.add(okay);

    JPanel cancelPanel = new JPanel();
    cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    cancelPanel.add(cancel);

    JPanel clearPanel = new JPanel();
    clearPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    clearPanel.add(clear);

    Box buttonBox = Box.createVerticalBox();
    buttonBox.add(okayPanel);
    buttonBox.add(Box.createVerticalStrut(2));
    buttonBox.add(cancelPanel);
    buttonBox.add(Box.createVerticalStrut(5));
    buttonBox.add(clearPanel);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(buttonBox, BorderLayout.NORTH);

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout(5, 5));
    controlPanel.add(buttonPanel, BorderLayout.NORTH);
    controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    dialog.getContentPane().add(contactSearchDetails, BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

    // Packing first gives the frame its real size, which the centring below needs.
    dialog.pack();
    Point point = Params.frame.getLocation();
    int frameHeight = Params.frame.getHeight();
    int frameWidth = Params.frame.getWidth();
    int dialogHeight = dialog.getHeight();
    int dialogWidth = dialog.getWidth();
    // Centres the frame over the main frame, e.g. main frame 800x600 at (100,50) and this frame
    // 400x200 give offsets 200 and 200, so it is placed at (300,250).
    int translateX = frameWidth / 2 - dialogWidth / 2;
    int translateY = frameHeight / 2 - dialogHeight / 2;
    point.translate(translateX, translateY);
    dialog.setLocation(point);
  }

  private void init()
  {
    contactSearchDetails.init();
  }

  /**
   * If the search fails, the frame is not disposed and the exception's message is shown in an
   * error box, so the user can correct the criteria.
   */
  private void okayAction()
  {
    try
    {
      contactSearch();
      dialog.dispose();
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void contactSearch() throws Exception
  {
    try
    {
      Class[] parameterTypes = {String.class};
      Object[] arguments = {contactSearchDetails.getWhereClause()};
      // getMethod finds only public methods, including inherited ones, that take exactly one
      // String.
      Method contactSearchMethod = parent.getClass().getMethod("contactSearch", parameterTypes);
      contactSearchMethod.invoke(parent, arguments);
    }
    catch (NoSuchMethodException e)
    {
      throw new Exception("No contactSearch method found");
    }
    catch (IllegalAccessException e)
    {
      throw new Exception("The contactSearch method could not be accessed");
    }
    catch (InvocationTargetException e)
    {
      // The exception thrown by the parent's method is unwrapped so its own message reaches the
      // user.
      throw (Exception) e.getCause();
    }
  }
}
