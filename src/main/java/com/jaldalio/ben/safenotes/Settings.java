/*
 * Lets the user edit display preferences, the backup type, and the PIN, security question and
 * answer kept in NoteDatabase. onCreate binds the views and listeners. onResume runs after it and
 * on every return: it loads each toggle from app.cache when an earlier onPause cached it,
 * otherwise from stored preferences, and reads the PIN data from a newly opened database. onPause
 * closes that database and caches the toggles so they survive a trip away. Saving, Cancel and
 * declining the back-key prompt remove cached entries and record the last active time before
 * finishing, and onResume closes the screen after more than a minute away.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.util.Calendar;

import org.tmatesoft.sqljet.core.SqlJetException;

import app.notes.BiometricChecks;
import app.notes.FingerprintHandler;
import app.notes.NoteDatabase;

public class Settings extends Activity {
	ToggleButton notesModeToggle;
	ToggleButton hideLinksToggle;
	CheckBox showPasswordCheck;
	CheckBox modernModeCheck;
	CheckBox fingerprintCheck;
	TextView lastBackupDateView;
	TextView lastBackupLabel;
	Button backupTypeButton;
	LinearLayout container;
	ScrollView scrollView;
	AppClass app;
	Activity activity;
	NoteDatabase database;
	/**
	 * These hold lowercase "true"/"false" values loaded in onResume, and onKeyDown compares the
	 * widgets against them. When restored from the cache they are the cached values, not the
	 * stored ones.
	 */
	String savedNoteMode = "false";
	String savedHideLinks = "false";
	String savedModernMode = "false";
	String savedFingerprint = "false";
	/**
	 * savedPin is also passed to changePin as the old PIN. The placeholder "DUMY" here means no
	 * PIN is set, because saveAll stores it when the PIN field is empty.
	 */
	String savedPin;
	String savedQuestion;
	String savedAnswer;
	EditText pinField;
	EditText questionField;
	EditText answerField;
	Button saveButton;
	Button resetButton;
	Boolean hasSavedState = false;
	/**
	 * Loaded in onResume. The button's tag holds the current choice, and onKeyDown compares the
	 * two to detect a change.
	 */
	int backupType = 0;
	/**
	 * These values are also positions in the backup_choices array: setBackupType indexes it with
	 * them, and the chooser compares its item index to them.
	 */
	final int BACKUP_NONE = 0;
	final int BACKUP_LOCAL = 1;
	final int BACKUP_GOOGLE_DRIVE = 2;
	final int BACKUP_BOTH = 3;
	
	/**
	 * When true, the back key leaves without the unsaved-changes prompt and marks the app
	 * locked.
	 */
	boolean discardChanges = false;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppClass)this.getApplicationContext();
        // Any stored UseModern value other than "false" (ignoring case) selects the modern layout
        // and the blue action bar.
        if(app.getPreference("UseModern", "false").toLowerCase().equals("false")) {
        	setContentView(R.layout.activity_settings);
       	 	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,0,0,0)));
        }
        else { 
        	setContentView(R.layout.activity_settings_modern);
          	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255,51,100,253)));
        }
        activity = this;
        
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setTitle("Safe Notes " + app.getVersionName());
        pinField = (EditText)findViewById(R.id.pinNumberText);
        questionField = (EditText)findViewById(R.id.querryTypeText);
        answerField = (EditText)findViewById(R.id.alternateIdText);
        showPasswordCheck = (CheckBox)findViewById(R.id.showPasswordCheck);
        modernModeCheck = (CheckBox)findViewById(R.id.modernModeCheck);
        lastBackupDateView = (TextView)findViewById(R.id.lastBackupDate);
        lastBackupLabel = (TextView)findViewById(R.id.lastBackupLabel);
        fingerprintCheck = (CheckBox)findViewById(R.id.useFingerprintCheck);
        backupTypeButton = (Button)findViewById(R.id.backupTypeButton);
        backupTypeButton.setOnClickListener(backupTypeListener);
        notesModeToggle = (ToggleButton)findViewById(R.id.settingsNotesModeToggle);
        hideLinksToggle = (ToggleButton)findViewById(R.id.linksPreviewToggleBtn);
        saveButton = (Button)findViewById(R.id.saveSettingsBtn);
        resetButton = (Button)findViewById(R.id.cancelSettingsBtn);
        container = (LinearLayout)findViewById(R.id.settingsContainer);
        scrollView = (ScrollView)findViewById(R.id.scrollSettingsView);
        saveButton.setOnClickListener(saveListener);
        resetButton.setOnClickListener(resetListener);
        
        // onPause sets settingsCached to "YES". Any non-null value here is taken to mean the screen
        // was paused before, so resume restores cached toggles instead of stored preferences.
        if(app.settingsCached != null) hasSavedState = true;
                 
        // Hidden unless the availability check returns true. BiometricChecks is used from Android
        // P on, FingerprintHandler before that, and any exception leaves the box hidden.
        fingerprintCheck.setVisibility(View.GONE);
        try {       	
        	Boolean fingerprintAvailable = false;
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        	{
        		fingerprintAvailable = BiometricChecks.canUseBiometric(activity);   		
        	}
        	else
        	{
        		fingerprintAvailable = FingerprintHandler.isFingerprintAvailable(activity);          		
        	}

			if (fingerprintAvailable) {
					// Only allow the setting to be shown if fingerprint authentication is available
					fingerprintCheck.setVisibility(View.VISIBLE);
			}	

        } catch (Exception e) { }     
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
        try { getMenuInflater().inflate(R.menu.settings, menu); }
        catch(Exception e) { }
        return true;
    }   
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// onPause normally closed it already; the isOpen check avoids closing it twice.
    	if(database != null && database.isOpen()) database.closeDb();
    	System.gc();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a press is handled, so holding the key does not raise the prompt
		// again and again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(discardChanges) {
				app.setLocked(true);
				finish(); 
				return false;
			}
			
			// Check to see if they made any changes and prompt them to save them if they did
			boolean foundChanges = false;
			// The field shows "" for the stored placeholder "DUMY".
			if(!pinField.getText().toString().equals(savedPin.equalsIgnoreCase("DUMY") ? "" : savedPin)) foundChanges = true;
			if(!questionField.getText().toString().equals(savedQuestion)) foundChanges = true;
			if(!answerField.getText().toString().equals(savedAnswer)) foundChanges = true;
			if(!savedNoteMode.toLowerCase().equals(Boolean.toString(notesModeToggle.isChecked()).toLowerCase())) foundChanges = true;
			if(!savedHideLinks.toLowerCase().equals(Boolean.toString(hideLinksToggle.isChecked()).toLowerCase())) foundChanges = true;    	
			if(!savedModernMode.toLowerCase().equals(Boolean.toString(modernModeCheck.isChecked()).toLowerCase())) foundChanges = true;
			if(!savedFingerprint.toLowerCase().equals(Boolean.toString(fingerprintCheck.isChecked()).toLowerCase())) foundChanges = true;
			// The tag is the Integer set by setBackupType, so this compares the loaded type with
			// the current choice.
			if(backupType != (Integer)backupTypeButton.getTag()) foundChanges = true;
	
			if(foundChanges) {   	        
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        switch (which){
		    	        // Yes saves. saveAll finishes only if every write succeeds; otherwise the
		    	        // screen stays open.
		    	        case DialogInterface.BUTTON_POSITIVE:
		    	           saveAll(); 
		    	            break;
		    	        case DialogInterface.BUTTON_NEGATIVE:
		    	        	// No drops the cached toggles so the next visit reads stored
		    	        	// preferences, then leaves without saving.
		    	        	if(app.cache.containsKey("defnotemode")) app.cache.remove("defnotemode");
		    				if(app.cache.containsKey("showlinksoption")) app.cache.remove("showlinksoption");
		    	        	if(app.cache.containsKey("displaymode")) app.cache.remove("displaymode");
		    	        	if(app.cache.containsKey("backuptype")) app.cache.remove("backuptype");
		    	        	
		    	        	recordLastActive();
		    	        	finish();
		    	            break;
		    	        }
		    	    }
		    	};
	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("Would you like to save your changes?").setTitle("Save Changes?")
		    	    .setPositiveButton("Yes", dialogClickListener)
		    	    .setNegativeButton("No", dialogClickListener).show();
			
	    	    // Returning without calling super keeps the default back handling from closing the
	    	    // screen while the prompt is up.
	    	    return false;
			}
		} 
		
		// With no changes, or for any other key, the default handling applies.
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	try {
	    	switch(item.getItemId()) {
	    	case R.id.menuHelp:
				Intent helpIntent = new Intent(this.getApplicationContext(), Help.class);
				helpIntent.putExtra("screen", "settings");
				startActivity(helpIntent);
				return true;
	    	}
    	}
    	catch(Exception e) {}
    	
    	return false;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        if(database != null && database.isOpen()) database.closeDb();
        // The tag is cached as its Integer; onResume reads it back through toString and
        // Integer.valueOf.
        app.cache.put("defnotemode", String.valueOf(notesModeToggle.isChecked()));
		app.cache.put("showlinksoption", String.valueOf(hideLinksToggle.isChecked()));
		app.cache.put("displaymode", String.valueOf(modernModeCheck.isChecked()));
		app.cache.put("usefingerprint", String.valueOf(fingerprintCheck.isChecked()));
		app.cache.put("backuptype", backupTypeButton.getTag());

		// Any non-null value marks the cache as filled for the next onCreate.
		app.settingsCached = "YES";
        
        // Recording the time at pause starts the inactivity clock that onResume checks.
        recordLastActive();
        System.gc();
    }
        
    @Override
    public void onResume() {
    	super.onResume();         
          
        // Example: resuming 61 seconds after the last recorded time gives 61000 > 60000, so the
        // app is locked, the current folder cleared and the screen closed before anything loads.
        if ((Calendar.getInstance().getTimeInMillis() - app.getLastActiveTime()) > 60000) {
			app.setLocked(true);
			app.setCurrentFolder("");
			finish();       		
			return;        		
        }
        
        app.setLocked(false);
		  
        // Each setting is loaded in its own try, so one unreadable value does not stop the rest
        // from loading.
        try {
        	// Check for cached settings
        	if(hasSavedState && app.cache.containsKey("defnotemode")) {
        		savedNoteMode = app.cache.get("defnotemode").toString().toLowerCase();
        	}
        	else { savedNoteMode = app.getDecryptedPreference("notemode", "false").toLowerCase(); }
         	 
	        // Load settings
        	if(savedNoteMode.equals("true")) notesModeToggle.setChecked(true);
	        else notesModeToggle.setChecked(false);
        } catch(Exception e) { }
        
        try {
        	if(hasSavedState && app.cache.containsKey("showlinksoption")) {
        		savedHideLinks = app.cache.get("showlinksoption").toString().toLowerCase();
        	}
        	else { savedHideLinks = app.getDecryptedPreference("hidelinks", "false").toLowerCase(); }

        	if(savedHideLinks.equals("true")) hideLinksToggle.setChecked(true);
	        else hideLinksToggle.setChecked(false); 
        } catch(Exception e) { }
        
        try {      	
        	if(hasSavedState && app.cache.containsKey("backuptype")) {
				// From the cache, the tag's text is parsed back into the type.
				backupType = Integer.valueOf(app.cache.get("backuptype").toString());
        	} else {
				// An older UseGoogleCloud flag upgrades an unset type: UseGoogleCloud "true" with
				// BackupType "0" gives BACKUP_LOCAL (1). saveAll writes UseGoogleCloud "false", so
				// this applies only until the first save.
				String previousBackupType = app.getPreference("UseGoogleCloud","false").toLowerCase();
				backupType = Integer.valueOf(app.getPreference("BackupType","0"));
				if(previousBackupType.trim().toLowerCase().equals("true") && backupType == BACKUP_NONE)
					backupType = BACKUP_LOCAL;
			}
        	
        	setBackupType(backupType);
        	
        	// Any type above BACKUP_NONE shows the last backup date, or "NEVER" when none is
        	// stored.
        	if(backupType > 0) {
        		lastBackupDateView.setVisibility(TextView.VISIBLE);
        		lastBackupLabel.setVisibility(TextView.VISIBLE);
        		lastBackupDateView.setText(app.getPreference("LastBackupDate", "NEVER").trim());
        	} else {
        		lastBackupDateView.setVisibility(TextView.GONE);
        		lastBackupLabel.setVisibility(TextView.GONE);
        	}
        } catch (Exception e) { }
        
        try {
        	if(hasSavedState && app.cache.containsKey("displaymode")) {
        		savedModernMode = app.cache.get("displaymode").toString().toLowerCase();
        	}
        	else { savedModernMode = app.getPreference("UseModern", "false").toLowerCase(); }

        	if(savedModernMode.equals("true")) modernModeCheck.setChecked(true);
	        else modernModeCheck.setChecked(false); 
        }catch(Exception e) { }
        
        try {
        	if(hasSavedState && app.cache.containsKey("usefingerprint")) {
        		savedFingerprint = app.cache.get("usefingerprint").toString().toLowerCase();
        	}
        	else { savedFingerprint = app.getPreference("UseFingerprint", "false").toLowerCase(); }

        	if(savedFingerprint.equals("true")) fingerprintCheck.setChecked(true);
	        else fingerprintCheck.setChecked(false); 
        }catch(Exception e) { }
                
        try {        	
        	// With no local database file, the chooser is disabled and the button shows the first
        	// choice, BACKUP_NONE.
        	if(!(new File(NoteDatabase.getFilesDirectory(), "safenotesv3.db")).exists())
        	{
	        	backupTypeButton.setEnabled(false);
	        	setBackupType(BACKUP_NONE);
        	}
        	
        	// A new connection is opened on every resume because onPause closed the previous one.
        	// It stays open for saveAll and is closed in onPause or onDestroy.
        	database = new NoteDatabase(app.getSecretKey());

            // Pin/Question/Answer
            savedPin = database.getPinNumber();
            savedQuestion = database.getQuestion();
            savedAnswer = database.getAnswer();
        }
        catch(SqlJetException e) {
        	// If the PIN data cannot be read, the method returns before the fields are filled and
        	// the listener is attached.
        	e.printStackTrace();
        	// Without the stored PIN the settings can be neither shown nor saved.
        	Toast.makeText(activity, "Your settings could not be read.", Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        
        if(savedPin.equalsIgnoreCase("DUMY")) pinField.setText("");
        else pinField.setText(savedPin); 
        
        questionField.setText(savedQuestion);
        answerField.setText(savedAnswer);
        // Both fields start masked, and the show-password box switches masking on both at once.
        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        answerField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                
        showPasswordCheck.setOnCheckedChangeListener(
               new CompoundButton.OnCheckedChangeListener() {
                   public void onCheckedChanged(CompoundButton buttonView,
                                                boolean isChecked) {
                       if (isChecked) {
                    	   pinField.setTransformationMethod(null);
                    	   answerField.setTransformationMethod(null);
                       } else {
                    	   pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    	   answerField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                       }
                   }
               });       
    }
    
    View.OnClickListener backupTypeListener = new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog.Builder backUpTypeDialog = new AlertDialog.Builder(activity);
        	backUpTypeDialog.setTitle("Choose Backup Type")
        	.setItems(R.array.backup_choices, new DialogInterface.OnClickListener() {
        		
				@Override
				public void onClick(DialogInterface dialog, final int which) {
	        		// The item index is compared to the BACKUP_ constants, so the list order must
	        		// match them. Moving into a Drive type from a non-Drive one first shows a
	        		// warning: Ok applies the choice, while Cancel reloads the stored BackupType
	        		// and shows it, which also discards any unsaved choice.
	        		if(which == BACKUP_GOOGLE_DRIVE || which == BACKUP_BOTH) {
	        			if (backupType != BACKUP_GOOGLE_DRIVE && backupType != BACKUP_BOTH) {
		        			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		        			alert.setMessage("Make sure you restore your current backup before enabling Google Drive backup to prevent your backup from being overwritten.").setTitle("Warning").setCancelable(false)
		        			    .setPositiveButton("Ok", 
		        			    	new DialogInterface.OnClickListener() {
		        			    		@Override
		        			    		public void onClick(DialogInterface dialog, int id) {
		        			    		   setBackupType(which);
		        			    		}
		        					}
		        			)
		        			    .setNegativeButton("Cancel", 
		        			    	new DialogInterface.OnClickListener() {
			        			    	
		        			    		@Override
		        			    		public void onClick(DialogInterface dialog, int id) {
		        			    		   backupType = Integer.valueOf(app.getPreference("BackupType","0"));
		        			    		   setBackupType(backupType);	
				        			    }
		        			    	}
		        			);
		        			
		        			alert.create().show();	
		        			
		        			// Returning here leaves the decision to the warning's buttons.
		        			return;
	        			}
	        		}
	        		
	        		// Other choices, and moves between the two Drive types, apply at once without
	        		// a warning.
	        		setBackupType(which);
				}
			});
        	
        	backUpTypeDialog.create();
        	backUpTypeDialog.show();
        }
    };
    
    View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
			// A security question and answer must be set together or both left empty
			if((questionField.getText().toString().trim().length()<=0 && answerField.getText().toString().trim().length()>0)||
					 (questionField.getText().toString().trim().length()>0 && answerField.getText().toString().trim().length()<=0)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setMessage("You must setup both a security question and answer. One cannot be left empty.").setTitle("Warning").setCancelable(false)
					    .setPositiveButton("Ok", 
					    	new DialogInterface.OnClickListener() {
					    		@Override
					    		public void onClick(DialogInterface dialog, int id) {
					    		   // Do Nothing
					    		}
					    	}
					);
					alert.create().show();
					return;
				}

    			// The earlier check allows only both or neither, so this fires for a PIN with no
    			// question and answer. Yes returns to the form to add them, and No saves anyway.
    			if(pinField.getText().toString().length() > 0 && (questionField.getText().toString().length()<=0 || answerField.getText().toString().length()<=0)) {
	    			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    			alert.setMessage("It is recommended that you setup a security question/answer along with a PIN in case you forget your PIN. Would you like to setup a security question/answer?").setTitle("Warning").setCancelable(false)
	    			    .setPositiveButton("Yes", 
	    			    	new DialogInterface.OnClickListener() {
		    			    	
	    			    		@Override
	    			    		public void onClick(DialogInterface dialog, int id) {
	    			    		   //Do Nothing   			    		   
			    			    }
	    			    	}
	    			)
	    			    .setNegativeButton("No", 
	    			    	new DialogInterface.OnClickListener() {
		    			    	
	    			    		@Override
	    			    		public void onClick(DialogInterface dialog, int id) {
	    			    		   saveAll(); 
			    			    }
	    			    	}
	    			);
	    			alert.create().show();
    			}
    			else saveAll();
        }
	};
    
    View.OnClickListener resetListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Cancel leaves without saving and drops the cached toggles, as declining the back-key
        	// prompt does.
        	if(app.cache.containsKey("defnotemode")) app.cache.remove("defnotemode");
			if(app.cache.containsKey("showlinksoption")) app.cache.remove("showlinksoption");
        	if(app.cache.containsKey("displaymode")) app.cache.remove("displaymode");
        	if(app.cache.containsKey("backuptype")) app.cache.remove("backuptype");
        	
        	recordLastActive();
			finish();
        }
	};
    
    /**
     * Writes every setting, the PIN and the recovery data, then clears the cache and finishes. A
     * PIN of 1 to 3 characters is rejected with a toast; an empty PIN means no PIN. A store write
     * that fails shows a toast too and keeps the screen open.
     */
    private void saveAll() {

		// dataChanged asks Android's backup service to schedule a backup. It is called both before
		// and after the writes.
		BackupManager bm = new BackupManager(this);
        
        // Example: "123" is rejected, an empty field means no PIN, and "1234" is accepted.
        if(pinField.getText().toString().length()>0 && pinField.getText().toString().length() < 4) {
        	Toast.makeText(activity, "Your pin number must be at least 4 digits long.", Toast.LENGTH_LONG).show();
        	return;
        }
              
        String newPin = "DUMY";
        String newQuestion = "DUMY";
        String newAnswer = "DUMY";
        String newDeviceId = "DUMY|DUMY|DUMY";
        
        // An empty field keeps the placeholder "DUMY", which onResume shows again as an empty
        // field.
        if(pinField.getText().toString().length() > 0) newPin = pinField.getText().toString();

        newQuestion = questionField.getText().toString();
        newAnswer = answerField.getText().toString();
        
        bm.dataChanged();
        
        // Each store write returns "" or an error message, and a throw counts as an error too.
        String failed = "";
        try {      	
        	// The preferences are written before the database calls, so a database failure below
        	// still leaves them saved.
        	app.setEncryptedPreference("notemode", Boolean.toString(notesModeToggle.isChecked()).toLowerCase());
            app.setEncryptedPreference("hidelinks", Boolean.toString(hideLinksToggle.isChecked()).toLowerCase());
            app.setPreference("UseModern", Boolean.toString(modernModeCheck.isChecked()).toLowerCase());
            app.setPreference("UseFingerprint", Boolean.toString(fingerprintCheck.isChecked()).toLowerCase());
            app.setPreference("BackupType", String.valueOf(backupTypeButton.getTag()));

            // The PIN read in onResume is passed as the old value.
            failed += database.changePin(savedPin, newPin);
            failed += database.setQuestion(newQuestion);
            failed += database.setAnswer(newAnswer);
        	app.setPreference("LastBackup", "0");
        	app.databaseChanged = true;
        	app.setPreference("UseGoogleCloud", "false");

        	if(newQuestion.length() <= 0) newQuestion = "DUMY";
            if(newAnswer.length() <= 0) newAnswer = "DUMY";

        	// Example: PIN "1234" with an empty question and answer gives "1234|DUMY|DUMY", while
        	// setQuestion and setAnswer above have already stored the empty strings.
        	newDeviceId = newPin + "|" + newQuestion + "|" + newAnswer;

            failed += database.setDeviceId(newDeviceId);
        }
        catch(SqlJetException e) { e.printStackTrace(); failed = "Error"; }
        
        bm.dataChanged();
        
        // A failed write keeps the screen open, so the user can save again or cancel.
        if(failed.length() > 0) {
        	Toast.makeText(activity, "Your PIN and security question could not be saved.", Toast.LENGTH_LONG).show();
        	return;
        }
		
		// The cached toggles are removed only after a full save, so the next visit reads the
		// stored values.
		if(app.cache.containsKey("defnotemode")) app.cache.remove("defnotemode");
		if(app.cache.containsKey("showlinksoption")) app.cache.remove("showlinksoption");
    	if(app.cache.containsKey("displaymode")) app.cache.remove("displaymode");
    	if(app.cache.containsKey("backuptype")) app.cache.remove("backuptype");
		
		recordLastActive();
		
		finish();
    }
    
    /**
     * Shows the choice's label from backup_choices and stores the index as an Integer tag. An
     * index outside the array throws.
     */
    private void setBackupType(int whichType) {

    	String backupTypes [] = this.getResources().getStringArray(R.array.backup_choices);
    	backupTypeButton.setText(backupTypes[whichType]);
    	backupTypeButton.setTag(whichType);
    }
    
    /**
     * onResume's one-minute check measures against this timestamp.
     */
    private void recordLastActive() {

    	Calendar calendar = Calendar.getInstance();
    	app.setLastActiveTime(calendar.getTimeInMillis());
    }
}
