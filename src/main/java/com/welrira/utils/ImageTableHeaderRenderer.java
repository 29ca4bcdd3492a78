package com.welrira.utils;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/** A column header that shows an image. */
public class ImageTableHeaderRenderer extends JLabel implements TableCellRenderer {
  /**
   * Set on each paint so that setImage can repaint; until the header is first painted, setImage
   * only changes the icon.
   */
  private JTableHeader header;

  public ImageTableHeaderRenderer(Icon image) {
    super(image);
    setHorizontalAlignment(CENTER);
    // The look and feel's header border, so this header matches the others.
    setBorder(UIManager.getBorder("TableHeader.cellBorder"));
  }

  /** Changes the image and repaints the header it is shown in. */
  public void setImage(Icon image) {
    setIcon(image);
    if (header != null) header.repaint();
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (table != null) header = table.getTableHeader();
    return this;
  }
}
