package com.welrira.atom;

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
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Modal progress dialog for clearing down the database. Start runs a DeleteDatabase worker, which
 * reports back through the public methods below.
 */
class DeleteDatabaseDialog
{
    // Main dialog panel.
    private EscapeDialog deleteDialog;

    // Start and Cancel buttons.
    private JButton startDelete;
    private JButton cancelDelete;

    // Progress bar.
    private JProgressBar progressBar;

    // Progress label.
    private JLabel progressLabel;

    // Worker thread for deleting the database tables.
    private DeleteDatabase deleteDatabase = null;

    /**
     * Constructor
     */
    DeleteDatabaseDialog()
    {
        // createDialog must run first, because setupPanel creates the progress bar that init
        // resets.
        createDialog();
        init();

        // Shown only after layout and positioning are complete.
        deleteDialog.setVisible(true);
    }

    /**
     * Construct the dialog.
     */
    private void createDialog()
    {
        deleteDialog = new EscapeDialog(Params.frame, "Atom - Clear Down Database", true);

        WindowListener closeListener = new WindowAdapter()
        {
            /**
             * Shift the focus to the Start button when the dialog is opened.
             *
             * @param e WindowEvent
             */
            public void windowOpened(WindowEvent e)
            {
                startDelete.requestFocus();
            }

            /**
             * Cancel any worker threads when the dialog is closed.
             *
             * @param e WindowEvent
             */
            public void windowClosing(WindowEvent e)
            {
                // The worker is null until Start is pressed, so closing before a run cancels
                // nothing.
                if (deleteDatabase != null)
                    deleteDatabase.cancel();
            }

            /**
             * Cancel any worker threads when the dialog is closed.
             *
             * @param e WindowEvent
             */
            public void windowClosed(WindowEvent e)
            {
                // Dispose also lands here, including after a finished or aborted run, so cancel
                // can reach a worker that has already ended.
                if (deleteDatabase != null)
                    deleteDatabase.cancel();
            }
        };

        deleteDialog.addWindowListener(closeListener);

        deleteDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        deleteDialog.getContentPane().add(setupPanel());
        deleteDialog.pack();

        // Centre the dialog, or resize if bigger than screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = deleteDialog.getSize();

        // The capped size feeds only the position below. For a 1200-high dialog on a 1080 screen,
        // the height becomes 540 and y = (1080 - 540) / 2 = 270.
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;

        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;

        // A 450x150 dialog on a 1920x1080 screen is placed at (735, 465).
        deleteDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
    }

    /**
     * Setup the panel for the process dialog.
     *
     * @return JPanel
     */
    private JPanel setupPanel()
    {
        // Start button for the process.
        startDelete = new JButton("Start");
        // Both buttons share a fixed 75x25 size so the button column lines up.
        startDelete.setPreferredSize(new Dimension(75, 25));
        startDelete.setToolTipText("Clear down the database");
        startDelete.setMnemonic('A');
        startDelete.addActionListener(new ActionListener()
		{
            /**
             * Start the process when the start button is pressed.
             *
             * @param e ActionEvent
             */
             public void actionPerformed(ActionEvent e)
             {
                 startProcess();
             }
        });

        // Stop button for the process.
        cancelDelete = new JButton("Stop");
        cancelDelete.setPreferredSize(new Dimension(75, 25));
        cancelDelete.setToolTipText("Cancel the clearing down of the database");
        cancelDelete.setMnemonic('O');
        // Stop stays disabled until Start, so stopProcess is never reached while the worker is
        // null.
        cancelDelete.setEnabled(false);
        cancelDelete.addActionListener(new ActionListener()
		{
            /**
             * Stop the process when the stop button is pressed.
             *
             * @param e ActionEvent
             */
             public void actionPerformed(ActionEvent e)
             {
                 stopProcess();
             }
        });

        // Create the progress bar.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(422, 25));
        progressBar.setStringPainted(true);

        // Set-up the process dialog progress label.
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        // Create the warning label.
        JLabel warningLabel = new JLabel("WARNING: All data in the database will be deleted.");
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD));
        warningLabel.setForeground(Color.red);

        // Create the warning panel.
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        warningPanel.add(warningLabel);

        // Create the progress bar panel.
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        // Create the label panel.
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        // Create boxes and add in the panels that contain the labels and progress bar.
        Box panelBox = Box.createHorizontalBox();
        Box buttonBox = Box.createVerticalBox();
        Box detailBox = Box.createVerticalBox();
        Box warningBox = Box.createHorizontalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();

        // Add the component into the boxes.
        warningBox.add(warningPanel);
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);

        detailBox.add(Box.createVerticalStrut(15));
        detailBox.add(warningBox);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);

        buttonBox.add(startDelete);
        buttonBox.add(Box.createVerticalStrut(10));
        buttonBox.add(cancelDelete);
        buttonBox.add(Box.createVerticalStrut(22));

        panelBox.add(detailBox);
        panelBox.add(Box.createHorizontalStrut(10));
        panelBox.add(buttonBox);

        // Add the box into the a panel and return it.
        JPanel detailPanel = new JPanel();
        detailPanel.add(panelBox);

        return detailPanel;
    }

    /**
     * Do any initialisation.
     */
     private void init()
     {
         // Make sure the progress bar is reset to zero.
         progressBar.setValue(0);
     }

     /**
      * Start the process for deleting the database tables.
      */
     private void startProcess()
     {
         // Start is never re-enabled, so each dialog runs at most one worker; the dialog is
         // disposed when the run ends.
         startDelete.setEnabled(false);
         cancelDelete.setEnabled(true);

         // The worker gets this dialog so it can call setProgress, setProgressLabel and the
         // completion methods.
         deleteDatabase = new DeleteDatabase(this);
         deleteDatabase.start();
     }

     /**
      * Stop the deleting of the database tables.
      */
     private void stopProcess()
     {
         deleteDatabase.cancel();
     }

    /**
     * Set the label for the delete database process dialog.
     *
     * @param text String
     */
    public void setProgressLabel(String text)
    {
        progressLabel.setText(text);
    }

    /**
     * Set the progress bar for the delete database dialog.
     *
     * @param itemCountParam Long
     * @param numberOfItemsParam Long
     */
     public void setProgress(Long itemCountParam, Long numberOfItemsParam)
     {
         // Unboxing throws NullPointerException if either argument is null.
         long itemCount = itemCountParam.longValue();
         long numberOfItems = numberOfItemsParam.longValue();
         
         // Example: 37 of 120 gives 30.83..., which rounds to 31. With zero items, 0/0 is NaN and
         // rounds to 0, while a positive count gives Infinity. The bar clamps its value to 100,
         // but the text does not.
         Double progressPct = new Double(Math.round(((double)itemCount / (double)numberOfItems) * 100));
         int progress = progressPct.intValue();
         progressBar.setValue(progress);
         progressBar.setString(progress + "%");
     }

    /**
     * Process has been aborted.
     */
     public void processAborted()
     {
         // The message is only queued, so the dialog is disposed before the message appears.
         deleteDatabaseMessage("Process aborted", "Atom - Clear Down Database");
         deleteDialog.dispose();
     }

     /**
      * Process completed.
      */
     public void processCompleted()
     {
         deleteDatabaseMessage("The database has been cleared down", "Atom - Clear Down Database");
         // Disposing fires windowClosed, which calls cancel on the worker that has just finished.
         deleteDialog.dispose();
     }

    /**
     * Exception message for updating data in the database.
     *
     * @param exceptionMessage String
     * @param exceptionTitle String
     */
    public void deleteDatabaseException(final String exceptionMessage, final String exceptionTitle)
    {
        // Invoke the message dialog on the AWT event thread.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // showMessageDialog blocks until dismissed, so unlike the abort and complete
                // paths, the dialog stays open until the user acknowledges the error.
                JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                deleteDialog.dispose();
            }
        });
    }

    /**
     * Information message for updating data in the database.
     *
     * @param messageText String
     * @param messageTitle String
     */
    public void deleteDatabaseMessage(final String messageText, final String messageTitle)
    {
        // Invoke the message dialog on the AWT event thread.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(Params.frame, messageText, messageTitle, JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }
}
