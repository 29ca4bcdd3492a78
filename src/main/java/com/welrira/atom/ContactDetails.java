/*
 * Shows a window for adding or viewing one contact and saves it through the shared database
 * connection. The window wraps a Contact panel and adds buttons to save, close, copy the contact
 * and create a task. Each save commits or rolls back the database, then reports the saved contact
 * to the parent object by calling its public contactSaved or contactAdded method through
 * reflection, with display strings built from the panel's values. The same class also writes
 * database records for an email or letter sent to a contact, and for a task entered in a
 * TaskDetails window. add or find must run before the window is shown, because each one sets the
 * mode and ids and then builds the dialog.
 */
package com.welrira.atom;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.FileManager;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Builds on the Contact panel, which holds the form fields, loads and saves the contact row and
 * does the cloning; this class adds the window, the transaction handling and the callbacks to the
 * parent.
 */
public class ContactDetails
{
    /**
     * Receives callbacks by reflection, so its class must declare public contactSaved,
     * contactAdded and dialogClosed methods with the exact parameter types used below; a missing
     * method shows up only at run time.
     */
    private Object parent;

    /**
     * Set by add and by copy; a successful save then reports the contact through contactAdded.
     */
    private static final byte mode_ADD = 0;
    /**
     * Set by find; a successful save then reports the contact through contactSaved, which also
     * passes rowID.
     */
    private static final byte mode_VIEW = 1;

    /**
     * Created once per ContactDetails and reused by each add or find, each of which rebuilds the
     * layout and position through createDialog.
     */
    private JFrame dialog = new JFrame("Contact Details");

    private JButton okay = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");
    private JButton copy = new JButton("Copy");
    /**
     * Disabled by createDialog and enabled only by find, so a task can only be created for a
     * contact that already has an id.
     */
    private JButton addTask = new JButton("Task");

    /**
     * Together with copyHome, passed to cloneContact as the two flags that decide which parts of
     * the contact the copy keeps; business is ticked by default.
     */
    private JCheckBox copyBusiness = new JCheckBox(" Business", true);
    private JCheckBox copyHome = new JCheckBox(" Home", false);

    /**
     * The form panel that every method here reads from or saves through; it receives this object
     * and the window when it is built.
     */
    private Contact contactDetails;

    /**
     * Id of the contact shown; 0 means nothing has been saved yet. save replaces it with the id
     * returned by the panel, and add and copy reset it to 0.
     */
    private long contactID = 0;

    /**
     * Passed back as the first argument of the parent's contactSaved, as the parent's own row
     * value; add resets it to 0.
     */
    private int rowID = 0;

    private byte mode;

    /**
     * The task window opened from this contact, or null; addTask closes any earlier one, and
     * dialogClosed(Byte, Integer) clears it.
     */
    private TaskDetails taskDetails;

    /**
     * Builds the Contact panel and runs its one-time init; the window is neither laid out nor
     * shown until add or find is called.
     */
    public ContactDetails(Object parent)
    {
        this.parent = parent;

        contactDetails = new Contact(this, dialog);

        init();
    }

    public void add()
    {
        // Both ids go back to 0 so that a later save inserts a new contact rather than updating
        // the one shown before.
        rowID = 0;

        contactID = 0;

        mode = mode_ADD;

        // createDialog runs before clear so the cleared form is what appears in the newly packed
        // window.
        createDialog();

        contactDetails.clear();

        dialog.setVisible(true);
    }

    /**
     * Loads an existing contact and shows it; any exception from the panel's find reaches the
     * caller before the window appears.
     */
    public void find(int rowID, long contactID)
        throws Exception
    {
        this.rowID = rowID;
        this.contactID = contactID;

        mode = mode_VIEW;

        createDialog();

        // Uses the id just stored above, so the fields are filled for the contact the parent asked
        // for.
        contactDetails.find(this.contactID);

        // Must come after createDialog, which disables the Task button on every call.
        addTask.setEnabled(true);

        dialog.setVisible(true);
    }

    private void createDialog()
    {
        // Lays out the window, attaches its listeners and centres it over Params.frame; add and
        // find call it on every display.
        dialog.setIconImage(Images.iconImage);
        // Closing asks about unsaved changes in windowClosing, which disposes the window itself.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

         dialog.addWindowListener
        (
            new WindowAdapter()
            {
                 public void windowOpened(WindowEvent e)
                 {
                      contactDetails.requestFocus();
                 }

                 // The close box and the Cancel button both end up here. With unsaved changes the
                 // user is asked to save: Yes runs okayAction, which disposes the window only when
                 // the save succeeds and otherwise leaves it open after the error message; No or
                 // no changes disposes without saving.
                 public void windowClosing(WindowEvent e)
                 {
                     if (modified())
                     {
                        int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made",  "Save Changes", JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE);

                        if (option == JOptionPane.YES_OPTION)
                        {
                            okayAction();
                            return;
                        }
                     }

                     dialog.dispose();
                 }

                 // Runs after dispose, whichever path closed the window, so the parent learns of
                 // every close through its dialogClosed method.
                 public void windowClosed(WindowEvent e)
                 {
                     dialogClosed();
                 }
            }
        );

        okay.setMnemonic('O');
        okay.setPreferredSize(new Dimension(80,25));
        okay.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    okayAction();
                }
            }
        );

        cancel.setMnemonic('C');
        cancel.setPreferredSize(new Dimension(80,25));
        cancel.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Sends a closing event instead of disposing directly, so Cancel goes through
                    // the same unsaved-changes prompt as the window's close box.
                    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                }
            }
        );

        copy.setMnemonic('Y');
        copy.setPreferredSize(new Dimension(80,25));
        copy.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    copy();
                }
            }
        );

        addTask.setMnemonic('T');
        addTask.setPreferredSize(new Dimension(80,25));
        addTask.setEnabled(false);
        addTask.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    addTask();
                }
            }
        );

        ////////////////////////////////////////////////////////////////////////

        JPanel okayPanel = new JPanel();
        // Each button or check box sits in its own zero-gap FlowLayout panel so it keeps its 80 by
        // 25 preferred size inside the vertical boxes.
        okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        okayPanel.add(okay);

        JPanel cancelPanel = new JPanel();
        cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        cancelPanel.add(cancel);

        JPanel copyBusinessPanel = new JPanel();
        copyBusinessPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        copyBusinessPanel.add(copyBusiness);

        JPanel copyHomePanel = new JPanel();
        copyHomePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        copyHomePanel.add(copyHome);

        JPanel copyPanel = new JPanel();
        copyPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        copyPanel.add(copy);

        JPanel addTaskPanel = new JPanel();
        addTaskPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        addTaskPanel.add(addTask);

        ////////////////////////////////////////////////////////////////////////

        Box copyBox = Box.createVerticalBox();
        // Groups the two copy options above the Copy button under the Copy Contact title.
        copyBox.add(copyBusinessPanel);
        copyBox.add(copyHomePanel);
        copyBox.add(copyPanel);
        copyBox.setBorder(new TitledBorder("Copy Contact"));

        ////////////////////////////////////////////////////////////////////////

        Box buttonBox = Box.createVerticalBox();
        // The struts set fixed gaps of 2, 15 and 20 pixels between the button groups.
        buttonBox.add(okayPanel);
        buttonBox.add(Box.createVerticalStrut(2));
        buttonBox.add(cancelPanel);
        buttonBox.add(Box.createVerticalStrut(15));
        buttonBox.add(copyBox);
        buttonBox.add(Box.createVerticalStrut(20));
        buttonBox.add(addTaskPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        // Placing the box at NORTH keeps the buttons at the top of the column instead of
        // stretching them over the window's height.
        buttonPanel.add(buttonBox,BorderLayout.NORTH);

        ////////////////////////////////////////////////////////////////////////

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5,5));
        controlPanel.add(buttonPanel,BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5,5,5,5));

        ////////////////////////////////////////////////////////////////////////

        dialog.getContentPane().add(contactDetails,BorderLayout.CENTER);
        // The form takes the centre and the button column is fixed on the right.
        dialog.getContentPane().add(controlPanel,BorderLayout.EAST);

        // Packing first gives the window its real size, which the centring below needs.
        dialog.pack();

        ////////////////////////////////////////////////////////////////////////
        // Position the dialog in the middle of the main frame.
        ////////////////////////////////////////////////////////////////////////

        Point point = Params.frame.getLocation();
        // Needs Params.frame to be set, since its location and size are read here.
        int frameHeight = Params.frame.getHeight();
        int frameWidth = Params.frame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();

        // Half the size difference is the offset from the frame's corner. For example a frame at
        // (100, 50) sized 800 by 600 and a window of 400 by 300 give offsets (200, 150), so the
        // window is placed at (300, 200).
        int translateX = (frameWidth / 2) - (dialogWidth / 2);
        int translateY = (frameHeight / 2) - (dialogHeight / 2);

        point.translate(translateX, translateY);

        dialog.setLocation(point);
    }

    private void init()
    {
        contactDetails.init();
    }

    /**
     * True when the Contact panel reports changed fields; windowClosing uses it to decide whether
     * to ask about saving.
     */
    private boolean modified()
    {
        boolean modifiedFlag = false;

        if (contactDetails.modified())
            modifiedFlag = true;

        return modifiedFlag;
    }

    /**
     * Saves, reports to the parent according to mode, and closes the window; on any failure the
     * error text is shown and the window stays open with the user's edits.
     */
    private void okayAction()
    {
        try
        {
            // Runs first so that contactID holds the id just saved before either callback passes
            // it to the parent.
            save();

            if (mode == mode_VIEW)
                contactSaved();

            if (mode == mode_ADD)
                contactAdded();

            dialog.dispose();
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Saves the contact shown, reports it to the parent, then turns the form into an unsaved copy.
     * For example, in view mode with only Business ticked, the saved contact goes out through
     * contactSaved, cloneContact receives (true, false), and the next Ok inserts a new contact and
     * reports it through contactAdded.
     */
    private void copy()
    {
        copy.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            save();

            if (mode == mode_VIEW)
                contactSaved();

            if (mode == mode_ADD)
                contactAdded();

            contactDetails.cloneContact(copyBusiness.isSelected(), copyHome.isSelected());

            // The copy has no database row yet, so the id and mode switch to add, and the Task
            // button is disabled until the window is opened again with find.
            contactID = 0;

            mode = mode_ADD;

            addTask.setEnabled(false);
        }
        catch(Exception ex)
        {
            // The cursor is reset on both paths; the error path resets it before the message box
            // is shown.
            copy.setCursor(Cursor.getDefaultCursor());

            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        copy.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Saves the panel's contents and commits, taking the id the panel returns as contactID. Any
     * failure rolls back first; an SQL error is rethrown as a plain Exception whose message adds
     * the SQL state and vendor error code, and other exceptions are rethrown as they are.
     */
    private void save()
        throws Exception
    {
        try
        {
            contactID = contactDetails.save();

            Params.db.commit();
        }
        catch(SQLException ex)
        {
            // A failing rollback is ignored so the caller still receives the error that caused it.
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw ex;
        }
    }

    /**
     * Opens a fresh task window for this contact, closing any earlier one first so only one is
     * tracked in taskDetails.
     */
    private void addTask()
    {
        if (taskDetails != null)
            taskDetails.close();

        // Passes this object as the task window's parent; saveDetails and dialogClosed(Byte,
        // Integer) below are public with Byte and Integer parameters.
        taskDetails = new TaskDetails(this, (byte)1, 0, dialog);

        taskDetails.addDetails();

        // Gives the task window this contact's id and name; the Task button is enabled only after
        // find, so contactID is the loaded contact's id here.
        taskDetails.showContact(new Long(contactID), contactDetails.getName());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Callback to parent object to inform that the contact details have been saved and
    // contact details should be refreshed.
    ////////////////////////////////////////////////////////////////////////////

    public void contactSaved()
        throws Exception
    {
        // Builds display strings from the form and passes them to the parent's public
        // contactSaved(Integer, Long, and eight Strings). Both addresses go through
        // Params.formatAddress; the business and home details each become up to three labelled
        // lines joined by newlines, and an empty value leaves out its line.
        String contactName = contactDetails.getName();
        String companyOrganisationName = contactDetails.getCompanyOrganisationName();
        String jobTitle = contactDetails.getJobTitle();
        String businessAddress = Params.formatAddress(contactDetails.getBusinessAddress().getLine1(), contactDetails.getBusinessAddress().getLine2(), contactDetails.getBusinessAddress().getLine3(), contactDetails.getBusinessAddress().getTown(), contactDetails.getBusinessAddress().getCounty(), contactDetails.getBusinessAddress().getPostcode(), contactDetails.getBusinessAddress().getCountry());

        String businessPhoneNumber1 = contactDetails.getBusinessPhoneNumber();
        String businessPhoneNumber2 = contactDetails.getBusinessPhoneNumber2();
        String businessFaxNumber = contactDetails.getBusinessFaxNumber();
        String businessEmailAddress1 = contactDetails.getBusinessEmailAddress();
        String businessEmailAddress2 = contactDetails.getBusinessEmailAddress2();

        String homeAddress = Params.formatAddress(contactDetails.getHomeAddress().getLine1(), contactDetails.getHomeAddress().getLine2(), contactDetails.getHomeAddress().getLine3(), contactDetails.getHomeAddress().getTown(), contactDetails.getHomeAddress().getCounty(), contactDetails.getHomeAddress().getPostcode(), contactDetails.getHomeAddress().getCountry());

        String homePhoneNumber = contactDetails.getHomePhoneNumber();
        String mobileNumber = contactDetails.getMobileNumber();
        String homeEmailAddress = contactDetails.getHomeEmailAddress();

        String businessPhoneNumber = "";

        // Joins the two business numbers: "111" and "222" give "111 / 222", only the second gives
        // "222", and neither gives an empty string, which leaves out the Phone line.
        if ((businessPhoneNumber1 != null) && (!businessPhoneNumber1.equals("")))
        {
            businessPhoneNumber += businessPhoneNumber1;

            if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
                businessPhoneNumber += " / " + businessPhoneNumber2;
        }
        else
        {
            if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
                businessPhoneNumber += businessPhoneNumber2;
        }

        String businessEmailAddress = "";

        // Joins the two business email addresses the same way as the phone numbers, with " / "
        // only when both are present.
        if ((businessEmailAddress1 != null) && (!businessEmailAddress1.equals("")))
        {
            businessEmailAddress += businessEmailAddress1;

            if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
                businessEmailAddress += " / " + businessEmailAddress2;
        }
        else
        {
            if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
                businessEmailAddress += businessEmailAddress2;
        }

        // For example, a phone and an email but no fax give "Phone: ..." then a newline and
        // "Email:   ..."; each line is preceded by a newline only when something has already been
        // added.
        String businessContactDetails = "";

        if ((businessPhoneNumber != null) &&(!businessPhoneNumber.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Phone: " + businessPhoneNumber;
        }

        if ((businessFaxNumber != null) && (!businessFaxNumber.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Fax:     " + businessFaxNumber;
        }

        if ((businessEmailAddress != null) && (!businessEmailAddress.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Email:   " + businessEmailAddress;
        }

        // Built like the business block, with home phone, mobile and home email lines in that
        // order.
        String homeContactDetails = "";

        if ((homePhoneNumber != null) &&(!homePhoneNumber.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Phone: " + homePhoneNumber;
        }

        if ((mobileNumber != null) && (!mobileNumber.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Mobile: " + mobileNumber;
        }

        if ((homeEmailAddress != null) && (!homeEmailAddress.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Email:   " + homeEmailAddress;
        }

        try
        {
            // getMethod finds only public methods whose parameter types match these ten classes
            // exactly, so the parent must declare Integer and Long rather than int and long.
            Class[] parameterTypes = {Integer.class, Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
            Object[] arguments = {new Integer(rowID), new Long(contactID), contactDetails.getContactType(), contactName, companyOrganisationName, jobTitle, businessAddress, businessContactDetails, homeAddress, homeContactDetails};

            // Looked up on the parent's runtime class each time, so any parent class works that
            // declares the method.
            Method contactSavedMethod = parent.getClass().getMethod("contactSaved", parameterTypes);
            contactSavedMethod.invoke(parent, arguments);
        }
        catch (NoSuchMethodException e)
        {
            throw new Exception("No contactSaved method found");
        }
        catch (IllegalAccessException e)
        {
            throw new Exception("The contactSaved method could not be accessed");
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the parent's own exception, so okayAction or copy shows the parent's
            // message rather than the reflection wrapper's.
            throw (Exception)e.getCause();
        }
    }

    /**
     * Builds the same display strings as contactSaved, but calls the parent's public
     * contactAdded(Long and eight Strings), which has no row argument, so the parent treats the
     * contact as a new entry.
     */
    public void contactAdded()
        throws Exception
    {
        String contactName = contactDetails.getName();
        String companyOrganisationName = contactDetails.getCompanyOrganisationName();
        String jobTitle = contactDetails.getJobTitle();
        String businessAddress = Params.formatAddress(contactDetails.getBusinessAddress().getLine1(), contactDetails.getBusinessAddress().getLine2(), contactDetails.getBusinessAddress().getLine3(), contactDetails.getBusinessAddress().getTown(), contactDetails.getBusinessAddress().getCounty(), contactDetails.getBusinessAddress().getPostcode(), contactDetails.getBusinessAddress().getCountry());

        String businessPhoneNumber1 = contactDetails.getBusinessPhoneNumber();
        String businessPhoneNumber2 = contactDetails.getBusinessPhoneNumber2();
        String businessFaxNumber = contactDetails.getBusinessFaxNumber();
        String businessEmailAddress1 = contactDetails.getBusinessEmailAddress();
        String businessEmailAddress2 = contactDetails.getBusinessEmailAddress2();

        String homeAddress = Params.formatAddress(contactDetails.getHomeAddress().getLine1(), contactDetails.getHomeAddress().getLine2(), contactDetails.getHomeAddress().getLine3(), contactDetails.getHomeAddress().getTown(), contactDetails.getHomeAddress().getCounty(), contactDetails.getHomeAddress().getPostcode(), contactDetails.getHomeAddress().getCountry());

        String homePhoneNumber = contactDetails.getHomePhoneNumber();
        String mobileNumber = contactDetails.getMobileNumber();
        String homeEmailAddress = contactDetails.getHomeEmailAddress();

        String businessPhoneNumber = "";

        // Same joining as in contactSaved: both numbers give "first / second", one gives that
        // number alone.
        if ((businessPhoneNumber1 != null) && (!businessPhoneNumber1.equals("")))
        {
            businessPhoneNumber += businessPhoneNumber1;

            if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
                businessPhoneNumber += " / " + businessPhoneNumber2;
        }
        else
        {
            if ((businessPhoneNumber2 != null) && (!businessPhoneNumber2.equals("")))
                businessPhoneNumber += businessPhoneNumber2;
        }

        String businessEmailAddress = "";

        if ((businessEmailAddress1 != null) && (!businessEmailAddress1.equals("")))
        {
            businessEmailAddress += businessEmailAddress1;

            if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
                businessEmailAddress += " / " + businessEmailAddress2;
        }
        else
        {
            if ((businessEmailAddress2 != null) && (!businessEmailAddress2.equals("")))
                businessEmailAddress += businessEmailAddress2;
        }

        // Same line layout as in contactSaved, so the parent sees matching text from both
        // callbacks.
        String businessContactDetails = "";

        if ((businessPhoneNumber != null) &&(!businessPhoneNumber.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Phone: " + businessPhoneNumber;
        }

        if ((businessFaxNumber != null) && (!businessFaxNumber.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Fax:     " + businessFaxNumber;
        }

        if ((businessEmailAddress != null) && (!businessEmailAddress.equals("")))
        {
            if (!businessContactDetails.equals(""))
                businessContactDetails += "\n";

            businessContactDetails += "Email:   " + businessEmailAddress;
        }

        String homeContactDetails = "";

        if ((homePhoneNumber != null) &&(!homePhoneNumber.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Phone: " + homePhoneNumber;
        }

        if ((mobileNumber != null) && (!mobileNumber.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Mobile: " + mobileNumber;
        }

        if ((homeEmailAddress != null) && (!homeEmailAddress.equals("")))
        {
            if (!homeContactDetails.equals(""))
                homeContactDetails += "\n";

            homeContactDetails += "Email:   " + homeEmailAddress;
        }

        try
        {
            // Nine parameter types, the same as contactSaved without the leading Integer row.
            Class[] parameterTypes = {Long.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
            Object[] arguments = {new Long(contactID), contactDetails.getContactType(), contactName, companyOrganisationName, jobTitle, businessAddress, businessContactDetails, homeAddress, homeContactDetails};

            Method contactAddedMethod = parent.getClass().getMethod("contactAdded", parameterTypes);
            contactAddedMethod.invoke(parent, arguments);
        }
        catch (NoSuchMethodException e)
        {
            throw new Exception("No contactAdded method found");
        }
        catch (IllegalAccessException e)
        {
            throw new Exception("The contactAdded method could not be accessed");
        }
        catch (InvocationTargetException e)
        {
            // As in contactSaved, the parent's exception reaches the caller unwrapped.
            throw (Exception)e.getCause();
        }
    }

    /**
     * Tells the parent the window is gone by calling its public no-argument dialogClosed; it runs
     * from windowClosed, so reflection failures are printed rather than thrown.
     */
    private void dialogClosed()
    {
        try
        {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            // A null parameter-types array is treated by getMethod as an empty one, so this finds
            // the no-argument method.
            Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", parameterTypes);
            dialogClosedMethod.invoke(parent, arguments);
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

////////////////////////////////////////////////////////////////////////////
//
// Method to save details about an email sent to a Contact in the database.
//
////////////////////////////////////////////////////////////////////////////

    public void contactEmailSent(Long contactID, String emailToList, String emailCCList, String emailBCCList, String emailFromList, String emailSubject, String emailMessage, Vector<File> emailAttachments, Integer importanceType, String standardLetterName)
        throws Exception
    {
        // Records an email sent to a contact in three steps under one commit: a tblEmail row, one
        // tblEmailAttachment row per attached file, and a tblContactHistory row that links to the
        // email; then the form's history is refreshed. Any failure rolls back and is rethrown,
        // with SQL errors carrying the state and code.
        String SQLStatement = null;

        // Each non-null text becomes a quoted SQL literal; a null one stays null and is
        // concatenated as the text null, which the insert then reads as SQL NULL.
        if (emailFromList != null)
            emailFromList = "'" + StringManager.SQLStringFormat(emailFromList) + "'";

        if (emailToList != null)
            emailToList = "'" + StringManager.SQLStringFormat(emailToList) + "'";

        if (emailCCList != null)
            emailCCList = "'" + StringManager.SQLStringFormat(emailCCList) + "'";

        if (emailBCCList != null)
            emailBCCList = "'" + StringManager.SQLStringFormat(emailBCCList) + "'";

        // The history notes take the subject as it is, not as an SQL literal.
        String subject = emailSubject;

        if (emailSubject != null)
            emailSubject = "'" + StringManager.SQLStringFormat(emailSubject) + "'";

        if (emailMessage != null)
            emailMessage = "'" + StringManager.SQLStringFormat(emailMessage) + "'";

        ////////////////////////////////////////////////////////////////////////
        // emailImportance.
        ////////////////////////////////////////////////////////////////////////

        int emailImportance = importanceType;

        ////////////////////////////////////////////////////////////////////////
        // emailAttachments.
        ////////////////////////////////////////////////////////////////////////

        String attachments = "'F'";

        // The flag is 'T' only when at least one file is attached; a null or empty vector gives
        // 'F'.
        if (emailAttachments != null && !emailAttachments.isEmpty())
            attachments = "'T'";

        ////////////////////////////////////////////////////////////////////////
        // Get date and time the email was sent.
        ////////////////////////////////////////////////////////////////////////

        LightDateTimeField emailSentDate = new LightDateTimeField();
        // Only the current time is set; the same value is written to the email row and to the
        // history row.
        emailSentDate.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        emailSentDate.setDateTime(Params.getCurrentTime());

        try
        {
            ////////////////////////////////////////////////////////////////////////
            // Get unique id for new tblEmail record.
            ////////////////////////////////////////////////////////////////////////

            long emailID = IDGenerator.getID("tblEmail", "ID");

            // The id comes from IDGenerator for table tblEmail, column ID, and is reused below as
            // the attachment directory name and as the history row's EmailID.
            SQLStatement = " insert into tblEmail"
                           +
                           "\t(ID,"
                           +
                           "\t FromList,"
                           +
                           "\t ToList,"
                           +
                           "\t CCList,"
                           +
                           "\t BCCList,"
                           +
                           "\t Subject,"
                           +
                           "\t SentReceivedDate,"
                           +
                           "\t MessageContentType,"
                           +
                           "\t Attachments,"
                           +
                           "\t Importance,"
                           +
                           "\t MessageText) values ("
                           +
                           emailID
                           +
                           ","
                           +
                           emailFromList
                           +
                           ","
                           +
                           emailToList
                           +
                           ","
                           +
                           emailCCList
                           +
                           ","
                           +
                           emailBCCList
                           +
                           ","
                           +
                           emailSubject
                           +
                           ","
                           +
                           emailSentDate.getDBDateTime()
                           +
                           ","
                           +
                           "'text/html'"
                           +
                           ","
                           +
                           attachments
                           +
                           ","
                           +
                           emailImportance
                           +
                           ","
                           +
                           emailMessage
                           +
                           ")";

            Params.db_statement.executeUpdate(SQLStatement);

            // Attachments are handled only after the email row is inserted, since each attachment
            // row refers to its id.
            if ((emailAttachments != null) && (!emailAttachments.isEmpty()))
            {
                // Create directory named after the unique id of the tblEmail record.

                File directory = new File(Params.attachmentDirectory, "" + emailID);

                // Every attachment of one email goes into a directory under
                // Params.attachmentDirectory named by the email id, for example 42 for email 42.
                FileManager.createDirectory(directory);

                // Copy attachment files to directory.

                for (int i = 0; i < emailAttachments.size(); i++)
                {
                    File emailAttachment = emailAttachments.elementAt(i);
                    File attachmentFile = new File(directory, emailAttachment.getName());

                    // The copy is started and the loop goes on to insert the attachment row
                    // without waiting for the copy to finish.
                    new CopyFileThread(emailAttachment, attachmentFile).start();

                    // Attachment ids count from 1 in list order, so three files get 1, 2 and 3
                    // under the same email id.
                    int attachmentID = i + 1;

                    // The stored filename is the destination path inside the email's directory,
                    // not the path the file was copied from.
                    SQLStatement = " insert into tblEmailAttachment"
                                   +
                                   "\t(EmailID,"
                                   +
                                   "\t AttachmentID,"
                                   +
                                   "\t Filename) values ("
                                   +
                                   emailID
                                   +
                                   ","
                                   +
                                   attachmentID
                                   +
                                   ","
                                   +
                                   "'"
                                   +
                                   StringManager.SQLStringFormat(StringManager.slashStringFormat(attachmentFile.getPath()))
                                   +
                                   "')";

                    Params.db_statement.executeUpdate(SQLStatement);
                }
            }

            // Record the fact that an email has been sent to the Contact in the tblContactHistory table.

            int ID = getContactHistoryID(contactID);

            // The id is the contact's highest history id plus one, read before the insert.
            String notes = "";

            // With a standard letter name the notes read as that name followed by " email sent to
            // the contact", then a newline and the subject; otherwise they start with "Email sent
            // to the contact".
            if (standardLetterName != null && !standardLetterName.equals(""))
                notes = standardLetterName + " email sent to the contact\nSubject: " + subject;
            else
                notes = "Email sent to the contact\nSubject: " + subject;

            // Quoted only after the notes are built, so the subject is escaped once, as part of
            // the whole note.
            notes = "'" + StringManager.SQLStringFormat(notes) + "'";

            SQLStatement = " insert into tblContactHistory"
                           +
                           "\t(ContactID,"
                           +
                           "\t ID,"
                           +
                           "\t ContactDateTime,"
                           +
                           "\t ContactType,"
                           +
                           "\t MadeOrReceived,"
                           +
                           "\t UserID,"
                           +
                           "\t ContactNotes,"
                           +
                           "\t EmailID) values ("
                           +
                           contactID.longValue()
                           +
                           ","
                           +
                           ID
                           +
                           ","
                           +
                           emailSentDate.getDBDateTime()
                           +
                           ","
                           +
                           1 // Contact type -> Email.
                           +
                           ","
                           +
                           1 // Made/Received -> Made (to contact).
                           +
                           ","
                           +
                           "'" + Params.userID + "'"
                           +
                           ","
                           +
                           notes
                           +
                           ","
                           +
                           emailID
                           +
                           ")";

            // Inserted last so that it can link to the email row through EmailID.
            Params.db_statement.executeUpdate(SQLStatement);

            // One commit covers the email, every attachment row and the history row, so either all
            // of them are saved or the rollback below undoes them all.
            Params.db.commit();

            // The history is refreshed only after the commit, so it lists the new entry.
            contactDetails.refreshContactHistory();
            dialog.requestFocus();
        }
        catch (SQLException ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw ex;
        }
    }

////////////////////////////////////////////////////////////////////////////
//
// Method to save details about a letter produced for a Contact in the database.
//
////////////////////////////////////////////////////////////////////////////

    public void contactLetterCreated(Long contactID, String standardLetterName, String letterText, File wordFile)
        throws Exception
    {
        // Records a letter produced for a contact: a tblLetter row holding the text and a
        // tblContactHistory row linked to it, both under one commit, then refreshes the form's
        // history; failures roll back and rethrow.
        String SQLStatement = null;

        // A null letter text stays null and is inserted as SQL NULL, as with the email fields.
        if (letterText != null)
            letterText = "'" + StringManager.SQLStringFormat(letterText) + "'";

        ////////////////////////////////////////////////////////////////////////
        // Get date and time when the letter was created.
        ////////////////////////////////////////////////////////////////////////

        LightDateTimeField contactDateTime = new LightDateTimeField();
        // The current time becomes the history row's contact date and time.
        contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
        contactDateTime.setDateTime(Params.getCurrentTime());

        String filename = null;

        // Without a document file the filename stays null, so the history row's Filename is NULL.
        if (wordFile != null)
            filename = "'" + StringManager.SQLStringFormat(wordFile.getPath()) + "'";

        try
        {
            ////////////////////////////////////////////////////////////////////////
            // Get unique id for new tblLetter record.
            ////////////////////////////////////////////////////////////////////////

            long letterID = IDGenerator.getID("tblLetter", "ID");

            // The id comes from IDGenerator for table tblLetter, column ID, and is written again
            // as the history row's LetterID.
            SQLStatement = " insert into tblLetter"
                           +
                           "\t(ID,"
                           +
                           "\t LetterText) values ("
                           +
                           letterID
                           +
                           ","
                           +
                           letterText
                           +
                           ")";

            // The letter row goes in first so the history row can refer to it.
            Params.db_statement.executeUpdate(SQLStatement);

            // Record the fact that a letter has been produced for the Contact in the tblContactHistory table.

            int ID = getContactHistoryID(contactID);

            String notes = "";

            // A standard letter name gives notes such as the name followed by " letter sent to the
            // contact"; without one a fixed note is used.
            if (standardLetterName != null && !standardLetterName.equals(""))
                notes = "'" + StringManager.SQLStringFormat(standardLetterName + " letter sent to the contact") + "'";
            else
                notes = "'Letter sent to the contact'";

            // Unlike the email record, this history row also stores the document's path in
            // Filename.
            SQLStatement = " insert into tblContactHistory"
                           +
                           "\t(ContactID,"
                           +
                           "\t ID,"
                           +
                           "\t ContactDateTime,"
                           +
                           "\t ContactType,"
                           +
                           "\t MadeOrReceived,"
                           +
                           "\t UserID,"
                           +
                           "\t ContactNotes,"
                           +
                           "\t LetterID,"
                           +
                           "\t Filename) values ("
                           +
                           contactID.longValue()
                           +
                           ","
                           +
                           ID
                           +
                           ","
                           +
                           contactDateTime.getDBDateTime()
                           +
                           ","
                           +
                           2 // Contact type -> Letter.
                           +
                           ","
                           +
                           1 // Made/Received -> Made (to contact).
                           +
                           ","
                           +
                           "'" + Params.userID + "'"
                           +
                           ","
                           +
                           notes
                           +
                           ","
                           +
                           letterID
                           +
                           ","
                           +
                           filename
                           +
                           ")";

            // Both inserts are committed together just below, so a failure in either leaves
            // neither.
            Params.db_statement.executeUpdate(SQLStatement);

            Params.db.commit();

            contactDetails.refreshContactHistory();
        }
        catch (SQLException ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            throw ex;
        }
    }

////////////////////////////////////////////////////////////////////////////
// Method to get the ID for a new contact history record for the contactID
// passed in as an argument.
////////////////////////////////////////////////////////////////////////////

    static int getContactHistoryID(long contactID)
        throws Exception
    {
        // Returns the next history id for one contact: the largest existing ID for that ContactID
        // plus one. For example existing ids 1, 2 and 5 give 6. With no history, max returns SQL
        // NULL, which getInt reads as 0, so the first id is 1. The caller must insert before
        // another caller reads the same maximum.
        int contactHistoryID = 0;

        // Get maximum id for all contact history records for this contact id.

        String SQLStatement = " select max(ID) from"
                              +
                              "\t tblContactHistory where"
                              +
                              "\t ContactID = " + contactID;

        try
        {
            // Runs on the shared Params.db_statement, inside the caller's open transaction.
            ResultSet resultSet = Params.db_statement.executeQuery(SQLStatement);

            // An aggregate query without GROUP BY returns one row, so this reads that row when it
            // is there.
            if (resultSet.next())
                contactHistoryID = resultSet.getInt(1);

            resultSet.close();
        }
        catch(SQLException ex)
        {
            // Only SQL errors are wrapped here; the caller decides whether to roll back.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // The id for the new contact history record is the maximum id plus one.

        contactHistoryID++;

        return contactHistoryID;
    }

    /**
     * Clears the tracked task window so that addTask does not close it again later.
     */
    public void dialogClosed(Byte taskModeParam, Integer rowParam)
    {
        taskDetails = null;
    }

    /**
     * Saves the task entered in the task window and commits; on success the Params.myTasks list,
     * when present, is refreshed and focus returns to the contact form, and on failure the work is
     * rolled back and the error shown.
     */
    public void saveDetails(Byte modeParam, Integer rowParam)
    {
        try
        {
            // The insert only runs here; the commit just after it makes it permanent, so a failure
            // in the insert rolls it back.
            saveTaskDetails();

            Params.db.commit();

            if (Params.myTasks != null)
                Params.myTasks.refresh(true);

            contactDetails.requestFocus();
        }
        catch (Exception ex)
        {
            try { Params.db.rollback(); } catch (SQLException ex1) {}

            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

////////////////////////////////////////////////////////////////////////////
//
// Method to save task details to the database.
//
////////////////////////////////////////////////////////////////////////////

    private void saveTaskDetails()
        throws Exception
    {
        // Reads every value from the open task window and inserts one tblTask row, leaving the
        // commit to saveDetails. Dates use the formats held in Params; the three booleans become
        // 'T' or 'F'; user id and notes are trimmed and quoted, and stay NULL when absent.
        LightDateField taskDate = new LightDateField();

        LightDateTimeField taskTime = new LightDateTimeField();

        LightDateTimeField reminderDateTime = new LightDateTimeField();

        taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        taskTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

        reminderDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);

        // Reads the task window's own contact id, the one addTask gave it.
        long contactID = taskDetails.getContactID();

        int taskType = taskDetails.getTaskType();

        taskDate.setDate(taskDetails.getTaskDate());

        taskTime.setDateTime(taskDetails.getTaskTime());

        int taskDuration = taskDetails.getTaskDuration();

        String userID = taskDetails.getUserID();

        String taskNotes = taskDetails.getTaskNotes();

        boolean rem = taskDetails.getReminder();

        int reminderValue = taskDetails.getReminderValue();

        boolean dismissed = taskDetails.getReminderDismissed();

        boolean taskClosed = taskDetails.getClosed();

        // Trimming before quoting means leading and trailing spaces never reach the database.
        if (userID != null)
            userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'";

        if (taskNotes != null)
            taskNotes = "'" + StringManager.SQLStringFormat(taskNotes.trim()) + "'";

        String closed = "'F'";

        if (taskClosed)
            closed = "'T'";

        String reminder = "'F'";

        if (rem)
            reminder = "'T'";

        String reminderDismissed = "'F'";

        if (dismissed)
            reminderDismissed = "'T'";

        // The reminder starts from the task time's text, so both share the same date and time
        // before the offset is applied.
        reminderDateTime.setDateTime(taskTime.getText());
        // Moves the returned date-time back reminderValue minutes: a task at 10:30 with a value of
        // 15 gives 10:15, and a value of 0 keeps 10:30.
        reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1);

        try
        {
            ////////////////////////////////////////////////////////////////////////
            // Get unique id for new tblTask record.
            ////////////////////////////////////////////////////////////////////////

            long ID = IDGenerator.getID("tblTask", "ID");

            // The id comes from IDGenerator for table tblTask, column ID; the row also stores
            // reminderValue itself besides the computed reminder time.
            String SQLStatement = " insert into tblTask"
                                  +
                                  "   (ID,"
                                  +
                                  "    ContactID,"
                                  +
                                  "    TaskType,"
                                  +
                                  "    TaskDate,"
                                  +
                                  "    TaskTime,"
                                  +
                                  "    TaskDuration,"
                                  +
                                  "    UserID,"
                                  +
                                  "    Reminder,"
                                  +
                                  "    ReminderValue,"
                                  +
                                  "    ReminderDateTime,"
                                  +
                                  "    ReminderDismissed,"
                                  +
                                  "    Closed,"
                                  +
                                  "    Notes) values ("
                                  +
                                  ID
                                  +
                                  ","
                                  +
                                  contactID
                                  +
                                  ","
                                  +
                                  taskType
                                  +
                                  ","
                                  +
                                  taskDate.getDBDate()
                                  +
                                  ","
                                  +
                                  taskTime.getDBDateTime()
                                  +
                                  ","
                                  +
                                  taskDuration
                                  +
                                  ","
                                  +
                                  userID
                                  +
                                  ","
                                  +
                                  reminder
                                  +
                                  ","
                                  +
                                  reminderValue
                                  +
                                  ","
                                  +
                                  reminderDateTime.getDBDateTime()
                                  +
                                  ","
                                  +
                                  reminderDismissed
                                  +
                                  ","
                                  +
                                  closed
                                  +
                                  ","
                                  +
                                  taskNotes
                                  +
                                  ")";

            Params.db_statement.executeUpdate(SQLStatement);
        }
        catch (SQLException ex)
        {
            // Adds the SQL state and vendor code to the message; saveDetails shows it after
            // rolling back.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }
}
