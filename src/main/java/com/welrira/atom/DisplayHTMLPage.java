/*
 * Shows an HTML page in a non-modal dialog centred over its parent window, and lets the user
 * follow links inside it. The constructor builds and shows the dialog at once, and the instance
 * listens to its own editor pane so that activating a link reloads that same pane. A page or link
 * that fails to load is reported in an error box and the dialog stays open.
 */
package com.welrira.atom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class DisplayHTMLPage implements HyperlinkListener
{
    private Object parent;
    private String pageURL;
    private EscapeDialog dialog;
    private JEditorPane pageEditor = new JEditorPane();

    /**
     * Constructor
     */
    DisplayHTMLPage(Object parent, String pageURL)
    {
        this.parent = parent;
        this.pageURL = pageURL;

        createDialog();
    }

    private void createDialog()
    {
        // The dialog is parented to whichever of the two window types the parent is, and is
        // non-modal so the parent stays usable while the page is open.
        if (parent instanceof EscapeDialog)
            dialog = new EscapeDialog((EscapeDialog)parent, Params.licensedApplicationTitle, false);

        if (parent instanceof JFrame)
            dialog = new EscapeDialog((JFrame)parent, Params.licensedApplicationTitle, false);

        pageEditor.addHyperlinkListener(this);
        // The pane must be non-editable for Swing to report link activations to the listener
        // registered above.
        pageEditor.setEditable(false);
        pageEditor.setContentType("text/html");
        pageEditor.setBackground(Color.white);

        try
        {
            // Read in the web page.
            pageEditor.setPage(pageURL);
        }
        catch(IOException e)
        {
            // Error, display the reason.
            JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // Scroll panel for web page.
        JScrollPane pagePane = new JScrollPane(pageEditor);
        pagePane.setBackground(Color.lightGray);
        pagePane.setPreferredSize(new Dimension(750, 400));

        dialog.getContentPane().add(pagePane, BorderLayout.CENTER);
        dialog.pack();

        // Centre dialog relative to the parent dialog or frame.
        if (parent instanceof EscapeDialog)
        {
            Point point = ((EscapeDialog)parent).getLocation();

            int parentHeight = ((EscapeDialog)parent).getHeight();
            int parentWidth = ((EscapeDialog)parent).getWidth();

            int dialogHeight = dialog.getHeight();
            int dialogWidth = dialog.getWidth();

            // These offsets put the dialog's centre on the parent's centre using integer halves: a
            // 1000 by 800 parent at (100, 50) and a 770 by 440 dialog give an offset of (115, 180)
            // and a location of (215, 230); the offset goes negative when the dialog is larger
            // than the parent.
            int translateX = (parentWidth / 2) - (dialogWidth / 2);
            int translateY = (parentHeight / 2) - (dialogHeight / 2);

            point.translate(translateX, translateY);
            dialog.setLocation(point);
        }

        // Centre dialog relative to the parent dialog or frame.
        if (parent instanceof JFrame)
        {
            Point point = ((JFrame)parent).getLocation();

            int parentHeight = ((JFrame)parent).getHeight();
            int parentWidth = ((JFrame)parent).getWidth();

            int dialogHeight = dialog.getHeight();
            int dialogWidth = dialog.getWidth();

            int translateX = (parentWidth / 2) - (dialogWidth / 2);
            int translateY = (parentHeight / 2) - (dialogHeight / 2);

            point.translate(translateX, translateY);
            dialog.setLocation(point);
        }

        dialog.setVisible(true);
    }

    /**
     * Is fired when a hyperlink is selected.
     *
     * @param le HyperlinkEvent
     */
	public void hyperlinkUpdate(HyperlinkEvent le)
	{
		URL linkURL = le.getURL();
		
		// Only a click activates a link; hover enter and exit events also arrive here and are
		// ignored.
		if (le.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				pageEditor.setPage(linkURL);
			}
			catch(IOException e)
			{
				// Error, display the reason.
				JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
