package com.welrira.atom;

import java.io.File;

/**
 * Writes every data table of the database to one export file, with progress and Stop, as
 * DeleteDatabaseDialog clears the tables down.
 */
class ExportDatabaseDialog extends DatabaseFileDialog
{
    // Worker thread for exporting the database tables.
    private ExportDatabase exportDatabase;

    /**
     * Constructor
     */
    ExportDatabaseDialog()
    {
        super("Export", "to", null, false);

        showDialog();
    }

    void startWorker(File exportFile)
    {
        exportDatabase = new ExportDatabase(this, exportFile);
        exportDatabase.start();
    }

    void cancelWorker()
    {
        // A Stop before a file is chosen finds no worker and does nothing.
        if (exportDatabase != null)
            exportDatabase.cancel();
    }
}
