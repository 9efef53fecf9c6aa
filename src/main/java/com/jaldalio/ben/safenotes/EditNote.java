/*
 * Shows one note for editing or reading, lets the user style selected text with spans, and saves
 * the note through a NoteDatabase that is opened in onResume and closed in onPause and onDestroy.
 * onResume first checks the inactivity window and lock, then loads the note whose id AppClass
 * holds and decodes the stored string into the body's spans. autoSave encodes the spans back into
 * a "JSON list|escaped text" string and writes the note when it differs from savedNote. AppClass
 * carries state between instances and round trips to other screens: the working and saved records,
 * the loaded copy used by Revert, the note id, the last active time and the "editmode" cache
 * entry. The formatting listeners share the selStart, selEnd and scrollPos fields, and the color
 * picker result depends on the values stored when it was launched.
 */
package com.jaldalio.ben.safenotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tmatesoft.sqljet.core.SqlJetException;

import app.notes.AndroidVersion;
import app.notes.BackupRecord;
import app.notes.NoteDatabase;

/**
 * Edits one note. The title lives in noteTitle and the styled body in noteBody. The body is
 * persisted through encodeSpans and decodeSpans.
 */
public class EditNote extends Activity {
    
	// State variables
	AppClass app;
	/**
	 * Set to this in onCreate; anonymous listeners, dialogs, encodeSpans and decodeSpans use it
	 * for the context and the display metrics.
	 */
	Activity activity;
	/**
	 * Created in onResume with the app's secret key unless a color pick is returning, and closed
	 * in onPause and onDestroy, so it is open only while the activity is in the foreground.
	 */
	NoteDatabase noteDb;
	/**
	 * The note being edited; the title and the encoded body are copied in from the views before
	 * each dirty check or save, so between those points it can lag behind what is on screen.
	 */
	BackupRecord currentNote;
	/**
	 * The state last written to, or loaded from, the database; currentNote is compared with it by
	 * id, title and encoded body to decide whether to set the dirty flag.
	 */
	BackupRecord savedNote;
	EditText noteTitle;
	EditText noteBody;
	LinearLayout topBar;
	LinearLayout bottomBar;
	/**
	 * Read only in onKeyDown; while true, the Back key locks the app and finishes instead of doing
	 * the default back handling.
	 */
	boolean exitOnBack = false;

	// Formatting buttons
	private ImageButton btnBold;
	private ImageButton btnItalic;
	private ImageButton btnUnderline;
	private ImageButton btnStrike;
	private ImageButton btnSize;
	private ImageButton btnColor;
	private ImageButton btnBullet;
	private ImageButton btnEditMode;
	/**
	 * The second row of the layout; enterReadMode makes it visible.
	 */
	private View viewEditBar;
	/**
	 * Values held in mode; the mode crosses a configuration change as the string "edit" or "read"
	 * in app.cache, written by onRetainNonConfigurationInstance.
	 */
	final int modeEdit = 1;
	final int modeRead = 2;
	/**
	 * The permission codes return through onRequestPermissionsResult and the request codes through
	 * onActivityResult, so export and import can share the values 1 and 2 across the two sets
	 * without clashing.
	 */
	final int permissionExport = 1;
    final int permissionImport = 2;
    final int requestExport = 1;
    final int requestImport = 2;
    /**
     * Request code for ColorPicker; its result is handled in the requestColor branch of
     * onActivityResult.
     */
    private final int requestColor = 3;
	
    // Formatting variables
    int selStart = 0;
	int selEnd = 0;
	/**
	 * Vertical scroll saved before noteBody.setText and reapplied after it, because replacing the
	 * text moves the view.
	 */
	int scrollPos = 0;
	
	// Other variables
	Boolean hasSavedState = false;
	/**
	 * Reloaded from the decrypted "hidelinks" preference on each full onResume; when false,
	 * enterReadMode turns URLs, addresses and numbers in the body into links.
	 */
	Boolean hideLinks = true;
	/**
	 * Set when a color result arrives; while it is true onResume skips reloading the note, which
	 * would otherwise replace the body that was just recolored.
	 */
	boolean colorPicked = false;
	int mode = modeEdit;
	
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	app = (AppClass)getApplicationContext();
    	// Any "UseModern" value other than "false", compared without case, selects the modern
    	// layout and the blue action bar.
    	if (app.getPreference("UseModern", "false").toLowerCase().equals("false")) {
	    	setContentView(R.layout.edit_note);
	    	getActionBar()
	    		.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
    	} else {
    		setContentView(R.layout.edit_note_modern);
    		getActionBar()
    			.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
    	}
    	
    	activity = this;
    	
    	// Lets the window content draw behind the system bars instead of being inset by them.
    	WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    	
    	setTitle("Safe Notes " + app.getVersionName());
    	
        noteTitle = (EditText) findViewById(R.id.notetitle);
        noteBody = (EditText) findViewById(R.id.filebody);
        topBar = (LinearLayout) findViewById(R.id.toppanel);
        bottomBar = (LinearLayout) findViewById(R.id.bottompanel);
        
        // Make sure the rich text buttons are connected
        btnBold = (ImageButton) findViewById(R.id.formatBold);
        btnItalic = (ImageButton) findViewById(R.id.formatItalic);
        btnUnderline = (ImageButton) findViewById(R.id.formatUnderline);
        btnStrike = (ImageButton) findViewById(R.id.formatStrike);
        btnSize = (ImageButton) findViewById(R.id.formatSize);
        btnColor = (ImageButton) findViewById(R.id.formatColor);
        btnBullet = (ImageButton) findViewById(R.id.formatBullet);
        btnEditMode = (ImageButton) findViewById(R.id.formatEdit);
        viewEditBar = findViewById(R.id.secondrow);
        
        // Formatting buttons start disabled; the focus listener below enables them only while the
        // body has focus.
        disableButtons();
        
        btnBold.setOnClickListener(boldListener);
        // Italic shares the bold listener, which reads the clicked view's tag ("B" or "I") to pick
        // the Typeface style.
        btnItalic.setOnClickListener(boldListener);
        btnUnderline.setOnClickListener(underlineListener);
        btnStrike.setOnClickListener(strikeListener);
        btnBullet.setOnClickListener(bulletListener);
        btnSize.setOnClickListener(sizeListener);
        btnEditMode.setOnClickListener(toggleEditListener);
        
        // The selection is captured and ordered before the picker opens because the result comes
        // back in onActivityResult after this activity has been paused; an empty selection returns
        // without opening the picker.
        btnColor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selStart = noteBody.getSelectionStart();
		    	selEnd = noteBody.getSelectionEnd();
		    	if (selStart == selEnd) {
		    		return;
		    	}
		    	if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
		    		selEnd = noteBody.getSelectionStart();
		    		selStart = noteBody.getSelectionEnd();
		    	}
		    	scrollPos=noteBody.getScrollY();
		    	// getSelectionStart and getSelectionEnd give -1 when there is no selection, so
		    	// both are clamped to 0.
		    	if (selStart < 0) selStart = 0;
		        if (selEnd < 0) selEnd = 0;
		        
		        Intent colorPicker = new Intent(activity,  ColorPicker.class);
		        startActivityForResult(colorPicker, requestColor);
			}
		});
        
        noteBody.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Formatting is only allowed while the body has focus; the button icons are
				// refreshed on every focus change.
				if (hasFocus) {
		    		enableButtons();
		    	} else {
		    		disableButtons();
		    	}
		    	// Any exception from the refresh is swallowed so a focus change never crashes the
		    	// screen.
		    	try {
					updateButtonStates();
		    	} catch (Exception ex) {
		    		
		    	}
			}
		});
        
        // If they click on text box then update state of formatting buttons
	    noteBody.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == modeEdit) {
					updateButtonStates();
				}
			}
		});
	        
	    noteBody.setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// These system keys leave the formatting buttons alone; every other key refreshes
		    	// them after the EditText has had its chance at the key.
		    	if (keyCode == KeyEvent.KEYCODE_BACK ||
		    		keyCode == KeyEvent.KEYCODE_HOME ||
		    		keyCode == KeyEvent.KEYCODE_MENU ||
		    		keyCode == KeyEvent.KEYCODE_SEARCH) {
		    		// Do not update buttons
		    	} else {
		    		if (keyCode == KeyEvent.KEYCODE_ENTER) {
		    			// Runs on key up, after the key down has let the EditText insert the
		    			// newline, so BulletEnter sees the line already split at the caret.
		    			if (event.getAction() == KeyEvent.ACTION_UP) BulletEnter(v);
		    		}
		    		updateButtonStates();
		    	}
		        // Returning false leaves the key unconsumed so the EditText still handles it.
		        return false;
	        }
	    });
	    
	    // A non-null value means this instance replaces one torn down by a configuration change,
	    // whose onRetainNonConfigurationInstance returned "YES".
	    if (getLastNonConfigurationInstance() != null) {
	    	hasSavedState = true;
	    	// The previous instance's mode, kept in app.cache, carries over.
	    	if ("read".equals(app.cache.get("editmode"))) mode = modeRead;
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.edit_menu, menu);
    	return true;
    }
    
    /**
     * Order matters: save first, then stash both records and the note id for onResume to
     * restore, then close the database and record the time used by the one-minute check.
     */
    @Override
    public void onPause() {
    	super.onPause();
		hasSavedState = true;
		// autoSave runs while noteDb is still open; the database is closed only further down.
		autoSave();
    	currentNote.setTitle(noteTitle.getText().toString());
    	currentNote.setNote(encodeSpans(noteBody.getText()));
    	if (currentNote == null) {
    		currentNote = new BackupRecord();
    	}
    	if (savedNote == null) {
    		savedNote = new BackupRecord();
    	}
    	
    	// Hands both records to AppClass because the next onResume calls loadNote, which replaces
    	// these fields with fresh records from the database.
    	app.currentNote = currentNote;
    	app.savedNote = savedNote;
    	
    	if (currentNote != null) {
    		app.setNoteId(currentNote.getId());
    	}
    	if (noteDb != null && noteDb.isOpen()) {
			noteDb.closeDb();
		}
    	// Stamped last, so the one-minute check in onResume measures from the moment this screen
    	// was left.
    	recordActivityTime();
    	System.gc();
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	long now = Calendar.getInstance().getTimeInMillis();
    	// If more than 60000 ms (one minute) have passed since recordActivityTime last ran, or a
    	// screen opened from here was closed by the lock, the editor is not shown again. The note
    	// id is kept under "lastopen" and the activity finishes.
    	if (now - app.getLastActiveTime() > 60000L || app.isLocked()) {
    		app.setPreference("lastopen", String.valueOf(app.getNoteId()));
    		app.setLocked(true);
    		app.setCurrentFolder("");
    		finish();
    		return;
    	}
    	
    	// The check passed, so the pending "lastopen" entry is cleared and the app is marked
    	// unlocked.
    	app.setPreference("lastopen", null);
    	app.setLocked(false);

    	if (!colorPicked) {
			// The note id is the key of the open note; loadNote only queries the database when it
			// is above 0.
			noteDb = new NoteDatabase(app.getSecretKey());
			
			loadNote(app.getNoteId());
	    	
	    	// Records stashed by onPause or by an import override the freshly loaded database
	    	// copy, so unsaved edits and imported text survive; the stash is cleared afterwards so
	    	// a later resume starts from the database again.
	    	if (app.savedNote != null) {
	    		savedNote = app.savedNote;
	    	}
	    	
	    	if (app.currentNote != null) {
	    		currentNote = app.currentNote;
	    	}
	    	app.currentNote = null;
	    	app.savedNote = null;
	    	
	    	// The body is decoded again from currentNote, which may now be the stashed record
	    	// rather than the one loadNote showed.
	    	noteTitle.setText(currentNote.getTitle());
	    	decodeSpans(currentNote.getNote());
	    	
	    	if (app.getDecryptedPreference("hidelinks", "false").toLowerCase().equals("true")) {
	    		hideLinks = true;
			} else {
				hideLinks = false;
			}
	    	
			// Restore the edit mode kept across a configuration change
			if (hasSavedState) {
				// "edit" in the cache keeps edit mode; otherwise mode was already set to read in
				// onCreate from the same cache entry, and enterReadMode applies the read-only
				// look.
				if (app.cache.containsKey("editmode") && app.cache.get("editmode").toString().equals("edit")) {
					mode = modeEdit;
				} else if (mode == modeRead) {
					enterReadMode();
				}
			} else {
				// On a fresh start, a true "notemode" preference with an existing note (id above
				// 0) clicks the toggle, which switches from the default edit mode into read mode.
				boolean notemode = app.getDecryptedPreference("notemode", "false").toLowerCase().equals("true");
				if (notemode && app.getNoteId() > 0) {
					btnEditMode.performClick();
				}
			}
			colorPicked = false;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode){
    		
    		// Writes the title, a CRLF and the body as plain text; spans are not written, so
    		// styling is lost in the exported file.
    		case requestExport: {
    			if (resultCode == RESULT_OK) {
    				try {
						Uri currFileURI = data.getData();
						// Mode "wt" opens the document for writing and truncates any existing
						// content.
						ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(currFileURI, "wt");
						if (pfd != null) {
							FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
							fileOutputStream.write(currentNote.getTitle().getBytes());
							fileOutputStream.write("\r\n".getBytes());
							fileOutputStream.write(noteBody.getText().toString().getBytes());
							fileOutputStream.flush();
							fileOutputStream.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Error")
							   .setMessage(ex.getMessage())
							   .setCancelable(false)
							   .setPositiveButton("Ok", null);
						builder.create().show();
					}
    			}
    			break;
    		}
    		// The first line becomes the title, cut to 255 characters; every later line is joined
    		// with "\n" and the trailing newline is dropped. For a file
    		// "Shopping\r\nmilk\r\neggs\r\n", readLine gives the title "Shopping" and the body
    		// "milk\neggs\n", which is trimmed to "milk\neggs".
    		case requestImport: {
    			if (resultCode == RESULT_OK) {
    				FileInputStream fis;
					try {
						Uri currFileURI = data.getData();
						fis = (FileInputStream)getContentResolver().openInputStream(currFileURI);
						DataInputStream in = new DataInputStream(fis);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						String editText = "";
						int currLine = 0;
						while ((strLine = br.readLine()) != null)   {
							if (currLine == 0) {
								if (strLine.length() > 255) {
									strLine = strLine.substring(0, 255);
								}
								currentNote.setTitle(strLine);
								currLine++;
							} else {
								editText = editText + strLine + "\n";
							}
						}
						if (editText.endsWith("\n")) {
							editText = editText.substring(0, editText.length() - 1);
						}
						currentNote.setNote(editText);
						in.close();
						br.close();
						
						// When a note id is set, the import keeps that id, is marked not new and
						// dirty, and so the next autoSave overwrites the existing record.
						if (app.getNoteId() != 0l) {
							currentNote.setNew(false);
							currentNote.setDirty(true);
						}
						currentNote.setId(app.getNoteId());
						
						// The onResume that follows the picker takes this record from AppClass and
						// shows it in place of the database copy.
						app.currentNote = currentNote;
					} catch (Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Error")
							   .setMessage(e.getMessage())
							   .setCancelable(false)
							   .setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
    			}
    			break;
    		}
    		case requestColor: {
    	        if (resultCode == RESULT_OK) {
	    			// Set before anything else so the onResume that follows this result does not
	    			// reload the note over the new color.
	    			colorPicked = true;
	    			String colorHex = data.getStringExtra("COLOR_PICKER_RESULT");
	    			SpannableString s = new SpannableString(noteBody.getText());
	    			List<Object> toDelete = new ArrayList<Object>();
	    			List<Integer> deleteStart = new ArrayList<Integer>();
	    			List<Integer> deleteEnd = new ArrayList<Integer> ();
	    			List<Integer> readdColor = new ArrayList<Integer>();
	    			    		        		        		        		
	    			if (selStart == selEnd) {
	    				return;
	    			}
	    			
	    			if (selStart < 0) {
	    				selStart = 0;
	    			}
	    			if (selEnd < 0) {
	    				selEnd = 0;
	    			}
	    			
	    			// Color spans that overlap the selection are split: only the parts outside the
	    			// selection are re-added with their old color. A red span 0-10 with the
	    			// selection 3-6 becomes red 0-3 and red 6-10, and the new color then covers
	    			// 3-6.
	    			ForegroundColorSpan[] colorSpans = s.getSpans(selStart, selEnd, ForegroundColorSpan.class);
	    			for (int i = 0; i < colorSpans.length; i++) {
	    				toDelete.add(colorSpans[i]);
	    				deleteStart.add(s.getSpanStart(colorSpans[i]));
	    				deleteEnd.add(s.getSpanEnd(colorSpans[i]));
	    				readdColor.add(colorSpans[i].getForegroundColor());
	    			}
	    			
	    			for (int i = 0; i < toDelete.size(); i++) {
	    				s.removeSpan(toDelete.get(i));
		    			if (deleteStart.get(i) < selStart) {
		    				s.setSpan(new ForegroundColorSpan(readdColor.get(i)), deleteStart.get(i), selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    			}
		    			if (deleteEnd.get(i) > selEnd) {
		    				s.setSpan(new ForegroundColorSpan(readdColor.get(i)), selEnd, deleteEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    			}
	    			}
	    			
	    			int color = Color.parseColor(colorHex);
	    			ForegroundColorSpan fcs = new ForegroundColorSpan(color);
	    			s.setSpan(fcs, selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			
	    			// setText resets scroll and selection, so both are restored from the values
	    			// stored before the picker opened.
	    			noteBody.setText(s);
	    			noteBody.scrollTo(0, scrollPos);
	    			noteBody.setSelection(selStart, selEnd);
	    			
	    			try {
	        			updateButtonStates();
	        		} catch (Exception ex) {
	        				
	        		}
	    		}
    			break;
    		}
    		
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_revert_note: {
				// app.originalNote is the copy taken when the note was loaded.
				currentNote = app.originalNote.copy();
		    	
		    	// savedNote is set to the reverted content using the same encode round trip, so
		    	// later comparisons start from the reverted state.
		    	noteTitle.setText(currentNote.getTitle());
		    	decodeSpans(currentNote.getNote());
		    	
		    	savedNote.setTitle(currentNote.getTitle());
		    	savedNote.setNote(encodeSpans(noteBody.getText()));
		    	savedNote.setId(currentNote.getId());
		    	return true;
			}

    		case R.id.opt_ImportNote:
    		{
    			// ************************************************************************
    			// * Goals
    			// * 1. Present user with file browser to pick a plain text file
    			// * 2. Begin reading file once selected
    			// * 3. Store first line into title field
    			// * 4. Store all other lines into body
    			// ************************************************************************
    			
    			// First, check if we have permission. If not then ask for it.
    			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
    					!AndroidVersion.isQOrLater()){
    				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    						&& !AndroidVersion.isQOrLater()) {
    					// Show an explanation asynchronously 
    					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    					builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
    						   .setTitle("Information")
    						   .setCancelable(false)
    						   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								ActivityCompat.requestPermissions(activity, 
    				                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    				                        permissionImport);
    							}
    						   });
    					AlertDialog diag = builder.create();
    					diag.show();
    				} else {
    					ActivityCompat.requestPermissions(activity, 
    								    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    								    permissionImport);
    				}
    				// After a permission request the menu action ends here; granting it continues
    				// the flow in onRequestPermissionsResult.
    				return true;
    			}
    			
    			// Prompt them to make sure the current note can be overwritten
    			if (currentNote.getTitle().trim().length() > 0 || currentNote.getNote().trim().length() > 0) {
    				
	    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setTitle("Warning")
	    			   .setMessage("Importing a note will overwrite your existing note. You you want to continue?")
	    			   .setCancelable(false)
	    			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int id) {
	
	    					   // The current record is stashed in AppClass before the picker
	    					   // opens, so onResume restores it if the import is cancelled.
	    					   app.savedNote = currentNote;
	                           Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	                           intent.setType("*/*");
	                           intent.addCategory(Intent.CATEGORY_OPENABLE);
	
							   String dialogTitle = "Select file";
							   
	                           Intent explicit = Intent.createChooser(intent, dialogTitle);
	                           startActivityForResult(explicit, requestImport);
	    				   }
	    			   }).setNegativeButton("No", null);
	    			AlertDialog alert = builder.create();
	    			alert.show();
    			} else {
    				app.savedNote = currentNote;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String dialogTitle = "Select file";
                   
                    Intent explicit = Intent.createChooser(intent, dialogTitle);
                    startActivityForResult(explicit, requestImport);
    			}
				return true;
    		}
    
	        case R.id.opt_ExportNote:
	        {
	        	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
	    				!AndroidVersion.isQOrLater()){
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    					&& !AndroidVersion.isQOrLater()) {
	    				// Show an explanation asynchronously 
	    				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    				builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
	    					   .setTitle("Information")
	    					   .setCancelable(false)
	    					   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							
	    							ActivityCompat.requestPermissions(activity, 
	    			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    			                        permissionExport);
	
	    						}
	    					   });
	    				AlertDialog diag = builder.create();
	    				diag.show();
	    			} else {            			        			    
	    				ActivityCompat.requestPermissions(activity, 
	    						    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    						    permissionExport);
	    			}
	    		} else {
		        	// The note is saved first so it is kept in the database before leaving for the
		        	// picker.
		        	autoSave();
		            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		            intent.setType("*/*");
		            intent.addCategory(Intent.CATEGORY_OPENABLE);
	
		            // The suggested file name is the trimmed title plus ".txt"; a title "Groceries
		            // " becomes "Groceries.txt".
		            String saveFileName = noteTitle.getText().toString().trim() + ".txt";
		            intent.putExtra(Intent.EXTRA_TITLE, saveFileName);
		            
		            String dialogTitle = "Save file";
		            Intent explicit = Intent.createChooser(intent, dialogTitle);
	
		            startActivityForResult(explicit, requestExport);
	    		}
	        	return true;
	        }
	        case R.id.opt_Email: {
	        	// The id is cleared before the chooser opens; onPause, which runs as this screen
	        	// is left, sets it again from currentNote.
	        	app.setNoteId(0L);
	        	// Restarts the one-minute window so returning from the mail app does not trip the
	        	// check in onResume.
	        	recordActivityTime();
	        	try { 
    		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
    		        intent.setType("message/rfc822");
    		        intent.putExtra(Intent.EXTRA_SUBJECT, noteTitle.getText().toString());
    		        intent.putExtra(Intent.EXTRA_TEXT, noteBody.getText());   
    		        startActivity(Intent.createChooser(intent, "Select email application.")); 
    		    } catch (Exception ex) {
    		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		    	builder.setMessage("Email functionality is not available. Please check your settings and try again.")
    		    		   .setTitle("Missing Email")
    		    		   .setPositiveButton("Ok", null)
    		    		   .show();
    		    }
	        	return true;
	        }
	        case R.id.opt_Sms: {
	        	recordActivityTime();
	        	try {
					// "smsto:" with no number lets the messaging app ask for a recipient.
					Uri uri = Uri.parse("smsto:");
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
					smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					smsIntent.putExtra("sms_body", noteBody.getText().toString());
					if (smsIntent.resolveActivity(getPackageManager()) != null) {
					    startActivity(smsIntent);
					} else {
					    // With no app able to handle the intent, throwing sends control to the
					    // same error dialog as any other failure.
					    throw new Exception("");
					}
	        	} catch (Exception ex) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		    builder.setMessage("SMS functionality is not available. Please check your settings and try again.")
		    		    	   .setTitle("Missing SMS")
		    		    	   .setPositiveButton("Ok", null)
		    		    	   .show();
	        	}
	        	return true;
	        }
	        case R.id.opt_Help: {
        		Intent intent = new Intent(this.getApplicationContext(), Help.class);
        		intent.putExtra("screen", "edit");
        		startActivity(intent);
        		return true;
        	}
        }
        // Items not handled here report false so the framework can process them.
        return false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// The menu can be prepared before onResume has loaded a note; there is nothing to compare
    	// then.
    	if(currentNote == null) return true;
    	
    	// Flag the note as changed if it differs from the saved copy
    	currentNote.setTitle(noteTitle.getText().toString());
    	currentNote.setNote(encodeSpans(noteBody.getText()));
    	if (currentNote.getId() != savedNote.getId()) {
    		currentNote.setDirty(true);
    	}
    	if (!currentNote.getTitle().equals(savedNote.getTitle())) {
    		currentNote.setDirty(true);
    	}
    	if (!currentNote.getNote().equals(savedNote.getNote())) {
    		currentNote.setDirty(true);
    	}
    	// Revert is enabled only while the note is dirty; this method only ever sets the flag, so
    	// once set it stays until currentNote is replaced.
    	MenuItem revertMenuItem = menu.findItem(R.id.menu_revert_note);
    	if (currentNote.isDirty()) {
    		revertMenuItem.setEnabled(true);
    	} else {
    		revertMenuItem.setEnabled(false);
    	}
    	return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Export and import both open FileBrowser with the same request codes as the system
    	// picker, so onActivityResult handles either path.
    	if (requestCode == permissionExport) {
    		// Export continues only when the permission was granted; a refusal ends silently.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			autoSave();
    			Intent intent = new Intent(this, FileBrowser.class);
    			intent.putExtra("DialogType", "save");
    			intent.putExtra("VerifyWrite", true);
    			intent.putExtra("SaveFilename", noteTitle.getText().toString().trim() + ".txt");
    			intent.putExtra("StartPath", NoteDatabase.getExternalDirectory());
    			startActivityForResult(intent, requestExport);
    		}
    	} else if (requestCode == permissionImport && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    		// A blank note goes straight to the file browser; otherwise the same overwrite warning
    		// as the menu path is shown first.
    		if (currentNote.getTitle().trim().length() <= 0 && currentNote.getNote().trim().length() <= 0) {
    			app.savedNote = currentNote;
    			Intent intent = new Intent(activity, FileBrowser.class);
    			intent.putExtra("DialogType", "open");
    			intent.putExtra("StartPath", NoteDatabase.getExternalDirectory());
    			startActivityForResult(intent, requestImport);
    			return;
    		}
    		
    		// Prompt them to make sure the current note can be overwritten
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		builder.setTitle("Warning")
    		   .setMessage("Importing a note will overwrite your existing note. You you want to continue?")
    		   .setCancelable(false)
    		   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			   @Override
    			   public void onClick(DialogInterface dialog, int id) {
    				   app.savedNote = currentNote;
    				   Intent intent = new Intent(activity, FileBrowser.class);
    				   intent.putExtra("DialogType", "open");
    				   intent.putExtra("StartPath", NoteDatabase.getExternalDirectory());
    				   startActivityForResult(intent, requestImport);
    			   }
    		   }).setNegativeButton("No", null);
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A repeat count of 0 reacts only to the first press, not to a held key's repeats.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	if (exitOnBack) {
	    		app.setLocked(true);
	    		finish();
	    		return false;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Closes the database if onPause left it open.
    	if (noteDb != null && noteDb.isOpen()) {
			noteDb.closeDb();
		}
    	System.gc();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// The mode is kept in app.cache for the next instance's onCreate and onResume; the
    	// returned "YES" only makes getLastNonConfigurationInstance non-null there.
    	if (mode == modeEdit) {
    		app.cache.put("editmode", "edit");
    	} else {
    		app.cache.put("editmode", "read");
    	}
    	return "YES";
    }
    
    /**
     * Saves only when the note is marked changed or is new. A new note with a blank title and
     * blank body is never saved.
     */
    private void autoSave() {
    	if (currentNote == null) {
    		currentNote = new BackupRecord();
    	}
    	if (savedNote == null) {
    		savedNote = new BackupRecord();
    	}
    	
    	// Flag the note as changed if it differs from the saved copy
    	currentNote.setTitle(noteTitle.getText().toString());
    	currentNote.setNote(encodeSpans(noteBody.getText()));
    	
    	if (currentNote.getId() != savedNote.getId()) {
    		currentNote.setDirty(true);
    	}
    	if (!currentNote.getTitle().equals(savedNote.getTitle())) {
    		currentNote.setDirty(true);
    	}
    	if (!currentNote.getNote().equals(savedNote.getNote())) {
    		currentNote.setDirty(true);
    	}
    	
    	// Obtained before the empty-note check, but it is only used on the paths that reach the
    	// save.
    	BackupManager bkpManager = new BackupManager(this);

    	// Skip saving an empty note
    	if (currentNote.isNew() &&
    		noteTitle.getText().toString().trim().length() <= 0 &&
    		noteBody.getText().toString().trim().length() <= 0) {
    		return;
    	}
    		
    	try {
    		// Give an untitled note a default title
    		if (currentNote.getTitle().trim().length() <= 0) {
    			currentNote.setTitle("No Title");
    			currentNote.setDirty(true);
    		}
    		
    		// After a save, savedNote becomes a copy of what was written, so later comparisons
    		// start from the saved state. The note id follows the saved note's key.
    		if (currentNote.isDirty() || currentNote.isNew()) {
    			// saveNote may give a new note its key, which is why the id is read from
    			// currentNote after this call.
    			noteDb.saveNote(currentNote);
    			savedNote = currentNote.copy();
    			app.setNoteId(currentNote.getId());
    			app.databaseChanged = true;
    			bkpManager.dataChanged();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// A failed save is logged; the note stays dirty, so a later autoSave tries again.
    		Log.i("EditNote.AutoSave", e.getMessage());
    	}
    	// Called on every path past the empty-note check, including after a failed save, so the
    	// backup service is told the data may have changed.
    	bkpManager.dataChanged();
    }
    
    private void loadNote(long noteId) {
        // Fresh records mean an id of 0 or below, or a failing query, leaves a blank new note.
        currentNote = new BackupRecord();
        savedNote = new BackupRecord();
        if (noteId > 0) {
        	try {
            	currentNote = noteDb.getNote(noteId);
        	} catch (SqlJetException ex) {
        		ex.printStackTrace();
        	}
        }
        // This body text is the marker for a note that could not be decrypted; the dialog closes
        // the editor instead of showing it.
        if (currentNote.getNote().equals("*** Error getting note")) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("There was an error decrypting the note.")
        		   .setCancelable(false)
        		   .setTitle("ERROR")
        		   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				            finish();
				        }
        		});
        	AlertDialog alert = builder.create();
        	alert.show();
        } else {
        	// Kept as the target for the Revert menu item.
        	app.originalNote = currentNote.copy();
        	
        	noteTitle.setText(currentNote.getTitle());
        	decodeSpans(currentNote.getNote());
        	
        	savedNote.setTitle(currentNote.getTitle());
        	// savedNote's body is the encoding of what was just decoded rather than the raw stored
        	// string, so the dirty check compares two strings produced the same way and a freshly
        	// loaded note does not count as changed.
        	savedNote.setNote(encodeSpans(noteBody.getText()));
        	savedNote.setId(currentNote.getId());
        }
	}
	
	OnClickListener toggleEditListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The scroll is read before the text is rebuilt and applied in a posted Runnable,
			// after the view has laid out the new text.
			final int scroll = noteBody.getScrollY();
			if (mode == modeEdit) {
				enterReadMode();
			} else {
				mode = modeEdit;
				
				// Focus moves to the title and the keyboard is hidden, so entering edit mode does
				// not pop up the keyboard.
				noteTitle.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(noteTitle.getWindowToken(), 0);
				
		    	btnEditMode.setImageResource(R.drawable.ic_menu_view);
			    noteBody.setAutoLinkMask(0);
				Linkify.addLinks(noteBody, 0);
				
				noteBody.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				
				noteBody.setBackgroundColor(Color.WHITE);
				noteBody.setFocusable(true);
				noteBody.setFocusableInTouchMode(true);
				noteBody.setFreezesText(false);
				noteBody.setLinksClickable(false);
				
				// Rebuilds the body from the string stored on entering read mode; decodeSpans only
				// creates the six formatting span types, so link spans added in read mode are not
				// carried over.
				decodeSpans(currentNote.getNote());
			}
			noteBody.post(new Runnable() {
				@Override
				public void run() {
					noteBody.scrollTo(0, scroll);
				}
			});
		}
	};
	
	OnClickListener boldListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any tag other than "B" or "I" leaves style 0, which is Typeface.NORMAL.
			String tag = v.getTag().toString();
			
			int style = 0;
			if (tag.trim().toUpperCase().equals("B")) {
				style = Typeface.BOLD;
			} else if (tag.trim().toUpperCase().equals("I")) {
				style = Typeface.ITALIC;
			}
		    
	        SpannableString s = new SpannableString(noteBody.getText());
			List<Object> toDelete = new ArrayList<Object>();
			List<Integer> deleteStart = new ArrayList<Integer>();
			List<Integer> deleteEnd = new ArrayList<Integer> ();
			boolean addNew = false;
			
			scrollPos=noteBody.getScrollY();
			selStart = noteBody.getSelectionStart();
	    	selEnd = noteBody.getSelectionEnd();
	    	
	    	if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
	    		selEnd = noteBody.getSelectionStart();
	    		selStart = noteBody.getSelectionEnd();
	    	}
	    	if (selStart < 0) {
	    		selStart = 0;
	    	}
	    	if (selEnd < 0) {
	    		selEnd = 0;
	    	}
	    	
	    	// Look for style spans in the selection that match the chosen style
	    	StyleSpan[] ss = s.getSpans(selStart, selEnd, StyleSpan.class);
	    	// A span of the chosen style that overlaps the selection makes the click remove that
	    	// style: addNew becomes true, the overlap is cut out and no new span is added. Bold
	    	// 0-10 with the selection 4-6 becomes bold 0-4 and bold 6-10.
	    	for( int i = 0; i < ss.length; i++ ) {
	    		if (ss[i].getStyle() == style) {
	    			toDelete.add(ss[i]);
	    			deleteStart.add(s.getSpanStart(ss[i]));
	    			deleteEnd.add(s.getSpanEnd(ss[i]));
	    			addNew = true;
	    		}
	    	}
	    	
	    	// This removes any character spans that overlap with the
	    	// character style spans. We add back the original span
	    	// first if it starts before the selected text and then
	    	// another span that begins after the selected text to
	    	// the end of the original span
	    	for (int i = 0; i < toDelete.size(); i++) {
	    		s.removeSpan(toDelete.get(i));
		    	if (deleteStart.get(i) < selStart) {
		    		s.setSpan(new StyleSpan(style), deleteStart.get(i), selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
		    	if (deleteEnd.get(i) > selEnd) {
		    		s.setSpan(new StyleSpan(style), selEnd, deleteEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
	    	}
	    	// No matching span overlapped the selection, so the click applies the style to the
	    	// whole selection.
	    	if (!addNew) {
	    		s.setSpan(new StyleSpan(style), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	
	    	// setText resets the scroll and the selection, so both are put back after it.
	    	noteBody.setText(s);
	    	noteBody.scrollTo(0, scrollPos);
	    	noteBody.setSelection(selStart, selEnd);
	    	
	    	try {
	    		updateButtonStates();
    		} catch (Exception ex) {
    				
    		}
	    	
	    	Html.toHtml(s);
		}
	};
	
	OnClickListener underlineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SpannableString s = new SpannableString(noteBody.getText());
			List<Object> toDelete = new ArrayList<Object>();
			List<Integer> deleteStart = new ArrayList<Integer>();
			List<Integer> deleteEnd = new ArrayList<Integer> ();
			boolean addNew = false;

			scrollPos=noteBody.getScrollY();
			selStart = noteBody.getSelectionStart();
			selEnd = noteBody.getSelectionEnd();
			// Unlike bold, underline does nothing for an empty selection.
			if (selStart == selEnd) {
				return;
			}
			if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
	    		selEnd = noteBody.getSelectionStart();
	    		selStart = noteBody.getSelectionEnd();
	    	}
	    	if (selStart < 0) {
	    		selStart = 0;
	    	}
	    	if (selEnd < 0) {
	    		selEnd = 0;
	    	}
	    	
	    	// Look for underline spans in the selection
	    	UnderlineSpan[] ss = s.getSpans(selStart, selEnd, UnderlineSpan.class);
	    	// Every underline span overlapping the selection is cut out, in the same way as in the
	    	// bold listener; a new one is added only when none overlapped.
	    	for( int i = 0; i < ss.length; i++ ) {
	    		toDelete.add(ss[i]);
	    		deleteStart.add(s.getSpanStart(ss[i]));
	    		deleteEnd.add(s.getSpanEnd(ss[i]));
	    		addNew = true;
	    	}
	    	
	    	// This removes any character spans that overlap with the
	    	// character style spans. We add back the original span
	    	// first if it starts before the selected text and then
	    	// another span that begins after the selected text to
	    	// the end of the original span
	    	for (int i = 0; i < toDelete.size(); i++) {
	    		s.removeSpan(toDelete.get(i));
		    	if (deleteStart.get(i) < selStart) {
		    		s.setSpan(new UnderlineSpan(), deleteStart.get(i), selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
		    	if (deleteEnd.get(i) > selEnd) {
		    		s.setSpan(new UnderlineSpan(), selEnd, deleteEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
	    	}
	    	if (!addNew) {
	    		s.setSpan(new UnderlineSpan(), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	
	    	noteBody.setText(s);
	    	noteBody.scrollTo(0, scrollPos);
	    	noteBody.setSelection(selStart, selEnd);
	    	
	    	try {
	    		updateButtonStates();
    		} catch (Exception ex) {
    				
    		}
	    	
	    	Html.toHtml(s);
	    }
	};
	
	OnClickListener strikeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SpannableString s = new SpannableString(noteBody.getText());
			List<Object> toDelete = new ArrayList<Object>();
			List<Integer> deleteStart = new ArrayList<Integer>();
			List<Integer> deleteEnd = new ArrayList<Integer> ();
			boolean addNew = false;

			scrollPos=noteBody.getScrollY();
			selStart = noteBody.getSelectionStart();
			selEnd = noteBody.getSelectionEnd();
			// Empty selections are ignored, as for underline.
			if (selStart == selEnd) {
				return;
			}
			if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
	    		selEnd = noteBody.getSelectionStart();
	    		selStart = noteBody.getSelectionEnd();
	    	}
			if (selStart < 0) {
	    		selStart = 0;
	    	}
	    	if (selEnd < 0) {
	    		selEnd = 0;
	    	}
	    	
	    	// Look for strikethrough spans in the selection
	    	StrikethroughSpan[] ss = s.getSpans(selStart, selEnd, StrikethroughSpan.class);
	    	// Same toggle as underline: any overlapping strikethrough span is cut out around the
	    	// selection, otherwise the selection gets one.
	    	for( int i = 0; i < ss.length; i++ ) {
	    		toDelete.add(ss[i]);
	    		deleteStart.add(s.getSpanStart(ss[i]));
	    		deleteEnd.add(s.getSpanEnd(ss[i]));
	    		addNew = true;
	    	}
	    	
	    	// This removes any character spans that overlap with the
	    	// character style spans. We add back the original span
	    	// first if it starts before the selected text and then
	    	// another span that begins after the selected text to
	    	// the end of the original span
	    	for (int i = 0; i < toDelete.size(); i++) {
	    		s.removeSpan(toDelete.get(i));
		    	if (deleteStart.get(i) < selStart) {
		    		s.setSpan(new StrikethroughSpan(), deleteStart.get(i), selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
		    	if (deleteEnd.get(i) > selEnd) {
		    		s.setSpan(new StrikethroughSpan(), selEnd, deleteEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	}
	    	}
	    	if (!addNew) {
	    		s.setSpan(new StrikethroughSpan(), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	
	    	noteBody.setText(s);
	    	noteBody.scrollTo(0, scrollPos);
	    	noteBody.setSelection(selStart, selEnd);
	    	
	    	try {
	    		updateButtonStates();
    		} catch (Exception ex) {
    				
    		}
	    	
	    	Html.toHtml(s);
	    }
	};
	
	OnClickListener bulletListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = noteBody.getText().toString();
	        SpannableString s = new SpannableString(noteBody.getText());
			List<Object> toDelete = new ArrayList<Object>();

			scrollPos=noteBody.getScrollY();
			selStart = noteBody.getSelectionStart();
	    	selEnd = noteBody.getSelectionEnd();
	    	if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
	    		selEnd = noteBody.getSelectionStart();
	    		selStart = noteBody.getSelectionEnd();
	    	}
	    	
	    	// The caret or selection is kept so it can be restored after the range is widened to
	    	// the whole line.
	    	int realStart = selStart;
	    	int realEnd = selEnd;
	    	
	    	// The line start is one past the last newline before the selection start, or 0 when
	    	// there is none. In "ab\ncd" with the caret at 4, the last newline is at 2, so the
	    	// start is 3 and the end is 5, covering "cd".
	    	selStart = text.substring(0, selStart).lastIndexOf('\n') + 1;
	        if (selStart < 0) selStart = 0;
	        // The search for the line end begins at the line start, so an empty line ends at its
	        // own newline. A missing newline means the line runs to the end of the text.
	        selEnd = text.indexOf("\n", selStart);
	        if (selEnd < 0) selEnd = text.length();
	        
	    	// Look for bullet spans on the current line
	    	BulletSpan[] ss = s.getSpans(selStart, selEnd, BulletSpan.class);
	    	for( int i = 0; i < ss.length; i++ ) {
	    		toDelete.add(ss[i]);
	    	}
	    	
	    	// Toggle: any bullet span on the line is removed; otherwise the line gets a BulletSpan
	    	// with a 15 px gap. A selection spanning lines is treated as the line holding its
	    	// start.
	    	if (toDelete.size() > 0) {
		    	for (int i = 0; i < toDelete.size(); i++) {
		    		s.removeSpan(toDelete.get(i));
		    	}
	    	} else {
	    		s.setSpan(new BulletSpan(15), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	
	    	noteBody.setText(s);
	    	noteBody.scrollTo(0, scrollPos);
	    	noteBody.setSelection(realStart, realEnd);
	    	
	    	try {
	    		updateButtonStates();
    		} catch (Exception ex) {
    				
    		}
	    	
	    	Html.toHtml(s);
	    }
	};

	OnClickListener sizeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The chosen item's index 0-3 selects the same entry of sizes in the dialog callback.
			final CharSequence[] items = {"Small", "Normal", "Large", "XLarge"};

			selStart = noteBody.getSelectionStart();
	    	selEnd = noteBody.getSelectionEnd();
	    	if (selStart == selEnd) {
	    		return;
	    	}
	    	if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
	    		selEnd = noteBody.getSelectionStart();
	    		selStart = noteBody.getSelectionEnd();
	    	}
	    	if (selStart < 0) {
	    		selStart = 0;
	    	}
	    	if (selEnd < 0) {
	    		selEnd = 0;
	    	}
	    	
	    	// The dialog callback runs later and relies on selStart, selEnd and scrollPos stored
	    	// here.
	    	scrollPos = noteBody.getScrollY();
	    	
	    	// Present dialog with choices of font sizes to pick
			// Small = 10
			// Normal = 16
			// Large = 24
			// Extra Large = 36
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	builder.setTitle("Pick a Size");
	    	builder.setItems(items, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int item) {
	    			Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
	    			int[] sizes = new int[4];
	    			DisplayMetrics dm = new DisplayMetrics();
	    			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    			// Sizes are in dp, turned into pixels with the display density and truncated;
	    			// at density 2.0, Normal is 16 × 2.0 = 32 px.
	    			sizes[0] = (int)(10 * dm.density);
	    			sizes[1] = (int)(16 * dm.density);
	    			sizes[2] = (int)(24 * dm.density);
	    			sizes[3] = (int)(36 * dm.density);
	    			
	    			SpannableString s = new SpannableString(noteBody.getText());
	    			List<Object> toDelete = new ArrayList<Object>();
	    			List<Integer> deleteStart = new ArrayList<Integer>();
	    			List<Integer> deleteEnd = new ArrayList<Integer> ();
	    			List<Integer> readdSize = new ArrayList<Integer>();
	    			
	    			// Look for size spans in the selection
	    			AbsoluteSizeSpan[] ss = s.getSpans(selStart, selEnd, AbsoluteSizeSpan.class);
	    			for( int i = 0; i < ss.length; i++ ) {
	    				toDelete.add(ss[i]);
	    				deleteStart.add(s.getSpanStart(ss[i]));
	    				deleteEnd.add(s.getSpanEnd(ss[i]));
	    				readdSize.add(ss[i].getSize());
	    			}
	    			
	    			// This removes any character spans that overlap with the
	    			// character style spans. We add back the original span
	    			// first if it starts before the selected text and then
	    			// another span that begins after the selected text to
	    			// the end of the original span
	    			for (int i = 0; i < toDelete.size(); i++) {
	    				s.removeSpan(toDelete.get(i));
		    			if (deleteStart.get(i) < selStart) {
		    				s.setSpan(new AbsoluteSizeSpan(readdSize.get(i)), deleteStart.get(i), selStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    			}
		    			if (deleteEnd.get(i) > selEnd) {
		    				s.setSpan(new AbsoluteSizeSpan(readdSize.get(i)), selEnd, deleteEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    			}
	    			}
	    			
	    			AbsoluteSizeSpan size = new AbsoluteSizeSpan(sizes[item]);
	    			s.setSpan(size, selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    			
	    			noteBody.setText(s);
	    			noteBody.scrollTo(0, scrollPos);
	    			noteBody.setSelection(selStart, selEnd);
	    			
	    			try {
	        			updateButtonStates();
	        		} catch (Exception ex) {
	        				
	        		}
	    		}
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    }
	};
	
	private void recordActivityTime() {
		Calendar cal = Calendar.getInstance();
		// The time stored here is what onResume compares against its 60000 ms limit.
		app.setLastActiveTime(cal.getTimeInMillis());
	}
	
	/**
	 * The edit-mode toggle is not in this list, so switching modes stays available while
	 * formatting is disabled.
	 */
	private void disableButtons() {
		btnBold.setEnabled(false);
		btnItalic.setEnabled(false);
		btnUnderline.setEnabled(false);
		btnStrike.setEnabled(false);
		btnBullet.setEnabled(false);
		btnSize.setEnabled(false);
		btnColor.setEnabled(false);
	}
	
	private void enableButtons() {
		btnBold.setEnabled(true);
		btnItalic.setEnabled(true);
		btnUnderline.setEnabled(true);
		btnStrike.setEnabled(true);
		btnBullet.setEnabled(true);
		btnSize.setEnabled(true);
		btnColor.setEnabled(true);		
	}
	
	/**
	 * Produces a JSON array with one object per span, each with Type (TS size, BL bullet, ST
	 * strike, U underline, STL style, CLR color), Start and Stop plus any value, then "|" and the
	 * escaped text. With no spans the result is just the escaped text: "a|b" gives "a&bar;b". Bold
	 * on the first character of "a|b" gives an STL object with Start 0, Stop 1, Style 1, then
	 * "|a&bar;b".
	 */
	private String encodeSpans(CharSequence text) {
    	DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
        SpannableString s = new SpannableString(text);
        JSONArray spanList = new JSONArray();
    	AbsoluteSizeSpan[] ss = s.getSpans(0, s.length(), AbsoluteSizeSpan.class);
    	for( int i = 0; i < ss.length; i++ ) {
    		try {
    			JSONObject theSpan = new JSONObject();
    			theSpan.put("Type", "TS");
    			theSpan.put("Start", s.getSpanStart(ss[i]));
    			theSpan.put("Stop", s.getSpanEnd(ss[i]));
    			// Pixels go back to dp, rounded up to undo the truncation made when the span was
    			// created. At density 1.33, 10 dp became 13 px, and 13 / 1.33 ≈ 9.77 rounds up to
    			// 10.
    			theSpan.put("Size", Math.ceil(ss[i].getSize() / dm.density));
    			spanList.put(theSpan);
    		} catch (JSONException ex) {
    			
    		}
    	}
    	
    	// Look for bullet spans
    	BulletSpan[] bs = s.getSpans(0, s.length(), BulletSpan.class);
    	for( int i = 0; i < bs.length; i++ ) {
    		try {
    			JSONObject theSpan = new JSONObject();
    			theSpan.put("Type", "BL");
    			theSpan.put("Start", s.getSpanStart(bs[i]));
    			theSpan.put("Stop", s.getSpanEnd(bs[i]));
    			spanList.put(theSpan);
    		} catch (JSONException ex) {
    			
    		}
    	}
    	
    	// Look for strikethrough spans
    	StrikethroughSpan[] sts = s.getSpans(0, s.length(), StrikethroughSpan.class);
    	for( int i = 0; i < sts.length; i++ ) {
    		try {
    			JSONObject theSpan = new JSONObject();
    			theSpan.put("Type", "ST");
    			theSpan.put("Start", s.getSpanStart(sts[i]));
    			theSpan.put("Stop", s.getSpanEnd(sts[i]));
    			spanList.put(theSpan);
    		} catch (JSONException ex) {
    			
    		}
    	}
    	
    	// Look for underline spans
    	UnderlineSpan[] uns = s.getSpans(0, s.length(), UnderlineSpan.class);
    	for( int i = 0; i < uns.length; i++ ) {
    		try {
    			JSONObject theSpan = new JSONObject();
    			theSpan.put("Type", "U");
    			theSpan.put("Start", s.getSpanStart(uns[i]));
    			theSpan.put("Stop", s.getSpanEnd(uns[i]));
    			spanList.put(theSpan);
    		} catch (JSONException ex) {
    			
    		}
    	}
    	
    	// Look for character style spans
    	StyleSpan[] ss2 = s.getSpans(0, s.length(), StyleSpan.class);
		for( int i = 0; i < ss2.length; i++ ) {
			try {
				JSONObject theSpan = new JSONObject();
				theSpan.put("Type", "STL");
				theSpan.put("Start", s.getSpanStart(ss2[i]));
				theSpan.put("Stop", s.getSpanEnd(ss2[i]));
				theSpan.put("Style", ss2[i].getStyle());
				spanList.put(theSpan);
			} catch (JSONException ex) {
				
			}
		}
			
		// Look for color spans
    	ForegroundColorSpan[] ss3 = s.getSpans(0, s.length(), ForegroundColorSpan.class);
    	for( int i = 0; i < ss3.length; i++ ) {
    		try {
    			JSONObject theSpan = new JSONObject();
    			theSpan.put("Type", "CLR");
    			theSpan.put("Start", s.getSpanStart(ss3[i]));
    			theSpan.put("Stop", s.getSpanEnd(ss3[i]));
    			// Only the RGB bits are kept as six hex digits, so 0xFF3366CC is stored as
    			// "#3366CC" and decodes as fully opaque.
    			theSpan.put("Color", String.format("#%06X", (0xFFFFFF & ss3[i].getForegroundColor())));
    			spanList.put(theSpan);
    		} catch (JSONException ex) {
    			
    		}
    	}
		
    	String result = spanList.toString();
    	String bodyText = text.toString();
    	
    	// Escape ampersands and vertical pipes in the text, since a pipe
    	// separates the style list from the text
    	bodyText = bodyText.replace("&", "&amp;").replace("|", "&bar;");
    	// Only the style list has its spaces removed; the body text is appended afterwards, so
    	// spaces the user typed are kept.
    	result = result.replace(" ", "");
    	// A body with no spans is stored without a list or separator, which decodeSpans reads as
    	// plain text.
    	if (spanList.length() > 0) {
    		result += "|" + bodyText;
    	} else {
    		result = bodyText;
    	}
    	
    	return result;
	}
	
	private void decodeSpans(String input) {
		JSONArray spanList = new JSONArray();
		String encoding = "[]";
		
		// A style list is recognized only when the input starts with "[" and the character just
		// before the first "|" is "]". Because encodeSpans escapes every pipe in the text, the
		// first "|" is the separator; otherwise the whole input is treated as text.
		int styleEnd = input.indexOf("|");
		if (styleEnd > 1 && input.substring(0, 1).equals("[") && input.substring(styleEnd - 1, styleEnd).equals("]")) {
			encoding = input.substring(0, styleEnd);
			input = input.substring(styleEnd + 1);
		}
		// Unescaping runs in the reverse order of encodeSpans. Typed "&bar;" is stored as
		// "&amp;bar;", the first replace leaves it alone, and the second gives back "&bar;".
		input = input.replace("&bar;", "|").replace("&amp;", "&");
		
		SpannableString s = new SpannableString(input);
		
		try {
			// Unparseable JSON yields no spans, but the text is still shown.
			spanList = new JSONArray(encoding);
		} catch (JSONException ex) {
			spanList = new JSONArray();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		for (int i = 0; i < spanList.length(); i++) {
			try {
				JSONObject theSpan = spanList.getJSONObject(i);
				String spanType = theSpan.getString("Type");
				int spanStart = theSpan.getInt("Start");
				int spanStop = theSpan.getInt("Stop");
				// Reversed bounds are swapped before use.
				if (spanStop < spanStart) {
					spanStart = theSpan.getInt("Stop");
					spanStop = theSpan.getInt("Start");
				}
				// Only the end is clamped to the text length; a span that setSpan still rejects
				// throws, and the catch below skips just that span.
				if (spanStop > s.length()) {
					spanStop = s.length();
				}
				if (spanType.trim().toUpperCase().equals("TS")) {
					// Stored sizes are in dp and are turned back into pixels with this display's
					// density, so sizes follow the screen the note is opened on.
					int spanSize = (int)(theSpan.getInt("Size") * dm.density);
					s.setSpan(new AbsoluteSizeSpan(spanSize), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanType.trim().toUpperCase().equals("BL")) {
					s.setSpan(new BulletSpan(15), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanType.trim().toUpperCase().equals("ST")) {
					s.setSpan(new StrikethroughSpan(), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanType.trim().toUpperCase().equals("U")) {
					s.setSpan(new UnderlineSpan(), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanType.trim().toUpperCase().equals("STL")) {
					int spanStyle = theSpan.getInt("Style");
					s.setSpan(new StyleSpan(spanStyle), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (spanType.trim().toUpperCase().equals("CLR")) {
					int spanColor = Color.parseColor(theSpan.getString("Color"));
					s.setSpan(new ForegroundColorSpan(spanColor), spanStart, spanStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (Exception ex) {
				
			}
		}
		
		// Replaces the whole body, which drops any spans that were not part of the stored string.
		noteBody.setText(s);
    }
		
	public void BulletEnter(View v) {
		// When a bulleted line is split, give the line before and the
		// line after the cursor their own bullet
		String text = noteBody.getText().toString();
        SpannableString s = new SpannableString(noteBody.getText());
		List<Object> toDelete = new ArrayList<Object>();
		
		scrollPos=noteBody.getScrollY();
		selStart = noteBody.getSelectionStart();
    	selEnd = noteBody.getSelectionEnd();
    	if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
    		selEnd = noteBody.getSelectionStart();
    		selStart = noteBody.getSelectionEnd();
    	}
    	if (selStart < 0) {
    		selStart = 0;
    	}
    	if (selEnd < 0) {
    		selEnd = 0;
    	}
    	
    	int realStart = selStart;
    	int realEnd = selEnd;
    	
    	// Look for bullet spans around the cursor
    	BulletSpan[] ss = s.getSpans(realStart - 1, realEnd, BulletSpan.class);
    	for( int i = 0; i < ss.length; i++ ) {
    		toDelete.add(ss[i]);
    	}
    	
    	// Without a bullet near the caret nothing changes, and the text is set back as it was.
    	if (toDelete.size() > 0) {
	    	for (int i = 0; i < toDelete.size(); i++) {
	    		s.removeSpan(toDelete.get(i));
	    	}
	    	
	    	// The line before the caret runs up to the newline at realStart - 1. Typing Enter
	    	// after "ab" in a bulleted "abcd" gives "ab\ncd" with the caret at 3: the first bullet
	    	// covers 0-2 ("ab") and the second 3-5 ("cd").
	    	selStart = text.substring(0, realStart - 1).lastIndexOf('\n') + 1;
	        if (selStart < 0) selStart = 0;
	        selEnd = text.indexOf("\n", realStart - 1);
	        if (selEnd < 0) selEnd = text.length();
	        
	        s.setSpan(new BulletSpan(15), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        selStart = text.substring(0, realStart + 1).lastIndexOf('\n') + 1;
	        if (selStart < 0) selStart = 0;
	        selEnd = text.indexOf("\n", realStart + 1);
	        if (selEnd < 0) selEnd = text.length();
	        
	        s.setSpan(new BulletSpan(15), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	
    	noteBody.setText(s);
    	noteBody.scrollTo(0, scrollPos);
    	noteBody.setSelection(realStart, realEnd);
    	
    	try {
    		updateButtonStates();
		} catch (Exception ex) {
				
		}
	}
	
	public void updateButtonStates() {
		SpannableString s = new SpannableString(noteBody.getText());
		boolean bold = false;
		boolean ital = false;
		boolean underline = false;
		boolean strike = false;
		boolean bullet = false;
		selStart = noteBody.getSelectionStart();
		selEnd = noteBody.getSelectionEnd();
		if (noteBody.getSelectionEnd() < noteBody.getSelectionStart()) {
    		selEnd = noteBody.getSelectionStart();
    		selStart = noteBody.getSelectionEnd();
    	}
		// An empty selection is widened by one so getSpans looks at the character after the caret;
		// a caret at 5 checks 5-6.
		if (selStart == selEnd) {
			selEnd++;
		}
		if (selStart < 0) {
    		selStart = 0;
    	}
    	if (selEnd < 0) {
    		selEnd = 0;
    	}
    	
		// Check for Bold or Italic formatting
		StyleSpan[] ss = s.getSpans(selStart, selEnd, StyleSpan.class);        
    	for(int j = 0; j < ss.length; j++ ) {
    		if (ss[j].getStyle() == Typeface.BOLD) {
    			bold = true;
    		}
    		if (ss[j].getStyle() == Typeface.ITALIC) {
    			ital = true;
    		}
    	}
    	
    	// Check for any underlined text
    	UnderlineSpan[] uns = s.getSpans(selStart, selEnd, UnderlineSpan.class);
    	if (uns.length > 0) {
    		underline = true;
    	}
    	
    	// Check for strikethrough text
    	StrikethroughSpan[] sts = s.getSpans(selStart, selEnd, StrikethroughSpan.class);
    	if (sts.length > 0) {
    		strike = true;
    	}
    	
    	// Check for a bullet at beginning of any line in range
    	if (selStart < 1) {
    		selStart = 1;
    		selEnd = 2;
    	}
    	BulletSpan[] bs = s.getSpans(selStart - 1, selEnd, BulletSpan.class);
    	if (bs.length > 0) {
    		bullet = true;
    	}
    	
        // Each icon switches between its pressed and normal drawable; size and color have no shown
        // state.
        if (bold) {
           btnBold.setImageResource(R.drawable.ic_menu_bold_pressed);
        } else {
        	btnBold.setImageResource(R.drawable.ic_menu_bold);
        }
        if (ital) {
        	btnItalic.setImageResource(R.drawable.ic_menu_italic_pressed);
        } else {
        	btnItalic.setImageResource(R.drawable.ic_menu_italic);
        }
        if (underline) {
        	btnUnderline.setImageResource(R.drawable.ic_menu_underline_pressed);
        } else {
        	btnUnderline.setImageResource(R.drawable.ic_menu_underline);
        }
        if (strike) {
        	btnStrike.setImageResource(R.drawable.ic_menu_strike_pressed);
        } else {
        	btnStrike.setImageResource(R.drawable.ic_menu_strike);
        }
        if (bullet) {
        	btnBullet.setImageResource(R.drawable.ic_menu_bullet_pressed);
        } else {
        	btnBullet.setImageResource(R.drawable.ic_menu_bullet);
        }
	}
	
	private void enterReadMode() {
		mode = modeRead;
		// The current body is stored encoded so switching back to edit mode can rebuild the spans
		// from it.
		currentNote.setNote(encodeSpans(noteBody.getText()));
		// Links are added only when hiding links is off.
		if (hideLinks == false) {
			noteBody.setAutoLinkMask(0);
			Linkify.addLinks(noteBody, Linkify.ALL);
		}
		btnEditMode.setImageResource(R.drawable.ic_menu_edit);
		viewEditBar.setVisibility(View.VISIBLE);
		noteTitle.requestFocus();
		noteBody.setBackgroundColor(Color.rgb(245, 245, 245));
		// Making the body unfocusable stops typing while it stays scrollable and long-clickable,
		// and frozen text makes the view keep its content in its saved state.
		noteBody.setFocusable(false);
		noteBody.setFocusableInTouchMode(false);
		noteBody.setFreezesText(true);
		noteBody.setLinksClickable(true);
		noteBody.setLongClickable(true);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(noteTitle.getWindowToken(), 0);
		
		// Formatting buttons are disabled in read mode since the body cannot take focus.
		disableButtons();
	}
}
