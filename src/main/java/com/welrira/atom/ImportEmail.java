/*
 * Shows a dialog that lists email messages so the user can pick one or more to import, optionally
 * limited to senders typed into a ';'-separated filter field. On construction, init reads
 * tblParameters to decide the mail source: an Outlook folder, starting at the default inbox, or a
 * POP account from tblEmailAccount. ImportEmailModel.executeQuery reads that setting again on each
 * find. The public selectEmail fills the filter, runs find and shows the dialog, then returns
 * whether Ok, Enter or a double-click closed it. The model keeps a display row and a parallel key
 * row for each message, and the key is the mail object that getSelectedEmail and getSelectedEmails
 * hand back.
 */
package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemsIterator;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.mail.OutlookMail;
import com.welrira.textfields.DateTimeField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EmailMessage;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * One instance is the key listener for the dialog and each of its controls, so Alt+F1 and Enter
 * are handled the same way wherever the focus is.
 */
class ImportEmail
    implements KeyListener
{
  /**
   * Built in createDialog before init runs. Every accepting or cancelling action ends by disposing
   * it.
   */
  private EscapeDialog						dialog;
  private JButton							okay               = new JButton("Ok");
  private JButton							cancel             = new JButton("Cancel");
  private ImportEmailModel					importEmailModel   = new ImportEmailModel();
  private JTable							importEmailTable   = new JTable(importEmailModel);
  private JScrollPane						importEmailTableScrollPane = new JScrollPane(importEmailTable);
  /**
   * Set by the table's selection listener to the lowest selected index, which is -1 while nothing
   * is selected.
   */
  private int								selectedRow        = 0;
  /**
   * Holds the value selectedRow had before the latest selection event. The table's Enter handler
   * relies on it.
   */
  private int								previousSelectedRow = 0;
  /**
   * Set to true only by Ok, Enter or a double-click, and to false by Cancel or closing the window.
   * selectEmail(String) returns it.
   */
  private boolean							emailSelected      = false;
  /**
   * Holds a key object from the model: an OutlookMail in Outlook mode or an EmailMessage in POP
   * mode. It stays null until a row is accepted.
   */
  private Object							selectedEmailMessage = null;
  /**
   * Set by init to the default inbox or by the Choose button. executeQuery reads it only in
   * Outlook mode.
   */
  private OutlookFolder						outlookFolder      = null;
  private JLabel							outlookFolderLabel = new JLabel(" Folder:            ");
  private JTextField						outlookFolderName  = new JTextField(20);
  private JButton							chooseFolder       = new JButton("Choose");
  /**
   * Holds the sender filter. An empty value lists every message, and otherwise the text is split
   * on ';' and each part is matched against the sender.
   */
  private TextField							contactEmailAddress  = new TextField(45);
  
  /**
   * createDialog must run first because init hides folder controls that createDialog has already
   * placed in the layout.
   */
  ImportEmail()
    {
      createDialog();
      init();
    }

  /**
   * Puts the given address into the filter and loads matching messages before the dialog appears.
   * The result is read after setVisible returns, so it reflects whichever action disposed the
   * dialog.
   */
  public boolean selectEmail(String contactEmailAddress)
    {
      this.contactEmailAddress.setText(contactEmailAddress);
      find();
      dialog.setVisible(true);
      return emailSelected;
    }

  /**
   * Returns the key stored by the last accepting action, not the current table selection.
   */
  public Object getSelectedEmail()
    {
      return selectedEmailMessage;
    }

  /**
   * Reads the table's live selection rather than the single stored choice. Each selected row index
   * is mapped through getKeyValueAt, in the ascending order JTable reports them. For example, rows
   * 0 and 2 selected give a vector of two mail objects. No selection gives an empty vector.
   */
  public Vector<Object> getSelectedEmails()
    {
      int rowId;
      Vector<Object> selectedEmailMessages = new Vector<Object>();
      for (int i = 0; i < importEmailTable.getSelectedRows().length; i++)
        {
          rowId = importEmailTable.getSelectedRows()[i];
          Object selectedEmailMessage = importEmailModel.getKeyValueAt(rowId, 0);
          selectedEmailMessages.addElement(selectedEmailMessage);
        }
      return selectedEmailMessages;
    }

	private void createDialog()
	{
		//Dialog
		dialog = new EscapeDialog(Params.frame,Params.licensedApplicationTitle + " - Import Email",true);
	    // Closing through the title bar counts as Cancel, so selectEmail then returns false.
	    dialog.addWindowListener(new WindowAdapter() {
	      public void windowClosing(WindowEvent e) {cancelAction();}});
	      
		okay.setMnemonic('O');
	    okay.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {okayAction();}});
	      
	    cancel.setMnemonic('C');
	    cancel.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {cancelAction();}});
	      
	    // Column widths and renderers are applied before pack, so the packed size takes the
	    // table's preferred viewport into account.
	    resultsTable();

		//Keyboard
	    dialog.addKeyListener(this);
	    okay.addKeyListener(this);
	    cancel.addKeyListener(this);
	    importEmailTable.addKeyListener(this);

        // The filter field and folder controls also get this listener, so Enter in the filter
        // field accepts the current row.
        outlookFolderName.addKeyListener(this);
        chooseFolder.addKeyListener(this);
        contactEmailAddress.addKeyListener(this);
        
	  //Layout
 	    JPanel emailDetails = new JPanel();
 	    emailDetails.setLayout(new BorderLayout());
 	    emailDetails.add(setupToolBar(),BorderLayout.NORTH);
        emailDetails.add(importEmailTableScrollPane,BorderLayout.CENTER);

	    JPanel buttonPanel = new JPanel();
	    // Two rows with no fixed column count stack Ok above Cancel with a 3-pixel gap.
	    buttonPanel.setLayout(new GridLayout(2,0,0,3));
	    buttonPanel.add(okay);
	    buttonPanel.add(cancel);
	    
	    JPanel dialogPanel = new JPanel();
	    GridBagLayout layout = new GridBagLayout();
	    GridBagConstraints constraints = new GridBagConstraints();
	    dialogPanel.setLayout(layout);
	    // The NORTH anchor keeps the button column level with the top of the email panel. The
	    // insets added next give the buttons a 10-pixel left gap.
	    constraints.anchor = GridBagConstraints.NORTH;
	    layout.setConstraints(emailDetails,constraints);
	    dialogPanel.add(emailDetails);
	    constraints.insets = new Insets(5,10,0,0);
	    layout.setConstraints(buttonPanel,constraints);
	    dialogPanel.add(buttonPanel);
	    dialogPanel.setBorder(new EmptyBorder(10,10,10,5));
	    
	    dialog.getContentPane().setLayout(new BorderLayout());
	    dialog.getContentPane().add(dialogPanel,BorderLayout.CENTER);
	    dialog.pack();
	    
	    //Center
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// getSize returns a copy, so clamping it below affects only the position math, not the
		// dialog's real size.
		Dimension dialogSize = dialog.getSize();
		// For example, with a 1080-pixel-high screen and a 500-pixel dialog, y = (1080 - 500) / 2
		// + 30 = 320, which sits 30 pixels below true centre.
		if (dialogSize.height > screenSize.height) {dialogSize.height = screenSize.height/2;}
		if (dialogSize.width > screenSize.width) {dialogSize.width = screenSize.width;}
		dialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2 + 30);
	}

    private JPanel setupToolBar()
      {
        JPanel toolBarPanel1;
        JPanel toolBarPanel2;
        JPanel toolBar = new JPanel();

        // Made read-only, so only the folder chooser can change the displayed folder name.
        outlookFolderName.setEditable(false);

        chooseFolder.setPreferredSize(new Dimension(80,22));
        chooseFolder.setMaximumSize(new Dimension(80,22));
        chooseFolder.setToolTipText("Choose an Outlook folder");
        chooseFolder.addActionListener(new ActionListener ()
          {
            public void actionPerformed (ActionEvent ae)
            {
              try
                {
                  // Creates the shared Outlook connection in Params on first use. The same check
                  // appears in init, so whichever runs first creates it.
                  if (Params.outlookApplication == null)
                    {
                      Params.outlookApplication = new Outlook();
                    }
                  OutlookFolder chosenFolder = FolderChooser.open(Params.frame,Params.outlookApplication.getFolders());
                  // A null result means the chooser was dismissed, and the current folder and list
                  // are left unchanged.
                  if (chosenFolder != null)
                    {
                      outlookFolder = chosenFolder;
                      outlookFolderName.setText(outlookFolder.getName());
                      // find runs on the event thread, so the wait cursor stays on the button
                      // until the reload finishes.
                      chooseFolder.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                      find();
                      chooseFolder.setCursor(Cursor.getDefaultCursor());
                    }
                }
              catch (Exception e)
                {}
            }
          });

        JButton find = new JButton(Images.findIcon);
        find.setPreferredSize(new Dimension(22,22));
        find.setMaximumSize(new Dimension(22,22));
        find.setToolTipText("Find");
        find.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent ae)
              {
                // Reloads with the current folder and filter text. The cursor is reset after the
                // synchronous call returns.
                find.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                find();
                find.setCursor(Cursor.getDefaultCursor());
              }
          });

		toolBarPanel1 = new JPanel();
		toolBarPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	    toolBarPanel1.add(outlookFolderLabel);
	    toolBarPanel1.add(outlookFolderName);
	    toolBarPanel1.add(new JLabel("  "));
	    toolBarPanel1.add(chooseFolder);
	    toolBarPanel1.add(new JLabel("    "));
	    toolBarPanel1.add(find);

		toolBarPanel2 = new JPanel();
		toolBarPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	    toolBarPanel2.add(new JLabel(" Emails from: "));
	    toolBarPanel2.add(contactEmailAddress);

		// Two rows: the folder controls on top and the sender filter below.
		toolBar.setLayout(new GridLayout(2, 0, 0, 0));
	    toolBar.add(toolBarPanel1);
	    toolBar.add(toolBarPanel2);

	    toolBar.setBorder(new EmptyBorder(0, 0, 5, 0));
        return toolBar;
      }

    private void resultsTable()
      {
        importEmailTable.setPreferredScrollableViewportSize(new Dimension(610, 400));
        setColumnSizes();
        setColumnCells();
        importEmailTable.setShowHorizontalLines(false);
        importEmailTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
          {
            public void valueChanged(ListSelectionEvent e)
              {
                // previousSelectedRow is shifted before selectedRow is updated. This keeps the two
                // values one event apart across every change, including adjusting events from a
                // drag.
                previousSelectedRow = selectedRow;
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
              }
          });

        importEmailTable.addMouseListener(new MouseAdapter()
          {
            public void mouseClicked(MouseEvent e)
              {
                // A double-click accepts the row tracked by selectedRow, which the first click of
                // the pair has already set.
                if (e.getClickCount() == 2)
                  {
                    selectEmail(selectedRow);
                    emailSelected = true;
                    dialog.dispose();
                  }
              }
          });

        importEmailTable.addKeyListener(new KeyAdapter()
          {
            public void keyTyped(KeyEvent ke)
              {
                if (ke.getKeyChar() == '\n')
                  {
                    // JTable's default Enter binding acts on key press and moves the selection to
                    // the next row before keyTyped fires. For example, Enter on row 3 moves the
                    // selection to row 4, leaving previousSelectedRow at 3, and row 3 is accepted.
                    // When previousSelectedRow is -1, selectedRow is used instead.
                    selectEmail(previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
                    emailSelected = true;
                    dialog.dispose();
                  }
              }
          });
      }

    /**
     * Widths 150, 250 and 110 match From, Subject and Sent. The model signals changes with
     * fireTableChanged(null), which JTable treats as a structure change. The columns are then
     * recreated from the model with default widths and renderers, so this method and
     * setColumnCells are called again after each reload or clear.
     */
    private void setColumnSizes()
      {
        TableColumn column = null;
        column = importEmailTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(150);
        column = importEmailTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(250);
        column = importEmailTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(110);
      }

    private void setColumnCells()
      {
        MyDefaultCellRenderer renderer;
        // The shared header renderer gets one tooltip and centred text for every column header.
        TableCellRenderer headerRenderer = importEmailTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer)
          {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Email Messages");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
          }
        renderer = new MyDefaultCellRenderer();
        renderer = new MyDefaultCellRenderer();
        // Each column gets its own renderer instance, so each can show a different cell tooltip.
        renderer.setToolTipText("From");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        importEmailTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Subject");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        importEmailTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Sent date");
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        importEmailTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
      }

    /**
     * Moves the viewport so the row's first cell, including its spacing, is at the top-left, then
     * repaints the main frame.
     */
    private void scrollRowToVisible(int row)
      {
        JViewport viewport = importEmailTableScrollPane.getViewport();
        Rectangle rect = importEmailTable.getCellRect(row,0,true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
      }

    /**
     * Looks up the key in column 0 of the given row. An index of -1 or one past the last row makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    private void selectEmail(int rowId)
      {
        selectedEmailMessage = importEmailModel.getKeyValueAt(rowId,0);
      }

    /**
     * Accepts the row in selectedRow, which is the lowest selected index when several rows are
     * selected.
     */
    private void okayAction()
      {
        selectEmail(selectedRow);
        emailSelected = true;
        dialog.dispose();
      }

    /**
     * Leaves selectedEmailMessage as it was, so callers must check the returned flag before using
     * it.
     */
    private void cancelAction()
      {
        emailSelected = false;
        dialog.dispose();
      }

	public void init()
	  {
		try
		  {
            String query;
            ResultSet resultSet;
            boolean useUserOutlookAccount = false;

            //Email settings
            query = " select SendEmailsFromOutlook"
				  +	" from   tblParameters"
				  +	" where  ID = 1";
		    resultSet = Params.db_statement.executeQuery(query);
		    // Only the exact value "T" turns on Outlook mode. If no parameters row with ID 1
		    // exists, Outlook mode is also used.
		    if (resultSet.next())
		      {
		      	String sendEmailsFromOutlook = resultSet.getString(1);
		      	if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T"))
		      	  {
		          	useUserOutlookAccount = true;
		      	  }
		      }
		    else
		      {
		      	useUserOutlookAccount = true;
		      }
		    resultSet.close();
		    
		    if (useUserOutlookAccount)
		      {
                if (Params.outlookApplication == null)
                  {
                    Params.outlookApplication = new Outlook();
                  }
                // Starts in the default inbox, so the first find has a folder to iterate without
                // the user choosing one.
                outlookFolder = Params.outlookApplication.getDefaultFolder(FolderType.INBOX);
                outlookFolderName.setText(outlookFolder.getName());
		      }
            else
              {
                // In POP mode the folder has no meaning, so the label, name field and Choose
                // button are hidden.
                outlookFolderLabel.setVisible(false);
                outlookFolderName.setVisible(false);
                chooseFolder.setVisible(false);
              }
		  }
        catch (SQLException ex)
          {
            // Database errors show the driver message, SQL state and vendor code.
            JOptionPane.showMessageDialog(Params.frame,ex.getMessage()
                  + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(),
                  "Error",JOptionPane.ERROR_MESSAGE);
          }
        catch (Exception ex)
          {
            // Other failures, such as the Outlook connection failing, show only the exception
            // message, and the folder stays unset.
            JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),
                  "Error",JOptionPane.ERROR_MESSAGE);
          }
	  }

	public void clear()
	  {
		// Empties both the display rows and the keys, then restores the columns that the model's
		// change event rebuilt.
		importEmailModel.clear();
		
		setColumnSizes();
		setColumnCells();
	  }

	public void find()
	  {
	    // Both the main frame and the table header show a wait cursor while the load runs on the
	    // event thread.
	    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    importEmailTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    try
	      {
            // A failure is reported and not rethrown, so the column set-up and cursor reset below
            // still run.
            importEmailModel.executeQuery();
          }
        catch (Exception e)
          {
            JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error",
                                          JOptionPane.ERROR_MESSAGE);
          }
	    
	    setColumnSizes();
	    setColumnCells();
	    // With no rows, the model is reset to empty vectors and the columns are re-applied once
	    // more.
	    if (importEmailModel.getRowCount() < 1)
	      {
	        importEmailModel.clear();

	        importEmailModel.clear();
	        setColumnSizes();
	        setColumnCells();
	      }
	    else
	      {
	        // Selects the first row and focuses the table, so Enter or Ok takes effect without a
	        // click.
	        importEmailTable.addRowSelectionInterval(0,0);
	        importEmailTable.requestFocus();
	      }
	    
	    Params.frame.setCursor(Cursor.getDefaultCursor());
	    importEmailTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	  }

	public void keyPressed(KeyEvent ke)
	  {
        // The event's key code and old-style modifier mask are turned into a KeyStroke and
        // compared by equality with Alt+F1.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(), ke.getModifiers());

        KeyStroke altF1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.ALT_MASK);
         if (keyStroke.equals(altF1))
          {help();}
      }

	public void keyReleased(KeyEvent ke) {}

    /**
     * Enter on any listened control acts as Ok with the current selectedRow. Enter on the table is
     * left to the table's own handler.
     */
    public void keyTyped(KeyEvent ke)
      {
        if (ke.getKeyChar() == '\n' && ke.getSource() != importEmailTable) {okayAction();}}

	public void help()
	{
	}
	
	/**
	 * rows and keys are parallel vectors: index i of rows holds the From, Subject and Sent text,
	 * and index i of keys holds the mail object. executeQuery always appends to both together, so
	 * the indices stay in step.
	 */
	class ImportEmailModel extends AbstractTableModel
	{   
		String columnNames[] = {"From", "Subject", "Sent"};
	    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
	    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
	    
	    public ImportEmailModel()
	      {}

        public void executeQuery() throws Exception
          {
            String query;
            String emailName;
            String emailAddress;
            String popServer;
            String popServerLogin;
            String popServerPassword;
            String attachmentDirectory;
            ResultSet resultSet;
            // Used only as a formatter. setDateTime takes a date, and getText returns it in the
            // configured display format.
            DateTimeField sentDate = new DateTimeField();
            sentDate.setDisplayFormat(Params.dateTimeFormat,Params.dateDelimiter,
                                      Params.timeDelimiter,Params.dateTimeDBFormat);
            emailName = "";
            emailAddress = "";
            popServer = "";
            popServerLogin = "";
            popServerPassword = "";
            attachmentDirectory = "";
            boolean useUserOutlookAccount = false;
            boolean useUserAccount = false;

            // The earlier results are dropped before the settings are read, so each call rebuilds
            // the list from scratch.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();

          //Email settings
            try
              {
	            // The same setting is read again here rather than taken from init, so a change in
	            // tblParameters applies on the next find.
	            query = " select SendEmailsFromOutlook,"
				      +	"\t SendEmailsFromUserAccount"
				      +	" from   tblParameters"
				      +	" where  ID = 1";
			    resultSet = Params.db_statement.executeQuery(query);
			    if (resultSet.next())
			      {
			      	String sendEmailsFromOutlook = resultSet.getString(1);
			      	String sendEmailsFromUserAccount = resultSet.getString(2);
			      	if (sendEmailsFromOutlook != null && sendEmailsFromOutlook.equals("T"))
			      	  {
			          	useUserOutlookAccount = true;
			      	  }
			      	if (sendEmailsFromUserAccount != null && sendEmailsFromUserAccount.equals("T"))
			      	  {
					  	useUserAccount = true;
					  }
			      }
			    else
			      {
			      	useUserOutlookAccount = true;
			      }
			    resultSet.close();

			    // POP mode reads the account row for the current user when
			    // SendEmailsFromUserAccount is "T", and the SYSTEM row otherwise.
			    if (!useUserOutlookAccount)
			      {
					query = " select EmailName,"
					      +	"\t     EmailAddress,"
					      +	"\t     POPServer, "
					      +	"\t     Username,"
					      +	"\t     Password"
					      +	" from   tblEmailAccount";
					if (useUserAccount)
			      	  {
						// quotes are doubled so the user id stays a literal
						query = query
				              +	" where\t UserID = '" + String.valueOf(Params.userID).replace("'", "''") + "'";
			      	  }
					else
					  {
						query = query
				              +	" where\t UserID = 'SYSTEM'";
					  }
			        resultSet = Params.db_statement.executeQuery(query);
				    // With no matching account row, the server and login values stay as empty
				    // strings.
				    if (resultSet.next())
				      {
				      	emailName = resultSet.getString(1);
				      	emailAddress = resultSet.getString(2);
				      	popServer = resultSet.getString(3);
				      	popServerLogin = resultSet.getString(4);
				      	popServerPassword = resultSet.getString(5);
				      }
				    resultSet.close();
				  }
              }
            catch (SQLException ex)
              {
                // SQL errors are wrapped into a plain Exception whose message carries the SQL
                // state and vendor code, and find shows it.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
              }
            
            if (useUserOutlookAccount)
              {
                String fromList;
                String subject;
                boolean addressMatches;

                //Moyo Outlook Connector
                ItemsIterator iterator = outlookFolder.getItems().iterator();
                // Items are read one at a time from the current folder, and only items the
                // connector reports as mail are kept.
                while (iterator.hasNext())
                  {
                    OutlookItem item = iterator.nextItem();
                    if(item != null && item.getType().isMail())
                      {
                        OutlookMail email = (OutlookMail)item;
                        try
                          {
                            fromList = email.getSenderName();
                            subject = email.getSubject();
                            // For Outlook items, the Sent column is filled from the received time.
                            sentDate.setDateTime(email.getReceivedTime());
                            
                            if (! contactEmailAddress.getText().equals(""))
                              {
                                addressMatches = false;
                                StringTokenizer t = new StringTokenizer(contactEmailAddress.getText(),";");
                                while (t.hasMoreTokens())
                                  {
                                    String emailAddr = t.nextToken();

                                    if (fromList.equalsIgnoreCase(emailAddr) || email.getSenderEmailAddress().equalsIgnoreCase(emailAddr))
                                      {
                                        addressMatches = true;
                                        break;
                                      }
                                  }
                                // Messages with no matching token are skipped before any row or
                                // key is added, which keeps the two vectors aligned.
                                if (! addressMatches){continue;}
                              }
                            
                          //Display
                            Vector<Object> newRow = new Vector<Object>();
                            // The row and key are appended in step so that getKeyValueAt returns
                            // the mail shown on the same table row.
                            newRow.add(fromList);
                            newRow.add(subject);
                            newRow.add(sentDate.getText());
                            rows.add(newRow);
                            Vector<Object> newKey = new Vector<Object>();
                            newKey.add(email);
                            keys.add(newKey);
                          }
                        catch (Exception e) {}
                      }
                  }
              }
            else
              {
                // Finds the system temporary directory by creating a temporary file and taking its
                // parent path. readInbox is given that directory as its working location.
                String tempDir = File.createTempFile("tmp", "tmp").getParentFile().getPath();
                Vector<Vector> emails = ReadEmail.readInbox(popServer,popServerLogin,
                                                            popServerPassword,tempDir,ReadEmail.messageFormat_FORMATTEDTEXT);
                Vector<Object> newRow;
                for (int i = 0; i < emails.size(); i++)
                  {
                    Vector email = emails.elementAt(i);
                    // Each entry from readInbox is itself a vector, and position 1 is cast to the
                    // EmailMessage used for display and as the key.
                    EmailMessage message = (EmailMessage)email.elementAt(1);

                    String fromList = message.getFromListString();
                    String subject = message.getSubject();
                    sentDate.setDateTime(message.getSentDate());

                    Vector<File> attachmentFiles = message.getAttachmentFiles();

                    // As in the Outlook branch, the filter text is split on ';' and a mail is
                    // kept if one part equals the sender, ignoring case. This comparison happens
                    // before the 200-character cut below.
                    boolean addressMatches = contactEmailAddress.getText().equals("");
                    // Here only the sender text is compared, not a separate address field.
                    StringTokenizer t = new StringTokenizer(contactEmailAddress.getText(),";");
                    while (t.hasMoreTokens()) if (fromList.equalsIgnoreCase(t.nextToken())) addressMatches = true;
                    if (! addressMatches){continue;}

                    // Sender and subject are cut to their first 200 characters for display. For
                    // example, a 250-character subject shows characters 0 to 199.
                    if (fromList != null && fromList.length() > 200)
                      {
                        StringBuffer hold = new StringBuffer(fromList);
                        hold.setLength(200);
                        fromList = hold.toString();
                      }
                    if (subject != null && subject.length() > 200)
                      {
                        StringBuffer hold = new StringBuffer(subject);
                        hold.setLength(200);
                        subject = hold.toString();
                      }

                  //Files
                    for (int j = 0; j < attachmentFiles.size(); j++)
                      {
                        // Every attachment file is added to the shared Params.tempFiles list,
                        // including those of messages the user never selects.
                        File attachmentFile = attachmentFiles.elementAt(j);
                        Params.tempFiles.addElement(attachmentFile);
                      }

                  //Display
                    newRow = new Vector<Object>();
                    // As in the Outlook branch, the display row and key are added together at the
                    // same index.
                    newRow.add(fromList);
                    newRow.add(subject);
                    newRow.add(sentDate.getText());
                    rows.add(newRow);
                    Vector<Object> newKey = new Vector<Object>();
                    newKey.add(message);
                    keys.add(newKey);
                  }
              }

            //Display
	        try {fireTableChanged(null);}
		    catch (Exception ex) {}
          }

        public void clear()
	      {
	        rows = new Vector<Vector<Object>>();
	        keys = new Vector<Vector<Object>>();
    
		    // A null event makes JTable rebuild its columns and drop the current selection.
		    try{fireTableChanged(null);}
		    catch(Exception ex){}
	      }
	
		public int getColumnCount()
		  { return columnNames.length;}
		
		public int getRowCount()
		{ return rows.size();}
		
		public String getColumnName(int column)
		{
			// Column indexes outside 0 to 2 throw from the array lookup before the null check is
			// reached.
			if (columnNames[column] != null)
			{
				return columnNames[column];
			}
			else
			{
				return "";
			}
		}
		
		/**
		 * All three columns report String, because the sent date is stored already formatted as
		 * text.
		 */
		public Class getColumnClass(int column)
		{
			if (column == 0)
			{
				return String.class;
			}
			else if (column == 1)
			{
				return String.class;
			}
			else if (column == 2)
			{
				return String.class;
			}
			else
			{
				return Object.class;
			}
		}
		
		/**
		 * Cells are never editable. Selection and activation go through the dialog's listeners.
		 */
		public boolean isCellEditable(int row, int column)
		{	
			return false;
		}
		
		/**
		 * Reads the display vector only. Use getKeyValueAt for the mail object behind the row.
		 */
		public Object getValueAt(int aRow, int aColumn)
		{
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}
	
		/**
		 * The only key column is 0, so any other column index throws from Vector.elementAt.
		 */
		public Object getKeyValueAt(int aRow, int aColumn)    
		{
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}
		
		/**
		 * Changes only the display text and fires a single-cell update, leaving the key unchanged.
		 */
		public void setValueAt(Object aValue, int aRow, int aColumn)
		{
			Vector<Object> row = rows.elementAt(aRow);
			row.setElementAt(aValue, aColumn);
			fireTableCellUpdated(aRow, aColumn);
		}
	
		/**
		 * Fires no event, because keys are never shown in the table.
		 */
		public void setKeyValueAt(Object aValue, int aRow, int aColumn)    
		{
			Vector<Object> key = keys.elementAt(aRow);
			key.setElementAt(aValue, aColumn);
		}
	}

}
