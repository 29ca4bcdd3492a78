/*
 * Builds the contacts screen: six rows of filter fields, a four-column table that shows the
 * matching contacts fifty at a time with page buttons, and email, letter and label actions that
 * work over the whole matching set. Two SQL builders read the same filters and must be kept in
 * step. ContactsModel makes a paged query plus a count query, while getSelectedContacts makes one
 * unpaged query over either business or home addresses. Both AND in the advanced search clause and
 * order by the clicked header. init must run first, because it fills the lookup combos that the
 * filters and clearFilter index into, and then calls find.
 */
package com.welrira.atom;

import com.welrira.textfields.DateField;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * Owns the filter widgets, the table and its model, and the selection state that the mouse and key
 * handlers read. ContactsModel is an inner class, so it reads the filter fields, searchWhereClause
 * and the sort fields directly when it builds its SQL.
 */
class Contacts extends JPanel {
   private ContactsModel contactsModel = new ContactsModel();
   private JTable contactsTable = new JTable(contactsModel);
   private JScrollPane contactsTableScrollPane = new JScrollPane(contactsTable);
   private JButton navigateBack;
   private JButton navigateForward;
   private JLabel navigateLabel = new JLabel();
   /**
    * Model column index of the last header click, starting at column 0. Only 0 (type name) and 1
    * (surname) add an order by clause, so after a click on column 2 or 3 no order by is appended
    * to either query.
    */
   private int sortColumn = 0;
   /**
    * Holds either "asc" or "desc". It is appended verbatim after the order by column and is also
    * passed to the Excel export along with sortColumn.
    */
   private String sortDirection = "asc";
   private KeyEvent lastKeyEvent;
   /**
    * Both are set by the table's selection listener. selectedRow is the lowest selected row, or -1
    * when nothing is selected, and previousSelectedRow is the value selectedRow held before the
    * latest change. Double-click handlers read the first and Enter handlers the second.
    */
   private int selectedRow = 0;
   private int previousSelectedRow = 0;
   private JComboBox contactType = new JComboBox();
   private TextField companyOrganisationName = new TextField(25);
   private TextField contactForenames = new TextField(9);
   private TextField contactSurname = new TextField(9);
   private JComboBox companyBusinessActivity = new JComboBox();
   /**
    * Items come from Contact.contactStatus. The filters use the selected index itself as the
    * stored ContactStatus value, so index 0 means no status filter and index 2 matches
    * ContactStatus = 2.
    */
   private JComboBox status = new JComboBox(Contact.contactStatus);
   private TextField keywords = new TextField(35);
   private TextField town = new TextField(15);
   private TextField county = new TextField(12);
   private FormattedTextField postcode = new FormattedTextField(6);
   private JComboBox product = new JComboBox();
   private DateField saleDateFrom = new DateField(8);
   private DateField saleDateTo = new DateField(8);
   private DateField enquiryDateFrom = new DateField(8);
   private DateField enquiryDateTo = new DateField(8);
   /**
    * Joins the Business and Home radios so that only one stays selected, with Business selected at
    * the start. The chosen radio decides which address join and which email column
    * getSelectedContacts uses.
    */
   private ButtonGroup contactGroup = new ButtonGroup();
   private JRadioButton businessContact = new JRadioButton(" Business", true);
   private JRadioButton homeContact = new JRadioButton(" Home", false);
   private JButton emailContact = new JButton("Email");
   private JButton contactLetter = new JButton("Letter");
   private JButton addressLabel = new JButton("Labels");
   private JButton advancedSearch = new JButton("Search ...");
   /**
    * Created on first use by advancedFind and kept afterwards, so the dialog is not rebuilt on
    * later searches.
    */
   private ContactSearchDetails contactSearchDetails;
   /** SQL where clause of the advanced search, ANDed into the filter; null when there is none. */
   private String searchWhereClause = null;
   /**
    * Three pairs of parallel vectors, one pair for each lookup combo. Entry i of an IDs vector
    * belongs to entry i of its names vector and to item i of its combo. The loaders refill each
    * pair with the blank ID-0 entry first, so index 0 is the "no filter" slot.
    */
   private Vector<Integer> contactTypeIDs = new Vector<Integer>();
   private Vector<String> contactTypeNames = new Vector<String>();
   private Vector<Integer> companyBusinessActivityIDs = new Vector<Integer>();
   private Vector<String> companyBusinessActivityNames = new Vector<String>();
   private Vector<Integer> productIDs = new Vector<Integer>();
   private Vector<String> productNames = new Vector<String>();


   /**
    * Only lays out the widgets. No database work happens here, so the lookup combos stay empty and
    * the table has no rows until init runs.
    */
   Contacts() {

      JPanel filterPanel = new JPanel();
      // Six rows with a column count of 0, so GridLayout works out the columns from the six panels
      // added below and gives one column of equal-height rows.
      filterPanel.setLayout(new GridLayout(6, 0, 0, 0));

      filterPanel.add(setupFilterPanel1());
      filterPanel.add(setupFilterPanel2());
      filterPanel.add(setupFilterPanel3());
      filterPanel.add(setupFilterPanel4());
      filterPanel.add(setupFilterPanel5());
      filterPanel.add(setupFilterPanel6());
      // Configures the table before the navigation panel is built. The field initialisers have
      // already placed the table inside its scroll pane.
      resultsTable();

      JPanel navigationPanel = setupNavigationPanel();

      setLayout(new BorderLayout(0, 10));

      add(filterPanel, BorderLayout.NORTH);
      add(contactsTableScrollPane, BorderLayout.CENTER);
      add(navigationPanel, BorderLayout.SOUTH);

      setBorder(new EmptyBorder(10, 5, 5, 5));
   }   // end Contacts


   /**
    * First filter row: contact type, forenames, surname and the advanced search button.
    */
   private JPanel setupFilterPanel1() {
      contactType.setEditable(false);
      contactType.setBackground(Color.white);
      contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN));



      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));


      // The trailing spaces pad the labels to roughly one width, so that the fields in the six
      // separate FlowLayout rows line up by eye.
      filterPanel.add(new JLabel("Contact type:            "));
      filterPanel.add(contactType);
      filterPanel.add(new JLabel("    Contact forename(s):"));
      filterPanel.add(contactForenames);
      filterPanel.add(new JLabel("    Surname:"));
      filterPanel.add(contactSurname);
      filterPanel.add(new JLabel("    "));
      filterPanel.add(advancedSearch);

      advancedSearch.setToolTipText("Search on more contact details");
      // Opens the advanced search dialog. Its result arrives later through contactSearch, which
      // stores the clause and re-runs find.
      advancedSearch.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            advancedFind();
         }   // end actionPerformed
      });   // end addActionListener

      return filterPanel;
   }   // end setupFilterPanel1


   /**
    * Second filter row: company name and status.
    */
   private JPanel setupFilterPanel2() {
      status.setEditable(false);
      // Keeps the combo's natural width but pins its height at 20 pixels to match the other
      // fields.
      status.setPreferredSize(new Dimension((int)status.getPreferredSize().getWidth(), 20));
      status.setBackground(Color.white);
      status.setFont(status.getFont().deriveFont(Font.PLAIN));

      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

      filterPanel.add(new JLabel("Company name:     "));
      filterPanel.add(companyOrganisationName);
      filterPanel.add(new JLabel("    Status: "));
      filterPanel.add(status);

      return filterPanel;
   }   // end setupFilterPanel2


   /**
    * Third filter row: the business activity combo and the enquiry date range.
    */
   private JPanel setupFilterPanel3() {
      companyBusinessActivity.setEditable(false);
      companyBusinessActivity.setBackground(Color.white);
      companyBusinessActivity.setFont(companyBusinessActivity.getFont().deriveFont(Font.PLAIN));

      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

      filterPanel.add(new JLabel("Prime activity:           "));
      filterPanel.add(companyBusinessActivity);
      filterPanel.add(new JLabel("    Enquiry date from: "));
      filterPanel.add(enquiryDateFrom);
      filterPanel.add(new JLabel("  to: "));
      filterPanel.add(enquiryDateTo);

      return filterPanel;
   }   // end setupFilterPanel3


   /**
    * Fourth filter row: town, county and postcode, which filter against the joined address row
    * rather than the contact row.
    */
   private JPanel setupFilterPanel4() {
      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

      filterPanel.add(new JLabel("Town:                         "));
      filterPanel.add(town);
      filterPanel.add(new JLabel("    County: "));
      filterPanel.add(county);
      filterPanel.add(new JLabel("    Postcode: "));
      filterPanel.add(postcode);

      return filterPanel;
   }   // end setupFilterPanel4


   /**
    * Fifth filter row: the product combo and the sale date range, both tested against
    * tblContactProduct through subqueries.
    */
   private JPanel setupFilterPanel5() {
      product.setEditable(false);
      product.setBackground(Color.white);
      product.setFont(product.getFont().deriveFont(Font.PLAIN));

      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

      filterPanel.add(new JLabel("Product:                     "));
      filterPanel.add(product);
      filterPanel.add(new JLabel("    Sale date from: "));
      filterPanel.add(saleDateFrom);
      filterPanel.add(new JLabel("  to: "));
      filterPanel.add(saleDateTo);

      return filterPanel;
   }   // end setupFilterPanel5


   /**
    * Sixth row: the three mailing buttons, then the radios that choose between business and home
    * addresses.
    */
   private JPanel setupFilterPanel6() {

      contactGroup.add(businessContact);
      contactGroup.add(homeContact);

      // email contacts
      emailContact.setPreferredSize(new Dimension(70, 21));
      emailContact.setToolTipText("Email all selected contacts");

      // Each of the three action handlers runs its action inside a try block and shows any
      // exception message in an error dialog over Params.frame. A failed query therefore appears
      // as a dialog instead of propagating out of the listener.
      emailContact.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {

            try {
               emailContact();
            }   // end try
            catch(Exception ex) {
               JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }   // end catch
         }   // end actionPerformed
      });   // end addActionListener

      // letter
      contactLetter.setPreferredSize(new Dimension(70, 21));
      contactLetter.setToolTipText("Write a letter to all selected contacts");

      contactLetter.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {

            try {
               contactLetter();
            }   // end try
            catch(Exception ex) {
               JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }   // end catch
         }   // end actionPerformed
      });   // end addActionListener

      // address labels

      addressLabel.setPreferredSize(new Dimension(80, 22));
      addressLabel.setToolTipText("Print address labels for all selected contacts");

      addressLabel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {

            try {
               addressLabels();
            }   // end try
            catch(Exception ex) {
               JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }   // end catch
         }   // end actionPerformed
      });   // end addActionListener

      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

      filterPanel.add(emailContact);
      filterPanel.add(contactLetter);
      filterPanel.add(addressLabel);
      filterPanel.add(new JLabel("   "));
      filterPanel.add(businessContact);
      filterPanel.add(homeContact);

      return filterPanel;
   }   // end setupFilterPanel6


   /**
    * Sets the table's sizes, column widths and cell setup. It then wires header clicks for
    * sorting, the selection tracker, and double-click and Enter to open contact details.
    */
   private void resultsTable() {
      contactsTable.setPreferredScrollableViewportSize(new Dimension(790, 265));
      contactsTableScrollPane.setPreferredSize(new Dimension(800, 320));

      setColumnSizes();

      setColumnCells();

      contactsTable.setShowHorizontalLines(false);
      // Six times the default row height leaves room for the multi-line text in each cell, such as
      // the name, company and job title lines of the Contact column.
      contactsTable.setRowHeight(contactsTable.getRowHeight()*6);

      // sort columns
      JTableHeader th = contactsTable.getTableHeader();
      // A header click re-sorts by running the whole database query again rather than sorting the
      // page in memory, so the order holds across every page.
      th.addMouseListener(new MouseAdapter() {

         public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = contactsTable.getColumnModel();
            // Maps the click position to a view column and then to a model column, so sorting
            // follows the model index even if columns are dragged into a new order.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = contactsTable.convertColumnIndexToModel(viewColumn);

            // getColumnIndexAtX gives -1 when the click lands past the last column. The model
            // conversion keeps -1, and the click is then ignored.
            if (e.getClickCount() == 1 && column != -1) {
               // A second click on the same column flips the direction, and a click on a new
               // column starts ascending. For example, two clicks on Contact give surname asc and
               // then surname desc.
               if (column == sortColumn) {
                  if (sortDirection.equals("asc")) {
                     sortDirection = "desc";
                  }   // end if
                  else {
                     sortDirection = "asc";
                  }   // end else
               }   // end if
               else {
                  sortDirection = "asc";
               }   // end else

               sortColumn = column;
               // find rebuilds the model from page one, so the user returns to the first page
               // after every sort.
               find();
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      // Keeps a one-step history of the selection, so the Enter handlers can recover the row that
      // was selected before Enter moved it.
      contactsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            previousSelectedRow = selectedRow;
            // getMinSelectionIndex returns -1 when the selection is empty. contactDetails treats a
            // negative row as row 0.
            selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
         }   // end valueChanged
      });   // end addListSelectionListener

      // A double-click opens the details of the row that the first click of the pair selected.
      contactsTable.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() == 2) {

               try {
                  contactDetails(selectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      // JTable binds the Enter key press to moving the selection to the next row, and that happens
      // before keyTyped fires. At that point selectedRow already points one row down, and
      // previousSelectedRow holds the row the user was on.
      contactsTable.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {

            // Swing reports '\n' as the key char for Enter in keyTyped.
            if (ke.getKeyChar() == '\n') {

               try {
                  contactDetails(previousSelectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end keyTyped
      });   // end addKeyListener
   }   // end resultsTable


   /**
    * Builds the footer: the "Records x to y [of n]" label on the left, and the back and forward
    * buttons on the right.
    */
   private JPanel setupNavigationPanel() {
      navigateBack = new JButton(Images.backIcon);
      navigateForward = new JButton(Images.forwardIcon);

      // navigate back 1 result set
      navigateBack.setToolTipText("Previous group of records");

      // navigate forward 1 result set
      navigateForward.setToolTipText("Next group of records");

      navigateBack.setPreferredSize(new Dimension(22, 22));
      navigateForward.setPreferredSize(new Dimension(22, 22));

      // Both buttons start disabled. find turns forward on when more records follow, and back
      // stays off on the first page.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(false);

      navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
      navigateLabel.setForeground(Color.black);

      // Back and forward run the same sequence: wait cursor, load the page, restore the cursor and
      // the column setup, select the first row, then enable each button from the model's paging
      // state.
      navigateBack.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {

            try {
               navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               contactsModel.previousRecordSet();
               navigateBack.setCursor(Cursor.getDefaultCursor());

               // Paging ends in fireTableChanged(null), which JTable treats as a structure change.
               // It rebuilds the columns and drops their widths, renderers and editors, so both
               // setters must run again after every page load.
               setColumnSizes();
               setColumnCells();
               // The same rebuild clears the selection, so the first row of the new page is
               // selected again and the table takes focus for keyboard use.
               contactsTable.addRowSelectionInterval(0, 0);
               contactsTable.requestFocus();

               // Back is enabled unless the page starts at record 1, and forward is enabled until
               // the model has read past the last record. With 120 records and pages of 50, the
               // second page (51 to 100) enables both buttons.
               if (contactsModel.getFirstRecordSetRow() == 1) {
                  navigateBack.setEnabled(false);
               }   // end if
               else {
                  navigateBack.setEnabled(true);
               }   // end else

               if (contactsModel.getEndOfRecords()) {
                  navigateForward.setEnabled(false);
               }   // end if
               else {
                  navigateForward.setEnabled(true);
               }   // end else
            }   // end try
            catch(Exception e) {
               JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }   // end catch
         }   // end actionPerformed
      });   // end addActionListener

      // Same steps as the back button, but it loads the following page instead.
      navigateForward.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {

            try {
               navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               contactsModel.nextRecordSet();
               navigateForward.setCursor(Cursor.getDefaultCursor());

               setColumnSizes();
               setColumnCells();
               contactsTable.addRowSelectionInterval(0, 0);
               contactsTable.requestFocus();

               if (contactsModel.getFirstRecordSetRow() == 1) {
                  navigateBack.setEnabled(false);
               }   // end if
               else {
                  navigateBack.setEnabled(true);
               }   // end else

               if (contactsModel.getEndOfRecords()) {
                  navigateForward.setEnabled(false);
               }   // end if
               else {
                  navigateForward.setEnabled(true);
               }   // end else
            }   // end try
            catch(Exception e) {
               JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }   // end catch
         }   // end actionPerformed
      });   // end addActionListener

      JPanel navLabelPanel = new JPanel();
      navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

      navLabelPanel.add(navigateLabel);

      JPanel navButtonPanel = new JPanel();
      navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

      navButtonPanel.add(navigateBack);
      navButtonPanel.add(navigateForward);

      JPanel navPanel = new JPanel();
      // Two equal halves: the label panel on the left and the button panel on the right.
      navPanel.setLayout(new GridLayout(0, 2, 0, 0));

      navPanel.add(navLabelPanel);
      navPanel.add(navButtonPanel);

      return navPanel;
   }   // end setupNavigationPanel


   /**
    * Sets the preferred width of each model column: Type 100, Contact 190, Business 250 and Home
    * 250. These must be set again whenever JTable rebuilds its columns, otherwise the columns fall
    * back to default widths.
    */
   private void setColumnSizes() {
      TableColumn column = null;

      // type
      column = contactsTable.getColumnModel().getColumn(0);
      column.setPreferredWidth(100);

      // contact
      column = contactsTable.getColumnModel().getColumn(1);
      column.setPreferredWidth(190);

      // business
      column = contactsTable.getColumnModel().getColumn(2);
      column.setPreferredWidth(250);

      // home
      column = contactsTable.getColumnModel().getColumn(3);
      column.setPreferredWidth(250);
   }   // end setColumnSizes


   /**
    * Puts a MultiLineCellRenderer and a MultiLineCellEditor on each of the four columns. The
    * editors get the same double-click and Enter handlers as the table, so opening details still
    * works after a click has started a cell editor.
    */
   private void setColumnCells() {
      // change the column header renderer
      TableCellRenderer headerRenderer = contactsTable.getTableHeader().getDefaultRenderer();

      // The header tooltip and centring apply only when the look and feel's header renderer is a
      // DefaultTableCellRenderer. Any other renderer is left untouched.
      if(headerRenderer instanceof DefaultTableCellRenderer) {
         ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contacts");
         ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
      }   // end if

      // change the column renderers
      MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
      MultiLineCellEditor editor = null;

      // ContactType column
      multiLineRenderer = new MultiLineCellRenderer(false);
      // Column 0 shows the contact type name.
      multiLineRenderer.setToolTipText("Contact type");
      contactsTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);

      // Each editor is built with Params.frame and a title that matches its column, and its font
      // is derived at 11 points.
      editor = new MultiLineCellEditor(Params.frame, "Contact Type", false, false);
      editor.setFont(editor.getFont().deriveFont((float)11));
      // A double-click inside the editor reads selectedRow, which is the row selected by the click
      // that started editing.
      editor.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() == 2) {

               try {
                  contactDetails(selectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      // Enter inside the editor opens details for previousSelectedRow, as the table's own Enter
      // handler does.
      editor.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {

            if (ke.getKeyChar() == '\n') {

               try {
                  contactDetails(previousSelectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end keyTyped
      });   // end addKeyListener

      // Each column gets its own editor instance, so the listeners attached above belong to this
      // column only.
      contactsTable.getColumnModel().getColumn(0).setCellEditor(editor);

      // Contact column
      multiLineRenderer = new MultiLineCellRenderer(false);
      // Column 1 shows name, company and job title on three lines, with the same renderer, editor
      // and handler set as column 0.
      multiLineRenderer.setToolTipText("Contact: name, company/organisation, job title");
      contactsTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);

      editor = new MultiLineCellEditor(Params.frame, "Contact: name, company/organisation, job title", false, false);
      editor.setFont(editor.getFont().deriveFont((float)11));
      editor.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() == 2) {

               try {
                  contactDetails(selectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      editor.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {

            if (ke.getKeyChar() == '\n') {

               try {
                  contactDetails(previousSelectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end keyTyped
      });   // end addKeyListener

      contactsTable.getColumnModel().getColumn(1).setCellEditor(editor);

      // Business column
      multiLineRenderer = new MultiLineCellRenderer(false);
      // Column 2 shows the business address followed by its phone, fax and email lines.
      multiLineRenderer.setToolTipText("Business address & contact details");
      contactsTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);

      editor = new MultiLineCellEditor(Params.frame, "Business Address & Contact Details", false, false);
      editor.setFont(editor.getFont().deriveFont((float)11));
      editor.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() == 2) {

               try {
                  contactDetails(selectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      editor.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {

            if (ke.getKeyChar() == '\n') {

               try {
                  contactDetails(previousSelectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end keyTyped
      });   // end addKeyListener

      contactsTable.getColumnModel().getColumn(2).setCellEditor(editor);

      // Home column
      multiLineRenderer = new MultiLineCellRenderer(false);
      // Column 3 shows the home address followed by its phone, mobile and email lines.
      multiLineRenderer.setToolTipText("Home address & contact details");
      contactsTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);

      editor = new MultiLineCellEditor(Params.frame, "Home Address & Contact Details", false, false);
      editor.setFont(editor.getFont().deriveFont((float)11));
      editor.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {

            if (e.getClickCount() == 2) {

               try {
                  contactDetails(selectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end mouseClicked
      });   // end addMouseListener

      editor.addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent ke) {

            if (ke.getKeyChar() == '\n') {

               try {
                  contactDetails(previousSelectedRow);
               }   // end try
               catch(Exception ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }   // end catch
            }   // end if
         }   // end keyTyped
      });   // end addKeyListener

      contactsTable.getColumnModel().getColumn(3).setCellEditor(editor);
   }   // end setColumnCells


   /**
    * Deferred with invokeLater, so selection and editing start after the current event has
    * finished dispatching. It clears the selection down to the given row, starts its editor, and
    * then moves focus into the editor component.
    */
   private void editCell(final int row, final int column) {
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            contactsTable.clearSelection();
            contactsTable.addRowSelectionInterval(row, row);
            contactsTable.editCellAt(row, column);
            contactsTable.requestFocus();
            ((DefaultCellEditor)contactsTable.getCellEditor(row, column)).getComponent().requestFocus();
         }   // end run
      });   // end EventQueue.invokeLater
   }   // editCell


   // scroll to position of cell selected
   private void scrollRowToVisible(int row) {
      // Moves the viewport so that the top-left corner of the row's first cell becomes the top of
      // the visible area. A row inserted at index 30 is therefore scrolled to the top, not just
      // into view.
      JViewport viewport = contactsTableScrollPane.getViewport();
      Rectangle rect = contactsTable.getCellRect(row, 0, true);
      viewport.setViewPosition(rect.getLocation());
      Params.frame.repaint();
   }   // end scrollRowToVisible


   /**
    * Reverse lookup from ID to name by position. An ID not in the list gives index -1, and
    * elementAt then throws ArrayIndexOutOfBoundsException.
    */
   private String getContactTypeName(Integer contactTypeID) {
      String contactTypeName = null;
      int i = contactTypeIDs.indexOf(contactTypeID);
      contactTypeName = contactTypeNames.elementAt(i);

      return contactTypeName;
   }   // end getContactTypeName


   /**
    * Finds the name's position in contactTypeNames and returns the ID at the same index, so the
    * blank first entry maps to 0. With duplicate names indexOf finds the first, so its ID is
    * returned. A missing name leaves the local null, and unboxing it to the int return throws
    * NullPointerException.
    */
   private int getContactTypeID(String contactTypeName) {
      Integer contactTypeID = null;
      int i = contactTypeNames.indexOf(contactTypeName);

      if (i >= 0) {
         contactTypeID = contactTypeIDs.elementAt(i);
      }   // end if

      return contactTypeID;
   }   // end getContactTypeID


   /**
    * Refills the contact type combo and its two vectors from tblContactType, so that all three
    * stay index-aligned.
    */
   private void getContactTypes() throws Exception {
      contactType.removeAllItems();
      contactTypeIDs.removeAllElements();
      contactTypeNames.removeAllElements();

      // Index 0 is the blank "no filter" entry with ID 0. The filter code tests getSelectedIndex()
      // > 0, and clearFilter selects index 0; both depend on this slot.
      contactType.addItem("");
      contactTypeIDs.addElement(new Integer(0));
      contactTypeNames.addElement("");

      int contactTypeID = 0;
      String contactTypeName = "";

      String query = " select ID," +
         "\t Name " +
         "from\t tblContactType " +
         "order by Name";

      try {
         // Rows come back ordered by name. Each trimmed name is added to the combo and to both
         // vectors in the same step, which keeps the three aligned.
         ResultSet resultSet = Params.db_statement.executeQuery(query);

         while(resultSet.next()) {
            contactTypeID     = resultSet.getInt(1);
            contactTypeName   = resultSet.getString(2);

            if (contactTypeName != null) {
               contactTypeName = contactTypeName.trim();
            }   // end if

            contactType.addItem(contactTypeName);
            contactTypeIDs.addElement(new Integer(contactTypeID));
            contactTypeNames.addElement(contactTypeName);
         }   // end while

         resultSet.close();
      }   // end try
      catch(SQLException ex) {
         // A SQLException is rewrapped as a plain Exception whose message carries the driver
         // message, the SQLState and the vendor error code, and callers show that message in a
         // dialog. The other lookups and the paging queries wrap errors the same way.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }   // end catch

      // set width of combo box
      contactType.setPreferredSize(new Dimension((int)contactType.getPreferredSize().getWidth(), 20));
      // The width follows the longest name and the height is pinned at 20 pixels. The 50-pixel
      // minimum keeps layouts from shrinking the combo below that.
      contactType.setMinimumSize(new Dimension(50, 20));
   }   // end getContactTypes


   /**
    * Same position-based reverse lookup as getContactTypeName, over the business activity vectors.
    */
   private String getCompanyBusinessActivityName(Integer companyBusinessActivityID) {
      String companyBusinessActivityName = null;
      int i = companyBusinessActivityIDs.indexOf(companyBusinessActivityID);
      companyBusinessActivityName = companyBusinessActivityNames.elementAt(i);

      return companyBusinessActivityName;
   }   // end getCompanyBusinessActivityName


   /**
    * Maps a name to its ID by position, as getContactTypeID does. A missing name also throws when
    * the result is unboxed.
    */
   private int getCompanyBusinessActivityID(String companyBusinessActivityName) {
      Integer companyBusinessActivityID = null;
      int i = companyBusinessActivityNames.indexOf(companyBusinessActivityName);

      if (i >= 0) {
         companyBusinessActivityID = companyBusinessActivityIDs.elementAt(i);
      }   // end if

      return companyBusinessActivityID;
   }   // end getCompanyBusinessActivityID


   /**
    * Refills the business activity combo and its vectors the same way getContactTypes does, blank
    * entry first.
    */
   private void getCompanyBusinessActivities() throws Exception {
      companyBusinessActivity.removeAllItems();
      companyBusinessActivityIDs.removeAllElements();
      companyBusinessActivityNames.removeAllElements();

      companyBusinessActivity.addItem("");
      companyBusinessActivityIDs.addElement(new Integer(0));
      companyBusinessActivityNames.addElement("");

      int companyBusinessActivityID = 0;
      String companyBusinessActivityName = "";

      String query = " select ID," +
         "\t Name " +
         "from\t tblCompanyBusinessActivity " +
         "order by Name";

      try {
         ResultSet resultSet = Params.db_statement.executeQuery(query);

         while(resultSet.next()) {
            companyBusinessActivityID     = resultSet.getInt(1);
            companyBusinessActivityName   = resultSet.getString(2);

            if (companyBusinessActivityName != null) {
               companyBusinessActivityName = companyBusinessActivityName.trim();
            }   // end if

            companyBusinessActivity.addItem(companyBusinessActivityName);
            companyBusinessActivityIDs.addElement(new Integer(companyBusinessActivityID));
            companyBusinessActivityNames.addElement(companyBusinessActivityName);
         }   // end while

         resultSet.close();
      }   // end try
      catch(SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }   // end catch

      // set width of combo box
      int width = (int)companyBusinessActivity.getPreferredSize().getWidth();

      // The width is raised to at least 100 pixels, so a list of short names still gives a usable
      // combo. A natural width of 60 becomes 100, while 140 stays 140.
      if (width < 100) {
         width = 100;
      }   // end if

      companyBusinessActivity.setPreferredSize(new Dimension(width, 20));
   }   // end getCompanyBusinessActivities


   /**
    * Same position-based lookups, over the product vectors.
    */
   private String getProductName(Integer productID) {
      String productName = null;
      int i = productIDs.indexOf(productID);
      productName = productNames.elementAt(i);

      return productName;
   }   // end getProductName


   private int getProductID(String productName) {
      Integer productID = null;
      int i = productNames.indexOf(productName);

      if (i >= 0) {
         productID = productIDs.elementAt(i);
      }   // end if

      return productID;
   }   // end getProductID


   /**
    * Refills the product combo and vectors: the blank entry first, then each product ordered by
    * name.
    */
   private void getProducts() throws Exception {
      product.removeAllItems();
      productIDs.removeAllElements();
      productNames.removeAllElements();

      product.addItem("");
      productIDs.addElement(new Integer(0));
      productNames.addElement("");

      int productID = 0;
      String productName = "";

      String query = " select ID," +
         "\t Name " +
         "from\t tblProduct " +
         "order by Name";

      try {
         ResultSet resultSet = Params.db_statement.executeQuery(query);

         while(resultSet.next()) {
            productID      = resultSet.getInt(1);
            productName = resultSet.getString(2);

            if (productName != null) {
               productName = productName.trim();
            }   // end if

            product.addItem(productName);
            productIDs.addElement(new Integer(productID));
            productNames.addElement(productName);
         }   // end while

         resultSet.close();
      }   // end try
      catch(SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }   // end catch

      // set width of combo box
      product.setPreferredSize(new Dimension((int)product.getPreferredSize().getWidth(), 20));
      product.setMinimumSize(new Dimension(50, 20));
   }   // end getProducts


   /**
    * Opens a ContactDetails dialog for one table row, reading the row's contact ID from the key
    * vector.
    */
   private void contactDetails(int rowID) throws Exception {

      // a negative row (no selection) falls back to the first row
      if (rowID < 0) {
         rowID = 0;
      }   // end if

      // Key column 0 of the row holds the contact ID as a Long. A row inserted by addRow holds
      // null here until contactAdded sets it, and unboxing that null throws.
      long contactID = ((Long)contactsModel.getKeyValueAt(rowID, 0)).longValue();

      try {
         // A new dialog is built on every call, owned by this panel, and it receives both the row
         // index and the contact ID.
         ContactDetails contactDetails = new ContactDetails(this);
         contactDetails.find(rowID, contactID);
      }   // end try
      catch(Exception e) {
         throw e;
      }   // end catch
   }   // end contactDetails


   /**
    * Builds the mailing list for the current filters from every matching contact, not only the
    * rows on the current page. It returns one SelectedContact per result row, each holding a
    * formatted name, an address block and a single email address.
    */
   private Vector<SelectedContact> getSelectedContacts() throws Exception {
      Vector<SelectedContact> selectedContacts = new Vector<SelectedContact>();

      long contactID = 0;
      String salutation = "";
      String forenames = "";
      String surname = "";
      String companyOrganisationName = "";
      String line1 = "";
      String line2 = "";
      String line3 = "";
      String town = "";
      String county = "";
      String postcode = "";
      String country = "";
      String businessEmailAddress = "";
      String homeEmailAddress = "";

      String contactName = "";
      String contactAddress = "";
      String contactEmailAddress = "";

      // Unlike ContactsModel's query, the address join is left open here. The lines below complete
      // it with either the business or the home address ID.
      String query = " select tblContact.ID," +
         "\t tblContact.Salutation," +
         "\t tblContact.Forenames," +
         "\t tblContact.Surname," +
         "\t tblContact.CompanyOrganisationName," +
         "        tblAddress.Line1," +
         "        tblAddress.Line2," +
         "        tblAddress.Line3," +
         "        tblAddress.Town," +
         "        tblAddress.County," +
         "        tblAddress.Postcode," +
         "        tblAddress.Country," +
         "\t tblContact.BusinessEmailAddress," +
         "\t tblContact.HomeEmailAddress " +
         "from   (tblContact left join tblContactType on " +
         "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress";

      // The radio choice decides the join condition, which in turn decides which address the town,
      // county and postcode filters test and which address ends up on letters and labels.
      if (businessContact.isSelected()) {
         query = query + " on     tblAddress.ID = tblContact.BusinessAddressID";
      }   // end if

      if (homeContact.isSelected()) {
         query = query + " on     tblAddress.ID = tblContact.HomeAddressID";
      }   // end if

      // Each filter that is set adds one condition. The first starts the clause with " where" and
      // later ones append " and", so the clause stays null when no filter is set. These conditions
      // repeat those in ContactsModel.executeQuery and must be changed together.
      String whereClause = null;

      if (! contactForenames.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.Forenames like '%" + escapeQuotes(contactForenames.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.Forenames like '%" + escapeQuotes(contactForenames.getText()) + "%'";
         }   // end else
      }   // end if

      if (! contactSurname.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.Surname like '%" + escapeQuotes(contactSurname.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.Surname like '%" + escapeQuotes(contactSurname.getText()) + "%'";
         }   // end else
      }   // end if

      // Combo filters skip index 0, the blank entry, and turn the selected name back into its ID
      // through the position lookup before putting the ID into the SQL.
      if (contactType.getSelectedIndex() > 0) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());
         }   // end else
      }   // end if

      if (! this.companyOrganisationName.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.CompanyOrganisationName like '%" + escapeQuotes(this.companyOrganisationName.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.CompanyOrganisationName like '%" + escapeQuotes(this.companyOrganisationName.getText()) + "%'";
         }   // end else
      }   // end if

      if (companyBusinessActivity.getSelectedIndex() > 0) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.CompanyBusinessActivityID = " + getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem());
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.CompanyBusinessActivityID = " + getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem());
         }   // end else
      }   // end if

      // Status compares the stored ContactStatus with the combo index itself, so the order of
      // Contact.contactStatus has to match the stored codes. Choosing index 2 adds "ContactStatus
      // = 2".
      if (status.getSelectedIndex() > 0) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.ContactStatus = " + status.getSelectedIndex();
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.ContactStatus = " + status.getSelectedIndex();
         }   // end else
      }   // end if

      if (! keywords.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.ContactKeywords like '%" + escapeQuotes(keywords.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.ContactKeywords like '%" + escapeQuotes(keywords.getText()) + "%'";
         }   // end else
      }   // end if

      if (! this.town.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblAddress.Town like '%" + escapeQuotes(this.town.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblAddress.Town like '%" + escapeQuotes(this.town.getText()) + "%'";
         }   // end else
      }   // end if

      if (! this.county.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblAddress.County like '%" + escapeQuotes(this.county.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblAddress.County like '%" + escapeQuotes(this.county.getText()) + "%'";
         }   // end else
      }   // end if

      if (! this.postcode.getText().equals("")) {

         if (whereClause == null) {
            whereClause = " where\t tblAddress.Postcode like '%" + escapeQuotes(this.postcode.getText()) + "%'";
         }   // end if
         else {
            whereClause = whereClause + " and    tblAddress.Postcode like '%" + escapeQuotes(this.postcode.getText()) + "%'";
         }   // end else
      }   // end if

      // Product and sale date filters are separate subqueries on tblContactProduct. A contact
      // matches when any of its product rows qualifies for each subquery, and the product and the
      // sale date need not come from the same product row.
      if (product.getSelectedIndex() > 0) {

         if (whereClause == null) {
            whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where ProductID = " + getProductID((String)product.getSelectedItem()) + ")";
         }   // end if
         else {
            whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where ProductID = " + getProductID((String)product.getSelectedItem()) + ")";
         }   // end else
      }   // end if

      // There are four cases, depending on which ends are filled: both give between, only from
      // gives >=, only to gives <=, and neither adds nothing. between includes both end dates.
      if (! saleDateFrom.getText().equals("")) {

         if (! saleDateTo.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate between " + saleDateFrom.getDBQueryDate() + " and " + saleDateTo.getDBQueryDate() + ")";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate between " + saleDateFrom.getDBQueryDate() + " and " + saleDateTo.getDBQueryDate() + ")";
            }   // end else
         }   // end if
         else {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate >= " + saleDateFrom.getDBQueryDate() + ")";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate >= " + saleDateFrom.getDBQueryDate() + ")";
            }   // end else
         }   // end else
      }   // end if
      else {

         if (! saleDateTo.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate <= " + saleDateTo.getDBQueryDate() + ")";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate <= " + saleDateTo.getDBQueryDate() + ")";
            }   // end else
         }   // end else
      }   // end else

      // The same four-way choice applies to the enquiry date, but it tests tblContact.EnquiryDate
      // directly rather than going through a subquery.
      if (! enquiryDateFrom.getText().equals("")) {

         if (! enquiryDateTo.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.EnquiryDate between " + enquiryDateFrom.getDBQueryDate() + " and " + enquiryDateTo.getDBQueryDate();
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.EnquiryDate between " + enquiryDateFrom.getDBQueryDate() + " and " + enquiryDateTo.getDBQueryDate();
            }   // end else
         }   // end if
         else {

            if (whereClause == null) {
               whereClause = " where\t tblContact.EnquiryDate >= " + enquiryDateFrom.getDBQueryDate();
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.EnquiryDate >= " + enquiryDateFrom.getDBQueryDate();
            }   // end else
         }   // end else
      }   // end if
      else {

         if (! enquiryDateTo.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.EnquiryDate <= " + enquiryDateTo.getDBQueryDate();
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.EnquiryDate <= " + enquiryDateTo.getDBQueryDate();
            }   // end else
         }   // end else
      }   // end else

      // The advanced search clause is added last, so it lands after the filter conditions and
      // before the order by.
      whereClause = addSearchWhereClause(whereClause);

      if (whereClause != null) {
         query = query + whereClause;
      }   // end if

      // add order by clause
      if (sortColumn == 0) {
         // The ordering follows the header choice, so letters and labels come out in the order
         // shown on screen. Columns 2 and 3 give no order by here either.
         query = query + " order by tblContactType.Name " + sortDirection;
      }   // end if

      if (sortColumn == 1) {
         query = query + " order by tblContact.Surname " + sortDirection;
      }   // end if

      try {
         // One pass over the whole result set, in which each row is trimmed and shaped into a name
         // and an address block.
         ResultSet resultSet = Params.db_statement.executeQuery(query);

         while(resultSet.next()) {
            contactID = resultSet.getLong(1);
            salutation = resultSet.getString(2);
            forenames = resultSet.getString(3);
            surname = resultSet.getString(4);
            companyOrganisationName = resultSet.getString(5);
            line1 = resultSet.getString(6);
            line2 = resultSet.getString(7);
            line3 = resultSet.getString(8);
            town = resultSet.getString(9);
            county = resultSet.getString(10);
            postcode = resultSet.getString(11);
            country = resultSet.getString(12);
            businessEmailAddress = resultSet.getString(13);
            homeEmailAddress = resultSet.getString(14);

            // contactEmailAddress is overwritten on every row, taking the business or the home
            // column to match the chosen address.
            if (businessContact.isSelected()) {
               contactEmailAddress = businessEmailAddress;
            }   // end if

            if (homeContact.isSelected()) {
               contactEmailAddress = homeEmailAddress;
            }   // end if

            if (salutation != null) {
               salutation = salutation.trim();
            }   // end if

            if (forenames != null) {
               forenames = forenames.trim();
            }   // end if

            if (surname != null) {
               surname = surname.trim();
            }   // end if

            if (companyOrganisationName != null) {
               companyOrganisationName = companyOrganisationName.trim();
            }   // end if

            // Line2 onwards get a leading newline when not empty, while line1 does not; null or
            // empty parts pass on unchanged to formatAddress. For example "1 High St" and "Flat 2"
            // become "1 High St" and "\nFlat 2".
            if (line1 != null && ! line1.equals("")) {
               line1 = line1.trim();
            }   // end if

            if (line2 != null && ! line2.equals("")) {
               line2 = ("\n" + line2.trim());
            }   // end if

            if (line3 != null && ! line3.equals("")) {
               line3 = ("\n" + line3.trim());
            }   // end if

            if (town != null && ! town.equals("")) {
               town = ("\n" + town.trim());
            }   // end if

            if (county != null && ! county.equals("")) {
               county = ("\n" + county.trim());
            }   // end if

            if (postcode != null && ! postcode.equals("")) {
               postcode = ("\n" + postcode.trim());
            }   // end if

            if (country != null && ! country.equals("")) {
               country = ("\n" + country.trim());
            }   // end if

            if (contactEmailAddress != null && ! contactEmailAddress.equals("")) {
               contactEmailAddress = contactEmailAddress.trim();
            }   // end if

            // Name and address formatting are both delegated to the Params helpers, which receive
            // the parts prepared above.
            contactName = Params.formatName(salutation, forenames, surname);
            contactAddress = Params.formatAddress(line1, line2, line3, town, county, postcode, country);

            // For business addresses the company name, when present, goes on its own line above
            // the address block. Home addresses leave it out.
            if (businessContact.isSelected() && companyOrganisationName != null && ! companyOrganisationName.equals("")) {
               contactAddress = companyOrganisationName + ("\n" + contactAddress);
            }   // end if

            // The contact ID travels with the name, address and email, so the mailing dialogs can
            // link each entry back to its contact.
            selectedContacts.addElement(new SelectedContact(contactID, contactName, contactAddress, contactEmailAddress));
         }   // end while

         resultSet.close();

         return selectedContacts;
      }   // end try
      catch(SQLException ex) {
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }   // end catch
   }   // end getSelectedContacts


   /**
    * Collects every selected contact that has a non-empty email address and passes the list to a
    * Mailshot built with the byte 0. Contacts without an address are left out.
    */
   private void emailContact() throws Exception {
      Vector<Vector<Object>> contactDetails = new Vector<Vector<Object>>();

      long contactID = 0;
      String contactName = "";
      String contactEmailAddress = "";

      Vector<SelectedContact> selectedContacts = getSelectedContacts();

      for(int i = 0; i < selectedContacts.size(); i++) {
         SelectedContact contact = selectedContacts.elementAt(i);

         contactID = contact.getContactID();
         contactName = contact.getContactName();
         contactEmailAddress = contact.getContactEmailAddress();

         if (contactEmailAddress != null && ! contactEmailAddress.equals("")) {
            // Each entry holds the contact ID, a display text with the name and email on two
            // lines, and the bare email address.
            Vector<Object> contactDetail = new Vector<Object>();
            contactDetail.addElement(contactID);
            contactDetail.addElement((contactName + "\n" + contactEmailAddress));
            contactDetail.addElement(contactEmailAddress);
            contactDetails.addElement(contactDetail);
         }   // end if
      }   // end for

      new Mailshot(this, (byte) 0, contactDetails);
   }   // end emailContact


   /**
    * Passes every selected contact, with no check on the address, to a Mailshot built with the
    * byte 1.
    */
   private void contactLetter() throws Exception {
      Vector<Vector<Object>> contactDetails = new Vector<Vector<Object>>();

      long contactID = 0;
      String contactName = "";
      String contactAddress = "";

      Vector<SelectedContact> selectedContacts = getSelectedContacts();

      for(int i = 0; i < selectedContacts.size(); i++) {
         SelectedContact contact = selectedContacts.elementAt(i);

         contactID = contact.getContactID();
         contactName = contact.getContactName();
         contactAddress = contact.getContactAddress();

         Vector<Object> contactDetail = new Vector<Object>();
         contactDetail.addElement(contactID);
         contactDetail.addElement((contactName + "\n" + contactAddress));
         // The third slot, which holds the email address in emailContact, stays empty for letters,
         // so both lists carry three elements per contact.
         contactDetail.addElement("");
         contactDetails.addElement(contactDetail);
      }   // end for

      new Mailshot(this, (byte) 1, contactDetails);
   }   // end contactLetter


   /**
    * Each label text is the name line followed by the address block, one string per contact. The
    * list is handed to AddressLabel together with this panel and the frame.
    */
   private void addressLabels() throws Exception {
      Vector<String> labelDetails = new Vector<String>();

      String contactName = "";
      String contactAddress = "";

      Vector<SelectedContact> selectedContacts = getSelectedContacts();

      for(int i = 0; i < selectedContacts.size(); i++) {
         SelectedContact contact = selectedContacts.elementAt(i);

         contactName = contact.getContactName();
         contactAddress = contact.getContactAddress();

         // add the contact name and address to the label fields vector
         labelDetails.addElement(contactName + "\n" + contactAddress);
      }   // end for

      new AddressLabel(labelDetails, this, Params.frame);
   }   // end addressLabels


   /**
    * Prepares the filter fields before a search: the postcode is upper-cased, and each date field
    * is given its own text back through setDate.
    */
   private void checkFilter() throws Exception {
      postcode.setText(postcode.getText().toUpperCase());

      try {
         // Any exception from setDate is swallowed, so a date that setDate rejects does not stop
         // the search.
         enquiryDateFrom.setDate(enquiryDateFrom.getText());
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         enquiryDateTo.setDate(enquiryDateTo.getText());
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         saleDateFrom.setDate(saleDateFrom.getText());
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         saleDateTo.setDate(saleDateTo.getText());
      }   // end try
      catch(Exception e) {
      }   // end catch
   }   // end checkFilter


   // double single quotes so typed text stays inside its SQL string literal
   private static String escapeQuotes(String text) {
      if (text == null) {
         return null;
      }   // end if

      // Doubling quotes keeps text such as O'Neil inside the LIKE literal, giving '%O''Neil%' in
      // the query.
      return text.replace("'", "''");
   }   // end escapeQuotes


   /**
    * Inserts a row for a newly added contact just below the current selection, or at the top when
    * nothing is selected. It then fills the row, selects it and scrolls to it.
    */
   public void contactAdded(Long contactID, String contactType, String contactName, String companyOrganisationName, String jobTitle, String businessAddress, String businessContactDetails, String homeAddress, String homeContactDetails) throws Exception {
      int rowId = 0;

      // getSelectedRow returns the first selected row, so with row 4 selected the new row goes in
      // at index 5.
      if (contactsTable.getSelectedRowCount() > 0) {
         rowId = contactsTable.getSelectedRow();
         ++rowId;
      }   // end if

      // addRow fires a structure change that rebuilds the columns, so widths and cell setup are
      // restored before the values are written.
      contactsModel.addRow(rowId);

      // set the cell sizes and types for the new cell
      setColumnSizes();
      setColumnCells();

      // The key must be stored here because checkDBRow and contactDetails read it. setKeyValueAt
      // fires no table event.
      contactsModel.setKeyValueAt(contactID, rowId, 0);
      contactsModel.setValueAt(contactType, rowId, 0);
      contactsModel.setValueAt((contactName + "\n" + companyOrganisationName + "\n" + jobTitle), rowId, 1);       // "Contact" field in table
      contactsModel.setValueAt(businessAddress + "\n" + businessContactDetails, rowId, 2);   // "Business" field in table
      contactsModel.setValueAt(homeAddress + "\n" + homeContactDetails, rowId, 3);           // "Home" field in table

      // The rebuild cleared the selection, so the new row is selected explicitly.
      contactsTable.addRowSelectionInterval(rowId, rowId);

      // scroll to position of new row
      scrollRowToVisible(rowId);

      save();
   }   // end contactAdded


   /**
    * Rewrites the four cells of an existing row in place. Each setValueAt fires a single-cell
    * update, so the columns are not rebuilt and no column setup is needed. The text layout matches
    * loadRecordSet, so an edited row looks the same as a fetched one.
    */
   public void contactSaved(Integer rowId, Long contactID, String contactType, String contactName, String companyOrganisationName, String jobTitle, String businessAddress, String businessContactDetails, String homeAddress, String homeContactDetails) throws Exception {
      contactsModel.setValueAt(contactType, rowId, 0);
      contactsModel.setValueAt((contactName + "\n" + companyOrganisationName + "\n" + jobTitle), rowId, 1);       // "Contact" field in table
      contactsModel.setValueAt(businessAddress + "\n" + businessContactDetails, rowId, 2);   // "Business" field in table
      contactsModel.setValueAt(homeAddress + "\n" + homeContactDetails, rowId, 3);           // "Home" field in table

      save();
   }   // end contactSaved


   /**
    * One-time setup after construction: the date and postcode formats, the three lookup lists, and
    * then the first search.
    */
   public void init() {
      postcode.setFormatStyle((byte) 0);

      // All four date fields share the display format, delimiter and database date format held in
      // Params.
      saleDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      saleDateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      enquiryDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      enquiryDateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

      // If one lookup throws, the error is shown and the loaders after it are skipped, but find
      // still runs. A combo that was never filled has selected index -1, which the > 0 tests treat
      // as no filter.
      try {
         getContactTypes();
         getCompanyBusinessActivities();
         getProducts();
      }   // end try
      catch(Exception ex) {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }   // end catch

      // The first search runs with every filter empty and no search clause, so it lists all
      // contacts, starting with the first page of 50.
      find();
   }   // end init


   /**
    * Resets every filter field and drops the advanced search clause. It does not run the search
    * again, so the table keeps its rows until find or clear is called.
    */
   public void clearFilter() {
      searchWhereClause = null;
      // Index 0 is the blank entry that the loaders add. On a combo that was never filled,
      // setSelectedIndex(0) throws IllegalArgumentException, so init must have filled the lists.
      contactType.setSelectedIndex(0);
      companyOrganisationName.setText("");
      contactForenames.setText("");
      contactSurname.setText("");
      companyBusinessActivity.setSelectedIndex(0);
      status.setSelectedIndex(0);
      keywords.setText("");
      town.setText("");
      county.setText("");
      postcode.setText("");
      product.setSelectedIndex(0);

      // setDate("") empties each date field, and any exception is ignored as in checkFilter.
      try {
         saleDateFrom.setDate("");
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         saleDateTo.setDate("");
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         enquiryDateFrom.setDate("");
      }   // end try
      catch(Exception e) {
      }   // end catch

      try {
         enquiryDateTo.setDate("");
      }   // end try
      catch(Exception e) {
      }   // end catch
   }   // end clearFilter


   /**
    * Clears the filters and the results, then hides the paging controls and disables the Excel
    * export action, leaving an empty table.
    */
   public void clear() {
      clearFilter();

      // clear the current result set
      contactsModel.clear();

      setColumnSizes();
      setColumnCells();

      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      Params.navigation.exportToExcelAction.setEnabled(false);
   }   // end clear


   /**
    * Runs a fresh search. It shows wait cursors on the frame, the panel and the header, prepares
    * the filters and loads page one, then sets the paging controls and the export action according
    * to whether any rows came back.
    */
   public void find() {
      Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      contactsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      try {
         // checkFilter must run before executeQuery, because the SQL reads the field texts and the
         // dates' database form directly.
         checkFilter();
         contactsModel.executeQuery();
      }   // end try
      catch(Exception e) {
         JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }   // end catch

      // executeQuery ends in a structure change, so the column setup is restored here, and again
      // below if the model is cleared.
      setColumnSizes();
      setColumnCells();

      // With no rows, the paging controls are hidden, export is disabled and the status bar
      // reports that nothing matched.
      if (contactsModel.getRowCount() < 1) {
         contactsModel.clear();

         // clear the current result set
         contactsModel.clear();

         setColumnSizes();
         setColumnCells();

         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
         Params.navigation.exportToExcelAction.setEnabled(false);

         Params.navigation.setStatus("No matching entries found");
      }   // end if
      else {
         // With rows, the first row is selected and the table takes focus, so keys work at once,
         // and the paging controls are shown.
         contactsTable.addRowSelectionInterval(0, 0);
         contactsTable.requestFocus();

         navigateBack.setVisible(true);
         navigateForward.setVisible(true);
         navigateLabel.setVisible(true);

         // A fresh search starts on page one, so back is disabled.
         navigateBack.setEnabled(false);

         // Forward is enabled when the look-ahead in loadRecordSet found records beyond this page.
         if (! contactsModel.getEndOfRecords()) {
            navigateForward.setEnabled(true);
         }   // end if

         Params.navigation.exportToExcelAction.setEnabled(true);
      }   // end else

      Params.frame.setCursor(Cursor.getDefaultCursor());
      setCursor(Cursor.getDefaultCursor());
      contactsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
   }   // end find


   /**
    * Opens the advanced search. It is built once and reused, so it keeps its last criteria.
    */
   private void advancedFind() {
      if (contactSearchDetails == null) {
         contactSearchDetails = new ContactSearchDetails(this);
      }   // end if

      contactSearchDetails.show();
   }   // end advancedFind


   /**
    * Callback of ContactSearchDetails. Its where clause narrows the list, the mailshots and the
    * labels until the filter is cleared.
    */
   public void contactSearch(String whereClause) {
      searchWhereClause = whereClause;
      find();
   }   // end contactSearch


   /**
    * ANDs the advanced search into a filter clause. The search clause starts with its own
    * " where", which becomes " and" behind a filter.
    */
   private String addSearchWhereClause(String whereClause) {
      if (searchWhereClause == null) {
         return whereClause;
      }   // end if

      if (whereClause == null) {
         return searchWhereClause;
      }   // end if

      // Example: the filter " where\t tblContact.Surname like '%Smith%'" and the search clause "
      // where X = 1" combine into the filter followed by " and X = 1". replaceFirst changes only
      // the first occurrence, and its pattern is a regex, though " where" contains no special
      // characters.
      return whereClause + searchWhereClause.replaceFirst(" where", " and");
   }   // end addSearchWhereClause


   /**
    * Stops any cell edit in progress, then opens a ContactDetails dialog for a new contact.
    */
   public void add() {
      // The two instanceof checks cover both editor kinds. The columns of this table are given
      // MultiLineCellEditor instances in setColumnCells.
      if (contactsTable.isEditing()) {

         // handle standard editor
         if (contactsTable.getCellEditor() instanceof DefaultCellEditor) {
            ((DefaultCellEditor)contactsTable.getCellEditor()).stopCellEditing();
         }   // end if

         // check if a MultiLineCellEditor cell editor is being edited
         if (contactsTable.getCellEditor() instanceof MultiLineCellEditor)  {
            ((MultiLineCellEditor)contactsTable.getCellEditor()).stopCellEditing();
         }   // end if
      }   // end if

      ContactDetails contactDetails = new ContactDetails(this);
      contactDetails.add();
   }   // end add


   public void save() throws Exception {
   }   // end save


   /**
    * Deletes every selected row. Rows still in the database are removed through
    * Contact.deleteContact, while rows not stored there are only removed from the table. Throws
    * "No Row Selected" when nothing is selected.
    */
   public void delete() throws Exception {
      if (contactsTable.isEditing()) {

         // handle standard editor
         if (contactsTable.getCellEditor() instanceof DefaultCellEditor) {
            ((DefaultCellEditor)contactsTable.getCellEditor()).stopCellEditing();
         }   // end if

         // check if a MultiLineCellEditor cell editor is being edited
         if (contactsTable.getCellEditor() instanceof MultiLineCellEditor)  {
            ((MultiLineCellEditor)contactsTable.getCellEditor()).stopCellEditing();
         }   // end if
      }   // end if

      int rowId = 0;

      if (contactsTable.getSelectedRowCount() > 0) {
         rowId = contactsTable.getSelectedRow();
         // The selected indexes are copied before the loop because each delete changes the
         // selection. The loop's starting count is also read only once.
         int [] selectRows = contactsTable.getSelectedRows();

         // deleting multiple rows
         for(int i = contactsTable.getSelectedRowCount() - 1; i >= 0; i--) {
            // Working from the last selected index to the first keeps the lower indexes valid.
            // With rows 2 and 5 selected, row 5 is removed first and then row 2.
            rowId = selectRows[i];

            try {
               contactsModel.deleteRow(rowId);
            }   // end try
            catch(Exception e) {
               throw e;
            }   // end catch

            // After each delete the selection moves to the row above, or to the new row 0 when row
            // 0 was removed. Nothing is selected once the table is empty.
            if (contactsModel.getRowCount() > 0) {
               contactsTable.clearSelection();

               // if the first row was selected then select new 1st row, else select previous row
               if (rowId == 0) {
                  contactsTable.addRowSelectionInterval(0, 0);
               }   // end if
               else {
                  contactsTable.addRowSelectionInterval(rowId - 1, rowId - 1);
               }   // end else
            }   // end if
         }   // end for
      }   // end if
      else {
         throw new Exception("No Row Selected");
      }   // end else
   }   // end delete


   public boolean modified() {
      return false;
   }   // end modified


   /**
    * Returns keyboard focus to this panel when a dialog closes.
    */
   public void dialogClosed() {
      requestFocus();
   }   // end dialogClosed


   public void refreshRows() throws Exception {
   }   // end refreshRows


   /**
    * Passes the raw filter values, the address choice and the sort to ExportContactsToExcel, which
    * writes a file. A non-null file is opened with the desktop's associated program through JDIC's
    * Desktop.open.
    */
   public void exportToExcel() {
      try {
         File exportFile = new ExportContactsToExcel(businessContact.isSelected(), homeContact.isSelected(), contactForenames.getText(), contactSurname.getText(), getContactTypeID((String)contactType.getSelectedItem()), companyOrganisationName.getText(), getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem()), status.getSelectedIndex(), keywords.getText(), town.getText(), county.getText(), postcode.getText(), getProductID((String)product.getSelectedItem()), saleDateFrom, saleDateTo, enquiryDateFrom, enquiryDateTo, sortColumn, sortDirection).writeToFile();

         if (exportFile != null) {
            Desktop.open(exportFile);
         }   // end if
      }   // end try
      catch(Exception ex) {
         JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }   // end catch
   }   // end exportToExcel


   /**
    * Table model that holds one page of contacts. rows carries the four display strings of each
    * row and keys the matching contact ID, kept index-aligned, while the paging fields record
    * where the page sits within the full result.
    */
   class ContactsModel extends AbstractTableModel {
      String query;
      String countQuery;
      ResultSet resultSet;
      /**
       * Header names for the four model columns, indexed the same way as sortColumn and
       * setColumnSizes.
       */
      String[] columnNames = {"Type", "Contact", "Business", "Home"};
      /**
       * Parallel to rows: keys.elementAt(i) holds a one-element vector with row i's contact ID as
       * a Long.
       */
      Vector<Vector<Object>> rows  = new Vector<Vector<Object>>();
      Vector<Vector<Object>> keys  = new Vector<Vector<Object>>();
      /**
       * Paging state. firstRecordSetRow and lastRecordSetRow are the 1-based positions of the
       * page's first and last records in the full result, numCurrentSetRows is the page's row
       * count, and numRecords is the total from countQuery. For the second page of 120 records
       * these are 51, 100, 50 and 120.
       */
      boolean endOfRecords = false;
      int firstRecordSetRow = 1;
      int lastRecordSetRow = 0;
      int numRecords = 0;
      int numCurrentSetRows = 0;
      /**
       * Page size: each page holds at most 50 rows.
       */
      int numRecordSetRows = 50;

      public ContactsModel() {
      }   // end ContactsModel


      /**
       * Builds the paged query and its count query from the filter fields, counts the matches,
       * resets paging to the start and loads page one. Its conditions repeat those in
       * getSelectedContacts and must stay in step with them.
       */
      public void executeQuery() throws Exception {
         // This query always joins the business address, so town, county and postcode match
         // business addresses only. Home addresses are looked up row by row in loadRecordSet.
         query = " select tblContact.ID," +
            "\t     tblContactType.Name," +
            "\t     tblContact.Salutation," +
            "\t     tblContact.Forenames," +
            "\t     tblContact.Surname," +
            "\t     tblContact.CompanyOrganisationName," +
            "\t     tblContact.JobTitle," +
            "\t     tblContact.Department," +
            "        tblAddress.Line1," +
            "        tblAddress.Line2," +
            "        tblAddress.Line3," +
            "        tblAddress.Town," +
            "        tblAddress.County," +
            "        tblAddress.Postcode," +
            "        tblAddress.Country," +
            "\t     tblContact.BusinessPhoneNumber," +
            "\t     tblContact.BusinessPhoneNumber2," +
            "\t     tblContact.BusinessFaxNumber," +
            "\t     tblContact.BusinessEmailAddress," +
            "\t     tblContact.BusinessEmailAddress2," +
            "\t     tblContact.HomePhoneNumber," +
            "\t     tblContact.MobileNumber," +
            "\t     tblContact.HomeEmailAddress," +
            "\t     tblContact.HomeAddressID " +
            "from   (tblContact left join tblContactType on " +
            "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress on " +
            "    tblAddress.ID = tblContact.BusinessAddressID";

         // Uses the same joins and conditions as query but has no order by, so its total matches
         // the rows the paged query can return.
         countQuery = " select count(*) " +
            "from   (tblContact left join tblContactType on " +
            "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress on " +
            "    tblAddress.ID = tblContact.BusinessAddressID";

         String whereClause = null;

         if (! contactForenames.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.Forenames like '%" + escapeQuotes(contactForenames.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.Forenames like '%" + escapeQuotes(contactForenames.getText()) + "%'";
            }   // end else
         }   // end if

         if (! contactSurname.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.Surname like '%" + escapeQuotes(contactSurname.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.Surname like '%" + escapeQuotes(contactSurname.getText()) + "%'";
            }   // end else
         }   // end if

         if (contactType.getSelectedIndex() > 0) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());
            }   // end else
         }   // end if

         if (! companyOrganisationName.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.CompanyOrganisationName like '%" + escapeQuotes(companyOrganisationName.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.CompanyOrganisationName like '%" + escapeQuotes(companyOrganisationName.getText()) + "%'";
            }   // end else
         }   // end if

         if (companyBusinessActivity.getSelectedIndex() > 0) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.CompanyBusinessActivityID = " + getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem());
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.CompanyBusinessActivityID = " + getCompanyBusinessActivityID((String)companyBusinessActivity.getSelectedItem());
            }   // end else
         }   // end if

         if (status.getSelectedIndex() > 0) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ContactStatus = " + status.getSelectedIndex();
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ContactStatus = " + status.getSelectedIndex();
            }   // end else
         }   // end if

         if (! keywords.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ContactKeywords like '%" + escapeQuotes(keywords.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ContactKeywords like '%" + escapeQuotes(keywords.getText()) + "%'";
            }   // end else
         }   // end if

         if (! town.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblAddress.Town like '%" + escapeQuotes(town.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblAddress.Town like '%" + escapeQuotes(town.getText()) + "%'";
            }   // end else
         }   // end if

         if (! county.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblAddress.County like '%" + escapeQuotes(county.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblAddress.County like '%" + escapeQuotes(county.getText()) + "%'";
            }   // end else
         }   // end if

         if (! postcode.getText().equals("")) {

            if (whereClause == null) {
               whereClause = " where\t tblAddress.Postcode like '%" + escapeQuotes(postcode.getText()) + "%'";
            }   // end if
            else {
               whereClause = whereClause + " and    tblAddress.Postcode like '%" + escapeQuotes(postcode.getText()) + "%'";
            }   // end else
         }   // end if

         if (product.getSelectedIndex() > 0) {

            if (whereClause == null) {
               whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where ProductID = " + getProductID((String)product.getSelectedItem()) + ")";
            }   // end if
            else {
               whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where ProductID = " + getProductID((String)product.getSelectedItem()) + ")";
            }   // end else
         }   // end if

         if (! saleDateFrom.getText().equals("")) {

            if (! saleDateTo.getText().equals("")) {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate between " + saleDateFrom.getDBQueryDate() + " and " + saleDateTo.getDBQueryDate() + ")";
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate between " + saleDateFrom.getDBQueryDate() + " and " + saleDateTo.getDBQueryDate() + ")";
               }   // end else
            }   // end if
            else {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate >= " + saleDateFrom.getDBQueryDate() + ")";
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate >= " + saleDateFrom.getDBQueryDate() + ")";
               }   // end else
            }   // end else
         }   // end if
         else {

            if (! saleDateTo.getText().equals("")) {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.ID in (select ContactID from tblContactProduct where SaleDate <= " + saleDateTo.getDBQueryDate() + ")";
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.ID in (select ContactID from tblContactProduct where SaleDate <= " + saleDateTo.getDBQueryDate() + ")";
               }   // end else
            }   // end else
         }   // end else

         if (! enquiryDateFrom.getText().equals("")) {

            if (! enquiryDateTo.getText().equals("")) {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.EnquiryDate between " + enquiryDateFrom.getDBQueryDate() + " and " + enquiryDateTo.getDBQueryDate();
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.EnquiryDate between " + enquiryDateFrom.getDBQueryDate() + " and " + enquiryDateTo.getDBQueryDate();
               }   // end else
            }   // end if
            else {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.EnquiryDate >= " + enquiryDateFrom.getDBQueryDate();
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.EnquiryDate >= " + enquiryDateFrom.getDBQueryDate();
               }   // end else
            }   // end else
         }   // end if
         else {

            if (! enquiryDateTo.getText().equals("")) {

               if (whereClause == null) {
                  whereClause = " where\t tblContact.EnquiryDate <= " + enquiryDateTo.getDBQueryDate();
               }   // end if
               else {
                  whereClause = whereClause + " and    tblContact.EnquiryDate <= " + enquiryDateTo.getDBQueryDate();
               }   // end else
            }   // end else
         }   // end else

         whereClause = addSearchWhereClause(whereClause);

         if (whereClause != null) {
            query      = query + whereClause;
            // Both queries get the identical where clause, which keeps the count consistent with
            // the pages.
            countQuery = countQuery + whereClause;
         }   // end if

         // add order by clause
         if (sortColumn == 0) {
            // An order by is added only for columns 0 and 1, as in getSelectedContacts.
            query = query + " order by tblContactType.Name " + sortDirection;
         }   // end if

         if (sortColumn == 1) {
            query = query + " order by tblContact.Surname " + sortDirection;
         }   // end if

         // A failed count is shown in a dialog and paging still goes on. numRecords then keeps its
         // previous value, which is what the page label shows.
         try {
            getNumRecords();
         }   // end try
         catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
         }   // end catch

         // Resets paging to the start. With lastRecordSetRow at 0, nextRecordSet skips nothing and
         // loads records 1 to 50.
         firstRecordSetRow = 1;
         lastRecordSetRow = 0;
         endOfRecords = false;

         try {
            nextRecordSet();
         }   // end try
         catch(Exception e) {
            throw e;
         }   // end catch
      }   // end executeQuery


      /**
       * Reads the single count(*) value into numRecords. If the query returns no row, the old
       * value stays.
       */
      public void getNumRecords() throws Exception {

         try {
            resultSet = Params.db_statement.executeQuery(countQuery);

            if(resultSet.next()) {
               numRecords = resultSet.getInt(1);
            }   // end if

            resultSet.close();
         }   // end try
         catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }   // end catch
      }   // end getNumRecords


      /**
       * Loads the page after the current one. It runs query again and steps past the records
       * already shown, because the result set is read again from the start each time rather than
       * kept open between pages.
       */
      public void nextRecordSet() throws Exception {
         if (endOfRecords) {
            return;
         }   // end if

         // Params.navigation.saveModifications can stop the paging. When it returns false the
         // current page stays as it is.
         if (! Params.navigation.saveModifications()) {
            return;
         }   // end if

         // Fresh vectors replace the current page before the new one is read.
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();

         try {
            resultSet = Params.db_statement.executeQuery(query);
         }   // end try
         catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }   // end catch

         // Skips exactly lastRecordSetRow records. After page one lastRecordSetRow is 50, so the
         // loop calls next() 50 times and leaves firstRecordSetRow at 51, the first record of the
         // new page.
         if (lastRecordSetRow > 0) {

            // step passed all records in the last result set
            firstRecordSetRow = 1;
            while(firstRecordSetRow <= lastRecordSetRow) {
               resultSet.next();
               ++firstRecordSetRow;
            }   // end while
         }   // end if

         try {
            loadRecordSet();
         }   // end try
         catch(Exception e) {
            throw e;
         }   // end catch

         resultSet.close();
      }   // end nextRecordSet


      /**
       * Loads the page before the current one by running the query again, skipping to the start of
       * the earlier page and reading from there. On page one it returns at once.
       */
      public void previousRecordSet() throws Exception {
         if (firstRecordSetRow == 1) {
            return;
         }   // end if

         if (! Params.navigation.saveModifications()) {
            return;
         }   // end if

         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();

         try {
            resultSet = Params.db_statement.executeQuery(query);
         }   // end try
         catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }   // end catch

         // A page reached by going back always has the current page after it, so endOfRecords is
         // cleared.
         if (firstRecordSetRow > 1) {
            endOfRecords = false;

            firstRecordSetRow = 1;
            // The skip count is the end of the current page minus its own rows and one full page.
            // When showing 101 to 120 it is 120 - (20 + 50) = 50, so 50 records are skipped,
            // firstRecordSetRow ends at 51, and records 51 to 100 are loaded. lastRecordSetRow is
            // set to that skip count, and loadRecordSet adds one for each row read.
            while(firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
               resultSet.next();
               ++firstRecordSetRow;
            }   // end while

            // previous record set
            lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            if (lastRecordSetRow < 0) // the page before was cut short by a delete
                lastRecordSetRow = 0;
         }   // end if

         try {
            loadRecordSet();
         }   // end try
         catch(Exception e) {
            throw e;
         }   // end catch

         resultSet.close();
      }   // end previousRecordSet


      /**
       * Reads up to 50 rows from the open result set and turns each into four display strings plus
       * its ID. It then sets endOfRecords, tells the table about the change and updates the page
       * label.
       */
      private void loadRecordSet() throws Exception {
         long ID = 0;
         String contactType = "";
         String salutation = "";
         String forenames = "";
         String surname = "";
         String companyOrganisationName = "";
         String jobTitle = "";
         String department = "";
         String businessAddressLine1 = "";
         String businessAddressLine2 = "";
         String businessAddressLine3 = "";
         String businessAddressTown = "";
         String businessAddressCounty = "";
         String businessAddressPostcode = "";
         String businessAddressCountry = "";
         String businessPhoneNumber1 = "";
         String businessPhoneNumber2 = "";
         String businessFaxNumber = "";
         String businessEmailAddress1 = "";
         String businessEmailAddress2 = "";
         String businessPhoneNumber = "";
         String businessEmailAddress = "";
         String homePhoneNumber = "";
         String mobileNumber = "";
         String homeEmailAddress = "";
         String homeAddressLine1 = "";
         String homeAddressLine2 = "";
         String homeAddressLine3 = "";
         String homeAddressTown = "";
         String homeAddressCounty = "";
         String homeAddressPostcode = "";
         String homeAddressCountry = "";
         long homeAddressID = 0;
         String businessAddress = "";
         String businessContactDetails = "";
         String homeAddress = "";
         String homeContactDetails = "";
         String contactName = "";
         // Reset for each page. lastRecordSetRow is not reset here, because the callers have
         // already set it to the number of records skipped.
         numCurrentSetRows = 0;

         for(int row = 0; row < numRecordSetRows; row++) {

            // A short read marks the end of the data. A full page is followed by one more read
            // below, so a page that ends exactly on the last record also sets endOfRecords.
            if (!resultSet.next()) {
               endOfRecords = true;
               break;
            }   // end if

            // Column positions follow the select list in executeQuery: 1 is the contact ID and 24
            // the home address ID.
            ID = resultSet.getLong(1);
            contactType = resultSet.getString(2);
            salutation = resultSet.getString(3);
            forenames = resultSet.getString(4);
            surname = resultSet.getString(5);
            companyOrganisationName = resultSet.getString(6);
            jobTitle = resultSet.getString(7);
            department = resultSet.getString(8);
            businessAddressLine1 = resultSet.getString(9);
            businessAddressLine2 = resultSet.getString(10);
            businessAddressLine3 = resultSet.getString(11);
            businessAddressTown = resultSet.getString(12);
            businessAddressCounty = resultSet.getString(13);
            businessAddressPostcode = resultSet.getString(14);
            businessAddressCountry = resultSet.getString(15);
            businessPhoneNumber1 = resultSet.getString(16);
            businessPhoneNumber2 = resultSet.getString(17);
            businessFaxNumber = resultSet.getString(18);
            businessEmailAddress1 = resultSet.getString(19);
            businessEmailAddress2 = resultSet.getString(20);
            homePhoneNumber = resultSet.getString(21);
            mobileNumber = resultSet.getString(22);
            homeEmailAddress = resultSet.getString(23);
            homeAddressID = resultSet.getLong(24);

            if (contactType != null) {
               contactType = contactType.trim();
            }   // end if

            if (salutation != null) {
               salutation = salutation.trim();
            }   // end if

            if (forenames != null) {
               forenames = forenames.trim();
            }   // end if

            if (surname != null) {
               surname = surname.trim();
            }   // end if

            // Company and job title become empty strings rather than null, so the Contact cell,
            // joined with "\n", shows blank lines instead of the text "null".
            if (companyOrganisationName != null) {
               companyOrganisationName = companyOrganisationName.trim();
            }   // end if
            else {
               companyOrganisationName = "";
            }   // end else

            if (jobTitle != null) {
               jobTitle = jobTitle.trim();
            }   // end if
            else {
               jobTitle = "";
            }   // end else

            if (department != null) {
               department = department.trim();
            }   // end if

            if (businessAddressLine1 != null && ! businessAddressLine1.equals("")) {
               businessAddressLine1 = businessAddressLine1.trim();
            }   // end if

            if (businessAddressLine2 != null && ! businessAddressLine2.equals("")) {
               businessAddressLine2 = businessAddressLine2.trim();
            }   // end if

            if (businessAddressLine3 != null && ! businessAddressLine3.equals("")) {
               businessAddressLine3 = businessAddressLine3.trim();
            }   // end if

            if (businessAddressTown != null && ! businessAddressTown.equals("")) {
               businessAddressTown = businessAddressTown.trim();
            }   // end if

            if (businessAddressCounty != null && ! businessAddressCounty.equals("")) {
               businessAddressCounty = businessAddressCounty.trim();
            }   // end if

            if (businessAddressPostcode != null && ! businessAddressPostcode.equals("")) {
               businessAddressPostcode = businessAddressPostcode.trim();
            }   // end if

            if (businessAddressCountry != null && ! businessAddressCountry.equals("")) {
               businessAddressCountry = businessAddressCountry.trim();
            }   // end if

            if (businessPhoneNumber1 != null) {
               businessPhoneNumber1 = businessPhoneNumber1.trim();
            }   // end if

            if (businessPhoneNumber2 != null) {
               businessPhoneNumber2 = businessPhoneNumber2.trim();
            }   // end if

            if (businessFaxNumber != null) {
               businessFaxNumber = businessFaxNumber.trim();
            }   // end if

            if (businessEmailAddress1 != null) {
               businessEmailAddress1 = businessEmailAddress1.trim();
            }   // end if

            if (businessEmailAddress2 != null) {
               businessEmailAddress2 = businessEmailAddress2.trim();
            }   // end if

            if (homePhoneNumber != null) {
               homePhoneNumber = homePhoneNumber.trim();
            }   // end if

            if (mobileNumber != null) {
               mobileNumber = mobileNumber.trim();
            }   // end if

            if (homeEmailAddress != null) {
               homeEmailAddress = homeEmailAddress.trim();
            }   // end if

            contactName = Params.formatName(salutation, forenames, surname);

            // process the business phone numbers, fax numbers and email addresses
            businessAddress = Params.formatAddress(businessAddressLine1, businessAddressLine2, businessAddressLine3, businessAddressTown, businessAddressCounty, businessAddressPostcode, businessAddressCountry);

            // Up to two phone numbers are joined with " / ", so "0123" and "0456" give "0123 /
            // 0456", and a second number on its own stands alone. Business emails follow the same
            // rule.
            businessPhoneNumber = "";

            if (businessPhoneNumber1 != null && ! businessPhoneNumber1.equals("")) {
               businessPhoneNumber = (businessPhoneNumber + businessPhoneNumber1);

               if (businessPhoneNumber2 != null && ! businessPhoneNumber2.equals("")) {
                  businessPhoneNumber = (businessPhoneNumber + " / " + businessPhoneNumber2);
               }   // end if
            }   // end if
            else {

               if (businessPhoneNumber2 != null && ! businessPhoneNumber2.equals("")) {
                  businessPhoneNumber = (businessPhoneNumber + businessPhoneNumber2);
               }   // end if
            }   // end else

            businessEmailAddress = "";

            if (businessEmailAddress1 != null && ! businessEmailAddress1.equals("")) {
               businessEmailAddress = (businessEmailAddress + businessEmailAddress1);

               if (businessEmailAddress2 != null && ! businessEmailAddress2.equals("")) {
                  businessEmailAddress = (businessEmailAddress + " / " + businessEmailAddress2);
               }   // end if
            }   // end if
            else {

               if (businessEmailAddress2 != null && ! businessEmailAddress2.equals("")) {
                  businessEmailAddress = (businessEmailAddress + businessEmailAddress2);
               }   // end if
            }   // end else

            // Each contact line is added only when its value is non-empty, with a newline before
            // every line except the first. A phone and a fax give "Phone: 0123\nFax:     0456".
            businessContactDetails = "";

            if (businessPhoneNumber != null && ! businessPhoneNumber.equals("")) {

               if (! businessContactDetails.equals("")) {
                  businessContactDetails = (businessContactDetails + "\n");
               }   // end if

               businessContactDetails = (businessContactDetails + "Phone: " + businessPhoneNumber);
            }   // end if

            if (businessFaxNumber != null && ! businessFaxNumber.equals("")) {

               if (! businessContactDetails.equals("")) {
                  businessContactDetails = (businessContactDetails + "\n");
               }   // end if

               businessContactDetails = (businessContactDetails + "Fax:     " + businessFaxNumber);
            }   // end if

            if (businessEmailAddress != null && ! businessEmailAddress.equals("")) {

               if (! businessContactDetails.equals("")) {
                  businessContactDetails = (businessContactDetails + "\n");
               }   // end if

               businessContactDetails = (businessContactDetails + "Email:   " + businessEmailAddress);
            }   // end if

            // process the home phone numbers and email address and get the home address from the address ID
            homeAddress = "";
            homeContactDetails = "";

            // The home phone, mobile and email build homeContactDetails in the same way.
            if (homePhoneNumber != null && ! homePhoneNumber.equals("")) {

               if (! homeContactDetails.equals("")) {
                  homeContactDetails = (homeContactDetails + "\n");
               }   // end if

               homeContactDetails = (homeContactDetails + "Phone: " + homePhoneNumber);
            }   // end if

            if (mobileNumber != null && ! mobileNumber.equals("")) {

               if (! homeContactDetails.equals("")) {
                  homeContactDetails = (homeContactDetails + "\n");
               }   // end if

               homeContactDetails = (homeContactDetails + "Mobile: " + mobileNumber);
            }   // end if

            if (homeEmailAddress != null && ! homeEmailAddress.equals("")) {

               if (! homeContactDetails.equals("")) {
                  homeContactDetails = (homeContactDetails + "\n");
               }   // end if

               homeContactDetails = (homeContactDetails + "Email:   " + homeEmailAddress);
            }   // end if

            // The home address comes from a separate lookup for each row by HomeAddressID, because
            // the main query joins the business address. getLong returns 0 for a null ID, so a
            // contact without a home address queries ID 0.
            String query2 = " select Line1," +
               "        Line2," +
               "        Line3," +
               "        Town," +
               "        County," +
               "        Postcode," +
               "        Country " +
               "from   tblAddress " +
               "where  ID = " + homeAddressID;

            // A second statement is used because JDBC closes a Statement's open result set when
            // that Statement runs another query, and the loop is still reading the result set from
            // db_statement.
            ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);

            // When no address row matches, homeAddress stays "", and the Home cell shows only the
            // contact lines.
            if (resultSet2.next()) {
               homeAddressLine1 = resultSet2.getString(1);
               homeAddressLine2 = resultSet2.getString(2);
               homeAddressLine3 = resultSet2.getString(3);
               homeAddressTown = resultSet2.getString(4);
               homeAddressCounty = resultSet2.getString(5);
               homeAddressPostcode = resultSet2.getString(6);
               homeAddressCountry = resultSet2.getString(7);

               if (homeAddressLine1 != null && ! homeAddressLine1.equals("")) {
                  homeAddressLine1 = homeAddressLine1.trim();
               }   // end if

               if (homeAddressLine2 != null && ! homeAddressLine2.equals("")) {
                  homeAddressLine2 = homeAddressLine2.trim();
               }   // end if

               if (homeAddressLine3 != null && ! homeAddressLine3.equals("")) {
                  homeAddressLine3 = homeAddressLine3.trim();
               }   // end if

               if (homeAddressTown != null && ! homeAddressTown.equals("")) {
                  homeAddressTown = homeAddressTown.trim();
               }   // end if

               if (homeAddressCounty != null && ! homeAddressCounty.equals("")) {
                  homeAddressCounty = homeAddressCounty.trim();
               }   // end if

               if (homeAddressPostcode != null && ! homeAddressPostcode.equals("")) {
                  homeAddressPostcode = homeAddressPostcode.trim();
               }   // end if

               if (homeAddressCountry != null && ! homeAddressCountry.equals("")) {
                  homeAddressCountry = homeAddressCountry.trim();
               }   // end if

               homeAddress = Params.formatAddress(homeAddressLine1, homeAddressLine2, homeAddressLine3, homeAddressTown, homeAddressCounty, homeAddressPostcode, homeAddressCountry);
            }   // end if

            resultSet2.close();

            // The cell texts use the same layouts as contactAdded and contactSaved. Contact is the
            // name, company and job title on three lines; Business and Home are the address
            // followed by the contact lines.
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(contactType);
            newRow.addElement(contactName + "\n" + companyOrganisationName + "\n" + jobTitle);
            newRow.addElement(businessAddress + "\n" + businessContactDetails);
            newRow.addElement(homeAddress + "\n" + homeContactDetails);
            rows.addElement(newRow);

            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(new Long(ID));
            keys.addElement(newKey);

            // lastRecordSetRow grows by one for each row read, so after loading it is the 1-based
            // position of the page's last record.
            ++numCurrentSetRows;
            ++lastRecordSetRow;
         }   // end for

         // After a full page, one extra next() looks ahead, and if no record follows this page is
         // the last. With exactly 100 records, page two reads 50 rows, the look-ahead fails, and
         // forward is disabled.
         if (! endOfRecords && ! resultSet.next()) {
            endOfRecords = true;
         }   // end if

         try {
            // A null event tells JTable that everything changed, including its structure, so it
            // rebuilds the columns and clears the selection; callers restore both afterwards.
            // Exceptions thrown during the notification are ignored.
            fireTableChanged(null);
         }   // end try
         catch(Exception e) {
         }   // end catch

         // Example label: "Records 51 to 100 [of 120]". The total comes from getNumRecordSetRows,
         // which returns numRecords.
         navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
      }   // end loadRecordSet


      /**
       * Empties the page but leaves the paging counters as they are.
       */
      public void clear() {
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();

         try {
            fireTableChanged(null);
         }   // end try
         catch(Exception e) {
         }   // end catch
      }   // end clear


      /**
       * Inserts a row of four nulls and a null key at rowId, shifting later rows down. The null
       * key makes checkDBRow report the row as not stored.
       */
      public void addRow(int rowId) {
         Vector<Object> newRow = new Vector<Object>();
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         newRow.addElement(null);
         rows.insertElementAt(newRow, rowId);

         Vector<Object> newKey = new Vector<Object>();
         newKey.addElement(null);
         keys.insertElementAt(newKey, rowId);

         try {
            fireTableChanged(null);
         }   // end try
         catch(Exception e) {
         }   // end catch
      }   // end addRow


      /**
       * Removes the row from the table whether or not it is in the database. Only a row whose ID
       * still exists in tblContact is deleted there and taken off the page counters.
       */
      public void deleteRow(int rowId) throws Exception {

         try {
            // check if the row is a database record
            if (checkDBRow(rowId)) {
               long ID =((Long)getKeyValueAt(rowId , 0)).longValue();

               try {
                  Contact.deleteContact(ID);
               }   // end try
               catch(Exception ex) {
                  throw ex;
               }   // end catch
               // Shrinking the counters keeps forward paging from passing over a record. After one
               // row is deleted from page 1 to 50, lastRecordSetRow becomes 49, and forward skips
               // 49 rows because the database now holds one fewer record before the next page.
               --lastRecordSetRow;
               --numCurrentSetRows;
            }   // end if
         }   // end try
         catch(Exception e) {
            throw e;
         }   // end catch

         // rows and keys are removed at the same index to keep them aligned. The rows-deleted
         // event does not rebuild the columns.
         rows.removeElementAt(rowId);
         keys.removeElementAt(rowId);
         fireTableRowsDeleted(rowId, rowId);
      }   // end deleteRow


      /**
       * Returns true only when the row has a key and a tblContact row with that ID exists. A
       * locally inserted row with no key, or one already removed from the database, gives false.
       */
      private boolean checkDBRow(int rowId) throws Exception {
         boolean DBrecord = false;

         if (getKeyValueAt(rowId , 0) != null) {
            long ID =((Long)getKeyValueAt(rowId , 0)).longValue();

            try {
               String query = " select 0 " +
                  "from   tblContact " +
                  "where  ID = " + ID;

               resultSet = Params.db_statement.executeQuery(query);

               if (resultSet.next()) {
                  DBrecord = true;
               }   // end if

               resultSet.close();
            }   // end try
            catch(SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }   // end catch
         }   // end if

         return DBrecord;
      }   // end checkDBRow


      public int getFirstRecordSetRow() {
         return firstRecordSetRow;
      }   // end getFirstRecordSetRow


      public int getLastRecordSetRow() {
         return lastRecordSetRow;
      }   // end getLastRecordSetRow


      public int getNumCurrentSetRows() {
         return numCurrentSetRows;
      }   // end getNumCurrentSetRows


      /**
       * Returns numRecords, the total number of matching records, which the page label shows after
       * "of".
       */
      public int getNumRecordSetRows() {
         return numRecords;
      }   // end getNumRecordSetRows


      public boolean getEndOfRecords() {
         return endOfRecords;
      }   // end getEndOfRecords


      public int getColumnCount() {
         return columnNames.length;
      }   // end getColumnCount


      public int getRowCount() {
         return rows.size();
      }   // end getRowCount


      public String getColumnName(int column) {
         if (columnNames[column] != null) {
            return columnNames[column];
         }   // end if
         else {
            return "";
         }   // end else
      }   // end getColumnName


      /**
       * All four columns hold String, and any other index gives Object.
       */
      public Class getColumnClass(int column) {
         if (column == 0) {
            return String.class;
         }   // end if

         if (column == 1) {
            return String.class;
         }   // end if

         if (column == 2) {
            return String.class;
         }   // end if

         if (column == 3) {
            return String.class;
         }   // end if

         return Object.class;
      }   // end getColumnClass


      /**
       * Every cell reports itself editable, so a click starts the column's MultiLineCellEditor.
       * The listeners that setColumnCells attached to that editor still open contact details on
       * double-click or Enter.
       */
      public boolean isCellEditable(int row, int column) {
         return true;
      }   // end isCellEditable


      /**
       * keys holds the contact IDs. The table view never reads them, only the display strings that
       * getValueAt returns from rows.
       */
      public Object getKeyValueAt(int aRow, int aColumn) {
         Vector<Object> key = keys.elementAt(aRow);
         return key.elementAt(aColumn);
      }   // end getKeyValueAt


      public Object getValueAt(int aRow, int aColumn){
         Vector<Object> row = rows.elementAt(aRow);
         return row.elementAt(aColumn);
      }   // end getValueAt


      /**
       * Fires no table event, since the key is never displayed.
       */
      public void setKeyValueAt(Object value, int row, int column) {
         Vector<Object> keyRow = keys.elementAt(row);
         keyRow.setElementAt(value, column);
      }   // end setKeyValueAt


      /**
       * Fires a single-cell update, which repaints that cell without rebuilding the columns,
       * unlike fireTableChanged(null).
       */
      public void setValueAt(Object value, int row, int column) {
         Vector<Object> dataRow = rows.elementAt(row);
         dataRow.setElementAt(value, column);
         fireTableCellUpdated(row, column);
      }   // end setValueAt
   }   // end class ContactsModel
}   // end Contacts
