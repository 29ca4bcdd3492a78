package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.ClearAllAction;
import com.welrira.utils.CopyAction;
import com.welrira.utils.CutAction;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.PasteAction;
import com.welrira.utils.SaveOutput;
import com.welrira.utils.SelectAllAction;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Application navigation menu
 */
public class Navigation {
  private          JPanel                    navigationPanel          = new JPanel();
  private          JMenuBar                  menuBar                  = null;
  private          JToolBar                  toolBar                  = null;
  private          JToolBar                  statusBar                = null;
  private          CardLayout                navigationLayout         = new CardLayout();
  private          Object                    currentScreen;
  private          ApplicationScreen         currentApplicationScreen;
  private          String                    thisScreen;
  private          Vector<String>            screenStack              = new Vector<>();
  private          Hashtable<String,ApplicationScreen> applicationScreens       = new Hashtable<>();

  public  AbstractAction            closeAction;
  public  AbstractAction            clearAction;
  public  AbstractAction            clearFilterAction;
  public  AbstractAction            findAction;
  public  AbstractAction            saveAction;
  public  AbstractAction            printAction;
  public  AbstractAction            printPreviewAction;
  public  AbstractAction            addAction;
  public  AbstractAction            deleteAction;
  public  AbstractAction            helpContentsAction;
  public  AbstractAction            screenHelpAction;
  public  AbstractAction            exportToExcelAction;
  public  AbstractAction            chartAction;
  public  AbstractAction            emailAction;
  public  ClearAllAction            clearAllAction;
  public  SelectAllAction           selectAllAction;
  public  CutAction                 cutAction;
  public  CopyAction                copyAction;
  public  PasteAction               pasteAction;
  public  TextField                 statusMessage            = new TextField();
  public  TextField                 userId                   = new TextField();
  public  TextField                 userType                 = new TextField();
  public  TextField                 environment              = new TextField();
  public  JLabel                    licensedToLabel;
  public  JCheckBoxMenuItem         securityEnabledMenuOption= new JCheckBoxMenuItem("Enable security",        false);
  public  Vector<Object>            configurableAcceleratorMenuItems = null;
  public  Vector<Vector>            configurableAccessMenuItems      = null;
  public  Vector<MenuItemHelpTopic> menuItemHelpTopics               = null;

  /**
   *Constructor for the Navigation object
   */
  public Navigation() {
  //Load the images
    Images.loadImages();
  //Setup the actions
    createActions();
  //Setup the application screens
    applicationScreens();
  //Create the menu bar
    createMenuBar();
  //Create the tool bar
    createToolBar();
  //Create the status bar
    createStatusBar();
  //Setup the navigation panel
    createNavigationPanel();
  //Show the title screen
    navigateTo("Title", false);
  }

  /**
   *Create the application panel which holds all application screens
   */
  private void createNavigationPanel() {
    navigationPanel.setLayout(navigationLayout);
    // Hashtable order is unspecified, but order does not matter for CardLayout, because cards are
    // chosen by name.
    Enumeration screens = applicationScreens.keys();
    String screenName;
    ApplicationScreen screen;
    Component screenObject;
    while(screens.hasMoreElements()){
      screenName   = (String)          screens.nextElement();
      screen       = applicationScreens.get(screenName);
      // getScreenObject must return a Component, because each screen becomes a card in the
      // CardLayout.
      screenObject = (Component)       screen.getScreenObject();
      // The card is named by the same key that showScreen later passes to navigationLayout.show.
      navigationPanel.add(screenObject, screenName);
    }
  }

  /**
   *Set up the title screen
   *@return    The title screen JPanel
   */
  private JPanel setupTitleScreen() {
    JPanel  titlePanel = new JPanel();
    titlePanel.setLayout(new BorderLayout());
    titlePanel.setBackground(new Color(191,191,191));
    titlePanel.add(new JLabel(Images.titleIcon), BorderLayout.CENTER);
    return titlePanel;
  }

  /**
   *Setup the application screens
   */
  private void applicationScreens(){
  //Title screen
    JPanel  titlePanel = setupTitleScreen();
    // The title screen lists no actions, so everything except Help contents is disabled there,
    // Close included.
    ApplicationScreen   titleScreen = new ApplicationScreen(titlePanel, "Atom", null, new AbstractAction[] {});
    applicationScreens.put("Title",   titleScreen);
  //Menu Accelerators
    ApplicationScreen menuAcceleratorsScreen   = new ApplicationScreen(new MenuAccelerators(), "Menu Accelerators", "MenuAccelerators.html", new AbstractAction[] {closeAction, saveAction, screenHelpAction});
    // Each key is used as the card name, the stack entry and the lookup for help and enabled
    // actions. A key must match exactly the string passed to navigateTo.
    applicationScreens.put("Menu Accelerators", menuAcceleratorsScreen);
  //User Types
    ApplicationScreen   userTypeScreen = new ApplicationScreen(new UserType(), "User Types", "UserType.html", new AbstractAction[] {closeAction, clearAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("User Types", userTypeScreen);
  //User Details
    ApplicationScreen   userDetailsScreen = new ApplicationScreen(new UserDetails(), "System Users", "UserDetails.html", new AbstractAction[] {closeAction, clearAction, clearFilterAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("User Details", userDetailsScreen);
  //Menu Access
    ApplicationScreen   menuAccessScreen = new ApplicationScreen(new MenuAccess(), "Menu Access", "MenuAccess.html", new AbstractAction[] {closeAction, clearAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Menu Access", menuAccessScreen);
  //Logged On Users
    ApplicationScreen   loggedOnUsersScreen = new ApplicationScreen(new LoggedOnUsers(), "Logged On Users", "LoggedOnUsers.html", new AbstractAction[] {closeAction, clearAction, findAction, deleteAction, screenHelpAction});
    applicationScreens.put("Logged On Users", loggedOnUsersScreen);
  //Parameter Details
    ApplicationScreen parameterDetailsScreen = new ApplicationScreen(new ParameterDetails(), "System Parameters", "SystemParameters.html", new AbstractAction[] {closeAction, saveAction, screenHelpAction});
    applicationScreens.put("Parameter Details", parameterDetailsScreen);
  //Parameters
    ApplicationScreen   parametersScreen = new ApplicationScreen(new Parameters(), "Parameters", "Parameters.html", new AbstractAction[] {closeAction, saveAction, screenHelpAction});
    applicationScreens.put("Parameters", parametersScreen);
  //Contact types
    ApplicationScreen   contactTypeScreen = new ApplicationScreen(new ContactType(), "Contact Types", "ContactType.html", new AbstractAction[] {closeAction, clearAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Contact Types", contactTypeScreen);
  //Company business activities
    ApplicationScreen   companyBusinessActivityScreen = new ApplicationScreen(new CompanyBusinessActivity(), "Company Business Activities", "CompanyBusinessActivity.html", new AbstractAction[] {closeAction, clearAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Company Business Activities", companyBusinessActivityScreen);
  //Standard Letters
    ApplicationScreen   standardLetterScreen = new ApplicationScreen(new StandardLetter(), "Standard Letters", "StandardLetter.html", new AbstractAction[] {closeAction, clearAction, findAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Standard Letters", standardLetterScreen);
  //Contacts
    ApplicationScreen   contactsScreen = new ApplicationScreen(new Contacts(), "Contacts", "Contacts.html", new AbstractAction[] {closeAction, clearAction, clearFilterAction, findAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Contacts", contactsScreen);
  //Tasks
    ApplicationScreen   tasksScreen = new ApplicationScreen(new Tasks(), "Tasks", "Tasks.html", new AbstractAction[] {closeAction, clearAction, clearFilterAction, findAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Tasks", tasksScreen);
  //Products
    ApplicationScreen   productScreen = new ApplicationScreen(new Product(), "Products", "Product.html", new AbstractAction[] {closeAction, clearAction, findAction, saveAction, addAction, deleteAction, screenHelpAction});
    applicationScreens.put("Products", productScreen);
  }

  /**
   *Create all application actions
   */
  private void createActions() {
  //Close current application screen
    closeAction = new AbstractAction("Close", Images.closeIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Close, Clear and Find all route through actions that prompt for unsaved changes before
        // acting.
        actionClose();
      }
    };
  //Clear current screen data and field values ready to add future data
    clearAction = new AbstractAction("Clear", Images.clearIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionClear(true);
      }
    };
  //Clear down any data filters
    clearFilterAction = new AbstractAction("Clear filter", Images.clearFilterIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionClearFilter();
      }
    };
  //Find current screen data
    findAction = new AbstractAction("Find", Images.findIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionFind();
      }
    };
  //Save current data
    saveAction = new AbstractAction("Save", Images.saveIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionSave();
      }
    };
  //Print current screen data
    printAction = new AbstractAction("Print", Images.printIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionPrint();
      }
    };
  //Preview print of current screen data
    printPreviewAction = new AbstractAction("Print preview", Images.previewIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionPrintPreview();
      }
    };
  //Add data record
    addAction = new AbstractAction("Add record", Images.addIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionAdd();
      }
    };
  //Delete data record
    deleteAction = new AbstractAction("Delete record", Images.deleteIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionDelete();
      }
    };
  //Help contents
    helpContentsAction = new AbstractAction("Help topics", Images.helpContentsIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionHelp("Contents");
      }
    };
  //Context sensitive help
    screenHelpAction = new AbstractAction("Help using this screen", Images.screenHelpIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionHelp(thisScreen);
      }
    };
  //Export to Excel
    exportToExcelAction = new AbstractAction("Export to Excel", Images.excelIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionExportToExcel();
      }
    };
  //Chart
    chartAction = new AbstractAction("Chart", Images.chartIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionChart();
      }
    };
  //Email
    emailAction = new AbstractAction("Email", Images.emailIcon) {
      @Override
      public void actionPerformed(ActionEvent e) {
      //Execute action
        actionEmail();
      }
    };
    // These editing actions are not switched off in setEnabledActions, so they are available on
    // every screen.
    cutAction       = new CutAction(Images.cutIcon);
    copyAction      = new CopyAction(Images.copyIcon);
    pasteAction     = new PasteAction(Images.pasteIcon);
    clearAllAction  = new ClearAllAction();
    selectAllAction = new SelectAllAction();
  }

  /**
   *Create the menu bar
   */
  public  void createMenuBar() {
    JMenuItem menuItem = null;

  //Configurable Accelerator menu items vector
    configurableAcceleratorMenuItems = new Vector<>();

  //Menu accelerators
    Params.setupMenuItemAccelerators();

  //Configurable Access Menu Items vector
    configurableAccessMenuItems = new Vector<>();

  //Menu access
    Params.setupMenuItemAccess();

  //Menu Item Help Topics
    menuItemHelpTopics = new Vector<>();

  //Setup menu bar
    menuBar = new JMenuBar();

  //File menu
    JMenu fileMenu       = createFileMenu();

  //Edit menu
    JMenu editMenu       = createEditMenu();

  //View menu
    JMenu viewMenu       = createViewMenu();

  //Setup menu
    JMenu setupMenu      = createSetupMenu();

  //Contacts menu
    JMenu contactsMenu   = createContactsMenu();

  //Tasks menu
    JMenu tasksMenu      = createTasksMenu();

  //Help menu
    JMenu helpMenu       = createHelpMenu();

  //Set menu colours
    if (Params.opSystem == 0) {
      // The menu backgrounds are matched to a plain JPanel's background only for this exact pair
      // of Params values.
      if (Params.applicationLF == 1) {
        Color menuColour = (new JPanel()).getBackground();
        menuBar.setBackground(menuColour);
        fileMenu.setBackground(menuColour);
        editMenu.setBackground(menuColour);
        viewMenu.setBackground(menuColour);
        setupMenu.setBackground(menuColour);
        contactsMenu.setBackground(menuColour);
        tasksMenu.setBackground(menuColour);
        helpMenu.setBackground(menuColour);
      }
    }

  //Add menus
    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    menuBar.add(viewMenu);
    menuBar.add(setupMenu);
    menuBar.add(contactsMenu);
    menuBar.add(tasksMenu);
    menuBar.add(helpMenu);
  }

  /**
   *Create File menu
   *@return    Menu
   */
  private JMenu createFileMenu(){
    JMenuItem menuItem = null;
  //File menu
    JMenu fileMenu = new JMenu("File");
      fileMenu.setMnemonic('F');
  //File menu items
    //Clear
      menuItem = fileMenu.add(clearAction);
        menuItem.setMnemonic('L');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
    //Clear filter
      menuItem = fileMenu.add(clearFilterAction);
        menuItem.setMnemonic('T');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
    //Find
      menuItem = fileMenu.add(findAction);
        menuItem.setMnemonic('F');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
    //Close
      menuItem = fileMenu.add(closeAction);
        menuItem.setMnemonic('C');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, InputEvent.SHIFT_MASK));
      fileMenu.add(new JSeparator());
    //Save
      menuItem = fileMenu.add(saveAction);
        menuItem.setMnemonic('S');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
    //Print
      menuItem = fileMenu.add(printAction);
        menuItem.setMnemonic('P');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
    //Print preview
      menuItem = fileMenu.add(printPreviewAction);
        menuItem.setMnemonic('W');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
    //Export to Excel
      menuItem = fileMenu.add(exportToExcelAction);
        menuItem.setMnemonic('O');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));       
      fileMenu.add(new JSeparator());
    //Database
      menuItem = fileMenu.add(createDatabaseMenu(fileMenu.getText()));
        menuItem.setIcon(Images.databaseIcon);
      fileMenu.add(new JSeparator());
    //Exit
      menuItem = fileMenu.add("Exit");
        menuItem.setMnemonic('X');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
          //Exit the application
            AppExit();
          }
        });
    return fileMenu;
  }
  private JMenu createDatabaseMenu(String parentMenu){
    JMenuItem menuItem = null;
  //Database menu
    JMenu databaseMenu = new JMenu("Database");
      databaseMenu.setMnemonic('D');
  //Database menu items
    //Export database
      menuItem = databaseMenu.add("Export database");
        menuItem.setMnemonic('E');
        // The accelerator, access and help registration for an item all use the same menu and item
        // text. Renaming an item's label therefore breaks any saved configuration keyed on the old
        // name.
        setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp("ExportDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e){
            new ExportDatabaseDialog();
          }
        });
    //Import database
      menuItem = databaseMenu.add("Import database");
        menuItem.setMnemonic('I');
        setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp("ImportDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e){
            new ImportDatabaseDialog();
          }
        });
      databaseMenu.add(new JSeparator());
    //Delete database
      menuItem = databaseMenu.add("Clear down database");
        menuItem.setMnemonic('C');
        setMenuItemAccelerator(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, databaseMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp("DeleteDatabase.html", databaseMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e){
            new DeleteDatabaseDialog();
          }
        });
    return databaseMenu;
  }

  /**
   *Create Edit menu
   *@return    Menu
   */
  private          JMenu createEditMenu(){
    JMenuItem menuItem = null;
  //Edit menu
    JMenu editMenu = new JMenu("Edit");
      editMenu.setMnemonic('E');
  //Edit menu items
    //Add record
      menuItem = editMenu.add(addAction);
        menuItem.setMnemonic('D');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
    //Delete record
      menuItem = editMenu.add(deleteAction);
        menuItem.setMnemonic('E');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
      editMenu.add(new JSeparator());
    //Clear all fields
      menuItem = editMenu.add(clearAllAction);
        menuItem.setMnemonic('L');
    //Select all text
      menuItem = editMenu.add(selectAllAction);
        menuItem.setMnemonic('A');
      editMenu.add(new JSeparator());
    //Cut
      menuItem = editMenu.add(cutAction);
        menuItem.setMnemonic('T');
    //Copy
      menuItem = editMenu.add(copyAction);
        menuItem.setMnemonic('C');
    //Paste
      menuItem = editMenu.add(pasteAction);
        menuItem.setMnemonic('P');
      editMenu.add(new JSeparator());
    //Accelerators
      menuItem = editMenu.add("Menu shortcuts");
        menuItem.setMnemonic('M');
        // Menu shortcuts gets no setMenuItemAccess call, so it stays enabled for every user.
        setMenuItemAccelerator(menuItem, editMenu.getText(), menuItem.getText(), null);
        // Items that open a registered screen reuse that screen's help URL, so the menu help and
        // the screen help stay the same.
        setMenuItemHelp(getScreenHelpURL("Menu Accelerators"), editMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            // Passing true clears the stack back to just "Title", as every menu navigation does.
            navigateTo("Menu Accelerators", true);
          }
        });
    //Change password
      if (Params.securityEnabled && !Params.userID.equals("SYSTEM")) {
        menuItem = editMenu.add("Change password");
          menuItem.setMnemonic('P');
          setMenuItemAccelerator(menuItem, editMenu.getText(), menuItem.getText(), null);
          setMenuItemHelp("ChangePassword.html", editMenu.getText(), menuItem.getText(), null);
          menuItem.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
              changePassword();
            }
          });
      }
    return editMenu;
  }

  /**
   *Create View menu
   *@return    Menu
   */
  private              JMenu createViewMenu(){
    JMenuItem menuItem = null;
  //View menu
    JMenu viewMenu = new JMenu("View");
      viewMenu.setMnemonic('V');
  //View menu items
    //Refresh
      menuItem = viewMenu.add("Refresh");
        menuItem.setMnemonic('F');
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e){
            Params.frame.repaint();
          }
        });
    return viewMenu;
  }

  /**
   *Create Setup menu
   *@return    Menu
   */
  private          JMenu createSetupMenu(){
    JMenuItem menuItem = null;
  //Setup menu
    JMenu setupMenu = new JMenu("Setup");
      setupMenu.setMnemonic('S');
    //Security
      menuItem = setupMenu.add(createSecurityMenu(setupMenu.getText()));
      setupMenu.add(new JSeparator());
    //System configuration
      menuItem = setupMenu.add("System configuration");
        menuItem.setMnemonic('C');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Parameter Details"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Parameter Details", true);
          }
        });
    //Parameters
      menuItem = setupMenu.add("Parameters");
        menuItem.setMnemonic('P');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Parameters"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Parameters", true);
          }
        });
      setupMenu.add(new JSeparator());
    //Contact types
      menuItem = setupMenu.add("Contact types");
        menuItem.setMnemonic('O');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Contact Types"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Contact Types", true);
          }
        });
    //Company business activities
      menuItem = setupMenu.add("Company business activities");
        menuItem.setMnemonic('B');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Company Business Activities"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Company Business Activities", true);
          }
        });
    //Products
      menuItem = setupMenu.add("Products");
        menuItem.setMnemonic('P');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Products"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Products", true);
          }
        });
    //Standard Letters
      menuItem = setupMenu.add("Standard letters");
        menuItem.setMnemonic('L');
        setMenuItemAccelerator(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, setupMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Standard Letters"), setupMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Standard Letters", true);
          }
        });
    return setupMenu;
  }

  /**
   *Create Security menu
   *@param  parentMenu  Parent menu name
   *@return  Menu
   */
  private  JMenu createSecurityMenu(String parentMenu) {
    JMenuItem menuItem = null;
  //Security menu
    JMenu securityMenu = new JMenu("Security");
      securityMenu.setMnemonic('S');
  //Security menu items
    //Security enabled check box
      securityEnabledMenuOption.setState(Params.securityEnabled);
      securityMenu.add(securityEnabledMenuOption);
        setMenuItemAccelerator(securityEnabledMenuOption, securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
        setMenuItemAccess(securityEnabledMenuOption, securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
        setMenuItemHelp("EnableSecurity.html", securityMenu.getText(), securityEnabledMenuOption.getText(), parentMenu);
        securityEnabledMenuOption.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            if (securityEnabledMenuOption.getState()) {
            //Check users have been setup
              boolean usersExist = false;
              // Security can be switched on only when tblUser has at least one row. Otherwise
              // nobody could log on once security is enforced.
              String users =" select 0 from\t tblUser";
              try {
                ResultSet rs = Params.db_statement.executeQuery(users);
                if (rs.next()) {usersExist = true;}
                rs.close();
              } catch (SQLException ex) {
                  JOptionPane.showMessageDialog(Params.frame, ex.getMessage() +
                                                " [" + String.valueOf(ex.getSQLState()) + "]" + " Database error code:" +
                                                ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
                  // On a database error this returns before Params.setSecurityEnabled is called,
                  // so the stored setting is unchanged.
                  return;
              }
              if (!usersExist) {
                JOptionPane.showMessageDialog(Params.frame, "No users have been setup", "Error", JOptionPane.ERROR_MESSAGE);
              //Disable security
                securityEnabledMenuOption.setState(false);
                return;
              }
            }
            try {
            //Change security status
              Params.setSecurityEnabled(securityEnabledMenuOption.getState());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
                                              "Error", JOptionPane.ERROR_MESSAGE);
            }
          }
        });
    //User Types
      menuItem = securityMenu.add("User types");
        menuItem.setMnemonic('T');
        setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp(getScreenHelpURL("User Types"), securityMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("User Types", true);
          }
        });
    //User Details
      menuItem = securityMenu.add("System users");
        menuItem.setMnemonic('U');
        setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp(getScreenHelpURL("User Details"), securityMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("User Details", true);
          }
        });
    //Menu Access
      menuItem = securityMenu.add("Menu access");
        menuItem.setMnemonic('A');
        setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp(getScreenHelpURL("Menu Access"), securityMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Menu Access", true);
          }
        });
      securityMenu.add(new JSeparator());
    //Logged On Users
      menuItem = securityMenu.add("Logged on users");
        menuItem.setMnemonic('L');
        setMenuItemAccelerator(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemAccess(menuItem, securityMenu.getText(), menuItem.getText(), parentMenu);
        setMenuItemHelp(getScreenHelpURL("Logged On Users"), securityMenu.getText(), menuItem.getText(), parentMenu);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Logged On Users", true);
          }
        });
    return securityMenu;
  }

  /**
   *Create the Contact Management menu
   *@return  Menu
   */
  private          JMenu createContactsMenu() {
    JMenuItem menuItem = null;
  //Contacts management menu
    JMenu contactsMenu = new JMenu("Contact Management");
      contactsMenu.setMnemonic('C');
  //Contact management menu items
    //Contacts
      menuItem = contactsMenu.add("Contacts");
        menuItem.setMnemonic('C');
        setMenuItemAccelerator(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Contacts"), contactsMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Contacts", true);
          }
        });
    //Import contacts from Outlook
      menuItem = contactsMenu.add("Import contacts from Outlook");
        menuItem.setMnemonic('I');
        setMenuItemAccelerator(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp("ImportContactsFromOutlook.html", contactsMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            new ImportOutlookContacts();
          }
        });
    //Import contacts from Excel
      menuItem = contactsMenu.add("Import contacts from Excel");
        menuItem.setMnemonic('X');
        setMenuItemAccelerator(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, contactsMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp("ImportContactsFromExcel.html", contactsMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            new ImportContactsFromExcelDialog();
          }
        });
    return contactsMenu;
  }

  /**
   *Create the Tasks menu
   *@return  Menu
   */
  private          JMenu createTasksMenu() {
    JMenuItem menuItem = null;
  //Tasks menu
    JMenu tasksMenu = new JMenu("Tasks");
      tasksMenu.setMnemonic('T');
  //Tasks menu items
    //My Tasks
      menuItem = tasksMenu.add("My tasks");
        menuItem.setMnemonic('M');
        setMenuItemAccelerator(menuItem, tasksMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, tasksMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp("MyTasks.html", tasksMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
          //If screen has not been previously displayed
            if (Params.myTasks == null)
              {Params.myTasks = new MyTasks(MyTasks.mode_LIST);}
          //Show My Tasks screen
            Params.myTasks.show();
          }
        });
    //Tasks
      menuItem = tasksMenu.add("Tasks");
        menuItem.setMnemonic('T');
        setMenuItemAccelerator(menuItem, tasksMenu.getText(), menuItem.getText(), null);
        setMenuItemAccess(menuItem, tasksMenu.getText(), menuItem.getText(), null);
        setMenuItemHelp(getScreenHelpURL("Tasks"), tasksMenu.getText(), menuItem.getText(), null);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {
            navigateTo("Tasks", true);
          }
        });
    return tasksMenu;
  }

  /**
   *Create the Help menu
   *@return  Menu
   */
  private          JMenu createHelpMenu() {
    JMenuItem menuItem = null;
  //Help menu
    JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic('H');
  //Help menu items
    //Help contents
      menuItem = helpMenu.add(helpContentsAction);
        menuItem.setMnemonic('T');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    //Using this screen
      menuItem = helpMenu.add(screenHelpAction);
        menuItem.setMnemonic('S');
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK));
      helpMenu.add(new JSeparator());
    //License
      if (!Params.disableLicProtector) {
        menuItem = helpMenu.add("License");
          menuItem.setMnemonic('L');
          menuItem.setIcon(Images.licenseIcon);
          menuItem.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
              // Showing the license is queued to run after the menu event finishes, and any
              // failure is reported in a dialog.
              EventQueue.invokeLater(new Runnable(){
                @Override
                public void run(){
                  try {
                    License.showLicense();
                  } catch (Exception ex) {
                      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
                                                    "Error", JOptionPane.ERROR_MESSAGE);
                  }
                }
              });
            }
          });
      }
    //About
      menuItem = helpMenu.add("About Atom...");
        menuItem.setMnemonic('A');
        menuItem.setIcon(Images.smallAboutIcon);
        menuItem.addActionListener(new ActionListener(){
          @Override
          public void actionPerformed(ActionEvent e) {new About(Params.frame);}
        });
    return helpMenu;
  }

  /**
   *Create the tool bar
   */
  private void createToolBar() {
    JButton button = null;
  //Create tool bar
    toolBar = new JToolBar();
  //Left border
    toolBar.addSeparator(new Dimension(5,0));
  //File menu icons
    //Clear
      button = toolBar.add(clearAction);
        // Toolbar buttons show only their icons. Clearing the action text makes the tooltip the
        // only label.
        button.setText("");
        // The preferred and maximum sizes both pin each button at 22 by 22, so the toolbar layout
        // cannot stretch it.
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Clear");
    //Find
      button = toolBar.add(findAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Find");
    //Close
      button = toolBar.add(closeAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Close");
    //File menu separator
      toolBar.addSeparator(new Dimension(10,0));
    //Save
      button = toolBar.add(saveAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Save");
    //Print
      button = toolBar.add(printAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Print");
    //Print Preview
      button = toolBar.add(printPreviewAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Print preview");
    //Edit menu separator
      toolBar.addSeparator(new Dimension(10,0));
    //Add
      button = toolBar.add(addAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Add record");
    //Delete
      button = toolBar.add(deleteAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Delete record");
    //View menu separator
      toolBar.addSeparator(new Dimension(10,0));
    //Clear filter
      button = toolBar.add(clearFilterAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Clear filter");
    //File menu separator
      toolBar.addSeparator(new Dimension(20,0));
    //Export to Excel
      button = toolBar.add(exportToExcelAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Export to Excel");  
    //Help menu separator
      toolBar.addSeparator(new Dimension(20, 0));
    //Help using this screen
      button = toolBar.add(screenHelpAction);
        button.setText("");
        button.setPreferredSize(new Dimension(22, 22));
        button.setMaximumSize(new Dimension(22, 22));
        button.setToolTipText("Help using this screen");
  //Licensed To
    toolBar.addSeparator(new Dimension(50,0));
    // The label text is read once, when the toolbar is built. Changing Params.licensedToName later
    // does not update it.
    licensedToLabel = new JLabel(Params.licensedToName);
    licensedToLabel.setFont(licensedToLabel.getFont().deriveFont((float)11));
    licensedToLabel.setToolTipText("This product is licensed to " + Params.licensedToName);
    JPanel licensedToPanel = new JPanel();
    licensedToPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 3));
    licensedToPanel.add(licensedToLabel);
    toolBar.add(licensedToPanel);
  //Give tool bar a border
    toolBar.setBorder(new BevelBorder(BevelBorder.RAISED));
  //Make sure tool bar is fixed
    toolBar.setFloatable(false);
  }

  /**
   *Create the status bar
   */
  private void createStatusBar() {
  //Create the status bar
    statusBar = new JToolBar();
  //Left border
    statusBar.addSeparator(new Dimension(5,0));
  //Create the text fields for the status bar contents
    statusMessage.setFont(new Font("CourierNew", Font.PLAIN, 11));
    userId.setFont(new Font("CourierNew", Font.PLAIN, 11));
    userType.setFont(new Font("CourierNew", Font.PLAIN, 11));
    environment.setFont(new Font("CourierNew", Font.PLAIN, 11));
    environment.setForeground(Color.red);
    // The maximum widths limit how far each field can grow in the status bar, and the message
    // field gets most of the room.
    statusMessage.setMaximumSize(new Dimension(650, 20));
    userId.setMaximumSize(new Dimension( 80, 20));
    userType.setMaximumSize(new Dimension( 75, 20));
    environment.setMaximumSize(new Dimension( 90, 20));
    // The status fields are read-only and are updated only through code such as setStatus.
    statusMessage.setEditable(false);
    userId.setEditable(false);
    userType.setEditable(false);
    environment.setEditable(false);
    statusMessage.setBorder(new BevelBorder(BevelBorder.LOWERED));
    userId.setBorder(new BevelBorder(BevelBorder.LOWERED));
    userType.setBorder(new BevelBorder(BevelBorder.LOWERED));
    environment.setBorder(new BevelBorder(BevelBorder.LOWERED));
    statusMessage.setToolTipText("Status message");
    userId.setToolTipText("User ID");
    userType.setToolTipText("User type");
    environment.setToolTipText("Environment");
  //Add text fields to status bar
    statusBar.add(statusMessage);
    statusBar.addSeparator(new Dimension(4,0));
    statusBar.add(userId);
    statusBar.addSeparator(new Dimension(2,0));
    statusBar.add(userType);
    statusBar.addSeparator(new Dimension(2,0));
    statusBar.add(environment);
  //Set border type
    statusBar.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
  //Make sure status bar is fixed
    statusBar.setFloatable(false);
  }

  /**
   *Set menu item accelerator
   *@param  menuItem         Menu item
   *@param  menuName         Menu name
   *@param  menuItemName     Menu item name
   *@param  parentMenuName   Parent menu name
   */
  private void setMenuItemAccelerator(JMenuItem menuItem, String menuName, String menuItemName, String parentMenuName) {
    MenuItemAccelerator menuItemAccelerator = null;

  //Lookup accelerator
    for (int i = 0; i < Params.menuItemAccelerators.size(); i++) {
    //Get menu item accelerator
      menuItemAccelerator = Params.menuItemAccelerators.elementAt(i);
    //Is this the menu item?
      if (menuItemAccelerator.getMenuName().equals(menuName) && menuItemAccelerator.getMenuItemName().equals(menuItemName)) {
      //Set menu item accelerator
        menuItem.setAccelerator(menuItemAccelerator.getKeyStroke());
        // When no entry matches, the item keeps any accelerator it already had.
        break;
      }
    }
  //Create menu item path
    String menuItemPath = "";
    // Path example: a parent of "File", menu "Database" and item "Export database" give
    // "File|Database|Export database". Without a parent the path has only two parts.
    if (parentMenuName != null)
      {menuItemPath += (parentMenuName + "|");}
    menuItemPath += (menuName + "|" + menuItemName);
  //Create configurable menu item object
    Vector<Object> configurableAcceleratorMenuItem = new Vector<>();
      configurableAcceleratorMenuItem.addElement(menuItemPath);
      configurableAcceleratorMenuItem.addElement(menuName);
      configurableAcceleratorMenuItem.addElement(menuItemName);
  //Add configurable menu item to vector
    configurableAcceleratorMenuItems.addElement(configurableAcceleratorMenuItem);
  }

  /**
   *Set menu item access
   *@param  menuItem         Menu item
   *@param  menuName         Menu name
   *@param  menuItemName     Menu item name
   *@param  parentMenuName   Parent menu name
   */
  private                void setMenuItemAccess(JMenuItem menuItem, String menuName, String menuItemName, String parentMenuName) {
    MenuItemAccess menuItemAccess = null;

  //Lookup user access rights
    if (!Params.userID.equals("SYSTEM"))
    {
    //Not the SYSTEM user - set access off as default
      menuItem.setEnabled(false);
    //Lookup access
      for (int i = 0; i < Params.menuItemAccess.size(); i++) {
      //Get menu item access object
        menuItemAccess = Params.menuItemAccess.elementAt(i);
      //Is user type allowed access to menu item?
        if (menuItemAccess.getMenuName().equals(menuName) && menuItemAccess.getMenuItemName().equals(menuItemName)) {
        //Turn menu item access on
          menuItem.setEnabled(true);
          break;
        }
      }
    }
    else
    {
    //Full access to menu item
      menuItem.setEnabled(true);
    }
  //Create menu item path
    String menuItemPath = "";
    if (parentMenuName != null)
      {menuItemPath += (parentMenuName + "|");}
      menuItemPath += (menuName + "|" + menuItemName);
  //Create configurable menu item object
    Vector<Object> configurableAccessMenuItem = new Vector<>();
      configurableAccessMenuItem.addElement(menuItemPath);
      configurableAccessMenuItem.addElement(menuName);
      configurableAccessMenuItem.addElement(menuItemName);
  //Add configurable menu item to vector
    configurableAccessMenuItems.addElement(configurableAccessMenuItem);
  }

  /**
   *Add menu item help topic to application
   *@param  helpURL          Help URL
   *@param  menuName         Menu name
   *@param  menuItemName     Menu item name
   *@param  parentMenuName   Parent menu name
   */
  private               void setMenuItemHelp(String helpURL, String menuName, String menuItemName, String parentMenuName) {
    MenuItemHelpTopic     menuItemHelpTopic   = null;
  //Create menu item path
    String menuItemPath = "";
    if (parentMenuName != null)
      {menuItemPath += (parentMenuName + "|");}
      menuItemPath += (menuName + "|" + menuItemName);
  //Create menu item help topic
    menuItemHelpTopic   = new MenuItemHelpTopic(helpURL, menuName, menuItemName, menuItemPath);
  //Add menu item help topic to vector
    menuItemHelpTopics.addElement(menuItemHelpTopic);
  }

  /**
   *Prompt user to save modifications
   *@return            Only false if user has cancelled or an error occurred
   */
  private boolean checkModifications() {
    int option = JOptionPane.showConfirmDialog(Params.frame,
                                               "Do you want to save the changes made",
                                               "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Cancel, or closing the dialog, stops the caller. Choosing No returns true and the changes
    // are discarded.
    if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
      {return false;}
    if (option == JOptionPane.YES_OPTION)
      {return actionSave();}
    return true;
  }

  /**
   *Save modifications
   *@return            Only false if user has cancelled or an error occurred
   */
  public  boolean saveModifications() {
    boolean                  returnValue = false;
    Method                   modifiedMethod;
    Class[]                  parameterTypes;
    Object[]                 arguments;

    if (currentScreen == null) {
    //No data modifications to save
      return true;
    }

    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // Passing null parameter types finds the public no-argument "modified" method. A screen
      // without one is treated as having no unsaved changes.
      modifiedMethod = currentScreen.getClass().getMethod("modified", parameterTypes);
      // The screen's "modified" method must return a Boolean. Any other return type throws a
      // ClassCastException here.
      returnValue    = ((Boolean)modifiedMethod.invoke(currentScreen, arguments)).booleanValue();
    //Have any modifications been made?
      if (!returnValue) {
      //No modifications made
        return true;
      }
    //Prompt user to save changes
      return checkModifications();
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return true;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the modified method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   *Close current application screen
   */
  public  void actionClose() {
    int     lastScreenId;
    String  lastScreenName;

  //Check for modifications
    if (!saveModifications())
      {return;}

  //Move back through screen stack
    lastScreenId   = screenStack.size() - 1;
    // The entry popped is the screen to return to. Because navigateTo resets the stack, this is
    // normally "Title".
    lastScreenName = screenStack.elementAt(lastScreenId);
    screenStack.removeElementAt(lastScreenId);

  //Navigate back to previous screen
    navigateTo(lastScreenName, false, false);
  }

  /**
   *Initialise current application screen
   */
  public  void actionInit() {
    Method  initMethod;
    Class[] parameterTypes;
    Object[] arguments;

  //Reset any status messages
    setStatus("");

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Call init method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // Each screen's init method runs after it is shown, and a screen without one is shown as it
      // is.
      initMethod = currentScreen.getClass().getMethod("init", parameterTypes);
    //Call init method
      initMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the init method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }

  /**
   *Initialise application menus of current application screen
   */
  public  void actionMenuInit() {
    Method   menuInitMethod;
    Class[]  parameterTypes;
    Object[] arguments;

  //Reset any status messages
    setStatus("");

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Call menuInit method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // menuInit is looked up in the same way, so a screen can adjust menus after it is shown
      // without a shared interface.
      menuInitMethod = currentScreen.getClass().getMethod("menuInit", parameterTypes);
    //Call menuInit method
      menuInitMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the menuInit method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }

  /**
   *Clear current screen data and field values ready to add future data
   *@param  saveMods   true = save modifications made
   */
  public  boolean actionClear(boolean saveMods) {
    Method  clearMethod;
    Class[] parameterTypes;
    Object[] arguments;

  //Reset any status messages
    setStatus("");

 //Is there a current screen object
    if (currentScreen == null)
      {return true;}

  //Check for modifications
    if (saveMods && !saveModifications())
      {return false;}

  //Call clear method of current application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // A screen without a public no-argument clear method counts as cleared successfully.
      clearMethod = currentScreen.getClass().getMethod("clear", parameterTypes);
    //Call clear method
      clearMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return true;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the clear method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
   return true;
  }

  /**
   *Clear down any data record filters applied to current screen
   */
  public  void actionClearFilter() {
    Method  clearFilterMethod;
    Class[] parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Call clearFilter method of current application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      clearFilterMethod = currentScreen.getClass().getMethod("clearFilter", parameterTypes);
    //Call clearFilter method
      clearFilterMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the clearFilter method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }

  /**
   *Find current screen data
   */
  public  boolean actionFind() {
    Method   findMethod;
    Class[]  parameterTypes;
    Object[] arguments;

  //Reset any status messages
    setStatus("");

 //Is there a current screen object
    if (currentScreen == null)
      {return true;}

  //Check modifications
    if (!saveModifications())
      {return false;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call find method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // This looks up the no-argument find method. The String and two-String overloads below look
      // up different find signatures by their parameter types.
      findMethod     = currentScreen.getClass().getMethod("find", parameterTypes);
    //Call find method
      findMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return true;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
    return true;
  }

  /**
   *Find current screen data using specific data
   *@param  paramValue     Data to find screen data on
   *@throws Exception      Only if unable to complete action
   */
  public  boolean actionFind(String paramValue) throws Exception {
    Method   findMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return true;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call find method of application screen
    try
    {
    //Set up parameters
      parameterTypes = new Class[] {String.class};
      arguments      = new Object[] {paramValue};
      findMethod     = currentScreen.getClass().getMethod("find", parameterTypes);
    //Call find method
      findMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return true;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      // Unlike the other variants, this one hands the screen's failure back to the caller instead
      // of showing it. The cursor is reset first so it does not stay busy.
      throw e;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
    return true;
  }

  /**
   *Find current screen data using two parameters
   *@param  param1         First find parameter
   *@param  param2         Second find parameter
   */
  public  boolean actionFind(String param1, String param2) {
    Method     findMethod;
    Class[]    parameterTypes;
    Object[]   arguments;

  //Is there a current screen object
    if (currentScreen == null)
      {return true;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call find method of application screen
    try
    {
    //Set up parameters
      parameterTypes = new Class[] {String.class, String.class};
      arguments      = new Object[] {param1, param2};
      findMethod     = currentScreen.getClass().getMethod("find", parameterTypes);
    //Call find method
      findMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return true;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the find method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
    return true;
  }

  /**
   *Save details displayed on current screen
   */
  public  boolean actionSave() {
    Method   saveMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return true;}
      
//Turn hourglass cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call save method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      saveMethod     = currentScreen.getClass().getMethod("save", parameterTypes);
    //Call save method
      saveMethod.invoke(currentScreen, arguments);
   }
  //Catch error if no save method setup for this screen
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
  		return true;
    }
  //Catch error if unable to access save method
    catch (IllegalAccessException e)
    {
  		Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the save method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
  		return false;
    }
  //Catch error thrown by save method
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      // This rollback undoes whatever the screen wrote before it failed, so partial changes are
      // not committed by the next successful save.
      try {
      //Rollback database transaction
       Params.db.rollback();
      } catch (Exception re) {
        JOptionPane.showMessageDialog(Params.frame, "Could not rollback the transaction\n" + re.getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
      return false;
    }

  //Commit database transaction
    try {
    //Commit database transaction
      Params.db.commit();
    } catch (Exception ce) {
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not commit the transaction\n" + ce.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

  //Turn hourglass cursor off
    Params.frame.setCursor(Cursor.getDefaultCursor());

  //Set status message
    setStatus("Details saved");

    return true;
  }

  /**
   *Delete selected records on current application screen
   */
  public  boolean actionDelete() {
    Method    deleteMethod;
    Class[]   parameterTypes;
    Object[]  arguments;
    int       option;

 //Is there a current screen object
    if (currentScreen == null)
      {return true;}

    // Choosing No or closing the dialog returns true. That counts as a normal finish, with nothing
    // deleted and no transaction touched.
    option = JOptionPane.showConfirmDialog(Params.frame,
                                           "Delete the selected record(s)",
                                           "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (option != JOptionPane.YES_OPTION)
      {return true;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call delete method of current application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      deleteMethod   = currentScreen.getClass().getMethod("delete", parameterTypes);
    //Call delete method
      deleteMethod.invoke(currentScreen, arguments);
    }
  //Catch error if no delete method setup for this screen
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
  		return true;
    }
  //Catch error if unable to access delete method
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the delete method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  //Catch error thrown by delete method
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      // A screen can throw an exception with the exact message "DELETE ABORTED" to cancel quietly.
      // No dialog is shown, but the transaction is still rolled back and false is returned.
      if (!"DELETE ABORTED".equals(e.getTargetException().getMessage())) {
        JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
      try {
      //Rollback database transaction
        Params.db.rollback();
      } catch (Exception re) {
        JOptionPane.showMessageDialog(Params.frame,
                                      "Could not rollback the transaction\n" + re.getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
      return false;
    }

  //Commit database transaction
    try {
     //Commit database transaction
      Params.db.commit();
    } catch (Exception ce) {
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not commit the transaction\n" + ce.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

  //Turn busy cursor off
    Params.frame.setCursor(Cursor.getDefaultCursor());

  //Set status message
    setStatus("Details deleted");

    return true;
  }

  /**
   *Add record on current application screen
   */
  public  void actionAdd() {
    Method   addMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object?
    if (currentScreen == null)
      {return;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call add method of current application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      addMethod      = currentScreen.getClass().getMethod("add", parameterTypes);
    //Call add method
      addMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the add method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

  //Turn busy cursor off
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Print details displayed on current application screen
   */
  public  void actionPrint() {
    Method   printMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call print method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      printMethod    = currentScreen.getClass().getMethod("print", parameterTypes);
    //Call print method
      printMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the print method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Print preview of details displayed on current application screen
   */
  public  void actionPrintPreview() {
    Method   printPreviewMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call printPreview method of application screen
    try
    {
    //Set up parameters
      parameterTypes     = null;
      arguments          = null;
      printPreviewMethod = currentScreen.getClass().getMethod("printPreview", parameterTypes);
    //Call printPreview method
      printPreviewMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, "Could not access the printPreview method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      Params.frame.setCursor(Cursor.getDefaultCursor());
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Export details displayed on current application screen to Excel
   */
  public  void actionExportToExcel() {
    Method    exportToExcelMethod;
    Class[]   parameterTypes;
    Object[]  arguments;
 //Is there a current screen object
    if (currentScreen == null)
      {return;}
  //Call exportToExcel method of application screen
    try
    {
    //Set up parameters
      parameterTypes      = null;
      arguments           = null;
      // Export to Excel and email never show a busy cursor, so there is no cursor to reset on
      // failure.
      exportToExcelMethod = currentScreen.getClass().getMethod("exportToExcel", parameterTypes);
    //Call exportToExcel method
      exportToExcelMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the exportToExcel method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

  }

  /**
   *Produce chart from data on current find screen
   */
  public  void actionChart() {
    Method   chartMethod;
    Class[]  parameterTypes;
    Object[] arguments;

  //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Turn busy cursor on
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

  //Call chart method of application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      chartMethod    = currentScreen.getClass().getMethod("chart", parameterTypes);
    //Call chart method
      chartMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the chart method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      // Here the cursor is reset after the dialog closes, so the busy cursor stays visible while
      // the error message is shown.
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      Params.frame.setCursor(Cursor.getDefaultCursor());
      return;
    }

  //Turn default cursor on
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Email details displayed on current application screen
   */
  public  void actionEmail() {
    Method   emailMethod;
    Class[]  parameterTypes;
    Object[] arguments;

 //Is there a current screen object
    if (currentScreen == null)
      {return;}

  //Call email method of current application screen
    try
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      emailMethod = currentScreen.getClass().getMethod("email", parameterTypes);
    //Call email method
      emailMethod.invoke(currentScreen, arguments);
    }
    catch (NoSuchMethodException e)
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e)
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the email method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch (InvocationTargetException e)
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }
  
  /**
   *Navigate to data on current screen
   */  
  public  void actionGoTo()
  {
    Method   goToMethod;
    Class[]  parameterTypes;
    Object[] arguments;
    
 //Is there a current screen object
    if (currentScreen == null) return;
    
  //Call goTo method of application screen
    try 
    {
    //Set up parameters
      parameterTypes = null;
      arguments      = null;
      // The screen's goTo method, if it has one, decides what to navigate to. Without one this
      // does nothing.
      goToMethod = currentScreen.getClass().getMethod("goTo", parameterTypes);
    //Call goTo method
      goToMethod.invoke(currentScreen, arguments);      
    }
    catch (NoSuchMethodException e) 
    {
    //No method setup for this screen
      return;
    }
    catch (IllegalAccessException e) 
    {
    //Error - /method access error
      JOptionPane.showMessageDialog(Params.frame, "Could not access the goTo method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),  "Error", JOptionPane.ERROR_MESSAGE);
      return;
    } 
    catch (InvocationTargetException e) 
    {
    //Error - unexpected exception occurred
      JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }

  /**
   *Display context sensitive help for screen
   *@param  screen   Screen name
   */
  public  void actionHelp(String screen) {
    // For "Contents", helpURL stays null, and the Help window is opened with that null URL.
    ApplicationScreen   screenObject;
    String helpURL = null;

  //Is context sensitive help required?
    if (!screen.equals("Contents")) {
    //No - get context sensitive help page
      screenObject = applicationScreens.get(screen);
      // Context help looks up the screen by its applicationScreens key, so thisScreen must be a
      // registered key whenever screenHelpAction is enabled.
      helpURL      = screenObject.getHelpURL();
    ///method to display context sensitive help page
      Method  helpMethod;
      Class[] parameterTypes;
      Object[] arguments;
      try
      {
      //Set up parameters
        parameterTypes = new Class[] {String.class};
        arguments      = new Object[] {helpURL};
        // A screen can take over its own help by declaring a public help(String) method. Without
        // one, the shared Help window opens at the screen's URL.
        helpMethod     = currentScreen.getClass().getMethod("help", parameterTypes);
      //Call help method
        helpMethod.invoke(currentScreen, arguments);
      }
      catch (NoSuchMethodException e)
      {
      //No method setup for this screen
        Help helpPage = new Help(Params.frame, helpURL);
      }
      catch (IllegalAccessException e)
      {
      //Error - /method access error
        JOptionPane.showMessageDialog(Params.frame, "Could not access the help method of " + currentScreen.getClass().getName() + "\n" + e.getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch (InvocationTargetException e)
      {
      //Error - unexpected exception occurred
        JOptionPane.showMessageDialog(Params.frame, e.getTargetException().getMessage(),
                                      "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    {
    //Help contents required
      Help helpPage = new Help(Params.frame, helpURL);
    }
  }

  /**
   *Display help file on specified page of any screen with EscapeDialog
   *@param  dialog             Current dialog
   *@param  helpURL            Help URL to used with context sensitive help
   */
  public  void showHelpPage(EscapeDialog dialog, String helpURL) {
  //Display busy cursor
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  //Display help page
    Help helpPage = new Help(dialog, helpURL);
  //Display default cursor
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Display help file specified page at linkURL with EscapeDialog
   *@param  dialog             Current dialog
   *@param  helpURL            Help URL
   *@param  linkURL            Link URL
   */
  public  void showHelpPageLink(EscapeDialog dialog, String helpURL, String linkURL) {
  //Display busy cursor
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  //Display help topic screen
    Help helpPage = new Help(dialog, helpURL);
    // The Help window is first built at helpURL and then moved to linkURL, so a page link inside
    // the help file needs both values.
    helpPage.setHelpURL(linkURL);
  //Display default cursor
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Display help file on specified page of any screen with JFrame
   *@param  frame              Current frame
   *@param  helpURL            Help URL to used with context sensitive help
   */
  public  void showHelpPage(JFrame frame, String helpURL) {
  //Display busy cursor
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  //Display help page
    Help helpPage = new Help(frame, helpURL);
  //Display default cursor
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Display help file specified page at linkURL with JFrame
   *@param  frame              Current frame
   *@param  helpURL            Help URL
   *@param  linkURL            Link URL
   */
  public  void showHelpPageLink(JFrame frame, String helpURL, String linkURL) {
  //Display busy cursor
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  //Display help topic screen
    Help helpPage = new Help(frame, helpURL);
    // This follows the same two-step open as the dialog variant: build at helpURL, then move to
    // linkURL.
    helpPage.setHelpURL(linkURL);
  //Display default cursor
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }

  /**
   *Refresh the actions enabled on the current application screen
   */
  public  void refreshEnabledActions() {
    // Screens call this after changing their own state, which restores the action set registered
    // for the screen shown now.
    setEnabledActions(thisScreen);
  }

  /**
   *Set the actions enabled on the specified application screen
   *@param  screen   Screen name
   */
  private void setEnabledActions(String screen) {
    ApplicationScreen   screenObject;
    AbstractAction[]    enabledActions;

  //Disable all options
    closeAction.setEnabled(false);
    clearAction.setEnabled(false);
    clearFilterAction.setEnabled(false);
    findAction.setEnabled(false);
    saveAction.setEnabled(false);
    addAction.setEnabled(false);
    deleteAction.setEnabled(false);
    printAction.setEnabled(false);
    printPreviewAction.setEnabled(false);
    helpContentsAction.setEnabled(true);
    screenHelpAction.setEnabled(false);
    exportToExcelAction.setEnabled(false);   
    emailAction.setEnabled(false);
    chartAction.setEnabled(false);

  //Get actions allowed for current screen
    screenObject = applicationScreens.get(screen);
    enabledActions = screenObject.getEnabledActions();

  //Set enabled actions
    for (int i = 0; i < enabledActions.length; i++){
      enabledActions[i].setEnabled(true);
    }
  }

  /**
   *Get help URL for the specified application screen
   *@param  screen   Application screen
   *@return  Help URL for screen
   */
  private String getScreenHelpURL(String screen) {
    ApplicationScreen   screenObject;
    String helpURL = null;

  //Get help URL
    screenObject = applicationScreens.get(screen);
    // The screen must already be in applicationScreens. This is why the constructor builds the
    // screens before the menu bar.
    helpURL = screenObject.getHelpURL();

    return helpURL;
  }

  /**
   *Navigate to selected screen
   *@param  screen          Screen name
   *@param  addToStack      Add to the screen stack
   */
  private void navigateTo(String screen, boolean addToStack) {
    // Navigation from the menus and from the constructor always asks about unsaved changes. Only
    // actionClose skips that step.
    navigateTo(screen, addToStack, true);
  }

  /**
   *Navigate to selected screen
   *@param  screen                Screen name
   *@param  addToStack            true = add to the screen stack
   *@param  saveModifications     true = prompt to save modifications made
   */
  private void navigateTo(String screen, boolean addToStack, boolean saveModifications) {
  //Check for unsaved modifications
    if (!actionClear(saveModifications))
      {return;}

  //Show new screen
    showScreen(screen, addToStack);

  //Reset screen stack for title screen
    if (addToStack) {
      // showScreen has just pushed the previous screen. This reset discards that push, so after
      // any navigation from a menu the stack holds only "Title", and Close always returns to the
      // title screen.
      screenStack.removeAllElements();
      screenStack.addElement("Title");
    }

  //Initialise screen
    actionInit();
  }

  /**
   *Show screen
   *@param  screen          Screen name
   *@param  addToStack      Add to the screen stack
   */
  public void showScreen(String screen, boolean addToStack) {
    ApplicationScreen   appScreen;

  //Set enabled actions on current screen
    setEnabledActions(screen);

  //Show selected screen
    appScreen = applicationScreens.get(screen);

  //Set screen title
    if(screen.equals("Title"))
      {Params.frame.setTitle(Params.licensedApplicationTitle);}
    else
      {Params.frame.setTitle(Params.licensedApplicationTitle + " - " + appScreen.getScreenTitle());}

    // Every reflective action method calls into currentScreen. Setting it here makes the toolbar
    // and menu actions apply to the newly shown screen.
    currentApplicationScreen = appScreen;
    currentScreen = appScreen.getScreenObject();

  //Add to stack
    if (addToStack) {
      // This pushes the screen being left, so thisScreen must be updated only after this line. On
      // the first navigation from the constructor thisScreen is still null, but that call passes
      // addToStack as false.
      screenStack.addElement(thisScreen);
    }

  //Update current screen
    thisScreen = screen;

  //Show new screen
    navigationLayout.show(navigationPanel, screen);
  }

  /**
   *Get the current application screen
   *@return   Current ApplicationScreen
   */
  public ApplicationScreen getCurrentApplicationScreen() {
    return currentApplicationScreen;
  }

  /**
   *Get the navigation panel
   *@return   Navigation panel
   */
  public JPanel getNavigationPanel() {
    return navigationPanel;
  }

  /**
   *Get the menu bar
   *@return   Menu bar
   */
  public JMenuBar getMenuBar() {
    return menuBar;
  }

  /**
   *Get the tool bar
   *@return   Tool bar
   */
  public JToolBar getToolBar() {
    return toolBar;
  }

  /**
   *Get the status bar
   *@return   Status bar
   */
  public JToolBar getStatusBar() {
    return statusBar;
  }

  /**
   *Set status bar text
   *@param  statusMessage   Status message
   */
  public void setStatus(String statusMessage){
    // The leading space keeps the text off the lowered bevel border. setStatus("") therefore
    // leaves a single space in the field.
    this.statusMessage.setText(" " + statusMessage);
  }

  /**
   *Change users password
   */
  public void changePassword() {
    Params.userLogon.changePassword(Params.userID);
  }

  /**
   *Application exit
   */
  public void AppExit() {
    int acticeThreadCount;
    boolean messageGiven = false;
    Thread[] activeThreads;
  //Make sure email attachments files not still being written too
    Thread.currentThread();
  //Check if copy file threads exist
    acticeThreadCount = Thread.activeCount();
    // activeCount is only an estimate. enumerate fills at most this many slots, and unused slots
    // stay null.
    activeThreads = new Thread[acticeThreadCount];
    Thread.currentThread();
  //Enumerate active threads into the thread list
    Thread.enumerate(activeThreads);
    for (int i = 0; i < acticeThreadCount; i++) {
      // A null slot fails instanceof, so leftover empty entries are skipped without a separate
      // null check.
      if (activeThreads[i] instanceof CopyFileThread) {
        // The warning is shown once, even when several copy threads are still running.
        if (!messageGiven) {
          JOptionPane.showMessageDialog(Params.frame, "Email attachments files are still being written, please wait",
                                      "Files Are Being Written", JOptionPane.WARNING_MESSAGE);
          messageGiven = true;
          Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
        //Wait for file copies to complete
          activeThreads[i].join();
        } catch (Exception e) {}
      }
    }
  //Remove user from logged on user list
    try{Params.userLogon.logoutUser(Params.userID);}
    catch (Exception e){}
  //Close database connections
    Params.CloseDBConnections();
  //Stop log file
    if (Params.logFile)
      {SaveOutput.stop();}
  //Tidy up temporary files
    File tempFile;
    // Temporary files are deleted last, after the log and the connections are closed. The return
    // value of delete is ignored, so a file that cannot be removed is left in place.
    for (int file = 0; file < Params.tempFiles.size(); file++) {
      tempFile = Params.tempFiles.elementAt(file);
      tempFile.delete();
    }
  //Exit the application
    System.exit(0);
  }

  /**
   *Navigate back to title screen
   */
  public void closeAll() {
    // closeAll asks about unsaved changes but leaves the stack unchanged.
    navigateTo("Title", false);
  }
}
