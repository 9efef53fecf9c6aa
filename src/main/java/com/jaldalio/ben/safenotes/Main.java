/*
 * Runs the unlock screen of the notes app. A keypad builds a PIN that is compared with one read
 * from the note database, and a security-question section offers a second way in; either match
 * clears the app lock, records the last active time and opens NoteList. onResume checks storage,
 * then either starts InitDBTask to create the database file or calls Init directly. Init may show
 * a one-time notice, run UpdateSecurityTask or run BackupDatabase, and each of these calls Init
 * again when it succeeds, so Init is re-entered until the backup file exists and the PIN state can
 * be loaded. The handlers, key handler and tasks share the pinNumber, storedPinNumber, answer,
 * question, db and sdcardError fields.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

import app.notes.NoteDatabase;

public class Main extends Activity {

	/**
	 * Set when a storage check or a background task fails and the error section is shown;
	 * onKeyDown then closes the activity on Back, and Init clears it when it shows the keypad
	 * again.
	 */
	boolean sdcardError = false;
	/**
	 * True only after onResume found no database file and started InitDBTask; Init reads it to
	 * skip the update notice and to choose the restore path, and clears it once the backup task
	 * starts.
	 */
	boolean newDb = false;
	/**
	 * Set before the restore-from-previous backup so that BackupDatabase.onPostExecute finishes
	 * the activity instead of calling Init.
	 */
	boolean killAfter = false;
	
	// key fields
	String storedPinNumber = "";
	/**
	 * Loaded from the database in Init; an answer that trims to empty hides the forgot button.
	 */
	String answer = "";
	String question = "";
	/**
	 * Characters typed so far; mirrored into the app object on each key so Init can redisplay
	 * them, and cleared on pause.
	 */
	String pinNumber = "";
	
	/**
	 * Opened by Init and also used by BackupDatabase and the menu actions; onPause and onDestroy
	 * close it.
	 */
	NoteDatabase db;
	AppClass app;
	Activity self;
	/**
	 * Shared by all three background tasks; each one shows it from its progress update and
	 * dismisses it in onPostExecute.
	 */
	ProgressDialog progressDialog;
	
	// prevent double enter
	boolean fixEnter = false;
	
	float textScale = 1;
	
	// security layouts
	View secPin;
	View secQuestion;
	View secError;
	
	// top label
	TextView topLabel;
	
	// pin number
	TextView pinLabel;
	TableLayout buttonTable;
	Button button0;
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button buttonX;
	Button buttonC;
	Button buttonF;
	
	// security controls
	Button buttonSubmit;
	Button buttonCancel;
	
	// security question controls
	TextView secQuestionLabel;
	EditText secAnswer;
	TextView secAnswerQuestionText;
	
	// error message controls
	TextView secErrorMessage;
	
	// handlers
	OnClickListener btnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// The button's tag decides the action: "<" deletes the last character, or empties an
			// entry that is already empty, "Clear" in any case empties it, and any other tag is
			// appended as text.
			Button btn = (Button) v;
			String num = (String)btn.getTag();

			// backspace and clear
			if(num.equals("<") && pinNumber.length() > 0)
				pinNumber = pinNumber.substring(0, pinNumber.length() - 1);
			else if(num.equals("<"))
				pinNumber = "";
			else if(num.equalsIgnoreCase("Clear"))
				pinNumber = "";
			else
			{
				// verify pin size
				String check = pinNumber + num;
				// The entry is capped at 15 characters; a 16th press returns here, leaving the
				// label and the app's copy unchanged.
				if(check.length() > 15)
					return;
				else
					pinNumber = pinNumber + num;
			}
			
			// display stars
			String stars = pinNumber.replaceAll(".", "*");
			
			// use a blank space when empty
			if(stars.trim().length() <= 0)
				stars = " ";
			
			// Each typed character shows as one star, so "1234" gives "****"; an empty entry is
			// shown as a single space.
			pinLabel.setText(stars);

			// Keeping the partial entry in the app object lets Init restore the stars when the
			// activity is recreated; onPause clears it again.
			app.setPinNumber(pinNumber);
			
			// go on to next activity
			if(pinNumber.equals(storedPinNumber) && storedPinNumber.length() > 0)
			{
				// The comparison runs after every key, so the screen unlocks as soon as the entry
				// equals the stored PIN, with no submit; the length check means an empty stored
				// PIN is never matched here.
				app.setLocked(false);
				
				// The entry and the app's copy are wiped before leaving, so a later return to this
				// screen starts blank.
				pinNumber = "";
				
				app.setPinNumber(pinNumber);
				pinLabel.setText(" ");
				
				// Stamps the last active time in the app object before the note list opens.
				SetTimer();

				// show note list
				startActivity(new Intent(app, NoteList.class));
				// Closing this activity after starting NoteList keeps the unlock screen out of the
				// back stack.
				finish();
			}
			
		}
		
	};

	/**
	 * Switches from the keypad to the question section: clears any earlier answer, shows the
	 * stored question, focuses the answer field and asks for the soft keyboard. Exceptions are
	 * swallowed, leaving the views as far as they got.
	 */
	OnClickListener btnForgotClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			try
			{
				// clear answer
				secAnswer.setText("");
				
				// show question
				secQuestionLabel.setText(question);
				
				// toggle section views
				secPin.setVisibility(View.GONE);
				secQuestion.setVisibility(View.VISIBLE);
				secAnswer.requestFocus();

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(secAnswer,  0);
			}
			catch(Exception ex)
			{
				// do nothing
			}
			
		}
	};
	
	/**
	 * Hides the keyboard, then returns to the keypad; when there is no stored PIN, and so nothing
	 * to unlock there, it closes the activity instead.
	 */
	OnClickListener btnCancelClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try
			{
				// hide soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(secAnswer.getWindowToken(), 0);

				// if pin is blank exit
				if(storedPinNumber.length() <= 0)
					self.finish();
				else
				{
					// go back to pin
					secPin.setVisibility(View.VISIBLE);
					secQuestion.setVisibility(View.GONE);
				}
			}
			catch(Exception ex)
			{
				// do nothing
			}
			
		}
	};
	
	/**
	 * Compares the typed answer with the stored one ignoring case, so "Blue" matches "blue";
	 * nothing is trimmed, so a trailing space fails. A wrong answer shows a toast and leaves the
	 * field as typed.
	 */
	OnClickListener btnSubmitClick = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
			// fixEnter is set after a successful submit and reset in onResume, so a second call
			// from the Enter key listener cannot unlock again or start NoteList twice.
			if(!fixEnter)
			{
				String answer2 = secAnswer.getText().toString();
				String check = answer;
				
				try
				{
					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(secAnswer.getWindowToken(), 0);
					
					if(check.equalsIgnoreCase(answer2))
					{
						app.setLocked(false);
						SetTimer();
						secAnswer.setText("");
						fixEnter = true;
						
						// show note list
						startActivity(new Intent(app, NoteList.class));
						finish();
					}
					else
					{
						Toast.makeText(self, "You have entered the wrong answer.\nPlease try again.", Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception ex)
				{
					// do nothing
				}
				
			}
			
		}
	};

    /**
     * Inflates the pin layout, looks up the views and wires the listeners. Which section shows and
     * the stored credentials are set later by onResume and Init, so until then storedPinNumber is
     * empty and no entry can match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin);

		// set fields 
		app = (AppClass)getApplicationContext();
		// Kept so the anonymous listeners and the tasks can pass this activity as a dialog
		// context.
		self = this;
		
		// set title
		setTitle("Safe Notes " + app.getVersionName());
		
        // the PIN screen clears the lock flag
		app.setLocked(false);
		
		// find security layouts
		secPin = findViewById(R.id.mainSectionPinNumber);
		secQuestion = findViewById(R.id.mainSectionAnswerQuestion);
		secError = findViewById(R.id.mainSectionErrorMessage);
		
		// find top label
		topLabel = (TextView) findViewById(R.id.topLabel);
		
		// find pin layout controls
		pinLabel = (TextView) findViewById(R.id.pinNumber);
		buttonTable = (TableLayout) findViewById(R.id.mainTableLayout);
		button0 = (Button) findViewById(R.id.mainButton00);
		button1 = (Button) findViewById(R.id.mainButton01);
		button2 = (Button) findViewById(R.id.mainButton02);
		button3 = (Button) findViewById(R.id.mainButton03);
		button4 = (Button) findViewById(R.id.mainButton04);
		button5 = (Button) findViewById(R.id.mainButton05);
		button6 = (Button) findViewById(R.id.mainButton06);
		button7 = (Button) findViewById(R.id.mainButton07);
		button8 = (Button) findViewById(R.id.mainButton08);
		button9 = (Button) findViewById(R.id.mainButton09);
		buttonX = (Button) findViewById(R.id.mainButtonBack);
		buttonC = (Button) findViewById(R.id.mainButtonClear);
		buttonF = (Button) findViewById(R.id.mainButtonForgot);
		
		// find security layout controls
		buttonSubmit = (Button) findViewById(R.id.mainButtonSubmit);
		buttonCancel = (Button) findViewById(R.id.mainButtonCancel);
		
		// find security answer controls
		secQuestionLabel = (TextView) findViewById(R.id.mainSecurityQuestion);
		secAnswer = (EditText) findViewById(R.id.mainSecurityAnswer);
		secAnswerQuestionText = (TextView) findViewById(R.id.mainAnswerQuestionText);
		
		// find error page controls
		secErrorMessage = (TextView) findViewById(R.id.mainErrorMessage);
		
		// add click handlers
		buttonF.setOnClickListener(btnForgotClick);
		buttonSubmit.setOnClickListener(btnSubmitClick);
		buttonCancel.setOnClickListener(btnCancelClick);
		// The twelve keypad buttons share btnClick, which tells them apart by their view tags, not
		// their ids.
		button0.setOnClickListener(btnClick);
		button1.setOnClickListener(btnClick);
		button2.setOnClickListener(btnClick);
		button3.setOnClickListener(btnClick);
		button4.setOnClickListener(btnClick);
		button5.setOnClickListener(btnClick);
		button6.setOnClickListener(btnClick);
		button7.setOnClickListener(btnClick);
		button8.setOnClickListener(btnClick);
		button9.setOnClickListener(btnClick);
		buttonX.setOnClickListener(btnClick);
		buttonC.setOnClickListener(btnClick);
		
		// The listener does not check the key action, so one Enter press reaches the submit
		// handler on both key down and key up; the fixEnter guard stops a second unlock after a
		// success. Returning false leaves the event unconsumed.
		secAnswer.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				
				if(keyCode == KeyEvent.KEYCODE_ENTER) //If the keycode received is for "enter"
				{
					btnSubmitClick.onClick(view);
				}
				
				return false;
			}
			
		});
		
        // show pin
		try
		{
			// Start on the keypad; onResume may replace it with the error section.
			secPin.setVisibility(View.VISIBLE);
			secQuestion.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			// do nothing
		}
		
    }
    
    /**
     * Back is handled first: on a storage error it closes, from the question section with a stored
     * PIN it returns to the keypad, and otherwise it closes. Other hardware keys are mapped onto
     * keypad buttons, e.g. pressing 7 calls btnClick with button7, whose tag is then appended.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 

    	// Only the first Back event, with repeat count 0, is intercepted; repeated Back events
    	// fall through to the switch below, where Back acts as backspace.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
            
        	try
        	{
	        	if(sdcardError)
	    		{
	    			finish();
	    			return false;
	    		}
	        	else if(secPin.getVisibility() == View.GONE && storedPinNumber.length() > 0)
	        	{
	        		// go back to pin
	        		secPin.setVisibility(View.VISIBLE);
	        		secQuestion.setVisibility(View.GONE);
	        		return false;
	        	}
	        	else
	        	{
	        		finish();
	        		return false;
	        	}
        	}
        	catch(Exception ex)
        	{
        		// do nothing
        	}

        } 
    	
    	// handle keyboard events
		if(secQuestion.getVisibility() == View.GONE)
		{
	        // Mapping happens only while the question section is hidden, so typing an answer on a
	        // hardware keyboard does not also edit the PIN; both C and Clear empty the entry.
	        switch (keyCode) {  
		        case KeyEvent.KEYCODE_BACK:
		        	btnClick.onClick(buttonX);
		            break;  
		        case KeyEvent.KEYCODE_CLEAR:
		        case KeyEvent.KEYCODE_C:
		        	btnClick.onClick(buttonC);
		            break;  
		        case KeyEvent.KEYCODE_0:
		        	btnClick.onClick(button0);
		           	break;
		        case KeyEvent.KEYCODE_1:
		        	btnClick.onClick(button1);
		           	break;
		        case KeyEvent.KEYCODE_2:
		        	btnClick.onClick(button2);
		           	break;
		        case KeyEvent.KEYCODE_3:
		        	btnClick.onClick(button3);
		           	break;
		        case KeyEvent.KEYCODE_4:
		        	btnClick.onClick(button4);
		           	break;
		        case KeyEvent.KEYCODE_5:
		        	btnClick.onClick(button5);
		           	break;
		        case KeyEvent.KEYCODE_6:
		        	btnClick.onClick(button6);
		           	break;
		        case KeyEvent.KEYCODE_7:
		        	btnClick.onClick(button7);
		           	break;
		        case KeyEvent.KEYCODE_8:
		        	btnClick.onClick(button8);
		           	break;
		        case KeyEvent.KEYCODE_9:
		        	btnClick.onClick(button9);
		           	break;
	        }
		}
    	
    	// The superclass still receives every key, including the ones mapped above, so this method
    	// never marks a key as consumed itself.
    	return super.onKeyDown(keyCode, event);
    	
    }

	/**
	 * Runs on every return to the activity and takes one of three paths: storage missing, storage
	 * low, or the database check that leads to Init. The submit guard is reset first so an answer
	 * can be entered again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// reset the double enter guard
		fixEnter = false;
		
		// check for sdcard
		if(!app.isSdCardAvailable())
		{
			secPin.setVisibility(View.GONE);
			secQuestion.setVisibility(View.GONE);
			secError.setVisibility(View.VISIBLE);
			
			sdcardError = true;
		}
		else if(app.getAvailableBytes() < 512 * 1024)
		{
			// The threshold is 512 * 1024 = 524288, in bytes, as getAvailableBytes returns. The
			// missing-card case keeps the layout's default error text, and this case replaces it.
			secPin.setVisibility(View.GONE);
			secQuestion.setVisibility(View.GONE);
			secError.setVisibility(View.VISIBLE);
			
			TextView secErrorMessage = (TextView) findViewById(R.id.mainErrorMessage);
			secErrorMessage.setText(R.string.sdcardspaceerror);

			sdcardError = true;
		}
		else
		{
			// see if this is the first launch
			String dbPath = NoteDatabase.getDatabaseDirectory();
			// The database file name decides whether this is a first launch: when the file is
			// missing, InitDBTask creates it off the UI thread and then calls Init; otherwise Init
			// runs at once.
			File dbFile = new File(dbPath, "safenotesv3.db");
			if(!dbFile.exists())
			{
				newDb = true;
				InitDBTask initDB = new InitDBTask();
	    		// InitDBTask does not read its arguments.
	    		initDB.execute("", "");
			}
			else
				Init();
		}
		
	}
	
	/**
	 * Loads the security state once the database file exists, re-entering itself after each
	 * asynchronous step. It first may show a one-time notice, then may update an old version 1
	 * database, then makes sure a backup file exists, and only then reads the PIN, answer and
	 * question and picks the screen.
	 */
	private void Init()
	{
		String oldDBPath = Database.getDbPath();
		File oldDBFile = new File(oldDBPath, "safenotes.db");
        // The notice is shown once: its OK stores "TRUE" under the preference and calls Init
        // again, which then takes the else branch. An unset preference reads as "FALSE".
        if(app.getPreference("PVFIX6", "FALSE").equals("FALSE") && oldDBFile.exists() && !newDb)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(Main.this);
        	b.setMessage("If you had trouble with Safe Notes after the previous update, tap Menu and select Restore from Previous Version.")
        		.setCancelable(false)
        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				
        				app.setPreference("PVFIX6", "TRUE");
						Main.this.Init();

        			}
        		});
        	
        	AlertDialog rs = b.create();
        	rs.show();
        }
        else
        {
        	// update security if upgrading from v1
        	if(oldDBFile.exists() && newDb)
        	{
        		// An old database at version 1 or lower gets its security updated first; Init
        		// returns here, and UpdateSecurityTask calls Init again when the update succeeds.
        		Database olddb = new Database(app.getSecretKey());
        		int oldVer = olddb.GetOldDatabaseVersion();
        		olddb.close();
        		if(oldVer <= 1)
        		{
        			UpdateSecurityTask updateSecurity = new UpdateSecurityTask();
            		updateSecurity.execute("", "");
            		return;
        		}
        	}
        	
        	// open database connection
			db = new NoteDatabase(app.getSecretKey());
			
			// make sure backup database exists
			String dbPath = NoteDatabase.getDatabaseDirectory();
			// The backup file marks a finished setup: while it is missing, BackupDatabase runs,
			// restoring from the old database when newDb is true and the old file exists,
			// otherwise exporting a backup, and it calls Init again on success.
			File dbFile = new File(dbPath, "safenotesv3.backup");

			if(!dbFile.exists())
			{
				try
				{
					BackupDatabase budb = new BackupDatabase();
					budb.execute(newDb, "");
					// The flag was already passed to execute as an argument, so clearing it here
					// does not change that run, but it keeps the re-entered Init from taking the
					// first-launch branches again.
					newDb = false;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.i("SafeNotes.Init", ex.getMessage());
				}
			}
			else
			{
	    		// check for security question
	    		try
	    		{
	    			// show pin, and drop an error that an earlier resume showed
	    			secPin.setVisibility(View.VISIBLE);
	    			secQuestion.setVisibility(View.GONE);
	    			secError.setVisibility(View.GONE);
	    			sdcardError = false;

	    			// get settings
					storedPinNumber = db.getPinNumber();
					answer = db.getAnswer();
					question = db.getQuestion();
					
					// test for error
					boolean pinReadFailed = storedPinNumber.toUpperCase().trim().startsWith("ERROR:");
					// A stored PIN that starts with "ERROR:" after trimming, in any case, counts
					// as a failed read; it is blanked, but unlike a truly empty PIN it does not
					// open the note list without a check.
					if(pinReadFailed)
						storedPinNumber = "";
					// "DUMY" is the stored placeholder for no PIN.
					if(storedPinNumber.equalsIgnoreCase("DUMY"))
						storedPinNumber = "";
					
					// The keypad is skipped entirely only when the read succeeded and both PIN and
					// answer are empty.
					if(!pinReadFailed && storedPinNumber.length() <= 0 && answer.trim().length() <= 0)
					{
						// set timer
						SetTimer();
						
						// show note list if pin number and answer are blank
						startActivity(new Intent(app, NoteList.class));
						self.finish();
					}
					else
					{
						// show forgot button if there is an answer
						if(answer.trim().length() <= 0)
							buttonF.setVisibility(Button.GONE);
						else
							buttonF.setVisibility(Button.VISIBLE);

						// load pin number kept by the app
						pinNumber = app.getPinNumber();

						// display stars
						String stars = pinNumber.replaceAll(".", "*");
						
						// reset pin label
						if(stars.trim().length() <= 0)
							stars = " ";
						
						// The partial entry kept in the app object is redisplayed as stars, e.g.
						// three typed digits show as "***".
						pinLabel.setText(stars);
						
						// With no PIN but an answer, the question section opens at once, since the
						// keypad has no PIN to match.
						if(storedPinNumber.length() <= 0 && answer.trim().length() > 0)
							buttonF.performClick();
					}
	    		}
	    		catch(Exception ex)
	    		{
	    			// do nothing
	    		}
			}
        }
	}

    /**
     * Wipes the typed entry in both places, closes the database and stamps the last active time,
     * so a partial PIN does not outlive the screen. Init opens a new connection on the next
     * resume.
     */
    @Override
	public void onPause() {
		super.onPause();
		
		// clear pin number
		pinNumber = "";
		app.setPinNumber(pinNumber);
		
		// reset label
		pinLabel.setText(" ");
		
		// close database
		if(db != null && db.isOpen())
			db.closeDb();
		
		// set timer
		SetTimer();
		
		// try to free memory
		System.gc();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// close database
		if(db != null && db.isOpen())
			db.closeDb();

		// try to free memory
		System.gc();
		
	}
	
	/**
	 * Records the current wall-clock time in milliseconds in the app object; it is called on
	 * unlock, on pause and on the no-PIN path.
	 */
	private void SetTimer() {
		
		// set ending timestamp
		Calendar ts = Calendar.getInstance();
		app.setLastActiveTime(ts.getTimeInMillis());
		
	}
	
	/**
	 * The restore item is visible only when the old "safenotes.db" file exists; an exception still
	 * returns true, so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		try
		{
			// setup menu
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.npmenu, menu);
			
			MenuItem sp = menu.findItem(R.id.npRestorePrevious);
			
			String oldDBPath = Database.getDbPath();
			File oldDBFile = new File(oldDBPath, "safenotes.db");
			if(!oldDBFile.exists())
				sp.setVisible(false);
			else
				sp.setVisible(true);

			return true;
		}
		catch(Exception ex)
		{
			return true;
		}
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try
		{
			// handle item selection
			switch (item.getItemId())
			{
				// Destroying the database needs available storage and two confirmations; the first
				// Yes only opens the second dialog, and the second deletes the data and closes the
				// activity.
				case R.id.npKillDB:

					// check for sdcard
					if(!app.isSdCardAvailable())
					{
						// toggle views
						secPin.setVisibility(View.GONE);
						secQuestion.setVisibility(View.GONE);
						secError.setVisibility(View.VISIBLE);
						
						sdcardError = true;
					}
					else
					{
				        AlertDialog.Builder builder = new AlertDialog.Builder(self);
			        	builder.setMessage("You will lose all your data. Are you sure you want to destroy the Safe Notes database?")
			        		.setTitle("Are you sure?")
			        		.setCancelable(false)
			        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        			public void onClick(DialogInterface dialog, int id) {
			        				
									AlertDialog.Builder b = new AlertDialog.Builder(self);
						        	b.setMessage("Are you really sure you want to destroy your database? You will lose all of your notes.")
						        		.setTitle("Really?")
						        		.setCancelable(false)
						        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						        			public void onClick(DialogInterface dialog, int id) {
						        				
						        				// kill database; db is still null when a storage
						        				// error kept onResume from running Init
												if(db == null)
													db = new NoteDatabase(app.getSecretKey());
												db.deleteDatabase();
												
												// close application
												finish();
						        			}
						        			})
					        		  .setNegativeButton("No", null);
						        	
						        	AlertDialog rs = b.create();
						        	rs.show();
			        			}
			        			})
			        		  .setNegativeButton("No", null);
			        	
			        	AlertDialog alertDialog = builder.create();
			        	alertDialog.show();
					}
			        
					break;
				// Restore also needs two confirmations; the second Yes sets killAfter, so the
				// activity closes when the task ends, whether or not the restore worked.
				case R.id.npRestorePrevious:
					
					AlertDialog.Builder rb = new AlertDialog.Builder(self);
		        	rb.setMessage("You will lose all data entered since the 3.0 update. Are you sure you want to restore Safe Notes from the previous version?")
		        		.setTitle("Are you sure?")
		        			.setCancelable(false)
		        			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int id) {
		        					
		        					AlertDialog.Builder b = new AlertDialog.Builder(self);
		        		        	b.setMessage("Are you really sure you want to restore Safe Notes from the previous version? You will lose all of your data entered since the 3.0 update.")
		        		        		.setTitle("Really?")
		        		        			.setCancelable(false)
		        		        			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        		        				public void onClick(DialogInterface dialog, int id) {
		        		        					try { 
		        		        						
		        		        						killAfter = true;
		        		        						
		        		        						// db is still null when a storage error kept
		        		        						// onResume from running Init
		        		        						if(db == null)
		        		        							db = new NoteDatabase(app.getSecretKey());
		        		        						// Passing true asks BackupDatabase to restore, and
		        		        						// the message becomes the progress dialog title.
		        		        						BackupDatabase budb = new BackupDatabase();
		        		        						
		        		        						// restore the notes from the old app to the new one
		        		        						budb.execute(true, "Restoring notes from previous version.");
		        		        						
		        		        					}
		        		        					catch(Exception ex) { 
		        		        						ex.printStackTrace();
		        		        						Log.i("SafeNotes.onOptionsItemSelected", ex.getMessage());
		        		        					}
		        		        				}
		        		        				})
		        		        			.setNegativeButton("No", null);
		        		        	
		        		        	AlertDialog rs = b.create();
		        		        	rs.show();
		        				}
		        				})
		        			.setNegativeButton("No", null);
		        	
		        	AlertDialog ad = rb.create();
		        	ad.show();
					
					break;
				case R.id.npHelp:
					startActivity(new Intent(this, Help.class));
					break;
			}
		}
		catch(Exception ex)
		{
			// do nothing
		}

		// Returns true for every item, including unknown items and after an exception.
		return true;
		
	}
	
	/**
	 * Argument 0 is read as a restore flag and argument 1 as the progress title. With restore set
	 * and the old database present, the old database exports to "safenotesv3.backup" and the new
	 * one restores from that file; otherwise the new database exports a backup. It uses the shared
	 * db field, so db must be set before execute.
	 */
	private class BackupDatabase extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... values) {
			
			try
			{
				String msg = "";
				if(values.length > 1)
					msg = values[1].toString();
				
				// Reads the flag through toString, so Boolean.TRUE gives "true" and true, and any
				// value whose text is not "true" in some case gives false.
				Boolean restore = Boolean.parseBoolean(values[0].toString());
				// publishProgress hands the title to onProgressUpdate on the UI thread, where the
				// dialog is shown.
				publishProgress("showProgress", msg);
				
				String oldDBPath = Database.getDbPath();
				File oldDBFile = new File(oldDBPath, "safenotes.db");
				if(restore && oldDBFile.exists())
				{
			        Database olddb = new Database(app.getSecretKey());
			        olddb.setDbBackupName("safenotesv3.backup");
					olddb.exportData();
					olddb.close();
					
					db.restoreBackup(Database.getDbPath() + "safenotesv3.backup");
				}
				else
				{
					db.exportBackup("");
				}
			}
			catch(Exception ex)
			{
				// A failure returns false, so onPostExecute shows the error section instead of
				// running Init, which would start the backup again.
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {

			try
			{
				String msg = "Backing up the database.";
				// A blank title falls back to "Backing up the database."; Init passes "" and gets
				// the default, while the restore menu passes its own text.
				if(values.length > 1 && values[1].toString().trim().length() > 0)
					msg = values[1].toString();
				
				// first call
				if(values[0].toString().equalsIgnoreCase("showProgress"))
				{
					progressDialog = ProgressDialog.show(self, msg, "Please wait...", true, false);
				}
			}
			catch(Exception ex)
			{
				// do nothing
			}
			
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			
			// The try also covers a dialog that was never shown, e.g. when doInBackground failed
			// before publishing progress.
			try
			{
				// dismiss progress indicator
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception ex)
			{
				// do nothing
			}
	    	
			// kill or init
	    	if(killAfter)
	    		finish();
	    	else if(result)
	    		Init();
	    	else
	    	{
	    		secPin.setVisibility(View.GONE);
	    		secQuestion.setVisibility(View.GONE);
	    		secError.setVisibility(View.VISIBLE);
	    		sdcardError = true;
	    	}
	    }

		private void decryptUserData()
		{
			String ud = "B390721D772882A38BA9FCB0A98371B9";
			String password = "";

			EncryptDecrypt encryptDecrypt = new EncryptDecrypt();
	    	encryptDecrypt.setDbVersion(2);
	    	
			try {
				encryptDecrypt.decrypt(password, ud);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Creates the database file by opening and closing a NoteDatabase in the background, but only
	 * if the file is still missing. Init runs from the "cancelProgress" update on the UI thread,
	 * not from onPostExecute; if the file already exists when the task runs, nothing is published
	 * and Init is not called from here.
	 */
	private class InitDBTask extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... values) {
			
			String dbPath = NoteDatabase.getDatabaseDirectory();
			File dbFile = new File(dbPath, "safenotesv3.db");
			if(!dbFile.exists())
			{
				try
				{
					publishProgress("showProgress");
					
					// This local shadows the db field; the field is set later by Init.
					NoteDatabase db = new NoteDatabase(app.getSecretKey());
					db.closeDb();
					
					publishProgress("cancelProgress");
				}
				catch(Exception ex)
				{
					// If creating the database throws, "cancelProgress" is never published, so
					// Init does not run, and onPostExecute shows the error section instead.
					ex.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {

			try
			{
				// first call
				if(values[0].toString().equalsIgnoreCase("showProgress"))
				{
					progressDialog = ProgressDialog.show(self, "Initializing Database", "Please wait while the database is initialized.", true, false);
				}
				else if(values[0].toString().equalsIgnoreCase("cancelProgress"))
				{
					// close dialog
					progressDialog.dismiss();
					// Runs on the UI thread before onPostExecute, which then finds the dialog
					// already dismissed.
					Init();
				}
			}
			catch(Exception ex)
			{
				// do nothing
			}
			
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			
			try
			{
				// dismiss progress indicator
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception ex)
			{
				// do nothing
			}
	    	
	    	if(!result)
	    	{
	    		secPin.setVisibility(View.GONE);
	    		secQuestion.setVisibility(View.GONE);
	    		secError.setVisibility(View.VISIBLE);
	    		sdcardError = true;
	    	}
	    }

	}
	
	/**
	 * Runs UpdateSecurity on the old database in the background. On success the progress update
	 * dismisses the dialog and re-enters Init; on failure an error dialog is shown whose OK closes
	 * the activity. doInBackground returns true on both paths, so onPostExecute only dismisses the
	 * dialog.
	 */
	private class UpdateSecurityTask extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... values) {
			
			publishProgress("showProgress");
			
			// update database
	        try
	        {
		        Database olddb = new Database(app.getSecretKey());
		        olddb.UpdateSecurity();
		        olddb.close();

	        	publishProgress("cancelProgress");
	        }
	        catch(Exception ex)
	        {
	        	// The exception message may be null; the update handler then falls back to the
	        	// default text.
	        	publishProgress("failProgress", ex.getMessage());
	        }
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {

			try
			{
				// first call
				if(values[0].toString().equalsIgnoreCase("showProgress"))
				{
					progressDialog = ProgressDialog.show(self, "Updating Security", "Please wait while the database security is updated.", true, false);
				}
				else if(values[0].toString().equalsIgnoreCase("cancelProgress"))
				{
					// close dialog
					progressDialog.dismiss();
					Init();
				}
				else if(values[0].toString().equalsIgnoreCase("failProgress"))
				{
					String errMsg = "An error occurred during update. Please make sure your phone is not plugged into your computer and the sd card is available then try again.";
					// The exception text replaces the default only when it is present and not
					// blank.
					if(values.length >= 2 && values[1] != null && values[1].toString().trim().length() > 0)
						errMsg = values[1].toString();
					
			        AlertDialog.Builder b = new AlertDialog.Builder(Main.this.self);
		        	b.setMessage(errMsg)
		        		.setTitle("Error")
		        		.setCancelable(false)
		        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        				
		        				// close application
								Main.this.self.finish();
		        				
		        			}
		        			});
		        	
		        	AlertDialog rs = b.create();
		        	rs.show();
				}
			}
			catch(Exception ex)
			{
				// do nothing
			}
			
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			
			// On success the dialog was already dismissed in onProgressUpdate, so isShowing
			// prevents a second dismiss.
			try
			{
				// dismiss progress indicator
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception ex)
			{
				// do nothing
			}
	    	
	    }

	}
	
}
