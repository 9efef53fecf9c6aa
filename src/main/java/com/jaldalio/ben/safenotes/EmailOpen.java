/*
 * Imports a notes database file handed to the app through a content or file URI and swaps it in as
 * the live database. After the user agrees, it copies the incoming stream into a temporary file
 * and checks it with NoteDatabase.readDeviceIdFromFile. It then moves the current database to the
 * ".old" name and renames the temporary file into its place. Each outcome shows a dialog whose Ok
 * button resets the app's last-active time and closes the activity. An intent without a content or
 * file scheme ends the activity and exits the process at once.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.notes.NoteDatabase;

public class EmailOpen extends Activity {

    /**
     * The application object, used here for preferences, the last-active time and the note list's
     * search fields.
     */
    AppClass app;
    Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppClass)getApplicationContext();

        // The value is lowercased before comparing, so "false" in any case picks the normal
        // layout, and any other stored value, such as "yes", picks the dark one.
        String color = app.getPreference("UseModern", "false").toLowerCase();
        if(color.equals("false")) //normal color
        {
            setContentView(com.jaldalio.ben.safenotes.R.layout.activity_email_open);
        }
        else  //modern color
        {
            setContentView(R.layout.activity_email_open_dark_);
        }

        activity = this;
        // Same edge-to-edge window setting as ColorPicker uses.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Intent intent = getIntent();
        // getScheme() is null for an intent that carries no data URI; that case falls to the outer
        // else and exits.
        if(intent.getScheme() != null) {
            if (intent.getScheme().equals("content") || intent.getScheme().equals("file")) {
                AlertDialog.Builder saveDialog = new AlertDialog.Builder(activity);
                saveDialog.setMessage("Would you like to use this database instead of your current database?" +
                                " If you select yes, your current database will be renamed to \"safenotesv3.old\".")
                        .setTitle("Replace Database?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Switched off before the copy starts, so it stays off even if the
                            // import below fails.
                            app.setPreference("UseFingerprint", "false");
                            File temp = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                            // Removes a temporary file left over from an earlier attempt.
                            if (temp.exists()) temp.delete();

                            // Reads the URI from the launching intent through the content
                            // resolver, which opens both content and file schemes.
                            InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
                            File output = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");

                            OutputStream out = new FileOutputStream(output);
                            try {
                                byte buf[] = new byte[1024];
                                int len;
                                // read() returns -1 at the end of the stream, which ends the loop;
                                // each chunk holds at most 1024 bytes, and only its first len
                                // bytes are written.
                                while ((len = inputStream.read(buf)) > 0)
                                    out.write(buf, 0, len);
                            } finally {
                                // The finally block closes both streams whether or not the copy
                                // threw; an exception from the copy still reaches the outer catch.
                                out.close();
                                inputStream.close();
                            }

                            File temp2 = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                            // The device id serves only as a validity check here: a result of
                            // "ERROR" marks the file as not a database.
                            String deviceId = NoteDatabase.readDeviceIdFromFile(app, temp2);

                            if (deviceId.equals("ERROR")) {
                                File temp3 = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                                // The rejected copy is deleted so that no temporary file is left
                                // behind.
                                if (temp3.exists()) temp3.delete();

                                AlertDialog.Builder compDialog = new AlertDialog.Builder(activity);
                                compDialog.setMessage("This file is not a valid Safe Notes database file.")
                                        .setTitle("Error").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        resetActiveTime();
                                        finish();
                                    }
                                });
                                AlertDialog alert = compDialog.create();
                                alert.show();
                                // This returns from the Yes click handler only; the error dialog
                                // stays up until its Ok button finishes the activity.
                                return;
                            }


                            File old = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.old");
                            // Deleting the previous backup first leaves the ".old" name free for
                            // the rename below.
                            if (old.exists()) old.delete();

                            File oldOutputFile = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db");
                            // Order matters: the live database moves to ".old" before the
                            // temporary file takes the ".db" name, so the new file never lands on
                            // the one being kept as a backup.
                            if (oldOutputFile.exists())
                                oldOutputFile.renameTo(new File(NoteDatabase.getFilesDirectory(), "safenotesv3.old"));

                            File outputFile = new File(NoteDatabase.getFilesDirectory(), "safenotesv3.temp");
                            if (outputFile.exists())
                                outputFile.renameTo(new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db"));

                        } catch (Exception e) {
                            AlertDialog.Builder errDialog = new AlertDialog.Builder(activity);
                            // Any failure in copying, checking or renaming lands here and shows
                            // the exception's message; the fingerprint preference change made
                            // earlier is not undone.
                            errDialog.setMessage("Your database was not replaced: " + e.getMessage())
                                    .setTitle("Error").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resetActiveTime();
                                    finish();
                                }
                            });
                            AlertDialog alert = errDialog.create();
                            alert.show();
                            return;
                        }

                        try {
                            AlertDialog.Builder compDialog = new AlertDialog.Builder(activity);
                            // Reached only when no exception was thrown in the import above.
                            compDialog.setMessage("Your database has been replaced for the next time your lanuch Safe Notes.")
                                    .setTitle("Complete").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resetActiveTime();
                                    // Clears the note list's search, which belonged to the
                                    // replaced database.
                                    app.searchColumn = "";
                                    app.searchFilter = "";

                                    finish();
                                }
                            });

                            AlertDialog alert = compDialog.create();
                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resetActiveTime();
                        finish();
                    }
                });
                AlertDialog alert = saveDialog.create();
                alert.show();
            }
            else
            {
                finish();
                // Called after finish(), this ends the whole process rather than only this
                // activity.
                System.exit(0);
            }
        }
        else
        {
            finish();
            System.exit(0);
        }
    }

    private void resetActiveTime()
    {
        // Zeroes the shared last-active time on the application object; the Ok and No buttons call
        // this before finish().
        app.setLastActiveTime(0);
    }
}
