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
 * Writes every data table of the database to one export file, with progress and Stop, as
 * DeleteDatabaseDialog clears the tables down.
 */
class ExportDatabaseDialog
{
    // Main dialog panel.
    private EscapeDialog exportDialog;

    // Export file and its Browse button.
    private TextField exportFile;
    private JButton browse;

    // Start and Stop buttons.
    private JButton startExport;
    private JButton cancelExport;

    // Progress bar.
    private JProgressBar progressBar;

    // Progress label.
    private JLabel progressLabel;

    // Worker thread for exporting the database tables.
    private ExportDatabase exportDatabase = null;

    /**
     * Constructor
     */
    ExportDatabaseDialog()
    {
        createDialog();

        exportDialog.setVisible(true);
    }

    /**
     * Construct the dialog.
     */
    private void createDialog()
    {
        exportDialog = new EscapeDialog(Params.frame, "Atom - Export Database", true);

        exportDialog.addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                exportFile.requestFocus();
            }

            /**
             * Cancel any worker thread when the dialog is closed.
             */
            public void windowClosing(WindowEvent e)
            {
                if (exportDatabase != null)
                    exportDatabase.cancel();
            }

            public void windowClosed(WindowEvent e)
            {
                if (exportDatabase != null)
                    exportDatabase.cancel();
            }
        });

        exportDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        exportDialog.getContentPane().add(setupPanel());
        exportDialog.pack();

        // Centre the dialog.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = exportDialog.getSize();

        exportDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Setup the panel for the process dialog.
     *
     * @return JPanel
     */
    private JPanel setupPanel()
    {
        // File to export to, chosen with Browse.
        exportFile = new TextField(30);

        browse = new JButton("Browse");
        browse.setToolTipText("Choose the file to export the database to");
        browse.setMnemonic('B');
        browse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
                if (fileChooser.showSaveDialog(exportDialog) == JFileChooser.APPROVE_OPTION)
                    exportFile.setText(fileChooser.getSelectedFile().getPath());
            }
        });

        // Start button for the process.
        startExport = new JButton("Start");
        startExport.setPreferredSize(new Dimension(75, 25));
        startExport.setToolTipText("Export the database");
        startExport.setMnemonic('A');
        startExport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                startProcess();
            }
        });

        // Stop button for the process.
        cancelExport = new JButton("Stop");
        cancelExport.setPreferredSize(new Dimension(75, 25));
        cancelExport.setToolTipText("Cancel the export of the database");
        cancelExport.setMnemonic('O');
        cancelExport.setEnabled(false);
        cancelExport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportDatabase.cancel();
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
        filePanel.add(new JLabel("Export to file: "));
        filePanel.add(exportFile);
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
        detailBox.add(filePanel);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelPanel);

        buttonBox.add(startExport);
        buttonBox.add(Box.createVerticalStrut(10));
        buttonBox.add(cancelExport);
        buttonBox.add(Box.createVerticalStrut(22));

        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        return detailPanel;
    }

    /**
     * Start the process for exporting the database tables.
     */
    private void startProcess()
    {
        if (exportFile.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(exportDialog, "Enter the file to export the database to", "Atom - Export Database", JOptionPane.ERROR_MESSAGE);
            return;
        }

        startExport.setEnabled(false);
        browse.setEnabled(false);
        exportFile.setEditable(false);
        cancelExport.setEnabled(true);

        exportDatabase = new ExportDatabase(this, new File(exportFile.getText().trim()));
        exportDatabase.start();
    }

    /**
     * Set the label for the export database process dialog.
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
     * Set the progress bar for the export database dialog.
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
        exportDatabaseMessage("Process aborted", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Process completed.
     */
    public void processCompleted()
    {
        exportDatabaseMessage("The database has been exported", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Exception message for exporting the database.
     *
     * @param exceptionMessage String
     */
    public void exportDatabaseException(String exceptionMessage)
    {
        exportDatabaseMessage(exceptionMessage, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a message on the AWT event thread and close the dialog.
     *
     * @param messageText String
     * @param messageType int
     */
    private void exportDatabaseMessage(final String messageText, final int messageType)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                exportDialog.dispose();
                JOptionPane.showMessageDialog(Params.frame, messageText, "Atom - Export Database", messageType);
            }
        });
    }
}
