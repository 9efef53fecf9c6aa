package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick a folder, a file to open, or a folder plus file name to save. It reads extras
 * DialogType ("folder", "open", "save"), VerifyWrite, StartPath and SaveFilename, and answers
 * through extras on the launching intent.
 */
public class FileBrowser extends ListActivity
{
  /**
   * Paths built by navigation always end in "/", so names are joined by plain concatenation, e.g.
   * "/a/" + "b.txt" gives "/a/b.txt"; StartPath is used exactly as passed.
   */
  private String currentPath = "/";                                             // Holds the path currently being viewed by the user
  /**
   * Stays "folder" only when the activity starts with no extras at all; with extras but no
   * DialogType it becomes "open".
   */
  String dialogType = "folder";                                                 // Folder, open (file), save (file)
  /**
   * Stays true only when no extras are passed; with extras, a missing VerifyWrite key reads as
   * false and the writability check is skipped.
   */
  Boolean verifyWrite = true;                                                   // If true, we need to check if the destination path is writable
  TextView pathView, titleView;                                                 // Holds path location
  EditText fileNameEdit;                                                        // Filename
  Button okButton, cancelButton;                                                // Ok and cancel buttons
  Activity hostActivity;                                                        // Handle to our parent activity
  AppClass app;                                                                 // Holds application-specific stuff


//****************************************************************************************************************************************************
//*                                                                       Record Current Activity Time                                               *
//****************************************************************************************************************************************************
  private void recordActivityTime()
  {
    // Stamps now as the last activity time; onResume compares against it to decide whether to
    // close for re-entry of the passcode.
    Calendar c;                                                                 // Used to get the current time
    c = Calendar.getInstance();                                                 // Whatever the current time is
    app.setLastActiveTime(c.getTimeInMillis());                                 // Set the last access to this time
  }


//****************************************************************************************************************************************************
//*                                                               This Routine Will List Files in a Folder                                           *
//****************************************************************************************************************************************************
  private String[] listFiles(File currentFolder)                                         // Should not show folders
  {
    // Returns the sorted names of non-folder entries; a non-directory or unreadable folder gives
    // an empty array, since File.list() returns null there.
    ArrayList myList = new ArrayList();                                         // Will hold our list of things
    File fl;                                                                    // Checks for directories
    String[] dirs;                                                              // List of directories / files
    String[] files;                                                             // Our file subset


    if (currentFolder.isDirectory())                                         // We need to list a directory
    {
      dirs = currentFolder.list();                                           // Get everything
      if (dirs != null)                                                         // Something exists
      {
        for (int i = 0;i < dirs.length;i++)                                     // Check everything
        {
          fl = new File(currentFolder.getPath(),dirs[i]);                    // Try to access this
          if (!fl.isDirectory()) myList.add(dirs[i]);                           // If it's not a directory, add it
        }
      }
    }
    // Natural String order is case-sensitive ("Z" before "a"); populateList re-sorts with
    // NameComparator, so this is not the order the user sees.
    Collections.sort(myList);                                                   // Sort everything

    files= new String[myList.size()];                                           // Make the file list that big
    myList.toArray(files);                                                      // Put them into the string list

    return files;                                                               // Send it back
  }

//****************************************************************************************************************************************************
//*                                                               This Routine Will List Folders in a Folder                                         *
//****************************************************************************************************************************************************
  private String[] listDirectories(File currentFolder)                                   // Should not show files
  {
    // Returns the sorted names of subfolders, with the same empty result for a non-directory or
    // unreadable folder.
    ArrayList myList = new ArrayList();                                         // List of folders to display
    File fl;                                                                    // Limit to only folders
    String[] dirs;                                                              // Will hold the directory list
    String[] files;                                                             // Will hold what's in that directory


    if (currentFolder.isDirectory())                                         // We need to list a directory
    {
      dirs = currentFolder.list();                                           // Get everything
      if (dirs != null)                                                         // Something exists
      {
        for (int i = 0;i < dirs.length;i++)                                     // Check everything
        {
          fl = new File(currentFolder.getPath(),dirs[i]);                    // Try to access this
          if (fl.isDirectory()) myList.add(dirs[i]);                            // Add it
        }
      }
    }
    Collections.sort(myList);                                                   // Sort everything

    files= new String[myList.size()];                                           // Make the file list that big
    myList.toArray(files);                                                      // Put them into the string list

    return files;                                                               // Send it back
  }

//****************************************************************************************************************************************************
//*                                                                     This Routine Will Populate the ListView                                      *
//****************************************************************************************************************************************************
  ArrayList entries = new ArrayList();                                          // Will hold our list of entries


  /**
   * One row of the list; name is relative to currentPath, or ".." for the parent row, and type is
   * "folder" or "file".
   */
  public class FileEntry
  {
    public String name = "";
    public String type = "";                                                    // Folder or file
  }


  /**
   * Orders entries by name ignoring case, e.g. "apple" before "Banana"; both arguments must be
   * FileEntry or the casts throw ClassCastException.
   */
  public class NameComparator implements Comparator                             // Use this for sorting
  {
    public int compareByName(FileEntry fe1, FileEntry fe2)                      // Compare these 2
    {
      return fe1.name.toLowerCase().compareTo(fe2.name.toLowerCase());          // It's as simple as this
    }


    @Override
    public int compare(Object arg0, Object arg1)                                // Generic comparator entry point
    {
      return compareByName((FileEntry)arg0,(FileEntry)arg1);                    // Compare by name
    }
  }


  /**
   * Rebuilds entries from currentPath: sorted folders, ".." first unless at "/", then in open or
   * save mode the sorted files after all folders. It also updates pathView and, outside folder
   * mode, the OK button, then installs a new adapter.
   */
  private void populateList()                                                   // Does not return anything - handles the listview on its own
  {
    FileEntry tempEntry;                                                        // Holds the temporary entry we just created
    File currentFolder = new File(currentPath);                                           // The current "file" the user has selected
    File fl;                                                                    // Use this to check if something is a directory
    String[] dirs;                                                              // Will hold the folder subset (we always show folders)
    String[] files;                                                             // Will hold the file subset (only for showing files)
    ArrayList myList;

    dirs = listDirectories(currentFolder);                                           // Get a list of current directories
    // A fresh list each call, so the adapter made below never shares rows with the previous
    // folder.
    entries = new ArrayList();                                                  // We have to destroy this
    for (int i = 0;i < dirs.length;i++)                                         // Add each entry to the list
    {
      fl = new File(currentFolder,dirs[i]);                                  // The name of the file to check
      tempEntry = new FileEntry();                                              // Put this into the list
      tempEntry.name = dirs[i];                                                 // The display name must also be the path name
      // The "file" branch is reached only if an entry stops being a folder between listing and
      // this check.
      if (fl.isDirectory()) tempEntry.type = "folder";                          // The type is a folder
      else tempEntry.type = "file";                                             // Not that this will ever be the case

      entries.add(tempEntry);                                                   // Add this fellow
    }
    Collections.sort(entries,new NameComparator());                             // Sort this thing

    // This will add a ".." entry to the list, as long as we're not in the root folder
    if (!currentPath.trim().equals("/"))                                  // If we're not in the root directory
    {
      tempEntry = new FileEntry();                                              // Create a new entry
      tempEntry.name = "..";                                                    // Dots to the parent folder
      tempEntry.type = "folder";                                                // It's a folder
      // Inserted after sorting so ".." stays first instead of being sorted among the folder names.
      entries.add(0,tempEntry);                                                 // Add this to the list
    }

    // In folder mode files are never listed and the OK button state is left untouched.
    if (!dialogType.trim().toLowerCase().equals("folder"))                      // If we need files
    {
      myList = new ArrayList();                                                 // Use this to hold other entries
      files = listFiles(currentFolder);                                              // Load the files
      for (int i = 0;i < files.length;i++)                                      // Loop thru all files
      {
        fl = new File(currentFolder,files[i]);                               // Check if file...
        tempEntry = new FileEntry();                                            // Add this separate list
        tempEntry.name = files[i];                                              // Same relative name
        if (fl.isDirectory()) tempEntry.type = "folder";                        // Folder's for our list
        else tempEntry.type = "file";                                           // This is a file (obviously)
        myList.add(tempEntry);                                                  // Include it in our list
      }
      Collections.sort(myList,new NameComparator());                            // Sort our file list entries
      // Folders, including "..", go ahead of the files, and each group keeps its own name order.
      myList.addAll(0, entries);                                                // Put our folders ahead of the files
      entries = myList;                                                         // This becomes our global list
      fl = new File(currentPath);                                               // Check this
      // OK is enabled only in save mode, for a non-blank name that resolves once joined to the
      // folder, and, when verifyWrite is true, only for a writable folder; with verifyWrite false
      // canWrite is never consulted. In open mode this always disables OK until a readable file is
      // tapped.
      if ((dialogType.equals("save")) && (fileNameEdit.getText().toString().trim().length() > 0) && (isValidPath(currentPath + fileNameEdit.getText().toString())) && (((fl.canWrite()) && (verifyWrite)) || (!verifyWrite)))
      {
        pathView.setText(currentPath);                                              // Set path name
        okButton.setEnabled(true);                                              // We set this folder as valid
      }
      else okButton.setEnabled(false);                                          // Nope, not valid
    }
    // pathView is what OK returns as DialogPath, so the text shown here is the result the caller
    // gets.
    pathView.setText(currentPath);                                                  // Set path name, don't update the actual object

    // Create an ArrayAdapter to handle our list of entries
    if ((this.app.getPreference("UseModern", "false")).toLowerCase().equals("false"))
    {
      // Any UseModern value other than "false" (ignoring case) selects list_modern; getView
      // applies the same test so recycled and new rows match.
      EntryAdapter te = new EntryAdapter(this, R.layout.list, entries);         // Our list will be populated from our entries array
      setListAdapter(te);                                                       // Set the array adapter list to be used by this view
    }
    else
    {
      EntryAdapter te = new EntryAdapter(this, R.layout.list_modern, entries);    // Our list will be populated from our entries array
      setListAdapter(te);                                                       // Set the array adapter list to be used by this view
    }
  }


//****************************************************************************************************************************************************
//*                                              Adapter to Handle File and Folder Entries Displayed in the Browser List                            *
//****************************************************************************************************************************************************
  private class EntryAdapter extends ArrayAdapter
  {
    /**
     * Same list instance as FileBrowser.entries at construction; populateList replaces that field,
     * which is why each refresh builds a new adapter.
     */
    private ArrayList entries;                                                  // Will map our list entries to what's on the screen


    public EntryAdapter(Context context, int textViewResourceId, ArrayList entries)
    {
      super(context, textViewResourceId, entries);                              // Set this now
      this.entries = entries;                                                   // Points to our app array
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View v = convertView;                                                     // Use this to set the items of the list
      // Recycled rows are reused as they are; only a fresh row is inflated.
      if (v == null)                                                            // We need to load the current entry
      {
        LayoutInflater vi = hostActivity.getLayoutInflater();                   // Will map this list entry view

        if (FileBrowser.this.app.getPreference("UseModern", "false").toLowerCase().equals("false")) v = vi.inflate(R.layout.list,null);
        else v = vi.inflate(R.layout.list_modern, null);
      }
      FileEntry entry = (FileEntry)entries.get(position);                       // Get current entry
      if (entry != null)                                                        // Found it
      {
        TextView name = (TextView)v.findViewById(R.id.entry_name);              // Displayed name of the entry
        // The item click handler reads this view's text to tell folders from files, so it must
        // keep showing entry.type.
        TextView path = (TextView)v.findViewById(R.id.entry_type);              // Also the path name
        ImageView img = (ImageView)v.findViewById(R.id.entry_image);            // What type of entry is this?
        if (name != null) name.setText(entry.name);                             // Display the name
        if (path != null) path.setText(entry.type);                             // Save this, as well
        if (img != null)                                                        // Set the right icon
        {
          // ".." is checked before the type because its row is also typed "folder".
          if (entry.name.equals("..")) img.setImageResource(R.drawable.ic_back);// Going up
          else if (entry.type.equals("folder")) img.setImageResource(R.drawable.ic_folder);// Folder
          else img.setImageResource(R.drawable.ic_file);                        // File
        }
      }
      return v;                                                                 // Send it back
    }
  }                                                                             // End of adapter class


  /**
   * True when the path can be canonicalised; getCanonicalPath does not require the file to exist,
   * so a name for a new file passes, and only an IOException fails it.
   */
  public static boolean isValidPath(String path)                                // True if the path can be resolved
  {
    File f = new File(path);
    try
    {
      f.getCanonicalPath();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }                                                                             // End of file validation


//****************************************************************************************************************************************************
//*                                                                   Initiation Code for the File Browser                                         *
//****************************************************************************************************************************************************
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    app = (AppClass)getApplicationContext();                                    // Important stuff
    // Any UseModern value other than "false" (ignoring case) picks the modern layout and a blue
    // action bar; otherwise the bar is black.
    if ((this.app.getPreference("UseModern", "false")).toLowerCase().equals("false"))
    {
      setContentView(R.layout.main);
      getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,0,0,0)));
    }
    else
    {
      setContentView(R.layout.main_modern);
      getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
    }
    hostActivity = this;                                                        // Make sure we know about the host
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);                 // Draw behind the system bars

    // Assign handles
    pathView = (TextView)findViewById(R.id.title);                              // Save current displayed path here
    okButton = (Button)findViewById(R.id.okButton);                             // Command to accept folder
    cancelButton = (Button)findViewById(R.id.cancelButton);                     // Exit this thing
    titleView = (TextView)findViewById(R.id.dialogTitle);                       // Dialog title
    fileNameEdit = (EditText)findViewById(R.id.fileNameEdit);                        // Only for save file
    pathView.setHorizontallyScrolling(true);                                    // Make this auto-scroll left or right

    Bundle extras = this.getIntent().getExtras();
    if (extras != null)
    {
      dialogType = extras.getString("DialogType");                              // Save this
      // A missing DialogType with other extras present means open mode.
      if (dialogType == null) dialogType = "open";                              // Default is a loading a file
      dialogType = dialogType.toLowerCase();                                    // Make this lowercase
      verifyWrite = extras.getBoolean("VerifyWrite");                           // If we need to verify that the dest path is writable

      String thePath = extras.getString("StartPath");                           // The path to start in
      if (thePath != null) currentPath = thePath;
    }

    if (dialogType.trim().toLowerCase().equals("open"))                         // They're looking for a file
    {
      titleView.setText("Select File");                                         // Set the right dialog title
      fileNameEdit.setVisibility(View.GONE);                                         // Hide the file name window
    }
    else if (dialogType.trim().toLowerCase().equals("save"))                    // We're saving a file
    {
      titleView.setText("Save File As...");                                     // Set the right dialog title
      fileNameEdit.setVisibility(View.VISIBLE);                                        // Show the file name window
      // extras is non-null here because "save" can only come from extras. Without a non-blank
      // SaveFilename, OK keeps the layout's initial state until typing or a tap changes it.
      if ((extras.getString("SaveFilename") != null) && (extras.getString("SaveFilename").trim().length() > 0))
      {
        fileNameEdit.setText(extras.getString("SaveFilename").trim());               // Set current filename
        okButton.setEnabled(true);                                              // They can get started
      }
    }
    else                                                                        // This is only folder selection
    {
      titleView.setText("Select Folder");                                       // Set the right dialog title
      fileNameEdit.setVisibility(View.GONE);                                         // Don't show the file name window
    }

//----------------------------------------------------------------  Interface Handlers  ------------------------------------------------------------------
    okButton.setOnClickListener(new View.OnClickListener()                      // OK button, should accept this folder as valid
    {
      public void onClick(View v)
      {
        String error = "";                                                      // Gets set if there's something wrong
        // These checks run in order and each one overwrites error, so the message shown is from
        // the last rule that fails.
        if ((dialogType.equals("folder")) && (pathView.getText().length() <= 0))        // Folder has not been set
          error = "Please select a valid folder.";               // That's the error
        if ((dialogType.equals("open")) && (pathView.getText().length() <= 0))      // File has not been set
          error = "Please select an existing file.";             // That's the error
        if ((dialogType.equals("save")) && (pathView.getText().length() <= 0))      // Folder has not been set
          error = "Please select a valid folder.";               // That's the error
        if ((dialogType.equals("save")) && (fileNameEdit.getText().length() <= 0))      // No filename set
          error = "Please provide a valid filename.";            // This is a problem
        // The join relies on pathView text ending in "/", e.g. "/a/" + "n.txt".
        if ((dialogType.equals("save")) && (!isValidPath(pathView.getText().toString() + fileNameEdit.getText().toString())))
          error = "Please provide a valid filename.";            // This is also a problem

        if (error.length() > 0)                                                 // We need to show this error
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);  // Show that popup
          builder.setTitle("Warning").setMessage(error);                        // Set the title and message
          builder.setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener()// This thing can only be dismissed if OK button is clicked
          {
            public void onClick(DialogInterface arg0,int arg1)
            {
            }
          });
          builder.show();                                                       // DISPLAY THIS THING
          return;                                                               // We are done
        }                                                                       // End of checking for completion of needed data

        // An existing target asks first; "Yes" returns with DialogFileReplace true, while "No"
        // leaves the browser open so another name can be chosen.
        if ((dialogType.equals("save")) && (new File(pathView.getText().toString() + fileNameEdit.getText().toString()).exists()))
        {                                                                       // File exists, we need to overwrite
          error = "Do you want to overwrite this file?";                        // Ask if they want to do this
          AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);  // Show that popup
          builder.setTitle("File Exists").setMessage(error);                    // Set the title and message
          builder.setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener()// This thing can only be dismissed if a button is clicked
          {
            public void onClick(DialogInterface arg0,int arg1)
            {
              Intent intent = hostActivity.getIntent();                         // Get the current intent
              intent.putExtra("DialogType",dialogType);                         // Hold the current dialog type
              intent.putExtra("DialogPath",pathView.getText().toString());// Save this
              intent.putExtra("DialogFile",fileNameEdit.getText().toString());// This is the actual filename of the dest
              intent.putExtra("DialogFileReplace", true);                      // We need to overwrite
              intent.setData(Uri.fromFile(new File(pathView.getText().toString() + fileNameEdit.getText().toString())));
              setResult(RESULT_OK,intent);                                      // Return the path we've stepped through
              hostActivity.finish();                                            // Bye bye
            }
          });
          builder.setNegativeButton("No", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog,int which)
            {
            }                                                                   // Do nothing
          });
          builder.show();                                                       // DISPLAY THIS THING
          return;                                                               // We are done
        }                                                                       // End of checking for overwriting an existing file

        // Reuses the launching intent, so its original extras go back along with these; for "save"
        // DialogPath is the folder and DialogFile the name, kept separate.
        Intent intent = hostActivity.getIntent();                               // Get the current intent
        intent.putExtra("DialogType",dialogType);                               // Hold the current dialog type
        intent.putExtra("DialogPath",pathView.getText().toString());      // Return the path we've stepped through
        intent.putExtra("DialogFile",fileNameEdit.getText().toString());      // This is the actual filename of the dest
        intent.putExtra("DialogFileReplace",false);                              // We don't have to overwrite
        intent.setData(Uri.fromFile(new File(pathView.getText().toString() + fileNameEdit.getText().toString())));
        setResult(RESULT_OK,intent);                                            // Return the path we've stepped through
        hostActivity.finish();                                                  // Bye bye
      }                                                                         // End of OK button click handler
    });

    cancelButton.setOnClickListener(new View.OnClickListener()                  // Cancel button, should just exit without a valid folder
    {
      public void onClick(View v)
      {
        // Cancel adds only DialogType to the original extras, with RESULT_CANCELED so the caller
        // can tell which dialog was closed.
        Intent intent = hostActivity.getIntent();                               // Need to send the current dialog type back to the main app
        intent.putExtra("DialogType",dialogType);                               // We only care about the dialog type
        setResult(RESULT_CANCELED,intent);                                      // Tell the main app we exited without deciding
        hostActivity.finish();                                                  // Bye bye
      }
    });

    // Text view editor to watch for "Save File" operations - enable or disable the okButton based on whether or not they've selected a valid filename
    fileNameEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
      }                                       // Not using this

      public void beforeTextChanged(CharSequence s,int start,int count,int after)
      {
      }              // Not using this

      // Re-checks on every keystroke with the same rules as populateList, and only in save mode.
      public void onTextChanged(CharSequence s,int start,int before,int count)
      {
        if (dialogType.equals("save"))
        {
          String path = pathView.getText().toString();                          // This is the current folder
          String filename = fileNameEdit.getText().toString();                        // The custom filename
          File f = new File(path);                                              // Check this for the folder
          if ((dialogType.equals("save")) && (filename.trim().length() > 0) && (isValidPath(path + filename)) && (((f.canWrite()) && (verifyWrite)) || (!verifyWrite)))
            okButton.setEnabled(true);           // We set this folder as valid
          else okButton.setEnabled(false);                                  // Nope, not valid
        }
      }
    });

    // Tap on an item in the list
    this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> arg0,View myView,int myItemInt,long mylng)
      {
        File file, fl;                                                          // These will check the entry we clicked for being a folder or not
        TextView tv = (TextView)myView.findViewById(R.id.entry_name);           // Text of item they selected, relative folder name
        TextView fn = (TextView)myView.findViewById(R.id.entry_type);           // Folder / file, path of entry

        // Going up from "/a/b/" takes the parent "/a", so currentPath becomes "/a/"; from "/a/"
        // the parent is "/" and currentPath is set to exactly "/" with no doubled slash.
        if (tv.getText().equals(".."))                                          // We need to go up one directory
        {
          file = new File(currentPath);                                        // Get the current directory
          file = file.getParentFile();                                          // We may need to just go up one either way
          if ((file != null) && (!file.getPath().equals("/"))) currentPath = file.getPath() + "/";// This is the new current
          else currentPath = "/";
        }
        else if (fn.getText().toString().toLowerCase().equals("folder")) currentPath = currentPath + tv.getText() + "/";// We entered a relative path

        // ".." rows land here too, since their type is "folder", so the list refreshes after
        // moving either up or down.
        if (fn.getText().toString().toLowerCase().equals("folder"))             // The current item is a folder
        {
          fl = new File(currentPath);                                          // Check this folder and its permissions
          pathView.setText(currentPath);                                         // Save this path as the current
          populateList();                                                       // Update the location and contents of the screen
          // With verifyWrite false any folder enables OK when saving; in open or folder mode
          // entering a folder always disables it.
          if ((dialogType.equals("save")) && (((fl.canWrite()) && (verifyWrite)) || (!verifyWrite)))
          {
            okButton.setEnabled(true);                                          // We set this folder as valid
          }
          else okButton.setEnabled(false);                                      // Nope, not valid
        }
        else                                                                    // This is a file, see if we accept files
        {
          file = new File(currentPath + tv.getText().toString());              // This will be our full path check
          fl = new File(currentPath);                                          // This tests for path writability
          // Tapping a file in save mode copies its name into the filename box, so pressing OK
          // afterwards reaches the overwrite prompt.
          if ((dialogType.equals("save")) && (tv.getText().toString().trim().length() > 0) && (isValidPath(currentPath + tv.getText().toString())) && (((fl.canWrite()) && (verifyWrite)) || (!verifyWrite)))
          {
            pathView.setText(currentPath);                                         // Set the base path
            fileNameEdit.setText(tv.getText());                                  // Set the filename
            okButton.setEnabled(true);                                          // We set this folder as valid
          }
          else if ((dialogType.equals("open")) && (file.canRead()))             // We're just reading a file
          {
            // In open mode pathView holds the full file path, which OK returns as DialogPath with
            // an empty DialogFile.
            pathView.setText(currentPath + tv.getText());                          // Load up the full path
            fileNameEdit.setText("");                                           // No filename
            okButton.setEnabled(true);                                          // We set this folder as valid
          }
          else                                                                  // Nope, something wasn't right, so reset the form
          {
            pathView.setText(currentPath);                                         // Original path only
            fileNameEdit.setText("");                                           // Empty it
            okButton.setEnabled(false);                                         // Nope, not valid
          }
        }                                                                       // End of checking for a folder vs a file on item selection
      }                                                                         // End of defining what to do when a list item is clicked (not its button)
    });                                                                         // End of list item click handler

    populateList();                                                             // Fill the list with the current folder's contents
  }                                                                             // End of onCreate routine


  @Override
  public void onDestroy()                                                       // Make sure we get rid of everything on exit
  {
    super.onDestroy();
    System.gc();                                                                // Garbage collection is optional, but always nice
  }


  @Override
  public void onPause()                                                         // Application is leaving
  {
    super.onPause();                                                            // Default routine

    if (!suppressStamp) recordActivityTime();                                   // Stamp the activity time so the lock timeout is measured from now
    System.gc();                                                                // Garbage collection is optional, but always nice
  }


  private boolean suppressStamp = false;                                        // See if we should not stamp the activity time


  @Override
  public void onResume()
  {
    super.onResume();                                                           // Default routine

    Calendar c = Calendar.getInstance();                                        // Get the current time
    long currentTime = c.getTimeInMillis();                                     // Get the time in milliseconds
    long timeDiff = currentTime - app.getLastActiveTime();                      // How long ago was the activity in this app?
    // 60000 ms is one minute since the last stamp; beyond that the current folder is cleared and
    // this screen closes instead of resuming.
    if (timeDiff > 60000)                                                       // We should re-authenticate for the passcode
    {
      app.setLocked(true);                                                      // Make sure we gotta enter it
      app.setCurrentFolder("");                                                 // Erase the current path
      this.finish();                                                            // Kill them
    }
  }
}                                                                               // End of program
