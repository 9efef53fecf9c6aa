/*
 * Holds process-wide session state for the notes app in the fields of one Application object, and
 * wraps the private "SETTINGS" preferences file with plain and encrypted get/set pairs. onCreate
 * stores the object in a static field so that the static appContext() can hand it out, and
 * getAvailableBytes relies on that. Encrypted values go through one AesCipher with the fixed
 * secretKey string: they are written in encrypted form and decrypted on read. Smaller helpers
 * report a timestamp, the version name, recursive file sizes, free internal storage, external
 * storage mounting and network connectivity.
 */
package com.jaldalio.ben.safenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import base.BaseApplication;
import app.notes.AesCipher;
import app.notes.BackupRecord;

/**
 * Application object holding app-wide session state (lock flag, open note, note list search, the
 * editor's notes, cache) and helpers for the private "SETTINGS" preferences file.
 */
public class AppClass extends BaseApplication
{
    /**
     * Set only in onCreate, so appContext() returns null until the system has created the
     * application.
     */
    private static AppClass instance;

    private boolean locked;   //whether the PIN must be entered again
    public String searchColumn;
    public String searchFilter;
    public String searchIds;
    public BackupRecord currentNote;
    public BackupRecord savedNote;
    public BackupRecord originalNote;
    /**
     * Raw HashMap with no key or value types; callers cast whatever they read out.
     */
    public HashMap cache;

    public String settingsCached;
    public boolean databaseChanged;
    public int failedAttempts;

    private long noteId;
    private long lastActiveTime;
    private String currentFolder;
    private String pinNumber;
    /**
     * Key string passed to every encryptString and decryptString call in this class, so values
     * written by setEncryptedPreference are read back with the same key.
     */
    private final String secretKey = "YOUR_SECRET_KEY";

    /**
     * Single cipher object shared by the encrypted preference getter and setter.
     */
    AesCipher crypto = new AesCipher();

    public AppClass()
    {
        noteId = 0;
        locked = false;
        lastActiveTime = 0;
        searchColumn = "";
        currentFolder = "";
        pinNumber = "";
        searchFilter = "";
        searchIds = "";
        currentNote = null;
        savedNote = null;
        originalNote = null;
        cache = new HashMap();
        settingsCached = null;
        databaseChanged = false;
        failedAttempts = 0;
    }

    public static String currentTimestamp()
    {
        // The pattern uses a 24-hour clock, and Locale.US keeps the digits and separators fixed
        // whatever the device locale; a new formatter is built on each call, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormater.format(new Date());
    }

    public static Context appContext(){
        return instance;
    }

    public static long directorySize(File dir) {
        // Recursive: a directory's size is the sum of its children's sizes, and a plain file's
        // size is its length. For example, a folder holding files of 10 and 20 bytes plus a
        // subfolder with one 5-byte file gives 10 + 20 + 5 = 35.
        if (dir.isDirectory()) {
            long result = 0;
            for (File f : dir.listFiles())
                result += directorySize(f);
            return result;
        } else {
            return dir.length();
        }
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    public String getVersionName()
    {
        String retval = "";
        try {
            // Reads this package's versionName from the package manager; the result stays "" if
            // the lookup throws NameNotFoundException.
            retval = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return retval;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public long getNoteId()
    {
        return noteId;
    }


    public long getAvailableBytes()
    {
        //get remaining storage space
        long retval = -1;
        try
        {
            // Goes through the static appContext(), so this works only after onCreate has set
            // instance.
            File file = AppClass.appContext().getFilesDir();
            StatFs stat = new StatFs(file.getPath());
            stat.restat(AppClass.appContext().getFilesDir().getAbsolutePath());
            // Both factors are widened to long before multiplying, because 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, which is beyond int range.
            long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            retval = bytesAvailable;
        }
        catch (IllegalArgumentException e) { }

        // Still -1 when StatFs rejected the path with IllegalArgumentException.
        return retval;
    }

    /**
     * The partial PIN typed on the PIN screen, kept across the screen's rebuilds.
     */
    public String getPinNumber()
    {
        return pinNumber;
    }

    public void setPinNumber(String value)
    {
        pinNumber = value;
    }

    public boolean isSdCardAvailable()
    {
        // True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getCurrentFolder()
    {
        return currentFolder;
    }

    public String getPreference(String name, String defaultValue)
    {
        // All four preference helpers use this same private SETTINGS file; values written here are
        // stored as plain text, unlike those from setEncryptedPreference.
        SharedPreferences pref = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        return pref.getString(name, defaultValue);
    }

    public String getDecryptedPreference(String name, String defaultValue)
    {
        String retval = defaultValue;
        SharedPreferences pref = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        String value = pref.getString(name, defaultValue);
        try
        {
            // A stored value equal to the default is returned as it is, without decrypting, so a
            // missing key gives the default.
            if(!value.equals(defaultValue))
            {
                // Any exception from decryption is swallowed and the default is returned, so an
                // unreadable stored value reads as unset.
                retval = crypto.decryptString(secretKey, value);
            }
        }
        catch (Exception e) { }

        return retval;
    }

    public long getLastActiveTime()
    {
        return lastActiveTime;
    }

    public void setEncryptedPreference(String name, String value)
    {
        String encryptedValue = "";
        SharedPreferences pref = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        try {
            // If encryption throws, encryptedValue keeps its initial empty string, and that is
            // what gets stored under the name.
            encryptedValue = crypto.encryptString(secretKey, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefEditor.putString(name, encryptedValue);
        // apply() queues an asynchronous write, and commit() then writes synchronously, so the
        // value is on disk when the method returns.
        prefEditor.apply();
        prefEditor.commit();
    }

    public void setLocked(boolean value)
    {
        locked = value;
    }

    public void setNoteId(long value)
    {
        noteId = value;
    }

    public void setCurrentFolder(String value)
    {
        currentFolder = value;
    }

    public void setPreference(String name, String value)
    {
        SharedPreferences pref = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(name, value);
        // Same apply-then-commit pair as in setEncryptedPreference.
        prefEditor.apply();
        prefEditor.commit();
    }

    @Override
    public void onCreate()
    {
        // Assigned before super.onCreate(), so appContext() already returns this object while the
        // superclass's onCreate runs.
        instance = this;
        super.onCreate();
    }

    public void setLastActiveTime(long value)
    {
        lastActiveTime = value;
    }

    public boolean isNetworkAvailable()
    {
        try {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Counts as online only when an active network exists and reports itself both
            // available and connected; a null result means there is no active network.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            // Any exception from the connectivity lookup is printed, logged and treated as
            // offline.
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
            return false;
        }
    }

}
