package com.welrira.atom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Window listing address labels (one line of text a line of the label); Create writes the ticked
 * labels into a Word file, three labels across the page, and opens it with the desktop's program.
 * The calling window's public dialogClosed(), if it has one, is called when the window closes.
 */
class AddressLabel {

  // Objects
  private Object parent;
  private JFrame frame;
  private EscapeDialog dialog;
  private LabelAddresses labelAddresses = new LabelAddresses();
  private JComboBox fontSize = new JComboBox(new String[] {"8", "9", "10", "11", "12", "14"});
  private JButton okay = new JButton("Create");
  private JButton cancel = new JButton("Cancel");

  // Labels across a page, and the size of each label in millimetres (a sheet of 3 by 7 labels)
  private static final int LABELS_ACROSS = 3;
  private static final String LABEL_WIDTH = "63.5mm";
  private static final String LABEL_HEIGHT = "38.1mm";

  // Constructor for one label
  AddressLabel(String label, Object parent, JFrame frame) {
    this(getLabels(label), parent, frame);
  }

  // Constructor for many labels
  AddressLabel(Vector<String> labels, Object parent, JFrame frame) {
    this.parent = parent; // calling window
    this.frame = frame;
    // The labels are loaded before the dialog is built and packed, so pack sizes the dialog around
    // them.
    labelAddresses.find(labels);
    createDialog();
    // The dialog is modeless (see createDialog), so this returns at once. The parent learns of the
    // close only through dialogClosed.
    dialog.setVisible(true);
  }

  private static Vector<String> getLabels(String label) {
    Vector<String> labels = new Vector<String>();
    labels.addElement(label);
    return labels;
  }

  // Create the dialog form
  private void createDialog() {

    dialog = new EscapeDialog(frame, "Address Labels", false);
    dialog.addWindowListener(new WindowAdapter() {
      // windowClosed rather than windowClosing, so the dispose() calls from Cancel and Create also
      // notify the parent.
      public void windowClosed(WindowEvent e) {
        dialogClosed();
      }
    });

    fontSize.setEditable(false);
    fontSize.setBackground(Color.white);
    fontSize.setFont(fontSize.getFont().deriveFont(Font.PLAIN));
    // Set before the listener is added, so this initial choice does not call setFont on the labels
    // list.
    fontSize.setSelectedItem("10");
    fontSize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        labelAddresses.setFont(new Font(Params.defaultFontFace, Font.PLAIN, getFontSize()));
      }
    });

    okay.setMnemonic('R');
    okay.setToolTipText("Create a document of the ticked labels");
    okay.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        okayEvent();
      }
    });
    cancel.setMnemonic('C');
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        dialog.dispose();
      }
    });

    JPanel fontPanel = new JPanel();
    fontPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    JLabel fontSizeLabel = new JLabel("Font size: ");
    fontSizeLabel.setLabelFor(fontSize);
    fontPanel.add(fontSizeLabel);
    fontPanel.add(fontSize);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2,0,0,5));
    buttonPanel.add(okay);
    buttonPanel.add(cancel);
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BorderLayout());
    buttonsPanel.add(buttonPanel, BorderLayout.NORTH);

    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BorderLayout(10,5));
    dialogPanel.add(fontPanel, BorderLayout.NORTH);
    dialogPanel.add(labelAddresses, BorderLayout.CENTER);
    dialogPanel.add(buttonsPanel, BorderLayout.EAST);
    dialogPanel.setBorder(new EmptyBorder(10,10,10,10));
    dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
    dialog.pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = dialog.getSize();
    dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);

  }

  private int getFontSize() {
    // Every item is a whole number and the combo is not editable, so parseInt cannot fail here.
    return Integer.parseInt((String)fontSize.getSelectedItem());
  }

  // Event to be fired when the create button is clicked
  private void okayEvent() {
    try {
      Vector<String> labels = labelAddresses.getAddressLabels();
      if (labels.isEmpty()) {
        JOptionPane.showMessageDialog(dialog, "No labels are ticked", "Address Labels", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      File wordFile = writeLabels(labels);
      // Disposed before opening, so the parent is notified even if opening fails. The error
      // message below therefore uses the frame as its owner.
      dialog.dispose();
      // Open the Word file for printing
      Desktop.open(wordFile);
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Writes the labels as an HTML table, a cell a label, into a new Word file in the Letters folder
   * of the working directory.
   */
  private File writeLabels(Vector<String> labels) throws Exception {

    String cellStyle = "width:" + LABEL_WIDTH + ";height:" + LABEL_HEIGHT + ";padding:0 4mm;vertical-align:middle;"
                     + "font-family:" + Params.defaultFontFace + ";font-size:" + getFontSize() + "pt";
    StringBuffer html = new StringBuffer("<html><body><table style=\"border-collapse:collapse\">");
    for (int i = 0; i < labels.size(); i++) {
      // A row opens every LABELS_ACROSS labels. For example, 7 labels give rows of 3, 3 and 1; the
      // last row is closed by the i == size - 1 test.
      if (i % LABELS_ACROSS == 0) html.append("<tr>");
      html.append("<td style=\"" + cellStyle + "\">" + HTMLFormat(labels.elementAt(i)) + "</td>");
      if (i % LABELS_ACROSS == LABELS_ACROSS - 1 || i == labels.size() - 1) html.append("</tr>");
    }
    html.append("</table></body></html>");

    File letters = new File(System.getProperty("user.dir"), "Letters");
    letters.mkdirs();
    // Each run gets a new, uniquely named file, so earlier label documents are not overwritten.
    File wordFile = File.createTempFile("atom", ".doc", letters);
    FileConverter.convertHTMLToDoc(html.toString(), wordFile);
    return wordFile;

  }

  // Convert label text to HTML: special characters as entities, lines separated by <br>
  private String HTMLFormat(String s) {
    StringBuffer hold = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '&') hold.append("&amp;");
      else if (c == '<') hold.append("&lt;");
      else if (c == '>') hold.append("&gt;");
      else if (c == '\u00a3') hold.append("&pound;");
      else if (c == '\n') hold.append("<br>");
      else hold.append(c);
    }
    return hold.toString();
  }

  // Tell the calling window that the dialog has closed, if it wants to know
  private void dialogClosed() {
    try {
      // getMethod finds only a public method with no arguments. A parent without one is left
      // alone.
      Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", new Class[0]);
      dialogClosedMethod.invoke(parent, new Object[0]);
    } catch (NoSuchMethodException ex) {
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
