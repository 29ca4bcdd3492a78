/*
 * Builds one task dialog and fills it for either an existing task (viewDetails) or a new one
 * (addDetails); each of these first clears every field, then fills them, snapshots them through
 * setOriginals and shows the dialog centred on the frame. Ok validates the contact, the main task
 * and, only when ticked, the follow-up; then the owner is called by reflection and reads the
 * values back through the public getters. The user combos and the userIDs and userNames lists are
 * filled in the same order, so one selected index finds both the ID and the name. Unsaved-change
 * checks compare a text snapshot of the main task's fields with the one taken when the dialog
 * opened.
 */
package com.welrira.atom;

import com.welrira.textfields.DateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A non-modal dialog for viewing, creating or editing one task, with an optional follow-up task.
 * It writes nothing itself: Ok calls the owner's saveDetails(Byte, Integer), which reads the
 * getters and refreshes the owner's rows, and closes the dialog; a close without Ok calls the
 * owner's dialogClosed(Byte, Integer), both with the current mode and row. close(), used by owners
 * to replace the dialog, calls back nothing.
 */
class TaskDetails {
    /**
     * Indexed by tblTask.TaskType. Index 0 is the blank entry, which Ok does not accept.
     */
    public static final String taskTypes[] = { "", "Telephone call", "Meeting", "Email", "Letter", "Visit",
            "To do" };

    /**
     * How long before the task its reminder falls due. The names and the minutes run in parallel.
     */
    private static final String reminderNames[] = { "0 minutes", "5 minutes", "10 minutes", "15 minutes",
            "30 minutes", "1 hour", "2 hours", "3 hours", "4 hours", "8 hours", "0.5 days", "18 hours", "1 day",
            "2 days", "3 days", "4 days", "1 week", "2 weeks" };
    /**
     * getReminderValue and getNewReminderValue index this array with the combo's selected index,
     * so both arrays must keep the same length (18 each) and order; for example index 5 is "1
     * hour" and gives 60.
     */
    private static final int reminderMinutes[] = { 0, 5, 10, 15, 30, 60, 120, 180, 240, 480, 720, 1080, 1440,
            2880, 4320, 5760, 10080, 20160 };
    /**
     * 15 minutes, the reminder a new task starts with.
     */
    private static final int defaultReminder = 3;

    /**
     * Reached only through invokeOwner, so it must declare public saveDetails and dialogClosed
     * methods taking (Byte, Integer).
     */
    private Object owner;
    /**
     * Passed back unchanged to the owner on each callback; setMode can change it between opens.
     */
    private byte mode;
    /**
     * The owner's row for this task, handed back with mode; setRow can change it.
     */
    private int rowId;
    private JFrame frame;
    private MyEscapeDialog dialog;

    /**
     * 0 means no contact is chosen yet, and okayAction refuses to save in that case.
     */
    private long contactID;
    /**
     * The text shown in the contact area and returned by getContactDetails.
     */
    private String contactDetails = "";
    private TextArea contact = new TextArea(3, 30);
    private JButton getContact = new JButton("Browse");
    private JComboBox taskType = new JComboBox(taskTypes);
    private DateField taskDate = new DateField(8);
    private TextField taskTime = new TextField(5);
    private TextField taskDuration = new TextField(5);
    private JComboBox user = new JComboBox();
    private JCheckBox reminder = new JCheckBox(" Reminder", false);
    private JComboBox reminderValue = new JComboBox(reminderNames);
    private JCheckBox closed = new JCheckBox(" Closed", false);
    private TextArea taskNotes = new TextArea(5, 30);

    /**
     * Shown by viewDetails and hidden by addDetails.
     */
    private JPanel newTaskPanel;
    private JCheckBox newTask = new JCheckBox(" Create a follow-up task", false);
    private JComboBox newTaskType = new JComboBox(taskTypes);
    private DateField newTaskDate = new DateField(8);
    private TextField newTaskTime = new TextField(5);
    private TextField newTaskDuration = new TextField(5);
    private JComboBox newUser = new JComboBox();
    private JCheckBox newReminder = new JCheckBox(" Reminder", false);
    private JComboBox newReminderValue = new JComboBox(reminderNames);
    private TextArea newTaskNotes = new TextArea(3, 30);

    private JButton okay = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");

    /**
     * The task's reminder as shown by viewDetails. A dismissed reminder falls due again when the
     * task's date, time or reminder is changed.
     */
    private boolean reminderDismissed;
    /**
     * getState as it was when the dialog opened; modified compares against it.
     */
    private String originalState = "";
    /**
     * Date and time text joined by a space, as reminderChanged rebuilds it for the comparison.
     */
    private String originalTaskDateTime = "";
    private boolean originalReminder;
    private int originalReminderValue;

    /**
     * Parallel to the items of both user combos: index i of either combo names userNames[i], whose
     * ID is userIDs[i].
     */
    private Vector<String> userIDs = new Vector<String>();
    private Vector<String> userNames = new Vector<String>();

    /**
     * The dialog is built here but shown only by viewDetails or addDetails.
     */
    TaskDetails(Object owner, byte mode, int rowId, JFrame frame) {
        // frame must be set before createDialog, which builds the dialog on it.
        this.owner = owner;
        this.mode = mode;
        this.rowId = rowId;
        this.frame = frame;

        createDialog();
        init();
    }

    private void createDialog() {
        dialog = new MyEscapeDialog(frame, Params.licensedApplicationTitle + " - Task Details", false);
        // The close box then only runs cancelAction through the listener below, which can keep the
        // dialog open when the save prompt is cancelled.
        dialog.setDefaultCloseOperation(EscapeDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelAction();
            }
        });

        // The contact text is set only by viewDetails and showContact, never typed.
        contact.setEditable(false);
        contact.setLineWrap(true);
        contact.setWrapStyleWord(true);
        taskNotes.setLineWrap(true);
        taskNotes.setWrapStyleWord(true);
        newTaskNotes.setLineWrap(true);
        newTaskNotes.setWrapStyleWord(true);

        JComboBox combos[] = { taskType, user, reminderValue, newTaskType, newUser, newReminderValue };
        for (int i = 0; i < combos.length; i++) {
            combos[i].setEditable(false);
            combos[i].setBackground(Color.white);
            combos[i].setFont(combos[i].getFont().deriveFont(Font.PLAIN));
        }

        getContact.setMnemonic('R');
        getContact.setToolTipText("Select a contact");
        getContact.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the contact chooser with this dialog passed as its target.
                new ChooseContact(TaskDetails.this, frame);
            }
        });

        okay.setMnemonic('O');
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A validation failure throws, and its message is shown here with the dialog
                    // still open.
                    okayAction();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        cancel.setMnemonic('C');
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });

        JPanel contactPanel = new JPanel();
        contactPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        contactPanel.add(new JLabel("Contact: "));
        contactPanel.add(new JScrollPane(contact));
        contactPanel.add(new JLabel("  "));
        contactPanel.add(getContact);

        JPanel detailsPanel = taskPanel(taskType, taskDate, taskTime, taskDuration, user, reminder, reminderValue,
                taskNotes);

        JPanel closedPanel = new JPanel();
        closedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        closedPanel.add(closed);

        newTaskPanel = taskPanel(newTaskType, newTaskDate, newTaskTime, newTaskDuration, newUser, newReminder,
                newReminderValue, newTaskNotes);
        // taskPanel fills only CENTER and SOUTH of its BorderLayout, leaving NORTH free for the
        // follow-up tick box.
        newTaskPanel.add(newTask, BorderLayout.NORTH);
        TitledBorder newTaskBorder = new TitledBorder("Follow-up task");
        newTaskPanel.setBorder(new CompoundBorder(newTaskBorder, new EmptyBorder(5, 5, 5, 5)));

        Box fieldBox = Box.createVerticalBox();
        fieldBox.add(contactPanel);
        fieldBox.add(Box.createVerticalStrut(5));
        fieldBox.add(detailsPanel);
        fieldBox.add(Box.createVerticalStrut(2));
        fieldBox.add(closedPanel);
        fieldBox.add(Box.createVerticalStrut(5));
        fieldBox.add(newTaskPanel);

        JPanel buttonsPanel = new JPanel();
        // Two rows stack Ok above Cancel with a 3 pixel gap.
        buttonsPanel.setLayout(new GridLayout(2, 0, 0, 3));
        buttonsPanel.add(okay);
        buttonsPanel.add(cancel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        // NORTH keeps the buttons at their own height at the top rather than stretching them down
        // the side.
        buttonPanel.add(buttonsPanel, BorderLayout.NORTH);
        buttonPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        JPanel workPanel = new JPanel();
        workPanel.setLayout(new BorderLayout());
        workPanel.add(fieldBox, BorderLayout.CENTER);
        workPanel.add(buttonPanel, BorderLayout.EAST);
        workPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
    }

    /**
     * The fields of one task, as a label column beside a field column. The task and its follow-up
     * use the same layout.
     */
    private JPanel taskPanel(JComboBox taskType, DateField taskDate, TextField taskTime, TextField taskDuration,
            JComboBox user, JCheckBox reminder, JComboBox reminderValue, TextArea taskNotes) {
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        typePanel.add(taskType);
        typePanel.add(new JLabel("    User: "));
        typePanel.add(user);

        JPanel datePanel = new JPanel();
        datePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        datePanel.add(taskDate);
        datePanel.add(new JLabel("    Time: "));
        datePanel.add(taskTime);
        datePanel.add(new JLabel("    Duration: "));
        datePanel.add(taskDuration);
        datePanel.add(new JLabel(" minutes"));

        JPanel reminderPanel = new JPanel();
        reminderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        reminderPanel.add(reminder);
        reminderPanel.add(new JLabel("  "));
        reminderPanel.add(reminderValue);
        reminderPanel.add(new JLabel(" before the start"));

        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
        labelsPanel.add(new JLabel("Type: "));
        labelsPanel.add(new JLabel("Date: "));
        // The blank third label keeps this column at three rows, level with the reminder row of
        // the field column.
        labelsPanel.add(new JLabel(""));

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
        fieldsPanel.add(typePanel);
        fieldsPanel.add(datePanel);
        fieldsPanel.add(reminderPanel);

        JPanel rowsPanel = new JPanel();
        rowsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowsPanel.add(labelsPanel);
        rowsPanel.add(fieldsPanel);

        JPanel notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        notesPanel.add(new JLabel("Notes: "), BorderLayout.NORTH);
        notesPanel.add(new JScrollPane(taskNotes), BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0, 3));
        panel.add(rowsPanel, BorderLayout.CENTER);
        panel.add(notesPanel, BorderLayout.SOUTH);
        return panel;
    }

    private void init() {
        // Set before any setDate call in clear or viewDetails, so both date fields show and read
        // dates in the configured format.
        taskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        newTaskDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        try {
            // A failed load is reported but the dialog is still built; the combos then hold only
            // the blank entry added before the query.
            getUsers();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fills the task's user combo and the follow-up's from tblUser. Index 0 of both, and of the
     * two parallel lists, is the blank entry meaning no user.
     */
    private void getUsers() throws Exception {
        // Added before the query, so index 0 is the blank entry even when the query fails or
        // returns no users.
        userIDs.addElement("");
        userNames.addElement("");
        user.addItem("");
        newUser.addItem("");

        String query = " select UserID,"
                + "\t UserName"
                + " from"
                + "\t tblUser"
                + " order by UserName";

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                String userID = resultSet.getString(1);
                String userName = resultSet.getString(2);
                if (userID != null)
                    userID = userID.trim();
                if (userName != null)
                    userName = userName.trim();
                // The combos and the lists are appended together in one order, which keeps the
                // indexes of getUserID and getUserName aligned.
                user.addItem(userName);
                newUser.addItem(userName);
                userIDs.addElement(userID);
                userNames.addElement(userName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    private String getUserName(String userID) {
        // A null ID is looked up as the blank entry; an unknown ID also gives "", which then
        // selects the blank combo entry.
        if (userID == null)
            userID = "";
        int i = userIDs.indexOf(userID);
        if (i >= 0)
            return userNames.elementAt(i);
        return "";
    }

    /**
     * Shows an existing task. The follow-up section is offered for an existing task only, so that
     * a task created from a contact, whose owner stores no follow-up, cannot lose one.
     */
    public void viewDetails(long contactID, String contactDetails, int taskType, Calendar taskDate,
            Calendar taskTime, int taskDuration, String userID, String taskNotes, boolean reminder,
            int reminderValue, boolean reminderDismissed, boolean closed) {
        // Clearing first stops values from a task shown earlier in this dialog carrying over.
        clear();
        this.contactID = contactID;
        this.contactDetails = contactDetails;
        contact.setText(contactDetails);
        contact.setCaretPosition(0);
        // taskType must be 0 to 6, a valid index into taskTypes; JComboBox.setSelectedIndex throws
        // IllegalArgumentException for any other value.
        this.taskType.setSelectedIndex(taskType);
        this.taskDate.setDate(taskDate);
        this.taskTime.setText(getTimeText(taskTime));
        this.taskDuration.setText("" + taskDuration);
        this.user.setSelectedItem(getUserName(userID));
        this.taskNotes.setText(taskNotes);
        this.reminder.setSelected(reminder);
        this.closed.setSelected(closed);
        this.reminderDismissed = reminderDismissed;

        // A lead time that is not in the list shows as the first entry.
        this.reminderValue.setSelectedIndex(0);
        // Minutes are matched to an index: 60 selects index 5, "1 hour", while 45 matches nothing
        // and keeps index 0. The values are all distinct, so at most one index matches.
        for (int i = 0; i < reminderMinutes.length; i++) {
            if (reminderMinutes[i] == reminderValue)
                this.reminderValue.setSelectedIndex(i);
        }

        newTaskPanel.setVisible(true);
        // Taken after every field is filled, so the values just loaded are not counted as changes.
        setOriginals();
        showDialog();
    }

    /**
     * Opens the dialog empty for a new task, with today's date, the current user and the default
     * reminder.
     */
    public void addDetails() {
        clear();
        // These defaults are set before setOriginals, so closing straight away does not prompt to
        // save.
        taskDate.setDate(Params.getCurrentDate());
        user.setSelectedItem(getUserName(Params.userID));
        reminderValue.setSelectedIndex(defaultReminder);
        // newTask stays unticked from clear, so a new task neither validates nor reports a
        // follow-up.
        newTaskPanel.setVisible(false);
        setOriginals();
        showDialog();
    }

    /**
     * The contact chosen in ChooseContact, or passed by the owner. The contact cell holds the name,
     * company and job title on three lines, as the task lists show it; a contact not yet stored
     * shows the name given.
     */
    public void showContact(Long contactID, String contactName) {
        // Unboxed at once, so a null ID throws before the query runs.
        this.contactID = contactID.longValue();
        contactDetails = contactName;

        // The ID is a long joined into the SQL, so only a number can reach the query text.
        String query = " select Salutation,"
                + "\t Forenames,"
                + "\t Surname,"
                + "\t CompanyOrganisationName,"
                + "\t JobTitle from"
                + "\t tblContact where"
                + "\t ID = " + this.contactID;

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            // With no matching row, contactDetails keeps the contactName passed in.
            if (resultSet.next()) {
                String companyOrganisationName = resultSet.getString(4);
                String jobTitle = resultSet.getString(5);
                // Name from the first three columns through formatName, then company and job title
                // on their own lines, with null shown as an empty line.
                contactDetails = Params.formatName(resultSet.getString(1), resultSet.getString(2),
                        resultSet.getString(3)) + "\n" + (companyOrganisationName == null ? "" : companyOrganisationName.trim())
                        + "\n" + (jobTitle == null ? "" : jobTitle.trim());
            }
            resultSet.close();
        } catch (SQLException ex) {
            // A database error is shown, not thrown, and the contact ID set above is kept.
            JOptionPane.showMessageDialog(dialog, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                    + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        contact.setText(contactDetails);
        contact.setCaretPosition(0);
        // Brought to the front, because the chooser may have been in front of it.
        dialog.toFront();
    }

    private void clear() {
        contactID = 0;
        contactDetails = "";
        contact.setText("");
        taskType.setSelectedIndex(0);
        taskDate.setDate((Calendar) null);
        taskTime.setText("");
        taskDuration.setText("");
        user.setSelectedIndex(0);
        reminder.setSelected(false);
        // The main task opens at index 0, "0 minutes"; addDetails then moves it to the default.
        reminderValue.setSelectedIndex(0);
        closed.setSelected(false);
        taskNotes.setText("");
        reminderDismissed = false;
        newTask.setSelected(false);
        newTaskType.setSelectedIndex(0);
        newTaskDate.setDate((Calendar) null);
        newTaskTime.setText("");
        newTaskDuration.setText("");
        newUser.setSelectedIndex(0);
        newReminder.setSelected(false);
        // The follow-up starts at 15 minutes in both modes.
        newReminderValue.setSelectedIndex(defaultReminder);
        newTaskNotes.setText("");
    }

    private void setOriginals() {
        originalState = getState();
        originalTaskDateTime = taskDate.getText() + " " + taskTime.getText();
        originalReminder = reminder.isSelected();
        originalReminderValue = reminderValue.getSelectedIndex();
    }

    private void showDialog() {
        // Packed first so that getWidth and getHeight below give the real size.
        dialog.pack();

        // The dialog is centred on its frame.
        Point point = frame.getLocation();
        // For a frame at (100, 50) sized 800 by 600 and a dialog of 400 by 300, the point moves by
        // (200, 150) to (300, 200).
        point.translate((frame.getWidth() / 2) - (dialog.getWidth() / 2),
                (frame.getHeight() / 2) - (dialog.getHeight() / 2));
        dialog.setLocation(point);
        dialog.setVisible(true);
    }

    /**
     * The time of day of a task, as the task lists show it.
     */
    private String getTimeText(Calendar time) {
        LightDateTimeField timeField = new LightDateTimeField();
        timeField.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                Params.dateTimeDBFormat);
        // Only the time of day is formatted, so the text matches what the task lists show in their
        // time column.
        timeField.setShowDatePart(false);
        timeField.setDateTime(time);
        return timeField.getText();
    }

    /**
     * The date and time fields joined, as the task lists join their date and time columns. Text
     * that is not a date and time gives null.
     */
    private Calendar getDateTime(DateField date, TextField time) {
        LightDateTimeField dateTime = new LightDateTimeField();
        dateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                Params.dateTimeDBFormat);
        try {
            // Any parse failure of the joined text becomes null, which checkMand reports as a
            // missing time.
            dateTime.setDateTime(date.getText().trim() + " " + time.getText().trim());
        } catch (Exception ex) {
            return null;
        }
        return dateTime.getDateTime();
    }

    /**
     * An empty duration is 0 minutes; text that is not a whole number gives -1.
     */
    private int getMinutes(TextField duration) {
        // "" gives 0, "45" gives 45 and "1h" gives -1; "-5" parses to -5, which checkMand rejects
        // as well because it is below 0.
        if (duration.getText().trim().equals(""))
            return 0;
        try {
            return Integer.parseInt(duration.getText().trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Validation failures move focus to the field and throw; the dialog stays open.
     */
    private void checkMand(JComboBox taskType, DateField taskDate, TextField taskTime, TextField taskDuration)
            throws Exception {
        // Index 0 is the blank type, and -1 means nothing is selected.
        if (taskType.getSelectedIndex() < 1) {
            taskType.requestFocus();
            throw new Exception("Select a task type");
        }
        if (taskDate.getText().trim().equals("")) {
            taskDate.requestFocus();
            throw new Exception("Enter a date for the task");
        }
        try {
            // Re-parsing the text applies the date format; its own exception message is rethrown
            // unchanged.
            taskDate.setDate(taskDate.getText());
        } catch (Exception ex) {
            taskDate.requestFocus();
            throw ex;
        }
        // Checked only after the date is known to parse, so this failure points at the time field.
        if (getDateTime(taskDate, taskTime) == null) {
            taskTime.requestFocus();
            throw new Exception("Enter a time for the task, for example " + getTimeText(Params.getCurrentTime()));
        }
        if (getMinutes(taskDuration) < 0) {
            taskDuration.requestFocus();
            throw new Exception("Enter the duration in minutes");
        }
    }

    private void okayAction() throws Exception {
        if (contactID == 0) {
            getContact.requestFocus();
            throw new Exception("Select a contact for the task");
        }

        checkMand(taskType, taskDate, taskTime, taskDuration);

        // The follow-up panel is hidden for a new task and newTask is then never ticked, so only
        // viewed tasks validate a follow-up.
        if (newTask.isSelected()) {
            checkMand(newTaskType, newTaskDate, newTaskTime, newTaskDuration);
        }

        // The owner reads the getters while the fields still hold their values; an exception
        // inside the owner's method is caught in invokeOwner, so the dialog still closes.
        saveDetails();
        dialog.dispose();
    }

    /**
     * Used by the Cancel button, the window close box and the escape key. With unsaved changes,
     * Cancel keeps the dialog open, No discards the changes and Yes saves through okayAction.
     */
    private void cancelAction() {
        if (modified()) {
            int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made",
                    "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Closing the prompt itself counts as Cancel and leaves the dialog open.
            if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION)
                return;
            if (option == JOptionPane.YES_OPTION) {
                try {
                    // On success okayAction has already saved and disposed; the return also skips
                    // dialogClosed, so the owner gets only saveDetails. On a validation error the
                    // dialog stays open.
                    okayAction();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
        }

        dialog.dispose();
        // Called after dispose, and only when nothing is saved.
        dialogClosed();
    }

    /**
     * True when a field differs from what the dialog opened with, or a follow-up is ticked. The
     * contact is left out, because an owner sets it after opening a new task.
     */
    private boolean modified() {
        // Ticking the follow-up counts as a change even when no other field differs.
        return !getState().equals(originalState) || newTask.isSelected();
    }

    private String getState() {
        // Selected indexes and field texts joined by newlines; contact and every follow-up field
        // are not part of it.
        return taskType.getSelectedIndex() + "\n" + taskDate.getText() + "\n" + taskTime.getText() + "\n"
                + taskDuration.getText() + "\n" + user.getSelectedIndex() + "\n" + reminder.isSelected() + "\n"
                + reminderValue.getSelectedIndex() + "\n" + closed.isSelected() + "\n" + taskNotes.getText();
    }

    private boolean reminderChanged() {
        // Changing the time from "10:00" to "11:00", or the tick or lead time of the reminder,
        // makes this true, and getReminderDismissed then returns false.
        return !originalTaskDateTime.equals(taskDate.getText() + " " + taskTime.getText())
                || originalReminder != reminder.isSelected()
                || originalReminderValue != reminderValue.getSelectedIndex();
    }

    /**
     * Closes the dialog without calling the owner back. Owners use it before opening another
     * task, and then no longer expect this one's dialogClosed.
     */
    public void close() {
        if (dialog != null) {
            dialog.dispose();
        }
    }

    public boolean isShowing() {
        // False once the dialog is disposed or hidden.
        return dialog != null && dialog.isShowing();
    }

    private void saveDetails() {
        invokeOwner("saveDetails");
    }

    private void dialogClosed() {
        invokeOwner("dialogClosed");
    }

    /**
     * Calls saveDetails or dialogClosed on the owner by reflection, with the boxed types the
     * owners declare. The owners report their own errors, so a failure here is only printed.
     */
    private void invokeOwner(String methodName) {
        try {
            // getMethod matches these exact types, so an owner method declared with byte and int
            // is not found and only a stack trace is printed.
            Class[] parameterTypes = { Byte.class, Integer.class };
            Object[] arguments = { new Byte(mode), new Integer(rowId) };
            // getMethod finds public methods only.
            Method method = owner.getClass().getMethod(methodName, parameterTypes);
            method.invoke(owner, arguments);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setRow(int rowId) {
        this.rowId = rowId;
    }

    public long getContactID() {
        return contactID;
    }

    public String getContactDetails() {
        return contactDetails;
    }

    public int getTaskType() {
        return taskType.getSelectedIndex();
    }

    public Calendar getTaskDate() {
        return taskDate.getDate();
    }

    /**
     * The task's start: its date with the time of day entered.
     */
    public Calendar getTaskTime() {
        // Null when the text does not parse; okayAction validates it before saveDetails, so during
        // that call it is set.
        return getDateTime(taskDate, taskTime);
    }

    public int getTaskDuration() {
        // -1 for text that is not a whole number, which okayAction rejects before saving.
        return getMinutes(taskDuration);
    }

    public String getUserID() {
        // The blank entry at index 0 gives an empty ID.
        return userIDs.elementAt(user.getSelectedIndex());
    }

    public String getUserName() {
        return userNames.elementAt(user.getSelectedIndex());
    }

    public String getTaskNotes() {
        return taskNotes.getText();
    }

    public boolean getReminder() {
        return reminder.isSelected();
    }

    public int getReminderValue() {
        // A combo index mapped to minutes through the parallel array, so index 3 gives 15.
        return reminderMinutes[reminderValue.getSelectedIndex()];
    }

    public boolean getReminderDismissed() {
        // A dismissal is kept only when the date, time and reminder all match what the dialog
        // opened with.
        if (reminderChanged())
            return false;
        return reminderDismissed;
    }

    public boolean getClosed() {
        return closed.isSelected();
    }

    public boolean getNewTask() {
        return newTask.isSelected();
    }

    public int getNewTaskType() {
        return newTaskType.getSelectedIndex();
    }

    public Calendar getNewTaskDate() {
        return newTaskDate.getDate();
    }

    public Calendar getNewTaskTime() {
        // Built the same way as getTaskTime, from the follow-up's fields.
        return getDateTime(newTaskDate, newTaskTime);
    }

    public int getNewTaskDuration() {
        return getMinutes(newTaskDuration);
    }

    public String getNewUserID() {
        // Meaningful only when getNewTask is true; the blank entry gives an empty ID.
        return userIDs.elementAt(newUser.getSelectedIndex());
    }

    public String getNewUserName() {
        return userNames.elementAt(newUser.getSelectedIndex());
    }

    public String getNewTaskNotes() {
        return newTaskNotes.getText();
    }

    public boolean getNewReminder() {
        return newReminder.isSelected();
    }

    public int getNewReminderValue() {
        // The follow-up's combo index mapped through the same minutes array.
        return reminderMinutes[newReminderValue.getSelectedIndex()];
    }

    /**
     * Sends EscapeDialog's cancel() to cancelAction, so it gets the same save prompt as the Cancel
     * button.
     */
    class MyEscapeDialog extends EscapeDialog {
        public MyEscapeDialog(java.awt.Frame owner, String title, boolean modal) {
            super(owner, title, modal);
        }

        public void cancel() {
            cancelAction();
        }
    }
}
