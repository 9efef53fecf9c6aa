package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import java.util.Calendar;

/**
 * Shows help text for the screen named by the "screen" extra: "pin", "list", "edit" or "settings",
 * matched after trimming and ignoring case.
 */
public class Help extends Activity
{
  TextView screenText;
  AppClass app;                                                                 // Holds application-specific stuff


//****************************************************************************************************************************************************
//*                                                                          Record the Activity Time                                              *
//****************************************************************************************************************************************************
  private void recordActivityTime()
  {
    // Stamps now as the last activity time that onResume checks against.
    Calendar c;                                                                 // Used to get the current time
    c = Calendar.getInstance();                                                 // Whatever the current time is
    app.setLastActiveTime(c.getTimeInMillis());                                 // Set the last access to this time
  }


//****************************************************************************************************************************************************
//*                                                                   Initiation Code for Our Help Class                                           *
//****************************************************************************************************************************************************
  @Override                                                                     // Start Help screen
  protected void onCreate(Bundle savedInstanceState)                            // Standard
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);                                              // Help screen layout
    app = (AppClass)getApplicationContext();                                    // Important stuff
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    // Assign handles
    screenText = (TextView)findViewById(R.id.helpMessageText);                  // Ho that's a lot of text

    Bundle extras = this.getIntent().getExtras();                               // See what screen we're looking at
    if (extras != null)                                                         // Might be help for the list, notes, pin screens, or settings
    {
      String screen = extras.getString("screen");                               // The screen we want to show help for
      // Any other value leaves whatever text the help layout sets.
      if (screen.trim().toLowerCase().equals("pin")) screenText.setText(R.string.pinScreenHelp);// Pin screen
      else if (screen.trim().toLowerCase().equals("list")) screenText.setText(R.string.noteListHelp);// List screen
      else if (screen.trim().toLowerCase().equals("edit")) screenText.setText(R.string.noteEditHelp);// Edit screen
      else if (screen.trim().toLowerCase().equals("settings")) screenText.setText(R.string.settingsHelp);// This is settings
    }
  }                                                                             // End of onCreate routine


//****************************************************************************************************************************************************
//*                                                                Handle the Back Button                                                          *
//****************************************************************************************************************************************************
  @Override
  public boolean onKeyDown(int keyCode,KeyEvent event)                          // We are catching the back button
  {
    // A repeat count of 0 means holding Back stamps and finishes only once; the key is still
    // passed to super afterwards.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
    {
      recordActivityTime();                                                     // We are finished as far as we know
      finish();                                                                 // Return from this activity
    }
    return super.onKeyDown(keyCode,event);                                      // Handle events the regular way
  }                                                                             // End of key release handler


  @Override                                                                     // Terminate Help screen
  public void onPause()
  {
    super.onPause();
    // Stamped on every pause so onResume measures the minute from the moment the user left.
    recordActivityTime();                                                       // We need to re-auth if they leave us
    System.gc();                                                                // Garbage collection is optional, but always nice
  }


  @Override
  public void onResume()                                                        // Go ahead and check "from status" and do an authorization check
  {
    super.onResume();                                                           // Default

    Calendar c = Calendar.getInstance();                                        // Get the current time
    long currentTime = c.getTimeInMillis();                                     // Get the time in milliseconds
    long timeDiff = currentTime - app.getLastActiveTime();                      // How long ago was the activity in this app?
    // 60000 ms is one minute; beyond that the note folder is cleared and the screen closes.
    if (timeDiff > 60000)                                                       // We should re-authenticate for the passcode
    {
      app.setLocked(true);                                                      // Make sure we gotta enter it
      app.setCurrentFolder("");                                                 // Erase the current note folder
      this.finish();                                                            // Kill them
    }
    else app.setLocked(false);                                                  // Activity is good - we came back quick enough without a problem
  }
}                                                                               // End of program
