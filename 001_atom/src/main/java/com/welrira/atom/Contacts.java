/*
 * Shows contact records from the database in a paged, sortable four-column Swing table, and starts
 * email, letter and address-label runs for every contact that matches the current search. The
 * inner table model builds a count query and a row query from the panel's shared where clause and
 * sort settings. It then pages through the result fifty rows at a time by re-running the query and
 * skipping rows already shown, and it keeps parallel vectors of display text and contact IDs. The
 * outer panel turns header clicks, navigation buttons and searches into model reloads, and
 * reapplies column widths, renderers and editors after each reload because a full table change
 * makes JTable rebuild its columns. Double-click or Enter on a row opens a ContactDetails dialog
 * for that row's ID, and the dialog calls back contactAdded, contactSaved, previousRecord and
 * nextRecord to keep the table in step. The constructor loads no data; the first page appears only
 * when init or a search runs.
 */
package com.welrira.atom;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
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

/**
 * The panel and its inner model share state directly: the model reads whereClause, sortColumn and
 * sortDirection from here when it builds its queries, and it writes the paging text into
 * navigateLabel.
 */
class Contacts extends JPanel 
{
    // Components.
    private ContactsModel contactsModel = new ContactsModel();
    /**
     * The table is bound to contactsModel, so every fireTableChanged(null) from the model makes
     * JTable discard its selection and recreate its columns from the model, which drops the widths
     * and renderers set below.
     */
    private JTable contactsTable = new JTable(contactsModel);
    private JScrollPane contactsTableScrollPane = new JScrollPane(contactsTable);
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();
    /**
     * Model column index used for ordering; in both queries only 0 (contact type name) and 1
     * (surname) add an order by clause.
     */
    private int sortColumn = 0;
    /**
     * Appended to the SQL text as it stands, so it must only ever hold "asc" or "desc"; the header
     * click handler keeps it to those two values.
     */
    private String sortDirection = "asc";
    private KeyEvent lastKeyEvent;
    /**
     * Lowest selected index from the selection model, or -1 when the selection is empty;
     * contactDetails turns -1 into row 0.
     */
    private int selectedRow = 0;
    /**
     * Value selectedRow held before the latest selection change; the Enter handlers open this row
     * rather than the current one.
     */
    private int previousSelectedRow = 0;
    /**
     * Created on the first call to find and reused afterwards, so the search dialog keeps its
     * state between searches.
     */
    private ContactSearchDetails contactSearchDetails;
    
    /** SQL where clause for search. */
    private String whereClause = null;
    
    // Search components.
    private ButtonGroup contactGroup = new ButtonGroup();
    /**
     * The selected radio button decides which address the mailshot and label query joins to
     * (business or home) and which email address it uses; the ButtonGroup keeps at most one
     * selected, starting with business.
     */
    private JRadioButton businessContact = new JRadioButton(" Business", true);
    private JRadioButton homeContact = new JRadioButton(" Home", false); 
    private JButton contactEmail = new JButton("Email");
    private JButton contactLetter = new JButton("Letter");
    private JButton addressLabel = new JButton("Labels"); 
    
    // Contact type IDs and names.
    private Vector<Integer> contactTypeIDs = new Vector<Integer>();
    private Vector<String> contactTypeNames = new Vector<String>();
    
    // Company business activity IDs and names.
    private Vector<Integer> companyBusinessActivityIDs = new Vector<Integer>();
    private Vector<String> companyBusinessActivityNames = new Vector<String>();

    /**
     * Builds the three areas in order; navigateBack and navigateForward only exist after
     * setupNavigationPanel, so clear and contactSearch depend on construction having finished.
     */
    Contacts()
    {
      // Setup panels.
      JPanel contactPanel = setupContactPanel();
      // The scroll pane already wraps the table from field initialisation, so this call only
      // configures the table and its listeners.
      resultsTable();
      JPanel navigationPanel = setupNavigationPanel();
      
      // Add panels to the contacts panel.
      setLayout(new BorderLayout(0, 10));
      add(contactPanel, BorderLayout.NORTH);
      add(contactsTableScrollPane, BorderLayout.CENTER);
      add(navigationPanel, BorderLayout.SOUTH);
      setBorder(new EmptyBorder(10, 5, 5, 5));
    }

    /**
     * Builds the top row: three action buttons, a spacer, then the business/home choice that those
     * actions read when they run.
     */
    private JPanel setupContactPanel() 
    {
      // Add the radio buttons to the button group.
      contactGroup.add(businessContact);
      contactGroup.add(homeContact);
      
      contactEmail.setPreferredSize(new Dimension(70, 21));
      contactEmail.setToolTipText("Email all selected contacts");
      // Any exception thrown while collecting contacts or opening the mailshot is shown to the
      // user as an error dialog rather than escaping the event thread; the other two buttons use
      // the same pattern.
      contactEmail.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          {
            try 
            {
              emailContact();
            }
            catch (Exception ex) 
            {
              JOptionPane.showMessageDialog
              (
                Params.frame, 
                ex.getMessage(), 
                "Error", 
                JOptionPane.ERROR_MESSAGE
              );
            }
          }
        }
      );
      
      contactLetter.setPreferredSize(new Dimension(70, 21));
      contactLetter.setToolTipText("Write a letter to all selected contacts");
      contactLetter.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          {
            try 
            {
              contactLetter();
            }
            catch (Exception ex) 
            {
              JOptionPane.showMessageDialog
              (
                Params.frame, 
                ex.getMessage(), 
                "Error", 
                JOptionPane.ERROR_MESSAGE
              );
            }
          }
        }
      );
        
      addressLabel.setPreferredSize(new Dimension(80, 22));
      addressLabel.setToolTipText("Print address labels for all selected contacts");
      addressLabel.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent ae) 
          {
            try 
            {
              addressLabels();
            }
            catch (Exception ex) 
            {
              JOptionPane.showMessageDialog
              (
                Params.frame, 
                ex.getMessage(),
                "Error", 
                JOptionPane.ERROR_MESSAGE
              );
            }
          }
        }
      ); 

      // Set the search panel layout.
      JPanel filterPanel = new JPanel();
      filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      
      filterPanel.add(contactEmail);
      filterPanel.add(contactLetter);
      filterPanel.add(addressLabel);
      
      // Add the address type selection to the panel.
      filterPanel.add(new JLabel("   "));
      filterPanel.add(businessContact);
      filterPanel.add(homeContact);
      
      return (filterPanel);
    }
    
    /**
     * Sizes the table, applies the first column set-up and wires header sorting, row selection
     * tracking, double-click and Enter handling.
     */
    private void resultsTable()
    {      
      // Setup custom editable table.
      contactsTable.setPreferredScrollableViewportSize(new Dimension(790, 265));
      contactsTableScrollPane.setPreferredSize(new Dimension(800, 320));
      setColumnSizes();
      setColumnCells();
      contactsTable.setShowHorizontalLines(false);
      // Each cell holds several newline-separated lines (name, company, job title, or address plus
      // contact details), so the row is made six default rows tall.
      contactsTable.setRowHeight(contactsTable.getRowHeight() * 6);
      
      // Add header mouse click listener to sort by selected column.
      JTableHeader th = contactsTable.getTableHeader();
      th.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            // Translate column position when columns reordered.
            TableColumnModel columnModel = contactsTable.getColumnModel();

            // Get the clicked column in the view.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            
            // Translate view column number to model column number.
            int column = contactsTable.convertColumnIndexToModel(viewColumn);
            
            // Only single clicks on a real column trigger a reload; a double click also delivers a
            // click count of 1 first, so it still sorts once.
            if (e.getClickCount() == 1 && column != -1) {
              // Get sort details and sort.
              if (column == sortColumn)
              {
                if (sortDirection.equals("asc"))
                  sortDirection = "desc";
                else
                  sortDirection = "asc";
              }
              else
              {
                sortDirection = "asc";
              }
              // Columns 2 and 3 can be stored here, but neither query adds an order by clause for
              // them, so those results come back in database order.
              sortColumn = column;
              // A sort change reruns the whole search, which restarts paging at the first record.
              contactSearch();
            }
          }
        }
      );
      
      // Table row selection listener.
      contactsTable.getSelectionModel().addListSelectionListener
      (
        new ListSelectionListener() 
        {
          public void valueChanged(ListSelectionEvent e)
          {
            // Saved before the update so previousSelectedRow always holds the selection from one
            // change earlier.
            previousSelectedRow = selectedRow;
            // The event source is the table's selection model; with nothing selected
            // getMinSelectionIndex gives -1.
            selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
          } 
        }
      );
         
      // Add row double-click listener to handle row selection.
      contactsTable.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            // By the second click the first click has already selected the row, so selectedRow
            // points at the clicked row.
            if (e.getClickCount() == 2) {
              try 
              {
                contactDetails(selectedRow);
              }
              catch (Exception ex) 
              {
                JOptionPane.showMessageDialog
                (
                  Params.frame, 
                  ex.getMessage(),
                  "Error", 
                  JOptionPane.ERROR_MESSAGE
                );
              }
            }
          } 
        }
      );
      
      contactsTable.addKeyListener 
      (
         new KeyAdapter() 
         {
           public void keyTyped(KeyEvent ke) 
           {
             // JTable's own Enter binding moves the selection down a row when the key is pressed,
             // before keyTyped arrives, so the row the user was on is in previousSelectedRow.
             if (ke.getKeyChar() == KeyEvent.VK_ENTER)
             {
               try 
               {
                 contactDetails(previousSelectedRow);
               }
               catch (Exception ex) 
               {
                 JOptionPane.showMessageDialog
                 (
                   Params.frame, 
                   ex.getMessage(),
                   "Error", 
                   JOptionPane.ERROR_MESSAGE
                 );
               }
             }
           } 
        }
      );
    }

    /**
     * Builds the bottom bar: the record-range label on the left and the back and forward buttons
     * on the right.
     */
    private JPanel setupNavigationPanel()
    {
      // Get navigation buttons.
      navigateBack = new JButton(Images.backIcon);
      navigateForward = new JButton(Images.forwardIcon);
      
      // Set navigation button tooltips.
      navigateBack.setToolTipText("Previous group of records");
      navigateForward.setToolTipText("Next group of records");
      
      // Set navigation button sizes.
      navigateBack.setPreferredSize(new Dimension(22, 22));
      navigateForward.setPreferredSize(new Dimension(22, 22));
      
      // Set navigation buttons and label status.
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(false);
      navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
      navigateLabel.setForeground(Color.black);
      
      // Navigation back button action listener.
      navigateBack.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent ae)
          {
            try 
            {
              // The wait cursor is set only on the button; the page reload reruns the query and
              // skips rows, so it can take noticeable time.
              navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              // Returns without changing anything when already on the first page or when the save
              // check in Params.navigation declines.
              contactsModel.previousRecordSet();
              navigateBack.setCursor(Cursor.getDefaultCursor());
              // The page reload fired a full table change, which recreated the columns, so widths,
              // renderers and editors are applied again.
              setColumnSizes();
              setColumnCells();
              // The full table change also cleared the selection, so the first row of the new page
              // is selected again.
              contactsTable.addRowSelectionInterval(0, 0);
              contactsTable.requestFocus();
              // A first-record position of 1 means the first page is showing, so there is nothing
              // to go back to.
              if (contactsModel.getFirstRecordSetRow() == 1)
                navigateBack.setEnabled(false);
              else
                navigateBack.setEnabled(true);
              // getEndOfRecords becomes true only when the last load ran out of rows before
              // filling the page.
              if (contactsModel.getEndOfRecords() == true)
                navigateForward.setEnabled(false);
              else 
                navigateForward.setEnabled(true);
            } 
            catch (Exception e)
            {
              JOptionPane.showMessageDialog
              (
                Params.frame, 
                e.getMessage(), 
                "Error", 
                JOptionPane.ERROR_MESSAGE
              );
            } 
          } 
        }
      );
      
      // Navigation forward button action listener.
      navigateForward.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent ae)
          {
            try 
            {
              navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              // Skips every row shown so far and loads up to the next fifty; it returns at once
              // when the end has already been reached.
              contactsModel.nextRecordSet();
              navigateForward.setCursor(Cursor.getDefaultCursor());
              setColumnSizes();
              setColumnCells();
              contactsTable.addRowSelectionInterval(0, 0);
              contactsTable.requestFocus();
              if (contactsModel.getFirstRecordSetRow() == 1)
                navigateBack.setEnabled(false);
              else
                navigateBack.setEnabled(true);
              if (contactsModel.getEndOfRecords() == true)
                navigateForward.setEnabled(false);
              else 
                navigateForward.setEnabled(true);
            } 
            catch (Exception e)
            {
              JOptionPane.showMessageDialog
              (
                Params.frame, 
                e.getMessage(), 
                "Error", 
                JOptionPane.ERROR_MESSAGE
              );
            }
          } 
        }
      );
      
      // Set the navigation panel layout.
      JPanel navLabelPanel = new JPanel();
      navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      navLabelPanel.add(navigateLabel);
      
      JPanel navButtonPanel = new JPanel();
      navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

      // Add the navigation components to the panel.
      navButtonPanel.add(navigateBack);
      navButtonPanel.add(navigateForward);
      
      JPanel navPanel = new JPanel();
      // Zero rows with two columns gives one row split into two equal halves, label on the left
      // and buttons on the right.
      navPanel.setLayout(new GridLayout(0, 2, 0, 0));
      
      // Add the label and button panels to the panel.
      navPanel.add(navLabelPanel);
      navPanel.add(navButtonPanel);
      return (navPanel);
    }
    
    /** Set matrix table column widths. */
    private void setColumnSizes ()
    {
      TableColumn column = null;
      column = contactsTable.getColumnModel().getColumn(0);
      column.setPreferredWidth(100);
      column = contactsTable.getColumnModel().getColumn(1);
      column.setPreferredWidth(190);
      column = contactsTable.getColumnModel().getColumn(2);
      column.setPreferredWidth(250);
      column = contactsTable.getColumnModel().getColumn(3);
      column.setPreferredWidth(250);
    }
    
    /** Set the column cell configurations in the matrix table. */
    private void setColumnCells()
    {
      // Configure column header text.
      TableCellRenderer headerRenderer = contactsTable.getTableHeader().getDefaultRenderer();
      // The header renderer is shared by all columns, so its tooltip and centring apply to every
      // column heading.
      if (headerRenderer instanceof DefaultTableCellRenderer) 
      {
        ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contacts");
        ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment (SwingConstants.CENTER);
      }
      
      // Multi-line table cell renderer and editor.
      MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer ();
      MultiLineCellEditor multiLineCellEditor = null;

      // Table column 0: contact type.
      multiLineRenderer = new MultiLineCellRenderer(false, false);
      multiLineRenderer.setToolTipText("Contact type");
      contactsTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);    
      multiLineCellEditor = new MultiLineCellEditor(Params.frame, "Contact Type", false, false);
      // Every cell is editable, so a click can go to the editor component instead of the table;
      // the same double-click and Enter handlers are added to each editor so both paths open the
      // details dialog.
      multiLineCellEditor.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            if (e.getClickCount() == 2) {
              try 
              {
                contactDetails(selectedRow);
              }
              catch (Exception ex) 
              {
                JOptionPane.showMessageDialog
                (
                  Params.frame, 
                  ex.getMessage(),
                  "Error", 
                  JOptionPane.ERROR_MESSAGE
                );
              }
            }
          } 
        }
      );
      multiLineCellEditor.addKeyListener 
      (
         new KeyAdapter() 
         {
           public void keyTyped(KeyEvent ke) 
           {
             // Same Enter rule as on the table: the row the user pressed Enter on is held in
             // previousSelectedRow.
             if (ke.getKeyChar() == KeyEvent.VK_ENTER) 
             {
               try 
               {
                 contactDetails(previousSelectedRow);
               }
               catch (Exception ex) 
               {
                 JOptionPane.showMessageDialog
                 (
                   Params.frame, 
                   ex.getMessage(),
                   "Error", 
                   JOptionPane.ERROR_MESSAGE
                 );
               }
             }
           } 
        }
      );
      contactsTable.getColumnModel().getColumn(0).setCellEditor(multiLineCellEditor);

      // Table column 1: contact name.
      multiLineRenderer = new MultiLineCellRenderer(false, false);
      multiLineRenderer.setToolTipText("Contact: name, company/organisation, job title");
      contactsTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);    
      multiLineCellEditor = new MultiLineCellEditor(Params.frame, "Contact: name, company/organisation, job title", false, false);
      multiLineCellEditor.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            if (e.getClickCount() == 2) {
              try 
              {
                contactDetails(selectedRow);
              }
              catch (Exception ex) 
              {
                JOptionPane.showMessageDialog
                (
                  Params.frame, 
                  ex.getMessage(),
                  "Error", 
                  JOptionPane.ERROR_MESSAGE
                );
              }
            }
          } 
        }
      );
      multiLineCellEditor.addKeyListener 
      (
         new KeyAdapter() 
         {
           public void keyTyped(KeyEvent ke) 
           {
             if (ke.getKeyChar() == KeyEvent.VK_ENTER) 
             {
               try 
               {
                 contactDetails(previousSelectedRow);
               }
               catch (Exception ex) 
               {
                 JOptionPane.showMessageDialog
                 (
                   Params.frame, 
                   ex.getMessage(),
                   "Error", 
                   JOptionPane.ERROR_MESSAGE
                 );
               }
             }
           } 
        }
      );
      contactsTable.getColumnModel().getColumn(1).setCellEditor(multiLineCellEditor);

      // Table column 2: business address and contact details.
      multiLineRenderer = new MultiLineCellRenderer(false, false);
      multiLineRenderer.setToolTipText("Business address & contact details");
      contactsTable.getColumnModel().getColumn(2).setCellRenderer(multiLineRenderer);    
      multiLineCellEditor = new MultiLineCellEditor(Params.frame, "Business Address & Contact Details", false, false);
      multiLineCellEditor.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            if (e.getClickCount() == 2) {
              try 
              {
                contactDetails(selectedRow);
              }
              catch (Exception ex) 
              {
                JOptionPane.showMessageDialog
                (
                  Params.frame, 
                  ex.getMessage(),
                  "Error", 
                  JOptionPane.ERROR_MESSAGE
                );
              }
            }
          } 
        }
      );
      multiLineCellEditor.addKeyListener 
      (
         new KeyAdapter() 
         {
           public void keyTyped(KeyEvent ke) 
           {
             if (ke.getKeyChar() == KeyEvent.VK_ENTER) 
             {
               try 
               {
                 contactDetails(previousSelectedRow);
               }
               catch (Exception ex) 
               {
                 JOptionPane.showMessageDialog
                 (
                   Params.frame, 
                   ex.getMessage(),
                   "Error", 
                   JOptionPane.ERROR_MESSAGE
                 );
               }
             }
           } 
        }
      );
      contactsTable.getColumnModel().getColumn(2).setCellEditor(multiLineCellEditor);
      
      // Table column 3: home address and contact details.
      multiLineRenderer = new MultiLineCellRenderer(false, false);
      multiLineRenderer.setToolTipText("Home address & contact details");
      contactsTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);   
      multiLineCellEditor = new MultiLineCellEditor(Params.frame, "Home Address & Contact Details", false, false);
      multiLineCellEditor.addMouseListener
      (
        new MouseAdapter() 
        {
          public void mouseClicked(MouseEvent e) 
          {
            if (e.getClickCount() == 2) {
              try 
              {
                contactDetails(selectedRow);
              }
              catch (Exception ex) 
              {
                JOptionPane.showMessageDialog
                (
                  Params.frame, 
                  ex.getMessage(),
                  "Error", 
                  JOptionPane.ERROR_MESSAGE
                );
              }
            }
          } 
        }
      );
      multiLineCellEditor.addKeyListener 
      (
         new KeyAdapter() 
         {
           public void keyTyped(KeyEvent ke) 
           {
             if (ke.getKeyChar() == KeyEvent.VK_ENTER) 
             {
               try 
               {
                 contactDetails(previousSelectedRow);
               }
               catch (Exception ex) 
               {
                 JOptionPane.showMessageDialog
                 (
                   Params.frame, 
                   ex.getMessage(),
                   "Error", 
                   JOptionPane.ERROR_MESSAGE
                 );
               }
             }
           } 
        }
      );
      contactsTable.getColumnModel().getColumn(3).setCellEditor(multiLineCellEditor);
    }
    
    /** Scroll table so current row in view. */
    private void scrollRowToVisible(int row) 
    {
      // Moving the viewport to the cell's top-left corner places the row at the top of the visible
      // area, not merely somewhere inside it.
      JViewport viewport = contactsTableScrollPane.getViewport();
      
      // This rectangle is relative to the table where the
      // northwest corner of cell (0,0) is always (0,0).
      Rectangle rect = contactsTable.getCellRect(row, 0, true);
      viewport.setViewPosition(rect.getLocation());
      
      // The whole frame is repainted so the moved viewport and the new selection show at once.
      Params.frame.repaint();
    }
    
    /** Contact details procedure wrapper. */
    private void contactDetails(int rowID) throws Exception 
    {
      // Catch call to method when no row selected.
      if (rowID < 0) rowID = 0;
      
      // Get contact ID.
      long contactID = ((Long)contactsModel.getKeyValueAt(rowID, 0)).longValue(); // ID
      boolean enablePrevious = true;
      boolean enableNext = true;
      // The bounds are those of the current page, not the whole result. For example, on a 50-row
      // page, row 0 disables previous and row 49 disables next.
      if (rowID == 0) enablePrevious = false;
      if (rowID == contactsModel.getRowCount()-1) enableNext = false;
      try 
      {
        // A new dialog is made for each open; it gets this panel so it can call contactAdded,
        // contactSaved, previousRecord and nextRecord.
        ContactDetails contactDetails = new ContactDetails(this);
        contactDetails.find(rowID, contactID, enablePrevious, enableNext);
      }
      catch (Exception e)
      {
        throw e;
      }
    }
    
    /**
     * Runs its own unpaged query for every contact matching the current whereClause and sort, not
     * just the rows selected in the table or on the current page, and returns one formatted name,
     * address and email per contact.
     */
    private Vector<SelectedContact> getSelectedContacts() throws Exception
    {
      Vector<SelectedContact> selectedContacts = new Vector<SelectedContact>(); // selected contacts
      String contactName = "";
      String contactAddress = "";
      String contactEmailAddress = "";
      String query = 
        " select tblContact.ID," + 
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
        "\t tblContact.HomeEmailAddress" + 
        " from " + 
        "  (tblContact left join tblContactType on " + 
        "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress";
      // Only the join condition changes with the radio choice, so the address columns hold either
      // the business or the home address.
      if (businessContact.isSelected() == true) query += " on " + 
        "    tblAddress.ID = tblContact.BusinessAddressID";
      if (homeContact.isSelected() == true) query += " on " + 
        "    tblAddress.ID = tblContact.HomeAddressID";
      // The same filter as the table applies, so the mailshot covers exactly the search result.
      if (whereClause != null) query += whereClause;
      // Uses the same sort as the table, so letters and labels come out in table order.
      if (sortColumn == 0) query += " order by tblContactType.Name " + sortDirection;
      if (sortColumn == 1) query += " order by tblContact.Surname " + sortDirection;
      try 
      {	
        // Uses the shared main statement; executing another query on it would close this result
        // set before the loop ends.
        ResultSet resultSet = Params.db_statement.executeQuery(query);
        while(resultSet.next()) 
        {
          long contactID = resultSet.getLong(1);                     //          ID
          String salutation = resultSet.getString(2);                //          Salutation
          String forenames = resultSet.getString(3);                 //          Forenames
          String surname = resultSet.getString(4);                   //          Surname
          String companyOrganisationName = resultSet.getString(5);   // CompanyOrganisationName
          String line1 = resultSet.getString(6);                     // Line1
          String line2 = resultSet.getString(7);                     // Line2
          String line3 = resultSet.getString(8);                     // Line3
          String town = resultSet.getString(9);                      // Town
          String county = resultSet.getString(10);                   // County
          String postcode = resultSet.getString(11);                 // Postcode
          String country = resultSet.getString(12);                  // Country
          String businessEmailAddress = resultSet.getString(13);     // BusinessEmailAddress
          String homeEmailAddress = resultSet.getString(14);         // HomeEmailAddress
          // One of the two radio buttons is always selected, so the email is set again on each row
          // rather than carried over from the previous contact.
          if (businessContact.isSelected() == true) contactEmailAddress = businessEmailAddress;
          if (homeContact.isSelected() == true) contactEmailAddress = homeEmailAddress;
        
          // Strip leading and trailing spaces.
          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          if (companyOrganisationName != null) companyOrganisationName = companyOrganisationName.trim();
          if (line1 != null && !line1.equals("")) line1 = line1.trim();
          if (line2 != null && !line2.equals("")) line2 = "\n" + line2.trim();
          if (line3 != null && !line3.equals("")) line3 = "\n" + line3.trim();
          if (town != null && !town.equals("")) town = "\n" + town.trim();
          if (county != null && !county.equals("")) county = "\n" + county.trim();
          if (postcode != null && !postcode.equals("")) postcode = "\n" + postcode.trim();
          if (country != null && !country.equals("")) country = "\n" + country.trim();
          // Empty or null email values are left as they are; emailContact skips those contacts.
          if (contactEmailAddress != null && !contactEmailAddress.equals("")) contactEmailAddress = contactEmailAddress.trim();
        
          contactName = Params.formatName
          (
            salutation,                                        
            forenames,                               
            surname
          );
          contactAddress = Params.formatAddress
          (
            line1, 
            line2, 
            line3,
            town,
            county,
            postcode,
            country
          );
          // Only business addresses start with the company or organisation name, on its own line,
          // when one is set.
          if (businessContact.isSelected() == true && companyOrganisationName != null && !companyOrganisationName.equals(""))
            contactAddress = companyOrganisationName + "\n" + contactAddress;
          selectedContacts.addElement(new SelectedContact
          (
            contactID,
            contactName,
            contactAddress,
            contactEmailAddress
          ));
        }
        resultSet.close();
      }
      catch(SQLException ex)
      { 
        // SQL errors are rethrown as a plain Exception whose message carries the SQL state and
        // vendor error code, so the button handler's dialog shows all three.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      return (selectedContacts);        
    }
    
    /** Start an email mailshot for the selected contacts' email addresses. */
    private void emailContact() throws Exception
    {
      // Each entry is a three-element vector: contact ID as Long, the display text, and the
      // address value.
      Vector<Vector<Object>> contactDetails = new Vector<Vector<Object>>();
      Vector<Object> contactDetail = null;
      SelectedContact contact = null;
      Vector<SelectedContact> selectedContacts = getSelectedContacts();
      for (int i = 0; i < selectedContacts.size(); i++)
      {
        contact = selectedContacts.elementAt(i);
        long contactID = contact.getContactID();
        String contactName = contact.getContactName();
        String contactEmailAddress = contact.getContactEmailAddress();
        // Contacts with no email for the chosen address type are left out, so the mailshot list
        // can be shorter than the search result.
        if (contactEmailAddress != null && !contactEmailAddress.equals(""))
        {
          contactDetail = new Vector<Object>();
          contactDetail.addElement(new Long(contactID));
          // Display text is the formatted name with the email on the next line.
          contactDetail.addElement(contactName + "\n" + contactEmailAddress);
          contactDetail.addElement(contactEmailAddress);
          contactDetails.addElement(contactDetail);
        }
      }    
      // The byte 0 passed here and the 1 in contactLetter are the only differences in how the two
      // actions call Mailshot.
      new Mailshot(this, (byte) 0, contactDetails);
    }

    /** Start a letter mailshot for the selected contacts. */
    private void contactLetter() throws Exception 
    {
      // Every matching contact is included, even when the address is empty.
      Vector<Vector<Object>> contactDetails = new Vector<Vector<Object>>();
      Vector<Object> contactDetail = null;
      SelectedContact contact = null;
      Vector<SelectedContact> selectedContacts = getSelectedContacts();
      for (int i = 0; i < selectedContacts.size(); i++)
      {
        contact = selectedContacts.elementAt(i);
        long contactID = contact.getContactID();
        String contactName = contact.getContactName();
        String contactAddress = contact.getContactAddress();
        contactDetail = new Vector<Object>();
        contactDetail.addElement(new Long(contactID));
        contactDetail.addElement(contactName + "\n" + contactAddress);
        // An empty third element keeps the same three-element shape that emailContact builds.
        contactDetail.addElement("");
        contactDetails.addElement(contactDetail);
      }    
      new Mailshot(this, (byte) 1, contactDetails);
    }
    
    /** Create an address label document for multiple addresses. */
    private void addressLabels() throws Exception
    {
      // Each label is one string: the name, then the formatted address on following lines.
      Vector<String> labelDetails = new Vector<String>();
      SelectedContact contact = null;
      Vector<SelectedContact> selectedContacts = getSelectedContacts();
      for (int i = 0; i < selectedContacts.size(); i++)
      {
        contact = selectedContacts.elementAt(i);
        String contactName = contact.getContactName();
        String contactAddress = contact.getContactAddress();
        labelDetails.addElement(contactName + "\n" + contactAddress);
      }    
      new AddressLabel(labelDetails, this, Params.frame);
    }
    
    /** 
     * Called from contact record add.
     * @param contactID
     * @param contactType
     * @param contactName
     * @param companyOrganisationName
     * @param jobTitle
     * @param businessAddress
     * @param businessContactDetails
     * @param homeAddress
     * @param homeContactDetails
     */
    public Integer contactAdded
    (
      Long contactID, 
      String contactType, 
      String contactName, 
      String companyOrganisationName, 
      String jobTitle, 
      String businessAddress, 
      String businessContactDetails, 
      String homeAddress, 
      String homeContactDetails
    )
      throws Exception
    {
      // Create new row at selected row or at top when no row selected.
      int rowId = 0;
      if (contactsTable.getSelectedRowCount() > 0) 
      {
        rowId = contactsTable.getSelectedRow();
        rowId++;
      }
      // addRow fires a full table change, which recreates the columns and clears the selection, so
      // the column set-up is reapplied before the row is filled in and selected.
      contactsModel.addRow(rowId);
      setColumnSizes();
      setColumnCells();
      
      // Add new row to table.
      contactsModel.setKeyValueAt(contactID, rowId, 0);
      contactsModel.setValueAt(contactType, rowId, 0);
      // Same three-line layout as loadRecordSet, so added rows look like loaded ones.
      contactsModel.setValueAt(contactName + "\n" + companyOrganisationName + "\n" + jobTitle, rowId, 1);
      contactsModel.setValueAt(businessAddress + "\n" + businessContactDetails, rowId, 2);
      contactsModel.setValueAt(homeAddress + "\n" + homeContactDetails, rowId, 3);
      contactsTable.addRowSelectionInterval(rowId, rowId);
      
      scrollRowToVisible(rowId);
      save();
      // The returned index is what the dialog later passes back to contactSaved, previousRecord
      // and nextRecord.
      return (new Integer(rowId));
    }
    
    /** 
     * Called from contact record save.    
     * @param rowId
     * @param contactID
     * @param contactType
     * @param contactName
     * @param companyOrganisationName
     * @param jobTitle
     * @param businessAddress
     * @param businessContactDetails
     * @param homeAddress 
     * @param homeContactDetails
     */
    public void contactSaved 
    (
      final Integer rowId,
      final Long contactID,
      final String contactType, 
      final String contactName, 
      final String companyOrganisationName, 
      final String jobTitle, 
      final String businessAddress, 
      final String businessContactDetails, 
      final String homeAddress, 
      final String homeContactDetails
    )
      throws Exception
    {
      // Update current row in the table.
      contactsModel.setValueAt(contactType, rowId, 0);
      contactsModel.setValueAt(contactName + "\n" + companyOrganisationName + "\n" + jobTitle, rowId, 1);
      contactsModel.setValueAt(businessAddress + "\n" + businessContactDetails, rowId, 2);
      contactsModel.setValueAt(homeAddress + "\n" + homeContactDetails, rowId, 3);
      save();
    }
    
    /** 
     * Contact details previous record procedure wrapper. 
     * @param details contact details dialog
     * @param rowIdParam
     */
    public void previousRecord(final ContactDetails details, final Integer rowIdParam) throws Exception 
    {
      // Translate row id to integer.
      int rowId = rowIdParam.intValue()-1;
      // Clearing first leaves only the new row selected, rather than adding it to the old
      // selection.
      contactsTable.clearSelection();
      contactsTable.addRowSelectionInterval(rowId, rowId);
      long ID = ((Long)contactsModel.getKeyValueAt(rowId, 0)).longValue(); // ID
      boolean enablePrevious = true;
      if (rowId == 0) enablePrevious = false;
      // Next stays enabled because the row just left lies after this one; bounds are within the
      // current page only.
      details.find(rowId, ID, enablePrevious, true);
    }
    
    /** 
     * Contact details next record procedure wrapper.     
     * @param details contact details dialog
     * @param rowIdParam
     */
    public void nextRecord(final ContactDetails details, final Integer rowIdParam) throws Exception 
    {
      // Translate row id to integer.
      int rowId = rowIdParam.intValue()+1;
      contactsTable.clearSelection();
      contactsTable.addRowSelectionInterval(rowId, rowId); 
      long ID = ((Long)contactsModel.getKeyValueAt(rowId, 0)).longValue(); // ID
      boolean enableNext = true;
      if (rowId == contactsModel.getRowCount()-1) enableNext = false;
      // Previous stays enabled because the row just left lies before this one.
      details.find(rowId, ID, true, enableNext);
    }
    
    public void init()
    {
      // Loads the first page using whatever filter and sort are currently set.
      contactSearch();
    }
    
    public void clearFilter() 
    {
    }
      
    /**
     * Drops the filter and the rows and hides navigation; the model's paging counters stay as they
     * were until the next executeQuery resets them.
     */
    public void clear()
    {
      whereClause = null;
      contactsModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
    }
    
    public void find()
    {
      // Lazy creation means the search dialog is built only when first needed and then reused.
      if (contactSearchDetails == null) {
        contactSearchDetails = new ContactSearchDetails(this);
      }
      contactSearchDetails.show();
    }

    public void contactSearch(String whereClause)
    {
      // The filter is stored before searching so the model and getSelectedContacts both see it.
      this.whereClause = whereClause;
      contactSearch();
    }

    public void contactSearch()
    {
      // Wait cursors are set on the frame, this panel and the header so the whole area shows the
      // reload; they are reset at the end whatever the outcome.
      Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      contactsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try 
      {  
        // A failure is shown but not rethrown, so the column set-up and the navigation update
        // below still run on whatever rows the model holds.
        contactsModel.executeQuery();
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog
        (
          Params.frame, 
          e.getMessage(), 
          "Error", 
          JOptionPane.ERROR_MESSAGE
        );
      } 
      setColumnSizes();
      setColumnCells();

      // Set navigation buttons and label status.
      if (contactsModel.getRowCount() < 1)
      {
        contactsModel.clear();
        contactsModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);       
        Params.navigation.setStatus("No matching entries found");       
      }
      else
      {
        // Row 0 is selected because the reload cleared the selection; focus goes to the table so
        // keyboard navigation works straight away.
        contactsTable.addRowSelectionInterval(0, 0);
        contactsTable.requestFocus();
        navigateBack.setVisible(true);
        navigateForward.setVisible(true);
        navigateLabel.setVisible(true);
        // A fresh search always starts on the first page, so back is disabled.
        navigateBack.setEnabled(false);
        // Forward is enabled only when the first page was filled without running out of rows.
        if (contactsModel.getEndOfRecords() == false) navigateForward.setEnabled(true);
      }
      Params.frame.setCursor(Cursor.getDefaultCursor());
      this.setCursor(Cursor.getDefaultCursor());
      contactsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }
    
    public void add()
    {
      // Stop any current cell editing.
      if (contactsTable.isEditing()) 
      {
        // The editor may be either type, so each is checked; stopping the edit makes JTable write
        // the edited text into the model before the add dialog opens.
        if (contactsTable.getCellEditor() instanceof DefaultCellEditor)
          ((DefaultCellEditor)contactsTable.getCellEditor()).stopCellEditing();
        if (contactsTable.getCellEditor() instanceof MultiLineCellEditor)
          ((MultiLineCellEditor)contactsTable.getCellEditor()).stopCellEditing();
      }
      
      ContactDetails contactDetails = new ContactDetails(this);
      contactDetails.add();
    }
    
    /** Invoke cell editing for the given row and column. */
    private void editCell(int r, int c)
    {
      // Copies into final locals so the Runnable can use them.
      final int row = r;
      final int column = c;
      // Deferred with invokeLater so selection and editing start after the current event has
      // finished processing.
      EventQueue.invokeLater
      (
        new Runnable() 
        {
          public void run() 
          {
            contactsTable.clearSelection();
            contactsTable.addRowSelectionInterval(row, row);
            contactsTable.editCellAt(row, column);
            contactsTable.requestFocus();
            ((DefaultCellEditor)contactsTable.getCellEditor(row, column)).getComponent().requestFocus();
          } 
        }
      );
    }
    
    public void save() throws Exception 
    {
    }
            
    /**
     * Deletes each selected row from the database when it has a stored record, then from the
     * table.
     */
    public void delete() throws Exception
    {
      // Stop any current cell editing.
      if (contactsTable.isEditing()) 
      {
        if (contactsTable.getCellEditor() instanceof DefaultCellEditor)
          ((DefaultCellEditor)contactsTable.getCellEditor()).stopCellEditing();
        if (contactsTable.getCellEditor() instanceof MultiLineCellEditor)
          ((MultiLineCellEditor)contactsTable.getCellEditor()).stopCellEditing();
      }
      
      // Get selected row or top row when no row selected.
      int rowId = 0;
      if (contactsTable.getSelectedRowCount() > 0) 
      {
        rowId = contactsTable.getSelectedRow();
        
        // Get array of rows selected. 
        int[] selectRows = contactsTable.getSelectedRows();
        // Works from the highest selected index down so removals do not shift rows still to be
        // deleted. For example, with rows 2 and 5 selected, row 5 goes first and row 2 keeps its
        // index.
        for (int i = contactsTable.getSelectedRowCount()-1; i >= 0; i--)
        { 
          rowId = selectRows[i];
          
          // Update the database.
          try
          {      
            // If a deletion fails the exception ends the loop; rows already removed stay removed
            // and lower rows are left alone.
            contactsModel.deleteRow(rowId);
          }
          catch (Exception e)
          {
            throw e;
          }

          // Reset selection to previous row or top row.
          if (contactsModel.getRowCount() > 0) 
          {
            contactsTable.clearSelection();
            if (rowId == 0) {
              contactsTable.addRowSelectionInterval(0, 0);
            }
            else {
              contactsTable.addRowSelectionInterval(rowId-1, rowId-1);
            }
          }
        }    
      }
      else 
      {
        // Called with nothing selected, nothing is deleted and the caller receives this message.
        throw new Exception("No Row Selected");
      }
    }
    
    public boolean modified()
    {
      // Reports no unsaved changes in every case.
      boolean isModified = false;
      return (isModified);
    }
    
    public void dialogClosed() 
    {
      // Return focus to the contacts panel.
      requestFocus();
    }
    
    /** Reload rows from database. */
    public void refreshRows() throws Exception 
    {
    }
  
    /** 
     * Model for table to display contacts data. 
     */
    class ContactsModel extends AbstractTableModel 
    {
      /**
       * Both strings are rebuilt only by executeQuery; paging reuses them, so a page move keeps
       * the filter and sort of the last search.
       */
      String query, countQuery;
      /**
       * Shared by the count, page and existence queries, each of which opens and closes it on
       * Params.db_statement in turn.
       */
      ResultSet resultSet;
      String[] columnNames =
      {
        "Type",
        "Contact",
        "Business",
        "Home"
      };
      /**
       * rows and keys are parallel: index i in rows is the displayed text for the contact whose ID
       * is at index i in keys, and every insert or removal touches both.
       */
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
      /**
       * Set only when a page load runs out of rows; reset by executeQuery and by
       * previousRecordSet.
       */
      boolean endOfRecords = false;
      /**
       * One-based position in the full ordered result of the first row on the current page.
       */
      int firstRecordSetRow = 1;
      /**
       * One-based position of the last row loaded; 0 means nothing loaded yet, so the next load
       * starts at the top.
       */
      int lastRecordSetRow = 0;
      /**
       * Total matching records from the count query, shown in the navigation label.
       */
      int numRecords = 0;
      int numCurrentSetRows = 0;
      /**
       * Page size: each load reads at most this many rows.
       */
      int numRecordSetRows = 50;
      
      public ContactsModel () 
      {
      }
      
      /** Load the table set of records. */
      public void executeQuery() throws Exception
      {
        // Set up the record and count queries.
        query = 
          " select tblContact.ID," +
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
          "\t     tblContact.HomeAddressID" +
          " from " + 
          "  (tblContact left join tblContactType on " + 
          "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress on " + 
          "    tblAddress.ID = tblContact.BusinessAddressID";
        // Uses the same joins and filter as the row query, without ordering, so the total matches
        // the rows that paging walks through.
        countQuery = 
          " select count(*)" +
          " from " + 
          "  (tblContact left join tblContactType on " + 
          "    tblContactType.ID = tblContact.ContactTypeID) left join tblAddress on " + 
          "    tblAddress.ID = tblContact.BusinessAddressID";
        if (whereClause != null) 
        {
          query += whereClause;
          countQuery += whereClause;
        }
        // A value of -1 orders by company name; sortColumn starts at 0 and header clicks store
        // only 0 or above.
        if (sortColumn == -1) query += " order by tblContact.CompanyOrganisationName " + sortDirection;
        if (sortColumn == 0) query += " order by tblContactType.Name " + sortDirection;
        if (sortColumn == 1) query += " order by tblContact.Surname " + sortDirection;
        
        // Get the number of records.
        try 
        {
          // A failed count is shown but does not stop the load; numRecords keeps its previous
          // value.
          getNumRecords();
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog
          (
            Params.frame, 
            ex.getMessage(),
            "Error", 
            JOptionPane.ERROR_MESSAGE
          );
        }
        
        // Load the first record set.
        firstRecordSetRow = 1;
        lastRecordSetRow = 0;
        endOfRecords = false;
        try
        {
          nextRecordSet();
        }
        catch (Exception e)
        {
          throw e;
        }
      }
      
      /** Get the number of database rows for the search. */
      public void getNumRecords() throws Exception
      {
        try
        {	
          resultSet = Params.db_statement.executeQuery(countQuery);
          // With no row returned, numRecords keeps its earlier value.
          if(resultSet.next()) 
          { 
            numRecords = resultSet.getInt(1);
          }
          resultSet.close();
        }
        catch(SQLException ex)
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
      }

      /** Navigate to next set of records. */
      public void nextRecordSet() throws Exception
      {
        // Exit if last record reached.
        if (endOfRecords == true) return;
        
        // Check for any incompatible transient records.
        if (Params.navigation.saveModifications() == false) return;
        rows = new Vector<Vector<Object>>();
        keys = new Vector<Vector<Object>>();
        try 
        {	
          // The query is rerun from the start for every page, and earlier rows are stepped over by
          // calling next.
          resultSet = Params.db_statement.executeQuery(query);
        }
        catch (SQLException ex) 
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        
        // Move on to next set of records from last record in current set.
        if (lastRecordSetRow > 0)
        {
          firstRecordSetRow = 1;
          while (firstRecordSetRow <= lastRecordSetRow)
          {
            resultSet.next();
            firstRecordSetRow++;
          }
        }
        try
        {
          loadRecordSet();
        }
        catch (Exception e)
        {
          throw e;
        }
        resultSet.close();
      }
      
      /** Navigate to previous set of records. */
      public void previousRecordSet() throws Exception
      {
        // Exit if first record reached.
        if (firstRecordSetRow == 1) return;
        
        // Check for any incompatible transient records.
        if (Params.navigation.saveModifications() == false) return;
        rows = new Vector<Vector<Object>>();
        keys = new Vector<Vector<Object>>();
        try 
        {	
          resultSet = Params.db_statement.executeQuery(query);
        }
        catch (SQLException ex) 
        {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Move on to previous set of records.
        if (firstRecordSetRow > 1)
        {
          endOfRecords = false;
          firstRecordSetRow = 1;
          // Steps back one full page size plus the rows on the current page. For example, on a
          // last page holding rows 101 to 120: 120 − (20 + 50) = 50, so 50 rows are skipped, first
          // becomes 51 and last becomes 50, and the load then fills rows 51 to 100.
          while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)))
          {
            resultSet.next();
            firstRecordSetRow++;
          }
          // Setting last to the position just before the new page lets loadRecordSet count it back
          // up as rows are read.
          lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows); 
        }
        try
        {
          loadRecordSet();
        }
        catch (Exception e)
        {
          throw e;
        }
        resultSet.close();
      }
      
      /** Load the table with a record set from the result set. */
      private void loadRecordSet() throws Exception
      {
        // Load records into the table.
        numCurrentSetRows = 0;
        for (int i = 0; i < numRecordSetRows; i++)
        {
          // Finish when the end of the records is reached.
          if (!resultSet.next()) 
          {
            endOfRecords = true;
            break;
          }
          
          // Column positions follow the select list in executeQuery; adding or reordering selected
          // columns means changing these indexes as well.
          long ID = resultSet.getLong(1);
          String contactType = resultSet.getString(2);
          String salutation = resultSet.getString(3);
          String forenames = resultSet.getString(4);
          String surname = resultSet.getString(5);
          String companyOrganisationName = resultSet.getString(6);
          String jobTitle = resultSet.getString(7);
          String department = resultSet.getString(8);
          String businessAddressLine1 = resultSet.getString(9);
          String businessAddressLine2 = resultSet.getString(10);
          String businessAddressLine3 = resultSet.getString(11);
          String businessAddressTown = resultSet.getString(12);
          String businessAddressCounty = resultSet.getString(13);
          String businessAddressPostcode = resultSet.getString(14);
          String businessAddressCountry = resultSet.getString(15);
          String businessPhoneNumber1 = resultSet.getString(16);  
          String businessPhoneNumber2 = resultSet.getString(17);  
          String businessFaxNumber = resultSet.getString(18);
          String businessEmailAddress1 = resultSet.getString(19);
          String businessEmailAddress2 = resultSet.getString(20);
          String homePhoneNumber = resultSet.getString(21); 
          String mobileNumber = resultSet.getString(22); 
          String homeEmailAddress = resultSet.getString(23);
          // JDBC getLong returns 0 for SQL NULL, so a contact with no home address runs the lookup
          // with ID 0.
          long homeAddressID = resultSet.getLong(24); 
          if (contactType != null) contactType = contactType.trim();
          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          // Company and job title become "" instead of null so the three-line contact cell never
          // contains the text null for them.
          if (companyOrganisationName != null) 
          {
            companyOrganisationName = companyOrganisationName.trim();
          }
          else
          {
            companyOrganisationName = "";
          }
          if (jobTitle != null)       
          {
            jobTitle = jobTitle.trim();
          }
          else
          {
            jobTitle = "";
          }
          if (department != null) department = department.trim();
          // Address parts are trimmed only when non-empty; nulls and empty strings are passed
          // unchanged to formatAddress.
          if (businessAddressLine1 != null && !businessAddressLine1.equals("")) businessAddressLine1 = businessAddressLine1.trim();
          if (businessAddressLine2 != null && !businessAddressLine2.equals("")) businessAddressLine2 = businessAddressLine2.trim();
          if (businessAddressLine3 != null && !businessAddressLine3.equals("")) businessAddressLine3 = businessAddressLine3.trim();
          if (businessAddressTown != null && !businessAddressTown.equals("")) businessAddressTown = businessAddressTown.trim();
          if (businessAddressCounty != null && !businessAddressCounty.equals("")) businessAddressCounty = businessAddressCounty.trim();
          if (businessAddressPostcode != null && !businessAddressPostcode.equals("")) businessAddressPostcode = businessAddressPostcode.trim();
          if (businessAddressCountry != null && !businessAddressCountry.equals("")) businessAddressCountry = businessAddressCountry.trim();
          if (businessPhoneNumber1 != null) businessPhoneNumber1 = businessPhoneNumber1.trim(); 
          if (businessPhoneNumber2 != null) businessPhoneNumber2 = businessPhoneNumber2.trim(); 
          if (businessFaxNumber != null) businessFaxNumber = businessFaxNumber.trim();
          if (businessEmailAddress1 != null) businessEmailAddress1 = businessEmailAddress1.trim();
          if (businessEmailAddress2 != null) businessEmailAddress2 = businessEmailAddress2.trim();
          if (homePhoneNumber != null) homePhoneNumber = homePhoneNumber.trim();
          if (mobileNumber != null) mobileNumber = mobileNumber.trim();
          if (homeEmailAddress != null) homeEmailAddress = homeEmailAddress.trim();
        
          String contactName = Params.formatName(salutation, forenames, surname);
          String businessAddress = Params.formatAddress
          (
            businessAddressLine1, 
            businessAddressLine2, 
            businessAddressLine3,
            businessAddressTown,
            businessAddressCounty,
            businessAddressPostcode,
            businessAddressCountry
          );
          // Two numbers are joined with " / ", and either one alone is used as it stands. For
          // example, "0123" and "0456" give "0123 / 0456", and "" and "0456" give "0456".
          String businessPhoneNumber = "";
          if ((businessPhoneNumber1 != null && !businessPhoneNumber1.equals("")))
          {
            businessPhoneNumber += businessPhoneNumber1;
            if (businessPhoneNumber2 != null && !businessPhoneNumber2.equals("")) 
              businessPhoneNumber += " / " + businessPhoneNumber2;
          }
          else
          {
            if (businessPhoneNumber2 != null && !businessPhoneNumber2.equals("")) 
              businessPhoneNumber += businessPhoneNumber2;
          }
          String businessEmailAddress = "";
          if ((businessEmailAddress1 != null && !businessEmailAddress1.equals("")))
          {
            businessEmailAddress += businessEmailAddress1;
            if (businessEmailAddress2 != null && !businessEmailAddress2.equals("")) 
              businessEmailAddress += " / " + businessEmailAddress2;
          }
          else
          {
            if (businessEmailAddress2 != null && !businessEmailAddress2.equals("")) 
              businessEmailAddress += businessEmailAddress2;
          }
          // Builds one line per present item, separated by newlines, in the order phone, fax,
          // email.
          String businessContactDetails = "";
          if (businessPhoneNumber != null && !businessPhoneNumber.equals(""))
          {
            if (!businessContactDetails.equals("")) businessContactDetails += "\n";
            businessContactDetails += "Phone: " + businessPhoneNumber;
          }
          if (businessFaxNumber != null && !businessFaxNumber.equals(""))
          {  
            if (!businessContactDetails.equals("")) businessContactDetails += "\n";
            // The extra spaces after Fax and Email line their values up under the Phone value in
            // the multi-line cell.
            businessContactDetails += "Fax:     " + businessFaxNumber;
          }
          if (businessEmailAddress != null && !businessEmailAddress.equals(""))
          {
            if (!businessContactDetails.equals("")) businessContactDetails += "\n";
            businessContactDetails += "Email:   " + businessEmailAddress;
          }
          // Stays "" when no address row matches homeAddressID, leaving only the contact detail
          // lines in the home cell.
          String homeAddress = "";
          String homeContactDetails = "";
          if (homePhoneNumber != null && !homePhoneNumber.equals(""))
          { 
            if (!homeContactDetails.equals("")) homeContactDetails += "\n";
            homeContactDetails += "Phone: " + homePhoneNumber;
          }
          if (mobileNumber != null && !mobileNumber.equals(""))
          {  
            if (!homeContactDetails.equals("")) homeContactDetails += "\n";
            homeContactDetails += "Mobile: " + mobileNumber;
          }
          if (homeEmailAddress != null && !homeEmailAddress.equals(""))
          {
            if (!homeContactDetails.equals("")) homeContactDetails += "\n";
            homeContactDetails += "Email:   " + homeEmailAddress;
          }
          
          // Get contact home address.
          String query2 = 
            " select Line1," +
            "        Line2," + 
            "        Line3," + 
            "        Town," + 
            "        County," + 
            "        Postcode," + 
            "        Country" +
            " from " + 
            "  tblAddress" +
            " where" + 
            "  ID = " + homeAddressID;
          ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);
          if (resultSet2.next())
          {
            String homeAddressLine1 = resultSet2.getString(1);
            String homeAddressLine2 = resultSet2.getString(2);
            String homeAddressLine3 = resultSet2.getString(3);
            String homeAddressTown = resultSet2.getString(4);
            String homeAddressCounty = resultSet2.getString(5);
            String homeAddressPostcode = resultSet2.getString(6);
            String homeAddressCountry = resultSet2.getString(7);
            if (homeAddressLine1 != null && !homeAddressLine1.equals("")) homeAddressLine1 = homeAddressLine1.trim();
            if (homeAddressLine2 != null && !homeAddressLine2.equals("")) homeAddressLine2 = homeAddressLine2.trim();
            if (homeAddressLine3 != null && !homeAddressLine3.equals("")) homeAddressLine3 = homeAddressLine3.trim();
            if (homeAddressTown != null && !homeAddressTown.equals("")) homeAddressTown = homeAddressTown.trim();
            if (homeAddressCounty != null && !homeAddressCounty.equals("")) homeAddressCounty = homeAddressCounty.trim();
            if (homeAddressPostcode != null && !homeAddressPostcode.equals("")) homeAddressPostcode = homeAddressPostcode.trim();
            if (homeAddressCountry != null && !homeAddressCountry.equals("")) homeAddressCountry = homeAddressCountry.trim();
            homeAddress = Params.formatAddress
            (
              homeAddressLine1, 
              homeAddressLine2, 
              homeAddressLine3,
              homeAddressTown,
              homeAddressCounty,
              homeAddressPostcode,
              homeAddressCountry
            );
          }
          resultSet2.close();
          
          // Add row to table
          Vector<Object> newRow = new Vector<Object>();
          newRow.addElement(contactType);
          newRow.addElement(contactName + "\n" + companyOrganisationName + "\n" + jobTitle);
          newRow.addElement(businessAddress + "\n" + businessContactDetails);
          newRow.addElement(homeAddress + "\n" + homeContactDetails);
          rows.addElement(newRow);
          
          // Add key to table
          Vector<Object> newKey = new Vector<Object>();
          newKey.addElement(new Long(ID));
          keys.addElement(newKey);
          
          // Increment current page records.
          numCurrentSetRows++;
          // lastRecordSetRow grows with each row read, so after the loop it is the one-based
          // position of the last row on this page.
          lastRecordSetRow++;
        }
        // Notify table of row changes.
        try 
        {
          // A null event tells JTable that everything changed, so it recreates the columns and
          // clears the selection; callers then reapply the column set-up and reselect a row.
          // Exceptions from listeners are ignored here.
          fireTableChanged(null);
        }
        catch (Exception tce) 
        {
        }
        
        // Set navigation label status.
        navigateLabel.setText
        (
          "Records "
          + getFirstRecordSetRow()
          + " to "
          + getLastRecordSetRow()
          + " [of "
          + getNumRecordSetRows()
          + "]"
        );
      }

      /**
       * Empties both vectors together so rows and keys stay parallel; the paging counters are not
       * touched.
       */
      public void clear() 
      {
        rows = new Vector<Vector<Object>>();
        keys = new Vector<Vector<Object>>();
        try 
        {
          fireTableChanged(null);
        }
        catch (Exception tce) 
        {
        }
      }

      /**
       * Inserts four null cells and a null key at rowId; a null key makes checkDBRow treat the row
       * as not yet stored.
       */
      public void addRow(int rowId) 
      {
        // Create new empty row in table.
        Vector<Object> newRow = new Vector<Object>(); 
        newRow.addElement(null);
        newRow.addElement(null);
        newRow.addElement(null);
        newRow.addElement(null);
        rows.insertElementAt(newRow, rowId);
            
        // Create new empty row in key table.
        Vector<Object> newKey = new Vector<Object>(); 
        newKey.addElement(null);
        keys.insertElementAt(newKey, rowId);
            
        // Notify table of row changes.
        try 
        {
          fireTableChanged(null);
        }
        catch (Exception tce) 
        {
        }
      }

      /**
       * Deletes the database record only when the row's ID still exists in tblContact; rows
       * without a stored record are just removed from the table.
       */
      public void deleteRow(int rowId) throws Exception 
      {
        try 
        {
          // Delete the row from the database.
          if (checkDBRow(rowId) == true) 
          {
            long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
            try
            {
              Contact.deleteContact(ID);
            }
            catch (Exception ex)
            {
              throw ex;
            }
          }
        }
        catch (Exception e)
        {
          throw e;
        }
        
        // Remove the row from the table.
        rows.removeElementAt(rowId);
        keys.removeElementAt(rowId);
        
        // Notify table of row changes.
        fireTableRowsDeleted(rowId, rowId);
      }
      
      /** Check if row exists as a database table row. */
      private boolean checkDBRow(int rowId) throws Exception
      {
        boolean DBrecord = false;
        if (getKeyValueAt(rowId, 0) != null) 
        {
          // Get the contact ID.
          long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
          try
          {
            // Look up the contact record for the row.
            String query = 
              " select 0" +
              " from " + 
              "  tblContact" +
              " where" + 
              "  ID = " + ID;
            resultSet = Params.db_statement.executeQuery(query);
            if (resultSet.next())
            {
              DBrecord = true;
            }
            resultSet.close();
          }
          catch (SQLException ex)
          {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
        }          
        return (DBrecord);
      }
    
      public int getFirstRecordSetRow() 
      {
        return (firstRecordSetRow);
      }
    
      public int getLastRecordSetRow() 
      {
        return (lastRecordSetRow);
      }
    
      public int getNumCurrentSetRows() 
      {
        return (numCurrentSetRows);
      }
      
      /**
       * Returns numRecords, the total from the count query, not the size of the current page.
       */
      public int getNumRecordSetRows() 
      {
        return (numRecords);
      }
      
      public boolean getEndOfRecords() 
      {
        return (endOfRecords);
      }
    
      public int getColumnCount() 
      {
        return (columnNames.length);
      }
    
      public int getRowCount() 
      {
        return (rows.size());
      }
    
      public String getColumnName(int column) 
      {
        if(columnNames[column] != null) return (columnNames[column]);
        return ("");
      }
    
      public Class getColumnClass(int column) 
      {
        if(column == 0) return (String.class); // Type
        if(column == 1) return (String.class); // Contact
        if(column == 2) return (String.class); // Business
        if(column == 3) return (String.class); // Home
        return (Object.class);
      }
    
      /**
       * Every cell is editable, which lets the multi-line editors and their click and Enter
       * handlers receive events.
       */
      public boolean isCellEditable(int row, int column) 
      {
        return (true);
      }
      
      /** Get the key value for a given row and column reference. */
      public Object getKeyValueAt(int aRow, int aColumn) 
      {
        Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
        return (key.elementAt(aColumn));
      }
    
      /** Get the row value for a given row and column reference. */
      public Object getValueAt(int aRow, int aColumn) 
      {
        Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
        return (row.elementAt(aColumn));
      }
    
      /** Set the key value for a given row and column reference. */
      public void setKeyValueAt(Object value, int row, int column) 
      {
        Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
        keyRow.setElementAt(value, column);
      }
    
      /** Set the row value for a given row and column reference. */
      public void setValueAt(Object value, int row, int column) 
      {
        Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
        dataRow.setElementAt(value, column);
        fireTableCellUpdated(row, column);
      }
    }
}
