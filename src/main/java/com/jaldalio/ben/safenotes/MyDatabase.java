/*
 * Keeps notes in a SqlJet SQLite file in a SafeNotes folder on external storage, together with a
 * one-row Settings table that holds the key material, PIN, question and answer. A random UUID made
 * when the database is created serves as the device key: it is stored in DeviceID encrypted under
 * the password, and the PIN, question, answer and every note body are encrypted under it, while
 * titles and creation dates stay plain. Nearly every public method runs the same cycle on the
 * shared db field: get the device key through GetKey, reopen through getWritableDatabase, run one
 * transaction, commit or roll back, then close, so no connection stays open between calls. Backups
 * come in three forms: a raw copy of the database file, a line-based dump that keeps ciphertext
 * and that importData reads back, and a decrypted plain text export.
 */
package com.jaldalio.ben.safenotes;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class MyDatabase {
	
	 /**
	  * The live database file name; getDbPath() supplies the folder, and BackupDatebase and the
	  * export and import defaults build their paths from the same folder.
	  */
	 public static final String DATABASE_NAME = "safenotesv3.db";
	 /**
	  * Target of BackupDatebase's raw copy and also the default file for exportData,
	  * exportDataToText and importData when they get a blank path, so those calls write over or
	  * read the same file.
	  */
	 public static final String BACKUP_NAME = "safenotesv3.backup"; 
	 /**
	  * Holds the previous raw backup: BackupDatebase moves BACKUP_NAME here before taking a new
	  * copy, keeping two generations.
	  */
	 public static final String BACKUP_BACKUP_NAME = "safenotesv3.backup2"; 
     /**
      * Schema version this code expects; written as SQLite user_version on create, compared with
      * the file's value on open, and passed to EncryptDecrypt.setDbVersion before each encrypt or
      * decrypt call.
      */
     private int DATABASE_VERSION = 3;
     
     /**
      * Single shared handle; open() assigns it, close() nulls it, and most public methods reassign
      * it from getWritableDatabase() because the previous call closed it.
      */
     SqlJetDb db;
     /**
      * Used to decrypt the DeviceID column (and to encrypt it on create); every other secret is
      * keyed by the decrypted device key.
      */
     String password;
     String key;
     EncryptDecrypt encryptDecrypt = new EncryptDecrypt();
     /**
      * user_version found in the file before an upgrade; stays 3 when open() finds nothing to
      * upgrade or creates a new file.
      */
     private int oldDbVersion = 3;
     /**
      * Result of a note-text search in GetListArray: the matching ids joined by commas, e.g. "3,
      * 7". Passing it back as extFilter lets the next call filter by id without decrypting every
      * note again.
      */
     public String filterExt="";
     
     
     /**
      * Opens or creates the file at once; a SqlJetException is only printed, and
      * getWritableDatabase() tries open() again on the next call.
      */
     public MyDatabase(String password){
    	 this.password = password;
    	 try {
			this.open();
		} catch (SqlJetException e) {
			e.printStackTrace();
		}
    }
     
     public void setDbVersion(int dbversion){
    	 DATABASE_VERSION = dbversion;
     }
     
     /**
      * Reads user_version from the open handle, falling back to DATABASE_VERSION when SqlJet
      * throws.
      */
     public int GetDatabaseVersion(){
    	 int dbv;
    	 try {
			dbv = db.getOptions().getUserVersion();
		} catch (SqlJetException e) {
			dbv = DATABASE_VERSION;
		}
		 return dbv;
     }
     
     public int GetOldDatabaseVersion(){
		 return oldDbVersion;
     }
     
     /**
      * Opens the existing file or creates a new one in getDbPath(); either way this.db ends up
      * holding the handle, set directly in the open branch and again inside Create().
      */
     private void open() throws SqlJetException{
       String path = getDbPath();
       File dbPath = new File(path, DATABASE_NAME);
       if(dbPath.exists()){
        // Open the database.
        Log.i("SQLiteHelper", "Opening database at "+dbPath);
        db = SqlJetDb.open(dbPath, true);
        // Wait up to about two seconds for the database to become writable
        int tst = 0;
        // Polls every 100 ms while the file is read-only or a transaction is still active; tst
        // runs 0 to 20, so after 21 sleeps it carries on whether or not the file became writable.
        while((db.isWritable() == false || db.isInTransaction() == true) && tst <= 20){
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	tst++;
        }
    	// Upgrades only when the file is older than DATABASE_VERSION: a file at 2 with target 3
    	// sets oldDbVersion to 2 and user_version to 3. A newer file is opened as is.
    	if(this.DATABASE_VERSION > db.getOptions().getUserVersion()){
       		oldDbVersion = db.getOptions().getUserVersion();
       		Upgrade(db, db.getOptions().getUserVersion(), this.DATABASE_VERSION);
       	}
    	return;
       }
       else{
         // Log that this is being created for the first time.
         Log.i("Database.open", "Creating database at "+dbPath);
       
         // create database
         db = SqlJetDb.open(dbPath, true);
         Create(db);
       }
     }

     /**
      * Any failure while closing is logged and swallowed, and db is nulled regardless, so the next
      * getWritableDatabase() call reopens the file.
      */
     public void close() {
       try{
	       db.close();
       }
       catch(Exception ex){
         Log.i("INFO", ex.getMessage());
       }
       db = null;
     }
    
      /**
       * True only when a handle exists and SqlJet reports it open.
       */
      public boolean isOpen(){
	boolean open = false;
	if(db != null){
		if(db.isOpen()) open = true;
	}
	return open;
      }

     /**
      * Entry point for the data methods: reopens when the previous call closed the handle, and
      * rolls back any transaction still active so the caller's beginTransaction starts a fresh
      * one.
      */
     public SqlJetDb getWritableDatabase(){
    	 if( db == null || !db.isOpen() ) {
 			try {
 				open();
 			} catch (SqlJetException e) {
 				e.printStackTrace();
 			}
 		}
 		
 		if( db.isInTransaction() ) {
 			try {
 				db.rollback();
 			} catch (SqlJetException e) {
 				e.printStackTrace();
 			}
 		}
 		return db;
    }
    
    /**
     * Builds the external-storage folder path with a trailing slash, because callers append file
     * names by plain concatenation (dbfile + BACKUP_NAME); mkdirs() runs on every call so the
     * folder exists before a file is opened or written there.
     */
    public static String getDbPath()
    {
    	String dbPath = Environment.getExternalStorageDirectory().toString();
    	if(dbPath != null){dbPath += "/SafeNotes";}
    	if (!dbPath.endsWith("/")) dbPath += "/";
    	
		File savedDir = new File(dbPath);
		savedDir.mkdirs();
		
    	return dbPath;
    }

    
    /**
     * Same construction as getDbPath() but under the app's private databases folder on the data
     * partition.
     */
    public static String getLocalDbPath()
    {
    	String dbPath = Environment.getDataDirectory().toString();
    	if(dbPath != null){dbPath += "/data/com.jaldalio.ben.safenotes/databases";}
    	if (!dbPath.endsWith("/")) dbPath += "/";
    	
		File savedDir = new File(dbPath);
		savedDir.mkdirs();
		
    	return dbPath;
    }

    
    /**
     * Removes only the main database file; BACKUP_NAME and BACKUP_BACKUP_NAME stay in place.
     */
    public void DeleteDatabase(){
    	String dbfile = getDbPath(); 
    	File dmb = new File(dbfile, DATABASE_NAME);
    	if(dmb.exists()){
    		dmb.delete();
    	}
    }
    
    /**
     * Rotates raw copies: drops the older backup, copies the current backup to the older name and
     * deletes it, then copies the live file to BACKUP_NAME. Any failure is logged and not reported
     * to the caller.
     */
    public void BackupDatebase(){
    	try{
	    	String dbfile = getDbPath();
	    	File fcheck = new File(dbfile, BACKUP_BACKUP_NAME);
	    	if( fcheck.exists( ) ){
	    		fcheck.delete();
	    	}
	    	fcheck = new File(dbfile, BACKUP_NAME);
	    	if( fcheck.exists( ) ){
	    		// Copy followed by delete acts as a rename; if copyFile throws, the delete is
	    		// skipped and the existing backup stays.
	    		copyFile(dbfile + BACKUP_NAME, dbfile + BACKUP_BACKUP_NAME);
	    		fcheck.delete();
	    	}
	    	copyFile(dbfile+DATABASE_NAME, dbfile+BACKUP_NAME);
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		Log.i("Datebase.BackupDatebase",ex.getMessage());
    	}
    }
    
    /**
     * Builds the schema and the single Settings row in one write transaction, so a failure rolls
     * back tables, row and version together.
     */
    private void Create( SqlJetDb db ) throws SqlJetException {
    	this.db = db;
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
	        String sql = "CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)";
	        db.createTable(sql);
	        sql = "CREATE INDEX Notes_Title_Index ON Notes(Title)";
	        db.createIndex(sql);
	        sql = "CREATE INDEX Notes_Created_Index ON Notes(Created)";
	        db.createIndex(sql);
	        sql = "CREATE INDEX Notes_Note_Index ON Notes(Note)";
	        db.createIndex(sql);
	        sql = "CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)";
	        db.createTable(sql);
	        // Fresh random device key for this database; every note and secret is later encrypted
	        // under it.
	        String uuid = UUID.randomUUID().toString();
	        String dumyPin = "";
	        try {
	        	encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
				// AppID starts as the literal "DUMY" encrypted under the new key; GetPinNumber and
				// SetPinNumber treat that decrypted value as no PIN set.
				dumyPin = encryptDecrypt.encrypt(uuid, "DUMY");
	        	// The device key itself is stored encrypted under the password.
	        	uuid = encryptDecrypt.encrypt(password, uuid);
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.i("Datebase.Create",e1.getMessage());
			}
     
	        ISqlJetTable tb = db.getTable("Settings");
	        // Row _id 1 is the row the Settings lookups target; QueryType and AltID start null,
	        // which the getters read as empty.
	        tb.insert(1, dumyPin, uuid, null, null);
	        db.getOptions().setUserVersion(DATABASE_VERSION);
	        db.commit();
		} catch (Exception ex) {
			db.rollback();
			ex.printStackTrace();
			Log.i("Datebase.Create",ex.getMessage());
		}
    }
	      
    /**
     * Only raises user_version; no table is altered.
     */
    private void Upgrade(SqlJetDb db, int oldDbVersion, int newDbVersion) {
		try{
			db.getOptions().setUserVersion(newDbVersion);
		}
		catch (SqlJetException e) {
				e.printStackTrace();
		}
	}

	/**
	 * Turns a NULL column into "", so length checks and decrypt calls get a string.
	 */
	private String EmptyIfNull(String string) {
		if(string == null) {return "";}
		else return string;
	}

	/**
	 * Returns the decrypted PIN, "" when none is set, or a string starting with "Error:"; failures
	 * come back in the return value instead of being thrown. DeviceID is decrypted with the
	 * password to get the device key, which then decrypts AppID. The finally block closes the
	 * database on every path, the early returns included.
	 */
	public String GetPinNumber() throws SqlJetException{
    	String appId="";
    	ISqlJetCursor cursor = null;

    	db = this.getWritableDatabase();
    	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
  		try {
    		ISqlJetTable tb = db.getTable("Settings");
  			cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
  			if(cursor.eof() || cursor.getRowCount() <= 0)
  			{
  				cursor.close();
  				db.commit();
  				return "";
  			}
  			String deviceKey = EmptyIfNull(cursor.getString("DeviceID"));
  			try {
  				encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
  				deviceKey = encryptDecrypt.decrypt(password, deviceKey);
  			} catch (Exception e) {
  				e.printStackTrace();
  				cursor.close();
  				db.commit();
  				return "Error: Could not retrieve Device ID";
  			}

    		appId = EmptyIfNull(cursor.getString("AppID"));
    		if(appId.length() <= 0){
    			cursor.close();
  				db.commit();
    			return "";
    		}
  			try {
  				encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
  				appId = encryptDecrypt.decrypt(deviceKey, appId);
  			} catch (Exception e) {
  				e.printStackTrace();
  				cursor.close();
  				db.commit();
  				return "Error: Could not retrieve App ID";
  			}
  	  		// An empty value or the "DUMY" placeholder written by Create both mean no PIN has been
  	  		// set.
  	  		if(appId.length() <= 0 || appId.equalsIgnoreCase("DUMY")){
  			cursor.close();
  			db.commit();
  			return "";
  	  		}
      		
  	  		cursor.close();
  			db.commit();
  		} catch (Exception e) {
  			try{
  				if(cursor != null) cursor.close();
  				db.commit();
  			}
  			catch(Exception e2){
  	    		// If the commit during cleanup failed, one more commit is tried only when a
  	    		// transaction is still active.
  	    		if(db.isInTransaction()){
  	    			db.commit();
  	    		}
  			}
  			
  			return "Error: Could not retrieve App ID";
  		}
  		finally{
  			this.close();
  		}
		
		return appId;	
	}

	/**
	 * Returns the decrypted question, "" when none is stored, or "Error:" text. It fetches the
	 * device key first, and because GetKey closes the database the handle is reopened inside the
	 * try.
	 */
	public String GetQuestion() throws SqlJetException{
		String question="";
    	ISqlJetCursor cursor = null;
    	String deviceKey="";
    	
  		try{
  			deviceKey = GetKey();
  		}
  		catch(Exception ex){
  			
  		}
  		
  		try {
  	    	db = this.getWritableDatabase();
  	    	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
    		ISqlJetTable tb = db.getTable("Settings");
  			cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
  			if(cursor.eof() || cursor.getRowCount() <= 0)
  			{
  				cursor.close();
  				db.commit();
  				return "";
  			}
    		question = EmptyIfNull(cursor.getString("QueryType"));
  			try {
  	    		// An unset question (NULL or "") returns "" before any decryption is tried.
  	    		if(question.length() <= 0){
  	    			cursor.close();
  	  				db.commit();
  	    			return "";
  	    		}
  				encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
  				question = encryptDecrypt.decrypt(deviceKey, question);
  			} catch (Exception e) {
  				e.printStackTrace();
  				cursor.close();
  				db.commit();
  				return "Error: Could not retrieve Question";
  			}
      		
  	  		cursor.close();
  			db.commit();
  		} catch (Exception ex) {
  			ex.printStackTrace();
  			try{
  	  			if(cursor != null) cursor.close();
  	  	  		db.commit();
  			}
  			catch(Exception e2){
  	    		if(db.isInTransaction()){
  	    			db.commit();
  	    		}
  			}
  			
  			return "Error: Could not retrieve Question";
  		}
  		finally{
  			this.close();
  		}
		
		return question;	
	}

	/**
	 * Encrypts a non-empty question under the device key and writes it into QueryType, copying the
	 * other columns unchanged. An empty question is stored as "", which GetQuestion reports as no
	 * question. A failed GetKey stops it before anything is written; success returns "".
	 */
	public String SetQuestion(String question) throws SqlJetException{
		String deviceKey="";
        try{
  			deviceKey = this.GetKey();
  		}
  		catch(Exception ex){
  			return "Error: Could not store Question";
  		}
  		
  		db = this.getWritableDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			if(question.length() > 0){
				encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
				question = encryptDecrypt.encrypt(deviceKey, question);
			}
	        
			ISqlJetTable tb = db.getTable("Settings");
	        ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
		     // The do/while updates the current row before checking next(), so it relies on row 1
		     // being there.
		     do{
		         cursor.update( cursor.getInteger("_id")
		        		 ,cursor.getValue("AppID") 
		        		 ,cursor.getValue("DeviceID")
		        		 ,question
		        		 ,cursor.getValue("AltID")
		        		 );      
		     }while(cursor.next());
		     cursor.close();
	        
	        db.commit();
		} catch (Exception ex) {
			db.rollback();
			ex.printStackTrace();
			Log.i("Datebase.SetQuestion",ex.getMessage());
			return "Error: Could not store Question";
		}
		finally {
			this.close();
		}

		return ""; 
	}
	 
	/**
	 * Same path as GetQuestion but for the AltID column. close() is called only at the normal end;
	 * the early returns leave the handle open, and the next getWritableDatabase() reuses it and
	 * rolls back any leftover transaction.
	 */
	public String GetAnswer() throws SqlJetException{
		String answer="";
    	String deviceKey="";
    	
  		try{
  			deviceKey = GetKey();
  		}
  		catch(Exception ex){
  			
  		}
  		
    	db = this.getWritableDatabase();
    	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		ISqlJetTable tb = db.getTable("Settings");
		ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
		if(cursor.eof() || cursor.getRowCount() <= 0)
		{
			cursor.close();
			db.commit();
			return "";
		}
		answer = EmptyIfNull(cursor.getString("AltID"));
		try {
			if(answer.length() <= 0){
				cursor.close();
				db.commit();
				return "";
			}
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			answer = encryptDecrypt.decrypt(deviceKey, answer);
		} catch (Exception e) {
			e.printStackTrace();
			cursor.close();
			db.commit();
			return "Error: Could not retrieve Answer";
		}
		try{
  			cursor.close();
  			db.commit();
		}
		catch(Exception e){
    		if(db.isInTransaction()){
    			db.commit();
    		}
		}
		this.close();
			
		return answer;	
	}
	 
	/**
	 * Mirror of SetQuestion for the AltID column; an empty answer is stored as "".
	 */
	public String SetAnswer(String answer) throws SqlJetException{
		String deviceKey="";
        try{
  			deviceKey = this.GetKey();
  		}
  		catch(Exception ex){
  			return "Error: Could not store Question";
  		}
  		
  		db = this.getWritableDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			if(answer.length() > 0){
				encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
				answer = encryptDecrypt.encrypt(deviceKey, answer);
			}
	        
			ISqlJetTable tb = db.getTable("Settings");
	        ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
		     do{
		         cursor.update( cursor.getInteger("_id")
		        		 ,cursor.getValue("AppID") 
		        		 ,cursor.getValue("DeviceID")
		        		 ,cursor.getValue("QueryType")
		        		 ,answer
		        		 );      
		     }while(cursor.next());
		     cursor.close();
	        
	        db.commit();
		} catch (Exception ex) {
			db.rollback();
			ex.printStackTrace();
			Log.i("Datebase.SetAnswer",ex.getMessage());
			return "Error: Could not store Question";
		}
		finally {
			this.close();
		}

		return ""; 
	}
	 
	/**
	 * Returns the decrypted device key that notes and secrets are encrypted with, reading the
	 * first Settings row in key order and decrypting DeviceID with the password. Unlike the public
	 * getters it throws when decryption fails, and on success it closes the database, so each
	 * caller must reopen it. An empty Settings table gives "".
	 */
	private String GetKey() throws SqlJetException {
    	db = this.getWritableDatabase();
    	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
		ISqlJetTable tb = db.getTable("Settings");
		ISqlJetCursor cursor = tb.order(tb.getPrimaryKeyIndexName());
		if(cursor.eof() || cursor.getRowCount() <= 0)
		{
			cursor.close();
			db.commit();
			return "";
		}
		String deviceKey = EmptyIfNull(cursor.getString("DeviceID"));
		try {
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			deviceKey = encryptDecrypt.decrypt(password, deviceKey);
		} catch (Exception e) {
			e.printStackTrace();
			cursor.close();
			db.commit();
			throw new SqlJetException("Could not retrieve Device ID", e);
		}
  		
		// A failed commit is retried once if a transaction is still active.
		try{
			cursor.close();
			db.commit();
		}
		catch(Exception e){
    		if(db.isInTransaction()){
    			db.commit();
    		}
		}
		this.close();
		
		return deviceKey;	
	}
 
	/**
	 * Replaces the PIN when the old PIN given matches the stored one, or when no PIN is set yet.
	 * With stored PIN 1234, SetPinNumber("1234", "5678") stores 5678 encrypted under the device
	 * key, while SetPinNumber("0000", "5678") returns the mismatch error. GetPinNumber runs first
	 * and closes the database, so the handle is reopened below.
	 */
	public String SetPinNumber(String oldPinNumber, String pinNumber) throws SqlJetException {
	String oldPin = GetPinNumber();
	String deviceKey="";
    ISqlJetCursor cursor = null;

	db = this.getWritableDatabase();
	db.beginTransaction(SqlJetTransactionMode.WRITE);
	try {
		ISqlJetTable tb = db.getTable("Settings");
		cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
		if(cursor.eof() || cursor.getRowCount() <= 0)
		{
			cursor.close();
			db.commit();
			return "";
		}
		// Decrypting DeviceID inline keeps this write transaction alive; GetKey would roll it back
		// through getWritableDatabase and then close the handle.
		deviceKey = EmptyIfNull(cursor.getString("DeviceID"));
		try {
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			deviceKey = encryptDecrypt.decrypt(password, deviceKey);
		} catch (Exception e) {
			e.printStackTrace();
			cursor.close();
			db.commit();
			return "Error: Could not retrieve App ID";
		}
		
		String appId = "";
		try {
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			appId = encryptDecrypt.encrypt(deviceKey, pinNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
    
			// No PIN set covers both the placeholder and an empty result from GetPinNumber.
			if(oldPinNumber.equals(oldPin) 
					|| oldPin.equalsIgnoreCase("DUMY")
					|| oldPin.length() <= 0
			){
				tb = db.getTable("Settings");
				cursor.close();
				// A fresh cursor in key order walks every Settings row and writes the new AppID
				// into each, keeping the other columns.
				cursor = tb.order(tb.getPrimaryKeyIndexName());
				do{
					cursor.update( cursor.getInteger("_id")
							,appId 
							,cursor.getValue("DeviceID")
							,cursor.getValue("QueryType")
							,cursor.getValue("AltID")
					);      
				}while(cursor.next());
			} else {
				return "Error: Old Pin Number does not match.";
			}
		    cursor.close();
		
		cursor.close();
		db.commit();
	} catch (Exception ex) {
		ex.printStackTrace();
		Log.i("Datebase.SetPinNumber",ex.getMessage());
		if(cursor != null) cursor.close();
		db.rollback();
		return "Error: Could not store Pin";
	}
	finally {
		this.close();
	}

	return ""; 
	}

	/**
	 * Deletes the note with this id in one write transaction; the loop runs while the lookup
	 * cursor still has a row, since delete() moves it on. An id with no row still returns true;
	 * false means the transaction was rolled back.
	 */
	public boolean DeleteNote(long id) throws SqlJetException{
		boolean status = true;
		db = this.getWritableDatabase();
		db.beginTransaction(SqlJetTransactionMode.WRITE);
		try {
			ISqlJetTable tb = db.getTable("Notes");
			ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),id);
	        while(!cursor.eof() && cursor.getRowCount() > 0)
	        {
	            cursor.delete();
	        }
	        cursor.close();

			db.commit();
		} catch (Exception ex) {
			db.rollback();
			status = false;
			ex.printStackTrace();
			Log.i("Datebase.DeleteNote",ex.getMessage());
		}
		finally {
			this.close();
		}
		
		return status;  
	}

	/**
	 * Returns summary maps (Title, Created, ID) for matching notes, sorted and without bodies.
	 * With no column or criteria every note is returned. A column containing "note" searches
	 * decrypted note text, and titles too when it also contains "title", unless extFilter holds
	 * ids from an earlier search, in which case only those ids come back. Column "title" matches
	 * title substrings and a column containing "date" matches Created substrings; all matching
	 * ignores case.
	 */
	public List<Map<String, String>> GetListArray(String column, String criteria, String orderBySpec, String extFilter) throws SqlJetException{
		String deviceKey = "";
  		try{
  			deviceKey = GetKey();
  		}
  		catch(Exception ex){
  			
  		}
                
    	db = this.getWritableDatabase();
    	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        boolean forAll = false;
        List<String> validList = new ArrayList<String>();
        List<Map<String, String>> avList = new ArrayList<Map<String, String>>();       
        List<Long> lngFilList = new ArrayList<Long>();
        filterExt = "";
        String direction = "ASC";
        // Descending only when the spec contains " desc", e.g. "Created DESC"; anything else sorts
        // ascending.
        if(orderBySpec != null && orderBySpec.toLowerCase().contains(" desc")){
        	direction = "DESC";
        }
        String orderBy = orderBySpec;
        // A spec naming neither title nor created falls back to Title, so "Name DESC" sorts titles
        // descending. A kept spec such as "Created DESC" is passed whole to SortList, which looks
        // for "created" inside it.
        if(orderBy == null || orderBy.equals("") || !(orderBy.toUpperCase().contains("TITLE") || orderBy.toUpperCase().contains("CREATED"))){
        	orderBy = "Title";
        }
        if(column != null && criteria != null && !column.equals("") && !criteria.equals("")){
        if(column.toLowerCase().indexOf("note") >= 0){
        	if(extFilter.trim().length() <= 0){
        		// Notes are stored encrypted, so each one is decrypted to search its text
		        ISqlJetCursor cursor = db.getTable("Notes").open();
		        while(!cursor.eof()){
		            try{
		                Map<String, String> rec = new HashMap<String, String>();
		                Long recID = cursor.getInteger("_id");
		                String notTitle = EmptyIfNull(cursor.getString("Title"));
		                String rdate = EmptyIfNull(cursor.getString("Created"));
		                String rnote = EmptyIfNull(cursor.getString("Note"));
	                    rnote = encryptDecrypt.decrypt(deviceKey, EmptyIfNull(rnote));
	                    if(column.toLowerCase().contains("title")){
			                if(notTitle.toLowerCase().contains(criteria.toLowerCase()) 
			                                 || rnote.toLowerCase().contains(criteria.toLowerCase())
	                        ){            	
			                        validList.add(recID.toString());
			                        rec.put("Title", notTitle);
			                        rec.put("Created", rdate);
			                        rec.put("ID", recID.toString());
			                        avList.add(rec);
			                }
	        			}
	                    else{
			                if(rnote.toLowerCase().contains(criteria.toLowerCase())){
	                            validList.add(recID.toString());
	                            rec.put("Title", notTitle);
	                            rec.put("Created", rdate);
	                            rec.put("ID", recID.toString());
	                            avList.add(rec);
		                }
	                    }   
		    		}catch(Exception ex) {
		    			ex.printStackTrace();
		    		}
		            try{
			            if(!cursor.next()) break;
		            } catch(Exception ex2) {
		            	ex2.printStackTrace();
		            	break;
		            }
		        }
		        if(cursor != null) cursor.close();
		        // validList.toString() gives "[3, 7]"; stripping the brackets leaves "3, 7", the
		        // form the extFilter branch below parses back.
		        filterExt = validList.toString().replace("[","").replace("]","");
		        db.commit();
		        avList = SortList(avList, orderBy, (direction.equals("DESC")));
		        return avList;
        	}
        	lngFilList.clear();
        	filterExt = extFilter;
        	// Ids come from split and trim, so "3, 7" becomes 3 and 7; a piece that is not a
        	// number throws NumberFormatException out of the method.
        	String [] filArr = extFilter.split(",");
        	for(int fii = 0; fii < filArr.length; fii++){
        		lngFilList.add(Long.parseLong(filArr[fii].trim()));
        	}
            // Switching column to "_id" routes the loop below into the id-list branch.
            column = "_id";
          }
        }
          else 
          {
            forAll = true;
         }
    	
    		ISqlJetCursor cursor = db.getTable("Notes").open();
            while(!cursor.eof())
            {
	            try{
	                Map<String, String> rec = new HashMap<String, String>();
	                Long recID = cursor.getInteger("_id");
	                String notTitle = EmptyIfNull(cursor.getString("Title"));
	                String rdate = EmptyIfNull(cursor.getString("Created"));
	                // The title branch needs the column to equal "title" ignoring case; "date" and
	                // "_id" columns are checked next, and any other column matches nothing.
	                if(forAll || (column.toLowerCase().equals("title") && notTitle.toLowerCase().contains(criteria.toLowerCase()))){
	                    validList.add(recID.toString());
	                    rec.put("Title", notTitle);
	                    rec.put("Created", rdate);
	                    rec.put("ID", recID.toString());
	                    avList.add(rec);   
	                }
	        		else if(column.toLowerCase().contains("date")){
	        				if(rdate.toLowerCase().contains(criteria.toLowerCase())){
	                    validList.add(recID.toString());
	                    rec.put("Title", notTitle);
	                    rec.put("Created", rdate);
	                    rec.put("ID", recID.toString());
	                    avList.add(rec);   
	        				}
	        		}
	            	else if(column.toLowerCase().equals("_id")){
	            		if(lngFilList.contains(recID)){
	                        validList.add(recID.toString());
	                        rec.put("Title", notTitle);
	                        rec.put("Created", rdate);
	                        rec.put("ID", recID.toString());
	                        avList.add(rec);  
	            		}
	            	}
	        	}catch(Exception ex) {
	    			ex.printStackTrace();
	    		};  
	            try{
	            	if(!cursor.next()) break;
	            }catch(Exception ex3) {
        			ex3.printStackTrace();
	        		break;
		       }	
            }
            if(cursor != null) cursor.close();
        db.commit();
        this.close();
        
        List<Map<String, String>> sorted = SortList(avList, orderBy, (direction.equals("DESC")));
        
        return sorted;
}

/**
 * Sorts the list in place and returns it: a key mentioning "date" or "created" orders by parsed
 * Created time, otherwise by title ignoring case, and dsc flips the sign in both.
 */
private List<Map<String, String>> SortList(List<Map<String, String>> avl, String sortBy, final Boolean dsc) {
	if(sortBy.toLowerCase().contains("date") || sortBy.toLowerCase().contains("created")){ 
	    Collections.sort(avl, new Comparator<Map<String, String>>() {

	        public int compare(Map<String, String> one, Map<String, String> two) {
	        	int ret = 0;
	        	try {
		        	// Created holds Date.toLocaleString() text, parsed back with Date.parse.
		        	// Ascending, an earlier d1 gives -1 so older notes come first; descending
		        	// gives 1 for the same pair. If either string will not parse, the pair falls
		        	// back to case-insensitive text order, negated for descending.
		        	long d1  = Date.parse(one.get("Created"));
		        	long d2  = Date.parse(two.get("Created"));
		        	if(dsc) {
		        		if(d1 < d2) ret = 1;
		        		else if(d2 < d1) ret = -1;
		        	}
		        	else{
		        		if(d1 > d2) ret = 1;
		        		else if(d2 > d1) ret = -1;
		        	}
	        	}
	        	catch(Exception ex){
	        		ret = one.get("Created").compareToIgnoreCase(two.get("Created"));
	        		if(dsc) ret = -ret;
	        	}
	        	return ret;
	        }
	    });	
	}
	else{
	    Collections.sort(avl, new Comparator<Map<String, String>>() {

	        public int compare(Map<String, String> one, Map<String, String> two) {
	        	int ret = 0;
	        	try {
		        	// Titles are lowercased before compareTo, so "apple" and "Apple" compare equal
		        	// and return 0.
		        	String d1  = EmptyIfNull(one.get("Title")).toLowerCase();
		        	String d2  = EmptyIfNull(two.get("Title")).toLowerCase();
		        	if(dsc) {
		        		if(d1.compareTo(d2) < 0) ret = 1;
		        		else if(d1.compareTo(d2) > 0) ret = -1;
		        	}
		        	else{
		        		if(d1.compareTo(d2) > 0) ret = 1;
		        		else if(d1.compareTo(d2) < 0) ret = -1;
		        	}
	        	}
	        	catch(Exception ex){
	        		ret = one.get("Title").compareToIgnoreCase(two.get("Title"));
	        	}
	        	return ret;
	        }
	    });	
	}
	return avl;
}

/**
 * Loads one note and decrypts its body with the device key. An id with no row returns the
 * NoteRecord as constructed, and a body that fails to decrypt is replaced by an error text instead
 * of throwing. The record comes back with IsNew and IsDirty false, so SaveRecord skips it until it
 * is marked dirty.
 */
public NoteRecord GetNote(long id) throws SqlJetException{
	NoteRecord record = new NoteRecord();

    String deviceKey="";
    try{
		deviceKey = GetKey();
	}
	catch(Exception ex){
		
	}
	
	db = this.getWritableDatabase();
	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
	ISqlJetTable tb = db.getTable("Notes");
	ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),id);
	if(cursor.eof() || cursor.getRowCount() <= 0)
	{
		cursor.close();
		db.commit();
		return record;
	}
	record.SetID(cursor.getInteger("_id"));
	record.SetCreated(EmptyIfNull(cursor.getString("Created")));
	record.SetTitle(EmptyIfNull(cursor.getString("Title")));
	record.SetIsNew(false);
	record.SetIsDirty( false );
	
	try{
		encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
		String note = encryptDecrypt.decrypt(deviceKey, EmptyIfNull(cursor.getString("Note")));
		record.SetNote(note);
	} catch (Exception e) {
		record.SetNote("*** Error getting note");
		e.printStackTrace();
	}
	
	cursor.close();
	db.commit();
	this.close();

	return record;
}

/**
 * Writes a note: nothing when it is neither new nor dirty, an insert when new, otherwise an update
 * of title and body. GetKey errors are rethrown so nothing is written without the device key, but
 * failures inside the transaction are only logged after a rollback. The flags are cleared just
 * before the commit, so a failure earlier in the try leaves them set.
 */
public void SaveRecord(NoteRecord record) throws SqlJetException{
	String deviceKey="";
    try{
		deviceKey = GetKey();
	}
	catch(Exception ex){
		throw ex;
	}

	db = this.getWritableDatabase();
	db.beginTransaction(SqlJetTransactionMode.WRITE);
	try {
		if(!record.GetIsNew() && !record.GetIsDirty())
		{
			db.commit();
			return;
		}
		if(record.GetIsNew())
		{
			Object[] vals = new Object[3];
			
			vals[0] = record.GetTitle();
			// The creation time is stamped here and copied into the record so the caller holds the
			// same value that was stored.
			vals[1] = (new Date()).toLocaleString();
			record.SetCreated(vals[1].toString());
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			vals[2] = encryptDecrypt.encrypt(deviceKey, record.GetNote());
			ISqlJetTable tb = db.getTable("Notes");
			// A null key lets SqlJet assign the next _id, which insert returns and the record
			// keeps for later updates.
			long rc = tb.insert(null, vals[0], vals[1], vals[2]);
			record.SetID(rc);
		}
		else
		{
			Object[] vals = new Object[3];
			
			vals[0] = record.GetTitle();
			encryptDecrypt.setDbVersion(this.DATABASE_VERSION);
			vals[1] = encryptDecrypt.encrypt(deviceKey, record.GetNote());
			vals[2] = record.GetID();
			ISqlJetTable tb = db.getTable("Notes");
			ISqlJetCursor cursor = tb.lookup(tb.getPrimaryKeyIndexName(),record.GetID());
			if(cursor.eof() || cursor.getRowCount() <= 0)
			{
				cursor.close();
				throw new Exception("Record not found.");
			}
			// Created is copied from the existing row, so an update keeps the creation time.
			cursor.update(record.GetID(), vals[0], cursor.getString("Created"), vals[1]);
			cursor.close();
		}
		record.SetIsDirty( false );
		record.SetIsNew( false );
		
		db.commit();
	} catch (Exception ex) {
		db.rollback();
		ex.printStackTrace();
		Log.i("Datebase.SaveRecord",ex.getMessage());
	}
	finally {
		this.close();
	}
}

/**
 * Collects every note's _id (column 0) in table order.
 */
public ArrayList<Long> GetIdList() throws SqlJetException{
	ArrayList<Long> idlist = new ArrayList<Long>();
	
	db = this.getWritableDatabase();
	db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
	ISqlJetTable tb = db.getTable("Notes");
    ISqlJetCursor cursor = tb.open();

	while(!cursor.eof()){
		Long id = cursor.getInteger(0);
		idlist.add(id);
		try{
            if(!cursor.next()) break;
        } catch(Exception ex2) {
        	ex2.printStackTrace();
        	break;
        }
	}
	if(cursor != null) cursor.close();

	db.commit();
	this.close();
	
	return idlist;
}

/**
 * Streams srFile into dtFile in 1 KB chunks, creating or truncating dtFile; try-with-resources
 * closes both streams even when a read or write throws.
 */
public static void copyFile(String srFile, String dtFile) throws Exception{
  File f1 = new File(srFile);
  File f2 = new File(dtFile);
  try (InputStream in = new FileInputStream(f1);
  //For Overwrite the file.
      OutputStream out = new FileOutputStream(f2)) {
    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) > 0){
      out.write(buf, 0, len);
    }
  }
}

	/**
	 * Writes every note as readable text with decrypted bodies: a "<!--Note-->" header, then per
	 * note <Title>=, <Created>= and <Note>= lines followed by blank lines. This file does not
	 * start with "AppID=", so importData rejects it. A blank path falls back to the raw-backup
	 * name, and nothing is written when Settings row 1 is missing.
	 */
	public void exportDataToText(String buFile) throws Exception{
		ISqlJetCursor cursor = null;
		BufferedWriter bw = null;
		String deviceKey = "";
		String defbuf = "";
		String notesep = "\r\n\r\n\r\n";
    	
    	try{
    		deviceKey = GetKey();
    	}
    	catch(Exception ex){
    		
    	}
    	try{
    		if(buFile.trim().length() <= 0){
    			buFile = getDbPath() + BACKUP_NAME;
    		}
	    	db = getWritableDatabase();
			db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
    		ISqlJetTable tb = db.getTable("Settings");
      		cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
      		if(cursor.eof()){
      			cursor.close();
      			db.commit();
      			return;
      		}
      		cursor.close();
    		
      		// FileWriter with append false truncates whatever the file held before.
      		bw = new BufferedWriter(new FileWriter(new File(buFile), false));
   		        
   		    defbuf = "<!--Note-->";
   		    bw.write(defbuf);
   		    bw.newLine();
   		    db.commit();
   		        
   		    db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
      		cursor = db.getTable("Notes").open();
			while(!cursor.eof()){
				defbuf = "<Title>=";
				String value = EmptyIfNull(cursor.getString("Title")).trim();
			defbuf += value + "\r\n";
			defbuf += "<Created>=";
			value = EmptyIfNull(cursor.getString("Created")).trim();
			defbuf += value + "\r\n";
			defbuf += "<Note>=";
			value = EmptyIfNull(cursor.getString("Note"));
				// A note that fails to decrypt throws out of the loop into the catch below, which
				// closes the half-written file and rethrows.
				value = encryptDecrypt.decrypt(deviceKey, EmptyIfNull(value));
			defbuf += value + notesep;
			
			bw.write(defbuf);
   		    bw.newLine();
   		    // Flushing per note means a later failure leaves the notes written so far in the file.
   		    bw.flush();
   		    
				try{
		            if(!cursor.next()) break;
	            } catch(Exception ex2) {
	            	ex2.printStackTrace();
	            	break;
	            }
		    }
		    
			if(cursor != null){
				cursor.close();
			}
   		    bw.close();

   		    db.commit();
		} catch (Exception ex) {
			try{
				if(cursor != null) cursor.close();
				if(bw != null) bw.close();
				db.rollback();
				// The rethrow lands in the inner catch, which rolls back again if a transaction is
				// still active, logs, and rethrows the same exception; the finally then closes the
				// database.
				throw(ex);
			}catch(Exception e){
				try{
		    		if(db.isInTransaction()){
		    			db.rollback();
		    		}
				}catch(Exception e2){
				}
				Log.i("Datebase.exportData",e.getMessage());
				e.printStackTrace();
				throw(e);
			}
		}
		finally {
			this.close();
		}
	}

	/**
	 * Writes the backup format importData reads: four Settings lines (AppID, DeviceID, QueryType,
	 * AltID) copied as stored, so still encrypted, then one "Record=title|created|note" line per
	 * note with the body left as ciphertext. importData decrypts the DeviceID line with its own
	 * password to recover the key for the records.
	 */
	public void exportData(String buFile) throws Exception{
		ISqlJetCursor cursor = null;
		BufferedWriter bw = null;
		String defbuf = "";
    	try{
    		if(buFile.trim().length() <= 0){
    			buFile = getDbPath() + BACKUP_NAME;
    		}
	    	db = getWritableDatabase();
			db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
    		ISqlJetTable tb = db.getTable("Settings");
      		cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
      		if(cursor.eof()){
      			cursor.close();
      			db.commit();
      			return;
      		}
   		    String appId = EmptyIfNull(cursor.getString("AppID")).trim();
   		    String deviceId = EmptyIfNull(cursor.getString("DeviceID")).trim();
   		    String queryType = EmptyIfNull(cursor.getString("QueryType")).trim();
   		    String altId = EmptyIfNull(cursor.getString("AltID")).trim();
			cursor.close();
   		    
      		bw = new BufferedWriter(new FileWriter(new File(buFile), false));
   		        
   		    bw.write("AppID=" + appId);
   		    bw.newLine();
   		    bw.write("DeviceID=" + deviceId);
   		    bw.newLine();
   		    bw.write("QueryType=" + queryType);
   		    bw.newLine();
   		    bw.write("AltID=" + altId);
   		    bw.newLine();
   		    bw.flush();
   		    db.commit();
   		        
   		    db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
      		cursor = db.getTable("Notes").open();
			while(!cursor.eof()){
				defbuf = "Record=";
			// Line breaks in title and date become spaces so each record stays on one line, and
			// "|" becomes "{[bar]}" so it cannot be read as a separator; title "A|B" is written as
			// "A{[bar]}B".
			String value = EmptyIfNull(cursor.getString("Title")).trim().replace('\r',' ').replace('\n',' ');
			defbuf += value.replaceAll("\\|", "{[bar]}") + "|";
			value = EmptyIfNull(cursor.getString("Created")).trim().replace('\r',' ').replace('\n',' ');
			defbuf += value.replaceAll("\\|", "{[bar]}") + "|";
			// The body is written as stored ciphertext; only the bar escape is applied.
			value = EmptyIfNull(cursor.getString("Note")).trim();
			defbuf += value.replaceAll("\\|", "{[bar]}");
			
			bw.write(defbuf);
   		    bw.newLine();
   		    bw.flush();
   		    
				try{
		            if(!cursor.next()) break;
	            } catch(Exception ex2) {
	            	ex2.printStackTrace();
	            	break;
	            }
		    }
		    
			if(cursor != null){
				cursor.close();
			}
   		    bw.close();

   		    db.commit();
		} catch (Exception ex) {
			try{
				if(cursor != null) cursor.close();
				if(bw != null) bw.close();
				db.rollback();
				throw(ex);
			}catch(Exception e){
				try{
		    		if(db.isInTransaction()){
		    			db.rollback();
		    		}
				}catch(Exception e2){
				}
				Log.i("Datebase.exportData",e.getMessage());
				e.printStackTrace();
				throw(e);
			}
		}
		finally {
			this.close();
		}
	}
	
	/**
	 * Restores a backup written by exportData, replacing every note and the Settings columns. The
	 * deletion commits in its own transaction and each later line commits separately, so a failure
	 * during the second read keeps the lines already applied.
	 */
	public void importData(String buFile) throws Exception{
		db = getWritableDatabase();
		encryptDecrypt.setDbVersion(DATABASE_VERSION);
		String deviceKey="";
		String name = "";
		String value = "";
		ISqlJetCursor cursor = null;
		BufferedReader br = null;
		try {
			if(buFile.trim().length() <= 0){
				buFile = getDbPath() + BACKUP_NAME;
			}
			// The whole file is read and checked before any note is deleted, so a missing file, one
			// that is no backup, or one whose device id or notes do not decrypt keeps the notes.
			try (BufferedReader check = new BufferedReader(new InputStreamReader(new FileInputStream(buFile)))) {
				String line = check.readLine();
				if(line == null || !line.toLowerCase().startsWith("appid=")){
					throw new Exception("Not a valid Safe Notes backup file.");
				}
				while((line = check.readLine()) != null){
					if(getLineName(line).trim().toLowerCase().equals("deviceid")){
						// DeviceID comes before any Record line in exportData's layout, so the key
						// is known when the records are test-decrypted.
						deviceKey = encryptDecrypt.decrypt(password, getLineValue(line));
					}
					else if(getLineName(line).trim().toLowerCase().equals("record")){
						getLineRecord(getLineValue(line), deviceKey);
					}
				}
			}
			db.beginTransaction(SqlJetTransactionMode.WRITE);
			ISqlJetTable tb = db.getTable("Notes");
			cursor = tb.open();
	        // Every note is removed in one transaction before the file is read a second time.
	        while(!cursor.eof() && cursor.getRowCount() > 0)
	        {
	            cursor.delete();
	        }
	        cursor.close();
	        db.commit();

	    	FileInputStream fstream = new FileInputStream(buFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			int ln = 0;
	    	
			while ((strLine = br.readLine()) != null) {
				if(ln == 0 && !strLine.toLowerCase().startsWith("appid=")){
					throw new Exception("Not a valid Safe Notes backup file.");
				}

				name = getLineName(strLine);
				value = getLineValue(strLine);
		  
				// Each Settings line overwrites one column of the row in a transaction of its own,
				// storing the backup's value as written apart from the bar escape.
				if(name.trim().toLowerCase().equals("appid")){
					value = value.replaceAll("\\{\\[bar\\]\\}", "|");
					db.beginTransaction(SqlJetTransactionMode.WRITE);
					tb = db.getTable("Settings");
			         cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
				     do{
				         cursor.update( cursor.getInteger("_id")
				        		 ,value
				        		 ,cursor.getValue("DeviceID") 
				        		 ,cursor.getValue("QueryType")
				        		 ,cursor.getValue("AltID")
			        		 );      
				     }while(cursor.next());
				     cursor.close();
			        
			        db.commit();
				}
				else if(name.trim().toLowerCase().equals("deviceid")){
		        	// The backup's device key is recovered before its ciphertext is stored, and
		        	// the Record lines after it are decrypted and re-encrypted with that key, so
		        	// restored notes and restored DeviceID stay keyed alike.
		        	deviceKey = encryptDecrypt.decrypt(password, value);
					value = value.replaceAll("\\{\\[bar\\]\\}", "|");
					db.beginTransaction(SqlJetTransactionMode.WRITE);
					tb = db.getTable("Settings");
			         cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
				     do{
				         cursor.update( cursor.getInteger("_id")
				        		 ,cursor.getValue("AppID") 
				        		 ,value
				        		 ,cursor.getValue("QueryType")
				        		 ,cursor.getValue("AltID")
			        		 );      
				     }while(cursor.next());
				     cursor.close();
			        
			        db.commit();
				}
				else if(name.trim().toLowerCase().equals("querytype")){
					value = value.replaceAll("\\{\\[bar\\]\\}", "|");
					db.beginTransaction(SqlJetTransactionMode.WRITE);
					tb = db.getTable("Settings");
			         cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
				     do{
				         cursor.update( cursor.getInteger("_id")
				        		 ,cursor.getValue("AppID") 
				        		 ,cursor.getValue("DeviceID")
				        		 ,value
				        		 ,cursor.getValue("AltID")
			        		 );      
				     }while(cursor.next());
				     cursor.close();
			        
			        db.commit();
				}
				else if(name.trim().toLowerCase().equals("altid")){
					value = value.replaceAll("\\{\\[bar\\]\\}", "|");
					db.beginTransaction(SqlJetTransactionMode.WRITE);
					tb = db.getTable("Settings");
			         cursor = tb.lookup(tb.getPrimaryKeyIndexName(),1);
				     do{
				         cursor.update( cursor.getInteger("_id")
				        		 ,cursor.getValue("AppID") 
				        		 ,cursor.getValue("DeviceID")
				        		 ,cursor.getValue("QueryType")
				        		 ,value
			        		 );      
				     }while(cursor.next());
				     cursor.close();
			        
			        db.commit();
				}
				else if(name.trim().toLowerCase().equals("record")){
		  
				// The body is decrypted by getLineRecord and encrypted again under the same key;
				// title and Created are kept as in the backup, and each insert commits on its own.
				NoteRecord rec = getLineRecord(value, deviceKey);
				Object[] vals = new Object[3];
				
				vals[0] = rec.GetTitle();
				vals[1] = rec.GetCreated();
				vals[2] = encryptDecrypt.encrypt(deviceKey, rec.GetNote());
				db.beginTransaction(SqlJetTransactionMode.WRITE);
				tb = db.getTable("Notes");
				tb.insert(null, vals[0], vals[1], vals[2]);
				db.commit();
				}
	    		
				ln++;
	    		
			}		
			in.close();
			br.close();
			
		} catch (Exception ex) {
			try{
				if(br != null) br.close();
				if(cursor != null) cursor.close();
				db.rollback();
				ex.printStackTrace();
				Log.i("Datebase.importData",ex.getMessage());
			}catch(Exception e2){
			}
			throw(ex);
		}
		finally {
			this.close();
		}
	}
	
	/**
	 * Text before the first "=", so "Record=a|b|c" gives "Record"; a line without "=" comes back
	 * whole.
	 */
	public String getLineName(String line){
		String retval = line;
		int loc = retval.indexOf("=");
		if(loc >= 0){
			retval = retval.substring(0, loc);
		}
		return retval;
	}

	/**
	 * Text after the first "=", so values may contain "=" themselves: "AltID=x=y" gives "x=y". A
	 * line without "=" comes back whole.
	 */
	public String getLineValue(String line){
		String retval = line;
		int loc = retval.indexOf("=");
		if(loc >= 0){
			retval = retval.substring(loc + 1);
		}
		return retval;
	}

	/**
	 * Turns a Record value into a new NoteRecord with a decrypted body; splitting happens before
	 * unescaping, so "{[bar]}" inside a field never splits it.
	 */
	public NoteRecord getLineRecord(String line, String deviceKey) throws Exception{
		NoteRecord retval = new NoteRecord();
		// String.split drops trailing empty pieces, so "Title|Date|" yields two parts and the note
		// lookup below lands in the catch. A value with no "|" has one part and lineArr[1] throws,
		// failing the import.
		String [] lineArr = line.split("\\|");
		String value = "";
		
		retval.SetIsNew(true);
		value = lineArr[0].replaceAll("\\{\\[bar\\]\\}", "|"); 
		retval.SetTitle(value);
		value = lineArr[1].replaceAll("\\{\\[bar\\]\\}", "|"); 
		retval.SetCreated(value);
		try{
			value = lineArr[2].replaceAll("\\{\\[bar\\]\\}", "|"); 
			value = encryptDecrypt.decrypt(deviceKey, EmptyIfNull(value));
			retval.SetNote(value);
		} catch (ArrayIndexOutOfBoundsException e) {
			// a record with an empty note has no third part; a note that does not decrypt fails the import
			retval.SetNote("");
		}
		return retval;
	}
	
     /**
      * Writes the title on the first line and the body after it as plain text, replacing any
      * existing file.
      */
     public void ExportNote( File exportFile, NoteRecord note ) throws Exception {
		FileWriter fw = new FileWriter(exportFile);
		BufferedWriter out = new BufferedWriter(fw);
		String defbuf = note.GetTitle() + "\n" + note.GetNote();
		out.write(defbuf);
		out.flush();
		out.close();
    }

     /**
      * Builds a record from a plain text file: the first line becomes the title, cut to 255
      * characters, and the whole file, first line included, becomes the body. For a file
      * "Shop\nmilk" the title is "Shop" and the body "Shop\nmilk". Created is set to now in the
      * same toLocaleString form SaveRecord uses.
      */
     public NoteRecord ImportNote( File importFile ) throws Exception {
			NoteRecord newRecord = new NoteRecord();
			newRecord.SetCreated(new Date().toLocaleString());
	     
	    	FileInputStream fstream = new FileInputStream(importFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	
			String strLine;
	    	String note = "";
	    	int line = 0;
			while ((strLine = br.readLine()) != null) {
				if(line == 0){
					String title = strLine;
					if(title.length() > 255){
						title = title.substring(0, 255);
					}
					newRecord.SetTitle(title);
					line++;
				}
				// Every line, the title line too, gets "\n" appended, and the check below drops
				// only the last one. An empty file leaves the title unset and the body "".
				note += strLine + "\n";
			}
			if(note.endsWith("\n")){
				note = note.substring(0, note.length() - 1);
			}
			newRecord.SetNote(note);
			in.close();
			br.close();
			return newRecord;
	}
}
