package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The dialog ExportDatabaseDialog and ImportDatabaseDialog share: the file, chosen with Browse,
 * Start and Stop, and the progress of the worker thread, as DeleteDatabaseDialog clears the tables
 * down. Each subclass names its process and starts and stops its own worker.
 */
abstract class DatabaseFileDialog
{
    // Main dialog panel.
    private EscapeDialog fileDialog;

    // The file and its Browse button.
    private TextField file;
    private JButton browse;

    // Start and Stop buttons.
    private JButton start;
    private JButton stop;

    // Progress bar.
    private JProgressBar progressBar;

    // Progress label.
    private JLabel progressLabel;

    // The process ("Export" or "Import"), the preposition of its file ("to" or "from"), the
    // warning shown above the file (null for none), and whether the file is opened or saved.
    private String process;
    private String preposition;
    private String warning;
    private boolean openFile;

    // Title of the dialog and its messages.
    private String title;

    /**
     * @param process      "Export" or "Import"
     * @param preposition  "to" or "from", as in "export the database to"
     * @param warning      Warning shown above the file, or null
     * @param openFile     True to browse for a file to open, false for one to save
     */
    DatabaseFileDialog(String process, String preposition, String warning, boolean openFile)
    {
        this.process = process;
        this.preposition = preposition;
        this.warning = warning;
        this.openFile = openFile;
        // For example, process "Export" gives the title "Atom - Export Database", used on the
        // dialog and on every message box.
        title = "Atom - " + process + " Database";

        // The whole dialog is built here, so every field is set before showDialog or any worker
        // callback can run.
        createDialog();
    }

    /**
     * Starts the worker thread on the file.
     */
    abstract void startWorker(File file);

    /**
     * Stops the worker thread, if one has been started.
     */
    abstract void cancelWorker();

    /**
     * Shows the modal dialog.
     */
    void showDialog()
    {
        // The dialog is modal, so this call blocks the caller until the dialog is hidden or
        // disposed.
        fileDialog.setVisible(true);
    }

    /**
     * Construct the dialog.
     */
    private void createDialog()
    {
        // Modal and owned by Params.frame, which must already exist when a subclass is
        // constructed.
        fileDialog = new EscapeDialog(Params.frame, title, true);

        fileDialog.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                file.requestFocus();
            }

            /**
             * Cancel any worker thread when the dialog is closed.
             */
            public void windowClosing(WindowEvent e)
            {
                // cancelWorker runs on both closing and closed, so one close may call it twice,
                // and it may run when no worker was started; implementations must allow both.
                cancelWorker();
            }

            public void windowClosed(WindowEvent e)
            {
                cancelWorker();
            }
        });

        fileDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        fileDialog.getContentPane().add(setupPanel());
        fileDialog.pack();

        // Centre the dialog.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = fileDialog.getSize();

        // Worked example: a 1920 by 1080 screen and a 600 by 200 dialog put the top-left corner at
        // 660, 440. The size is read after pack, so it is the laid-out size.
        fileDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Setup the panel for the process dialog.
     *
     * @return JPanel
     */
    private JPanel setupPanel()
    {
        String lowerProcess = process.toLowerCase();

        // The file, chosen with Browse.
        file = new TextField(30);

        browse = new JButton("Browse");
        browse.setToolTipText("Choose the file to " + lowerProcess + " the database " + preposition);
        browse.setMnemonic('B');
        browse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The chooser starts in the working directory of the JVM.
                JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
                // openFile picks an Open or a Save chooser. Cancelling either leaves the text
                // field unchanged.
                int option = openFile ? fileChooser.showOpenDialog(fileDialog) : fileChooser.showSaveDialog(fileDialog);
                if (option == JFileChooser.APPROVE_OPTION)
                    file.setText(fileChooser.getSelectedFile().getPath());
            }
        });

        // Start button for the process.
        start = new JButton("Start");
        start.setPreferredSize(new Dimension(75, 25));
        start.setToolTipText(process + " the database");
        start.setMnemonic('A');
        start.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startProcess();
            }
        });

        // Stop button for the process.
        stop = new JButton("Stop");
        stop.setPreferredSize(new Dimension(75, 25));
        stop.setToolTipText("Cancel the " + lowerProcess + " of the database");
        stop.setMnemonic('O');
        // Stop stays disabled until startProcess has checked the file and enabled it.
        stop.setEnabled(false);
        stop.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelWorker();
            }
        });

        // Create the progress bar.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(422, 25));
        progressBar.setStringPainted(true);
        progressBar.setValue(0);

        // Set-up the process dialog progress label.
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel filePanel = new JPanel();
        filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filePanel.add(new JLabel(process + " " + preposition + " file: "));
        filePanel.add(file);
        filePanel.add(browse);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        Box panelBox = Box.createHorizontalBox();
        Box buttonBox = Box.createVerticalBox();
        Box detailBox = Box.createVerticalBox();

        detailBox.add(Box.createVerticalStrut(15));
        // With a null warning, the red label and the 10-pixel gap below it are left out, so the
        // file row sits directly under the top strut.
        if (warning != null)
        {
            // Create the warning label.
            JLabel warningLabel = new JLabel(warning);
            warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD));
            warningLabel.setForeground(Color.red);

            JPanel warningPanel = new JPanel();
            warningPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            warningPanel.add(warningLabel);

            detailBox.add(warningPanel);
            detailBox.add(Box.createVerticalStrut(10));
        }
        detailBox.add(filePanel);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelPanel);

        buttonBox.add(start);
        buttonBox.add(Box.createVerticalStrut(10));
        buttonBox.add(stop);
        buttonBox.add(Box.createVerticalStrut(22));

        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        return detailPanel;
    }

    /**
     * Start the process on the file entered.
     */
    private void startProcess()
    {
        // A blank or whitespace-only entry shows an error and starts nothing. The path is trimmed
        // before use.
        if (file.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(fileDialog, "Enter the file to " + process.toLowerCase() + " the database " + preposition, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The controls are locked before the worker starts, so the file cannot change during the
        // run. Nothing here unlocks them: processAborted, processCompleted and processException
        // all end in processMessage, which disposes the dialog.
        start.setEnabled(false);
        browse.setEnabled(false);
        file.setEditable(false);
        stop.setEnabled(true);

        startWorker(new File(file.getText().trim()));
    }

    /**
     * Set the label for the process dialog.
     *
     * @param text String
     */
    public void setProgressLabel(final String text)
    {
        // Workers call this from their own thread, so the label is changed on the AWT event
        // thread.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                progressLabel.setText(text);
            }
        });
    }

    /**
     * Set the progress bar for the process dialog.
     *
     * @param itemCount long
     * @param numberOfItems long
     */
    public void setProgress(long itemCount, long numberOfItems)
    {
        // Worked example: 3 of 8 items gives 37.5, which rounds to 38. numberOfItems should be
        // above zero, because the division is done in double and does not throw on zero.
        final int progress = (int) Math.round(((double) itemCount / (double) numberOfItems) * 100);

        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // Both the value and the text are set, so the bar shows the rounded percentage
                // with a percent sign.
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
            }
        });
    }

    /**
     * Process has been aborted.
     */
    public void processAborted()
    {
        processMessage("Process aborted", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Process completed.
     */
    public void processCompleted()
    {
        // The past tense is formed by appending "ed", so "Export" gives "exported" and "Import"
        // gives "imported".
        processMessage("The database has been " + process.toLowerCase() + "ed", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Exception message of the process.
     *
     * @param exceptionMessage String
     */
    public void processException(String exceptionMessage)
    {
        processMessage(exceptionMessage, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a message on the AWT event thread and close the dialog.
     *
     * @param messageText String
     * @param messageType int
     */
    private void processMessage(final String messageText, final int messageType)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // Disposing first closes the dialog before the message appears, so the message is
                // owned by Params.frame instead. The dispose also fires windowClosed, which calls
                // cancelWorker once more.
                fileDialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, messageText, title, messageType);
            }
        });
    }
}
