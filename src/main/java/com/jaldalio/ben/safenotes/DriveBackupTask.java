/*
 * Runs one Google Drive operation on the database file safenotesv3.db off the UI thread: "backup"
 * uploads it into the "Safe Notes App Data" folder, "restore" downloads the stored copy over it,
 * and "check" only reports whether a copy exists there. doInBackground reads its arguments into
 * fields and, on each failure, records a message in errorMessage before returning false.
 * onProgressUpdate and onPostExecute then run on the UI thread, where showProgressDialog and
 * finishTask read those same fields to show a dialog or toasts and hand the result to the
 * callback.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.services.drive.Drive;

import app.notes.BooleanCallback;
import app.notes.NoteDatabase;

class DriveBackupTask extends AsyncTask {
	private Activity activity;
	private BooleanCallback callback;
	private Drive drive;
	private String action;
	private ProgressDialog progressDialog;
	/**
	 * Set from the optional fourth argument. When true, the wait dialog is skipped and a
	 * completion toast is shown instead; when false, it is the reverse.
	 */
	private boolean showResult = false;
	/**
	 * Stays empty on success, so finishTask toasts it only after a failure.
	 */
	private String errorMessage = "";
	
	protected Boolean doInBackground(Object... passed) {
	       try {       
	           // The arguments are the activity, the Drive service and the action name. The first
	           // argument is cast to both Activity and BooleanCallback, so the caller's activity
	           // must implement BooleanCallback.
	           if(passed != null && passed.length > 2) {
	        	   activity = (Activity)passed[0];
	        	   callback = (BooleanCallback)passed[0];
	        	   drive = (Drive)passed[1];
	        	   action = (String)passed[2];
	           }
	           
	           AppClass app = (AppClass)activity.getApplicationContext();
	       	   
			   if(passed != null && passed.length > 3) {
				   showResult = passed[3].toString().equalsIgnoreCase("TRUE");
			   }
			   
			   // Goes through publishProgress because the dialog has to be created on the UI
			   // thread, in onProgressUpdate.
			   if(!showResult) publishProgress(new String[]{"showProgress"});
	       		          
	           String dirName = NoteDatabase.getFilesDirectory();
	           if(!dirName.endsWith("/")) dirName += "/";
	           
	           final java.io.File databaseFile = new java.io.File(dirName, "safenotesv3.db");
	           
	           DriveFileHelper dfh = new DriveFileHelper(drive);
	           
	           // A null id means the folder was not found, while an exception means the search
	           // itself failed; only the exception aborts here.
	           String foldID = null;
	           try {
		           foldID = dfh.findFolderId("Safe Notes App Data");
	           }
	           catch(Exception e) {
	        	   errorMessage = "Could not search for SafeNotes folder on Google Drive.";
	        	   return false;
	           }
	           	           
	           // Matching ignores case and surrounding spaces, so " Backup " selects this branch.
	           // An unrecognised action does nothing and returns true.
	           if(action.trim().toLowerCase().equals("backup")) {
	        	   if(foldID == null) {
		        	   foldID = dfh.createFolder("Safe Notes App Data");
	        		   if(foldID == null) {
		        		   errorMessage = "Could not create SafeNotes folder on Google Drive.";
		        		   return false;
		        	   }
	        	   }
	               
	        	   String fid = null;
	               try {  	   
	            	   fid = dfh.findDatabaseFileId(foldID, "safenotesv3.db");
	               }
	               catch(Exception e) {       	   
	            	   errorMessage = "Could not find old SafeNotes file on Google Drive.";
	            	   return false;
	               }   
	               
	               // The old copy is trashed before the upload. Drive allows two files with the
	               // same name, and the lookup reads only the first match.
	               if(fid != null) {
	            	   if(!dfh.trashFile(fid)) {
			        	   errorMessage = "Could not delete old SafeNotes file on Google Drive.";
			        	   return false;
	            	   }
	               }
	               
	               String id = dfh.uploadFile(foldID, "safenotesv3.db", dirName + "safenotesv3.db");
	        	   
	        	   if(id == null) {
		        	   errorMessage = "Could not upload SafeNotes file on Google Drive.";
		        	   return false;
	        	   }
	           }
	           else if(action.trim().toLowerCase().equals("restore")) {
	        	   String fid = null;
	        	   try {
	        		   fid = dfh.findDatabaseFileId(foldID, "safenotesv3.db");
	        	   } catch (Exception e){
					   errorMessage = "Could not find backup file on Google Drive to restore.";
					   return false;
				   }

	        	   if(fid == null) {
	        		   errorMessage = "Backup database was not found on Google Drive. Restore failed.";
	        		   return false;
	        	   }

	        	   // The download goes to a temp file first, so the current database is deleted
	        	   // only after a complete copy is on disk.
	        	   java.io.File tempFile = new java.io.File(dirName, "safenotesv3.temp");

	        	   if(tempFile.exists()) {
	        		   if(!tempFile.delete()) {
	        			   errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
	        			   return false;
	        		   }
	        	   }
	  	       
	        	   if(!dfh.downloadFile(fid, tempFile)) {
	        		   errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
        			   return false;
	        	   }
	        	   
	        	   app.setPreference("UseFingerprint","false");

	        	   if(databaseFile.exists()) {
	        		   if(!databaseFile.delete()) {
	        			   errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
	        			   return false;
	        		   }
	        	   }
	        	   
	        	   // The rename completes the swap, and the temp name keeps a partial download
	        	   // from ever sitting under the database's name.
	        	   if(!tempFile.renameTo(databaseFile)) {
	        		   errorMessage = "Existing file could not be replaced. Restart Safe Notes and try again.";
	        		   return false;
	        	   }
	           }
	           else if(action.trim().toLowerCase().equals("check")) {
	        	   String fid = null;
	        	   try {
	        		   fid = dfh.findDatabaseFileId(foldID, "safenotesv3.db");
	    	       } catch(Exception e) {
	    	    	   errorMessage = "Could not find Safe Notes file on Google Drive.";
	    	    	   return false;
	    	       }

	        	   // A missing copy returns false without a message, so the callback sees false
	        	   // and no toast is shown.
	        	   if(fid == null) return false;
	           }
	       } catch (Exception e) { errorMessage = "Google Drive action failed. Try again."; return false; }
	
	       return true;
	}
		
	/**
	 * The callback gets the returned value; errorMessage, when set, is toasted.
	 */
	protected void finishTask(Boolean value) { 
		try { 
			// The dialog exists only when showResult was false and the action was backup or
			// restore.
			if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss(); 		
    		if(showResult && value){
		    	if(action.trim().toLowerCase().equals("backup")) 
					Toast.makeText(activity, "Google Drive Backup Complete", Toast.LENGTH_SHORT).show();   		
	    		if(action.trim().toLowerCase().equals("restore")) 
	    			Toast.makeText(activity, "Google Drive Restore Complete", Toast.LENGTH_SHORT).show();
    		}
		
    		if(errorMessage.length() > 0) {
    			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    		}
    		
			// The callback gets the result after any toasts. Because exceptions here are
			// swallowed, a throw from a toast also skips this call.
			callback.onResult(value);
		} catch(Exception e) { } 
	}
	
	/**
	 * Acts only on the "showProgress" marker and only for backup or restore, so "check" never
	 * shows a dialog.
	 */
	protected void showProgressDialog(String... progress) { 
		try {
			if(action.trim().toLowerCase().equals("backup") && progress[0].equalsIgnoreCase("showProgress"))
				progressDialog = ProgressDialog.show(activity, "Backing up Database", "Please wait while the database is backed up to Google Drive.", true, false);
			
			if(action.trim().toLowerCase().equals("restore") && progress[0].equalsIgnoreCase("showProgress"))
				progressDialog = ProgressDialog.show(activity, "Restoring Database", "Please wait while the database is restored from Google Drive.", true, false);
		} catch(Exception e) { } 
	}
	    
	 @Override
	 protected void onPostExecute(Object result) { 
	     // The raw AsyncTask passes Object, so the Boolean returned by doInBackground is cast back
	     // here.
	     finishTask((Boolean)result);
	 }
	 
	 @Override
	 protected void onProgressUpdate(Object[] progress) { 
	     showProgressDialog((String[])progress);
	 }
}
