/*
 * Shows tasks from the database in a paged Swing table and lets the user filter, view, add, delete
 * and save them. The panel builds a two-row filter bar, the table and a navigation bar. find()
 * checks the date fields and asks the inner TasksModel to build SQL from those filters, count the
 * matches and load the first page of up to 50 rows. Each model row holds six displayed cells plus
 * a parallel key vector of nine hidden values, and modifiedRows lists the row indices that save()
 * must write. Detail dialogs open through taskDetail and call back into dialogClosed and
 * saveDetails, which write into the model and then hand the save to Params.navigation.
 */
package com.welrira.atom;

import com.welrira.textfields.DateField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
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
import java.util.Calendar;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

/**
 * Holds the filter, table and paging state shared by all the listeners below; the inner model
 * reads the filter fields directly when it builds its query.
 */
class Tasks extends JPanel implements ApplicationScreenInterface {
	/**
	 * Mode passed to taskDetail and back into saveDetails; only CREATE_TASK makes saveDetails
	 * insert a new model row, while VIEW_TASK overwrites the row the dialog was opened on.
	 */
	public static final byte VIEW_TASK = 0; // View details mode
	public static final byte CREATE_TASK = 1; // Create task mode

	/**
	 * Created before the table so the table can be built on this model; the field initialisers run
	 * in declaration order.
	 */
	private TasksModel tasksModel = new TasksModel();

	private JTable tasksTable = new JTable(tasksModel);
	private JScrollPane tasksTableScrollPane = new JScrollPane(tasksTable);

	private JButton navigateBack;
	private JButton navigateForward;
	private JLabel navigateLabel = new JLabel();

	/**
	 * Holds a model column index, 0 to 5, which executeQuery maps to an order by column; any other
	 * value adds no ordering.
	 */
	private int sortColumn = 0; // Set to default sort column
	private String sortDirection = "asc"; // Ascending = asc / Descending = desc
	/**
	 * Lowest selected row, kept by the selection listener; it is -1 while nothing is selected.
	 */
	private int selectedRow = 0;
	/**
	 * The value selectedRow had before the most recent selection change.
	 */
	private int previousSelectedRow = 0; // previously selectedRow used for reload after editing

	/**
	 * The open detail dialog, or null when none is open; taskDetail and add close any open one
	 * first, so at most one is open at a time.
	 */
	private TaskDetails details;

	private ButtonGroup dateGroup = new ButtonGroup();
	private JRadioButton dateToday = new JRadioButton(" Today", true);
	private JRadioButton dateThisWeek = new JRadioButton(" This week", false);
	private JRadioButton dateRange = new JRadioButton(" From: ", false);

	private JComboBox user = new JComboBox();
	private TextField contactName = new TextField(15);
	/**
	 * Zero means no contact filter, because executeQuery adds a contact condition only when this
	 * is above 0; showContact sets it and clearFilter resets it.
	 */
	private long contactID = 0; // Contact ID for searching tasks
	private JButton getContact = new JButton("Browse");
	private TextField companyOrganisationName = new TextField(20);
	private JCheckBox showClosedTasks = new JCheckBox(" Show closed", false);

	private DateField dateFrom = new DateField(8);
	private DateField dateTo = new DateField(8);

	/**
	 * Parallel to userNames and to the combo items: index i in each describes the same user, and
	 * index 0 is the blank "any user" entry, which getUserID and getUserName depend on.
	 */
	private Vector<String> userIDs = new Vector<String>(); // Keep usernames, and IDs vector, synchronised
	private Vector<String> userNames = new Vector<String>();

	/**
	 * The most recent contact chooser opened by the Browse button.
	 */
	private ChooseContact chooseContact;

	/**
	 * Builds the layout only; no data is loaded until init() runs find().
	 */
	Tasks() {
		/*----------------------- Define Filter -----------------------*/

		JPanel filterPanel = new JPanel();
		// Two grid rows give the two filter strips equal height, one above the other.
		filterPanel.setLayout(new GridLayout(2, 0, 0, 0));
		filterPanel.add(setupFilterPanel1());
		filterPanel.add(setupFilterPanel2());

		/*----------------------- Create Table -----------------------*/

		resultsTable(); // Output grid
		JPanel navigationPanel = setupNavigationPanel(); // Navigate records panel

		/*----------------------- Build Container -----------------------*/

		setLayout(new BorderLayout(0, 10));
		add(filterPanel, BorderLayout.NORTH);
		add(tasksTableScrollPane, BorderLayout.CENTER);
		add(navigationPanel, BorderLayout.SOUTH);

		setBorder(new EmptyBorder(10, 5, 5, 5));
	}

	/**
	 * First filter row: the three period choices, the from and to date fields, and the read-only
	 * contact name, which can only be filled through Browse.
	 */
	private JPanel setupFilterPanel1() {
		// Create filter panel
		contactName.setEditable(false);
		dateGroup.add(dateToday);
		dateGroup.add(dateThisWeek);
		dateGroup.add(dateRange);
		// Today blanks both date fields; their setDate errors are ignored, and the Today filter in
		// executeQuery uses the current date rather than these fields.
		dateToday.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dateToday.isSelected()) {
					try {
						dateFrom.setDate("");
					} catch (Exception e1) {
					}
					try {
						dateTo.setDate("");
					} catch (Exception e1) {
					}
				}
			}
		});
		// Fills the date fields with the Sunday to Saturday week that contains today.
		dateThisWeek.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dateThisWeek.isSelected()) {
					try {
						Calendar from = Params.getCurrentDate();
						// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, so these loops stop at
						// those days whatever the locale's first day of the week; from a Wednesday
						// (4), the date steps back three days to Sunday and forward three days to
						// Saturday.
						while (from.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
							from.add(Calendar.DATE, -1);
						}

						Calendar to = Params.getCurrentDate();
						while (to.get(Calendar.DAY_OF_WEEK) < Calendar.SATURDAY) {
							to.add(Calendar.DATE, +1);
						}
						dateFrom.setDate(from);
						dateTo.setDate(to);
					} catch (Exception e1) {
					}
				}
			}
		});
		// Choosing From leaves both date fields as they are, so the user types the range; find()
		// checks them before the query runs.
		dateRange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		// Browse, or the mnemonic key R, opens a contact chooser through chooseAContact.
		getContact.setPreferredSize(new Dimension(80, 22));
		getContact.setMnemonic('R');
		getContact.setToolTipText("Select a contact");
		getContact.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseAContact();
			}
		});

		// Layout components
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		filterPanel.add(dateToday);
		filterPanel.add(dateThisWeek);
		filterPanel.add(dateRange);
		filterPanel.add(dateFrom);
		filterPanel.add(new JLabel("  to: "));
		filterPanel.add(dateTo);
		filterPanel.add(new JLabel("    Contact:"));
		filterPanel.add(contactName);
		filterPanel.add(getContact);
		return filterPanel;
	}

	/**
	 * Second filter row. The user combo is shown only when Params.securityEnabled is set, but init
	 * still fills it and executeQuery still reads it, so the current user's filter applies even
	 * while it is hidden.
	 */
	private JPanel setupFilterPanel2() {
		// Create filter panel
		user.setEditable(false);
		user.setBackground(Color.white);
		user.setFont(user.getFont().deriveFont(Font.PLAIN)); // Plain font style

		// Layout components
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		filterPanel.add(new JLabel("Company name: "));
		filterPanel.add(companyOrganisationName);
		// Security settings decide only whether the user selector is visible here.
		if (Params.securityEnabled) {
			filterPanel.add(new JLabel("    User: "));
			filterPanel.add(user);
		}
		filterPanel.add(new JLabel("    "));
		filterPanel.add(showClosedTasks);
		return filterPanel;
	}

	/**
	 * Sets up the table once. Rows are three times the default height so the three-line contact
	 * cell fits, and listeners are added for header sorting, selection tracking and opening
	 * details.
	 */
	private void resultsTable() {
		tasksTable.setPreferredScrollableViewportSize(new Dimension(710, 325));

		// ScrollPane default size
		tasksTableScrollPane.setPreferredSize(new Dimension(720, 370));

		// Set column widths
		setColumnSizes();

		// We implement our own cell renderer
		setColumnCells();

		// Turn off horizontal lines
		tasksTable.setShowHorizontalLines(false);

		// Increase row height
		tasksTable.setRowHeight(tasksTable.getRowHeight() * 3);

		// Get a reference to the tables header
		JTableHeader th = tasksTable.getTableHeader();

		// Add listener for setting sort order by column
		th.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = tasksTable.getColumnModel();
				// getColumnIndexAtX returns a view index, so it is converted to the model index
				// used by sortColumn; a click past the last column gives -1 and is ignored.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = tasksTable.convertColumnIndexToModel(viewColumn);

				if (e.getClickCount() == 1 && column != -1) {
					// Clicking the sorted column flips its direction, and clicking another column
					// starts ascending; for example, with Date ascending, a click on Date gives
					// descending and a click on Type gives Type ascending.
					if (column == sortColumn) {
						if (sortDirection.equals("asc"))
							sortDirection = "desc";
						else
							sortDirection = "asc";
					} else
						sortDirection = "asc";
					sortColumn = column;
					// Re-runs the whole search from page 1 in the new order.
					find();
				}
			}
		});

		// Add listener for catching current row for reload after
		// editing
		tasksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				previousSelectedRow = selectedRow;
				// getMinSelectionIndex returns -1 for an empty selection, which is what
				// selectedRow then holds.
				selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
			}
		});

		// Mouse and key listeners for actioning details screen
		tasksTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Double click to view details
				if (e.getClickCount() == 2) {
					// A double-click opens the row that the first click of the pair selected.
					taskDetail(VIEW_TASK, selectedRow);
				}
			}
		});
		tasksTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent ke) {
				// Return key to view details
				if (ke.getKeyChar() == '\n') {
					// Uses the row from before the Enter key moved the selection, or the current
					// row when the selection did not move.
					taskDetail(VIEW_TASK, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
				}
			}
		});
	}

	/**
	 * Builds the record label and the back and forward buttons. Both buttons start disabled, and
	 * find() shows them and sets their state once records load.
	 */
	private JPanel setupNavigationPanel() {
		// Icons for navigation buttons
		navigateBack = new JButton(Images.backIcon);
		navigateForward = new JButton(Images.forwardIcon);

		// Add specific settings to each button
		navigateBack.setToolTipText("Previous group of records");
		navigateForward.setToolTipText("Next group of records");
		navigateBack.setPreferredSize(new Dimension(22, 22));
		navigateForward.setPreferredSize(new Dimension(22, 22));
		// Back stays disabled on page 1, and forward stays disabled until a query shows more
		// records remain.
		navigateBack.setEnabled(false);
		navigateForward.setEnabled(false);

		// Add settings to label
		navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
		navigateLabel.setForeground(Color.black);

		// Add actions to navigate back button
		navigateBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// previousRecordSet returns without change on page 1, or when the navigation
					// helper does not complete saving pending edits.
					tasksModel.previousRecordSet();
					navigateBack.setCursor(Cursor.getDefaultCursor());
					// Format table
					setColumnSizes();
					setColumnCells();
					tasksTable.addRowSelectionInterval(0, 0);
					tasksTable.requestFocus();
					// Back is enabled unless the page starts at record 1, and forward is enabled
					// unless the model has reached the last record; the forward handler below uses
					// the same rule.
					if (tasksModel.getFirstRecordSetRow() == 1)
						navigateBack.setEnabled(false);
					else
						navigateBack.setEnabled(true);
					if (tasksModel.getEndOfRecords())
						navigateForward.setEnabled(false);
					else
						navigateForward.setEnabled(true);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Add actions to navigate forward button
		navigateForward.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					tasksModel.nextRecordSet();
					navigateForward.setCursor(Cursor.getDefaultCursor());
					// Format table
					setColumnSizes();
					setColumnCells();
					tasksTable.addRowSelectionInterval(0, 0);
					tasksTable.requestFocus();
					if (tasksModel.getFirstRecordSetRow() == 1)
						navigateBack.setEnabled(false);
					else
						navigateBack.setEnabled(true);
					if (tasksModel.getEndOfRecords())
						navigateForward.setEnabled(false);
					else
						navigateForward.setEnabled(true);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Panel to space label
		JPanel navLabelPanel = new JPanel();
		navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		navLabelPanel.add(navigateLabel);

		// Panel to space the buttons
		JPanel navButtonPanel = new JPanel();
		navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		navButtonPanel.add(navigateBack);
		navButtonPanel.add(navigateForward);

		// Panel to display the navigation label and buttons
		JPanel navPanel = new JPanel();
		navPanel.setLayout(new GridLayout(0, 2, 0, 0));
		navPanel.add(navLabelPanel);
		navPanel.add(navButtonPanel);
		return navPanel;
	}

	/**
	 * Column widths are reset here because the model's fireTableChanged(null) makes JTable rebuild
	 * its columns from the model, which drops these settings; every reload and save therefore
	 * calls this and setColumnCells.
	 */
	private void setColumnSizes() {
		// Set a default preferred size
		TableColumn column = null;
		column = tasksTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(80);
		column = tasksTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(30);
		column = tasksTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(50);
		column = tasksTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(400);
		column = tasksTable.getColumnModel().getColumn(4);
		column.setPreferredWidth(100);
		column = tasksTable.getColumnModel().getColumn(5);
		column.setPreferredWidth(50);
	}

	/**
	 * Installs the header renderer settings and one renderer per column, and is reapplied after
	 * every structural refresh for the same reason as setColumnSizes. Column 3 is the only
	 * editable column, so clicks there can reach its editor, which therefore carries the same
	 * double-click and Enter handlers as the table.
	 */
	private void setColumnCells() {
		TableCellRenderer headerRenderer = tasksTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer) headerRenderer).setToolTipText("Tasks");
			((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
		}

		// Create some cell renderers
		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
		MultiLineCellEditor editor = null;

		// Column 1
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Date of task");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		tasksTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

		// Column 2
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Time of task");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		tasksTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

		// Column 3
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Type of task");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		tasksTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

		// Column 4
		multiLineRenderer = new MultiLineCellRenderer(false);
		multiLineRenderer.setToolTipText("Contact");
		tasksTable.getColumnModel().getColumn(3).setCellRenderer(multiLineRenderer);
		// Now lets set up our editor
		editor = new MultiLineCellEditor(Params.frame, "Contact", false, false);
		editor.setFont(editor.getFont().deriveFont((float) 11.0));
		// Mirrors the table's double-click handler for clicks that land in the contact editor.
		editor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Double click on cell to view details
				if (e.getClickCount() == 2) {
					taskDetail(VIEW_TASK, selectedRow);
				}
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent ke) {
				// Return key to view details
				if (ke.getKeyChar() == '\n') {
					taskDetail(VIEW_TASK, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
				}
			}
		});
		tasksTable.getColumnModel().getColumn(3).setCellEditor(editor);

		// Column 5
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("User");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		tasksTable.getColumnModel().getColumn(4).setCellRenderer(renderer);

		// Column 6 with checkbox
		// Use our own renderer that renders booleans as check boxes
		CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
		checkBoxRenderer.setToolTipText("Closed");
		tasksTable.getColumnModel().getColumn(5).setCellRenderer(checkBoxRenderer);
	}

	/**
	 * Finds a name through the parallel vectors; null is treated as the blank ID, which maps to
	 * the blank entry at index 0, and an unknown ID gives "".
	 */
	private String getUserName(String userID) {
		String userName = "";
		if (userID == null)
			userID = "";
		// indexOf returns the first match, so for a duplicated ID the first entry wins.
		int i = userIDs.indexOf(userID);
		if (i >= 0)
			userName = userNames.elementAt(i);
		return userName;
	}

	/**
	 * Reverse lookup, used by executeQuery to turn the combo's selected name into an ID; if two
	 * users share a name, the first one's ID is returned.
	 */
	private String getUserID(String userName) {
		String userID = "";
		if (userName == null)
			userName = "";
		int i = userNames.indexOf(userName);
		if (i >= 0)
			userID = userIDs.elementAt(i);
		return userID;
	}

	/**
	 * Reloads the combo and both vectors together, in the same order, so their indices stay
	 * aligned: first the blank entry, then each user by name.
	 */
	private void getUsers() throws Exception {
		// Load in users, to populate user drop down list
		user.removeAllItems();
		userIDs.removeAllElements();
		userNames.removeAllElements();

		// Add a blank selection to the head of the list
		user.addItem("");
		// The blank entry at index 0 means "any user": executeQuery filters only when the selected
		// index is above 0.
		userIDs.addElement("");
		userNames.addElement("");

		// Execute users query
		ResultSet resultSet;
		String query = " select UserID," + "\t UserName" + " from" + "\t tblUser" + " order by UserName";
		try {
			resultSet = Params.db_statement.executeQuery(query);
			while (resultSet.next()) {
				String userID = resultSet.getString(1);
				String userName = resultSet.getString(2);

				// Trim any loaded data
				if (userID != null)
					userID = userID.trim();
				// Trimmed values are stored so later comparisons by name, such as setSelectedItem
				// with Params.userName, compare trimmed text.
				if (userName != null)
					userName = userName.trim();

				// Add the user to the list
				user.addItem(userName);
				userIDs.addElement(userID);
				userNames.addElement(userName);
			}
			resultSet.close();
		} catch (SQLException ex) {
			// SQL errors are rethrown as plain exceptions whose message carries the SQL state and
			// vendor error code; every database call in this file does the same.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// Set drop down height
		user.setPreferredSize(new Dimension((int) user.getPreferredSize().getWidth(), 21));
	}

	/**
	 * Each Browse click creates a new chooser and keeps a reference to it.
	 */
	private void chooseAContact() {
		chooseContact = new ChooseContact(this);
	}

	/**
	 * Applies a chosen contact as a filter and searches at once; contactID must not be null, as it
	 * is unboxed.
	 */
	public void showContact(Long contactID, String contactName) {
		// A contact has been chosen so filter on it
		this.contactName.setText(contactName);
		this.contactID = contactID.longValue();
		find();
	}

	/*---------------- Details Screen Stuff ----------------*/

	private void taskDetail(byte mode, int rowId) {
		// taskDetail opens the detail dialog for a row. In view mode it reads the row's cells back
		// into typed values; in create mode it opens an empty dialog. The two fields here parse
		// the displayed date and time text.
		LightDateField taskDate = new LightDateField();
		LightDateTimeField taskTime = new LightDateTimeField();
		taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		taskTime.setShowDatePart(false);

		// Only one dialog may be open, so any earlier one is closed first.
		if (details != null) // only one at a time
			details.close();

		// Reselect row for reload after editing
		if (tasksModel.getRowCount() > 0) {
			// Reselects exactly the target row, so that saveDetails and later inserts are
			// positioned against it; this is skipped when the table is empty.
			tasksTable.clearSelection();
			tasksTable.addRowSelectionInterval(rowId, rowId);
		}

		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Displayed cells give date (0), time (1), contact text (3) and closed (5); the key vector
		// gives contact ID (1), type (2), duration (3), user ID (4), notes (5), reminder (6),
		// reminder minutes (7) and dismissed (8).
		if (mode == VIEW_TASK) {
			long contactID = ((Long) tasksModel.getKeyValueAt(rowId, 1)).longValue();
			String contactDetails = (String) tasksModel.getValueAt(rowId, 3);
			int taskType = ((Integer) tasksModel.getKeyValueAt(rowId, 2)).intValue();
			try {
				taskDate.setDate((String) tasksModel.getValueAt(rowId, 0));
			} catch (Exception e) {
			}
			try {
				// The time field's format includes a date part that is hidden from display, so it
				// is parsed from the date text and the time text joined by a space; parse errors
				// are ignored so the dialog still opens.
				taskTime.setDateTime(taskDate.getText() + " " + (String) tasksModel.getValueAt(rowId, 1));
			} catch (Exception e) {
			}
			int taskDuration = ((Integer) tasksModel.getKeyValueAt(rowId, 3)).intValue();
			String userID = (String) tasksModel.getKeyValueAt(rowId, 4);
			boolean closed = ((Boolean) tasksModel.getValueAt(rowId, 5)).booleanValue();
			String taskNotes = (String) tasksModel.getKeyValueAt(rowId, 5);
			boolean reminder = ((Boolean) tasksModel.getKeyValueAt(rowId, 6)).booleanValue();
			int reminderValue = ((Integer) tasksModel.getKeyValueAt(rowId, 7)).intValue();
			boolean reminderDismissed = ((Boolean) tasksModel.getKeyValueAt(rowId, 8)).booleanValue();
			details = new TaskDetails(Tasks.this, mode, rowId, Params.frame);
			details.viewDetails(contactID, contactDetails, taskType, taskDate.getDate(), taskTime.getDateTime(), taskDuration, userID, taskNotes, reminder, reminderValue, reminderDismissed,
					closed);
		} else if (mode == CREATE_TASK) {
			// No model row exists yet for a new task; saveDetails inserts it when the dialog
			// saves.
			details = new TaskDetails(Tasks.this, mode, rowId, Params.frame);
			details.addDetails();
		}

		Params.frame.setCursor(Cursor.getDefaultCursor());
		tasksTable.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Called when the dialog closes; reapplies the column setup and forgets the dialog so add()
	 * does not try to close it again.
	 */
	public void dialogClosed(Byte taskModeParam, Integer rowParam) {
		// Reset cell sizes and renders after editing as column sizes
		// and cell editors revert to default
		setColumnSizes();
		setColumnCells();
		details = null;
	}

	/**
	 * Entry point taking boxed values; it unboxes them and shows any failure in a message dialog
	 * instead of passing it on.
	 */
	public void saveDetails(Byte modeParam, Integer rowParam) {
		byte mode = modeParam.byteValue();
		int row = rowParam.intValue();

		try {
			saveDetails(mode, row);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Copies the dialog's values into a model row, inserts a follow-up task when the dialog asks
	 * for one, refreshes the table, reselects the affected row and saves through the navigation
	 * helper. details must be non-null.
	 */
	private void saveDetails(byte mode, int row) throws Exception {
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		LightDateField taskDate = new LightDateField();
		LightDateTimeField taskTime = new LightDateTimeField();
		taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		taskTime.setShowDatePart(false);

		/*------------ Update / add current task ------------*/

		long contactID = details.getContactID();
		String contactDetails = details.getContactDetails(); // Used for display after update
		int taskType = details.getTaskType();
		// The dialog's date and time go through the same field types used for display, so the text
		// stored in the model has the same format loadRecordSet produces.
		taskDate.setDate(details.getTaskDate());
		taskTime.setDateTime(details.getTaskTime());
		int taskDuration = details.getTaskDuration();
		String userID = details.getUserID();
		String userName = details.getUserName(); // Used for display after update
		String taskNotes = details.getTaskNotes();
		boolean reminder = details.getReminder();
		int reminderValue = details.getReminderValue();
		boolean reminderDismissed = details.getReminderDismissed();
		boolean closed = details.getClosed();

		int rowId = 0;
		// A new task goes just after the selected row, or at index 0 when nothing is selected; for
		// example, with row 4 selected it is inserted at 5, and any modified rows at 5 or beyond
		// shift up one.
		if (mode == CREATE_TASK) {
			if (tasksTable.getSelectedRowCount() > 0) {
				rowId = tasksTable.getSelectedRow();
				rowId++; // We will insert it after the highlighted row
			}
			tasksModel.addRow(rowId);
		} else {
			// In view mode the row the dialog was opened for is overwritten in place.
			rowId = row;
		}

		// Set values of the row
		tasksModel.setValueAt(taskDate.getText(), rowId, 0);
		// setValueAt marks the row in modifiedRows; setKeyValueAt below does not, and key 0, the
		// database ID, is left alone, so it stays null on a new row and save() inserts it.
		tasksModel.setValueAt(taskTime.getText(), rowId, 1);
		// taskType indexes TaskDetails.taskTypes; a value outside that array throws.
		tasksModel.setValueAt(TaskDetails.taskTypes[taskType], rowId, 2);
		tasksModel.setValueAt(contactDetails, rowId, 3);
		tasksModel.setValueAt(userName, rowId, 4);
		tasksModel.setValueAt(new Boolean(closed), rowId, 5);
		// Key values line up with the layout described at the keys field: 1 contact, 2 type, 3
		// duration, 4 user, 5 notes, 6 reminder, 7 minutes, 8 dismissed.
		tasksModel.setKeyValueAt(new Long(contactID), rowId, 1);
		tasksModel.setKeyValueAt(new Integer(taskType), rowId, 2);
		tasksModel.setKeyValueAt(new Integer(taskDuration), rowId, 3);
		tasksModel.setKeyValueAt(userID, rowId, 4);
		tasksModel.setKeyValueAt(taskNotes, rowId, 5);
		tasksModel.setKeyValueAt(new Boolean(reminder), rowId, 6);
		tasksModel.setKeyValueAt(new Integer(reminderValue), rowId, 7);
		tasksModel.setKeyValueAt(new Boolean(reminderDismissed), rowId, 8);

		/*--------------- Add the new task if one ---------------*/

		if (details.getNewTask()) {
			// The follow-up task keeps the current contact ID and contact text but takes its own
			// type, date, time, user, notes and reminder; it starts open and not dismissed.
			taskType = details.getNewTaskType();
			taskDate.setDate(details.getNewTaskDate());
			taskTime.setDateTime(details.getNewTaskTime());
			taskDuration = details.getNewTaskDuration();
			userID = details.getNewUserID();
			userName = details.getNewUserName();
			taskNotes = details.getNewTaskNotes();
			reminder = details.getNewReminder();
			reminderValue = details.getNewReminderValue();

			// Insertion uses the same rule as above: after the selected row, or at rowId's current
			// value when nothing is selected.
			if (tasksTable.getSelectedRowCount() > 0) {
				rowId = tasksTable.getSelectedRow();
				rowId++; // We will insert it after the highlighted row
			}
			tasksModel.addRow(rowId);

			tasksModel.setValueAt(taskDate.getText(), rowId, 0);
			tasksModel.setValueAt(taskTime.getText(), rowId, 1);
			tasksModel.setValueAt(TaskDetails.taskTypes[taskType], rowId, 2);
			tasksModel.setValueAt(contactDetails, rowId, 3);
			tasksModel.setValueAt(userName, rowId, 4);
			tasksModel.setValueAt(new Boolean(false), rowId, 5);
			tasksModel.setKeyValueAt(new Long(contactID), rowId, 1);
			tasksModel.setKeyValueAt(new Integer(taskType), rowId, 2);
			tasksModel.setKeyValueAt(new Integer(taskDuration), rowId, 3);
			tasksModel.setKeyValueAt(userID, rowId, 4);
			tasksModel.setKeyValueAt(taskNotes, rowId, 5);
			tasksModel.setKeyValueAt(new Boolean(reminder), rowId, 6);
			tasksModel.setKeyValueAt(new Integer(reminderValue), rowId, 7);
			tasksModel.setKeyValueAt(new Boolean(false), rowId, 8);
		}

		// Notify change to and refresh screen
		tasksModel.fireTableChanged(null);

		// Reset cell sizes and renders as revert to default
		setColumnSizes();
		// fireTableChanged(null) just above makes JTable rebuild its columns and clear its
		// selection, so the column setup is reapplied here and the row is reselected below.
		setColumnCells();

		Params.frame.setCursor(Cursor.getDefaultCursor());
		tasksTable.setCursor(Cursor.getDefaultCursor());

		// Reselect row affected and scroll to the visible window
		tasksTable.addRowSelectionInterval(rowId, rowId);
		// The view scrolls only when a row was inserted; an edited row stays where it was.
		if (mode == CREATE_TASK || details.getNewTask())
			scrollRowToVisible(rowId);

		// Save through the navigation panel
		details.setMode(VIEW_TASK);
		// Points the dialog's mode and row at the row just written, which is the follow-up when
		// one was added.
		details.setRow(rowId);
		// The database write is left to the navigation helper; modifiedRows already lists every
		// row changed here for the model's save().
		Params.navigation.actionSave();

		// Refresh my tasks
		if (Params.myTasks != null)
			Params.myTasks.refresh(true);
	}

	/**
	 * Puts the top-left corner of the row's first cell at the top-left of the viewport, so the row
	 * is shown at the top when the table is long enough.
	 */
	private void scrollRowToVisible(int row) {
		JViewport viewport = tasksTableScrollPane.getViewport();
		Rectangle rect = tasksTable.getCellRect(row, 0, true);
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}

	/*---------------- Implementation of Data Entry Screen Interface ----------------*/

	public void init() {
		// Set date format for date fields in search panel
		dateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		dateTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

		// Load in users, to populate user drop down list
		try {
			// Reset & get users
			getUsers();

			// Set the current user as the selected user
			if (!"SYSTEM".equals(Params.userID))
				user.setSelectedItem(Params.userName);
		} catch (Exception ex) {
			// Errors are shown and init carries on, so a failed user load still gives a table.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// Find and populate table
		find();
	}

	public void clearFilter() {
		// Clear filters
		dateToday.setSelected(true);
		// Restores the default filters: Today, no dates, the current user (or the blank entry for
		// SYSTEM), no contact, no company and open tasks only. It does not search.
		dateThisWeek.setSelected(false);
		dateRange.setSelected(false);
		try {
			dateFrom.setDate("");
		} catch (Exception e) {
		}
		try {
			dateTo.setDate("");
		} catch (Exception e) {
		}
		// Set the current user as the selected user
		if (!"SYSTEM".equals(Params.userID))
			user.setSelectedItem(Params.userName);
		else
			user.setSelectedIndex(0);
		// Clearing the text alone would keep filtering, because executeQuery reads contactID, so
		// both are reset.
		contactName.setText("");
		contactID = 0;
		companyOrganisationName.setText("");
		showClosedTasks.setSelected(false);
	}

	public void clear() {
		// Clear
		clearFilter();
		// clear also empties the model and hides the navigation bar; the database is not touched.
		tasksModel.clear();

		// Format table
		setColumnSizes();
		setColumnCells();

		// Reset navigation panel
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
	}

	/**
	 * Checks the filters, runs the query and sets the navigation controls from the result.
	 */
	public void find() {
		// As the attributes are currently stored as text we must try to convert them to check for data errors,
		// focus if required, and format them for database queries.
		// NOTE : We don't have to worry about Strings as they are already stored in a suitable text
		// format.
		try {
			// Setting each date field from its own text parses it; a bad date focuses the field,
			// shows the error and stops before any query.
			dateFrom.setDate(dateFrom.getText());
		} catch (Exception ex) {
			dateFrom.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			dateTo.setDate(dateTo.getText());
		} catch (Exception ex) {
			dateTo.requestFocus();
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Get page containing records matching search criteria
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tasksTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// A query failure is shown, and the code then continues with whatever rows the model
			// holds.
			tasksModel.executeQuery();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		setColumnSizes();
		setColumnCells();
		// With no rows, the navigation bar is hidden and a status message is set; otherwise the
		// first row is selected, back is disabled because this is page 1, and forward is enabled
		// only if more records remain.
		if (tasksModel.getRowCount() < 1) {
			tasksModel.clear();
			tasksModel.clear();
			// Format table
			setColumnSizes();
			setColumnCells();

			// Reset navigation panel
			navigateBack.setVisible(false);
			navigateForward.setVisible(false);
			navigateLabel.setVisible(false);

			// No records to display to update status panel with a suitable message
			Params.navigation.setStatus("No matching entries found");
		} else {
			// Records were found so lets select the first one and navigate
			// controls available
			tasksTable.addRowSelectionInterval(0, 0);
			tasksTable.requestFocus();
			navigateBack.setVisible(true);
			navigateForward.setVisible(true);
			navigateLabel.setVisible(true);
			navigateBack.setEnabled(false);
			if (tasksModel.getEndOfRecords() == false)
				navigateForward.setEnabled(true);
		}
		Params.frame.setCursor(Cursor.getDefaultCursor());
		this.setCursor(Cursor.getDefaultCursor());
		tasksTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Opens an empty dialog; selectedRow is reselected by taskDetail, so the new task is inserted
	 * after it when saved.
	 */
	public void add() {
		if (details != null) // only one at a time
			details.close();
		// Call task detail
		taskDetail(CREATE_TASK, selectedRow);
	}

	/**
	 * Deletes every selected row from the database and the model, then leaves the row above the
	 * last deleted one selected; it throws "No Row Selected" when nothing is selected.
	 */
	public void delete() throws Exception {
		// Delete current row
		int rowId = 0;
		if (tasksTable.getSelectedRowCount() > 0) {
			rowId = tasksTable.getSelectedRow();
			int[] selectRows = tasksTable.getSelectedRows();
			// Goes from the last selected row to the first, so removing a row never shifts the
			// indices still to be processed; with rows 2 and 5 selected, 5 is deleted before 2.
			for (int i = tasksTable.getSelectedRowCount() - 1; i >= 0; i--) {
				rowId = selectRows[i];
				try {
					tasksModel.deleteRow(rowId);
				} catch (Exception e) {
					throw e;
				}

				// Now select the previous row
				if (tasksModel.getRowCount() > 0) {
					tasksTable.clearSelection();
					// After removing row 0 the new first row is selected; otherwise the row just
					// above the removed one is selected.
					if (rowId == 0) // first row
						tasksTable.addRowSelectionInterval(0, 0);
					else
						tasksTable.addRowSelectionInterval(rowId - 1, rowId - 1);
				}
			}
		} else {
			throw new Exception("No Row Selected");
		}
	}

	/**
	 * Writes every modified row through the model, then reapplies the column setup; a failure
	 * propagates to the caller.
	 */
	public void save() throws Exception {
		// Save changes
		try {
			tasksModel.save();
		} catch (Exception e) {
			throw e;
		}
		// Format table
		setColumnSizes();
		setColumnCells();
	}

	/**
	 * Always returns false; the model tracks its own changes in modifiedRows and reports them
	 * through its own modified().
	 */
	public boolean modified() {
		return false;
	}

	/**
	 * Table model for one page of tasks. Besides the displayed cells it keeps hidden key values,
	 * the set of rows to write, and the paging counters; it builds its SQL from the outer panel's
	 * filter fields and sort state.
	 */
	class TasksModel extends AbstractTableModel {
		String query, countQuery;
		ResultSet resultSet;
		/**
		 * The order of these names matches the order of cells in each rows entry and the column
		 * indices used by setColumnSizes and setColumnCells.
		 */
		String[] columnNames = { "Date", "Time", "Type", "Contact", "User", "Closed" };
		/**
		 * rows and keys are parallel: the same index describes the same task, and every insert and
		 * delete changes both.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		/**
		 * Each key vector holds task ID (null until saved), contact ID, task type, duration, user
		 * ID, notes, reminder flag, reminder minutes and dismissed flag.
		 */
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		/**
		 * Indices into rows, without duplicates, that save() must write; addRow and deleteRow
		 * shift them so they keep pointing at the same tasks.
		 */
		Vector<Integer> modifiedRows = new Vector<Integer>();

		boolean endOfRecords = false;
		/**
		 * first and last are 1-based record numbers of the page within the full ordered result.
		 * With 120 matches and pages of 50, the pages are 1 to 50, 51 to 100 and 101 to 120, and
		 * the last page sets endOfRecords.
		 */
		int firstRecordSetRow = 1; // After execute query, first row
		int lastRecordSetRow = 0; // Until we start paging
		/**
		 * Total from the count query, shown in the label through getNumRecordSetRows.
		 */
		int numRecords = 0; // Total number of records
		int numCurrentSetRows = 0; // Current number of records in set
		/**
		 * Page size: the most rows loadRecordSet reads at once.
		 */
		int numRecordSetRows = 50; // Working record set size

		public TasksModel() {
		}

		/**
		 * Left joins keep tasks whose contact or user row is missing; loadRecordSet then receives
		 * nulls, and 0 from getLong, for those columns.
		 */
		public void executeQuery() throws Exception {
			query = " select tblTask.ID," + "\t     tblTask.TaskType," + "\t     tblTask.TaskDate," + "\t     tblTask.TaskTime," + "\t     tblTask.TaskDuration,"
					+ "\t     tblContact.ID," + "\t     tblContact.Salutation," + "\t     tblContact.Forenames," + "\t     tblContact.Surname,"
					+ "\t     tblContact.CompanyOrganisationName," + "\t     tblContact.JobTitle," + "\t     tblContact.Department," + "\t     tblTask.UserID,"
					+ "\t     tblUser.UserName," + "\t     tblTask.Reminder," + "\t     tblTask.ReminderValue," + "\t     tblTask.ReminderDismissed,"
					+ "\t     tblTask.Closed," + "\t     tblTask.Notes" + " from " + "  (tblTask left join tblContact on " + "    tblContact.ID = tblTask.ContactID) left join tblUser on "
					+ "    tblUser.UserID = tblTask.UserID";

			countQuery = " select count(*)" + " from " + "  (tblTask left join tblContact on " + "    tblContact.ID = tblTask.ContactID) left join tblUser on "
					+ "    tblUser.UserID = tblTask.UserID";

			// Construct where clause
			String whereClause = null;

			// User selection
			if (user.getSelectedIndex() > 0) {
				// Each condition opens with " where" when it is the first one and with " and"
				// otherwise; the user filter applies only when a real user, above the blank entry,
				// is chosen, and its name is mapped back to an ID.
				if (whereClause == null)
					whereClause = " where tblTask.UserID = '" + getUserID((String) user.getSelectedItem()) + "'";
				else
					whereClause += " and tblTask.UserID = '" + getUserID((String) user.getSelectedItem()) + "'";
			}

			// A contact filter applies only when a contact has been chosen.
			if (contactID > 0) {
				if (whereClause == null)
					whereClause = " where" + "\t tblTask.ContactID = " + contactID;
				else
					whereClause += " and" + "    tblTask.ContactID = " + contactID;
			}

			// The company text goes through StringManager.SQLStringFormat and is wrapped in %
			// wildcards, so any stored name containing it matches.
			if (!companyOrganisationName.getText().equals("")) {
				if (whereClause == null)
					whereClause = " where" + "\t tblContact.CompanyOrganisationName like '%" + StringManager.SQLStringFormat(companyOrganisationName.getText()) + "%'";
				else
					whereClause += " and" + "    tblContact.CompanyOrganisationName like '%" + StringManager.SQLStringFormat(companyOrganisationName.getText()) + "%'";
			}

			// Period
			if (dateToday.isSelected() == true) {
				// Today compares TaskDate with the current date; the from and to fields play no
				// part here.
				LightDateField today = new LightDateField();
				today.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				today.setDate(Params.getCurrentDate());
				if (whereClause == null)
					whereClause = " where tblTask.TaskDate = " + today.getDBQueryDate();
				else
					whereClause += " and tblTask.TaskDate = " + today.getDBQueryDate();
			}
			// This week and From both use BETWEEN, which includes both end dates.
			if ((dateThisWeek.isSelected() == true) || (dateRange.isSelected() == true)) {
				if (whereClause == null)
					whereClause = " where tblTask.TaskDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
				else
					whereClause += " and tblTask.TaskDate between " + dateFrom.getDBQueryDate() + " and " + dateTo.getDBQueryDate();
			}

			// Show closed tasks
			if (showClosedTasks.isSelected() == false) {
				// Without "Show closed", only tasks with Closed null or 'F' match, the same flag
				// values save() writes.
				if (whereClause == null)
					whereClause = " where (tblTask.Closed is null or tblTask.Closed = 'F')";
				else
					whereClause += " and (tblTask.Closed is null or tblTask.Closed = 'F')";
			}

			// Only add where clause if necessary
			if (whereClause != null) {
				// The same where clause goes into both queries, so the count matches the rows
				// paging walks through.
				query += whereClause;
				countQuery += whereClause;
			}

			// The contact column sorts by surname; sortDirection is only ever "asc" or "desc", set
			// by the header listener.
			if (sortColumn == 0)
				query += " order by tblTask.TaskDate " + sortDirection;
			if (sortColumn == 1)
				query += " order by tblTask.TaskTime " + sortDirection;
			if (sortColumn == 2)
				query += " order by tblTask.TaskType " + sortDirection;
			if (sortColumn == 3)
				query += " order by tblContact.Surname " + sortDirection;
			if (sortColumn == 4)
				query += " order by tblUser.UserName " + sortDirection;
			if (sortColumn == 5)
				query += " order by tblTask.Closed " + sortDirection;

			// Now find out how many rows selected to determine how many pages
			// required
			try {
				// A count failure is shown and numRecords stays 0; the page still loads.
				getNumRecords();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}

			// Reset paging to start from page 1
			firstRecordSetRow = 1;
			lastRecordSetRow = 0;
			endOfRecords = false;

			// Now navigate to the first record set
			try {
				nextRecordSet();
			} catch (Exception e) {
				throw e;
			}
		}

		/**
		 * Stores the count query's single value in numRecords, or 0 when it returns no row.
		 */
		public void getNumRecords() throws Exception {
			numRecords = 0;
			try {
				// Any new query on the shared Params.db_statement closes the ResultSet it produced
				// earlier, under JDBC rules, so queries here must run one after another and never
				// while a page is being read.
				resultSet = Params.db_statement.executeQuery(countQuery);
				if (resultSet.next())
					numRecords = resultSet.getInt(1);
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		/**
		 * Loads the page after the current one. It re-runs the full query and skips the
		 * lastRecordSetRow records already shown. It does nothing at the end of the records, or
		 * when pending edits are not saved.
		 */
		public void nextRecordSet() throws Exception {
			if (endOfRecords)
				return;

			// When the navigation helper reports false, the current page and its edits stay as
			// they are.
			if (!Params.navigation.saveModifications())
				return;

			// New vectors drop the old page, so no stale modifiedRows index can point into the new
			// rows.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try {
				resultSet = Params.db_statement.executeQuery(query);
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Skips the records already shown, leaving firstRecordSetRow at lastRecordSetRow + 1;
			// after page 1 of 50 that is 51.
			if (lastRecordSetRow > 0) {
				// Called for the next set of records
				firstRecordSetRow = 1;
				while (firstRecordSetRow <= lastRecordSetRow) {
					resultSet.next();
					firstRecordSetRow++;
				}
			}

			try {
				loadRecordSet();
			} catch (Exception e) {
				throw e;
			}
			resultSet.close();
		}

		/**
		 * Loads the page before the current one, by re-running the query and skipping to the start
		 * of that page. It does nothing on page 1, or when pending edits are not saved.
		 */
		public void previousRecordSet() throws Exception {
			if (firstRecordSetRow == 1)
				return;

			if (!Params.navigation.saveModifications())
				return;

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try {
				resultSet = Params.db_statement.executeQuery(query);
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			if (firstRecordSetRow > 1) {
				// Called for the previous set of records
				endOfRecords = false;
				firstRecordSetRow = 1;
				// The previous page ends numCurrentSetRows records before the current last row and
				// begins one page size before that. From 101 to 120 (20 rows): 120 - (20 + 50) =
				// 50 records are skipped, so the page starts at 51, and lastRecordSetRow becomes
				// 50 before loading brings it to 100.
				while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
					resultSet.next();
					firstRecordSetRow++;
				}
				lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
				if (lastRecordSetRow < 0) // the page before was cut short by a delete
					lastRecordSetRow = 0;
			}

			try {
				loadRecordSet();
			} catch (Exception e) {
				throw e;
			}
			resultSet.close();
		}

		/**
		 * Reads up to numRecordSetRows records from the current cursor position into fresh display
		 * and key rows, advancing lastRecordSetRow for each, then fires a full table refresh and
		 * updates the record label.
		 */
		private void loadRecordSet() throws Exception {
			LightDateField taskDate = new LightDateField();
			taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			LightDateTimeField taskTime = new LightDateTimeField();
			taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			taskTime.setShowDatePart(false);

			numCurrentSetRows = 0;
			// The loop stops at the page size or at the end of the result, whichever comes first;
			// the end sets endOfRecords.
			for (int row = 0; row < numRecordSetRows; row++) {
				if (resultSet.next() == true) {
					long ID = resultSet.getLong(1);
					int taskType = resultSet.getInt(2);
					// The time field hides its date part, so only the time of the timestamp
					// appears in the Time column.
					taskDate.setDate(resultSet.getDate(3));
					taskTime.setDateTime(resultSet.getTimestamp(4));
					int taskDuration = resultSet.getInt(5);
					long contactID = resultSet.getLong(6);
					String salutation = resultSet.getString(7);
					String forenames = resultSet.getString(8);
					String surname = resultSet.getString(9);
					String companyOrganisationName = resultSet.getString(10);
					String jobTitle = resultSet.getString(11);
					String department = resultSet.getString(12);
					String userID = resultSet.getString(13);
					String userName = resultSet.getString(14);
					// Reminder, dismissed and closed are stored as text flags; only "T" reads as
					// true, and null or any other value reads as false.
					String rem = resultSet.getString(15);
					int reminderValue = resultSet.getInt(16);
					String dismissed = resultSet.getString(17);
					String taskClosed = resultSet.getString(18);
					String taskNotes = resultSet.getString(19);

					// Get rid of trailing spaces
					if (salutation != null)
						salutation = salutation.trim();
					if (forenames != null)
						forenames = forenames.trim();
					if (surname != null)
						surname = surname.trim();
					// Company and job title become "" rather than null, so the joined contact text
					// below does not contain the word null for them.
					if (companyOrganisationName != null)
						companyOrganisationName = companyOrganisationName.trim();
					else
						companyOrganisationName = "";
					if (jobTitle != null)
						jobTitle = jobTitle.trim();
					else
						jobTitle = "";
					if (department != null)
						department = department.trim();
					if (userID != null)
						userID = userID.trim();
					if (userName != null)
						userName = userName.trim();
					if (taskNotes != null)
						taskNotes = taskNotes.trim();
					boolean reminder = false;
					if ((rem != null) && (rem.equals("T")))
						reminder = true;
					boolean reminderDismissed = false;
					if ((dismissed != null) && (dismissed.equals("T")))
						reminderDismissed = true;
					boolean closed = false;
					if ((taskClosed != null) && (taskClosed.equals("T")))
						closed = true;

					String contactName = Params.formatName(salutation, forenames, surname);

					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(taskDate.getText());
					newRow.addElement(taskTime.getText());
					newRow.addElement(TaskDetails.taskTypes[taskType]);
					// The contact cell is three lines separated by newlines, for the multi-line
					// renderer: formatted name, company and job title.
					newRow.addElement(contactName + "\n" + companyOrganisationName + "\n" + jobTitle);
					newRow.addElement(userName);
					newRow.addElement(new Boolean(closed));
					rows.addElement(newRow);
					Vector<Object> newKey = new Vector<Object>();
					newKey.addElement(new Long(ID));
					newKey.addElement(new Long(contactID));
					newKey.addElement(new Integer(taskType));
					newKey.addElement(new Integer(taskDuration));
					newKey.addElement(userID);
					newKey.addElement(taskNotes);
					newKey.addElement(new Boolean(reminder));
					// Autoboxed to Integer, which matches the Integer casts in taskDetail and
					// save().
					newKey.addElement(reminderValue);
					newKey.addElement(new Boolean(reminderDismissed));
					keys.addElement(newKey);

					numCurrentSetRows++;
					// After the loop, lastRecordSetRow is the 1-based number of the page's last
					// record.
					lastRecordSetRow++;
				} else {
					endOfRecords = true;
					break;
				}
			}
			// A full page reads one row further to see whether more remain; with exactly 50
			// matches this read fails and endOfRecords is set, so forward stays disabled. The
			// result set is closed afterwards, and the next page re-queries.
			if (!endOfRecords && !resultSet.next())
				endOfRecords = true;
			try {
				// A null event makes JTable rebuild its columns and clear its selection, which
				// callers then restore. The label then reads, for example, "Records 51 to 100 [of
				// 120]".
				fireTableChanged(null);
			} catch (Exception e) {
			}

			// Set the navigation label
			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
		}

		/**
		 * Empties the page and the pending-change list but leaves the paging counters as they are.
		 */
		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			try {
				fireTableChanged(null);
			} catch (Exception e) {
			}
		}

		/**
		 * Inserts a blank row at rowId, which must be between 0 and the row count. Modified
		 * indices at or after rowId move up one before the new index is added; for example, {3, 7}
		 * with an insert at 5 becomes {3, 8, 5}.
		 */
		public void addRow(int rowId) {
			for (int i = 0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowId) {
					modifiedRows.setElementAt(new Integer(row + 1), i);
				}
			}
			// Insert an empty row at the given position
			Vector<Object> newRow = new Vector<Object>();
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(new Boolean(false));
			// The blank row has five null cells and closed false; its key has a null ID, so save()
			// inserts it, with reminder and dismissed false.
			rows.insertElementAt(newRow, rowId);
			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(null);
			newKey.addElement(new Boolean(false));
			newKey.addElement(null);
			newKey.addElement(new Boolean(false));
			keys.insertElementAt(newKey, rowId);
			if (modifiedRows.indexOf(new Integer(rowId)) < 0)
				modifiedRows.addElement(new Integer(rowId));
			try {
				fireTableChanged(null);
			} catch (Exception e) {
			}
		}

		/**
		 * Removes a row from the database when its ID exists there, then from pending changes,
		 * rows and keys.
		 */
		public void deleteRow(int rowId) throws Exception {
			// Reflect the delete in the database
			try {
				// If the row did exist in the database
				if (checkDBRow(rowId)) {
					String delete = "";
					long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
					delete = " delete" + " from tblTask" + " where" + "  ID = " + ID;
					try {
						Params.db_statement.executeUpdate(delete);
					} catch (SQLException ex) {
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
					// Only rows that came from the database were counted when a page loaded, so
					// only they shrink the paging counters that previousRecordSet's arithmetic
					// uses.
					lastRecordSetRow--;
					numCurrentSetRows--;
				}
			} catch (Exception e) {
				throw e;
			}

			// The deleted index is dropped and higher indices move down one; for example, {2, 5,
			// 7} with row 5 deleted becomes {2, 6}.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
				modifiedRows.remove(new Integer(rowId));
			for (int i = 0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row > rowId)
					modifiedRows.setElementAt(new Integer(row - 1), i);
			}
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			// A row-deleted event, unlike the null event, keeps the table's columns and their
			// setup.
			fireTableRowsDeleted(rowId, rowId);
		}

		/**
		 * Writes each row in modifiedRows as an update when its ID exists in tblTask, and
		 * otherwise as an insert with a new ID. The list is cleared only after every row succeeds,
		 * so after a failure all the listed rows are written again on the next save.
		 */
		public void save() throws Exception {
			String saveStatement = "";
			LightDateField taskDate = new LightDateField();
			LightDateTimeField taskTime = new LightDateTimeField();
			LightDateTimeField reminderDateTime = new LightDateTimeField();
			taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
			for (int row = 0; row < modifiedRows.size(); row++) {
				int rowId = modifiedRows.elementAt(row).intValue();
				long contactID = ((Long) getKeyValueAt(rowId, 1)).longValue();
				int taskType = ((Integer) getKeyValueAt(rowId, 2)).intValue();

				try {
					taskDate.setDate((String) getValueAt(rowId, 0));
				} catch (Exception e) {
				}
				try {
					// The task time is parsed from the date text and the time text joined by a
					// space, as in taskDetail; parse errors are ignored.
					taskTime.setDateTime(taskDate.getText() + " " + (String) getValueAt(rowId, 1));
				} catch (Exception e) {
				}
				int taskDuration = ((Integer) getKeyValueAt(rowId, 3)).intValue();
				String userID = (String) getKeyValueAt(rowId, 4);
				boolean taskClosed = ((Boolean) getValueAt(rowId, 5)).booleanValue();
				String taskNotes = (String) getKeyValueAt(rowId, 5);
				boolean rem = ((Boolean) getKeyValueAt(rowId, 6)).booleanValue();
				int reminderValue = ((Integer) getKeyValueAt(rowId, 7)).intValue();
				boolean dismissed = ((Boolean) getKeyValueAt(rowId, 8)).booleanValue();

				// A null user ID or null notes stay null and are joined into the SQL as the bare
				// word null; other values are trimmed, passed through
				// StringManager.SQLStringFormat and quoted.
				if (userID != null)
					userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'";
				if (taskNotes != null)
					taskNotes = "'" + StringManager.SQLStringFormat(taskNotes.trim()) + "'";
				String closed = "'F'";
				if (taskClosed == true)
					closed = "'T'";
				String reminder = "'F'";
				if (rem == true)
					reminder = "'T'";
				String reminderDismissed = "'F'";
				if (dismissed == true)
					reminderDismissed = "'T'";
				// The reminder time is the task time moved back by reminderValue minutes, applied
				// to the Calendar that getDateTime returns; for example, 14:30 with 15 gives
				// 14:15.
				reminderDateTime.setDateTime(taskTime.getText());
				reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1);

				long ID = 0;
				try {
					// Whether to update or insert depends on the ID existing in tblTask, not only
					// on the key being set.
					if (checkDBRow(rowId)) {
						// We already exist so lets update
						ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
						// Update the existing row
						saveStatement = " update tblTask" + " set " + "   ContactID = " + contactID + ",\t TaskType = " + taskType + ",\t TaskDate = " + taskDate.getDBDate() + ",\t TaskTime = "
								+ taskTime.getDBDateTime() + ",\t TaskDuration = " + taskDuration + ",\t UserID = " + userID + ",\t Reminder = " + reminder + ",\t ReminderValue = "
								+ reminderValue + ",\t ReminderDateTime = " + reminderDateTime.getDBDateTime() + ",\t ReminderDismissed = " + reminderDismissed + ",\t Closed = " + closed
								+ ",\t Notes = " + taskNotes + " where" + "\t ID = " + ID;
						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch (SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					} else {
						// We are new so lets actually add to the database
						try {
							// The new ID is stored in key 0 before the insert, so a later save of
							// this row finds it and updates instead of inserting again.
							ID = IDGenerator.getID("tblTask", "ID");
							setKeyValueAt(new Long(ID), rowId, 0); // Set our ID
						} catch (Exception e) {
							throw e;
						}
						saveStatement = " insert into tblTask" + "   (ID," + "    ContactID," + "    TaskType," + "    TaskDate," + "    TaskTime," + "    TaskDuration,"
								+ "    UserID," + "    Reminder," + "    ReminderValue," + "    ReminderDateTime," + "    ReminderDismissed," + "    Closed," + "    Notes)" + " values (" + ID + ","
								+ contactID + "," + taskType + "," + taskDate.getDBDate() + "," + taskTime.getDBDateTime() + "," + taskDuration + "," + userID + "," + reminder + ","
								+ reminderValue + "," + reminderDateTime.getDBDateTime() + "," + reminderDismissed + "," + closed + "," + taskNotes + ")";
						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch (SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
				} catch (Exception e) {
					throw e;
				}
			}
			// Reached only when every row was written.
			modifiedRows = new Vector<Integer>();
		}

		/**
		 * Returns true only when the row has an ID and a tblTask row with that ID exists; a null
		 * ID returns false without querying.
		 */
		private boolean checkDBRow(int rowId) throws Exception {
			boolean DBrecord = false;

			if (getKeyValueAt(rowId, 0) != null) {
				long ID = ((Long) getKeyValueAt(rowId, 0)).longValue();
				try {
					String query = " select 0" + " from " + "  tblTask" + " where" + "  ID = " + ID;
					// Uses the shared statement and resultSet field, so it must not run while a
					// page's result set is still being read.
					resultSet = Params.db_statement.executeQuery(query);
					if (resultSet.next())
						DBrecord = true;
					resultSet.close();
				} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
			return DBrecord;
		}

		public int getFirstRecordSetRow() {
			return firstRecordSetRow;
		}

		public int getLastRecordSetRow() {
			return lastRecordSetRow;
		}

		public int getNumCurrentSetRows() {
			return numCurrentSetRows;
		}

		/**
		 * Returns the total count of matching records from the count query, not the page size.
		 */
		public int getNumRecordSetRows() {
			return numRecords;
		}

		public boolean getEndOfRecords() {
			return endOfRecords;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Counts the loaded page plus any rows inserted since it loaded.
		 */
		public int getRowCount() {
			return rows.size();
		}

		public String getColumnName(int column) {
			if (columnNames[column] != null)
				return columnNames[column];
			else
				return "";
		}

		/**
		 * Declaring column 5 as Boolean makes JTable treat its values as booleans; every other
		 * column is String.
		 */
		public Class getColumnClass(int column) {
			// Column 1
			if (column == 0)
				return String.class;
			// Column 2
			if (column == 1)
				return String.class;
			// Column 3
			if (column == 2)
				return String.class;
			// Column 4
			if (column == 3)
				return String.class;
			// Column 5
			if (column == 4)
				return String.class;
			// Column 6
			if (column == 5)
				return Boolean.class;
			return Object.class;
		}

		/**
		 * Only the contact column is editable, which sends clicks there through its
		 * MultiLineCellEditor.
		 */
		public boolean isCellEditable(int row, int column) {
			if (column == 3)
				return true; // Contact editable
			return false;
		}

		/**
		 * Vector.elementAt throws ArrayIndexOutOfBoundsException for a row or column outside the
		 * page.
		 */
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}

		public Object getKeyValueAt(int aRow, int aColumn) {
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}

		/**
		 * Records the row once in modifiedRows and fires a single-cell update, which keeps the
		 * column setup, unlike a null event.
		 */
		public void setValueAt(Object value, int row, int column) {
			if (modifiedRows.indexOf(new Integer(row)) < 0)
				modifiedRows.addElement(new Integer(row));
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			fireTableCellUpdated(row, column);
		}

		/**
		 * Neither marks the row modified nor fires an event; callers pair it with setValueAt on
		 * the same row so the row is saved.
		 */
		public void setKeyValueAt(Object value, int row, int column) {
			Vector<Object> keyRow = keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		/**
		 * True while any row is waiting to be written by save().
		 */
		public boolean modified() {
			if (modifiedRows.isEmpty())
				return false;
			else
				return true;
		}
	}
}
