/*
 * Lists the notes of the encrypted note database, opens them for editing, and runs sort, search,
 * local file backup and restore, e-mailed backups and Drive backup and restore. onResume either
 * hands over to Main when the app has been idle or locked, or rebuilds the layout and calls
 * loadNotes, which reads the search state kept on the shared AppClass object and binds the rows to
 * a SimpleAdapter. Drive work goes through authorizeDrive, which checks Play Services, network and
 * sign-in, then requests the drive.file scope and reaches handleAuthorization, often after detours
 * through onActivityResult. The pendingAction field carries the operation in flight across those
 * asynchronous steps until onResult reads it and resets it to 0. Each start of another screen from
 * here first calls recordTimestamp, so the 60-second idle check in onResume does not lock on
 * return.
 */
package com.jaldalio.ben.safenotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.sqljet.core.SqlJetException;

import app.notes.AndroidVersion;
import app.notes.BackupRecord;
import app.notes.BooleanCallback;
import app.notes.DatabaseExportTask;
import app.notes.NoteDatabase;

/**
 * Implements BooleanCallback so helpers handed this activity can report back through onResult,
 * where the outcome is read according to pendingAction.
 */
public class NoteList extends ListActivity implements BooleanCallback {
	/**
	 * Shared application object holding preferences, the last-active time, the lock flag, the
	 * current note id and the search state, all of which outlive this activity.
	 */
	AppClass app;
	/**
	 * Opened with the app's secret key in onResume or loadNotes and closed in onPause and
	 * onDestroy, so each resume reopens it.
	 */
	NoteDatabase db;
	String pinNumber = "";
	/**
	 * Set once onResume hands over to Main, which keeps onPause from stamping the time a second
	 * time.
	 */
	boolean locked = false;
	boolean exitOnBack = false;
	String listStatus = "";
	/**
	 * Pixel offset of the first visible row's top, passed with the saved listpos to
	 * setSelectionFromTop.
	 */
	int scrollOffset = 0;
	Activity activity;
	EditText searchInput;
	/**
	 * Assigned in onCreate before any consent callback can run; onConsentFormDismissed and
	 * onResume both read it.
	 */
	private ConsentInformation consentInfo;
	/**
	 * Flips to true on the first initAds call, so the ad view is set up and loaded at most once
	 * per activity instance even though the consent callback and every resume may call initAds.
	 */
	private final AtomicBoolean adsRequested = new AtomicBoolean(false);

	/**
	 * Built by useAccount or updateCredential for the chosen account and handed to the Drive
	 * client in handleAuthorization.
	 */
	GoogleAccountCredential credential;
	private static final Scope DRIVE_SCOPE =
			new Scope("https://www.googleapis.com/auth/drive.file");

	/**
	 * In this class only startSignIn assigns it, and isSignedInWithDrive treats null as signed
	 * out, so the first Drive request in each activity instance always passes through startSignIn.
	 */
	protected GoogleSignInClient signInClient;
	/**
	 * Follows an interactive sign-in (request code 1111): builds the credential for the returned
	 * account and restarts authorizeDrive, which now finds signInClient set.
	 */
	private void useAccount(GoogleSignInAccount acct) {
		credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(
				"https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccount(acct.getAccount());
		authorizeDrive();
	}

	/**
	 * Same credential setup as useAccount without going on; the silent sign-in callback calls
	 * authorizeDrive itself right after.
	 */
	private void updateCredential(GoogleSignInAccount acct) {
		Log.i("GoogleSignIn", "Update view with sign-in account.");
		credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(
				"https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccount(acct.getAccount());
	}

	/**
	 * Runs once the consent information has been updated; the form is shown only when consent is
	 * still required, and onConsentFormDismissed is called in either case.
	 */
	private void loadConsentForm() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormDismissed);
	}


	/**
	 * Handles a failed interactive sign-in result: the error goes to the log and its localized
	 * text to a long toast.
	 */
	private void showSignInError(Exception e) {
		Log.e("GoogleSignIn", "Unable to sign in.", e);
		Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * A form error is only logged; canRequestAds is still checked, so consent gathered on an
	 * earlier run can start ads even when this form failed.
	 */
	private void onConsentFormDismissed(FormError formError) {
		if (formError != null) {
			Log.w("DEBUG", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
		}
		if (consentInfo.canRequestAds()) {
			initAds();
		}
	}

	/**
	 * When the grant still needs user consent, the consent UI is launched under request code
	 * 12311, and onActivityResult calls authorizeDrive again once the user consents. Only a result
	 * without a resolution goes on to build the Drive service.
	 */
	private void handleAuthorization(AuthorizationResult result) {
		if (result.hasResolution()) {
			PendingIntent pi = result.getPendingIntent();
			try {
				startIntentSenderForResult(pi.getIntentSender(), 12311, null, 0, 0, 0, null);
			} catch (IntentSender.SendIntentException e) {
				Log.e("GoogleAuth", "Couldn't start Authorization UI: " + e.getLocalizedMessage());
			}
			return;
		}
		// Construir el servicio Drive con la credencial actual
		NetHttpTransport transport = new NetHttpTransport();
		// The root URL can be redirected through the DriveRootUrl preference and otherwise is the
		// library's standard Drive endpoint.
		Drive driveService = new Drive.Builder(
				transport,
				new GsonFactory(),
				credential)
				.setRootUrl(app.getPreference("DriveRootUrl", Drive.DEFAULT_ROOT_URL))
				.setApplicationName("Safe Notes")
				.build();
		// BackupType is stored as text and compared with the BACKUP_TYPE constants (1 local, 2
		// Drive, 3 both); a missing value parses as 0 and matches none of them, so no Drive backup
		// runs.
		int backupType = Integer.parseInt(app.getPreference("BackupType", "0"));
		// databaseChanged marks a change since the last Drive backup (deleting a note sets
		// it). It is cleared here whenever the backup type allows Drive, on a restore pass as well
		// as a backup pass.
		boolean includeBackups = app.databaseChanged && (backupType == BACKUP_TYPE_DRIVE || backupType == BACKUP_TYPE_BOTH);
		if (includeBackups) {
			// The Drive backup runs only for MODE_DRIVE_BACKUP, which autoBackupIfDue sets.
			// pendingAction 3 comes from the Drive restore menu.
			if (pendingAction == MODE_DRIVE_BACKUP) {
				DriveBackupTask task = new DriveBackupTask();
				task.execute(activity, driveService, "backup", "false");
			}
			app.databaseChanged = false;
		}
		// The restore is checked apart from the change flag, so a restore request goes ahead even
		// when nothing has changed since the last backup.
		if (pendingAction == 3) {
			DriveBackupTask task = new DriveBackupTask();
			task.execute(activity, driveService, "restore", "false");
		}
	}

	/**
	 * Each failed precondition ends this pass; the Play Services dialog and the sign-in flow
	 * re-enter authorizeDrive from onActivityResult or the silent sign-in callback, so all checks
	 * run again from the top each time.
	 */
	private void authorizeDrive() {
		// Verificar Play Services y red
		if (!isPlayServicesAvailable()) {
			checkPlayServices();
			return;
		}
		// Without a connection nothing is attempted and no message is shown; pendingAction keeps
		// its value until another action overwrites it or onResult resets it.
		if (!isNetworkAvailable()) {
			return;
		}
		// A missing account, a missing drive.file grant or an unset signInClient each lead to
		// sign-in first, which calls back into this method.
		if (!isSignedInWithDrive()) { startSignIn(); return; }
		List<Scope> requestedScopes = Collections.singletonList(
				new Scope("https://www.googleapis.com/auth/drive.file")
		);
		// Only the drive.file scope is requested, which limits access to files this app creates or
		// opens.
		AuthorizationRequest request = AuthorizationRequest.builder()
				.setRequestedScopes(requestedScopes)
				.build();
		// A success always reaches handleAuthorization, which either launches the consent UI or
		// builds the Drive service; a failure is only logged and leaves pendingAction set.
		Identity.getAuthorizationClient(this)
				.authorize(request)
				.addOnSuccessListener(this::handleAuthorization)
				.addOnFailureListener(e -> Log.e("GoogleAuth", "Failed to authorize", e));
	}

	/**
	 * Tries a silent sign-in first, so an account already signed in with these options goes on
	 * without any UI; only when that fails is the interactive sign-in launched under request code
	 * 1111.
	 */
	private void startSignIn() {
		Log.i("GoogleSignIn", "Start sign-in.");
		// Assigned before either callback fires, so isSignedInWithDrive passes its null check when
		// authorizeDrive runs again.
		signInClient = buildSignInClient();
		signInClient.silentSignIn().addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
			@Override
			public void onSuccess(GoogleSignInAccount googleSignInAccount) {
				updateCredential(googleSignInAccount);
				authorizeDrive();
			}
		})
		.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// The chosen account comes back through onActivityResult case 1111 and then
				// handleSignInIntent.
				startActivityForResult(signInClient.getSignInIntent(), 1111);
			}
		});
	}

	/**
	 * Shared by the long-press, sort and search dialogs; each loads its own string array into it
	 * before showing, and each click handler reads whichever array was loaded last.
	 */
	String[] menuItems;
	ListView listView;
	SimpleAdapter adapter;
	TextView statusText;
	LinearLayout firstLayout;
	LinearLayout secondLayout;
	TextView emptyView;
	AdView adView;
	AdListener adListener;
	AdRequest adRequest;
	/**
	 * Starts as the empty list so autoBackupIfDue and the size checks work before the first load;
	 * SimpleAdapter needs each row to be a map keyed by Title, Created and ID.
	 */
	List notes = Collections.EMPTY_LIST;
		
	/**
	 * Written by the background tasks when they fail and read by their finish steps on the main
	 * thread.
	 */
	String errorMessage = "";
	/**
	 * One slot shared by the backup, restore and search tasks; each task shows its own dialog here
	 * and dismisses it when done.
	 */
	ProgressDialog progressDialog;
	/**
	 * True from the start of a backup or restore task; only BackupTask clears it. While it is set,
	 * onResume skips the list reload and the auto backup check.
	 */
	boolean busy = false;
	
	/**
	 * Values of the BackupType preference.
	 */
	final int BACKUP_TYPE_LOCAL = 1;
	final int BACKUP_TYPE_DRIVE = 2;
	final int BACKUP_TYPE_BOTH = 3;
	// 1 = e-mail local backup, 2 = Drive backup, 3 = Drive restore
	int pendingAction = 0;
	/**
	 * Request codes of the document created for a local backup and of the file picked for a
	 * restore.
	 */
	final int ACTION_BACKUP = 1;
	final int ACTION_RESTORE = 2;
	final int ACTION_SEARCH = 3;
	
	final int ACTION_SORT = 5;
	int sortMode = 0;

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppClass)getApplicationContext();

        // The UseModern preference picks one of two screen layouts and action bar colours;
        // onResume makes the same choice again and loadNotes picks the matching row layout, so the
        // three must stay in step.
        if (app.getPreference("UseModern","false").toLowerCase().equals("false")){
			setContentView(R.layout.listactivity_original);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
		}
		else{
			setContentView(R.layout.listactivity_modern);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
		}
		// Kept so anonymous listeners and the tasks have a Context and can show dialogs.
		activity = this;
		// Lets the content draw behind the system bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		statusText = (TextView)findViewById(R.id.listStatus);
		firstLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		secondLayout = (LinearLayout)findViewById(R.id.linearLayout2);
		emptyView = (TextView)findViewById(android.R.id.empty);
		
		// header
		setTitle("Safe Notes " + app.getVersionName());
		pinNumber = app.getDecryptedPreference("PinNumber","");

		getListView().setFastScrollEnabled(true);

		// Configurar Google Mobile Ads usando User Messaging Platform
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		// Ads start only after consent: a successful update goes to loadConsentForm, while a
		// failed update is only logged; onResume can still start ads later if consent from an
		// earlier run allows it.
		consentInfo = UserMessagingPlatform.getConsentInformation(this);
		consentInfo.requestConsentInfoUpdate(
				this,
				params,
				this::loadConsentForm,
				formError -> {
					Log.w("DEBUG", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
				}
		);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }
    

	
	/**
	 * Default sign-in plus e-mail and the drive.file scope, so an account granted through this
	 * client passes hasDriveScope.
	 */
	private GoogleSignInClient buildSignInClient() {
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(DRIVE_SCOPE)
				.build();
		return GoogleSignIn.getClient(this, options);
	}

	/**
	 * Resolves the account from the sign-in result; success continues in useAccount and failure in
	 * showSignInError.
	 */
	private void handleSignInIntent(Intent data) {
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(this::useAccount)
				.addOnFailureListener(this::showSignInError);
	}

	/**
	 * Compares each granted scope's text, lower-cased, with the drive.file URL; an account with no
	 * granted scopes gives false.
	 */
	private boolean hasDriveScope(GoogleSignInAccount account) {
		for (Scope scope : account.getGrantedScopes()) {
			if (scope.toString().toLowerCase().equals("https://www.googleapis.com/auth/drive.file")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getAndSet returns the previous value, so only the first caller sets up the listener and
	 * loads an ad; any later call does nothing.
	 */
	private void initAds(){
			if (!adsRequested.getAndSet(true)) {
		try {
		    adView = (AdView) this.findViewById(R.id.adView);
		    adListener = new AdListener() {
		    	 @Override
		    	    public void onAdClosed() {
		    	        // Code to be executed when the user has dismissed the ad.
		            	Log.i("DEBUG", "Error: onAdClosed");
		    	    }
		    	    @Override
		    	    public void onAdLoaded() {
		    	        // Code to be executed when an ad finishes loading.
		            	Log.i("DEBUG", "Error: onAdLoaded");
		    	    }
		    	    @Override
		    	    public void onAdOpened() {
		    	        // Code to be executed when an ad opens an overlay that
		    	        // covers the screen.
		            	Log.i("DEBUG", "Error: onAdOpened");
		    	    }
		    	};
		    adView.setAdListener(adListener);
		    adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    
		} 
		catch ( Exception e ) { }	
			}

	}

    /**
     * Handles two groups of request codes: the switch covers sign-in (1111), Play Services repair
     * (1002) and Drive consent (12311), and the block after it covers the backup and restore
     * pickers (1 and 2). The groups share no values, so each result reaches one branch.
     */
    @Override
    protected void onActivityResult(final int requestCode, 
	            final int resultCode, final Intent resultData) {
    	super.onActivityResult(requestCode, resultCode, resultData);
		switch (requestCode) {
			case 1111:
				// Only an OK result carrying data goes on to resolve the account.
				if (resultCode == RESULT_OK && resultData != null) {
					handleSignInIntent(resultData);
				} else {
					// Backing out clears the change flag, so the resume that follows does not
					// start the sign-in again; the next change asks anew.
					app.databaseChanged = false;
				}
				break;
			// 1002 is the request code given to the Play Services error dialog in
			// showPlayServicesError; a successful repair retries the whole Drive authorization.
			case 1002:
				if (resultCode != RESULT_OK) {
					Toast.makeText(activity,
							"This app requires Google Play Services. Please install " +
							"Google Play Services on your device and relaunch this app.", Toast.LENGTH_LONG).show();
				} else {
					authorizeDrive();
				}
				break;
			case 12311:
				// Authorization goes on only after consent; a decline is taken as a backed-out
				// sign-in.
				if (resultCode == RESULT_OK) {
					authorizeDrive();
				} else {
					app.databaseChanged = false;
				}
				break;
		}

        // ACTION_BACKUP is the document created for a local backup and ACTION_RESTORE the file
        // picked for a restore. Both are handled only on RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_BACKUP) {
            	if(resultData != null){
                	try{
                		
                     // A picker result without a Uri starts nothing and leaves busy unset.
                     Uri uri = resultData.getData();
                     if (uri != null) {
                			// Set before the task starts so a resume during the copy does not
                			// reload the list or start an auto backup.
                			busy = true;
                			new BackupTask().execute(uri, "");
                     }

                  } catch (Exception ex){
                 	 // Any error opening the Uri or starting the task is shown in a dialog with
                 	 // the exception message.
                 	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                 	builder.setTitle("Error")
                      .setMessage(ex.getMessage())
                      .setCancelable(false)
                      .setPositiveButton("Ok", null);
                 	AlertDialog alert = builder.create();
                      alert.show();
                  }
            	}
            } else if (requestCode == ACTION_RESTORE) {
            		try{
                    	// A random name keeps each imported copy apart from earlier imports in the
                    	// files directory.
                    	String cDB = "UUID-" + UUID.randomUUID().toString();
            			// The picked content is copied into the app's files directory before
            			// import so RestoreTask works from a plain path; a provider whose stream
            			// is not a FileInputStream throws here and lands in the error dialog.
            			FileInputStream src = (FileInputStream) getContentResolver().openInputStream(resultData.getData());
            			File temp = new File(AppClass.appContext().getFilesDir().toString(),cDB + ".db");
            			FileOutputStream dest = null;
            			try {
            			dest = new FileOutputStream(temp);
            			  FileChannel inChannel = src.getChannel();
            			  FileChannel outChannel = dest.getChannel();
            			  inChannel.transferTo(0, inChannel.size(), outChannel);
            			} finally {
            			src.close();
            			if (dest != null) dest.close();
            			}
                    	Object[] objArray = {temp.getAbsolutePath(),""};
            			busy = true;
                        // Fingerprint unlock is switched off before the import; RestoreTask and
                        // its finish step switch it off again.
                        app.setPreference("UseFingerprint", "false");
                    	new RestoreTask().execute(objArray);
            		 } catch (Exception ex){
                    	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                     	builder.setTitle("Error")
                          .setMessage(ex.getMessage())
                          .setCancelable(false)
                          .setPositiveButton("Ok", null);
                     	AlertDialog alert = builder.create();
                          alert.show();
                      }
            }
        }
    }

    
    /**
     * The dialog reports its outcome to onActivityResult under 1002.
     */
    void showPlayServicesError(int code) {
        Dialog dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this, code, 1002);
        dialog.show();
    }

    /**
     * Only an error the user can resolve gets a dialog; any other status leaves the Drive request
     * stopped without a message.
     */
    private void checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(this);
        if (availability.isUserResolvableError(status)) {
            showPlayServicesError(status);
        }
    }
    
    /**
     * A screen returning more than 60000 ms (60 s) after the last recordTimestamp, or with the
     * locked flag set, clears the folder and hands over to Main. For example, a stamp at
     * 10:00:00 and a resume at 10:01:05 gives a diff of 65000 and locks.
     */
    @Override
    public void onResume(){
    	super.onResume();
		Calendar cal = Calendar.getInstance();
		long currentMilli = cal.getTimeInMillis();
		long diff = currentMilli - app.getLastActiveTime();
		if (diff > 60000 || app.isLocked() ){
			// The app lock is cleared and the time stamped before handing over; locked keeps
			// onPause from stamping again.
			app.setLocked(false);
			locked = true;
			app.setCurrentFolder("");
			recordTimestamp();
        	startActivity(new Intent(app, Main.class));
        	finish();
		}
		else{
			// RE-APPLY THE SCREEN LAYOUT
			if (app.getPreference("UseModern","false").toLowerCase().equals("false")){
				setContentView(R.layout.listactivity_original);
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 0, 0, 0)));
			}
			else{
				setContentView(R.layout.listactivity_modern);
				getActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 51, 100, 253)));
			}
			// setContentView replaced the views, so the references found in onCreate are looked up
			// again.
			statusText = (TextView)findViewById(R.id.listStatus);
			firstLayout = (LinearLayout)findViewById(R.id.linearLayout1);
			secondLayout = (LinearLayout)findViewById(R.id.linearLayout2);
			emptyView = (TextView)findViewById(android.R.id.empty);

			if (consentInfo.canRequestAds()) {
				initAds();
			}

			app.settingsCached = null;
			// a backup or restore task is still running
			if (!busy){
				// Returning to the list drops the note that was being edited and its saved copy.
				app.currentNote = null;
				app.savedNote = null;
				if (!exitOnBack){
					// onPause closes the database, so it is reopened here whenever it is missing
					// or closed.
					if (db == null || !db.isOpen()) db = new NoteDatabase(app.getSecretKey());
					loadNotes();
					
					View view = getListView().getChildAt(0);
					// A missing first row gives an offset of 0.
					scrollOffset = view == null ? 0 : view.getTop();
					
					// listpos is written by onPause, so the list reopens at the row that was first
					// visible when the screen was left.
					int listPos = Integer.parseInt(app.getPreference("listpos", "0"));
					getListView().setSelectionFromTop(listPos, scrollOffset);
					
					// lastopen holds a note id to reopen once: it is cleared before use, so it
					// acts on this resume only. For example "42" sets note id 42, stamps the time
					// and opens EditNote, and the return skips the auto backup check; 0 or less is
					// ignored.
					String lastOpen = app.getPreference("lastopen", "");
					if (lastOpen != null){
						if (lastOpen.length() > 0) {
							app.setPreference("lastopen", null);
							int noteId = Integer.parseInt(lastOpen);
							if (noteId > 0){
								app.setNoteId(noteId);
								recordTimestamp();
								startActivity(new Intent(app, EditNote.class));
								return;
							}
						}
					}
					// Runs last because it counts the notes loadNotes has just read.
					autoBackupIfDue();
				}
			}
        }
    }

    @Override
    public void onPause(){
    	super.onPause();
    	if (!locked) {		
    		recordTimestamp();
    	}
		int listPos = getListView().getFirstVisiblePosition();
    	app.setPreference("listpos",String.valueOf(listPos));
    	if (db != null && db.isOpen()) db.closeDb();
    	System.gc();
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	if (db != null && db.isOpen()) db.closeDb();
    	System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		if (exitOnBack) {
    			finish();
    			return false;
    		}
    	}
    	else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		showSearchDialog();
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * Nothing extra is saved here; the list position survives through the listpos preference
	 * instead.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	} 

    /**
     * Stores the current time as the app's last activity; onResume locks once more than 60000 ms
     * have passed since, so every start of another screen from this list stamps first.
     */
    private void recordTimestamp(){
		Calendar cal = Calendar.getInstance();
		app.setLastActiveTime(cal.getTimeInMillis());
    }

    /**
     * Runs each time the menu is shown: the home item, which clears the search, appears only while
     * a non-blank search filter is set, and the Drive restore item is enabled only with a network
     * connection.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) { 
      try{
          MenuItem item = menu.findItem(R.id.menuHome);
          if (app.searchFilter != null && app.searchFilter.trim().length() > 0) {
              item.setVisible(true);
          } 
          else {
              item.setVisible(false);
          }
		  MenuItem driveItem = menu.findItem(R.id.nmenuRestoreDrive);
		  if (app.isNetworkAvailable()){driveItem.setEnabled(true);}
		  else{driveItem.setEnabled(false);}
      } catch(Exception ex){}
      return true;
    }
   
    
    /**
     * Storage permission is checked only below Android Q; each case that lacks it asks with its
     * own request code (1 for the e-mailed export, 2 for local backup, 3 for local restore), and
     * onRequestPermissionsResult repeats the same step once granted. Items not listed are reported
     * as handled.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menuAddNote: 
	        	// setNoteId carries the id EditNote works on. Here it is 0, while list rows pass
	        	// their own ID.
	        	app.setNoteId(0);
        		recordTimestamp();
	        	startActivity(new Intent(app, EditNote.class));
	        	return true;
	        case R.id.menuSettings:
        		recordTimestamp();
	        	startActivity(new Intent(app, Settings.class));
	        	return true;
	        case R.id.menuExport: {
				// Below Android Q, WRITE_EXTERNAL_STORAGE must be granted before going on; on Q
				// and later the check is skipped.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !AndroidVersion.isQOrLater()) {
					// A rationale dialog comes first when the system says one is due; its Ok
					// button then asks for the permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !AndroidVersion.isQOrLater()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
								.setTitle("Information")
								.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										ActivityCompat.requestPermissions(
												activity,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												2);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						ActivityCompat.requestPermissions(
								activity,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								2);
					}
					return true;
				}
	        	// Confirmation before the document picker; No closes the dialog without starting
	        	// anything.
	        	AlertDialog.Builder b = new AlertDialog.Builder(this);
	        	b.setMessage("This option will create a local backup only. Do you wish to continue?")
	        	.setCancelable(false)
	        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		public void onClick(final DialogInterface dialog, final int id) {
						// The system document creator returns the chosen Uri to onActivityResult
						// as ACTION_BACKUP, where BackupTask writes the database into it; the user
						// can change the suggested name.
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.setType("*/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.putExtra(Intent.EXTRA_TITLE, "safenotesv3backup.db");
						Intent chooser = Intent.createChooser(intent, "Save file");
						startActivityForResult(chooser, ACTION_BACKUP);
	        		}
	        	})
	        	.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		public void onClick(final DialogInterface dialog, final int id) {
	        			dialog.cancel();

	        		}
	        	});
	        	AlertDialog alert = b.create();

	        	alert.show();		    
	                        
	            return true;
	        }
	        case R.id.menuImportLocal: {
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !AndroidVersion.isQOrLater()) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !AndroidVersion.isQOrLater()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
								.setTitle("Information")
								.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										ActivityCompat.requestPermissions(
												activity,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												3);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						ActivityCompat.requestPermissions(
								activity,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								3);
					}
					return true;
				}
	        	AlertDialog.Builder d = new AlertDialog.Builder(this);
	        	d.setMessage("Restoring a database requires you to restart Safe Notes. You will lose all changes made since your backup. Do you wish to continue?")
	        	.setCancelable(false)
	        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		public void onClick(final DialogInterface dialog, final int id) {
						// ACTION_GET_CONTENT returns a readable Uri as ACTION_RESTORE;
						// onActivityResult copies it to a temp file before importing.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						Intent chooser = Intent.createChooser(intent, "Select file");
						startActivityForResult(chooser, ACTION_RESTORE);
	        		}
	        	})
	        	.setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		public void onClick(final DialogInterface dialog, final int id) {
	        			dialog.cancel();
	        		}
	        	});
	        	AlertDialog alert = d.create();

	        	alert.show();
	            return true;
	        }
	        case R.id.menuSort:
	        	showSortDialog();
	            return true;
	        case R.id.menuSearch:
	        	showSearchDialog();
	            return true;
	        case R.id.menuHome:
	            // Clears the search column and filter and reloads, so the home item hides again on
	            // the next menu display.
	            app.searchColumn = "";
	            app.searchFilter = "";
	            loadNotes();
	            return true;
	        case R.id.menuHelp: {
	            Intent intent = new Intent(getApplicationContext(), Help.class);
	            intent.putExtra("screen", "list");
	            startActivity(intent);
	            return true;
	        }
			case R.id.nmenuBackupDrive: {

				// onResult's MODE_LOCAL_BACKUP case is the one that e-mails the prepared file, so
				// the mode is set before any permission request or export starts.
				pendingAction = MODE_LOCAL_BACKUP;
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !AndroidVersion.isQOrLater()) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !AndroidVersion.isQOrLater()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Access to device storage is needed to create/read shared files for email and backup/restore operations.")
								.setTitle("Information")
								.setCancelable(false)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										ActivityCompat.requestPermissions(
												activity,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												1);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						ActivityCompat.requestPermissions(
								activity,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1);
					}
					return true;
				}
				new DatabaseExportTask().execute(activity, "false");
				return true;
			}
			case R.id.nmenuRestoreDrive: {
				// Confirmation before a Drive restore; No leaves pendingAction untouched.
				AlertDialog.Builder dr = new AlertDialog.Builder(this);
				dr.setMessage("Restoring a database requires you to restart Safe Notes. You will lose all changes made since your backup. Do you wish to continue?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Fingerprint unlock is switched off and pendingAction set to 3
								// before authorization, so handleAuthorization runs the restore
								// task and onResult shows the restart prompt.
								app.setPreference("UseFingerprint", "false");
								pendingAction = 3;
								authorizeDrive();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				AlertDialog r = dr.create();

				r.show();
				return true;
			}
	        default:
	            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	switch (requestCode) {
    		case 1:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				new DatabaseExportTask().execute(activity, "false");
    			}
    			break;
    		case 2:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				AlertDialog.Builder b = new AlertDialog.Builder(this);
    				b.setMessage("This option will create a local backup only. Do you wish to continue?")
    				.setCancelable(false)
    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    					public void onClick(final DialogInterface dialog, final int id) {
    						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    						intent.setType("*/*");
    						intent.addCategory(Intent.CATEGORY_OPENABLE);
    						intent.putExtra(Intent.EXTRA_TITLE, "safenotesv3backup.db");
    						Intent chooser = Intent.createChooser(intent, "Save file");
    						startActivityForResult(chooser, ACTION_BACKUP);
    					}
    				})
    				.setNegativeButton("No", new DialogInterface.OnClickListener() {
    					public void onClick(final DialogInterface dialog, final int id) {
    						dialog.cancel();
    					}
    				});
    				b.create().show();
    			}
    			break;
    		case 3:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				AlertDialog.Builder d = new AlertDialog.Builder(this);
    				d.setMessage("Restoring a database requires you to restart Safe Notes. You will lose all changes made since your backup. Do you wish to continue?")
    				.setCancelable(false)
    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    					public void onClick(final DialogInterface dialog, final int id) {
    						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    						intent.setType("*/*");
    						intent.addCategory(Intent.CATEGORY_OPENABLE);
    						Intent chooser = Intent.createChooser(intent, "Select file");
    						startActivityForResult(chooser, ACTION_RESTORE);
    					}
    				})
    				.setNegativeButton("No", new DialogInterface.OnClickListener() {
    					public void onClick(final DialogInterface dialog, final int id) {
    						dialog.cancel();
    					}
    				});
    				d.create().show();
    			}
    			break;
    		default:
    			break;
    	}
    }
    

    /**
     * The search state lives in the app object: searchColumn holds the field name, searchFilter
     * the criteria, and searchIds the note ids passed in and read back from lastNoteIds.
     */
    private void loadNotes(){

    		// GET THE LIST, WITH A TOUCH-LISTENER, AND ENABLE FAST-SCROLLING
        			listView = getListView();
        			
        			  // Fast scrolling is enabled on every load, alongside the setting made in
        			  // onCreate.
        			  listView.setSmoothScrollbarEnabled(true);
        			  listView.setFastScrollEnabled(true);
        			  listView.setScrollingCacheEnabled(false);
        			  
            		
            		// The listeners are fields, so each load reattaches the same two instances.
            		listView.setOnItemClickListener(itemClickListener);
            	    
            	    listView.setOnItemLongClickListener(itemLongClickListener);
            	    
		    		// GET THE NOTES FROM THE DATABASE
		    			if (db == null) db = new NoteDatabase(app.getSecretKey());
		    			
		    			// GET STATUS FOR CURRENT APP
		    			try {listStatus = db.getPinNumber();}
		        		catch(SqlJetException ex){ex.printStackTrace();}
		    			// A PIN read that starts with "ERROR" (ignoring case) is treated as empty,
		    			// which switches the empty-list text to the no-results message.
		    			if (listStatus.toUpperCase().trim().startsWith("ERROR") ) listStatus = "";

		    			// orderBy is stored encrypted and written by showSortDialog; it is handed
		    			// to searchNotes as is, empty included.
		    			String orderBy = app.getDecryptedPreference("orderBy", "");
		    			try {
		    				// On a query error the previous notes list stays, and searchIds is
		    				// still replaced by whatever lastNoteIds holds.
		    				notes = db.searchNotes(
		    						app.searchColumn,
		    						app.searchFilter,
		    						orderBy,
		    						app.searchIds);
		    			}
		        		catch(SqlJetException ex){ex.printStackTrace();}  
		    			app.searchIds = db.lastNoteIds;
		    					
			// BUILD THE LIST
			    		
			    		int  to[] = new int[]{R.id.listTitle, R.id.listCreated, R.id.listId};
			    		// Each row map's Title, Created and ID values fill the matching text views
			    		// by position; the click listeners read the ID view back.
			    		String  from[] = new String[] {"Title", "Created", "ID"};
			    		
			    		
			    		// Both branches set the status line; for example 12 notes give "Total of
			    		// 12 notes".
			    		if (notes.size() < 1) {
			    			statusText.setText("Add new note from menu");
			    			// An empty list shows the first-use message when the PIN was read,
			    			// otherwise the no-results message.
			    			if (listStatus.trim().length() > 0){
			    				emptyView.setText(app.getResources().getString(R.string.emptymessage));
			    			}
			    			else{
				    			emptyView.setText(app.getResources().getString(R.string.noresultsmessage));
			    			}
			    		}
			    		else if (notes.size() >= 1) statusText.setText("Total of " + String.valueOf(notes.size()) + " notes"); 
			    		
			    		// The row layout follows the same UseModern choice as the screen layout.
			    		if (app.getPreference("UseModern","false").toLowerCase().equals("false")){
						    adapter = new SimpleAdapter(this, notes,
						                    R.layout.list_item_original, from, to);
			    		}
			    		else{
						    adapter = new SimpleAdapter(this, notes,
				                    R.layout.list_item_modern, from, to);
			    		}
					    
				    	setListAdapter(adapter); 
					
	        }
    
    /**
     * Static, so every instance of this activity synchronizes its read of backup.txt in onResult
     * on the same object.
     */
    static final Object[] EMPTY_LOCK = new Object[0];
	/**
	 * Reads the note id from the row's ID view rather than its position, so the right note opens
	 * under any sort or filter; a row with empty ID text does nothing.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			TextView tvID = (TextView) v.findViewById(R.id.listId);
			String sID = tvID.getText().toString();
			if (sID.length() > 0){
				app.setNoteId(Long.parseLong(sID));
	    		recordTimestamp();
		    	startActivity(new Intent(app, EditNote.class));
			}
			
		}
	};	
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
	    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
			// SHOW A DIALOG, ASKING TO EDIT OR DELETE THE NOTE
			TextView tvID = (TextView) v.findViewById(R.id.listId);
			String sID = tvID.getText().toString();
			// falls back to the adapter's row id when the ID column is empty
			long nID = id;
			if (sID != null){
				if (sID.length() > 0){
					nID = Long.parseLong(sID);
				}
			}
			
			
			BackupRecord record = new BackupRecord();
			try {
				// If the lookup fails, the default BackupRecord is kept and its title becomes the
				// dialog title.
				record = db.getNote(nID);
			}
    		catch(SqlJetException ex){ex.printStackTrace();}
			app.setNoteId(nID);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
				.setTitle(record.getTitle());
			// Options are matched by trimmed, lower-cased text, so the array's entries must read
			// "edit note" and "delete note"; their position does not matter.
			menuItems = app.getResources().getStringArray(R.array.menupop_collection);
			builder.setItems(menuItems, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	            	String menuItemName = menuItems[which];
	    			// The note id was set before this dialog opened, so EditNote opens the pressed
	    			// note.
	    			if (menuItemName.trim().toLowerCase().equals("edit note") ) {
	    	    		recordTimestamp();
	    				startActivity(new Intent(app, EditNote.class));
	    			}
	    			else if (menuItemName.trim().toLowerCase().equals("delete note") ) {
		    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		            	    	try {
		            	    		// The id comes from setNoteId above. databaseChanged marks the
		            	    		// change for the next Drive auto backup, and dataChanged asks
		            	    		// Android's backup service to run.
		            	    		db.deleteNote(app.getNoteId());
		            	    		app.databaseChanged = true;
		            				BackupManager backupManager = new BackupManager(activity);
		            				backupManager.dataChanged();
		            			}
		                		catch(SqlJetException ex){ex.printStackTrace();}
		            	    	// The reload runs even when the delete threw, so the list shows
		            	    	// whatever the database now holds.
		            	    	loadNotes();
		    				}
			    		};
		    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    		builder.setMessage("Are you sure you want to delete this note?").setTitle("Confirm Delete")
			    				.setPositiveButton("Yes",dialogClickListener).setNegativeButton("No",null).show();
	    			}
	            }
			});
			AlertDialog alert = builder.create();
			alert.show();
	        return true;
	    }
	};

	/**
	 * Each option switches between ascending and descending on repeated picks. Title: "Title"
	 * becomes "Title desc" and anything else becomes "Title". Date modified: empty or "Created"
	 * becomes "Created desc" and any other value becomes "Created", so from an empty setting the
	 * picks go Created desc, Created, Created desc. The list reloads after every pick, also one
	 * matching neither name.
	 */
	private void showSortDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
			.setTitle("Sort By");
		menuItems = app.getResources().getStringArray(R.array.menupop_sort2);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            	String menuItemName = menuItems[which];
            	String orderBy = app.getDecryptedPreference("orderBy", "");
            	
    			if (menuItemName.trim().toLowerCase().equals("note title") ) {
    				if (orderBy.equals("Title"))
    					app.setEncryptedPreference("orderBy", "Title desc");
    				else
    					app.setEncryptedPreference("orderBy", "Title");
    			}
    			else if (menuItemName.trim().toLowerCase().equals("date modified") ) {
    				if (!orderBy.equals("Created") && orderBy.length() > 0)
    					app.setEncryptedPreference("orderBy", "Created");
    				else
    					app.setEncryptedPreference("orderBy", "Created desc");
    			}
        		loadNotes();
            }
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    /**
     * The picked item's text is kept in searchField and later becomes app.searchColumn. A name
     * containing "date" opens a date picker, a name containing "note" searches in a background
     * SearchTask, and any other name reloads the list directly.
     */
    private void showSearchDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Search For");
		menuItems = app.getResources().getStringArray(R.array.menupop_search);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            	String menuItemName = menuItems[which];
            	searchField = menuItemName;
    			if (searchField.toLowerCase().contains("date")){
        			DatePickerDialog.OnDateSetListener dlistener = new DatePickerDialog.OnDateSetListener() {

        		        @Override
        				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        		        	// The picker's own values replace the callback arguments; DatePicker
        		        	// and Calendar both count months from 0, so they pass straight
        		        	// through.
        		        	year = view.getYear();
        		            dayOfMonth = view.getDayOfMonth();
        		            monthOfYear = view.getMonth();
        		            Calendar cal = Calendar.getInstance();
        					cal.set(year, monthOfYear, dayOfMonth);
        					Date date = cal.getTime();
        					// The filter is the date in the default locale's medium style, so its
        					// text depends on the device locale.
        					DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        					String dateString = df.format(date);
        		            app.searchColumn = searchField;
        		            app.searchFilter = dateString;
        		        	loadNotes();
        		        }
        		    };

        		    // The picker opens on today's date.
        		    Calendar cal = Calendar.getInstance();
        		    int year = cal.get(Calendar.YEAR);
        		    int month = cal.get(Calendar.MONTH);
        		    int day = cal.get(Calendar.DAY_OF_MONTH);
        		    (new DatePickerDialog(activity, dlistener, year, month, day)).show();    				
        				
        		}
    			else{
            		  // The search dialog reuses the dialog_password layout and its txtSearchPass
            		  // field, with white background and black text forced on the field.
            		  ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
            		  //then we will inflate the custom alert dialog xml that we created
            		  LayoutInflater inflater = LayoutInflater.from(activity);  
            		  View dialogView = inflater.inflate(R.layout.dialog_password, viewGroup, false);

            		        //Now we need an AlertDialog.Builder object
            		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            		        //setting the view of the builder to our custom view that we already inflated
            		        builder.setView(dialogView);

            				searchInput = (EditText)dialogView.findViewById(R.id.txtSearchPass);
            				searchInput.setBackgroundColor(Color.WHITE);
            				searchInput.setTextColor(Color.BLACK);
            		        
            		        
            		        builder.setTitle("Enter Search Criteria");

            		        //add the Ok and Cancel buttons; Cancel just dismisses the dialog
            		        builder.setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            						public void onClick(DialogInterface dialog, int which) {
            							// The text is taken as typed, without trimming; an empty
            							// entry sets an empty filter, which onPrepareOptionsMenu
            							// treats as no search.
            							String criteria = searchInput.getText().toString();
            		            		String fieldName = searchField;
            		            		app.searchColumn = fieldName;
            		            		app.searchFilter = criteria;
            		            		
            		            		// SearchTask first stores the matching ids in
            		            		// app.searchIds, then loadNotes queries with them.
            		            		if (fieldName.toLowerCase().contains("note")){
            		                    	new SearchTask().execute("","");
            		            		}
            		            		else{
            		    					loadNotes();
            		            		}
		    							
            		                    
            		        		}
            					})
	            				.setNegativeButton("Cancel", null);
            		        //getting the alert dialog and showing it to user
            		        AlertDialog alertDialog = builder.create();
            		        // Shows the keyboard together with the dialog so typing can start at
            		        // once.
            		        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            		        alertDialog.show();  				
			}

		}});
		AlertDialog alert = builder.create();
		alert.show();
    }
	/**
	 * Written when a search option is picked and read later by the date and Ok callbacks, which
	 * run after showSearchDialog has returned.
	 */
	String searchField = "";
	
	/**
	 * pendingAction values; the Drive restore uses the literal 3.
	 */
	final int MODE_LOCAL_BACKUP = 1;
	
	final int MODE_DRIVE_BACKUP = 2;
	
	
	/**
	 * params[0] is the Uri of the created document. The live safenotesv3.db is copied into it with
	 * a channel transfer, opened in "wt" mode so that a longer file there is cut.
	 */
	private class BackupTask extends AsyncTask<Object, Object, Boolean> {
		
		// Copies the current database to the chosen document in the background
        @Override
		protected Boolean doInBackground(Object... params) {
			try{
				// publishProgress hands the request to onProgressUpdate on the main thread, which
				// shows the progress dialog before the copy starts.
				publishProgress("showProgress");
			    Uri uri = (Uri) params[0];
			    ParcelFileDescriptor pfd = null;
			    pfd = activity.getContentResolver().openFileDescriptor(uri, "wt");
			    if(pfd!=null){
			    	FileOutputStream fileOutputStream =
				                    new FileOutputStream(pfd.getFileDescriptor());
				            
									// The source is safenotesv3.db in NoteDatabase's database
									// directory.
									String currentDBPath = NoteDatabase.getDatabaseDirectory();
								    File currentDB = new File(currentDBPath, "safenotesv3.db");
				
								    FileInputStream fileInputStream = new FileInputStream(currentDB);
				
				         
								    FileChannel src = fileInputStream.getChannel();
								    FileChannel dest = fileOutputStream.getChannel();
				
				                    src.transferTo(0, src.size(), dest);
				                    fileInputStream.close();
				                    fileOutputStream.close();
			    }
			 }catch(Exception e){
				 // Any failure keeps its message for onBackupFinished and reports false.
				 errorMessage = e.getMessage();
	        	 return false;
	         }
			return true;
	     }
        /**
         * Runs on the main thread from onPostExecute. A message starting with "println" is swapped
         * for a retry hint; for example "println needs a message" is longer than 7 characters and
         * its first 7 read println, so the hint is shown instead.
         */
        protected void onBackupFinished(Boolean result) {
           	 try{
           		if(result){
           			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
           			Toast.makeText(activity, "Database Backup was successful",Toast.LENGTH_LONG).show();
           		}
           		else{
           	           try{if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();}
           	           catch(Exception ex){}
           			if (errorMessage.length() > 7 && errorMessage.substring(0,7).toLowerCase().equals("println"))
           				errorMessage = "Backup process was interupted. Try Again.";
           			Toast.makeText(activity, errorMessage,Toast.LENGTH_LONG).show();
           		}
           		 
           	 }
           	 catch(Exception e){
           		 
           	 }
           	// busy is cleared and onResume rerun directly, so the list reloads and the auto backup
           	// check runs now that the copy is done.
           	busy = false;
           	onResume();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
           	 try{
           		// Only the "showProgress" message opens the spinner, which cannot be cancelled;
           		// any other value is ignored.
           		String task = values[0].toString();
           		if (task.equalsIgnoreCase("showProgress")){
           			progressDialog = ProgressDialog.show(activity, "Backing up the database.","Please wait...",true,false);
           		}
           	 }
           	 catch(Exception e){}
        }

		@Override
		protected void onPostExecute(Boolean result) {
	            onBackupFinished(result);
		}
	}
	/**
	 * params[0] is the path of the temp copy made in onActivityResult, which importBackup loads
	 * into the database.
	 */
	private class RestoreTask extends AsyncTask<Object, Object, Boolean> {
		// Imports the selected backup file in the background
        @Override
		protected Boolean doInBackground(Object... params) {	
			try{
				app.setPreference("UseFingerprint", "false");
	         	publishProgress("showProgress");
	         	db.importBackup(params[0].toString());

			 }catch(Exception e){
				 errorMessage = e.getMessage();
				 return false;
	         }
			return true;
	     }
        /**
         * Both outcomes end at the restart prompt, whose Ok finishes the activity and exits the
         * process, so the next launch opens the database from scratch.
         */
        protected void onRestoreFinished(Boolean result) {
          	 try{
           		if(result){
           			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
               		app.setPreference("UseFingerprint", "false");
           			Toast.makeText(activity, "Database Restore was successful",Toast.LENGTH_LONG).show();
           		}
           		else{
           	           try{if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();}
           	           catch(Exception ex){}
           	      	
           	           try{
               		app.setPreference("UseFingerprint", "false");
           			if (errorMessage.length() > 7 && errorMessage.substring(0,7).toLowerCase().equals("println"))
           				errorMessage = "Restore process was interupted. Try Again.";
           			Toast.makeText(activity, errorMessage,Toast.LENGTH_LONG).show();
           	           }
           	           catch(Exception ex){}
           		}
          	 }
          	 catch(Exception e){
          	 }
          	 
            AlertDialog.Builder d = new AlertDialog.Builder(activity);
           	d.setMessage("Restore Complete. Restart Safe Notes to continue.")
           	.setCancelable(false)
           	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
           		public void onClick(final DialogInterface dialog, final int id) {
           			app.setPreference("UseFingerprint", "false");
           			finish(); 			
           			System.exit(0);
           		}
           	});
           	AlertDialog alert = d.create();
           	
           	alert.show();

        }

        @Override
        protected void onProgressUpdate(Object... values) {
           	 try{
           		String task = values[0].toString();
           		if (task.equalsIgnoreCase("showProgress")){
           			progressDialog = ProgressDialog.show(activity, "Restoring the database.","Please wait...",true,false);
           		}
           	 }
           	 catch(Exception e){
           		 
           	 }
        }

		@Override
		protected void onPostExecute(Boolean result) {
	            onRestoreFinished(result);
		}
	}
	/**
	 * Runs the first query off the main thread with empty ids and keeps only the resulting
	 * lastNoteIds in app.searchIds, dropping the returned rows; loadNotes then repeats the search
	 * on the main thread with those ids.
	 */
	private class SearchTask extends AsyncTask<Object, Object, Boolean> {
		
		// Runs the note search in the background
        @Override
		protected Boolean doInBackground(Object... params) {	
			try{
	         	publishProgress("showProgress");
	         	String orderBy = app.getDecryptedPreference("orderBy", "");
                db.searchNotes(
            	    	app.searchColumn, 
            	    	app.searchFilter, 
            	    	orderBy, 
            	    	"");
                app.searchIds = db.lastNoteIds;

			 }catch(Exception e){
				 errorMessage = e.getMessage();
	         }
			// Returns true in every case; onSearchFinished does not look at the flag.
			return true;
	     }
        /**
         * Dismisses the progress dialog and rebuilds the list through loadNotes.
         */
        protected void onSearchFinished(Boolean result) {
	           try{if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();}
	           catch(Exception ex){}
	        	loadNotes();

        }

        @Override
        protected void onProgressUpdate(Object... values) {
           	 try{
           		String task = values[0].toString();
           		if (task.equalsIgnoreCase("showProgress")){
           			progressDialog = ProgressDialog.show(activity, "Performing Search","Please wait...",true,false);
           		}
           	 }
           	 catch(Exception e){
           		 
           	 }
        }

		@Override
		protected void onPostExecute(Boolean result) {
            onSearchFinished(result);
		}
	}
	
	/**
	 * All conditions must hold: a network connection, a Drive or Both backup type, unsaved changes
	 * (databaseChanged), and at least one note. notes must already be loaded, so this runs after
	 * loadNotes.
	 */
	private void autoBackupIfDue() {
		int type = Integer.parseInt(app.getPreference("BackupType", "0"));
		// Example: BackupType "3", a connection, a pending change and 5 notes give needBackup
		// true; with 0 notes nothing starts and databaseChanged stays set.
		int noteCount = notes.size();
		boolean needBackup = app.isNetworkAvailable() && (type == BACKUP_TYPE_DRIVE || type == BACKUP_TYPE_BOTH) && app.databaseChanged && noteCount > 0;
		if (needBackup) {
			// Marks the Drive backup so handleAuthorization runs the backup task and onResult
			// records the backup dates.
			pendingAction = MODE_DRIVE_BACKUP;
			authorizeDrive();
		}
	}
	
	/**
	 * No active network gives null and so false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Only ConnectionResult.SUCCESS counts; any other status, one needing an update included,
	 * gives false and leads to checkPlayServices.
	 */
	private boolean isPlayServicesAvailable() {
		GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
		int status = gpa.isGooglePlayServicesAvailable(this);
		return status == ConnectionResult.SUCCESS;
	}

	/**
	 * All three conditions must hold; a null signInClient alone makes this false even for an
	 * account that holds the scope.
	 */
	private boolean isSignedInWithDrive() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		return signInClient != null && account != null && hasDriveScope(account);
	}



	@Override
	public void onResult(boolean result) {
		switch (pendingAction) {
			case MODE_LOCAL_BACKUP: {
				// A copy that failed is not mailed.
				if (!result) {
					Toast.makeText(activity, "The database could not be prepared for emailing.", Toast.LENGTH_LONG).show();
					break;
				}
				// e-mail the local backup file
				String currentDBPath = NoteDatabase.getFilesDirectory();
				if (!currentDBPath.endsWith("/")) currentDBPath += "/";
				if (currentDBPath != null) currentDBPath += "temp/";
				currentDBPath += "safenotesbackup.db";
				File filelocation = new File(currentDBPath);
				filelocation.setReadable(true, false);
				// FileProvider turns the file into a content Uri under this app's provider
				// authority, which the receiving app can open only with the grants below.
				Uri path = FileProvider.getUriForFile(app.getApplicationContext(), "com.jaldalio.ben.safenotes.provider", filelocation);
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Safe Notes Backup");
				String tempStorage = "";
				try {
					// backup.txt, when present, is read line by line and added to the mail body,
					// each line followed by a newline and a space; a read error is only logged and
					// the mail goes without it.
					File backupfile = new File("backup.txt");
					if (backupfile.exists()) {
						synchronized (EMPTY_LOCK) {
							FileInputStream fstream = new FileInputStream("backup.txt");
							DataInputStream in = new DataInputStream(fstream);
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
							String strLine;
							while ((strLine = br.readLine()) != null) {
								tempStorage += strLine + "\n ";
							}
							in.close();
						}
					}
				} catch (Exception e) {
					Log.i("DEBUG", "Error: " + e.getMessage());
				}
				emailIntent.setType(this.getContentResolver().getType(path));
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						"Attached is a Safe Notes Database.\n\n" +
								"To restore this backup, download the attached file and then, " +
								"in Safe Notes from the Note List screen's menu, choose Restore Local Backup and choose the downloaded file." + tempStorage);
				emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				// ClipData carries the Uri so the grant flags on the intent apply to it.
				emailIntent.setClipData(ClipData.newRawUri("", path));
				Intent shareIntent = Intent.createChooser(emailIntent, "Email File");
				// Every activity the chooser can resolve is granted read and write access to the
				// Uri explicitly.
				List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_ALL);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(shareIntent);
				break;
			}
			// The backup dates are recorded only for a Drive backup that succeeded.
			case MODE_DRIVE_BACKUP: {
				if (!result) break;
				// LastBackup holds the date as eight digits, year then month then day.
				app.setPreference("LastBackupDate", AppClass.currentTimestamp());
				DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
				app.setPreference("LastBackup", dateFormatter.format(new Date()));
				break;
			}
			case 3: {
				if (result) {
					// A restore that succeeded also clears the change flag and counts as the
					// latest backup date.
					app.databaseChanged = false;
					DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
					app.setPreference("LastBackup", dateFormatter.format(new Date()));
				}
				// A failed restore left the database as it was, and DriveBackupTask has said why;
				// only a restore that succeeded shows the restart prompt. Ok ends the process, so
				// the next launch opens the database from scratch.
				if (!result) break;
				app.setPreference("UseFingerprint", "false");
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				d.setMessage("Restore Complete. Restart Safe Notes to continue.")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								finish();
								System.exit(0);
							}
						});
				d.create().show();
				break;
			}
			default:
				break;
		}
		// Reset after every case, the default included.
		pendingAction = 0;
	}

}
