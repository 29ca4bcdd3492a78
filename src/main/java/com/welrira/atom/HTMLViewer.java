package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.print.PrinterException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Read-only view of stored HTML, such as an e-mail body or a letter. The HTML is shown in an
 * editor pane inside its own scroll pane, and can be printed.
 */
class HTMLViewer extends JPanel {

    private JEditorPane htmlPane = new JEditorPane();
    private JScrollPane htmlScrollPane = new JScrollPane(htmlPane);

    /**
     * The view opens no window of its own, so the frame is not needed.
     */
    HTMLViewer(JFrame parentFrame) {
        // setContentType installs a new document, so it must come before the charset property
        // below. Set earlier, the property would sit on a document that is then replaced.
        htmlPane.setContentType("text/html");
        // Without this, HTML naming its character set (as e-mails do) is dropped, leaving no text
        htmlPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        htmlPane.setEditable(false);

        setLayout(new BorderLayout(0, 0));
        add(htmlScrollPane, BorderLayout.CENTER);
    }

    /**
     * Shows the HTML from the top. A null text empties the view.
     */
    public void setText(String text) {
        htmlPane.setText(text);
        // Puts the caret at the start so the scroll pane shows the top of the new text.
        htmlPane.setCaretPosition(0);
    }

    /**
     * Passes straight to the pane, so a caller can undo the read-only setting made in the
     * constructor.
     */
    public void setEditable(boolean editable) {
        htmlPane.setEditable(editable);
    }

    /**
     * The border goes round the inner scroll pane, so the caller's frame colour sits inside any
     * border of an outer scroll pane.
     */
    public void setScrollPaneBorder(Border border) {
        htmlScrollPane.setBorder(border);
    }

    /**
     * Prints the HTML through the print dialog. Cancelling the dialog prints nothing.
     */
    public void print() throws PrinterException {
        htmlPane.print();
    }
}
