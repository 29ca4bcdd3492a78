/*
 * Builds a Swing search form for contacts and turns what the user typed into an SQL WHERE fragment
 * over tblContact. The constructor creates the nested business-activity search panel first, then
 * lays out a title area (names, company, contact type) above a "Details" tab (address, contact
 * numbers, keywords, job title, department, business activities). init loads contact types from
 * tblContactType through Params.db_statement into the combo box and two parallel vectors,
 * initialises the nested panel and clears the form. getWhereClause adds one condition for each
 * non-empty field, joined by "and", and then passes the partial clause to the nested panel, whose
 * return value becomes the result.
 */
package com.welrira.atom;

import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class ContactSearch extends JPanel
{
    /**
     * Index constants point into booleanValues: 1 is "Yes" and 2 is "No", while index 0 is the
     * blank entry; the _VAL strings equal the entries at those positions.
     */
    public static final String[] booleanValues = {"",  "Yes",  "No"};
           public static final int   booleanValue_YES  = 1;
           public static final int   booleanValue_NO   = 2;
  public static final String booleanValue_YES_VAL = "Yes";
  public static final String booleanValue_NO_VAL  = "No";

    /**
     * Each matchingValue_ constant is the position of its label in matchingValues, so 0 is "Starts
     * with", 1 "Contains" and 2 "Ends with".
     */
    public static final String[] matchingValues = {"Starts with",  "Contains"    ,  "Ends with"};
           public static final int   matchingValue_STARTS_WITH = 0;
           public static final int   matchingValue_CONTAINS    = 1;
           public static final int   matchingValue_ENDS_WITH   = 2;

  /**
   * Kept only to pass on to the nested business-activity panel; parentFrame is also the owner of
   * error dialogs shown by init.
   */
  private Object  parent;
  private JFrame  parentFrame;

  /**
   * init sets format style 2 on both name fields before the form is used.
   */
  private FormattedTextField forenames    = new FormattedTextField(14);
  private FormattedTextField surname      = new FormattedTextField(14);

  /**
   * Items are added in the same order as contactTypeIDs and contactTypeNames, so combo index i
   * matches vector index i; index 0 is always the blank "no filter" entry once getContactTypes has
   * run.
   */
  private JComboBox       contactType               = new JComboBox();
  private TextField   companyOrganisationName   = new TextField(25);
  private TextField   address                   = new TextField(20);
  private TextField   postcode                  = new TextField(8);
  private TextField   phoneNumber               = new TextField(14);
  private TextField   faxNumber                 = new TextField(14);
  private TextField   mobileNumber              = new TextField(14);
  private TextField   emailAddress              = new TextField(20);
  private TextField   department            = new TextField(25);
  private TextField   jobTitle               = new TextField(25);
  private TextField   keywords               = new TextField(14);

  /**
   * Placed in the "Business Activities" tab by detailsPanel; clear, addKeyListener and
   * getWhereClause all delegate to it as well.
   */
  private ContactBusinessActivitySearch   businessActivities;

  /**
   * Parallel vectors filled together by getContactTypes: the ID at position i belongs to the name
   * at position i, and both lookup methods rely on that alignment.
   */
  private Vector      contactTypeIDs = new Vector();
  private Vector      contactTypeNames = new Vector();

    /**
     * Does no database work; init must be called afterwards to load contact types and reset the
     * fields.
     */
    ContactSearch(Object parent, JFrame parentFrame)
    {
        this.parent      = parent;
        this.parentFrame = parentFrame;

           // the business activity search must be defined at the very start!

        businessActivities = new ContactBusinessActivitySearch(this.parent, this.parentFrame);

        // setupPanel reaches businessActivities through detailsPanel, which is why that field is
        // assigned just above.
        setupPanel();

    } // ContactSearch


  /**
   * The tabbed pane holds a single "Details" tab; the title area sits above it in
   * BorderLayout.NORTH so it stays visible whatever the tab shows.
   */
  private void setupPanel()
  {
          JTabbedPane contactSearchPane = new JTabbedPane();

      contactSearchPane.add("Details",  detailsPanel());

      setLayout(new BorderLayout(0,3));

      add(titlePanel(),    BorderLayout.NORTH);
      add(contactSearchPane,    BorderLayout.CENTER);

      setBorder(new EmptyBorder(5, 5, 5, 5));

  }  // setupPanel


  /**
   * Styles the name, company and type inputs in large blue text, then stacks a label row, the two
   * name fields, a second label row and the company/type row in vertical boxes, wrapped in a
   * left-aligned FlowLayout so they keep their preferred widths.
   */
  private JPanel titlePanel()
  {
      JPanel  titlePanel;

      // A non-editable combo means the selected item is always one of the loaded names, which is
      // what getContactTypeID looks up.
      contactType.setEditable(false);
      contactType.setBackground(Color.white);
      contactType.setForeground(new Color(0,0,255));
      contactType.setFont(contactType.getFont().deriveFont(Font.PLAIN, 18));

          forenames.setFont(forenames.getFont().deriveFont(Font.PLAIN, 24));
          forenames.setForeground(new Color(0,0,255));

          surname.setFont(surname.getFont().deriveFont(Font.PLAIN, 24));
          surname.setForeground(new Color(0,0,255));

          companyOrganisationName.setFont(companyOrganisationName.getFont().deriveFont(Font.PLAIN, 18));
          companyOrganisationName.setForeground(new Color(0,0,255));

      JPanel   companyOrganisationPanel = new JPanel();
           companyOrganisationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
           companyOrganisationPanel.add(companyOrganisationName);
           companyOrganisationPanel.add(new JLabel("    "));
           companyOrganisationPanel.add(contactType);

      JPanel   row0Panel = new JPanel();
           row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
           row0Panel.add(new JLabel("Forename(s):"));
           // The run of spaces pushes "Surname:" to the right so it sits roughly above the surname
           // field; its position depends on the label font, so it shifts if field widths or fonts
           // change.
           row0Panel.add(new JLabel("                                                                       Surname:"));
           row0Panel.setBorder(new EmptyBorder(0,5,0,5));

      JPanel   row1Panel = new JPanel();
           row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5,0));
           row1Panel.add(forenames);
           row1Panel.add(surname);

      JPanel   row2Panel = new JPanel();
           row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
           row2Panel.add(new JLabel("Company/Organisation:"));
           row2Panel.add(new JLabel("                                                                               Type:"));
           row2Panel.setBorder(new EmptyBorder(10,5,0,5));


      JPanel   row3Panel = new JPanel();
           row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
           row3Panel.add(companyOrganisationPanel);
           row3Panel.setBorder(new EmptyBorder(0,5,0,5));

      // The label and field rows go into one box with 5-pixel struts between them, while the
      // company/type row goes into a separate box added below it.
      Box   titleBox1 = Box.createVerticalBox();
            titleBox1.add(row0Panel);
        titleBox1.add(Box.createVerticalStrut(5));
            titleBox1.add(row1Panel);
        titleBox1.add(Box.createVerticalStrut(5));
        titleBox1.add(row2Panel);
        titleBox1.add(Box.createVerticalStrut(5));

            Box   titleBox2 = Box.createVerticalBox();
            titleBox2.add(row3Panel);

        JPanel buttonsPanel1 = new JPanel();
            buttonsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
        buttonsPanel1.add(titleBox1);

            Box   titleBox = Box.createVerticalBox();
            titleBox.add(buttonsPanel1);
            titleBox.add(titleBox2);

            titlePanel = new JPanel();
            titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
            titlePanel.add(titleBox);

        return titlePanel;
  }  // titlePanel


  /**
   * Lays out a left column of Address, Contact and Keywords groups and a right column with job
   * title and department over the business-activity tab. Labels and fields sit in separate grids,
   * so each label's row must match its field's row.
   */
  private JPanel detailsPanel()
  {
      JPanel  detailsPanel;

      JPanel  addressPanel = new JPanel();
          addressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          addressPanel.add(address);

      JPanel  postcodePanel = new JPanel();
          postcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          postcodePanel.add(postcode);

      JPanel  phoneNumberPanel = new JPanel();
          phoneNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          phoneNumberPanel.add(phoneNumber);

      JPanel  faxNumberPanel = new JPanel();
          faxNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          faxNumberPanel.add(faxNumber);

      JPanel  mobileNumberPanel = new JPanel();
          mobileNumberPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          mobileNumberPanel.add(mobileNumber);

      JPanel  emailAddressPanel = new JPanel();
          emailAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          emailAddressPanel.add(emailAddress);

      JPanel  addressLabelsPanel = new JPanel();
          // Two rows, with columns worked out by GridLayout; labels use a vertical gap of 7 and
          // the field grid below uses 3, so the two grids must keep the same row count and order.
          addressLabelsPanel.setLayout(new GridLayout(2,0,0,7));
          addressLabelsPanel.add(new JLabel("Address: "));
          addressLabelsPanel.add(new JLabel("Postcode: "));

      JPanel  addressFieldsPanel = new JPanel();
          addressFieldsPanel.setLayout(new GridLayout(2,0,0,3));
          addressFieldsPanel.add(addressPanel);
          addressFieldsPanel.add(postcodePanel);

      JPanel  addressDetailsPanel = new JPanel();
          addressDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          addressDetailsPanel.add(addressLabelsPanel);
          addressDetailsPanel.add(addressFieldsPanel);
          // Each titled group has a blue title and an inner 5-pixel empty border, combined through
          // a CompoundBorder.
          TitledBorder   addTitleBorder = new TitledBorder("Address");
              addTitleBorder.setTitleColor(new Color(0,0,255));
          addressDetailsPanel.setBorder(new CompoundBorder(addTitleBorder, new EmptyBorder(5,5,5,5)));


      JPanel  contactLabelsPanel = new JPanel();
          // Four label rows line up with the four field rows below in the same order: phone, fax,
          // mobile, email.
          contactLabelsPanel.setLayout(new GridLayout(4,0,0,7));
          contactLabelsPanel.add(new JLabel("Telephone:     "));
          contactLabelsPanel.add(new JLabel("Fax: "));
          contactLabelsPanel.add(new JLabel("Mobile: "));
          contactLabelsPanel.add(new JLabel("Email: "));

      JPanel  contactFieldsPanel = new JPanel();
          contactFieldsPanel.setLayout(new GridLayout(4,0,0,3));
          contactFieldsPanel.add(phoneNumberPanel);
          contactFieldsPanel.add(faxNumberPanel);
          contactFieldsPanel.add(mobileNumberPanel);
          contactFieldsPanel.add(emailAddressPanel);

      JPanel  contactPanel = new JPanel();
          contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          contactPanel.add(contactLabelsPanel);
          contactPanel.add(contactFieldsPanel);
          TitledBorder   contactTitleBorder = new TitledBorder("Contact");
              contactTitleBorder.setTitleColor(new Color(0,0,255));
          contactPanel.setBorder(new CompoundBorder(contactTitleBorder, new EmptyBorder(5,5,5,5)));

      JPanel  keywordsPanel = new JPanel();
          keywordsPanel.setLayout(new BorderLayout());
          keywordsPanel.add(keywords, BorderLayout.CENTER);
          TitledBorder   keywordsTitleBorder = new TitledBorder("Keywords");
              keywordsTitleBorder.setTitleColor(new Color(0,0,255));
          keywordsPanel.setBorder(new CompoundBorder(keywordsTitleBorder, new EmptyBorder(5,5,5,5)));

      Box addressBox = Box.createVerticalBox();
          addressBox.add(addressDetailsPanel);
      addressBox.add(Box.createVerticalStrut(5));
          addressBox.add(contactPanel);
      addressBox.add(Box.createVerticalStrut(5));
          addressBox.add(keywordsPanel);

      JPanel  leftPanel = new JPanel();
          leftPanel.setLayout(new BorderLayout(0,0));
          // Putting the box in NORTH keeps the groups at their preferred height instead of
          // stretching them to the panel's full height.
          leftPanel.add(addressBox, BorderLayout.NORTH);
          leftPanel.setBorder(new EmptyBorder(0,0,0,5));

      JPanel  departmentPanel = new JPanel();
          departmentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          departmentPanel.add(department);

      JPanel  jobTitlePanel = new JPanel();
          jobTitlePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          jobTitlePanel.add(jobTitle);

      // The label order, job title then department, must match the order in fieldsPanel just
      // below.
      JPanel  labelsPanel = new JPanel();
          labelsPanel.setLayout(new GridLayout(2,0,0,7));
          labelsPanel.add(new JLabel("Job title: "));
          labelsPanel.add(new JLabel("Department: "));

      JPanel  fieldsPanel = new JPanel();
          fieldsPanel.setLayout(new GridLayout(2,0,0,3));
          fieldsPanel.add(jobTitlePanel);
          fieldsPanel.add(departmentPanel);

      JPanel  rightTopPanel = new JPanel();
          rightTopPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
          rightTopPanel.add(labelsPanel);
          rightTopPanel.add(fieldsPanel);
          rightTopPanel.setBorder(new EmptyBorder(0,10,0,5));


      // The nested search panel is the only tab here.
      JTabbedPane searchPane = new JTabbedPane();
                  searchPane.add("Business Activities",  businessActivities);

      JPanel  rightPanel = new JPanel();
          rightPanel.setLayout(new BorderLayout(0,5));
          rightPanel.add(rightTopPanel, BorderLayout.NORTH);
          rightPanel.add(searchPane,    BorderLayout.CENTER);

          detailsPanel = new JPanel();
          detailsPanel.setLayout(new BorderLayout(0,0));
          // The left column in WEST keeps its preferred width, and the right column in CENTER
          // takes all the remaining space.
          detailsPanel.add(leftPanel,    BorderLayout.WEST);
          detailsPanel.add(rightPanel,   BorderLayout.CENTER);
          detailsPanel.setBorder(new EmptyBorder(5,5,5,0));

      return detailsPanel;
  }  // detailsPanel

    /**
     * Finds where the Integer ID sits in contactTypeIDs (by equals) and returns the name at the
     * same position in contactTypeNames; for example, ID 0 gives index 0 and the blank name "".
     */
    private String  getContactTypeName(Integer contactTypeID)
    {
      String  contactTypeName = null;
      int     i;

        i = contactTypeIDs.indexOf(contactTypeID);
        contactTypeName = (String)contactTypeNames.elementAt(i);

      return contactTypeName;

    } // getContactTypeName


    /**
     * Reverse lookup: finds the name's position in contactTypeNames and returns the ID at that
     * position, unboxed to int. For example, after loading, the blank name "" gives 0.
     */
    private int  getContactTypeID(String contactTypeName)
  {
      Integer   contactTypeID = null;
      int     i;

        i = contactTypeNames.indexOf(contactTypeName);
        if (i >= 0)
        {
           contactTypeID = (Integer)contactTypeIDs.elementAt(i);
        }

      return contactTypeID;

  } // getContactTypeID


    /**
     * Rebuilds the combo and both vectors from scratch, so repeated calls do not duplicate
     * entries. The blank entry with ID 0 goes first, and then one entry per row in Name order. A
     * SQLException is rethrown as a plain Exception carrying its message, SQL state and vendor
     * error code.
     */
    private void getContactTypes() throws Exception
    {
        contactType.removeAllItems();
        contactTypeIDs.removeAllElements();
        contactTypeNames.removeAllElements();
        // The blank entry is added before the query runs, so even if the query fails the combo has
        // index 0 for clear to select.
        contactType.addItem("");
        contactTypeIDs.addElement(new Integer(0));
        contactTypeNames.addElement("");

      String   query = " select ID,"   +
             "\t Name" +
             " from"  +
             "\t tblContactType" +
             " order by Name";
        ResultSet  resultSet;
        int        contactTypeID;
        String   contactTypeName;

    try  {
           resultSet = Params.db_statement.executeQuery(query);
           while (resultSet.next())
           {
               contactTypeID = resultSet.getInt(1);
               contactTypeName = resultSet.getString(2);
               // Names are trimmed before being stored in both the combo and the vector, so the
               // selected item and the stored name are the same string when getContactTypeID
               // compares them; a null name stays null.
               if (contactTypeName != null) contactTypeName = contactTypeName.trim();
               contactType.addItem(contactTypeName);
               contactTypeIDs.addElement(new Integer(contactTypeID));
               contactTypeNames.addElement(contactTypeName);
           } // while

           resultSet.close();


    } catch (SQLException ex) {
         // The message reads as the driver's text, then the SQL state in square brackets, then
         // "Database error code:" and the vendor code.
         throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());

    } // catch

    // Width is measured after all items are loaded and never goes below 180; for example, a
    // preferred width of 150 becomes 180 while 220 is kept. Height is always fixed at 28.
    int   width = (int)contactType.getPreferredSize().getWidth();
      if (width < 180)
        width = 180;

    contactType.setPreferredSize(new Dimension(width, 28));

    } // getContactTypes


    /**
     * The order matters: format styles first, then contact types, then the nested panel's init,
     * and clear last so it resets the fields and the nested panel after both have been loaded.
     */
    public void init()
    {
      forenames.setFormatStyle((byte) 2);
      surname.setFormatStyle((byte) 2);

        try {
            getContactTypes();
        } catch (Exception ex) {
        // A loading failure is only reported in a dialog; init then carries on with whatever
        // entries the combo already holds.
        JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }

        businessActivities.init();

      clear();

        forenames.requestFocus();

    } // init

    /**
     * setSelectedIndex(0) needs the combo to hold at least one item (Swing throws
     * IllegalArgumentException otherwise), so clear must not be called before getContactTypes has
     * added the blank entry.
     */
    public void clear()
    {
        forenames.setText("");
        surname.setText("");
        companyOrganisationName.setText("");
        contactType.setSelectedIndex(0);
        address.setText("");
        postcode.setText("");
        phoneNumber.setText("");
        faxNumber.setText("");
        mobileNumber.setText("");
        emailAddress.setText("");
        keywords.setText("");
        department.setText("");
        jobTitle.setText("");
        businessActivities.clear();

        forenames.requestFocus();

    } // clear


    /**
     * Key events go to the focused component, so the listener is attached to each input and to the
     * nested panel rather than to this panel; super is not called, so the panel itself does not
     * get the listener.
     */
    @Override
    public  void addKeyListener(KeyListener l)
    {
    forenames.addKeyListener(l);
    surname.addKeyListener(l);
        companyOrganisationName.addKeyListener(l);
      contactType.addKeyListener(l);
        address.addKeyListener(l);
        postcode.addKeyListener(l);
        phoneNumber.addKeyListener(l);
        faxNumber.addKeyListener(l);
        mobileNumber.addKeyListener(l);
        emailAddress.addKeyListener(l);
        keywords.addKeyListener(l);
        department.addKeyListener(l);
        jobTitle.addKeyListener(l);

        businessActivities.addKeyListener(l);

    }  // addKeyListener

    /**
     * Focus requests on the panel are passed to the forenames field.
     */
    @Override
      public void  requestFocus()
      {
             forenames.requestFocus();

    } // requestFocus


    /**
     * The clause starts as null: the first non-empty field opens it with " where" and each later
     * one adds " and". Text fields become substring matches like '%text%' after passing through
     * StringManager.SQLStringFormat. A field counts as set whenever its text is not exactly "", so
     * spaces alone still add a condition. For example, forenames "Ann" and surname "Lee" (if
     * SQLStringFormat returns them unchanged) give " where tblContact.Forenames like '%Ann%' and
     * tblContact.Surname like '%Lee%'".
     */
    public String getWhereClause()
    {
      String   whereClause = null;

      if (!forenames.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.Forenames like '%" + StringManager.SQLStringFormat(forenames.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.Forenames like '%" + StringManager.SQLStringFormat(forenames.getText()) + "%'";
           }
      }

      if (!surname.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.Surname like '%" + StringManager.SQLStringFormat(surname.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.Surname like '%" + StringManager.SQLStringFormat(surname.getText()) + "%'";
           }
      }

      if (!companyOrganisationName.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.CompanyOrganisationName like '%" + StringManager.SQLStringFormat(companyOrganisationName.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.CompanyOrganisationName like '%" + StringManager.SQLStringFormat(companyOrganisationName.getText()) + "%'";
           }
      }

      // Index 0 is the blank entry and -1 means nothing is selected, so only a real type adds a
      // filter; its ID comes from the name lookup.
      if (contactType.getSelectedIndex() > 0)
      {
             if (whereClause == null)
           {
             whereClause = " where\t tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());

           } else
           {
             whereClause += " and    tblContact.ContactTypeID = " + getContactTypeID((String)contactType.getSelectedItem());
           }
      }

      // Matches if the text appears in any of six columns of either the business or the home
      // address. The whole OR group is wrapped in parentheses so it acts as a single term in the
      // "and" chain.
      if (!address.getText().equals(""))
      {
             // Formatted once and reused in all twelve LIKE patterns.
             String addressText = StringManager.SQLStringFormat(address.getText());
             if (whereClause == null)
             {
             whereClause = " where (tblContact.BusinessAddressID in (select ID from tblAddress where Line1 like '%" + addressText + "%'" +
                         " or Line2 like '%" + addressText + "%'" +
                         " or Line3 like '%" + addressText + "%'" +
                         " or Town like '%" + addressText + "%'" +
                         " or County like '%" + addressText + "%'" +
                         " or Country like '%" + addressText + "%')" +
                         " or     tblContact.HomeAddressID in (select ID from tblAddress where Line1 like '%" + addressText + "%'" +
                         " or Line2 like '%" + addressText + "%'" +
                         " or Line3 like '%" + addressText + "%'" +
                         " or Town like '%" + addressText + "%'" +
                         " or County like '%" + addressText + "%'" +
                         " or Country like '%" + addressText + "%'))";

           } else
           {
             whereClause += " and (tblContact.BusinessAddressID in (select ID from tblAddress where Line1 like '%" + addressText + "%'" +
                         " or Line2 like '%" + addressText + "%'" +
                         " or Line3 like '%" + addressText + "%'" +
                         " or Town like '%" + addressText + "%'" +
                         " or County like '%" + addressText + "%'" +
                         " or Country like '%" + addressText + "%')" +
                         " or     tblContact.HomeAddressID in (select ID from tblAddress where Line1 like '%" + addressText + "%'" +
                         " or Line2 like '%" + addressText + "%'" +
                         " or Line3 like '%" + addressText + "%'" +
                         " or Town like '%" + addressText + "%'" +
                         " or County like '%" + addressText + "%'" +
                         " or Country like '%" + addressText + "%'))";
           }
      }

      // Same pattern as the address filter, but only on the Postcode column of the business or
      // home address, again inside parentheses.
      if (!postcode.getText().equals(""))
      {
             String postcodeText = StringManager.SQLStringFormat(postcode.getText());
             if (whereClause == null)
           {
             whereClause = " where (tblContact.BusinessAddressID in (select ID from tblAddress where Postcode like '%" + postcodeText + "%')" +
                         " or     tblContact.HomeAddressID in (select ID from tblAddress where Postcode like '%" + postcodeText + "%'))";

           } else
           {
             whereClause += " and (tblContact.BusinessAddressID in (select ID from tblAddress where Postcode like '%" + postcodeText + "%')" +
                         " or   tblContact.HomeAddressID in (select ID from tblAddress where Postcode like '%" + postcodeText + "%'))";
           }
      }

      // Matches any of three phone columns, grouped in parentheses for the same reason as the
      // address filter.
      if (!phoneNumber.getText().equals(""))
      {
             String phoneText = StringManager.SQLStringFormat(phoneNumber.getText());
             if (whereClause == null)
           {
             whereClause = " where (tblContact.BusinessPhoneNumber like '%" + phoneText + "%'" +
                         " or     tblContact.BusinessPhoneNumber2 like '%" + phoneText + "%'" +
                         " or     tblContact.HomePhoneNumber like '%" + phoneText + "%')";

           } else
           {
             whereClause += " and (tblContact.BusinessPhoneNumber like '%" + phoneText + "%'" +
                         " or   tblContact.BusinessPhoneNumber2 like '%" + phoneText + "%'" +
                         " or   tblContact.HomePhoneNumber like '%" + phoneText + "%')";
           }
      }

      // Fax searches only the business fax column, so it needs no parenthesised group.
      if (!faxNumber.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.BusinessFaxNumber like '%" + StringManager.SQLStringFormat(faxNumber.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.BusinessFaxNumber like '%" + StringManager.SQLStringFormat(faxNumber.getText()) + "%'";
           }
      }

      if (!mobileNumber.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.MobileNumber like '%" + StringManager.SQLStringFormat(mobileNumber.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.MobileNumber like '%" + StringManager.SQLStringFormat(mobileNumber.getText()) + "%'";
           }
      }

      // Matches any of the three email columns, grouped in parentheses.
      if (!emailAddress.getText().equals(""))
      {
             String emailText = StringManager.SQLStringFormat(emailAddress.getText());
             if (whereClause == null)
           {
             whereClause = " where (tblContact.BusinessEmailAddress like '%" + emailText + "%'" +
                         " or     tblContact.BusinessEmailAddress2 like '%" + emailText + "%'" +
                         " or     tblContact.HomeEmailAddress like '%" + emailText + "%')";

           } else
           {
             whereClause += " and (tblContact.BusinessEmailAddress like '%" + emailText + "%'" +
                         " or   tblContact.BusinessEmailAddress2 like '%" + emailText + "%'" +
                         " or   tblContact.HomeEmailAddress like '%" + emailText + "%')";
           }
      }

      if (!keywords.getText().equals(""))
      {
             if (whereClause == null)
           {
             whereClause = " where\t tblContact.ContactKeywords like '%" + StringManager.SQLStringFormat(keywords.getText()) + "%'";

           } else
           {
             whereClause += " and    tblContact.ContactKeywords like '%" + StringManager.SQLStringFormat(keywords.getText()) + "%'";
           }
      }

      if (!jobTitle.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.JobTitle like '%" + StringManager.SQLStringFormat(jobTitle.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.JobTitle like '%" + StringManager.SQLStringFormat(jobTitle.getText()) + "%'";
           }
      }

      if (!department.getText().equals(""))
      {
             if (whereClause == null)
             {
             whereClause = " where tblContact.Department like '%" + StringManager.SQLStringFormat(department.getText()) + "%'";

           } else
           {
             whereClause += " and tblContact.Department like '%" + StringManager.SQLStringFormat(department.getText()) + "%'";
           }
      }

      // The nested panel receives the clause built so far, which may still be null, and its return
      // value is what this method returns, so business-activity conditions always come after every
      // field above.
      whereClause = businessActivities.getWhereClause(whereClause);

      return whereClause;

    } // getWhereClause

} // ContactSearch
