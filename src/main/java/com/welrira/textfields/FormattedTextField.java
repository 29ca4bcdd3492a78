package com.welrira.textfields;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that formats what is typed into it, by the style set with setFormatStyle:
 * 0 upper case (postcodes, user IDs), 2 a capital at the start of each word (names). Any other
 * style, and the field before a style is set, keeps the text as typed.
 */
public class FormattedTextField extends JTextField {
  private byte formatStyle = -1;

  public FormattedTextField(int columns) {
    super(columns);
    ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
      public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // Typing and pasting both pass through insertString or replace, so both are formatted.
        super.insertString(fb, offset, format(fb, offset, text), attr);
      }

      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        super.replace(fb, offset, length, format(fb, offset, text), attrs);
      }
    });
  }

  public void setFormatStyle(byte formatStyle) {
    this.formatStyle = formatStyle;
  }

  private String format(DocumentFilter.FilterBypass fb, int offset, String text) throws BadLocationException {
    // replace is given null text when it only removes characters. That passes through as it is.
    if (text == null) return null;
    if (formatStyle == 0) return text.toUpperCase();
    if (formatStyle != 2) return text;

    // A letter is made a capital when it starts the field or follows a space or a hyphen.
    char[] chars = text.toCharArray();
    // The character before the insert point is read from the document. Example: typing "o" after
    // "J" stays "o", while typing after "Mary-" gives a capital.
    char before = offset == 0 ? ' ' : fb.getDocument().getText(offset - 1, 1).charAt(0);
    for (int i = 0; i < chars.length; i++) {
      // Other letters keep their case as typed. Example: "mcDONALD" becomes "McDONALD".
      if (before == ' ' || before == '-') chars[i] = Character.toUpperCase(chars[i]);
      before = chars[i];
    }
    return new String(chars);
  }
}
