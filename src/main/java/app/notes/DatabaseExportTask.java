/*
 * Copies the note database file into a "temp" subfolder of the files directory on a background
 * thread, for example before it is emailed. doInBackground reads the caller and a quiet flag from
 * its parameters, may show a progress dialog through publishProgress, then copies the file under a
 * class-wide lock. onPostExecute dismisses the dialog and passes true or false to the caller's
 * callback.
 */
package app.notes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseExportTask extends AsyncTask {
    BooleanCallback callback;
    Activity activity;
    boolean quiet = false;
    ProgressDialog progressDialog;
    /**
     * Static, so every instance shares it and two exports never write the backup file at the same
     * time.
     */
    static final Object[] lock = {};


    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            // The first parameter must be an Activity that also implements BooleanCallback, since
            // the same object is cast to both.
            if ( params!=null && params.length > 0)
            {
                activity = (Activity) params[0];
                callback = (BooleanCallback) params[0];
            }
            // The second parameter is read via toString, so only text equal to "true", ignoring
            // case, makes the run quiet.
            if ( params!=null && params.length > 1) {
                quiet = Boolean.parseBoolean(params[1].toString());
            }

            // The token goes to onProgressUpdate on the UI thread, where showProgressDialog opens
            // the dialog.
            if ( !quiet )
                publishProgress(new String[]{"showProgress"});

            String dbDir = NoteDatabase.getFilesDirectory();

            // Both paths start from the same directory; for "/data/files" dbDir becomes
            // "/data/files/" and backupDir becomes "/data/files/temp/".
            String backupDir = NoteDatabase.getFilesDirectory();
            if ( !dbDir.endsWith("/") )
                dbDir = dbDir + "/";
            if ( !backupDir.endsWith("/"))
                backupDir = backupDir + "/";

            if ( backupDir != null )
            {
                    backupDir = backupDir + "temp/";
            }
            if ( !backupDir.endsWith("/"))
                backupDir = backupDir + "/";


            File dir = new File(backupDir);
            // Creates the temp folder and any missing parents before the copy opens the file.
            dir.mkdirs();

            File inFile = new File(dbDir, "safenotesv3.db");
            File backupFile = new File(backupDir, "safenotesbackup.db");
            // An old backup is removed first so this run writes a fresh file.
            if ( backupFile.exists())
            {
                backupFile.delete();
                backupFile = new File(backupDir, "safenotesbackup.db");
            }

            // Sets the file readable by its owner only.
            backupFile.setReadable(true, true);

            // Copy the database file into the temp folder
            synchronized (lock) {
                InputStream in = null;
                OutputStream out1 = null;

                try {
                    in = new FileInputStream(inFile);
                    out1 = new FileOutputStream(backupFile);

                    // Copies in 1024-byte chunks until read reports no more data.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out1.write(buffer, 0, length);
                    }

                    in.close();
                    out1.close();
                } catch (Exception notOnPhone) {
                    // A failed copy closes both files and deletes the partial file, so no
                    // truncated database is left behind.
                    if (in != null) in.close();
                    if (out1 != null) out1.close();
                    if (backupFile.exists()) {
                        backupFile.delete();
                    }
                    return false;
                }
            }
        }
        catch ( Exception ex)
        {
            // Any other failure, including one while closing streams in the inner handler, also
            // reports false.
            return false;
        }

        return true;
    }

    /**
     * Dialog errors are ignored so the callback still gets the result.
     */
    protected void onFinished(Boolean result ) {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } catch ( Exception ex ) {}

        callback.onResult(result);
    }
    /**
     * Only the "showProgress" token opens the dialog, which is indeterminate and cannot be
     * cancelled.
     */
    protected void showProgressDialog(String... params) {
        try {
            if ( params[0].toString().equalsIgnoreCase("showProgress"))
                progressDialog = ProgressDialog.show(activity, "Preparing Database", "Please wait while the database is prepared for emailing.", true, false);
        } catch ( Exception ex) {}
    }

    @Override
    protected void onPostExecute( Object result) {
        onFinished((Boolean)result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showProgressDialog((String[])values);
    }

}
