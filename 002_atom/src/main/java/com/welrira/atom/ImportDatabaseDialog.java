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
 * Reads the data tables written by ExportDatabaseDialog back from the export file into an empty
 * database, with progress and Stop, as DeleteDatabaseDialog clears the tables down.
 */
class ImportDatabaseDialog
{
    // Main dialog panel.
    private EscapeDialog importDialog;

    // Import file and its Browse button.
    private TextField importFile;
    private JButton browse;

    // Start and Stop buttons.
    private JButton startImport;
    private JButton cancelImport;

    // Progress bar.
    private JProgressBar progressBar;

    // Progress label.
    private JLabel progressLabel;

    // Worker thread for importing the database tables.
    private ImportDatabase importDatabase = null;

    /**
     * Constructor
     */
    ImportDatabaseDialog()
    {
        createDialog();

        importDialog.setVisible(true);
    }

    /**
     * Construct the dialog.
     */
    private void createDialog()
    {
        importDialog = new EscapeDialog(Params.frame, "Atom - Import Database", true);

        importDialog.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                importFile.requestFocus();
            }

            /**
             * Cancel any worker thread when the dialog is closed.
             */
            public void windowClosing(WindowEvent e)
            {
                if (importDatabase != null)
                    importDatabase.cancel();
            }

            public void windowClosed(WindowEvent e)
            {
                if (importDatabase != null)
                    importDatabase.cancel();
            }
        });

        importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        importDialog.getContentPane().add(setupPanel());
        importDialog.pack();

        // Centre the dialog.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = importDialog.getSize();

        importDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Setup the panel for the process dialog.
     *
     * @return JPanel
     */
    private JPanel setupPanel()
    {
        // File to import from, chosen with Browse.
        importFile = new TextField(30);

        browse = new JButton("Browse");
        browse.setToolTipText("Choose the file to import the database from");
        browse.setMnemonic('B');
        browse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
                if (fileChooser.showOpenDialog(importDialog) == JFileChooser.APPROVE_OPTION)
                    importFile.setText(fileChooser.getSelectedFile().getPath());
            }
        });

        // Start button for the process.
        startImport = new JButton("Start");
        startImport.setPreferredSize(new Dimension(75, 25));
        startImport.setToolTipText("Import the database");
        startImport.setMnemonic('A');
        startImport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startProcess();
            }
        });

        // Stop button for the process.
        cancelImport = new JButton("Stop");
        cancelImport.setPreferredSize(new Dimension(75, 25));
        cancelImport.setToolTipText("Cancel the import of the database");
        cancelImport.setMnemonic('O');
        cancelImport.setEnabled(false);
        cancelImport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                importDatabase.cancel();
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

        // Create the warning label.
        JLabel warningLabel = new JLabel("The database must be empty: clear it down before importing.");
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD));
        warningLabel.setForeground(Color.red);

        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        warningPanel.add(warningLabel);

        JPanel filePanel = new JPanel();
        filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filePanel.add(new JLabel("Import from file: "));
        filePanel.add(importFile);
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
        detailBox.add(warningPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(filePanel);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelPanel);

        buttonBox.add(startImport);
        buttonBox.add(Box.createVerticalStrut(10));
        buttonBox.add(cancelImport);
        buttonBox.add(Box.createVerticalStrut(22));

        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        return detailPanel;
    }

    /**
     * Start the process for importing the database tables.
     */
    private void startProcess()
    {
        if (importFile.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(importDialog, "Enter the file to import the database from", "Atom - Import Database", JOptionPane.ERROR_MESSAGE);
            return;
        }

        startImport.setEnabled(false);
        browse.setEnabled(false);
        importFile.setEditable(false);
        cancelImport.setEnabled(true);

        importDatabase = new ImportDatabase(this, new File(importFile.getText().trim()));
        importDatabase.start();
    }

    /**
     * Set the label for the import database process dialog.
     *
     * @param text String
     */
    public void setProgressLabel(final String text)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                progressLabel.setText(text);
            }
        });
    }

    /**
     * Set the progress bar for the import database dialog.
     *
     * @param itemCount long
     * @param numberOfItems long
     */
    public void setProgress(long itemCount, long numberOfItems)
    {
        final int progress = (int) Math.round(((double) itemCount / (double) numberOfItems) * 100);

        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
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
        importDatabaseMessage("Process aborted", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Process completed.
     */
    public void processCompleted()
    {
        importDatabaseMessage("The database has been imported", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Exception message for importing the database.
     *
     * @param exceptionMessage String
     */
    public void importDatabaseException(String exceptionMessage)
    {
        importDatabaseMessage(exceptionMessage, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a message on the AWT event thread and close the dialog.
     *
     * @param messageText String
     * @param messageType int
     */
    private void importDatabaseMessage(final String messageText, final int messageType)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                importDialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, messageText, "Atom - Import Database", messageType);
            }
        });
    }
}
