package com.jaldalio.ben.safenotes;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class MyBackupAgent extends BackupAgentHelper
{
  /**
   * A static zero-length array used only as a monitor, shared by every holder of backupLock, so
   * backup and restore never overlap other code locking it.
   */
  static final Object[] backupLock = new Object[0];	                            // Use this to access the "back up" threads so they don't run at the same time


  /**
   * Current date and time in the device's default locale format, stored as text.
   */
  public static String currentDateString()
  {
    Date toDate = new Date();
    DateFormat toDF = DateFormat.getDateTimeInstance();
    return toDF.format(toDate);
  }


//****************************************************************************************************************************************************
//*                                                       This Handles Interacting With the System Settings Preference Store                              *
//****************************************************************************************************************************************************
  public String getPref(String key, String defVal)                              // Retrieve string value from preferences store
  {
    return this.getSharedPreferences("SETTINGS", 0).getString(key, defVal);     // Now send it back
  }


  public void setPref(String key, String value)                                 // Put string value into preferences store
  {
    SharedPreferences settings = this.getSharedPreferences("SETTINGS",0);       // Will save for the future!
    SharedPreferences.Editor editor = settings.edit();                          // This is how we'll set these things
    editor.putString(key, value);                                               // Save this
    // apply() writes asynchronously, so the value is in memory at once but may reach disk later.
    editor.apply();                                                             // Roger that
  }


  @Override
  public void onBackup(ParcelFileDescriptor oldState,BackupDataOutput data,ParcelFileDescriptor newState) throws IOException
  {
    Log.i("BACKUP","Backup started");                                           // Log this event

    boolean useGoogleCloud = this.getPref("UseGoogleCloud", "false").toLowerCase().trim().equals("true");
    // A non-numeric BackupType throws NumberFormatException out of onBackup.
    int backupType = Integer.valueOf(this.getPref("BackupType", "0").trim());

    // Runs only when UseGoogleCloud is "true" (ignoring case and spaces) or BackupType is 1 or 3;
    // otherwise nothing is written and LastBackupDate is kept.
    if ((useGoogleCloud) || (backupType == 1) || (backupType == 3))
    {
      synchronized (backupLock)
      {
        super.onBackup(oldState, data, newState);                               // We synchronize with everything else that's going on
      }
      // Set only after super.onBackup returns without throwing.
      this.setPref("LastBackupDate", currentDateString());                      // Update our backup date
    }

    Log.i("BACKUP","Backup ended");                                             // Log this event
  }


  @Override
  public void onCreate()
  {
    // Restore matches data by these keys, so renaming "prefs" or "notedata" leaves earlier backups
    // unrestored; "SETTINGS" must match the store used by getPref and setPref.
    addHelper("prefs", new SharedPreferencesBackupHelper(this, "SETTINGS"));    // Add prefs helper to agent
    addHelper("notedata", new FileBackupHelper(this, "safenotesv3.db"));        // Add the database helper to the agent
  }


  @Override
  public void onRestore(BackupDataInput data,int appVersionCode,ParcelFileDescriptor newState) throws IOException
  {
    Log.i("BACKUP","Restore started");                                          // Log this event

    synchronized (backupLock)
    {
      super.onRestore(data,appVersionCode,newState);                            // We synchronize with everything else that's going on
    }

    Log.i("BACKUP","Restore ended");                                            // Log this event
  }                                                                             // End of restore handler
}                                                                               // End of back up agent helper class
