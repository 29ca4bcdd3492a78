package com.welrira.atom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/******************************************************************************/
/**
* The help window. Pages are read from the help folder on the class path and
* are named as the screens name them, for example Contacts.html; no name
* shows the contents page.
*/
/******************************************************************************/
class Help implements HyperlinkListener
{
    private EscapeDialog dialog;
    private JEditorPane pageEditor = new JEditorPane();

    /**
     * Constructor
     */
    Help(JFrame owner, String page)
    {
        dialog = new EscapeDialog(owner, Params.licensedApplicationTitle + " - Help", false);
        createDialog(owner, page);
    }

    /**
     * Constructor
     */
    Help(EscapeDialog owner, String page)
    {
        dialog = new EscapeDialog(owner, Params.licensedApplicationTitle + " - Help", false);
        createDialog(owner, page);
    }

    /**
     * The owner is used only for centring here; the dialog itself was already created in the
     * constructor.
     */
    private void createDialog(Window owner, String page)
    {
        pageEditor.addHyperlinkListener(this);
        pageEditor.setEditable(false);
        pageEditor.setContentType("text/html");
        pageEditor.setBackground(Color.white);

        // The page loads before the dialog is shown. A missing page shows its error first, and the
        // dialog still opens with an empty pane.
        setHelpURL(page);

        // Scroll panel for help page.
        JScrollPane pagePane = new JScrollPane(pageEditor);
        pagePane.setBackground(Color.lightGray);
        pagePane.setPreferredSize(new Dimension(600, 400));

        dialog.getContentPane().add(pagePane, BorderLayout.CENTER);
        dialog.pack();

        // Centre dialog relative to the owner.
        Point point = owner.getLocation();
        // Offsets by half the size difference each way: an 800-pixel-wide owner and a 620-pixel
        // dialog move the dialog 90 pixels right. A dialog larger than its owner gets a negative
        // offset.
        point.translate((owner.getWidth() - dialog.getWidth()) / 2, (owner.getHeight() - dialog.getHeight()) / 2);
        dialog.setLocation(point);

        dialog.setVisible(true);
    }

    /**
     * Shows a help page.
     *
     * @param page Page name, for example Contacts.html; null = contents
     */
    void setHelpURL(String page)
    {
        if (page == null)
            page = "index.html";

        // The leading slash looks in a help folder at the root of the class path, not beside this
        // package.
        URL pageURL = Help.class.getResource("/help/" + page);
        if (pageURL == null)
        {
            JOptionPane.showMessageDialog(dialog, "There is no help page " + page, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try
        {
            pageEditor.setPage(pageURL);
        }
        catch(IOException e)
        {
            // Error, display the reason.
            JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Is fired when a hyperlink is selected.
     *
     * @param le HyperlinkEvent
     */
    public void hyperlinkUpdate(HyperlinkEvent le)
    {
        // Hover events are ignored; only a click follows the link, in this same pane.
        if (le.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            try
            {
                pageEditor.setPage(le.getURL());
            }
            catch(IOException e)
            {
                // Error, display the reason.
                JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
