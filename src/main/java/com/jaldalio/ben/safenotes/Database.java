/*
 * Keeps notes and one settings row in an SQLite file on external storage, which the constructor
 * opens or creates at once. Settings row 1 holds a random key in DeviceID, encrypted with the
 * password; AppID, QueryType and AltID are encrypted with that key, and so is each note's text.
 * GetKey recovers the key, and most reads and writes ask for it again rather than holding it. Most
 * encryptor calls first copy DATABASE_VERSION into the encryptor, so UpdateSecurity can switch
 * that field between 1 and 2 to read data in one form and write it in the other. exportData and
 * importData move settings and notes through a line-based text file, and BackupDatebase keeps
 * rotating copies of the database file. Many methods return "" on success and text starting with
 * "Error:" on failure, which callers such as UpdateSecurity check.
 */
package com.jaldalio.ben.safenotes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Database {
    /**
     * Shared connection that most methods reassign from getWritableDatabase; close sets it to
     * null, so GetDatabaseVersion needs an open database.
     */
    SQLiteDatabase db;
    public static final String DATABASE_NAME = "safenotes.db";
	/**
	 * Target version stamped on the file and passed to the encryptor before most encrypt and
	 * decrypt calls; changing it changes which format later reads and writes use.
	 */
	private int DATABASE_VERSION = 2;
	EncryptDecrypt enc = new EncryptDecrypt();
	/**
	 * Version found on disk before open raised it; it stays 2 when no upgrade ran.
	 */
	private int oldDbVersion = 2;
	String password;
	String key;
	public static final String BACKUP_BACKUP_NAME = "safenotes.backup2";
	public static final String BACKUP_NAME = "safenotes.backup";
	/**
	 * Id filter built by the last note-content search in GetListCursor; a caller can pass it back
	 * as checkChange to skip the rescan.
	 */
	public String filterExt = "";
	/**
	 * File name under getDbPath that BackupDatebase, exportData and importData all use.
	 */
	String dbBackup = BACKUP_NAME;
		
	/**
	 * open runs before any setDbVersion call can happen, so creation and the upgrade check always
	 * use version 2.
	 */
	public Database(String dbPassword) {
		this.password = dbPassword;
		
		open();
	}
	public void setDbVersion(int dbversion) {
		DATABASE_VERSION = dbversion;
	}
	public void setDbBackupName(String dbBuName) {
		dbBackup = dbBuName;
	}
	public int GetDatabaseVersion() {
		return db.getVersion();
	}
	public int GetOldDatabaseVersion() {
		return oldDbVersion;
	}
	@SuppressWarnings("unused")
	private void open() {
		// getDbPath ends with a slash and creates the folder, so the file can be opened or created
		// there.
		String dbPath = Database.getDbPath();
		
		File dbFile = new File(dbPath, DATABASE_NAME);
		
		if (dbFile.exists()) {
			Log.i("SQLiteHelper", "Opening database at " + dbFile);
			this.db = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE);
			// Polls up to 21 times at 100 ms, about 2.1 seconds, while the file is locked or
			// read-only, then goes on either way.
			int chk = 0;
			while (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads() || db.isReadOnly()) {
				if(chk > 20) {
					break;
				}
				else {
					try {
						java.lang.Thread.sleep(100);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				chk++;
			}	
			// Example: a file at version 1 with DATABASE_VERSION 2 sets oldDbVersion to 1 and
			// stamps 2; Upgrade only changes the stamp, and UpdateSecurity is what re-encrypts the
			// data.
			if (DATABASE_VERSION > db.getVersion()) {
			    oldDbVersion = db.getVersion();
				Upgrade(db, db.getVersion(), DATABASE_VERSION);               
			}
		} else {
			Log.i("Database.open", "Creating database at " + dbFile);
			this.db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
			Create(db);
		}
	}

	/**
	 * Errors while closing are only logged; db is nulled either way, so the next
	 * getWritableDatabase call runs open again.
	 */
	public void close() {
		try {
			if (this.isOpen()) {
				this.db.close();
			}
		} catch (Exception el) {
			Log.i("INFO", el.getMessage());
		}
		this.db = null;
	}

	public boolean isOpen() {
		return this.db != null && this.db.isOpen();			
	}

	/**
	 * Reopening goes through open, so a deleted file is created again with a fresh key.
	 */
	public SQLiteDatabase getWritableDatabase() {
		if(this.db == null || !this.db.isOpen()) {
			open();
		}
		
		return this.db;
	}

	/**
	 * Always returns a path ending in "/", so callers can append a file name by plain
	 * concatenation, as BackupDatebase does.
	 */
	public static String getDbPath() {
		String prefix = Environment.getExternalStorageDirectory().toString();
		
		if (null != prefix) {
			prefix = prefix + "/SafeNotes";
		}

		if (!prefix.endsWith("/")) {
			prefix += "/";
		}
		
		File f = new File(prefix);
		f.mkdirs();
		
		return prefix;
	}

	/**
	 * Same pattern as getDbPath, but under the app's private data directory.
	 */
	public static String getLocalDbPath() {
		String prefix = Environment.getDataDirectory().toString();
		
		if (null != prefix) {
			prefix = prefix + "/data/com.jaldalio.ben.safenotes/databases";
		}

		if (!prefix.endsWith("/")) {
			prefix += "/";
		}
		
		File f = new File(prefix);
		f.mkdirs();
		
		return prefix;
	}
	/**
	 * Removes only the main database file; backup files are left alone.
	 */
	public void DeleteDatabase() {
		String dbfile = Database.getDbPath();
		File db = new File(dbfile, DATABASE_NAME);
		if (db.exists()) {
			db.delete();
		}
	}
	
	/**
	 * Rotation example: after the first call the backup name holds copy 1; after the second, the
	 * second backup name holds copy 1 and the backup name holds copy 2. The old backup moves by
	 * copy then delete. Any exception is only logged.
	 */
	public void BackupDatebase() {
		try {
			String dbfile = Database.getDbPath();
			
			File db2 = new File(dbfile, Database.BACKUP_BACKUP_NAME);
			if (db2.exists()) {
				db2.delete();
			}
			File db = new File(dbfile, dbBackup);
			if (db.exists()) {
				Database.copyFile(dbfile + dbBackup, dbfile + Database.BACKUP_BACKUP_NAME);
				db.delete();
			}
			
			Database.copyFile(dbfile + DATABASE_NAME, dbfile + dbBackup);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.BackupDatebase", ex.getMessage());
		}
	}
	
	@SuppressWarnings("unused")
	private void Create(final SQLiteDatabase db) {
		this.db = db;
		
		db.beginTransaction();
		
		try {
			// Both tables and the first settings row are created in one transaction, so a failure
			// leaves neither table.
			db.execSQL("CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)");
			db.execSQL("CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)");
			
			// The key is a fresh random UUID; the code below stores it in DeviceID encrypted with
			// the password.
			String uuid = java.util.UUID.randomUUID().toString();
			String dumyPin = "";
			
			try {
				enc.setDbVersion(DATABASE_VERSION);
				// This runs before uuid is overwritten, so the marker "DUMY" is encrypted under
				// the plain key; GetPinNumber reads it back as "no pin set".
				dumyPin = enc.encrypt(uuid, "DUMY");
				uuid = enc.encrypt(password, uuid);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("Datebase.Create", e.getMessage());
			}

			Object[] values = new Object[] { 1, dumyPin, uuid };

			db.execSQL("Insert INTO [Settings]([_id], [AppID],[DeviceID]) VALUES(?,?,?)", values);

			// The version is stamped inside the transaction, so it is committed only together with
			// the tables.
			db.setVersion(DATABASE_VERSION);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.Create", ex.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	@SuppressWarnings("unused")
	private void Upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		db.setVersion(newVersion);
	}

	private String EmptyIfNull(String value) {
		return value == null ? "" : value;
	}
	
	/**
	 * The key comes from DeviceID decrypted with the password, and AppID is then decrypted with
	 * it. Returns "" when the row is missing, AppID is empty, or it decrypts to empty text or the
	 * marker in any letter case, and returns "Error:" text when either decryption fails.
	 */
	public String GetPinNumber() {
		Cursor cPin = null;
		db = this.getWritableDatabase();
		try {
			cPin = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			if (cPin.getCount() <= 0) {
				return "";
			} else {
				cPin.moveToFirst();
				String pinNumber = "";
				String uuid = "";
				uuid = EmptyIfNull(cPin.getString(cPin.getColumnIndex("DeviceID")));
				try {
					enc.setDbVersion(DATABASE_VERSION);
					uuid = enc.decrypt(password, uuid);
				} catch (Exception e) {
					e.printStackTrace();
					if (cPin != null && !cPin.isClosed()) {
						cPin.close();
					}
					return "Error: Could not retrieve Device ID";
				}
				pinNumber = EmptyIfNull(cPin.getString(cPin.getColumnIndex("AppID")));
				if (pinNumber.length() <= 0) {
					if (cPin != null && !cPin.isClosed()) {
						cPin.close();
					}
					return "";
				}
				else {
					try {
						enc.setDbVersion(DATABASE_VERSION);
						pinNumber = enc.decrypt(uuid, pinNumber);
					} catch (Exception e) {
						e.printStackTrace();
						if (cPin != null && !cPin.isClosed()) {
							cPin.close();
						}
						return "Error: Could not retrieve App ID";
					}
					if (pinNumber.length() <= 0 || pinNumber.equalsIgnoreCase("DUMY")) {
						if (cPin != null && !cPin.isClosed()) {
							cPin.close();
						}
						return "";
					}
					else {
						if (cPin != null && !cPin.isClosed()) {
							cPin.close();
						}
					}
				}

				return pinNumber;
			}
		} finally {
			if (cPin != null && !cPin.isClosed()) {
				cPin.close();
			}
		}
	}
	
	/**
	 * GetKey opens and closes its own cursor before the settings row is read again here. An empty
	 * QueryType returns "" without decrypting, which matches what SetQuestion stores for an empty
	 * question.
	 */
	public String GetQuestion() {
		Cursor cQuest = null;
		db = this.getWritableDatabase();
		try {
			String uuid = GetKey();

			cQuest = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			if (cQuest.getCount() <= 0) {
				return "";
			} else {
				cQuest.moveToFirst();
				String quest = EmptyIfNull(cQuest.getString(cQuest.getColumnIndex("QueryType")));
				try {
					if (quest.length() <= 0) {
						return "";
					}
					else {
						enc.setDbVersion(DATABASE_VERSION);
						quest = enc.decrypt(uuid, quest);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (cQuest != null && !cQuest.isClosed()) {
						cQuest.close();
					}
					return "Error: Could not retrieve Question";
				}
				
				return quest;
			}
		} finally {
			if (cQuest != null && !cQuest.isClosed()) {
				cQuest.close();
			}
		}
	}
	
	/**
	 * The key is read after the transaction begins. A failure, including a null question, returns
	 * error text and the transaction ends unsuccessful, so QueryType is unchanged.
	 */
	public String SetQuestion(String question) {
		db = this.getWritableDatabase();
		db.beginTransaction();
		String uuid = GetKey();
		try {
			String quest = "";

			if (question.length() > 0) {
				enc.setDbVersion(DATABASE_VERSION);
				quest = enc.encrypt(uuid, question);
			}
			else {
				quest = "";
			}
			
			Object[] values = new Object[] { quest };

			db.execSQL("UPDATE [Settings] SET [QueryType] = ? WHERE [_id] = 1", values);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.SetQuestion", ex.getMessage());
			return "Error: Could not store Question";
		} finally {
			db.endTransaction();
		}
		return "";
	}
	/**
	 * Same steps as GetQuestion, applied to the AltID column.
	 */
	public String GetAnswer() {
		Cursor cQuest = null;
		db = this.getWritableDatabase();
		try {
			String uuid = GetKey();

			cQuest = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			if (cQuest.getCount() <= 0) {
				return "";
			} else {
				cQuest.moveToFirst();
				String answer = EmptyIfNull(cQuest.getString(cQuest.getColumnIndex("AltID")));
				try {
					if (answer.length() <= 0) {
						return "";
					}
					else {
						enc.setDbVersion(DATABASE_VERSION);
						answer = enc.decrypt(uuid, answer);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (cQuest != null && !cQuest.isClosed()) {
						cQuest.close();
					}
					return "Error: Could not retrieve Answer";
				}
				
				return answer;
			}
		} finally {
			if (cQuest != null && !cQuest.isClosed()) {
				cQuest.close();
			}
		}
	}
	
	/**
	 * Same steps as SetQuestion, applied to AltID; returns "" on success.
	 */
	public String SetAnswer(String answer) {
		db = this.getWritableDatabase();
		db.beginTransaction();
		String uuid = GetKey();
		try {
			String ans = "";

			if (answer.length() > 0) {
				enc.setDbVersion(DATABASE_VERSION);
				ans = enc.encrypt(uuid, answer);
			}
			else {
				ans = "";
			}
			
			Object[] values = new Object[] { ans };

			db.execSQL("UPDATE [Settings] SET [AltID] = ? WHERE [_id] = 1", values);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.SetAnswer", ex.getMessage());
			return "Error: Could not store Question";
		} finally {
			db.endTransaction();
		}
		return "";
	}
	/**
	 * Returns "" when settings row 1 is missing and "Error: Could not retrieve Device ID" when
	 * decryption fails. Callers use whatever comes back directly as the key.
	 */
	private String GetKey() {
		Cursor cPin = null;
		db = this.getWritableDatabase();
		try {
			cPin = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			if (cPin.getCount() <= 0) {
				return "";
			} else {
				cPin.moveToFirst();

				String uuid = EmptyIfNull(cPin.getString(cPin.getColumnIndex("DeviceID")));
				try {
					enc.setDbVersion(DATABASE_VERSION);
					uuid = enc.decrypt(this.password, uuid);
				} catch (Exception e) {
					e.printStackTrace();
					if (cPin != null && !cPin.isClosed()) {
						cPin.close();
					}
					return "Error: Could not retrieve Device ID";
				}
				
				return uuid;
			}
		} finally {
			if (cPin != null && !cPin.isClosed()) {
				cPin.close();
			}
		}
	}
	/**
	 * The new pin is encrypted before the stored one is compared, all inside one transaction. If
	 * the pin cannot be encrypted, "" is written, and GetPinNumber then reports no pin.
	 */
	public String SetPinNumber(String oldPinNumber, String pinNumber) {
		String pin = "";
		
		db = this.getWritableDatabase();
		db.beginTransaction();
		Cursor cPin = null;

		try {
			cPin = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			if (cPin.getCount() <= 0) {
				if (cPin != null && !cPin.isClosed()) {
					cPin.close();
				}
				return "Error: Could not retrieve Device ID";
			}
			cPin.moveToFirst();
			String uuid = EmptyIfNull(cPin.getString(cPin.getColumnIndex("DeviceID")));
			try {
				enc.setDbVersion(DATABASE_VERSION);
				uuid = enc.decrypt(this.password, uuid);
			} catch (Exception e1) {
				e1.printStackTrace();
				if (cPin != null && !cPin.isClosed()) {
					cPin.close();
				}
				return "Error: Could not retrieve App ID";
			}
			
			try {
				enc.setDbVersion(DATABASE_VERSION);
				pin = enc.encrypt(uuid, pinNumber);
			} catch (Exception e2) {
				pin = "";
				e2.printStackTrace();
			}
			
			// GetPinNumber gives the decrypted current pin, "" when none is set, or "Error:" text.
			String oldPin = GetPinNumber();
			
			// The update goes ahead when the caller passes the marker, when the old pin matches
			// exactly (case-sensitive), or when no pin is set. Example: stored "1234" and old
			// "1234" updates; old "9999" returns the mismatch error, and the transaction is not
			// marked successful.
			if (oldPinNumber.equalsIgnoreCase("DUMY") || oldPinNumber.equals(oldPin) || oldPin.equalsIgnoreCase("DUMY") || oldPin.length() <= 0) {
				Object[] values = new Object[] { pin };

				db.execSQL("UPDATE [Settings] SET [AppID] = ? WHERE [_id]=1", values);
				db.setTransactionSuccessful();
				if (cPin != null && !cPin.isClosed()) {
					cPin.close();
				}
			}
			else {
				if (cPin != null && !cPin.isClosed()) {
					cPin.close();
				}
				return "Error: Old Pin Number does not match.";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.SetPinNumber", ex.getMessage());
			if (cPin != null && !cPin.isClosed()) {
				cPin.close();
			}
			return "Error: Could not store Pin";
		} finally {
			db.endTransaction();
		}
		
		return "";
	}

	/**
	 * Returns false only when execSQL throws; deleting an id that does not exist still returns
	 * true.
	 */
	public boolean DeleteNote(long _id) {
		boolean success = true;
		db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM [Notes] WHERE [_id] = ?", new Object[] {_id});
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.DeleteNote", ex.getMessage());
			success = false;
		} finally {
			db.endTransaction();
		}
		return success;
	}

	
	public Cursor GetListCursor(String fieldName, String fieldValue, String orderBy, String checkChange) {
		String filter = "";
		String[] filterArgs = null;
		
		db = this.getWritableDatabase();
		filterExt = "";
		String sortBy = "Title";
				
		// orderBy is used only if it mentions TITLE or CREATED in any case; anything else falls
		// back to "Title".
		if(orderBy != null && !orderBy.equals("") && (orderBy.toUpperCase().contains("TITLE") || orderBy.toUpperCase().contains("CREATED"))) {
			sortBy = orderBy;
		}
		else {
			sortBy = "Title";
		}

		// A missing or empty field name or value means no filter, so every note is listed.
		if (fieldName == null || fieldValue == null || fieldName.equals("") || fieldValue.equals("")) {
			filter = "";
		} 
		else {
			// if it isn't a note then do the date search
			if (fieldName.toLowerCase().indexOf("note") < 0) {
				if (fieldName.toLowerCase().contains("date")) {
					fieldName = "Created";
				}
				// the column name is quoted as an identifier and the value is bound as a parameter
				filter = " where \"" + fieldName.replace("\"", "\"\"") + "\" like ? ";
				filterArgs = new String[] { "%" + fieldValue + "%" };
			}
			else {
				// Note text is encrypted, so SQL cannot match it; every row is decrypted here and
				// matching ids are collected into an IN list. checkChange is reused only when
				// isIdFilter accepts it.
				if(checkChange.trim().length() <= 0 || !isIdFilter(checkChange)) {
					filter = "WHERE [_id] in (";
					Cursor c = db.rawQuery("select [_id], [Title], [Note] from [Notes] ORDER BY _id", null);
					c.moveToFirst();
					while (!c.isAfterLast()) {
						try {
						Long _id = c.getLong(c.getColumnIndex("_id"));
						String title = EmptyIfNull(c.getString(c.getColumnIndex("Title")));
						// GetKey runs once per row, reads the settings again and sets the
						// encryptor version. A row that fails to decrypt is skipped by the catch
						// below.
						String note = enc.decrypt(GetKey(), EmptyIfNull(c.getString(c.getColumnIndex("Note"))));
						
						// When the field name also contains "title", a hit on either the title or
						// the note counts. Example: value "milk" with title "Shopping" and note
						// "buy milk" adds that id.
						if(fieldName.toLowerCase().contains("title")) {
							if(title.toLowerCase().contains(fieldValue.toLowerCase())) {
								filter = filter + _id.toString() + ",";
							}
							else if(note.toLowerCase().contains(fieldValue.toLowerCase())) {
								filter = filter + _id.toString() + ",";
							}
						}
						else {
							if(note.toLowerCase().contains(fieldValue.toLowerCase())) {
								filter = filter + _id.toString() + ",";
							}
						}
						} catch(Exception e) {
							e.printStackTrace();
						}
						c.moveToNext();
					}
					if (c != null && !c.isClosed()) {
						c.close();
					}

					// Example: ids 3 and 7 match, giving "WHERE [_id] in (3,7)". With no matches,
					// the id -1 condition returns no rows.
					if(filter.endsWith(",")) {
						filter = filter.substring(0, filter.length() - 1);
						filter = filter + ")";
					}
					else {
						filter = " WHERE [_id] = -1";
					}
					filterExt = filter;
				}
				else {
					filter = checkChange;
					filterExt = filter;
				}
			}
		}
		
		String dbDirection = "ASC";
		// Example: "Created desc" gives DESC, and since it does not mention TITLE the query orders
		// by _id, which follows insertion order.
		if(sortBy.toLowerCase().contains(" desc")) {
			dbDirection = "DESC";
		}
		Cursor cursor = null;
		if(sortBy.toUpperCase().contains("TITLE")) {
			cursor = db.rawQuery("select _id, [Title], [Created] from [Notes] " + filter + " ORDER BY UPPER([Title]) " + dbDirection, filterArgs);
		}
		else {
			cursor = db.rawQuery("select _id, [Title], [Created] from [Notes] " + filter + " ORDER BY _id " + dbDirection, filterArgs);
		}
		// The caller owns the returned cursor and must close it.
		return cursor;
	}

	/**
	 * Accepts only the two forms built above, with optional whitespace around them: "WHERE [_id]
	 * in (1,2)" or " WHERE [_id] = -1". "WHERE [_id] in ()" is rejected.
	 */
	private static boolean isIdFilter(String filter) {
		return filter.matches("\\s*WHERE \\[_id\\] (in \\((\\d+,)*\\d+\\)|= -1)\\s*");
	}

	/**
	 * When no row matches, the record is returned with its default values. A failed decryption
	 * stores a fixed error text in the note, and UpdateSecurity checks for that text.
	 */
	public NoteRecord GetNote(long _id) {
		NoteRecord rec = new NoteRecord();
		Cursor cNot = null;
		
		db = this.getWritableDatabase();

		String[] values = {String.valueOf(_id)};
		try {
			cNot = db.rawQuery("SELECT * FROM [Notes] WHERE [_id] = ?", values);
			if (cNot.getCount() <= 0) {
				if (cNot != null && !cNot.isClosed()) {
					cNot.close();
				}
			} else {
				cNot.moveToFirst();

				rec.SetID(cNot.getInt(cNot.getColumnIndex("_id")));
				rec.SetCreated(EmptyIfNull(cNot.getString(cNot.getColumnIndex("Created"))));
				rec.SetTitle(EmptyIfNull(cNot.getString(cNot.getColumnIndex("Title"))));
				rec.SetIsNew(false);
				rec.SetIsDirty(false);
				
				try {
					enc.setDbVersion(DATABASE_VERSION);
					rec.SetNote(enc.decrypt(GetKey(), EmptyIfNull(cNot.getString(cNot.getColumnIndex("Note")))));
				} catch (Exception e) {
					rec.SetNote("*** Error getting note");
					e.printStackTrace();
				}
				
				if (cNot != null && !cNot.isClosed()) {
					cNot.close();
				}
			}
		} finally {
			if (cNot != null && !cNot.isClosed()) {
				cNot.close();
			}
		}
		
		return rec;
	}

	public void SaveRecord(NoteRecord rec) throws Exception {
		db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			// nothing to save: leave without marking the transaction successful
			if (!rec.GetIsNew() && !rec.GetIsDirty()) {
				return;
			}

			String sql = "";
			Object[] values;
			
			// A new record gets Created set to the current local time, copied back onto rec; an
			// update changes only Title and Note, so Created stays as it was.
			if(rec.GetIsNew()) {
				sql = "INSERT INTO [Notes]([Title],[Created],[Note]) VALUES(?,?,?)";
				values = new Object[3];
				values[0] = rec.GetTitle();
				values[1] = new Date().toLocaleString();
				rec.SetCreated(values[1].toString());
				enc.setDbVersion(DATABASE_VERSION);
				values[2] = enc.encrypt(GetKey(), rec.GetNote());
			}
			else {
				sql = "UPDATE [Notes] SET [Title] = ?, [Note] = ? WHERE [_id] = ?";
				values = new Object[3];
				values[0] = rec.GetTitle();
				enc.setDbVersion(DATABASE_VERSION);
				values[1] = enc.encrypt(GetKey(), rec.GetNote());
				values[2] = rec.GetID();
			}
			db.execSQL(sql, values);

			// last_insert_rowid is read on the same connection inside the transaction, so it
			// returns the id of the insert just made.
			if (rec.GetIsNew()) {
				Cursor cLast = null;
				cLast = db.rawQuery("SELECT last_insert_rowid()", null);
				if (cLast.getCount() > 0) {
					cLast.moveToFirst();
					rec.SetID(cLast.getInt(0));
				}
				if (cLast != null && !cLast.isClosed()) {
					cLast.close();
				}
			}

			// The flags are cleared only after the SQL succeeded. If an exception is thrown first,
			// rec stays new or dirty and the exception is rethrown to the caller.
			rec.SetIsDirty(false);
			rec.SetIsNew(false);

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.SaveRecord", ex.getMessage());
			throw ex;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Ids come back in ascending order. On an empty table moveToFirst leaves the cursor after the
	 * last row, so the list is empty.
	 */
	public ArrayList<Long> GetIdList() {
		ArrayList<Long> list = new ArrayList<Long>();
		Long _id;
		db = this.getWritableDatabase();
		Cursor c = db.rawQuery("select _id from [Notes] ORDER BY _id", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			_id = c.getLong(0);
			list.add(_id);
			c.moveToNext();
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return list;
	}
	/* Re-encrypts the settings and all notes from the version 1 format to version 2. */
	public void UpdateSecurity() throws Exception {
		db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			// With version 1 set, the reads below decrypt the pin, answer, question and key in
			// their version 1 form before anything is rewritten.
			setDbVersion(1);
			ArrayList<Long> ids = this.GetIdList();
			String pinNumber = this.GetPinNumber();
			String pinAnswer = this.GetAnswer();
			String pinQuest = this.GetQuestion();
			String uuid = this.GetKey();
			
			setDbVersion(2);
			enc.setDbVersion(2);
			// DeviceID must be in version 2 form before the setters below run, because each one
			// calls GetKey with version 2.
			db.execSQL("UPDATE [Settings] SET [DeviceID] = ? WHERE [_id] = 1", new Object[] { enc.encrypt(password, uuid) });
			
			// a setting that could not be read in the version 1 form keeps its stored text
			if (!pinAnswer.startsWith("Error:")) {
				SetAnswer(pinAnswer);
			}
			if (!pinQuest.startsWith("Error:")) {
				SetQuestion(pinQuest);
			}
			if (!pinNumber.startsWith("Error:")) {
				// Passing the marker satisfies SetPinNumber's old-pin check, whatever its
				// GetPinNumber call returns for the AppID value still in version 1 form.
				SetPinNumber("DUMY", pinNumber);
			}

			// Each note is read with version 1 and saved with version 2; setting it dirty makes
			// SaveRecord write it.
			for(int i = 0; i < ids.size(); i++) {
				setDbVersion(1);
				NoteRecord rec = GetNote(ids.get(i));
				rec.SetIsDirty(true);
				setDbVersion(2);
				// a note that could not be read in the version 1 form keeps its stored text
				if (!rec.GetNote().equals("*** Error getting note")) {
					SaveRecord(rec);
				}
			}
			setDbVersion(2);
			
			// The nested writes are committed together with this outer transaction.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception ex) {
			try {
				db.endTransaction();
				// After a rollback the file is stamped version 1 again, so GetDatabaseVersion
				// reports the unconverted form; any error here is ignored and the first exception
				// is rethrown.
				db.setVersion(1);
			} catch (Exception e) {}
			
			throw ex;
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1; an existing destination is overwritten. Both
	 * streams are closed even on failure, and a missing source throws to the caller.
	 */
	public static void copyFile(String srFile, String dtFile) throws Exception {
		File f1 = new File(srFile);
		File f2 = new File(dtFile);

		try (InputStream in = new FileInputStream(f1);
				OutputStream out = new FileOutputStream(f2)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void exportData() throws Exception {
		Cursor c = null;
		BufferedWriter buf = null;
		String rec = "";
		
		try {
			db = this.getWritableDatabase();
			c = db.rawQuery("SELECT * FROM [Settings] WHERE [_id] = 1", null);
			
			if (c.getCount() <= 0) {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} else {
				c.moveToFirst();
				String appID = EmptyIfNull(c.getString(c.getColumnIndex("AppID"))).trim();
				String deviceID = EmptyIfNull(c.getString(c.getColumnIndex("DeviceID"))).trim();
				String queryType = EmptyIfNull(c.getString(c.getColumnIndex("QueryType"))).trim();
				String altID = EmptyIfNull(c.getString(c.getColumnIndex("AltID"))).trim();
				
				if (c != null && !c.isClosed()) {
					c.close();
				}
				
				// The file is opened with append false, so each export replaces the previous one.
				String fileName = getDbPath() + dbBackup;
				File fbackup = new File(fileName);
				buf = new BufferedWriter(new FileWriter(fbackup, false));
				
				buf.write("AppID=" + appID);
				buf.newLine();
				buf.write("DeviceID=" + deviceID);
				buf.newLine();
				buf.write("QueryType=" + queryType);
				buf.newLine();
				buf.write("AltID=" + altID);
				buf.newLine();
				buf.flush();
				
				c = db.rawQuery("SELECT * FROM [Notes]", null);
				
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						rec = "Record=";
						
						// Carriage returns and line feeds in the title and date become spaces, so
						// each record stays on one line.
						String title = EmptyIfNull(c.getString(c.getColumnIndex("Title"))).trim()
						.replace('\r', ' ')
						.replace('\n', ' ');
						// A bar inside a field would clash with the field separator, so it becomes
						// the "{[bar]}" token; for example "a|b" is written as "a{[bar]}b".
						rec += title.replaceAll("\\|", "{[bar]}") + "|";
						String created = EmptyIfNull(c.getString(c.getColumnIndex("Created"))).trim()
						.replace('\r', ' ')
						.replace('\n', ' ');
						rec += created.replaceAll("\\|", "{[bar]}") + "|";
						String note = EmptyIfNull(c.getString(c.getColumnIndex("Note"))).trim();
						rec += note.replaceAll("\\|", "{[bar]}");
						
						buf.write(rec);
						buf.newLine();
						buf.flush();
						c.moveToNext();
					}
					if (c != null && !c.isClosed()) {
						c.close();
					}
					buf.close();
				} else {
					if (c != null && !c.isClosed()) {
						c.close();
					}
					buf.close();
				}
			}
		} catch (Exception e) {
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				if (buf != null) {
					buf.close();
				}
			} catch (IOException e1) {
				Log.i("Datebase.exportData", e1.getMessage());
				e1.printStackTrace();
			}
			throw e;
		}
	}			

	@SuppressWarnings("unused")
	public void importData() throws Exception {
        // All notes are deleted and the file is read back in one transaction, so a failure rolls
        // back the delete as well.
        db = this.getWritableDatabase();
        // The version set here is the one used for every decryption in getLineRecord and every
        // encryption below.
        enc.setDbVersion(DATABASE_VERSION);
        BufferedReader br = null;
        db.beginTransaction();
        try {
        	db.execSQL("DELETE FROM [Notes]");
        	
        	// Open the backup file
        	FileInputStream fstream = new FileInputStream(Database.getDbPath()
        			+ dbBackup);
        	// Convert our input stream to a DataInputStream
        	DataInputStream in = new DataInputStream(fstream);
        	String strLine;
        			   
        	br = new BufferedReader(new InputStreamReader(in));
        	// The DeviceID line must come before any Record line, since sKey stays "" until then;
        	// exportData writes it second.
        	String sKey = "";
        	// Continue to read lines while there are still some left to read
        	while ((strLine = br.readLine()) != null) {
        		String name = getLineName(strLine);
        		String value = getLineValue(strLine);
        		
        		if(name.trim().toLowerCase().equals("appid")) {
        			Object[] values = new Object[] { value.replaceAll("\\{\\[bar\\]\\}", "|") };
    				db.execSQL("UPDATE [Settings] SET [AppID] = ? WHERE [_id]=1", values);
        		}
        		else if(name.trim().toLowerCase().equals("deviceid")) {
        			// If the current password cannot decrypt the stored key, the exception ends
        			// the import and everything is rolled back.
        			sKey = enc.decrypt(password, value);
        			Object[] values = new Object[] { value.replaceAll("\\{\\[bar\\]\\}", "|") };
    				db.execSQL("UPDATE [Settings] SET [DeviceID] = ? WHERE [_id]=1", values);
        		}
        		else if(name.trim().toLowerCase().equals("querytype")) {
        			Object[] values = new Object[] { value.replaceAll("\\{\\[bar\\]\\}", "|") };
    				db.execSQL("UPDATE [Settings] SET [QueryType] = ? WHERE [_id]=1", values);
        		}
        		else if(name.trim().toLowerCase().equals("altid")) {
        			Object[] values = new Object[] { value.replaceAll("\\{\\[bar\\]\\}", "|") };
    				db.execSQL("UPDATE [Settings] SET [AltID] = ? WHERE [_id]=1", values);
        		}
        		else if(name.trim().toLowerCase().equals("record")) {

                	// Notes are inserted as new rows, so ids are reassigned, while the Created
                	// text from the file is kept.
                	NoteRecord rec = getLineRecord(value, sKey);
    				
    				String sql = "INSERT INTO [Notes]([Title],[Created],[Note]) VALUES(?,?,?)";
        			Object[] values = new Object[] { rec.GetTitle(), 
        					rec.GetCreated(),
        					enc.encrypt(sKey, rec.GetNote()) };
					db.execSQL(sql, values);
        		}
        	}
        	// Close the input stream
        	in.close();
        	br.close();
        	db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("Datebase.importData", ex.getMessage());
			if (br != null) {
				br.close();
			}
			throw ex;
		} finally {
			db.endTransaction();
		}
	}
    
    /**
     * Returns the text before the first "=", or the whole line when there is none; "Record=a=b"
     * gives "Record".
     */
    public String getLineName(String line) {
    	String ret = line;
    	
    	int loc = line.indexOf("=");
   	
    	if(loc >= 0) {
    		ret = ret.substring(0, loc);
    	}
    	
    	return ret;
    }
    
    /**
     * Splits at the first "=", so a value that contains "=" stays whole; "Record=a=b" gives "a=b".
     */
    public String getLineValue(String line) {
    	String ret = line;
    	
    	int loc = line.indexOf("=");
    	if (loc >= 0) {
    		ret = ret.substring(loc+1);
    	}
    	
    	return ret;
    }
    
    /**
     * Example: "Title|Date|X" splits into three parts. Java's split drops trailing empty strings,
     * so "Title|Date|" yields only two parts.
     */
    public NoteRecord getLineRecord(String line, String sKey) throws Exception {
    	NoteRecord rec = new NoteRecord();
    	String [] parts = line.split("\\|");
		
		rec.SetIsNew(true);
		rec.SetTitle(parts[0].replaceAll("\\{\\[bar\\]\\}", "|"));
		rec.SetCreated(parts[1].replaceAll("\\{\\[bar\\]\\}", "|"));
		try {
			// No version is set here; the note is decrypted with whatever version importData last
			// gave the encryptor.
			rec.SetNote(enc.decrypt(sKey, EmptyIfNull(parts[2].replaceAll("\\{\\[bar\\]\\}", "|"))));
		} catch (ArrayIndexOutOfBoundsException e1) {
			// a record with an empty note has no third part; a note that does not decrypt fails the import
			rec.SetNote("");
		}
		
		return rec;
    }
}
