package com.welrira.atom;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Editing component for HTML text (letters, standard letters and e-mail messages): an HTML editor
 * pane in its own scroll pane, with bold, italic and underline buttons. getText returns the HTML.
 */
class HTMLEditor extends JPanel {

  private JEditorPane editor = new JEditorPane();

  /**
   * @param frame the window the editor sits in
   */
  HTMLEditor(JFrame frame) {

    // setEditorKit replaces the document, so the property below must be put after it, on the new
    // document.
    editor.setEditorKit(new HTMLEditorKit());
    // Without this, HTML naming its character set (as e-mails do) is dropped, leaving no text
    editor.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.add(getStyleButton(new StyledEditorKit.BoldAction(), "B", Font.BOLD, "Bold"));
    toolBar.add(getStyleButton(new StyledEditorKit.ItalicAction(), "I", Font.ITALIC, "Italic"));
    // Underline is not a Font style, so its label is drawn plain.
    toolBar.add(getStyleButton(new StyledEditorKit.UnderlineAction(), "U", Font.PLAIN, "Underline"));

    setLayout(new BorderLayout(0,0));
    add(toolBar, BorderLayout.NORTH);
    add(new JScrollPane(editor), BorderLayout.CENTER);

  }

  // Create a tool bar button that applies a style to the selected text
  private JButton getStyleButton(StyledEditorKit.StyledTextAction action, String text, int style, String toolTip) {
    JButton button = new JButton(action);
    button.setText(text);
    button.setFont(button.getFont().deriveFont(style));
    button.setToolTipText(toolTip);
    // The button takes no focus, so the selection it acts on stays in the editor.
    button.setFocusable(false);
    return button;
  }

  public void setText(String text) {
    editor.setText(text);
  }

  /**
   * Returns the HTML document, or "" when it holds no text, so that callers can test for an empty
   * letter with equals("").
   */
  public String getText() {
    Document document = editor.getDocument();
    try {
      // The range 0 to getLength is always within the document; if it did throw, the HTML is
      // returned as it is.
      if (document.getText(0, document.getLength()).trim().equals("")) return "";
    } catch (BadLocationException ex) {}
    // This is the whole HTML markup, head and body included, not only the text shown.
    return editor.getText();
  }

  // Insert text (such as a standard letter token) at the caret
  public void insertString(String text) {
    // With a selection the text replaces it; without one it goes in at the caret.
    editor.replaceSelection(text);
  }

  /**
   * A position past the end of the text puts the caret at the end; callers may pass the length of
   * the HTML, which is longer than the text shown.
   */
  public void setCaretPosition(int position) {
    // Example: HTML of 300 characters showing 40 characters of text puts the caret at 40.
    editor.setCaretPosition(Math.min(position, editor.getDocument().getLength()));
  }

  public void setEditable(boolean editable) {
    editor.setEditable(editable);
  }

  public void requestFocus() {
    editor.requestFocus();
  }

  // Print the text, through the printer dialog
  public void print() throws PrinterException {
    editor.print();
  }

  // Key listeners go to the editor pane, which has the focus while typing
  public void addKeyListener(KeyListener keyListener) {
    // The panel itself never has the focus while typing, so listeners added on it would hear no
    // keys.
    editor.addKeyListener(keyListener);
  }

}
