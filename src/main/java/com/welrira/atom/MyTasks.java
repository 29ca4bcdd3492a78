/*
 * Shows the open tasks of Params.userID in a Swing window, or of every user when that ID is
 * SYSTEM. The window works either as a filterable list or as a reminder queue of tasks whose
 * reminder time has come. The outer class builds the window and handles buttons, keys and mouse
 * clicks. The inner table model runs the SQL, keeps a visible row and a hidden key row for each
 * task, and writes changed rows back to tblTask. A TaskDetails dialog opened on a row calls back
 * saveDetails and dialogClosed, which update the model by row index, save, commit and reload. In
 * list mode a background thread updates the clock each second and reloads the table when the query
 * result differs.
 */
package com.welrira.atom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextField;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * One instance owns one frame, and the mode byte given to the constructor fixes its query, buttons
 * and title for its whole life.
 */
class MyTasks { 

	// Constants
  public static final byte mode_LIST = 0;
  /**
   * mode_LIST (0) shows the contact and company filters, add and delete buttons and a clock
   * refreshed each second; mode_REMINDER (1) shows only tasks whose reminder is due, with Dismiss,
   * Dismiss All and Snooze.
   */
  public static final byte mode_REMINDER = 1;
  /**
   * Task-dialog modes passed to TaskDetails and handed back in dialogClosed and saveDetails; they
   * are a separate set from the window modes above even though both use the values 0 and 1.
   */
  public static final byte VIEW_TASK = 0;
  public static final byte CREATE_TASK = 1;
	/**
	 * Labels for the snooze combo box. Entry i is paired by position with
	 * snoozeReminderMinutes[i], so both arrays must keep the same length (25 entries) and the same
	 * order.
	 */
	public static final String[] snoozeReminderNames =
	{
		"5 minutes before start",
		"0 minutes before start",
		"5 minutes",
		"10 minutes",
		"15 minutes",
		"30 minutes",
		"1 hour",
		"2 hours",
		"3 hours",
		"4 hours",
		"5 hours",
		"6 hours",
		"7 hours",
		"8 hours",
		"9 hours",
		"10 hours",
		"11 hours",
		"0.5 days",
		"18 hours",
		"1 day",
		"2 days",
		"3 days",
		"4 days",
		"1 week",
		"2 weeks"
	};
	/**
	 * Minutes matching each snooze label. MyTasksModel.snooze reads -5 and 0 as relative to the
	 * task's start (five minutes before it and at it); every other value is added to the current
	 * time, so 60 chosen at 09:20 gives 10:20.
	 */
	public static final int[] snoozeReminderMinutes =
	{
		-5,
		0,
		5,
		10,
		15,
		30,
		60,
		120,
		180,
		240,
		300,
		360,
		420,
		480,
		540,
		600,
		660,
		720,
		1080,
		1440,
		2880,
		4320,
		5760,
    10080,
    20160
	};

  // Variables

  // My Tasks form
  private byte mode;
  /**
   * Created with the object, so the frame exists even when the constructor returns early after a
   * database error.
   */
  private JFrame frame = new JFrame();
  
  // Results table
  private MyTasksModel myTasksModel = new MyTasksModel();
  /**
   * The table takes its cells from myTasksModel, but column widths, renderers and editors are set
   * separately by setColumnSizes and setColumnCells and have to be set again after each full model
   * change.
   */
  private JTable myTasksTable = new JTable(myTasksModel);
  private JScrollPane myTasksTableScrollPane = new JScrollPane(myTasksTable);
  /**
   * Lowest selected row index, kept by the selection listener; it is -1 while nothing is selected.
   */
  private int selectedRow = 0;
  /**
   * The value selectedRow had before the latest selection event, read by the Enter key handlers.
   */
  private int previousSelectedRow = 0;
  /**
   * The one task dialog open at a time, or null. taskDetail closes any earlier one, and
   * dialogClosed sets this back to null.
   */
  private TaskDetails details;
  
  // Refresh thread
  private RefreshThread refreshThread;
  
  // Control panel
  private SimpleDateFormat currentDateTimeFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy h:mm a");
  /**
   * Clock shown in the list-mode control panel; it is set when the panel is built and then each
   * second by RefreshThread.
   */
  private JLabel currentDateTime = new JLabel("");

  // Contact filter
  private TextField 		contactName 						= new TextField(14);
  /**
   * Contact filter; 0 means no filter, because getQuery adds the ContactID condition only when the
   * value is above 0.
   */
  private long    		contactID;
  private JButton    			getContact 							= new JButton("Browse");
	/**
	 * Company filter; when not empty it is matched anywhere in CompanyOrganisationName through a
	 * LIKE parameter.
	 */
	private TextField companyOrganisationName = new TextField (21);
  private ChooseContact chooseContact;

  // Action buttons
  private JButton dismissButton = new JButton("Dismiss");
  private JButton dismissAllButton = new JButton("Dismiss All");
  private JButton openTaskButton = new JButton("Open Task");

  // Snooze
  private JComboBox snoozeReminder = new JComboBox(snoozeReminderNames);
  private JButton snoozeReminderButton = new JButton("Snooze");

  // Database connection
  private Connection taskdb;
  /**
   * Shared statement on taskdb for the plain update, delete and existence queries built from
   * numeric IDs; queries that carry text use prepared statements.
   */
  private Statement taskdb_statement;


  /**
   * Connects to the database first. If that fails, an error dialog is shown and the constructor
   * returns before any listener, title or content is set up. Otherwise it builds and centres the
   * window without showing it; show() loads the tasks and makes it visible.
   */
  MyTasks(byte modeParam)
  {
    // My Tasks form
    // Mode of form
    mode = modeParam;

    // Database connection
    try
    {
      taskdb = Params.getDBConnection();
      taskdb_statement = Params.getDBStatement(taskdb);
    }
    catch(SQLException ex)
    {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch(Exception ex)
    {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Window properties
    frame.addWindowListener(new WindowAdapter()
    {
      // The refresh thread starts when the window first opens, and startRefreshThread starts it
      // only in list mode.
      public void windowOpened(WindowEvent e)
      {
        startRefreshThread();
      }
      public void windowClosing(WindowEvent e)
      {
        // The thread is stopped before anything else so that no refresh runs while the window
        // closes. dismissAll returns at once in list mode; in reminder mode, closing the window
        // marks every listed reminder as dismissed in the database.
        if (refreshThread != null) refreshThread.cancel();
				try
				{
					dismissAll();
				}	
				catch(Exception ex)
				{
          JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
      }
    });

    // Window title
    if (mode == mode_LIST) frame.setTitle("My Tasks");
    if (mode == mode_REMINDER) frame.setTitle("Reminder");

    frame.setIconImage(Images.iconImage);

    // Panel
    frame.getContentPane().add(getPanel(), BorderLayout.CENTER);

    // Display the window
    frame.pack();
    // Centres the frame. frameSize is used only to work out the location: a frame taller than the
    // screen is placed as if it were half the screen high, so a 1200-pixel frame on a 1080-pixel
    // screen gets y = (1080 - 540) / 2 = 270. The frame itself is not resized.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getPreferredSize();
    if (frameSize.height > screenSize.height) frameSize.height = screenSize.height / 2;
    if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  /**
   * Loads the rows before the window becomes visible, and find selects the first task when there
   * is one.
   */
  public void show()
  {
    find();
    frame.setVisible(true);
  }

  /**
   * Brings this window to the front; showContact calls it before reloading with the new contact
   * filter.
   */
  public void requestFocus()
  {
    frame.toFront();
    frame.requestFocus();
  }

  /**
   * Both the refresh thread, through the event thread, and the UI event handlers call it.
   * Without forceRefresh, the query runs twice: once to compare and once more in find().
   */
  public synchronized void refresh(boolean forceRefresh)
  {
    try
    {
      // Check for changes before refreshing form
      if (!forceRefresh)
      {
        // An open task is saved back to its row by number, so the rows are not reloaded under it.
        if ((details != null && details.isShowing()) || !checkChanges()) return;
      }

      // find reloads the model and then selects row 0 when rows exist, so a refresh moves the
      // selection back to the first task.
      find();

      // In reminder mode the title carries the count: 3 rows give "3 Reminders" and 1 gives "1
      // Reminder". An empty queue hides the window without disposing it.
      if (mode == mode_REMINDER)
      {
        if (getNumberOfTasks() < 1) frame.setVisible(false);
        else if (getNumberOfTasks() == 1) frame.setTitle("1 Reminder");
        else frame.setTitle(getNumberOfTasks() + " Reminders");
      }
    }
    catch(Exception ex)
    {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  public int getNumberOfTasks()
  {
    return myTasksModel.getRowCount();
  }

  /**
   * Returns true when running the current query again would give different visible cells; the
   * comparison itself is in MyTasksModel.checkChanges.
   */
  public synchronized boolean checkChanges() throws Exception
  {
    return myTasksModel.checkChanges();
  }

  public boolean isVisible()
  {
    return frame.isVisible();
  }

  /**
   * Only list mode gets the thread that refreshes every second. A reminder window has no such
   * thread, and its own buttons and dialog callbacks call refresh(true).
   */
  private void startRefreshThread()
  {
    if (mode == mode_LIST)
    {
      // Start thread to update records automatically
      refreshThread = new RefreshThread();
      refreshThread.start();
    }
  }

  /**
   * Returns at once in list mode, so the windowClosing handler can call it in either mode. In
   * reminder mode the model dismisses and commits each loaded row in turn.
   */
  private void dismissAll() throws Exception

  {
    if (mode == mode_LIST) return;

    myTasksModel.dismissAll();
  }

  /**
   * Works on selectedRow. With no selection that value is -1, the model lookup throws, and the
   * Dismiss button handler shows the error in a dialog.
   */
  private void dismiss() throws Exception
  {
    if (mode == mode_LIST) return;

		myTasksModel.dismiss(selectedRow);
  }

  /**
   * The combo box index selects the matching entry of snoozeReminderMinutes; "1 hour" is index 6,
   * which gives 60 minutes.
   */
  private void snooze() throws Exception
  {
    if (mode == mode_LIST) return;

		int snoozeReminderMinutes = MyTasks.snoozeReminderMinutes[snoozeReminder.getSelectedIndex()];
		myTasksModel.snooze(selectedRow, snoozeReminderMinutes);
  }

  /**
   * resultsTable runs first so the table is fully set up before it is placed. The control panel
   * with add, delete, filter and clock is added only in list mode.
   */
  private JPanel getPanel()
  {
    // Panel
    JPanel panel = new JPanel();

    resultsTable();

    panel.setLayout(new BorderLayout(0,5));
    if (mode == mode_LIST)
      panel.add(controlPanel(), BorderLayout.NORTH);
    panel.add(myTasksTableScrollPane, BorderLayout.CENTER);
    panel.add(actionPanel(), BorderLayout.SOUTH);
    panel.setBorder(new EmptyBorder(5,5,5,5));
    return panel;
  }

  /**
   * Builds the list-mode strip with the add, delete and clear-filter buttons on the left and the
   * clock on the right.
   */
  private JPanel controlPanel()
  {
    // Add a record button
    //
    JButton add = new JButton(Images.addIcon);
    add.setToolTipText("Add record");
    add.setPreferredSize(new Dimension(22,22));
    add.setMaximumSize(new Dimension(22,22));
    add.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Opens the dialog in create mode; a row is added to the table only when the dialog saves
        // through saveDetails.
        add();
      }
    });

    // Remove a record button
    //
    JButton delete = new JButton(Images.deleteIcon);
    delete.setToolTipText("Delete record");
    delete.setPreferredSize(new Dimension(22,22));
    delete.setMaximumSize(new Dimension(22,22));
    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
				try
				{
					// All selected rows are deleted before one commit, so the whole batch is
					// committed together or rolled back together. A failed rollback is ignored, so
					// the dialog shows the original error.
					delete();
          taskdb.commit();
				}
				catch(Exception ex)
				{
          try
					{
          	taskdb.rollback();
					}
          catch(SQLException exSQL)
          {
          }
	        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
      }
    });

    // Clear filter button
    JButton clearFilter = new JButton(Images.clearFilterIcon);
    clearFilter.setPreferredSize(new Dimension(22,22));
    clearFilter.setMaximumSize(new Dimension(22,22));
    clearFilter.setToolTipText("Clear filter");
    clearFilter.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only the fields are reset here. In list mode the refresh thread's next check runs the
        // query without filters and reloads the table when the rows differ.
        clearFilter();
      }
    });

    // Current date / time
    try
    {
      // The clock is filled once here; if reading the current time fails, the label stays empty
      // until RefreshThread sets it.
      currentDateTime.setText(currentDateTimeFormat.format(Params.getCurrentTime().getTime()));
    }
    catch(Exception ex)
    {
    }

    // Panel containing the buttons
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    buttonPanel.add(add);
    buttonPanel.add(delete);
    buttonPanel.add(new JLabel("  "));
    buttonPanel.add(clearFilter);

    // Panel containing the current date / time
    JPanel datePanel = new JPanel();
    datePanel.setLayout(new FlowLayout(FlowLayout.RIGHT,10,0));
    datePanel.add(currentDateTime);

    // Panel containing all the button panels
    JPanel controlPanel = new JPanel();
    // Two equal columns: the buttons take the left half and the clock the right.
    controlPanel.setLayout(new GridLayout(0,2,0,0));
    controlPanel.add(buttonPanel);
    controlPanel.add(datePanel);

    return controlPanel;
  }

  /**
   * openTaskButton is used in both layouts; the other controls and the panel layout depend on the
   * mode.
   */
  private JPanel actionPanel()
  {
    // Panel
    JPanel actionPanel = new JPanel();
    
    // Open button
    openTaskButton.setMnemonic('O');
    openTaskButton.setToolTipText("Open the selected task");
    openTaskButton.setPreferredSize(new Dimension((int)openTaskButton.getPreferredSize().getWidth(), 21));
    openTaskButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // Opens the task at selectedRow; taskDetail does nothing for -1 or an index past the last
        // row.
        taskDetail(VIEW_TASK, selectedRow);
      }
    });

    if (mode == mode_REMINDER)
    {
      // Dismiss button
      dismissButton.setMnemonic('D');
      dismissButton.setToolTipText("Dismiss the selected task reminder");
      dismissButton.setPreferredSize(new Dimension((int)dismissButton.getPreferredSize().getWidth(), 21));
      dismissButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          try
          {
            // dismiss commits on its own. refresh(true) then reloads, so the dismissed task leaves
            // the queue, and the window is hidden when no reminders remain.
            dismiss();
            refresh(true);
          }

          catch(Exception ex)
          {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
  
      // Dismiss all button
      dismissAllButton.setMnemonic('A');
      dismissAllButton.setToolTipText("Dismiss all task reminders");
      dismissAllButton.setPreferredSize(new Dimension((int)dismissAllButton.getPreferredSize().getWidth(), 21));
      dismissAllButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          try
          {
            dismissAll();
            refresh(true);
          }
          catch(Exception ex)
          {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });

      // Snooze button
      snoozeReminderButton.setMnemonic('S');
      // The width is copied from dismissButton's preferred width, which was set a few lines
      // earlier, so the two buttons are the same size.
      snoozeReminderButton.setPreferredSize(new Dimension((int)dismissButton.getPreferredSize().getWidth(), 21));
      snoozeReminderButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          try
          {
            // After the reload, a task is dropped if its new reminder time is later than the
            // query's cutoff. Snoozing to the start of a task that has already started leaves it
            // in the list.
            snooze();
            refresh(true);
          }
          catch(Exception ex)
					{
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
        }
      });

      // Snooze reminder
      snoozeReminder.setEditable(false);
      snoozeReminder.setBackground(Color.white);
      snoozeReminder.setFont(snoozeReminder.getFont().deriveFont(Font.PLAIN));
      snoozeReminder.setPreferredSize(new Dimension(280, 21));
      
      // Snooze label
      JLabel snoozeLabel = new JLabel("Click Snooze to be reminded again in:");
      snoozeLabel.setFont(snoozeLabel.getFont().deriveFont(11f));

      // Panel containing the dismiss all button
      JPanel leftPanel = new JPanel();
      leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      leftPanel.add(dismissAllButton);
  
      // Panel containing the open task and dismiss buttons
      JPanel rightPanel = new JPanel();
      rightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
      rightPanel.add(openTaskButton);
      rightPanel.add(new JLabel("  "));
      rightPanel.add(dismissButton);
  
      // Panel containing the left and right button panels
      JPanel topPanel = new JPanel();
      topPanel.setLayout(new GridLayout(0,2,0,5));
      topPanel.add(leftPanel);
      topPanel.add(rightPanel);
  
      JPanel snoozeLabelPanel = new JPanel();
      snoozeLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      snoozeLabelPanel.add(snoozeLabel);

      // Panel containing the snooze button etc.
      JPanel snoozePanel = new JPanel();
      snoozePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      snoozePanel.add(snoozeReminder);
      snoozePanel.add(new JLabel("  "));
      snoozePanel.add(snoozeReminderButton);
  
      Box actionBox = Box.createVerticalBox();
      actionBox.add(topPanel);
      actionBox.add(Box.createVerticalStrut(5));
      actionBox.add(snoozeLabelPanel);
      actionBox.add(Box.createVerticalStrut(2));
      actionBox.add(snoozePanel);

      actionPanel.add(actionBox);
    }
    else
    {
      // Contact name
      contactName.setEditable(false);
  
      // Contact detail button
      getContact.setPreferredSize(new Dimension(80,22));
      getContact.setMnemonic('R');
      getContact.setToolTipText("Select a contact");
      getContact.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The contact name field is read-only, so the filter changes only through the chooser
          // opened here and showContact, or through clearFilter.
          chooseAContact();
        }
      });

      // Panel containing the contact and company filters
      JPanel leftPanel = new JPanel();
      leftPanel.setLayout(new GridLayout(2,0,0,0));
      JPanel contactPanel = new JPanel();
      contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      contactPanel.add(new JLabel("Contact:   "));
      contactPanel.add(contactName);
      contactPanel.add(getContact);
      leftPanel.add(contactPanel);
      JPanel companyPanel = new JPanel();
      companyPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      companyPanel.add(new JLabel("Company:"));
      companyPanel.add(companyOrganisationName);
      leftPanel.add(companyPanel);
  
      // Panel containing the open task button
      JPanel rightPanel = new JPanel();
      rightPanel.setLayout(new GridLayout(2,0,0,0));
      rightPanel.add(openTaskButton);
      // The empty label fills the second grid cell, keeping Open Task level with the contact row
      // instead of stretching over both rows.
      rightPanel.add(new JLabel(""));

      actionPanel.setLayout(new BorderLayout());
      actionPanel.add(leftPanel, BorderLayout.WEST);
      actionPanel.add(rightPanel, BorderLayout.EAST);
    }
    
    return actionPanel;
  }

  /**
   * Sets up the table's look, columns and listeners; getPanel calls it once while building the
   * window.
   */
  private void resultsTable()
  {
    myTasksTableScrollPane.getViewport().setBackground(Color.white);
    myTasksTable.setPreferredScrollableViewportSize(new Dimension(350, 220));

    setColumnSizes();
    setColumnCells();

    myTasksTable.setShowHorizontalLines(false);
    // Triple height leaves room for the multi-line cells; each description is two lines joined by
    // a newline.
    myTasksTable.setRowHeight(myTasksTable.getRowHeight() * 3);

    myTasksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // getMinSelectionIndex returns -1 when the selection becomes empty, so selectedRow can be
        // -1 from here on.
        previousSelectedRow = selectedRow;
        selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
      }
    });

    myTasksTable.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // A double click opens the task at selectedRow; the first click of the pair has already
        // selected that row.
        if (e.getClickCount() == 2)
        {
          taskDetail(VIEW_TASK, selectedRow);
        }
      }
    });

    myTasksTable.addKeyListener(new KeyAdapter()
    {
      public void keyTyped(KeyEvent ke)
      {
        if (ke.getKeyChar() == '\n')
        {
          // JTable's own Enter binding moves the selection down one row when the key is pressed,
          // before keyTyped arrives. The row selected at that moment is therefore
          // previousSelectedRow; selectedRow is used only when that value is -1.
          taskDetail(VIEW_TASK, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
        }
      }
    });
  }

  /**
   * The due-in column gets 130 pixels and the task column 220, which together equal the 350-pixel
   * preferred viewport width.
   */
  private void setColumnSizes()
  {
    TableColumn column = null;

    column = myTasksTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(130);

    column = myTasksTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(220);
  }

  /**
   * A table-changed event with no details makes JTable rebuild its columns from the model, and the
   * rebuild drops custom renderers and editors. This method and setColumnSizes are therefore
   * called again after every fireTableChanged(null) and every clear().
   */
  private void setColumnCells()
  {

    // Column headings
    TableCellRenderer headerRenderer = myTasksTable.getTableHeader().getDefaultRenderer();
    // The tooltip and centring are applied only when the header uses the standard renderer, since
    // only that class offers these setters.
    if (headerRenderer instanceof DefaultTableCellRenderer)
    {
      if (mode == mode_LIST)
        ((DefaultTableCellRenderer)headerRenderer).setToolTipText("My Tasks");
      if (mode == mode_REMINDER)
        ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Task Reminders");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
    }

    // Due in cell
    MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false);
    multiLineRenderer.setToolTipText("Task is due in");
    myTasksTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
    // The editor handlers repeat the table's double-click and Enter actions, so the same gestures
    // open the task while the pointer or focus is on the cell editor.
    MultiLineCellEditor editor = new MultiLineCellEditor(frame, "Task Due In", false, false);
    editor.setFont(editor.getFont().deriveFont(11f));
    editor.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          taskDetail(VIEW_TASK, selectedRow);
        }
      }
    });
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyTyped(KeyEvent ke)
      {
        if (ke.getKeyChar() == '\n')
        {
          taskDetail(VIEW_TASK, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
        }
      }
    });
    myTasksTable.getColumnModel().getColumn(0).setCellEditor(editor);

    // Task details cell
    multiLineRenderer = new MultiLineCellRenderer(false);
    multiLineRenderer.setToolTipText("Task");
    myTasksTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
    editor = new MultiLineCellEditor(frame, "Task", false, false);
    editor.setFont(editor.getFont().deriveFont(11f));
    editor.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          taskDetail(VIEW_TASK, selectedRow);
        }
      }
    });
    editor.addKeyListener(new KeyAdapter()
    {
      public void keyTyped(KeyEvent ke)
      {
        if (ke.getKeyChar() == '\n')
        {
          taskDetail(VIEW_TASK, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
        }
      }
    });
    myTasksTable.getColumnModel().getColumn(1).setCellEditor(editor);
  }

  /**
   * The chooser receives this window and its frame; showContact then takes a contact's ID and name
   * and applies them as the filter.
   */
  private void chooseAContact()

  {
    chooseContact = new ChooseContact(this, frame);
  }
  
  // Create a screen for task review, edit or creation
  private void taskDetail(byte taskMode, int rowId)
  {
    // Only a row of the list can be opened: with no tasks or none selected, nothing happens.
    if (taskMode == VIEW_TASK && (rowId < 0 || rowId >= myTasksModel.getRowCount())) return;

    // Date
    LightDateField taskDate = new LightDateField();
    // These fields parse the date and time text stored in the row's keys, using the display
    // formats from Params, and turn it into Calendar values for the dialog.
    taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

    // Time
    LightDateTimeField taskTime = new LightDateTimeField();
    taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
    taskTime.setShowDatePart(false);

		// Close any currently displayed task details screen
		if (details != null) details.close();

    // Selecting the row only makes sense when rows exist and one was selected. With an empty
    // table or no row, addRowSelectionInterval would fail.
    if (rowId >= 0 && myTasksModel.getRowCount() > 0)
    {
      // Clearing first makes the opened row the only selected row.
      myTasksTable.clearSelection();
      myTasksTable.addRowSelectionInterval(rowId, rowId);
    }

    // Cursor
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    myTasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Key positions read below: 1 contact ID, 2 contact details, 3 date text, 4 time text, 5 type,
    // 6 duration, 7 user ID, 8 notes, 9 closed, 10 reminder, 11 reminder minutes, 12 dismissed.
    // executeQuery, addRow and saveDetails fill them in the same order, with the task ID at 0.
    if (taskMode == VIEW_TASK)
    {
      // Contact and task details
      long contactID = ((Long)myTasksModel.getKeyValueAt(rowId, 1)).longValue();
      String contactDetails = (String)myTasksModel.getKeyValueAt(rowId, 2);
      try 
      {
        // Parse failures are ignored, and the dialog receives whatever value the field then holds.
        taskDate.setDate((String)myTasksModel.getKeyValueAt(rowId, 3)); 
      }
      catch(Exception e)
      {
      }
      try 
      {
        // The time key holds only the time part, so it is joined to the parsed date text before
        // being parsed as a full date-time.
        taskTime.setDateTime(taskDate.getText() + " " + (String)myTasksModel.getKeyValueAt(rowId, 4)); 
      }
      catch(Exception e)
      {
      }
      int taskType = ((Integer)myTasksModel.getKeyValueAt(rowId, 5)).intValue();
      int taskDuration = ((Integer)myTasksModel.getKeyValueAt(rowId, 6)).intValue();
      String userID = (String)myTasksModel.getKeyValueAt(rowId, 7);
      String taskNotes = (String)myTasksModel.getKeyValueAt(rowId, 8);
      boolean closed = ((Boolean)myTasksModel.getKeyValueAt(rowId, 9)).booleanValue();
      boolean reminder = ((Boolean)myTasksModel.getKeyValueAt(rowId, 10)).booleanValue();
      int reminderValue = ((Integer)myTasksModel.getKeyValueAt(rowId, 11)).intValue();
      boolean reminderDismissed = ((Boolean)myTasksModel.getKeyValueAt(rowId, 12)).booleanValue();

      // If viewing the task from the reminder list, then set Reminder Dismissed
      // to true as closing the task details form will remove the task
      // from the task reminder queue
      if (mode == mode_REMINDER)
      {
        reminderDismissed = true;
      }

      // The dialog is given its row index so that saveDetails and dialogClosed can write back to
      // the same row; refresh(false) stays idle while the dialog shows, so that index keeps naming
      // the same task.
      details = new TaskDetails(this, taskMode, rowId, frame);
      details.viewDetails(contactID, contactDetails, taskType, taskDate.getDate(),
          taskTime.getDateTime(), taskDuration, userID, taskNotes, reminder,
          reminderValue, reminderDismissed, closed);
    }
    else if (taskMode == CREATE_TASK)
    {
 			// In create mode rowId is only passed along; saveDetails chooses the insert position
 			// from the table's selection at save time.
 			details = new TaskDetails(this, taskMode, rowId, frame);
      details.addDetails();
    }

    frame.setCursor(Cursor.getDefaultCursor());
    myTasksTable.setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Sets the chosen contact as the filter and reloads at once instead of waiting for the refresh
   * thread.
   */
  public void showContact(Long contactIDParam, String contactNameParam)
  {
    contactName.setText(contactNameParam); 
    contactID = contactIDParam;

    requestFocus();
    find();
  }

  /**
   * Called when the dialog closes. For a task viewed from the reminder window, the dialog's
   * dismissed flag is stored in key 12 and saved. setKeyValueAt does not mark rows, so the row is
   * added to modifiedRows here by hand.
   */
  public void dialogClosed(Byte taskModeParam, Integer rowParam)
  {
    byte taskMode = taskModeParam.byteValue();
    int row = rowParam.intValue();

    if (taskMode == VIEW_TASK && mode == mode_REMINDER)
    {
      // Set reminder dismissed
      //
      boolean reminderDismissed = details.getReminderDismissed();
      myTasksModel.setKeyValueAt(new Boolean(reminderDismissed), row, 12);
      if (myTasksModel.modifiedRows.indexOf(new Integer(row)) < 0) myTasksModel.modifiedRows.addElement(new Integer(row));

      try
      {
        // Save and commit together; on failure the work is rolled back and the error shown, and
        // the reload below runs in either case.
        save();
        taskdb.commit();
      }
      catch(Exception ex)
      {
        try
        {
          taskdb.rollback();
        }
        catch(SQLException exSQL)
        {
        }
        JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

      // This window reloads to drop the dismissed task, and the instance held in Params.myTasks
      // reloads too, when set, so it shows the saved change.
      refresh(true);
      if (Params.myTasks != null) Params.myTasks.refresh(true);

      // With the queue empty the window is hidden and the column setup below is skipped; the
      // reload has already applied it.
      if (getNumberOfTasks() < 1)
      {
        details = null;
        frame.setVisible(false);
        return;
      }
    }

    // details is cleared so that the next refresh is no longer held back by the open-dialog check
    // in refresh.
    setColumnSizes();
    setColumnCells();
    details = null;
  	frame.requestFocus();
  }

  /**
   * The dialog's save entry point: it unwraps the boxed arguments and shows any failure in a
   * dialog instead of passing it back to the caller.
   */
  public void saveDetails(Byte taskModeParam, Integer rowParam)
  {
    byte taskMode = taskModeParam.byteValue();
    int row = rowParam.intValue();

    try
    {
      saveDetails(taskMode, row);
    }
    catch(Exception ex)
    {
      JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Copies the dialog's fields into a new or existing table row and can add a second row for a
   * follow-up task. It then saves every modified row, commits and reloads. Every field is read
   * from details, so the dialog must still be set when this runs.
   */
  private void saveDetails(byte taskMode, int row) throws Exception
  {
    // Cursor
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    myTasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Date
    LightDateField taskDate = new LightDateField();
    taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

    // Time
    LightDateTimeField taskTime = new LightDateTimeField();
    taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
    taskTime.setShowDatePart(false);

    // Fields
    long    contactID          = details.getContactID();
    String  contactDetails      = details.getContactDetails();

    int     taskType                   = details.getTaskType();
    taskDate.setDate(details.getTaskDate());
    taskTime.setDateTime(details.getTaskTime());
    int     taskDuration               = details.getTaskDuration();
    String  userID                     = details.getUserID();
    String  userName                   = details.getUserName();
    String  taskNotes                  = details.getTaskNotes();
    boolean reminder                   = details.getReminder();
    int     reminderValue              = details.getReminderValue();
    boolean reminderDismissed          = details.getReminderDismissed();
    boolean closed                     = details.getClosed();

    // Retrieve contact details
    String salutation		= "";
    String forenames		= "";
    String surname			= "";
    String contactName		= "";
    String organisationName = "";
    // The contact's name and company are read again from tblContact to build the description. If
    // no contact row matches, both stay empty and the description ends right after the task type
    // and a space.
    String query = " select Salutation,"
									+ "\t Forenames,"
									+ "\t Surname,"
									+ "\t CompanyOrganisationName "
									+ "from"
									+ "\t tblContact "
									+ "where"
									+ "\t ID = " + contactID;
    try
    {
    	ResultSet resultSet = Params.db_statement.executeQuery(query);
    	if (resultSet.next())
    	{
    		salutation = resultSet.getString(1);
    		forenames = resultSet.getString(2);
    		surname = resultSet.getString(3);
    		organisationName = resultSet.getString(4);

    		if (salutation != null) salutation = salutation.trim();
    		if (forenames != null) forenames = forenames.trim();
    		if (surname != null) surname = surname.trim();
    		if (organisationName != null) organisationName = organisationName.trim();

    		// The name is formatted without a salutation, the same short form executeQuery uses in
    		// its descriptions, so a saved row reads the same after the reload.
    		contactName = Params.formatName("", forenames, surname);
    	}
    	resultSet.close();
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
    }

    // Task description
    SimpleDateFormat taskDateTime = new SimpleDateFormat("EEEE, dd MMMM yyyy h:mm a");
    // The first line is the task time in the pattern EEEE, dd MMMM yyyy h:mm a. The second is the
    // type name from TaskDetails.taskTypes at index taskType, then the contact name, then " at "
    // and the company when there is one.
    String taskDescription = taskDateTime.format(taskTime.getDateTime().getTime()) + "\n" + TaskDetails.taskTypes[taskType] + " " + contactName;
    if (organisationName != null && !organisationName.equals("")) taskDescription += " at " + organisationName;

    // A new row goes right after the selected row, or at row 0 when nothing is selected; with row
    // 2 selected the new task becomes row 3.
    int rowId = 0;
    if (taskMode == CREATE_TASK)
    {
      // If row selected then insert row immediately
      //  after selected row
      //
      if (myTasksTable.getSelectedRowCount() > 0)
      {
        rowId = myTasksTable.getSelectedRow();
        rowId++;
      }

      // Add the new row
      myTasksModel.addRow(rowId);
    }

    // Update the table
    else
    {
      rowId = row;
    }

    // Save the task in the table
    myTasksModel.setValueAt(taskDescription, rowId, 1);
    // The setValueAt call just above has already added the row to modifiedRows; the key writes
    // below do not mark rows. The due-in cell of a new row stays null until the reload at the end
    // replaces it.
    myTasksModel.setKeyValueAt(new Long(contactID), rowId, 1);
    myTasksModel.setKeyValueAt(contactDetails, rowId, 2);
    myTasksModel.setKeyValueAt(taskDate.getText(), rowId, 3);
    myTasksModel.setKeyValueAt(taskTime.getText(), rowId, 4);
    myTasksModel.setKeyValueAt(new Integer(taskType), rowId, 5);
    myTasksModel.setKeyValueAt(new Integer(taskDuration), rowId, 6);
    myTasksModel.setKeyValueAt(userID, rowId, 7);
    myTasksModel.setKeyValueAt(taskNotes, rowId, 8);
    myTasksModel.setKeyValueAt(new Boolean(closed), rowId, 9);
    myTasksModel.setKeyValueAt(new Boolean(reminder), rowId, 10);
    myTasksModel.setKeyValueAt(new Integer(reminderValue), rowId, 11);
    myTasksModel.setKeyValueAt(new Boolean(reminderDismissed), rowId, 12);

    int rowId1 = rowId;

    // Are new tasks to be added from reminder dialog
    if (details.getNewTask())
    {
      // A follow-up task entered in the dialog becomes a second row with the same contact and
      // contact details. It has its own type, time, duration, user, notes and reminder, copies the
      // closed flag of the first task, and starts with its reminder not dismissed.
      taskType      = details.getNewTaskType();
      taskDate.setDate(details.getNewTaskDate());
      taskTime.setDateTime(details.getNewTaskTime());
      taskDuration  = details.getNewTaskDuration();
      userID        = details.getNewUserID();
      userName  		= details.getNewUserName();
      taskNotes    = details.getNewTaskNotes();
      reminder     = details.getNewReminder();
      reminderValue         = details.getNewReminderValue();

      // Task description
      taskDescription = taskDateTime.format(taskTime.getDateTime().getTime()) + "\n" + TaskDetails.taskTypes[taskType] + " " + contactName;
      if (organisationName != null && !organisationName.equals("")) taskDescription += " at " + organisationName;

      // If row selected then insert row immediately
      //  after selected row
      //
      if (myTasksTable.getSelectedRowCount() > 0)
      {
        // The position again follows the current selection and is worked out before this second
        // insert.
        rowId = myTasksTable.getSelectedRow();
        rowId++;
      }

      // Add the new row
      myTasksModel.addRow(rowId);

      // Update the table
      myTasksModel.setValueAt(taskDescription, rowId, 1);
      myTasksModel.setKeyValueAt(new Long(contactID), rowId, 1);
      myTasksModel.setKeyValueAt(contactDetails, rowId, 2);
      myTasksModel.setKeyValueAt(taskDate.getText(), rowId, 3);
      myTasksModel.setKeyValueAt(taskTime.getText(), rowId, 4);
      myTasksModel.setKeyValueAt(new Integer(taskType), rowId, 5);
      myTasksModel.setKeyValueAt(new Integer(taskDuration), rowId, 6);
      myTasksModel.setKeyValueAt(userID, rowId, 7);
      myTasksModel.setKeyValueAt(taskNotes, rowId, 8);
      myTasksModel.setKeyValueAt(new Boolean(closed), rowId, 9);
      myTasksModel.setKeyValueAt(new Boolean(reminder), rowId, 10);
      myTasksModel.setKeyValueAt(new Integer(reminderValue), rowId, 11);
      myTasksModel.setKeyValueAt(new Boolean(false), rowId, 12);
    }

    // The full change event makes the table rebuild its columns, so widths, renderers and editors
    // are applied again right after.
    myTasksModel.fireTableChanged(null);
    setColumnSizes();
    setColumnCells();

    // Cursor
    frame.setCursor(Cursor.getDefaultCursor());
    myTasksTable.setCursor(Cursor.getDefaultCursor());

    // Select the added or last task
    myTasksTable.addRowSelectionInterval(rowId, rowId);
    // New rows are scrolled to the top of the view, since an insert can place them outside the
    // visible area.
    if (taskMode == CREATE_TASK || details.getNewTask()) scrollRowToVisible(rowId);

    // Change window mode to view task
    details.setMode(VIEW_TASK);

    // The dialog switches to view mode on the row it now shows, so a further save from it updates
    // that row instead of adding another.
    details.setRow(rowId);
    
    try
    {
      // On failure the transaction is rolled back and the error is thrown on to the public
      // saveDetails, which shows it. The table then still holds the unsaved rows and their
      // modifiedRows entries, and no reload is done.
      save();
      taskdb.commit();
    }
    catch(Exception ex)
    {
      try
      {
        taskdb.rollback();
      }
      catch(SQLException exSQL)
      {
      }
      throw ex;
    }

    // The forced reload rebuilds the rows in date and time order with the keys a fresh query
    // gives. It also runs while the dialog is still open, because forceRefresh skips the
    // open-dialog check.
    refresh(true);
    
  }

  /**
   * Moves the viewport so that the row's top-left corner sits at the top of the visible area.
   */
  private void scrollRowToVisible(int row)
  {
    JViewport viewport = myTasksTableScrollPane.getViewport();
    Rectangle rect = myTasksTable.getCellRect(row, 0, true);
    Point pt = new Point(rect.x, rect.y);
    viewport.setViewPosition(pt);
    frame.repaint();
  }

  /**
   * contactID 0 removes the contact condition from getQuery, and empty company text removes the
   * LIKE condition.
   */
  public void clearFilter()
  {
    contactName.setText("");
    contactID = 0;
    companyOrganisationName.setText("");
  }

  /**
   * Empties the model and then applies the column setup again, since the model's full change event
   * rebuilt the columns.
   */
  public void clear()
  {
    myTasksModel.clear();
    setColumnSizes();
    setColumnCells();
  }

  /**
   * Runs the query for the current mode and filters, shows database errors in a dialog, and then
   * selects the first row when there is one. After an error the table holds only the rows read
   * before the failure.
   */
  public synchronized void find()
  {
    // Cursor
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    myTasksTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    try
    {
      myTasksModel.executeQuery();
    }
    catch(Exception e)
    {
      JOptionPane.showMessageDialog(frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    setColumnSizes();
    setColumnCells();

    if (myTasksModel.getRowCount() < 1)
    {
      myTasksModel.clear();
      myTasksModel.clear();

      setColumnSizes();
      setColumnCells();
    }
    else
    {
      // The first task is selected so that Open Task, Dismiss and Snooze have a row to act on
      // right away.
      myTasksTable.addRowSelectionInterval(0,0);
    }

    // Cursor
    frame.setCursor(Cursor.getDefaultCursor());
    myTasksTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }

  public void add()
  {
		// Close any currently displayed task details screen
		if (details != null) details.close();
    taskDetail(CREATE_TASK, selectedRow);
  }

  /**
   * Deletes every selected row from the highest index down, so each removal leaves the indexes
   * still to be done unchanged; with rows 1 and 4 selected, row 4 goes first and row 1 is still
   * row 1. After each removal the row above is selected, or row 0 when row 0 was removed. Database
   * deletes are not committed here.
   */
  public void delete() throws Exception
  {
    int rowId = 0;

    if (myTasksTable.getSelectedRowCount() > 0)
    {
      rowId = myTasksTable.getSelectedRow();

      int[] selectRows = myTasksTable.getSelectedRows();
      for (int i = myTasksTable.getSelectedRowCount()-1; i >= 0; i--)
      {
        rowId = selectRows[i];
        try
        {
          // A failure stops the loop; rows already removed stay out of the table, and the
          // exception reaches the caller, which rolls back.
          myTasksModel.deleteRow(rowId); 
        }
        catch(Exception e)
        {
          throw e;
        }
        if (myTasksModel.getRowCount() > 0)
        {
          myTasksTable.clearSelection();
          if (rowId == 0)
            myTasksTable.addRowSelectionInterval(0,0);
          else
            myTasksTable.addRowSelectionInterval(rowId-1,rowId-1);
        }
      }
    }
    else
    {
      // Having no selection counts as an error, which the delete button shows after rolling back.
      throw new Exception("No Row Selected");
    }
  }

  /**
   * Writes every row listed in modifiedRows and then applies the column setup again; committing is
   * left to the caller.
   */
  public void save() throws Exception
  {
    try
    {
      myTasksModel.save(); 
    }
    catch(Exception e)
    {
      throw e;
    }

    setColumnSizes();
    setColumnCells();
  }

  public boolean modified()
  {
    return false;
  }

  /**
   * Two lists run side by side with one entry per row. rows holds the two visible cells, the
   * due-in text and the description; keys holds thirteen hidden values used to open, save and
   * update each task. modifiedRows lists the row indexes to write on the next save, and addRow and
   * deleteRow shift those indexes so they keep pointing at the same tasks.
   */
  class MyTasksModel extends AbstractTableModel
  {
    String[]  columnNames = {"Due in",
                             "Task"
                            };

    /**
     * Each entry is [due-in text, description].
     */
    Vector<Vector<Object>>   rows = new Vector<Vector<Object>>();
    /**
     * Each entry has 13 values: 0 task ID, 1 contact ID, 2 contact details, 3 date text, 4 time
     * text, 5 type, 6 duration, 7 user ID, 8 notes, 9 closed, 10 reminder, 11 reminder minutes, 12
     * dismissed.
     */
    Vector<Vector<Object>>   keys = new Vector<Vector<Object>>();
    /**
     * Holds each row index at most once, because every add is guarded by indexOf.
     */
    Vector<Integer>  modifiedRows = new Vector<Integer>();

    public MyTasksModel()
    {
    }

    /**
     * Builds the SQL for the current mode and filters. Text values are left as ? placeholders,
     * which prepareQuery fills in the same order, so any condition added here with a ? needs a
     * matching setString there.
     */
    private String getQuery() throws Exception
    {
      // Left joins keep tasks that have no matching contact or user; their contact and user
      // columns come back null and are handled by the null checks in executeQuery.
      String query = " select tblTask.ID,"
       						 +	"\t     tblTask.TaskType,"
       						 + "\t     tblTask.TaskDate,"
       						 + "\t     tblTask.TaskTime,"
       						 + "\t     tblTask.TaskDuration,"
       						 + "\t     tblContact.ID,"
       						 + "\t     tblContact.Salutation,"
       						 + "\t     tblContact.Forenames,"
       						 + "\t     tblContact.Surname,"
       						 + "\t     tblContact.CompanyOrganisationName,"
       						 + "\t     tblContact.JobTitle,"
       						 + "\t     tblContact.Department,"
       						 + "\t     tblTask.UserID,"
       						 + "\t     tblUser.UserName,"
       						 + "\t     tblTask.Reminder,"
       						 + "\t     tblTask.ReminderValue,"
       						 + "\t     tblTask.ReminderDismissed,"
       						 + "\t     tblTask.Closed,"
       						 + "\t     tblTask.Notes "
       						 + "from "
       						 + "  (tblTask left join tblContact on "
       						 + "    tblContact.ID = tblTask.ContactID) left join tblUser on "
	       					 + "    tblUser.UserID = tblTask.UserID "
       						 + "where "
       						 + " tblTask.Closed = 'F'";

      // The user SYSTEM sees the open tasks of every user; any other user sees only their own.
      if (!"SYSTEM".equals(Params.userID)) query += " and tblTask.UserID = ?";

      if (mode == mode_REMINDER)
      {
        // The cutoff is the current time with seconds and milliseconds zeroed plus one minute. At
        // 10:14:37 it is 10:15:00, so a reminder set for 10:15:00 or earlier is included.
        LightDateTimeField currDateTime = new LightDateTimeField();
        currDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        currDateTime.setDateTime(Params.getCurrentTime());
        currDateTime.getDateTime().set(Calendar.SECOND, 0);
        currDateTime.getDateTime().set(Calendar.MILLISECOND, 0);
        currDateTime.getDateTime().add(Calendar.MINUTE, 1);
        query += " and"
              +  "    tblTask.Reminder = 'T' and"
              +  "    tblTask.ReminderDismissed = 'F' and"
              +  "    tblTask.ReminderDateTime <= " + currDateTime.getDBQueryDateTime();
      }
      else
      {
        // These filters apply only in list mode; the reminder query ignores them.
        if (contactID > 0) query += " and    tblTask.ContactID = " + contactID;
        if (!companyOrganisationName.getText().equals("")) query += " and    tblContact.CompanyOrganisationName like ?";
      }

      // Sorting by date and then time means a reload puts the tasks in due order, wherever rows
      // were inserted before.
      query +=  " order by tblTask.TaskDate, tblTask.TaskTime";

      return query;
    }

    /**
     * Fills the placeholders in the order getQuery adds them: the user ID first, then the company
     * pattern, so "north" is bound as "%north%". The caller closes the returned statement.
     */
    private PreparedStatement prepareQuery() throws Exception
    {
      String companyFilter = companyOrganisationName.getText();
      PreparedStatement queryStatement = taskdb.prepareStatement(getQuery());
      int index = 1;
      if (!"SYSTEM".equals(Params.userID)) queryStatement.setString(index++, Params.userID);
      if (mode != mode_REMINDER && !companyFilter.equals("")) queryStatement.setString(index++, "%" + companyFilter + "%");
      return queryStatement;
    }

    /**
     * Replaces all three lists and refills them from a fresh query. Row indexes still waiting in
     * modifiedRows are discarded, which is why saveDetails and dialogClosed save before they
     * refresh.
     */
    synchronized public void executeQuery() throws Exception
    {
      LightDateField taskDate = new LightDateField();
      taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

      LightDateTimeField taskTime = new LightDateTimeField();
      taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
      taskTime.setShowDatePart(false);

      SimpleDateFormat taskDateTime = new SimpleDateFormat("EEEE, dd MMMM yyyy h:mm a");

      // One reading of the current time serves every row, so all due-in texts in one load are
      // measured from the same moment.
      LightDateTimeField now = new LightDateTimeField();
      now.setDateTime(Params.getCurrentTime());

      // Create the vectors
      rows             = new Vector<Vector<Object>>();
      keys             = new Vector<Vector<Object>>();
      modifiedRows     = new Vector<Integer>();

      try
      {
        // Execute the query
        PreparedStatement queryStatement = prepareQuery();
        ResultSet resultSet = queryStatement.executeQuery();

        // Build a vector for each table row
        while (resultSet.next())
        {
          long   ID                  = resultSet.getLong(1);
          int    taskType            = resultSet.getInt(2);
          taskDate.setDate(resultSet.getDate(3));
          taskTime.setDateTime(resultSet.getTimestamp(4));
          int    taskDuration        = resultSet.getInt(5);
          long   contactID           = resultSet.getLong(6);
          String salutation          = resultSet.getString(7);
          String forenames           = resultSet.getString(8);
          String surname             = resultSet.getString(9);
          String companyOrganisationName = resultSet.getString(10);
          String jobTitle            = resultSet.getString(11);
          String department          = resultSet.getString(12);
          String userID              = resultSet.getString(13);
          String userName            = resultSet.getString(14);
          String rem                 = resultSet.getString(15);
          int reminderValue               = resultSet.getInt(16);
          String dismissed           = resultSet.getString(17);
          String taskClosed          = resultSet.getString(18);
          String taskNotes    = resultSet.getString(19);

          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          // A missing company or job title becomes an empty string, so the joined contact details
          // below do not contain the word null for them.
          if (companyOrganisationName != null) companyOrganisationName = companyOrganisationName.trim(); else companyOrganisationName = "";
          if (jobTitle != null) jobTitle = jobTitle.trim(); else jobTitle = "";
          if (department != null) department = department.trim();
          if (userID != null) userID = userID.trim();
          if (userName != null) userName = userName.trim();
          if (taskNotes != null) taskNotes = taskNotes.trim();

          // Flags are stored as 'T' or 'F'; any value other than "T", null included, reads as
          // false.
          boolean reminder = false;
          if (rem != null && rem.equals("T")) reminder = true;
          boolean reminderDismissed = false;
          if (dismissed != null && dismissed.equals("T")) reminderDismissed = true;
          boolean closed = false;
          if (taskClosed != null && taskClosed.equals("T")) closed = true;

          String contactName = Params.formatName(salutation, forenames, surname);
    			String contactShortName = Params.formatName("", forenames, surname);

    			String taskDescription = taskDateTime.format(taskTime.getDateTime().getTime()) + "\n" + TaskDetails.taskTypes[taskType] + " " + contactShortName;
    			if (companyOrganisationName != null && !companyOrganisationName.equals("")) taskDescription += " at " + companyOrganisationName;

    			// Time in miliseconds due
    			long dueTimeInMillis = taskTime.getDateTime().getTimeInMillis() - now.getDateTime().getTimeInMillis();
    			// A task at 10:30 loaded at 10:00 is 1,800,000 ms away and is formatted as 1800
    			// seconds. Loaded at 11:00 it is -1,800,000 ms away, so 1800 seconds is formatted
    			// and " overdue" appended.
    			String dueTime = "";
    			if (dueTimeInMillis < 0) dueTime = Params.formatTime((dueTimeInMillis * -1) / 1000, false) + " overdue";
    			else dueTime = Params.formatTime(dueTimeInMillis / 1000, false);

          // Create the new row
          Vector<Object> newRow = new Vector<Object>();
          newRow.addElement(dueTime);
          newRow.addElement(taskDescription);
          rows.addElement(newRow);

          // Create the key
          Vector<Object> newKey = new Vector<Object>();
          newKey.addElement(new Long(ID));
          newKey.addElement(new Long(contactID));
          // The contact details are three lines, name, organisation and job title, joined with
          // newlines.
          newKey.addElement(contactName + "\n" + companyOrganisationName + "\n" + jobTitle);
          // Date and time are kept as display text, and taskDetail, save, snooze and refreshDue
          // parse them back with the same Params formats.
          newKey.addElement(taskDate.getText());
          newKey.addElement(taskTime.getText());
          newKey.addElement(new Integer(taskType));
          newKey.addElement(new Integer(taskDuration));
          newKey.addElement(userID);
          newKey.addElement(taskNotes);
          newKey.addElement(new Boolean(closed));
          newKey.addElement(new Boolean(reminder));
          newKey.addElement(reminderValue);
          newKey.addElement(new Boolean(reminderDismissed));
          keys.addElement(newKey);
        }
        resultSet.close();
        queryStatement.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }

      try
      {
        // An event with no details makes the table treat this as a full change, rebuilding columns
        // as well as rows.
        fireTableChanged(null);
      }
      catch(Exception e)
      {
      }
    }

    // Check for changes to table underlying results
    synchronized public boolean checkChanges() throws Exception
    {
      // Runs the current query again and builds only the visible cells, then compares them with
      // rows entry by entry; a different row count also counts as a change. The due-in text
      // depends on the current time, so a change in how Params.formatTime renders the remaining
      // seconds also counts as a change and leads to a reload.
      LightDateField taskDate = new LightDateField();
      taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

      LightDateTimeField taskTime = new LightDateTimeField();
      taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
      taskTime.setShowDatePart(false);

      SimpleDateFormat taskDateTime = new SimpleDateFormat("EEEE, dd MMMM yyyy h:mm a");

      LightDateTimeField now = new LightDateTimeField();
      now.setDateTime(Params.getCurrentTime());

      // Create the vectors
      Vector<Vector<Object>> checkRows = new Vector<Vector<Object>>();

      try
      {
        // Execute the query
        PreparedStatement queryStatement = prepareQuery();
        ResultSet resultSet = queryStatement.executeQuery();

        // Build a vector for each table row
        while (resultSet.next())
        {
          long   ID                  = resultSet.getLong(1);
          int    taskType            = resultSet.getInt(2);
          taskDate.setDate(resultSet.getDate(3));
          taskTime.setDateTime(resultSet.getTimestamp(4));
          int    taskDuration        = resultSet.getInt(5);
          long   contactID           = resultSet.getLong(6);
          String salutation          = resultSet.getString(7);
          String forenames           = resultSet.getString(8);
          String surname             = resultSet.getString(9);
          String companyOrganisationName = resultSet.getString(10);
          String jobTitle            = resultSet.getString(11);
          String department          = resultSet.getString(12);
          String userID              = resultSet.getString(13);
          String userName            = resultSet.getString(14);
          String rem                 = resultSet.getString(15);
          int reminderValue               = resultSet.getInt(16);
          String taskClosed          = resultSet.getString(18);
          String taskNotes    = resultSet.getString(19);

          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          if (companyOrganisationName != null) companyOrganisationName = companyOrganisationName.trim();
          if (jobTitle != null) jobTitle = jobTitle.trim();
          if (department != null) department = department.trim();
          if (userID != null) userID = userID.trim();
          if (userName != null) userName = userName.trim();
          if (taskNotes != null) taskNotes = taskNotes.trim();

          boolean reminder = false;
          if (rem != null && rem.equals("T")) reminder = true;
          boolean closed = false;
          if (taskClosed != null && taskClosed.equals("T")) closed = true;

          String contactName = Params.formatName(salutation, forenames, surname);
    			String contactShortName = Params.formatName("", forenames, surname);

    			String taskDescription = taskDateTime.format(taskTime.getDateTime().getTime()) + "\n" + TaskDetails.taskTypes[taskType] + " " + contactShortName;
    			if (companyOrganisationName != null && !companyOrganisationName.equals("")) taskDescription += " at " + companyOrganisationName;

    			// Time in miliseconds due
    			long dueTimeInMillis = taskTime.getDateTime().getTimeInMillis() - now.getDateTime().getTimeInMillis();
    			String dueTime = "";
    			if (dueTimeInMillis < 0) dueTime = Params.formatTime((dueTimeInMillis * -1) / 1000, false) + " overdue";
    			else dueTime = Params.formatTime(dueTimeInMillis / 1000, false);

          // Create the new row
          Vector<Object> newRow = new Vector<Object>();
          newRow.addElement(dueTime);
          newRow.addElement(taskDescription);
          checkRows.addElement(newRow);
        }
        resultSet.close();
        queryStatement.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }

      // The comparison is by value through Vector.equals, so a fresh but identical result does not
      // cause a reload.
      if (checkRows.equals(rows) == true) return false;
      else return true;
    }

    /**
     * Drops all rows and pending indexes without touching the database.
     */
    public void clear()
    {
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      try
      {
        fireTableChanged(null);
      }
      catch(Exception e)
      {
      }
    }

    /**
     * Inserts an empty row at rowId and shifts pending indexes at or after it up by one, so a
     * pending row 3 becomes 4 when a row is inserted at 2. Key 0 stays null, which checkDBRow
     * treats as not yet in the database, so save inserts the row. Keys 9, 10 and 12 start false;
     * the others must be filled before save, which unboxes them.
     */
    public void addRow(int rowId)
    {
      // Modify rows
      for (int i = 0; i < modifiedRows.size(); i++)
      {
        int row = modifiedRows.elementAt(i).intValue();
        if (row >= rowId)
        {
          modifiedRows.setElementAt(new Integer(row + 1), i);
        }
      }

      // Add the new row
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(null);
      newRow.addElement(null);

      rows.insertElementAt(newRow, rowId);

      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(null);
      newKey.addElement(new Boolean(false));
      newKey.addElement(new Boolean(false));
      newKey.addElement(null);
      newKey.addElement(new Boolean(false));

      keys.insertElementAt(newKey, rowId);

      // A new row is always pending, so the next save inserts it.
      if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));

      try
      {
        fireTableChanged(null);
      }
      catch(Exception ee)
      {
      }
    }

    /**
     * Deletes the task from tblTask when it exists there, without committing, and then removes it
     * from the lists. Pending indexes above it move down by one: deleting row 2 turns a pending 5
     * into 4, and a pending 2 is dropped.
     */
    public void deleteRow(int rowId) throws Exception
    {
      String delete = "";
      try
      {
              
        if (checkDBRow(rowId))
        {
          // Get the values of the key fields
          long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();

          // Delete the record
          delete = " delete from tblTask where  ID = " + ID;
          try
          {
            taskdb_statement.executeUpdate(delete);
          }
          catch(SQLException ex)
          {
            throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
          }
        }
      }
      catch(Exception e)
      {
        throw e;
      }

      // Remove row from list of changed rows
      if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
      {
        modifiedRows.remove(new Integer(rowId));
      }

      // Update modified rows because
      // the row being deleted effects
      // the record to row mapping
      for (int i = 0; i < modifiedRows.size(); i++)
      {
         int row = modifiedRows.elementAt(i).intValue();
         if (row > rowId) modifiedRows.setElementAt(new Integer(row - 1), i);
      }

      // rows and keys are removed together so that one index keeps naming the same task in both
      // lists.
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
      fireTableRowsDeleted(rowId, rowId);
    }

    /**
     * For each pending row, reads its keys, works out the reminder time, and either updates the
     * existing task or inserts a new one. User ID and notes are bound as parameters 1 and 2.
     * modifiedRows is emptied only after every row succeeds, so after a failure the same rows are
     * written again on the next save.
     */
    public void save() throws Exception
  	{
      // vars used for making SQL statements
			
      String saveStatement = "";

      // Date
      LightDateField taskDate = new LightDateField();

      // Time
      LightDateTimeField taskTime = new LightDateTimeField();

      // Reminder Date Time
      LightDateTimeField reminderDateTime = new LightDateTimeField();

      taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
      reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

      for (int row = 0; row < modifiedRows.size(); row++)
      {
      	int rowId = modifiedRows.elementAt(row).intValue();
       
       	// tblTask fields

        long    contactID          = ((Long)getKeyValueAt(rowId, 1)).longValue();

        try 
        {
          taskDate.setDate((String)getKeyValueAt(rowId, 3)); 
        }
        catch(Exception e)
        {
        }
        try 
        {
          taskTime.setDateTime(taskDate.getText() + " " + (String)getKeyValueAt(rowId, 4)); 
        }
        catch(Exception e)
        {
        }
        int     taskType           = ((Integer)getKeyValueAt(rowId, 5)).intValue();
        int     taskDuration       = ((Integer)getKeyValueAt(rowId, 6)).intValue();
        String  userID             = (String)getKeyValueAt(rowId, 7);
        String  taskNotes   = (String)getKeyValueAt(rowId, 8);
        boolean taskClosed         = ((Boolean)getKeyValueAt(rowId, 9)).booleanValue();
        boolean rem                = ((Boolean)getKeyValueAt(rowId, 10)).booleanValue();
        int     reminderValue      = ((Integer)getKeyValueAt(rowId, 11)).intValue();
        boolean dismissed          = ((Boolean)getKeyValueAt(rowId, 12)).booleanValue();

        if (userID != null) userID = userID.trim();
        if (taskNotes != null) taskNotes = taskNotes.trim();
        // Flags become quoted SQL literals 'T' or 'F', matching the values the queries test for.
        String closed = "'F'";
        if (taskClosed == true) closed = "'T'";
        String reminder = "'F'";
        if (rem == true) reminder = "'T'";
        String reminderDismissed = "'F'";
        if (dismissed == true) reminderDismissed = "'T'";

        // ReminderDateTime is the task time less ReminderValue minutes, so a 14:00 task with 15
        // gives 13:45. The reminder query compares this stored value with its cutoff.
        reminderDateTime.setDateTime(taskTime.getText());
        reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1);

        // Autonumber
				long ID = 0;
 
        // checkDBRow decides between update and insert: a row whose ID is found in tblTask is
        // updated, and any other row is inserted.
        try
	    	{
        	// UPDATE
	    		// Check if the record already exists in the database
	    		if (checkDBRow(rowId))
	    		{
            // Get the value of the autonumber key field
            ID = ((Long)getKeyValueAt(rowId, 0)).longValue();

            // Generate an update statement
	    			saveStatement =	  " update tblTask set"
	    											 +	"    ContactID = " + contactID + "," 
	    											 +	"\t TaskType = " + taskType  + "," 
	    											 +	"\t TaskDate = " + taskDate.getDBDate()  + "," 
	    											 +	"\t TaskTime = " + taskTime.getDBDateTime()  + "," 
	    											 +	"\t TaskDuration = " + taskDuration  + "," 
	    											 +	"\t UserID = ?,"
			    									 +	"\t Reminder = " + reminder + "," 
			    									 +	"\t ReminderValue = " + reminderValue + "," 
	    											 +	"\t ReminderDateTime = " + reminderDateTime.getDBDateTime()  + "," 
			    									 +	"\t ReminderDismissed = " + reminderDismissed + "," 
	    											 +	"\t Closed = " + closed + "," 
			    									 +	"\t Notes = ?"
	    											 + " where"
	    											 +	"\t ID = " + ID + "";

    				try
	    			{
	            PreparedStatement updateStatement = taskdb.prepareStatement(saveStatement);
	            try
	            {
	              updateStatement.setString(1, userID);
	              updateStatement.setString(2, taskNotes);
	              updateStatement.executeUpdate();
	            }
	            finally
	            {
	              updateStatement.close();
	            }
	    			}
	    			catch(SQLException ex)
	    			{
	     				throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
	    			}
	    		}

	        // INSERT
	    		else
	    		{
            // Insert the row in the table
            // and get the new autonumber
            try
            {
              // The new ID goes into key 0 at once so later saves of this row update it. If the
              // transaction is then rolled back, checkDBRow no longer finds that ID, and the next
              // save gets a fresh ID and inserts again.
              ID = IDGenerator.getID("tblTask", "ID"); 
              setKeyValueAt(new Long(ID), rowId, 0);
	          }
	          catch(Exception e)
            {
              throw e;
            }

        		// Generate the insert statement
	        	saveStatement =	 " insert into tblTask "
	    											 + "  ("
	    											 +	"ID,"
	    											 +	"    ContactID,"
	    											 +	"    TaskType,"
			    									 +	"    TaskDate,"
			    									 + "    TaskTime,"
			    									 + "    TaskDuration,"
			    									 + "    UserID,"
			    									 + "    Reminder,"
			    									 + "    ReminderValue,"
			    									 + "    ReminderDateTime,"
			    									 + "    ReminderDismissed,"
			    									 + "    Closed,"
			    									 + "    Notes"
					                 + ") values ("
					               	 + ID + ","
						  							 + contactID + ","
							    						 + taskType + ","
								    					 + taskDate.getDBDate() + ","
						    							 + taskTime.getDBDateTime() + ","
						    							 + taskDuration + ","
						    							 + "?,"
					                 + reminder + ","
					                 + reminderValue + ","
					                 + reminderDateTime.getDBDateTime() + ","
						    							 + reminderDismissed + ","
						    							 + closed + ","
								    					 + "?"
				        				 + ")";

        		try
	    			{
      				PreparedStatement insertStatement = taskdb.prepareStatement(saveStatement);
      				try
      				{
      					insertStatement.setString(1, userID);
      					insertStatement.setString(2, taskNotes);
      					insertStatement.executeUpdate();
      				}
      				finally
      				{
      					insertStatement.close();
      				}
	    			}
	    			catch(SQLException ex)
	    			{
	      			throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      			}
	    		}
      	}
      	catch(Exception e)
      	{
        	throw e;
      	}
      }

      // Emptied only after the loop completes, because any exception above leaves the method
      // before this point.
      modifiedRows = new Vector<Integer>();
    }

    // Returns true if key values are to be found in database
    private boolean checkDBRow(int rowId) throws Exception
    {
      // A null key 0 marks a row added through addRow and not yet saved; otherwise the ID is
      // looked up in tblTask.
      boolean DBrecord = false;

      if (getKeyValueAt(rowId, 0) != null)
      {
        long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();

        try
        {
          String query = " select 0 from   tblTask where  ID = " + ID;
	      	ResultSet resultSet = taskdb_statement.executeQuery(query);
    	  	if (resultSet.next()) DBrecord = true;              
        	resultSet.close();
        }

        catch(SQLException ex)
        {
          throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
      }
      return DBrecord;
    }

		/**
		 * Sets ReminderDismissed for one task and commits at once, apart from modifiedRows. On
		 * failure it rolls back and throws again, with the SQL state and error code in the
		 * message.
		 */
		public void dismiss(int rowId) throws Exception
		{
			// Task ID
			long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();

			// Create a sql statement to dismiss the task
			String dismissTask = " update tblTask set"
													 + "    ReminderDismissed = 'T'"
													 + " where"
													 + "  ID = " + ID;
      try
      {
        taskdb_statement.executeUpdate(dismissTask);
        taskdb.commit();
      }
      catch(SQLException ex)
      {
        try
        {
        	taskdb.rollback();
        }
        catch(SQLException exSQL)
        {
        }
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
		}

		/**
		 * Dismisses each loaded row with its own commit, so a failure part way through leaves the
		 * earlier rows dismissed and the later ones not.
		 */
		public void dismissAll() throws Exception
		{
			for (int rowId = 0; rowId < rows.size(); rowId++)
      {
        // Task ID
        long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
  
        // Create a sql statement to dismiss the task
        String dismissTask = " update tblTask set"
                             + "    ReminderDismissed = 'T'"
                             + " where"
                             + "  ID = " + ID;
        try
        {
          taskdb_statement.executeUpdate(dismissTask);
          taskdb.commit();
        }
        catch(SQLException ex)
        {
          try
          {
            taskdb.rollback();
          }
          catch(SQLException exSQL)
          {
          }
          throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
        }
        
        
      }
		}

		/**
		 * Changes only ReminderDateTime and leaves ReminderDismissed as it was. The values -5 and
		 * 0 count from the task's start: for a 14:00 task they give 13:55 and 14:00. Any other
		 * value counts from now, so 30 at 09:10 gives 09:40.
		 */
		public void snooze(int rowId, int snoozeReminderMinutes) throws Exception
		{
			// New reminder date / time
			LightDateTimeField reminderDateTime = new LightDateTimeField();
      reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			// The task's date and time keys are parsed back into a full date-time, as in save,
			// before the five minutes are taken off.
			if (snoozeReminderMinutes == -5)
			{
        // Date
        LightDateField taskDate = new LightDateField();
        LightDateTimeField taskTime = new LightDateTimeField();
        taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        try 
        {
          taskDate.setDate((String)getKeyValueAt(rowId, 3)); 
        }
        catch(Exception e)
        {
        }
        try 
        {
          taskTime.setDateTime(taskDate.getText() + " " + (String)getKeyValueAt(rowId, 4)); 
        }
        catch(Exception e)
        {
        }
        reminderDateTime.setDateTime(taskTime.getText());
        reminderDateTime.getDateTime().add(Calendar.MINUTE, -5);
			}
			else if (snoozeReminderMinutes == 0)
			{
        // Date
        LightDateField taskDate = new LightDateField();
        LightDateTimeField taskTime = new LightDateTimeField();
        taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        try 
        {
          taskDate.setDate((String)getKeyValueAt(rowId, 3)); 
        }
        catch(Exception e)
        {
        }
        try 
        {
          taskTime.setDateTime(taskDate.getText() + " " + (String)getKeyValueAt(rowId, 4)); 
        }
        catch(Exception e)
        {
        }
				reminderDateTime.setDateTime(taskTime.getText());
			}
			else
			{
        LightDateTimeField now = new LightDateTimeField();
        now.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        now.setDateTime(Params.getCurrentTime());
        reminderDateTime.setDateTime(now.getText());
        reminderDateTime.getDateTime().add(Calendar.MINUTE, snoozeReminderMinutes);
			}

			// Task ID
			long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();

			// Create a sql statement to snooze the task
			String snoozeTask = " update tblTask set"
													 + "    ReminderDateTime = " + reminderDateTime.getDBDateTime()
													 + " where"
													 + "  ID = " + ID + "";
      try
      {
        taskdb_statement.executeUpdate(snoozeTask);
        taskdb.commit();
      }
      catch(SQLException ex)
      {
        try
        {
        	taskdb.rollback();
        }
        catch(SQLException exSQL)
        {
        }
        
        throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
      }
		}

    public int getColumnCount()
    {
      return columnNames.length;
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public String getColumnName(int column)
    {
      if (columnNames[column] != null)
      {
        return columnNames[column];
      }
      else return "";
    }

    public Class getColumnClass(int column)
    {
			if (column == 0) return String.class;
			if (column == 1) return String.class;

      return Object.class;
    }

    /**
     * Only the task column is editable; the due-in column is worked out from the clock.
     */
    public boolean isCellEditable(int row, int column)
    {
      if (column == 0)
        return false;
      else
        return true;
    }

    public Object getValueAt(int aRow, int aColumn)
    {
      Vector<Object> row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public Object getKeyValueAt(int aRow, int aColumn)
    {
      Vector<Object> key = keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    /**
     * Puts the row in modifiedRows before storing the value, so any change to a visible cell makes
     * the row pending.
     */
    public void setValueAt(Object value, int row, int column)
    {
      if (modifiedRows.indexOf(new Integer(row)) < 0) modifiedRows.addElement(new Integer(row));

      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
      fireTableCellUpdated(row, column);
    }

    /**
     * Does not mark the row as modified; code that changes only keys has to add the row to
     * modifiedRows itself, as dialogClosed does.
     */
    public void setKeyValueAt(Object value, int row, int column)
    {
        Vector<Object> keyRow = keys.elementAt(row);
        keyRow.setElementAt(value, column);
    }

    public boolean modified()
    {
      if (modifiedRows.isEmpty()) return false;
      else return true;
    }

    /**
     * Recomputes the due-in text of every row from the stored date and time keys without a query.
     * Each update goes through setValueAt, so every row ends up in modifiedRows.
     */
    public void refreshDue() throws Exception
    {
      LightDateField taskDate = new LightDateField();
      taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

      LightDateTimeField taskTime = new LightDateTimeField();
      taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
      taskTime.setShowDatePart(false);

      LightDateTimeField now = new LightDateTimeField();
      now.setDateTime(Params.getCurrentTime());

      // now is read once before the loop, so every row is measured from the same moment, as in
      // executeQuery.
      for (int rowId = 0; rowId < rows.size(); rowId++)
      {
        // Date
        try 
        {
          taskDate.setDate((String)getKeyValueAt(rowId, 3)); 
        }
        catch(Exception e)
        {
        }
        try 
        {
          taskTime.setDateTime(taskDate.getText() + " " + (String)getKeyValueAt(rowId, 4)); 
        }
        catch(Exception e)
        {
        }

        // Time in miliseconds due
        long dueTimeInMillis = taskTime.getDateTime().getTimeInMillis() - now.getDateTime().getTimeInMillis();
        String dueTime = "";
        if (dueTimeInMillis < 0) dueTime = Params.formatTime((dueTimeInMillis * -1) / 1000, false) + " overdue";
        else dueTime = Params.formatTime(dueTimeInMillis / 1000, false);

        setValueAt(dueTime, rowId, 0);
      }
    }
  }

  /**
   * Once a second, on the Swing event thread, updates the clock and calls refresh(false).
   * invokeAndWait keeps the loop from queuing the next update before the last one has finished.
   */
  class RefreshThread extends Thread
  {
    /**
     * Cleared by cancel; the loop checks it before each update and again before sleeping.
     */
    private boolean keepRunning = true;

    public void cancel()
    {
      keepRunning = false;
    }

    /**
     * Any exception from the event-thread update is ignored, and the loop carries on.
     */
    public void run()
    {
      while(keepRunning)
      {
        try
        {
          // The clock and the table are Swing components, so they are updated on the event thread.
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              currentDateTime.setText(currentDateTimeFormat.format(Params.getCurrentTime().getTime()));

              // Refresh the table of tasks
              refresh(false);
            }
          });
        }
        catch(Exception ex)
        {
        }

        // Stops without sleeping when the window began closing during the update.
        if (!keepRunning) break;

        // Sleep for 1 second
        try
        {
          sleep(1000);
        }
        catch(Exception ex)
        {
          // An interrupted sleep also ends the thread.
          break;
        }
      }
    }
  }
}
