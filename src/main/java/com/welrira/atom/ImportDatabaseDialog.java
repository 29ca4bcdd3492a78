package com.welrira.atom;

import java.io.File;

/**
 * Reads the data tables written by ExportDatabaseDialog back from the export file into an empty
 * database, with progress and Stop, as DeleteDatabaseDialog clears the tables down.
 */
class ImportDatabaseDialog extends DatabaseFileDialog
{
    // Worker thread for importing the database tables.
    private ImportDatabase importDatabase;

    /**
     * Constructor
     */
    ImportDatabaseDialog()
    {
        super("Import", "from", "The database must be empty: clear it down before importing.", true);

        showDialog();
    }

    void startWorker(File importFile)
    {
        importDatabase = new ImportDatabase(this, importFile);
        // The import runs on its own thread and reports progress and the outcome back through this
        // dialog.
        importDatabase.start();
    }

    void cancelWorker()
    {
        // Does nothing if no import has been started.
        if (importDatabase != null)
            importDatabase.cancel();
    }
}
