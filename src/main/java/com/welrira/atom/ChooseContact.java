/*
 * Shows a contact-picking dialog that filters contacts by forenames, surname and email, lists the
 * matches fifty at a time, and hands the chosen contact's ID and display name back to the object
 * that opened it. The outer class builds the toolbar, filter fields, results table and paging
 * buttons. It routes Ok, double clicks, Enter and keyboard shortcuts to a shared set of actions.
 * The inner table model turns the filter fields and the current sort column into parameterised
 * SQL, counts the matches and loads one page per query. Paging state lives in the model, while
 * selection state (selectedRow, previousSelectedRow) lives in the outer class and feeds every
 * choose action, which reflectively calls showContact(Long, String) on the parent and then
 * disposes the dialog.
 */
package com.welrira.atom;

import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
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
 * Serves as the single KeyListener for the buttons, filter fields, table and cell editors, so the
 * same shortcuts and Enter/Escape handling apply wherever focus sits inside the dialog.
 */
class ChooseContact implements KeyListener
{
    /**
     * Receives the chosen contact. Only a public showContact(Long, String) method is used, looked
     * up by reflection, so any class declaring that method can open this dialog.
     */
    private Object                 parent                      ;
    /**
     * Owner used for centring the dialog, for error popups and for the wait cursor during a
     * search.
     */
    private JFrame                 parentFrame                 ;
    private EscapeDialog           dialog                      ;

    /**
     * Inner-class model: it reads this instance's filter fields and sort settings and writes the
     * paging text into navigateLabel.
     */
    private ChooseContactModel     chooseContactModel          = new ChooseContactModel()                       ;
    private JTable                 chooseContactTable          = new JTable(chooseContactModel)                 ;
    private JButton                navigateBack                ;
    private JButton                navigateForward             ;
    private JLabel                 navigateLabel               = new JLabel()                                   ;

    /**
     * Model column index the results are ordered by. 0 sorts by surname then forenames, 1 by
     * company/organisation; only header clicks change it.
     */
    private int                    sortColumn                  = 0                                              ;
    /**
     * Only ever holds "asc" or "desc", and is appended directly into the ORDER BY clause.
     */
    private String                 sortDirection               = "asc"                                          ;

    private FormattedTextField     forenames                   = new FormattedTextField(10)                     ;
    private FormattedTextField     surname                     = new FormattedTextField(10)                     ;
    private TextField              emailAddress                = new TextField(15)                              ;

    private JButton                okay                        ;

    /**
     * Set from the model just before showContact() is called, together with contactName.
     */
    private long                   contactID                   ;
    private String                 contactName                 ;

    /**
     * Row of the most recent non-empty selection. A cleared selection leaves it unchanged, so it
     * keeps pointing at a real row index rather than going to -1.
     */
    private int                    selectedRow                 = 0                                              ;
    /**
     * Selection before the latest change. Enter typed in the table uses it, because the table
     * moves the selection before keyTyped runs.
     */
    private int                    previousSelectedRow         = 0                                              ;

    /**
     * Uses the application frame from Params as the owner; the dialog is built and shown before
     * the constructor returns.
     */
    ChooseContact(Object parent)
    {
        this.parent            = parent                               ;
        this.parentFrame       = Params.frame                         ;
        createDialog()                                                ;
    }

    /**
     * Same as the one-argument form, but centres over and reports errors to the given frame.
     */
    ChooseContact(Object parent, JFrame parentFrame)
    {
        this.parent            = parent                               ;
        this.parentFrame       = parentFrame                          ;
        createDialog()                                                ;
    }

    /**
     * Builds every part, runs the first search, lays out, centres and shows the dialog, in that
     * order.
     */
    private void createDialog()
    {
        dialog = new EscapeDialog(parentFrame, "Contacts", false)     ;
        dialog.addWindowListener(new WindowAdapter(){
            // Focus requests made while building run before setVisible, so focus is put on the
            // forenames field again once the window has actually opened.
            public void windowOpened(WindowEvent e){
                forenames.requestFocus()                               ;
            }
        })                                                             ;

        JToolBar  toolBar        = createToolBar()                    ;
        JPanel    filterPanel    = setupFilterPanel()                 ;
        JScrollPane resultsPane  = resultsTable()                     ;
        JPanel    navigationPanel= setupNavigationPanel()             ;

        // init() runs the first search, and find() touches okay, the navigation buttons and the
        // table, so this call must come after the setup calls above.
        init()                                                        ;

        // Stacks the filter, results and navigation rows vertically, with 10- and 5-pixel gaps
        // between them.
        Box       workBox        = Box.createVerticalBox()            ;
        Box       filterBox      = Box.createHorizontalBox()          ;
        Box       resultsBox     = Box.createHorizontalBox()          ;
        Box       navigationBox  = Box.createHorizontalBox()          ;


        filterBox.add(filterPanel)                                    ;
        resultsBox.add(resultsPane)                                   ;          
        navigationBox.add(navigationPanel)                            ;          

        workBox.add(filterBox)                                        ;
        workBox.add(Box.createVerticalStrut(10))                      ;
        workBox.add(resultsBox)                                       ;
        workBox.add(Box.createVerticalStrut(5))                       ;
        workBox.add(navigationBox)                                    ;

        JPanel    workPanel      = new JPanel()                       ;
        workPanel.add(workBox)                                        ;
        workPanel.setBorder(new EmptyBorder(0  , 10, 0, 10)) ;


        dialog.getContentPane().add(toolBar  , BorderLayout.NORTH)    ;
        dialog.getContentPane().add(workPanel, BorderLayout.CENTER)   ;
        // pack() sizes the dialog first, so the width and height read below are real values.
        dialog.pack()                                                 ;

        Point point = parentFrame.getLocation()                       ;
        int frameHeight = parentFrame.getHeight()                     ;
        int frameWidth  = parentFrame.getWidth()                      ;
        int dialogHeight= dialog.getHeight()                          ;
        int dialogWidth = dialog.getWidth()                           ;
        // Centres the dialog over the owner by offsetting the owner's top-left corner by half the
        // size difference. For an 800x600 frame at (100,100) and a 500x450 dialog the offset is
        // (150,75), which places the dialog at (250,175).
        int translateX = (frameWidth / 2) - (dialogWidth / 2)         ;
        int translateY = (frameHeight / 2) - (dialogHeight / 2)       ;
        point.translate(translateX, translateY)                       ;
        dialog.setLocation(point)                                     ;

        dialog.setVisible(true)                                       ;
    }

  /**
   * Toolbar with Clear (empties the filters and results), Find (runs the search) and Clear filter
   * (empties only the fields), with a 10-pixel gap before Clear filter. Each button also carries
   * the shortcut listener.
   */
  private JToolBar createToolBar()
  {
    JButton clearButton = new JButton(Images.clearIcon)                        ;
    clearButton.setPreferredSize(new Dimension(22, 22))                        ;
    clearButton.setToolTipText("Clear")                                        ;
    clearButton.addKeyListener(this)                                           ;
    clearButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        clear()                                                                ;
      }
    })                                                                         ;

    JButton clearFilterButton = new JButton(Images.clearFilterIcon)            ;
    clearFilterButton.setPreferredSize(new Dimension(22, 22))                  ;
    clearFilterButton.setToolTipText("Clear filter")                           ;
    clearFilterButton.addKeyListener(this)                                     ;
    clearFilterButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        clearFilter()                                                          ;
      }
    })                                                                         ;

    JButton findButton  = new JButton(Images.findIcon)                         ;
    findButton.setPreferredSize(new Dimension(22, 22))                         ;
    findButton.setToolTipText("Find")                                          ;
    findButton.addKeyListener(this)                                            ;
    findButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        find()                                                                 ;
      }
    })                                                                         ;

    JToolBar toolBar = new JToolBar()                                          ;

    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0))                   ;
    toolBar.add(clearButton)                                                   ;
    toolBar.add(findButton)                                                    ;

    toolBar.addSeparator(new Dimension(10,0))                                  ;

    toolBar.add(clearFilterButton)                                             ;
    toolBar.setFloatable(false)                                                ;
    toolBar.setBorder(new BevelBorder(BevelBorder.RAISED))                     ;
    
    return  toolBar                                                            ;
  }


  /**
   * Builds two rows of filter fields plus the Ok button, which stays disabled until a search
   * returns at least one row.
   */
  private JPanel setupFilterPanel()
  {
    okay = new JButton("Ok")                                                     ;
    okay.setMnemonic('O')                                                        ;
    okay.setEnabled(false)                                                       ;
    okay.setToolTipText("Accept the currently selected contact")                 ;
    okay.setPreferredSize(new Dimension(65, 25))                                 ;
    okay.addKeyListener(this)                                                    ;
    okay.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // With no rows there is nothing to read at selectedRow, so Ok then just closes the
            // dialog without calling the parent.
            if(chooseContactModel.getRowCount() > 0)
            {
                // Reads the key and column 0 (the formatted name) of the last selected row on the
                // current page.
                contactID = chooseContactModel.getKeyValueAt(selectedRow)            ;
                contactName = (String)chooseContactModel.getValueAt(selectedRow, 0)  ;
                showContact()                                                        ;
            }

            dialog.dispose()                                                  ;
        }
    })                                                                     ;


    forenames.addKeyListener(this)                                                    ;

    surname.addKeyListener(this)                                                      ;

    emailAddress.addKeyListener(this)                                               ;

      JPanel filterPanel1 = new JPanel()                                                ;

      filterPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0))                   ;
      filterPanel1.add(new JLabel("Forenames: "))                   ;
      filterPanel1.add(forenames)                                                     ;
      filterPanel1.add(new JLabel("     Surname: "))  ;
      filterPanel1.add(surname)                                                  ;
      filterPanel1.add(new JLabel("          "))  ;
      filterPanel1.add(okay)                                                         ;

      JPanel filterPanel2 = new JPanel()                                                ;

      filterPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0))                   ;
      filterPanel2.add(new JLabel("Email:            "))                   ;
      filterPanel2.add(emailAddress)                                                     ;

    JPanel filterPanel = new JPanel()                                          ;

    // A GridLayout of 2 rows and 0 columns gives each filter row an equal-height line. The padding
    // labels line up the fields.
    filterPanel.setLayout(new GridLayout(2, 0, 0, 0))                          ;
    filterPanel.add(filterPanel1)                                              ;
    filterPanel.add(filterPanel2)                                              ;

    return  filterPanel                                                        ;
  }

  /**
   * Wraps the table in a scroll pane and sizes it. It also wires header clicks to sorting, tracks
   * the selection and makes a double click choose the contact.
   */
  private JScrollPane resultsTable()
  {
      final JScrollPane scrollpane = new JScrollPane(chooseContactTable)                                ;

      // A 450-pixel viewport width matches the column widths of 150 and 300 set in
      // setColumnSizes().
      chooseContactTable.setPreferredScrollableViewportSize(new Dimension(450, 350))    ;
      
      setColumnSizes();
      
      setColumnCells();
      
      chooseContactTable.setShowHorizontalLines(false)                                  ;
      // Doubling the default row height gives the multi-line renderers room for two lines of text.
      chooseContactTable.setRowHeight(chooseContactTable.getRowHeight() * 2)            ; 
      final JTableHeader th = chooseContactTable.getTableHeader()                       ;
      th.addMouseListener(new MouseAdapter()
      {
          public void mouseClicked(MouseEvent e)
          {
              TableColumnModel columnModel = chooseContactTable.getColumnModel()        ;

              // A click past the last column gives -1 from getColumnIndexAtX, and
              // convertColumnIndexToModel passes a negative index through, so the check below
              // ignores such clicks.
              int viewColumn = columnModel.getColumnIndexAtX(e.getX())                  ;
              int column = chooseContactTable.convertColumnIndexToModel(viewColumn)     ;
              if(    e.getClickCount() == 1
                  && column != -1)
              {
                  // Clicking the current sort column flips the direction, and clicking another
                  // column starts it ascending. For example, Name asc becomes Name desc after a
                  // click on Name, and a click on Company then gives Company asc.
                  if(column == sortColumn)
                  {
                      if(sortDirection.equals("asc"))
                      {
                           sortDirection = "desc" ;
                      }
                      else
                      {
                           sortDirection = "asc" ;
                      }
                  }
                  else
                  {
                         sortDirection = "asc"           ;
                  }

                  sortColumn = column;
                  // find() rebuilds the query with the new ORDER BY and returns to the first page.
                  find()                                 ;

              }
          }
      })                                                                                ;
      chooseContactTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
          public void valueChanged(ListSelectionEvent e)
          {
              if(selectedRow < 0)
              {
                  previousSelectedRow = 0       ;
              }
              else
              {
                  // Remembers where the selection was before this change, for Enter handling in
                  // keyTyped.
                  previousSelectedRow = selectedRow       ;
              }

              // The minimum index is -1 when a reload clears the selection. The check keeps
              // selectedRow at its last valid value until addRowSelectionInterval(0,0) moves it to
              // row 0.
              int row = ((ListSelectionModel) e.getSource()).getMinSelectionIndex() ; 
              if(row >= 0)
              {
                  selectedRow = row  ;
              }
          }
      })                                                                    ;
      chooseContactTable.addMouseListener(new MouseAdapter(){
          public void mouseClicked(MouseEvent e)
          {
              // Uses selectedRow, which the first click of the pair has already updated through
              // the selection listener.
              if (e.getClickCount() == 2)
              {
                  contactID = chooseContactModel.getKeyValueAt(selectedRow)            ;
                  contactName = (String)chooseContactModel.getValueAt(selectedRow, 0)  ;
                  showContact()                                                        ;
                  dialog.dispose()                              ;
              }
          }
      })                                                        ;

      chooseContactTable.addKeyListener(this)                    ;
      return  scrollpane                                         ;
  }



  /**
   * Builds the paging label on the left and the back/forward buttons on the right. Both buttons
   * start disabled, and find() enables forward only when there is more than one page.
   */
  private JPanel setupNavigationPanel()
  {
      navigateBack = new JButton(Images.backIcon)                                  ;
      navigateForward = new JButton(Images.forwardIcon)                            ;

      navigateBack.setToolTipText("Previous group of records")                     ;
      navigateForward.setToolTipText("Next group of records")                      ;

      navigateBack.setPreferredSize(new Dimension(22, 22))                         ;
      navigateForward.setPreferredSize(new Dimension(22, 22))                      ;
      navigateBack.setEnabled(false)                                               ;
      navigateForward.setEnabled(false)                                            ;
      navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN))        ;
      navigateLabel.setForeground(Color.black)                                     ;

      navigateBack.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae)
      {
          try
          {
              // The wait cursor is shown on the button only, while the page query runs.
              navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))                  ;
              // Re-runs the full query and skips ahead to the earlier page; it returns without
              // change when already on page one.
              chooseContactModel.previousRecordSet();
              navigateBack.setCursor(Cursor.getDefaultCursor())                                       ;
              // Reloading fires a null table event, which JTable treats as a structure change. It
              // rebuilds the columns from the model and clears the selection, so widths, renderers
              // and editors are reapplied here and row 0 is reselected.
              setColumnSizes();
              setColumnCells();
              chooseContactTable.addRowSelectionInterval(0,0)         ;
              chooseContactTable.requestFocus()                        ;
              // Back is enabled unless the page starts at record 1, and forward is enabled unless
              // the model found no rows after this page.
              if(chooseContactModel.getFirstRecordSetRow() == 1)
              {
                   navigateBack.setEnabled(false)                                                     ;
              }
              else
              {
                  navigateBack.setEnabled(true)                                                      ;
              }
              if(chooseContactModel.getEndOfRecords())
              {
                  navigateForward.setEnabled(false)                                                  ;
              }
              else
              {
                  navigateForward.setEnabled(true)                                                   ;
              }
          }
          catch (Exception e)
          {
              JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
          }
      }
    })                                                                         ;

    navigateForward.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae)
      {
          try
          {
                  
              navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))             ;
              // Skips the rows already shown (lastRecordSetRow of them) and loads the next fifty.
              chooseContactModel.nextRecordSet();
              navigateForward.setCursor(Cursor.getDefaultCursor())                                  ;
              setColumnSizes();
              setColumnCells();
              chooseContactTable.addRowSelectionInterval(0,0)           ;
              chooseContactTable.requestFocus()                          ;
              if(chooseContactModel.getFirstRecordSetRow() == 1)
              {
                  navigateBack.setEnabled(false)                                                    ;
              }
              else
              {
                  navigateBack.setEnabled(true)                                                     ;
              }
              if(chooseContactModel.getEndOfRecords())
              {
                  navigateForward.setEnabled(false)                                                 ;
              }
              else
              {
                  navigateForward.setEnabled(true)                                                  ;
              }
          }
          catch (Exception e)
          {
              JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
          }
      }
    })                                                                           ;


    // A GridLayout of 0 rows and 2 columns puts the label and the buttons side by side in equal
    // halves.
    JPanel navLabelPanel = new JPanel()                                ;
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0))                     ;
    navLabelPanel.add(navigateLabel)                                                   ;

    JPanel navButtonPanel = new JPanel()                               ;
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0))                   ;
    navButtonPanel.add(navigateBack)                                                   ;
    navButtonPanel.add(navigateForward)                                                ;

    JPanel  navPanel = new JPanel()                                     ;

    navPanel.setLayout(new GridLayout(0, 2, 0, 0))                          ;
    navPanel.add(navLabelPanel)                                             ;
    navPanel.add(navButtonPanel)                                            ;

    return  navPanel                                                        ;
  }


    /**
     * Must run after every model reload, because a null change event makes the table recreate its
     * columns with default widths.
     */
    private void setColumnSizes()
    {
        TableColumn column                      = null                              ;

        column = chooseContactTable.getColumnModel().getColumn(0)                            ;
          column.setPreferredWidth(150)                                                      ;
        column = chooseContactTable.getColumnModel().getColumn(1)                            ;
          column.setPreferredWidth(300)                                                      ;
    }

    /**
     * Installs a centred header with a tooltip, plus a multi-line renderer and editor for each
     * column. Like setColumnSizes, it is reapplied after each reload.
     */
    private void setColumnCells()
    {
          TableCellRenderer headerRenderer = chooseContactTable.getTableHeader().getDefaultRenderer()     ;
          // The instanceof check skips the tooltip and centring when the header's default renderer
          // is some other type.
          if(headerRenderer instanceof DefaultTableCellRenderer)
          {
              ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contacts")                ;
              ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER)          ;
          }

          MultiLineCellRenderer multiLineRenderer               = new MultiLineCellRenderer()                             ;
          MultiLineCellEditor   editor                          = null                                                         ;

          multiLineRenderer                = new MultiLineCellRenderer(false);

          multiLineRenderer.setToolTipText("Contact name")                                             ;
          chooseContactTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer)                       ;
          // Cells are editable because isCellEditable returns true, so a click may land on the
          // editor component rather than the table. The same double-click choose action is
          // therefore attached to the editor.
          editor = new MultiLineCellEditor(parentFrame, "Contact Name", false, false)                ;
          editor.addMouseListener(new MouseAdapter(){
              public void mouseClicked(MouseEvent e)
              {
                  if (e.getClickCount() == 2)
                  {
                      contactID = chooseContactModel.getKeyValueAt(selectedRow)                       ;
                      contactName = (String)chooseContactModel.getValueAt(selectedRow, 0)             ;
                      showContact()                                                                   ;
                      dialog.dispose()                                                         ;
                  }
              }
          })                                                                                          ;
          // Editors get the shortcut listener too, so Enter, Escape and the Ctrl shortcuts also
          // work while a cell editor has focus.
          editor.addKeyListener(this)                                                                 ;
          chooseContactTable.getColumnModel().getColumn(0).setCellEditor(editor)                                   ;

          // Each column gets its own renderer instance, so each keeps its own tooltip text.
          multiLineRenderer                = new MultiLineCellRenderer(false);
          multiLineRenderer.setToolTipText("Contact company/organisation")                             ;
          chooseContactTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer)                       ;
          editor = new MultiLineCellEditor(parentFrame, "Contact Company/Organisation", false, false)           ;
          editor.addMouseListener(new MouseAdapter(){
              public void mouseClicked(MouseEvent e)
              {
                  if (e.getClickCount() == 2)
                  {
                      contactID = chooseContactModel.getKeyValueAt(selectedRow)                    ;
                      contactName = (String)chooseContactModel.getValueAt(selectedRow, 0)  ;
                      showContact()                                                                ;
                      dialog.dispose()                               ;
                  }
              }
          })                                                                                     ;
          editor.addKeyListener(this)                                                          ;
          chooseContactTable.getColumnModel().getColumn(1).setCellEditor(editor)                                    ;
    }

  // Calls showContact(Long, String) on the parent, whatever its type
  private void showContact()
  {
      try
      {
          // getMethod matches parameter types exactly and finds only public methods. The parent
          // must therefore declare a public showContact(Long, String) with a boxed Long, not a
          // primitive long.
          Class[] parameterTypes = { Long.class, String.class }               ;
          Object[] arguments     = { new Long(contactID), contactName }     ;
          Method  showContactMethod = parent.getClass().getMethod("showContact", parameterTypes) ;
          // Reflection failures are printed to standard error and otherwise ignored; every caller
          // still disposes the dialog afterwards.
          showContactMethod.invoke(parent, arguments)                         ;
      }
      catch (NoSuchMethodException e)
      {
          e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
          e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
          e.printStackTrace();
      }
  }

    /**
     * Ctrl+F runs the search, Ctrl+L clears everything, Ctrl+G clears only the filter fields and
     * Alt+F1 opens help. The pressed stroke and the templates are built the same way from key code
     * and modifier mask, so a match needs exactly those modifiers; Ctrl+Shift+F, for example, does
     * nothing.
     */
    public void keyPressed(KeyEvent ke)
    {
        KeyStroke keyStroke  = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers())   ;
        KeyStroke ctrlF      = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK)    ;
        KeyStroke ctrlL      = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK)    ;
        KeyStroke ctrlG      = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK)    ;
        KeyStroke altF1      = KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_MASK)    ;
        if(keyStroke.equals(ctrlF))
        {
              find()                                    ;
        }
        if(keyStroke.equals(ctrlL))
        {
              clear()                                   ;
        }
        if(keyStroke.equals(ctrlG))
        {
              clearFilter()                             ;
        }
        if(keyStroke.equals(altF1))
        {
              // Opens the contact help page through the application's navigation object, owned by
              // this dialog.
              Params.navigation.showHelpPage(dialog, "Contact.html");
        }
    }

    public void keyReleased(KeyEvent ke)
    {
    }

    /**
     * Enter chooses a contact and closes; Escape closes without choosing. keyTyped reports
     * characters, so Enter arrives as '\n' and Escape as the character equal to VK_ESCAPE.
     */
    public void keyTyped(KeyEvent ke)
    {
        if(chooseContactModel.getRowCount() > 0)
        {
            // Example: with row 3 selected, Enter in the table moves the selection to row 4. The
            // listener sets previousSelectedRow to 3 and selectedRow to 4, so row 3 is the one
            // chosen.
            int rowID = selectedRow                                                                 ;
            // Enter in the table has already moved the selection on by the time this runs
            if(ke.getSource() instanceof JTable)
            {
                rowID = previousSelectedRow                                                         ;
            }
            if(rowID < 0)
            {
                rowID = 0                 ;
            }

            // Enter typed in a filter field or on a button also chooses the currently selected row
            // rather than starting a new search.
            if(ke.getKeyChar() == '\n')
            {
                 contactID = chooseContactModel.getKeyValueAt(rowID)                                ;
                 contactName = (String)chooseContactModel.getValueAt(rowID, 0)                      ;
                 showContact()                            ;
                 dialog.dispose()            ;
            }
        }
        // Checked outside the row-count test, so Escape closes the dialog even when the list is
        // empty.
        if (ke.getKeyChar() == KeyEvent.VK_ESCAPE)
        {
            dialog.dispose()                                ;
        }
    }

  
    /**
     * Sets the format style on the two name fields, then searches with empty filters, which lists
     * the first page of all contacts.
     */
    public void init()
    { 
        forenames.setFormatStyle((byte) 2)                                  ;
        surname.setFormatStyle((byte) 2)                                    ;

        find()                                                              ;
        forenames.requestFocus()                                            ;
    }

    /**
     * Empties the fields only; the table keeps its current results until the next search.
     */
    public void clearFilter()
    {
        forenames.setText("")                                               ;
        surname.setText("")                                                 ;
        emailAddress.setText("")                                            ;
    }

    /**
     * Resets to an empty state without querying: Ok is disabled, fields and table are emptied and
     * the paging controls are hidden.
     */
    public void clear()
    {
      okay.setEnabled(false)                                             ;

      clearFilter()                                                                     ;

      chooseContactModel.clear()                                                        ;

      setColumnSizes()                                                                  ;
      setColumnCells()                                                                  ;

      navigateBack.setVisible(false)                                                    ;
      navigateForward.setVisible(false)                                                 ;
      navigateLabel.setVisible(false)                                                   ;
    }

    /**
     * Runs the search from page one with the current filters and sort, then sets Ok and the paging
     * controls from the result.
     */
    public void find()
    {
        // Shows the wait cursor on the owner, the dialog and the header while the count and
        // first-page queries run. Query errors are caught below, so the reset at the end is
        // reached after a failure too.
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))                       ;
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))                            ;

        chooseContactTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))        ;

        try
        {
            // If the page query itself fails, the model's rows were already replaced by an empty
            // vector, so the branch below reports no matches.
            chooseContactModel.executeQuery();
        }
        catch (Exception e)
        {
             JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
        }

        setColumnSizes();
        setColumnCells();

        // With no rows, the paging controls and Ok are hidden or disabled, so no action can read a
        // row that does not exist.
        if(chooseContactModel.getRowCount() < 1)
        {
            chooseContactModel.clear()                                                              ;
            chooseContactModel.clear()                                                              ;
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false)                                                          ;
            navigateForward.setVisible(false)                                                       ;
            navigateLabel.setVisible(false)                                                         ;
            okay.setEnabled(false)                                                                  ;

            // The message goes to the main application's status line, not to this dialog.
            Params.navigation.setStatus("No matching entries found")                                ;
        }
        else
        {
            // Selecting row 0 gives Ok and Enter a defined target; the selection listener sets
            // selectedRow to 0.
            chooseContactTable.addRowSelectionInterval(0,0)                       ;
            chooseContactTable.requestFocus()                                      ;
            navigateBack.setVisible(true)                                                           ;
            navigateForward.setVisible(true)                                                        ;
            navigateLabel.setVisible(true)                                                          ;
            // A new search starts on page one, so back starts disabled, and forward is enabled
            // only when the model saw more rows after this page.
            navigateBack.setEnabled(false)                                                          ;
            if(!chooseContactModel.getEndOfRecords())
            {
                navigateForward.setEnabled(true)                                                    ;
            }

            okay.setEnabled(true)                                                                   ;
        }

        parentFrame.setCursor(Cursor.getDefaultCursor())                                            ;
        dialog.setCursor(Cursor.getDefaultCursor())                                                 ;
        chooseContactTable.getTableHeader().setCursor(Cursor.getDefaultCursor())                             ;
        // Resizes the dialog to fit after the paging controls have appeared or disappeared.
        dialog.pack()                                                                               ;
    }

    /**
     * Disposes the dialog if it was created; it can be called to close the picker from outside.
     */
    public void close()
    {
        if(dialog != null)
        {
              dialog.dispose()                                   ;
        }
    }
    
    /**
     * Table model holding one page of contacts. rows holds [formatted name, company] for each
     * entry, and keys holds the matching contact ID at the same index. Each page load re-runs the
     * full query and skips the earlier rows, so no result set stays open between pages.
     */
    class ChooseContactModel extends AbstractTableModel
    {
      /**
       * Select and count SQL are built by executeQuery. Both share the same WHERE clause and
       * parameters, and only the select gets ORDER BY.
       */
      String         query               ;
      String         countQuery          ;
      ResultSet      resultSet           ;

      String[ ]      columnNames             = {                     "Name"
                                               ,"Company/Organisation"
                                               }                        ;
      Vector<Vector<Object>>    rows                   = new Vector<Vector<Object>>()          ;
      Vector<Long>   keys                    = new Vector<Long>()         ;
      /**
       * Bound values for the ? placeholders, in placeholder order. They are rebuilt on each
       * executeQuery and reused by every paging query.
       */
      Vector<String> parameters              = new Vector<String>()       ;

      /**
       * Set once the result set had no row after the current page.
       */
      boolean        endOfRecords        = false                 ;

      /**
       * 1-based position, in the full ordered result, of the current page's first row.
       */
      int            firstRecordSetRow   = 1                     ;
      /**
       * 1-based position of the current page's last row, and 0 before the first page loads. It is
       * also the number of rows nextRecordSet skips to reach the next page.
       */
      int            lastRecordSetRow    = 0                     ;
      /**
       * Total matches reported by the count query.
       */
      int            numRecords          = 0                     ;
      /**
       * Number of rows on the current page, fewer than 50 on a short last page. previousRecordSet
       * needs it to step back the right distance.
       */
      int            numCurrentSetRows   = 0                     ;
      /**
       * Page size: the most rows loadRecordSet reads per page.
       */
      int            numRecordSetRows    = 50                    ;

      public ChooseContactModel()
      {
      }

      // Runs the given SQL with the current filter values bound to its placeholders
      private ResultSet runQuery(String sql) throws SQLException
      {
          // Prepares a new statement on the connection behind the shared Params.db_statement;
          // closeResultSet() closes it with its result set.
          PreparedStatement statement = Params.db_statement.getConnection().prepareStatement(sql) ;
          for(int i = 0; i < parameters.size(); i++)
          {
              // JDBC parameter indexes start at 1, hence i + 1.
              statement.setString(i + 1, parameters.elementAt(i))             ;
          }
          return statement.executeQuery()                                     ;
      }

      private void closeResultSet() throws SQLException
      {
          // The statement is fetched before the close, since a closed result set may refuse to
          // return it. Closing the statement then releases the one runQuery prepared.
          Statement statement = resultSet.getStatement()                      ;
          resultSet.close()                                                   ;
          if(statement != null)
          {
              statement.close()                                               ;
          }
      }

      /**
       * Builds the SQL from the non-empty fields and the sort settings, refreshes the total count,
       * resets paging to the start and loads page one.
       */
      public void executeQuery() throws Exception
      {
          // Column order here fixes the positional getters in loadRecordSet: 1 ID, 2 Salutation, 3
          // Forenames, 4 Surname, 5 CompanyOrganisationName.
          query      = " select ID,"                 +
                       "\t     Salutation,"           +
                       "\t     Forenames,"            +
                       "\t     Surname,"              +
                       "        CompanyOrganisationName" +
                       " from   tblContact"     ;

          countQuery = " select count(*)"                     +
                       " from   tblContact"     ;

          // Each non-empty field appends one condition, joined with "and". With forenames "ann"
          // and email "x", the clause is where Forenames like ? and (BusinessEmailAddress like ?
          // or HomeEmailAddress like ?), bound to "%ann%", "%x%", "%x%".
          String  whereClause = null              ;
          parameters = new Vector<String>()       ;

          if(!(forenames.getText().equals("") == true))
          {
              if(whereClause == null)
                  whereClause = " where Forenames like ?";
              else
                  whereClause += " and Forenames like ?";
              // Wrapping the text in % on both sides matches it anywhere in the column. A % or _
              // typed by the user also acts as a LIKE wildcard.
              parameters.addElement("%" + forenames.getText() + "%");
          }

          if(!(surname.getText().equals("") == true))
          {
              if(whereClause == null)
                  whereClause = " where Surname like ?";
              else
                  whereClause += " and Surname like ?"; 
              parameters.addElement("%" + surname.getText() + "%");
          }

          if(!(emailAddress.getText().equals("") == true))
          {
              if(whereClause == null)
                  whereClause = " where (BusinessEmailAddress like ?"
                              +   " or HomeEmailAddress like ?)";
              else
                  whereClause += " and (BusinessEmailAddress like ?"
                              +   " or HomeEmailAddress like ?)";
              // Added twice because the email condition has two placeholders, one for each address
              // column.
              parameters.addElement("%" + emailAddress.getText() + "%");
              parameters.addElement("%" + emailAddress.getText() + "%");
          }

        // Count and select share an identical WHERE clause, so the total agrees with the rows that
        // can be paged through.
        if(whereClause != null)
        {
            query      += whereClause                     ;
            countQuery += whereClause                     ;
        }
        

          // The direction applies to both name keys: sortColumn 0 with "desc" gives "order by
          // Surname desc, Forenames desc".
          if(sortColumn == 0)
          {
                 query += " order by Surname "  + sortDirection
                       + ", Forenames " + sortDirection         ;
          }
          if(sortColumn == 1)
          {
                 query += " order by CompanyOrganisationName "  + sortDirection       ;
          }
        try
        {
             // A count failure is shown, but the page still loads, and numRecords keeps its
             // previous value.
             getNumRecords()                                                    ;
        }
        catch (Exception ex)
        {
             JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
        }

          // Setting first to 1, last to 0 and endOfRecords to false makes nextRecordSet below load
          // rows 1 to 50 without skipping any.
          firstRecordSetRow   = 1                                             ;
          lastRecordSetRow    = 0                                                ;

          endOfRecords        = false                                               ;

          try
          {
                 nextRecordSet()                                                  ;
          }
          catch (Exception e)
          {
               throw e                                                            ;
          }
      }

    /**
     * count(*) without grouping returns a single row, and its first column is stored as the total.
     */
    public void getNumRecords() 
    throws Exception
    {
        try
        {
            resultSet     = runQuery(countQuery)                                   ;

            if(resultSet.next())
            {
                numRecords = resultSet.getInt(1)                                    ;       
            }

            closeResultSet()                                                       ;
        }
        catch (SQLException ex)
        {
            // SQLExceptions are rewrapped with the SQL state and vendor error code appended to the
            // message, which callers show in an error dialog.
            throw new Exception(ex.getMessage() + " ["     + ex.getSQLState() + "] " +
                                "Database error code:" + ex.getErrorCode())     ;
        }
    }

      /**
       * Loads the page after the current one. Once endOfRecords is set it returns at once, leaving
       * rows as they were.
       */
      public void nextRecordSet()
      throws Exception
      {
          if(endOfRecords)
          {
              return                                                                               ;
          }
          // Fresh vectors are assigned before querying, so a failed query leaves an empty page
          // rather than the old rows.
          rows = new Vector<Vector<Object>>()                                                             ;
          keys = new Vector<Long>()                                                         ;

          try
          {
              resultSet =  runQuery(query)                                                            ;
          }
          catch (SQLException ex)
          {
              throw new Exception(ex.getMessage() + " ["     + ex.getSQLState() + "] "  +
                                  "Database error code:" + ex.getErrorCode())                 ;
          }

          // Skips the lastRecordSetRow rows already seen, leaving firstRecordSetRow one past them.
          // After page one (last 50) the loop runs 50 times, first becomes 51, and loadRecordSet
          // takes rows 51 to 100.
          if(lastRecordSetRow > 0)
          {
              firstRecordSetRow = 1                          ;

              while(firstRecordSetRow <= lastRecordSetRow)
              {
                    resultSet.next()                         ;

                    firstRecordSetRow++ ;
              }
          }

          try
          {
              loadRecordSet()    ;
          }
          catch (Exception e)
          {
              throw e                          ;
          }

          closeResultSet()                                                                              ;
      }

      /**
       * Loads the page before the current one; on page one it does nothing.
       */
      public void previousRecordSet()
      throws Exception
      {
          if(firstRecordSetRow == 1)
          {
              return                            ;
          }
          rows = new Vector<Vector<Object>>()                           ;
          keys = new Vector<Long>()           ;

          try
          {
              resultSet =  runQuery(query)                              ;
          }
          catch (SQLException ex)
          {
              throw new Exception(ex.getMessage() + " ["     + ex.getSQLState() + "] "  +
                                  "Database error code:" + ex.getErrorCode())    ;
          }

          // Skips lastRecordSetRow minus (current page size + one full page) rows. With 120
          // matches on the last page (first 101, last 120, current 20), it skips 120 - 70 = 50
          // rows, first becomes 51 and last 50, and rows 51 to 100 reload. From page two (last
          // 100, current 50) nothing is skipped and last returns to 0.
          if(firstRecordSetRow > 1)
          {
              // The page being left lies after the one loaded, so the end flag is cleared.
              endOfRecords = false                                              ;
              firstRecordSetRow = 1                                ;
              while(firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))
              {
                  resultSet.next()                                      ;
                  firstRecordSetRow++ ;
              }

              lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows)          ;
          }

          try
          {
              loadRecordSet()                        ;
          }
          catch (Exception e)
          {
              throw e                                   ;
          }

          closeResultSet()                                  ;
      }

      /**
       * Reads up to numRecordSetRows rows from the cursor into rows and keys, advancing
       * numCurrentSetRows and lastRecordSetRow for each. It then notifies the table and refreshes
       * the paging label.
       */
      private void loadRecordSet()
              throws Exception
      {
          numCurrentSetRows = 0                        ;

          for(int row = 0
              ; row < numRecordSetRows
              ; row++)
          {
              // Running out partway through a page marks the end of the records.
              if(! resultSet.next())
              {
                  endOfRecords = true                  ;

                  break                                                                   ;
              }

              // These locals shadow the outer fields of the same names; they hold only this row's
              // column values.
              long   contactID                    = resultSet.getLong(1)                  ;
              String salutation                   = resultSet.getString(2)                ;
              String forenames                    = resultSet.getString(3)                ;
              String surname                      = resultSet.getString(4)                ;
              String companyOrganisationName      = resultSet.getString(5)                ;

              // Any text column may be null; only non-null values are trimmed.
              if(salutation != null)
              {
                   salutation = salutation.trim()                                         ;
              }
              if(forenames != null)
              {
                   forenames = forenames.trim()                                            ;
              }
              if(surname != null)
              {
                   surname = surname.trim()                                               ;
              }
              if(companyOrganisationName != null)
              {
                   companyOrganisationName = companyOrganisationName.trim()                ;
              }

              // Column 0 holds whatever Params.formatName builds from the three trimmed parts. The
              // same string becomes contactName when this row is chosen.
              String name = Params.formatName(salutation, forenames, surname)          ;

              Vector<Object>  newRow                          = new Vector<Object>()                 ;

              newRow.addElement(name)                                                            ;
              newRow.addElement(companyOrganisationName)                                         ;

              rows.addElement(newRow)                                                            ;
              keys.addElement(new Long(contactID))                                      ;

              numCurrentSetRows++                  ;
              lastRecordSetRow++                    ;
          }
          // A full page may also be the last one, so one more row is peeked to set endOfRecords
          // and let forward be disabled. The peeked row is not lost, because the next page re-runs
          // the query and skips by count.
          if(! endOfRecords && ! resultSet.next())
          {
              endOfRecords = true                  ;
          }


          try
          {
              // A null event makes JTable rebuild its columns and clear its selection, which is
              // why callers reapply the column settings and reselect row 0.
              fireTableChanged(null)                           ;
          }
          catch (Exception e)
          {
          }
          // On the second page of 120 matches this reads "Records 51 to 100 [of 120]".
          navigateLabel.setText("Records " + getFirstRecordSetRow() + " to "
                                + getLastRecordSetRow()
                                + " [of " + getNumRecordSetRows() + "]")                 ;
      }

      /**
       * Empties both vectors and notifies the table. Counters and label are untouched, which is
       * why callers hide the paging controls themselves.
       */
      public void clear()
      {
            rows = new Vector<Vector<Object>>()                            ;
            keys = new Vector<Long>()             ;

          try
          {
              fireTableChanged(null)  ;
          }
          catch (Exception e)
          {
          }
      }

      public int getFirstRecordSetRow()
      {
          return   firstRecordSetRow                                                          ;
      }

      public int  getLastRecordSetRow()
      {
          return   lastRecordSetRow                                                           ;
      }

      public int getNumCurrentSetRows()
      {
          return   numCurrentSetRows                                                          ;
      }

      /**
       * Returns the total match count from the count query, shown as the "of" figure in the label.
       */
      public int getNumRecordSetRows()
      {
          return   numRecords                                                                 ;
      }

      public boolean getEndOfRecords()
      {
          return   endOfRecords                                                               ;
      }

      public int getColumnCount()
      {
          return columnNames.length                                                           ;
      }

      /**
       * Counts only the rows on the current page, at most 50, not the total.
       */
      public int getRowCount()
      {
          return rows.size()                                                                  ;          
      }

      public String getColumnName(int column)
      {
          if(columnNames[column] != null)
          {
              return columnNames[column]                                                      ;          
          }
          else
          {
              return ""                                                                       ;
          }
      }

      /**
       * Both columns hold text, so either index returns String.class.
       */
      public Class getColumnClass(int column)
      {
          if(column == 0)
          {
              return String.class                                                            ;
          }
          if(column == 1)
          {
              return String.class                                                            ;
          }
          
          return Object.class                                                             ;
      }

      /**
       * Every cell is editable, so the multi-line editors can open; edits reach only the in-memory
       * row through setValueAt.
       */
      public boolean isCellEditable(int row, int column)
      {
          return true                                                                         ;
      }

      /**
       * The index must lie within the current page, because keys runs parallel to rows.
       */
      public Long getKeyValueAt(int aRow)
      {
          return keys.elementAt(aRow)                                              ;
      }

      public void setKeyValueAt(Long value, int row)
      {
          keys.setElementAt(value, row)                                            ;
      }

      public Object getValueAt(int aRow, int aColumn)
      {
           Vector<Object> row = rows.elementAt(aRow)                               ;
           return row.elementAt(aColumn)                                          ;
      }

      /**
       * Edits change the in-memory page only. Nothing here writes to the database, and the next
       * reload replaces the row.
       */
      public void setValueAt(Object value, int row, int column)
      {
           Vector<Object> dataRow = rows.elementAt(row)                            ;
           dataRow.setElementAt(value, column)                                     ;

          fireTableCellUpdated(row, column)        ;
      }

    }
        
}
