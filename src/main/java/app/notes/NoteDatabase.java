/*
 * Stores encrypted notes and one row of encrypted settings in an SQLite file through SqlJet, and
 * moves them to and from a line-based text backup or a copied database file. Every public read or
 * write gets a connection from getOpenDb, runs its own transaction and usually closes the
 * connection again with closeDb, so the shared db field is reopened on demand and may be null
 * between calls. Settings row 1 holds AppID, DeviceID, QueryType and AltID, and the decrypted
 * DeviceID, read through readDeviceId, is the key for note titles and bodies. Opening the file
 * creates the schema when it is absent and raises its user version when it is older. Note lists
 * are found by decrypting each row, then sorted by title or by parsed creation date.
 */
package app.notes;

import android.os.Environment;

import com.jaldalio.ben.safenotes.AppClass;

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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class NoteDatabase {
    /**
     * Key the cipher uses to decrypt the stored DeviceID column and a backup's DeviceID line; the
     * decrypted result then serves as the key for note titles and bodies.
     */
    String key;
    /**
     * Current connection. closeDb sets it to null and getOpenDb reopens it, so methods assign it
     * again from getOpenDb instead of keeping a reference across calls that may close it.
     */
    SqlJetDb db;
    private int userVersion = 4;
    /**
     * Target user version, written to the file by createSchema and upgradeSchema. It is also
     * passed to cipher.setKeyMode before many encrypt and decrypt calls.
     */
    private int schemaVersion = 4;
    /**
     * Static monitor held only by the constructor, so its open-and-close runs for one instance at
     * a time. The other methods lock on the instance itself, which is a different monitor.
     */
    static final Object[] LOCK = {};
    /**
     * One cipher shared by every method of the instance. Its key mode is state that outlives a
     * call, which is why calls set it with setKeyMode before encrypting or decrypting.
     */
    AesCipher cipher = new AesCipher();
    /**
     * Comma-separated ids of the notes found by the last note-body search, for example "3, 7".
     * Passing it back to searchNotes as ids makes that call select just those notes.
     */
    public String lastNoteIds = "";
    /**
     * Opening and at once closing the file makes sure it exists with the current schema before any
     * other call. A SqlJetException here is printed and not thrown, so construction does not fail
     * on it.
     */
    public NoteDatabase(String key) {
        this.key = key;

        //set up db
        try {
            synchronized(LOCK) {
                openDatabase();
                closeDb();
            }
        }
        catch (SqlJetException error) {
            error.printStackTrace();
        }
    }
    //Check whether the database connection is open
    public synchronized boolean isOpen() {
        return (db != null) && db.isOpen();
    }

    //Get the directory that holds the database
    public static String getDatabaseDirectory() {
        // Picks the folder of an existing database file. It looks first in the app's files
        // directory, then in the folder getExternalDirectory names. When neither holds the file,
        // the files directory is returned, so a new database is created there. For a file found at
        // F plus the file name, the text after the last separator is cut, leaving F, and then a
        // trailing "/" is added.
        File file = new File(getFilesDirectory(), "safenotesv3.db");
        String dir = "";
        if (file.exists()) {
            dir = file.getAbsolutePath();
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
        }
        else {
            file = new File(getExternalDirectory(), "safenotesv3.db");
            if (file.exists()) {
                dir = file.getAbsolutePath();
                dir = dir.substring(0, dir.lastIndexOf(File.separator));
            }
        }
        if (dir.trim().length() <= 0) {
            dir = getFilesDirectory();
        }

        //make sure the directory ends with /
        if (!dir.endsWith("/")) dir = dir + "/";

        return dir;
    }
    public static String getFilesDirectory() {
        // App-private files directory with a trailing "/", so callers can append a file name
        // directly.
        String dir = AppClass.appContext().getFilesDir().toString();

        //make sure the directory ends with /
        if (!dir.endsWith("/")) dir = dir + "/";

        return dir;
    }
    public static String getExternalDirectory() {
        // Subfolder of external storage that getDatabaseDirectory checks second. The result ends
        // with "/" like the other directory helpers.
        String dir = Environment.getExternalStorageDirectory().toString();
        if (dir != null) dir = dir + "/SafeNotes";

        //make sure the directory ends with /
        if (!dir.endsWith("/")) dir = dir + "/";

        return dir;
    }

    //Read the device ID from a database file
    public static synchronized String readDeviceIdFromFile(AppClass app, File file) throws SqlJetException {
        // Opens the given file read-only as a separate connection, leaving this.db untouched, and
        // reads DeviceID from the first Settings row in key order, decrypted with the app's secret
        // key. It returns "" when Settings has no row and "ERROR" when anything fails, such as a
        // file that is not a database, a missing Settings table or a value that does not decrypt.
        // importBackup relies on "ERROR" to choose the text-restore path. Being static
        // synchronized, it locks on the class, not on an instance.
        SqlJetDb tdb = null;
        ISqlJetCursor cursor = null;
        String deviceID;
        try
        {
            tdb = SqlJetDb.open(file, false);
            tdb.beginTransaction(SqlJetTransactionMode.READ_ONLY);
            ISqlJetTable table = tdb.getTable("Settings");
            cursor = table.order(table.getPrimaryKeyIndexName());
            // End of cursor or zero rows both mean there is no settings row. The transaction is
            // committed and the file closed before returning.
            if ((cursor.eof()) || (cursor.getRowCount() <= 0))
            {
                cursor.close();
                tdb.commit();
                tdb.close();
                return "";
            }
            String _deviceID = cursor.getString("DeviceID");
            if (_deviceID == null) _deviceID = "";
            AesCipher tCipher = new AesCipher();
            deviceID = tCipher.decryptString(app.getSecretKey(), _deviceID);
        }
        catch (Exception error) {
            // Cleanup errors are swallowed, so the caller sees only the "ERROR" result.
            try {
                if (cursor != null) cursor.close();
                tdb.commit();
                tdb.close();
            }
            catch (Exception error2) {
            }
            return "ERROR"; //there was an error
        }
        try {
            cursor.close();
            tdb.commit();
        }
        catch (Exception error) {
            if (tdb.isInTransaction()) tdb.commit();
        }
        tdb.close();
        return deviceID;
    }

    //Create database schema
    private synchronized void createSchema(SqlJetDb db) throws SqlJetException {
        // Called only from openDatabase for a file that did not exist. It builds the Notes table
        // with an autoincrement id and indexes on Title, Created and Note, plus the Settings
        // table, then inserts row 1 and sets the user version, all in one write transaction.
        // setDeviceId runs only after that commit because it opens its own transaction on the same
        // connection.
        this.db = db;
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            //create Note table
            db.createTable("CREATE TABLE [Notes] ([_id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, [Title] TEXT  NOT NULL, [Created] TEXT  NULL, [Note] TEXT  NULL)");
            db.createIndex("CREATE INDEX Notes_Title_Index ON Notes(Title)");
            db.createIndex("CREATE INDEX Notes_Created_Index ON Notes(Created)");
            db.createIndex("CREATE INDEX Notes_Note_Index ON Notes(Note)");

            //create Settings table
            db.createTable("CREATE TABLE [Settings] ([_id] INTEGER  NOT NULL PRIMARY KEY, [AppID] TEXT  NULL, [DeviceID] TEXT  NULL, [QueryType] TEXT  NULL, [AltID] TEXT  NULL)");

            //encrypt devID and set
            String devID = UUID.randomUUID().toString();
            String dummyPin = "";
            try {
                cipher.setKeyMode(schemaVersion);
                dummyPin = cipher.encryptString(devID, "DUMY");
                cipher.encryptString(this.key, devID);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            ISqlJetTable table = db.getTable("Settings");
            // Row id 1 is the row that the setters and the PIN, question and answer getters look
            // up by key. AppID receives the value from the encryption above, or "" if it failed,
            // and the other three columns start null.
            table.insert(1, dummyPin, null, null, null);

            //set up version
            db.getOptions().setUserVersion(schemaVersion);

            db.commit();
            setDeviceId("DUMY|DUMY|DUMY"); //initialize with dummy data
        }
        catch (Exception error) {
            // A failure before the commit rolls back the tables and the row. The error is only
            // printed, so openDatabase carries on.
            db.rollback();
            error.printStackTrace();
        }
    }

    //Read the device ID
    private synchronized String readDeviceId() throws SqlJetException {
        // Reads DeviceID from the first Settings row in key order and decrypts it with key. On
        // success it also closes the connection, which is why its callers call getOpenDb after it
        // instead of before. A decrypt failure returns an "Error:" text instead of throwing, and
        // an empty table returns "".
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        ISqlJetTable table = db.getTable("Settings");
        ISqlJetCursor cursor = table.order(table.getPrimaryKeyIndexName());
        if((!cursor.eof()) && (cursor.getRowCount() > 0))
        {
            String _deviceID = nullToEmpty(cursor.getString("DeviceID"));
            String deviceID = "";
            try {
                cipher.setKeyMode(schemaVersion);
                deviceID = cipher.decryptString(key, _deviceID);
            }
            catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                db.commit();
                return "Error: Could not retrieve Device ID";
            }
            try {
                cursor.close();
                db.commit();
            }
            catch (Exception error) {
                if (db.isInTransaction()) db.commit();
            }
            closeDb();
            return deviceID;
        }
        else {
            cursor.close();
            db.commit();
            return "";
        }
    }

    //Upgrade the stored schema version
    private synchronized void upgradeSchema(SqlJetDb db, int oldVersion, int newVersion) {
        // Writes the new user version first, in its own transaction. Once that commit has
        // succeeded, the nested getters below, which reopen the file through getOpenDb and
        // openDatabase after closing it, see the new version and do not start another upgrade.
        // Then it rebuilds the DeviceID value from the decrypted PIN, question and answer, the
        // value that verifyIntegrity compares against.
        try {
            db.beginTransaction(SqlJetTransactionMode.WRITE);
            db.getOptions().setUserVersion(newVersion);
            db.commit();
        }
        catch (SqlJetException error) {
            try {
                db.rollback();
            }
            catch (SqlJetException error2) {
                error2.printStackTrace();
            }
            error.printStackTrace();
        }
        try {
            //rebuild the combined settings value
            if (oldVersion < schemaVersion) {
                String pin = getPinNumber();
                String question = getQuestion();
                String answer = getAnswer();

                // Empty parts become "DUMY", so all three parts are non-empty. For example, an
                // empty PIN with question "Q" and no answer gives "DUMY|Q|DUMY".
                if (pin.length() <= 0) pin = "DUMY";
                if (question.length() <= 0) question = "DUMY";
                if (answer.length() <= 0) answer = "DUMY";
                String combined = pin + "|" + question + "|" + answer;
                setDeviceId(combined);
            }
        }
        catch (SqlJetException error) {
            error.printStackTrace();
        }
    }

    //helpers
    private String nullToEmpty(String str) {
        if (str == null) return "";
        return str;
    }
    /**
     * Converts a date string to the stored form yyyy-MM-dd HH:mm:ss in the US locale. It tries the
     * device's default date-time format first, then the stored form, then the stored form followed
     * by an am/pm marker, and the first that parses wins. Text that none of them parse, such as
     * "unknown", is returned unchanged rather than rejected, so Created can hold such text as it
     * was given.
     */
    public static String normalizeDate(String strDate) {
        DateFormat writeFormat = DateFormat.getDateTimeInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
        Date date = null;
        try {
            date = writeFormat.parse(strDate);
        }
        catch (Exception wdate) {

        }

        if (date == null) {
            try {
                date = dateFormat.parse(strDate);
            }
            catch (Exception wdate) {

            }
        }
        if (date == null) {
            try {
                date = dateFormat2.parse(strDate);
            }
            catch (Exception idate) {

            }
        }
        if (date == null) {
            return strDate;
        }
        return dateFormat.format(date);
    }
    /**
     * Uses the same three parse attempts as normalizeDate, but renders the result in the device's
     * default date-time format for display, and returns unparsed text unchanged. parseDate reads
     * this display form back through its first attempt, which uses the same default format.
     */
    public static String formatDisplayDate(String strDate) {
        DateFormat writeFormat = DateFormat.getDateTimeInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
        Date date = null;
        try {
            date = writeFormat.parse(strDate);
        } catch (Exception wdate) {

        }

        if (date == null) {
            try {
                date = dateFormat.parse(strDate);
            } catch (Exception wdate) {

            }
        }
        if (date == null) {
            try {
                date = dateFormat2.parse(strDate);
            } catch (Exception idate) {

            }
        }
        if (date == null) return strDate;

        return writeFormat.format(date);
    }
    /**
     * Key part of a backup line: the text before the first "=", or the whole line when there is
     * none. For "AppID=ab=" it gives "AppID", and callers trim and lowercase it before comparing.
     */
    public String keyOf(String line) {
        int pos = line.indexOf("=");
        if (pos < 0) {
            return line;
        }
        else {
            return line.substring(0, pos);
        }
    }
    /**
     * Splits a Record value into title, created date and note body on "|", then turns each
     * "{[bar]}" back into "|". A title that fails to decrypt is kept as read, and a body that fails
     * becomes empty.
     */
    public BackupRecord parseRecord(String line, String secKey) {
        BackupRecord record = new BackupRecord();
        // split takes a regex, so the pipe is escaped. A line with fewer than three fields makes
        // fields[1] or fields[2] throw, and that exception is how the restore pre-check rejects a
        // truncated Record line.
        String[] fields = line.split("\\|");
        // Marked new so that saveNote would treat it as an insert, not an update of an existing
        // id.
        record.setNew(true);
        String _title = fields[0];
        _title = _title.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
        String title = _title;
        try {
            title = cipher.decryptString(secKey, title);
        }
        catch (Exception e) {

        }
        record.setTitle(title);

        // The created date is only unescaped, never decrypted, because exportBackup writes the
        // Created column as plain text.
        record.setCreated(fields[1].replaceAll("\\{\\[bar\\]\\}", "|"));

        String note = fields[2];
        note = note.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
        try {
            note = cipher.decryptString(secKey, nullToEmpty(note));
        }
        catch (Exception e) {
            note = "";
        }
        record.setNote(note);
        return record;
    }
    //Return the text after the first "="
    public String getValueAfterEquals(String text) {
        // Drops everything up to and including the first "=" and keeps any later ones, so
        // "AppID=ab=" gives "ab=". A line with no "=" is returned whole.
        int pos = text.indexOf("=");
        //remove the key and the "="
        if (pos >= 0) text = text.substring(pos + "=".length());

        return text;
    }
    /**
     * Returns this.db, opening the file first when the field is null or the connection is closed.
     * Any transaction still open on it is rolled back, so the caller's beginTransaction starts a
     * fresh one. Callers assign the result back to db because helpers such as readDeviceId may
     * have closed and cleared it.
     */
    public synchronized SqlJetDb getOpenDb() {
        if ((db == null) || (!db.isOpen())) {
            try {
                openDatabase();
            }
            catch (SqlJetException error) {
                error.printStackTrace();
            }
        }
        if (db.isInTransaction()) {
            try {
                db.rollback();
            }
            catch (SqlJetException error) {
                error.printStackTrace();
            }
        }

        return db;
    }
    //Restore the database from a text backup file
    public void restoreBackup(String file) throws Exception {
        // Replaces all notes and the four settings with the contents of a text backup in the form
        // exportBackup writes: one Key=value line per setting, then one Record=title|created|note
        // line per note. An empty path means the default backup file in the database directory.
        // The whole method holds the instance lock, so no other read or write runs between the
        // steps.
        synchronized(this) {
            try {
                db = getOpenDb();
                //set the cipher key mode
                cipher.setKeyMode(schemaVersion);
                String newline;
                ISqlJetCursor cursor = null;
                BufferedReader br = null;
                String pin = "";
                String question = "";
                String answer = "";

                try {
                    if (file.trim().length() <= 0) file = getDatabaseDirectory() + "safenotesv3.backup";
                    // The whole file is checked before anything is deleted: the first line, then the
                    // DeviceID and Record lines read as the loop below reads them. So a file that
                    // is not a backup, or a backup cut short, leaves the notes as they were.
                    try (BufferedReader check = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                        String first = check.readLine();
                        if (first == null || !first.toLowerCase().startsWith("appid=")) {
                            throw new Exception("Not a valid Safe Notes backup file.");
                        }
                        while ((newline = check.readLine()) != null) {
                            // Decrypting DeviceID and parsing each Record with an empty key only
                            // tests that they can be read, and the results are dropped. Any
                            // exception they throw leaves this block before the notes are cleared.
                            if (keyOf(newline).trim().toLowerCase().equals("deviceid")) cipher.decryptString(key, getValueAfterEquals(newline));
                            if (keyOf(newline).trim().toLowerCase().equals("record")) parseRecord(getValueAfterEquals(newline), "");
                        }
                    }
                    //clear the notes table
                    db.beginTransaction(SqlJetTransactionMode.WRITE);
                    ISqlJetTable table = db.getTable("Notes");
                    cursor = table.open();
                    // cursor.delete() moves the cursor to the following row, so the loop empties
                    // the table without calling next.
                    while ((!cursor.eof()) && (cursor.getRowCount() > 0)) {
                        cursor.delete();
                    }
                    cursor.close();
                    cursor = null;
                    db.commit();

                    String deviceID = "";
                    int lineCounter = 0;
                    FileInputStream fstream = new FileInputStream(file);
                    DataInputStream in = new DataInputStream(fstream);
                    br = new BufferedReader(new InputStreamReader(in));
                    while ((newline = br.readLine()) != null) {
                        if ((lineCounter == 0) && !newline.toLowerCase().startsWith("appid=")) {
                            br.close();
                            throw new Exception("Not a valid Safe Notes backup file.");
                        }

                        // Keys are matched trimmed and case-insensitively, so "appid = x" and
                        // "AppID=x" both select the AppID branch. Lines with any other key are
                        // skipped but still counted.
                        String keyUsed = keyOf(newline);
                        //get value
                        String value = getValueAfterEquals(newline);

                        if (keyUsed.trim().toLowerCase().equals("appid")) {
                            // The setting is stored exactly as read, still encrypted, with only
                            // the pipe escape undone. The decrypted copy in pin is used only for
                            // the combined value at the end.
                            String stored = value.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
                            // A blank value leaves pin as it was, and a value that fails to
                            // decrypt sets it to "".
                            if (!stored.trim().equals("")) {
                                try {
                                    pin = cipher.decryptString("", stored);
                                }
                                catch (Exception e) {
                                    pin = "";
                                }
                            }
                            //store the value as read
                            db.beginTransaction(SqlJetTransactionMode.WRITE);
                            table = db.getTable("Settings");
                            // Looking up primary key 1 puts the cursor on the settings row. The
                            // update rewrites all four columns, copying the three that do not
                            // change from the row itself.
                            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                            do {
                                cursor.update(cursor.getInteger("_id"), stored, cursor.getValue("DeviceID"),
                                        cursor.getValue("QueryType"), cursor.getValue("AltID"));
                            } while (cursor.next());
                            cursor.close();
                            db.commit();
                        } else if (keyUsed.trim().toLowerCase().equals("deviceid")) {
                            // The DeviceID line is decrypted with key to get the note key. Record
                            // lines are read with whatever deviceID holds when they appear, ""
                            // before this line, and exportBackup writes DeviceID second, ahead of
                            // every Record line.
                            deviceID = cipher.decryptString(key, value);
                            String stored = value.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
                            //store the value as read
                            db.beginTransaction(SqlJetTransactionMode.WRITE);
                            table = db.getTable("Settings");
                            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                            do {
                                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), stored,
                                        cursor.getValue("QueryType"), cursor.getValue("AltID"));
                            } while (cursor.next());
                            cursor.close();
                            db.commit();
                        } else if (keyUsed.trim().toLowerCase().equals("querytype")) {
                            // Handled like AppID: stored in QueryType exactly as read, with a
                            // decrypted copy kept in question for the combined value.
                            String stored = value.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
                            if (!stored.trim().equals("")) {
                                try {
                                    question = cipher.decryptString("", stored);
                                }
                                catch (Exception e) {
                                    question = "";
                                }
                            }
                            //store the value as read
                            db.beginTransaction(SqlJetTransactionMode.WRITE);
                            table = db.getTable("Settings");
                            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                            do {
                                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"),
                                        stored, cursor.getValue("AltID"));
                            } while (cursor.next());
                            cursor.close();
                            db.commit();
                        } else if (keyUsed.trim().toLowerCase().equals("altid")) {
                            // Handled like AppID: stored in AltID exactly as read, with a
                            // decrypted copy kept in answer for the combined value.
                            String stored = value.replaceAll("\\{\\[bar\\]\\}", "|"); //add any pipes back - we escaped them earlier
                            if (!stored.trim().equals("")) {
                                try {
                                    answer = cipher.decryptString("", stored);
                                }
                                catch (Exception e) {
                                    answer = "";
                                }
                            }
                            //store the value as read
                            db.beginTransaction(SqlJetTransactionMode.WRITE);
                            table = db.getTable("Settings");
                            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                            do {
                                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"),
                                        cursor.getValue("QueryType"), stored);
                            }
                            while (cursor.next());
                            cursor.close();
                            db.commit();
                        } else if (keyUsed.trim().toLowerCase().equals("record")) {
                            // Title and body are decrypted with the backup's note key, then
                            // encrypted again with the same key and inserted under a new
                            // autoincrement id. The created date is put into the stored form when
                            // it parses.
                            BackupRecord record = parseRecord(value, deviceID);
                            Object[] values = new Object[3];
                            values[0] = cipher.encryptString(deviceID, record.getTitle());
                            values[1] = normalizeDate(record.getCreated());
                            values[2] = cipher.encryptString(deviceID, record.getNote());
                            //Write the note to the DB
                            db.beginTransaction(SqlJetTransactionMode.WRITE);
                            table = db.getTable("Notes");
                            table.insert(new Object[]{null, values[0], values[1], values[2]});
                            db.commit();
                        }
                        lineCounter++;
                    } //parse to next line.

                    //store the combined settings value
                    if (question.trim().length() <= 0) question = "DUMY";
                    if (answer.trim().length() <= 0) answer = "DUMY";
                    // An empty question or answer becomes "DUMY", as in verifyIntegrity, but an
                    // empty pin is kept as is. For example, pin "1234" with neither of the
                    // others gives "1234|DUMY|DUMY".
                    String combined = pin + "|" + question + "|" + answer;
                    // The combined value is encrypted with an empty key and overwrites the
                    // DeviceID that the DeviceID line stored earlier.
                    String encrypted = cipher.encryptString("", combined);

                    db.beginTransaction(SqlJetTransactionMode.WRITE);
                    table = db.getTable("Settings");
                    cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                    do {
                        cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), encrypted,
                                cursor.getValue("QueryType"), cursor.getValue("AltID"));
                    } while (cursor.next());
                    cursor.close();
                    db.commit();

                    br.close();
                    in.close();
                    fstream.close();
                } catch (Exception e) {
                    // Cleanup failures are ignored so that the original exception is the one
                    // rethrown, and the finally block then closes the connection.
                    try {
                        if (cursor != null) cursor.close();
                        if (br != null) br.close();
                        db.rollback();
                        e.printStackTrace();
                    }
                    catch (Exception e1) {
                    }
                    throw e;
                }
            }
            finally {
                closeDb();
            }
        }
    }
    //Import a database file or a text backup file
    public synchronized void importBackup(String src) throws Exception {
        // Uses readDeviceIdFromFile to decide whether src is a database file. Any result other
        // than "ERROR" means it opened as one, and it is copied over the database file in the
        // files directory. "ERROR" sends it to restoreBackup as a text backup. A database with no
        // settings row still counts as a database, since that read returns "".
        AppClass app = (AppClass)AppClass.appContext();
        File srcFile = new File(src);
        String devID = readDeviceIdFromFile(app, srcFile);
        if (!devID.equals("ERROR")) {
            //remove any old temp file
            File tempFile = new File(getFilesDirectory(), "safenotesv3.temp");
            // Any existing temp file is removed first, so the copy starts from nothing.
            if (tempFile.exists()) tempFile.delete();

            //check available space
            if (AppClass.directorySize(srcFile) > app.getAvailableBytes()) {
                throw new Exception("There is not enough available space. Please free up some space and try again.");
            }
            //copy the file
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(tempFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                // On a failed copy, both streams are closed and the partial temp file is deleted
                // before rethrowing, so the current database file is not replaced.
                if (in != null) in.close();
                if (out != null) out.close();
                if (tempFile.exists()) tempFile.delete(); //delete the temp file if it exists
                throw e;
            }
            if (tempFile.exists()) {
                File tempFile1 = new File(getFilesDirectory(), "safenotesv3.db");
                // The current file is deleted before renameTo, so the rename does not depend on
                // File.renameTo replacing an existing target, which differs between platforms.
                if (tempFile1.exists()) tempFile1.delete(); //delete the real file it exists

                //do rename
                tempFile.renameTo(new File(getFilesDirectory(), "safenotesv3.db"));
            }
            //delete original if it was a temp import
            if ((src.toUpperCase().startsWith(AppClass.appContext().getFilesDir().toString().toUpperCase())) && (src.toUpperCase().contains("UUID-"))) {
                File importFile = new File(src);
                if (importFile.exists()) importFile.delete(); //delete it
            }
        }
        else { //not a database file: restore from a text backup
            restoreBackup(src);
        }
    }
    public synchronized void deleteDatabase() {
        // Removes the database file from whichever directory getDatabaseDirectory picks. A later
        // openDatabase then creates a new file with the empty schema.
        String directory = getDatabaseDirectory();
        File db_file = new File(directory, "safenotesv3.db");
        if (db_file.exists()) db_file.delete();
    }
    public synchronized boolean deleteNote(long noteID) throws SqlJetException {
        // Deletes the row with the given id in one write transaction. A missing id is not an error
        // and still returns true. Any exception is rolled back, printed and reported as false.
        boolean success = true;
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try {
            ISqlJetTable table = db.getTable("Notes");
            ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{noteID});
            while((!cursor.eof()) && (cursor.getRowCount() > 0)) {
                cursor.delete();
            }
            cursor.close();
            db.commit();
        }
        catch (Exception error) {
            success = false;
            db.rollback();
            error.printStackTrace();
        }
        finally {
            closeDb();
        }

        return success;
    }
    public synchronized String getAnswer() throws SqlJetException {
        // Decrypts the AltID column of settings row 1 with the note key from readDeviceId. It
        // returns "" for a missing row or an empty column, and an "Error:" text when decryption
        // fails. readDeviceId runs first because it may close the connection that getOpenDb then
        // reopens.
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        ISqlJetTable table = db.getTable("Settings");
        ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});

        if((!cursor.eof()) && (cursor.getRowCount() > 0))
        {

            String answer = nullToEmpty(cursor.getString("AltID"));

            try {
                if (answer.length() <= 0) {
                    cursor.close();
                    db.commit();
                    return "";
                }
                cipher.setKeyMode(schemaVersion);
                answer = cipher.decryptString(secKey, answer);
            }
            catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                db.commit();
                return "Error: Could not retrieve Answer";
            }
            try {
                cursor.close();
                db.commit();
            }
            catch (Exception error) {
                if (db.isInTransaction()) db.commit();
            }
            closeDb();
            return answer;
        }
        else {
            cursor.close();
            db.commit();
            return "";
        }
    }
    //Parse a date string in any of the known formats
    public Date parseDate(String strDate) {
        // Tries the device's default format, then yyyy-MM-dd HH:mm:ss, then the same with an am/pm
        // marker, then parseDateFallback. If all of them fail it returns the current time, so the
        // result is never null and sortNotes can compare dates without null checks.
        DateFormat writeFormat = DateFormat.getDateTimeInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa", Locale.US);
        Date date = null;
        try {
            date = writeFormat.parse(strDate);
        }
        catch (Exception wdate) {

        }

        if (date == null) {
            try {
                date = dateFormat.parse(strDate);
            }
            catch (Exception wdate) {

            }
        }
        if (date == null) {
            try {
                date = dateFormat2.parse(strDate);
            }
            catch (Exception idate) {

            }
        }
        if (date == null) {
            try {
                date = parseDateFallback(strDate);
            }
            catch (Exception pdate) {
                date = new Date();
            }
        }

        return date;
    }
    //parse dateTime fallback
    private synchronized Date parseDateFallback(String dateIn) throws ParseException {
        // Handles date text whose separators differ from the default format. The first attempt
        // turns "/", ".", "-" and "," into spaces in both the default pattern and the input, then
        // parses. If that throws, it builds a pattern from the default format's output for a fixed
        // sample moment, replacing the text of each field with its pattern letters, and parses
        // with that pattern.
        DateFormat writeFormat = DateFormat.getDateTimeInstance();
        Locale language = Locale.getDefault();
        try {
            String pattern = ((SimpleDateFormat)writeFormat).toPattern().replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ");
            String date = dateIn.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ");
            SimpleDateFormat pdf = new SimpleDateFormat(pattern, language);
            return pdf.parse(date);
        }
        catch (Exception error) {
            Calendar instance = writeFormat.getCalendar();
            // Sample moment whose formatted fields are searched for below. The calendar belongs to
            // this local format object, so changing it affects no other code.
            instance.set(2015, Calendar.DECEMBER, 24, 21, 44, 55);

            //build a pattern from a formatted sample date
            String _pattern = writeFormat.format(instance.getTime()).toUpperCase();
            String date = dateIn.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ").toUpperCase();
            //look for year yyyy
            String found = new SimpleDateFormat("yyyy", language).format(instance.getTime()).toUpperCase();
            // The lookarounds require a non-digit or the string edge on both sides, so the
            // rendered year is replaced only as a whole number, not inside a longer run of digits.
            // Once yyyy has replaced the four-digit year, those digits are gone, and the two-digit
            // year search cannot match inside them.
            Pattern scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("yyyy");

            //look for year yy
            found = new SimpleDateFormat("yy", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("yy");

            //look for month MMMMM
            found = new SimpleDateFormat("MMMMM", language).format(instance.getTime()).toUpperCase();
            // Text fields use \W instead of \D on each side, so a month name is matched only as a
            // whole word, and the short form cannot match inside a full month name.
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("MMMMM");

            //look for month MMMM
            found = new SimpleDateFormat("MMMM", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("MMMM");

            //look for month MMM
            found = new SimpleDateFormat("MMM", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("MMM");

            //look for month MM
            found = new SimpleDateFormat("MM", language).format(instance.getTime()).toUpperCase();
            // The numeric month, day, hour, minute and second searches from here on all use the
            // whole-number rule, and each tries its two-digit form before its one-digit form.
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("MM");

            //look for month M
            found = new SimpleDateFormat("M", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("M");

            //look for day dd
            found = new SimpleDateFormat("dd", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("dd");

            //look for day d
            found = new SimpleDateFormat("d", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("d");

            //look for hour hh
            found = new SimpleDateFormat("hh", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("hh");

            //look for hour h
            found = new SimpleDateFormat("h", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("h");

            //look for minute mm
            found = new SimpleDateFormat("mm", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("mm");

            //look for minute m
            found = new SimpleDateFormat("m", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("m");

            //look for seconds ss
            found = new SimpleDateFormat("ss", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("ss");

            //look for second s
            found = new SimpleDateFormat("s", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\D))" + found + "(?=($|\\D))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("s");

            //look for am/pm marker a
            found = new SimpleDateFormat("a", language).format(instance.getTime()).toUpperCase();
            // The am/pm marker, time zones and era are text, so they use the same word-boundary
            // form as the month names.
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("a");

            //look for time zone z
            found = new SimpleDateFormat("z", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("z");

            //look for time Zone Z
            found = new SimpleDateFormat("Z", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("Z");

            //look for era G
            found = new SimpleDateFormat("G", language).format(instance.getTime()).toUpperCase();
            scanner = Pattern.compile("(?<=(^|\\W))" + found + "(?=($|\\W))", Pattern.DOTALL);
            _pattern = scanner.matcher(_pattern).replaceAll("G");

            //turn separators into whitespace
            _pattern = _pattern.replace("/", " ").replace(".", " ").replace("-", " ").replace(",", " ");

            SimpleDateFormat pdf = new SimpleDateFormat(_pattern, language);
            return pdf.parse(date);
        }
    }
    //Sort the notes by date or by title
    private synchronized List sortNotes(List notes, String sort, Boolean descending) {
        // Sorts the list in place and returns the same list. Sort text that contains "date" or
        // "created", compared in lower case, orders notes by their parsed Created value, and any
        // other text orders them by title. For descending order each comparator gives the opposite
        // sign, and equal keys still compare as 0.
        if ((sort.toLowerCase().contains("date")) || (sort.toLowerCase().contains("created"))) {
            Collections.sort(notes, new Comparator(){
                public int compareEntries(Map first, Map second){
                    try {
                        Date d1 = parseDate((String)first.get("Created"));
                        Date d2 = parseDate((String)second.get("Created"));

                        if (descending) {
                            if (d1.before(d2)) return 1;
                            else if (d1.after(d2)) return -1;
                            else return 0;
                        }
                        else {
                            if (d1.after(d2)) return 1;
                            else if (d1.before(d2)) return -1;
                            else return 0;
                        }
                    }
                    catch (Exception error) {
                        // If a date comparison throws, the raw Created texts are compared
                        // case-insensitively in ascending order, whatever the descending flag
                        // says.
                        return ((String) first.get("Created")).compareToIgnoreCase((String) second.get("Created"));
                    }
                }
                @Override
                public int compare(Object arg0, Object arg1) {
                    // The raw Comparator receives each list element as an Object, which must be a
                    // Map holding the "Created" and "Title" entries that searchNotes builds.
                    return compareEntries((Map) arg0, (Map) arg1);
                }
            });
        }
        else {
            Collections.sort(notes, new Comparator(){
                public int compareEntries(Map first, Map second){
                    try {
                        // Titles are null-safe and lower-cased, so "apple" and "Apple" compare as
                        // equal.
                        String t1 = nullToEmpty((String)first.get("Title")).toLowerCase();
                        String t2 = nullToEmpty((String)second.get("Title")).toLowerCase();

                        if (descending) {
                            if (t1.compareTo(t2) < 0) return 1;
                            else if (t1.compareTo(t2) > 0) return -1;
                            else return 0;
                        }
                        else {
                            if (t1.compareTo(t2) > 0) return 1;
                            else if (t1.compareTo(t2) < 0) return -1;
                            else return 0;
                        }
                    }
                    catch (Exception error) {
                        return ((String) first.get("Title")).compareToIgnoreCase((String) second.get("Title"));
                    }
                }
                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareEntries((Map) arg0, (Map) arg1);
                }
            });
        }
        return notes;
    }
    //Search the notes and return them sorted
    public synchronized List searchNotes(String column, String filter, String sort, String ids) throws SqlJetException {
        // Decrypts every note in the Notes table and returns maps with Title, Created in display
        // form, and ID, sorted by sort. A null or empty column or filter returns all notes. A
        // column containing "note" searches decrypted bodies, and titles too when it also contains
        // "title", unless ids are given, in which case only those ids are returned. Otherwise
        // column "title" matches titles and a column containing "date" matches the display date,
        // all as case-insensitive substrings.
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.READ_ONLY);

        List notes = new ArrayList();
        List noteIDs = new ArrayList();
        List filterIDs = new ArrayList();
        boolean filterNone = false;
        // Cleared at the start, so a search that goes through neither the body scan nor an ids
        // list leaves it empty.
        lastNoteIds = "";

        //get sort type
        boolean isDescending = false;
        // A sort such as "Created DESC" is descending because its lower-cased text contains "
        // desc". Sort text that names neither TITLE nor CREATED, compared in upper case, is
        // replaced by "Title".
        if (sort.toLowerCase().contains(" desc")) isDescending = true;

        if ((sort.equals("")) || ((!sort.toUpperCase().contains("TITLE")) && (!sort.toUpperCase().contains("CREATED")))) sort = "Title";

        if ((column == null) || (filter == null) || (column.equals("")) || (filter.equals(""))) filterNone = true;
        else if (column.toLowerCase().indexOf("note") >= 0) { //searching notes, use noteIds
            if (ids.trim().length() <= 0) { //no note passed, do a search
                ISqlJetTable table = db.getTable("Notes");
                ISqlJetCursor cursor = table.open();
                while(!cursor.eof()) {
                    try {
                        Map map = new HashMap();
                        Long noteID = cursor.getInteger("_id");
                        String title = nullToEmpty(cursor.getString("Title"));
                        try {
                            title = cipher.decryptString(secKey, title);
                        }
                        catch (Exception e) {

                        }
                        String createdDate = formatDisplayDate(nullToEmpty(cursor.getString("Created")));
                        // Body decryption has no catch of its own, so a note whose body fails to
                        // decrypt falls to the outer catch, which only prints, and is left out of
                        // the results.
                        String body = cipher.decryptString(secKey, nullToEmpty(cursor.getString("Note")));

                        if (column.toLowerCase().contains("title")) {
                            if (title.toLowerCase().contains(filter.toLowerCase()) || (body.toLowerCase().contains(filter.toLowerCase()))) {
                                noteIDs.add(noteID.toString());
                                map.put("Title", title);
                                map.put("Created", createdDate);
                                map.put("ID", noteID.toString());
                                notes.add(map);
                            }
                        }
                        else {
                            if (body.toLowerCase().contains(filter.toLowerCase())) {
                                noteIDs.add(noteID.toString());
                                map.put("Title", title);
                                map.put("Created", createdDate);
                                map.put("ID", noteID.toString());
                                notes.add(map);
                            }
                        }
                    }
                    catch (Exception error) {
                        error.printStackTrace();
                    }
                    try {
                        if(!cursor.next()) break;
                    }
                    catch (Exception error) {
                        error.printStackTrace();
                        break;
                    }
                }
                cursor.close();
                // List.toString gives "[3, 7]", and removing the brackets leaves "3, 7", which the
                // ids branch later splits on "," and trims.
                lastNoteIds = noteIDs.toString().replace("[", "").replace("]", "");
                db.commit();
                return sortNotes(notes, sort, isDescending);
                //end get noteIds
            }
            else { //note ids were passed in
                filterIDs.clear();
                lastNoteIds = ids;
                String[] noteIDList = lastNoteIds.split(",");
                for (int p = 0; p < noteIDList.length; p++) {
                    // Each id is trimmed and parsed as a Long, so "3, 7" yields 3 and 7. An entry
                    // that is not a number throws NumberFormatException out of the method.
                    filterIDs.add(Long.parseLong(noteIDList[p].trim()));
                }
                // Setting column to "_id" sends the loop below into its id-matching branch.
                column = "_id"; //they searched through ids
            }
        }

        ISqlJetTable table = db.getTable("Notes");
        ISqlJetCursor cursor = table.open();
        while(!cursor.eof()) {
            try {
                Map map = new HashMap();
                Long noteID = cursor.getInteger("_id");
                String title = nullToEmpty(cursor.getString("Title"));
                try {
                    title = cipher.decryptString(secKey, title);
                }
                catch (Exception e) {

                }
                String createdDate = formatDisplayDate(nullToEmpty(cursor.getString("Created")));

                // filterNone takes every row. Otherwise the title, date and id tests are tried in
                // turn, and the && checks the column before filter is used.
                if (filterNone || (column.toLowerCase().equals("title") && title.toLowerCase().contains(filter.toLowerCase()))) {
                    noteIDs.add(noteID.toString());
                    map.put("Title", title);
                    map.put("Created", createdDate);
                    map.put("ID", noteID.toString());
                    notes.add(map);
                }
                else if (column.toLowerCase().contains("date") && createdDate.toLowerCase().contains(filter.toLowerCase())) {
                    noteIDs.add(noteID.toString());
                    map.put("Title", title);
                    map.put("Created", createdDate);
                    map.put("ID", noteID.toString());
                    notes.add(map);
                }
                else { //searching via noteIDs
                    // filterIDs holds Long values and noteID is a Long, so contains compares them
                    // by value.
                    if (column.toLowerCase().equals("_id") && (filterIDs.contains(noteID))){
                        noteIDs.add(noteID.toString());
                        map.put("Title", title);
                        map.put("Created", createdDate);
                        map.put("ID", noteID.toString());
                        notes.add(map);
                    }
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
            try {
                if(!cursor.next()) break;
            }
            catch (Exception error) {
                error.printStackTrace();
                break;
            }
        }
        cursor.close();
        db.commit();
        closeDb();

        return sortNotes(notes, sort, isDescending);
    }
    //Read a single note
    public synchronized BackupRecord getNote(long noteID) throws SqlJetException {
        // Returns an empty BackupRecord when no note has this id. A found note carries its display
        // date as created. Both flags are cleared, so saveNote writes nothing until one is set.
        BackupRecord note = new BackupRecord();
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        ISqlJetTable table = db.getTable("Notes");
        ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{noteID});

        if((!cursor.eof()) && (cursor.getRowCount() > 0))
        {
            String title = nullToEmpty(cursor.getString("Title"));
            try {
                title = cipher.decryptString(secKey, title);
            }
            catch (Exception e) {

            }

            note.setId(cursor.getInteger("_id")); //noteID
            note.setCreated(formatDisplayDate(nullToEmpty(cursor.getString("Created")))); //dateString
            note.setTitle(title); //title
            note.setDirty(false);
            note.setNew(false);

            String body = "";
            try {
                cipher.setKeyMode(schemaVersion);
                // A body that fails to decrypt is shown as a placeholder text instead of failing
                // the whole read, while a title that fails keeps its stored form.
                body = cipher.decryptString(secKey, nullToEmpty(cursor.getString("Note")));
            }
            catch (Exception e) {
                body = "*** Error getting note";
                e.printStackTrace();
            }
            note.setNote(body);

            cursor.close();
            db.commit();
            closeDb();
        }
        else {
            cursor.close();
            db.commit();
        }
        return note;
    }
    //Operations that direct read and write the database are made synchronized - be aware
    public synchronized String getPinNumber() throws SqlJetException {
        // Unlike the other getters, it decrypts DeviceID here with key instead of calling
        // readDeviceId, then decrypts AppID with that result. An empty AppID, or one that decrypts
        // to "dumy" in any case, returns "DUMY", while a missing row or an empty decrypted value
        // returns "". Each failure returns an "Error:" text, and the finally block closes the
        // connection on every path.
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        ISqlJetCursor cursor = null;
        try
        {
            ISqlJetTable table = db.getTable("Settings");
            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
            if((!cursor.eof()) && (cursor.getRowCount() > 0))
            {
                String _deviceID = nullToEmpty(cursor.getString("DeviceID"));
                String deviceID = "";
                try {
                    cipher.setKeyMode(schemaVersion);
                    deviceID = cipher.decryptString(key, _deviceID);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    db.commit();
                    return "Error: Could not retrieve Device ID";
                }
                String pin = nullToEmpty(cursor.getString("AppID"));

                if (pin.length() <= 0) {
                    cursor.close();
                    db.commit();
                    return "DUMY";
                }

                try {
                    cipher.setKeyMode(schemaVersion);
                    pin = cipher.decryptString(deviceID, pin);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    db.commit();
                    return "Error: Could not retrieve App ID";
                }

                if (pin.length() <= 0) {
                    cursor.close();
                    db.commit();
                    return "";
                }
                else if (pin.equalsIgnoreCase("DUMY")) {
                    cursor.close();
                    db.commit();
                    return "DUMY";
                }
                else {
                    cursor.close();
                    db.commit();
                    return pin;
                }
            }
            else {
                cursor.close();
                db.commit();
                return "";
            }
        }
        catch (Exception e) {
            try {
                if (cursor != null) cursor.close();
                db.commit();
                return "Error: Could not retrieve App ID";
            }
            catch (Exception error) {
                if (db.isInTransaction()) db.commit();
                return "Error: Could not retrieve App ID";
            }
        }
        finally {
            closeDb();
        }
    }
    /**
     * Same rules as getAnswer, for the QueryType column. The finally block closes the connection on
     * every path.
     */
    public synchronized String getQuestion() throws SqlJetException {
        ISqlJetCursor cursor = null;
        try {
            String secKey = "";
            try {
                secKey = readDeviceId();
            }
            catch (Exception e) {

            }
            db = getOpenDb();
            db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
            ISqlJetTable table = db.getTable("Settings");
            cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});

            if((!cursor.eof()) && (cursor.getRowCount() > 0))
            {
                String question = nullToEmpty(cursor.getString("QueryType"));
                try {
                    if (question.length() <= 0) {
                        cursor.close();
                        db.commit();
                        return "";
                    }
                    cipher.setKeyMode(schemaVersion);
                    question = cipher.decryptString(secKey, question);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    cursor.close();
                    db.commit();
                    return "Error: Could not retrieve Question";
                }

                cursor.close();
                db.commit();
                return question;
            }
            else {
                cursor.close();
                db.commit();
                return "";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                if (cursor != null) cursor.close();
                db.commit();
                return "Error: Could not retrieve Question";
            }
            catch (Exception error) {
                if (db.isInTransaction()) db.commit();
                return "Error: Could not retrieve Question";
            }
        }
        finally {
            closeDb();
        }
    }
    /**
     * Returns true only when the decrypted DeviceID equals the PIN, question and answer joined by
     * "|". An empty question or answer counts as "DUMY", so PIN "1234" with nothing else set must
     * match "1234|DUMY|DUMY". Any read failure becomes a single "may be corrupt" exception.
     */
    public synchronized boolean verifyIntegrity() throws Exception {
        try {
            // Each getter opens or closes the connection on its own, so the four reads run as
            // separate transactions and not as one snapshot.
            String devID = readDeviceId();
            String pin = getPinNumber();

            String question = getQuestion();
            String answer = getAnswer();

            if (question.length() <= 0) question = "DUMY";
            if (answer.length() <= 0) answer = "DUMY";
            String combined = pin + "|" + question + "|" + answer;

            if (combined.equals(devID)) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception error) {
            // Callers get only this message, and the original cause is not attached.
            throw new Exception("Could not read database. Database may be corrupt.");
        }
    }
    //Insert a new note or update an existing one
    public synchronized void saveNote(BackupRecord note) throws SqlJetException {
        // A new note is inserted and gets its row id as its id. A note that is only dirty updates
        // the row with its id. Either way the Created date is reset to now. Both flags are cleared
        // only on success. Failures are rolled back and logged, not thrown, so flags still set
        // after the call mean nothing was saved.
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            if (note.isNew() || note.isDirty()) {
                Object[] values;
                if (note.isNew()){
                    values = new Object[4];
                    values[0] = null;
                    values[1] = cipher.encryptString(secKey, note.getTitle());
                    // Created holds the current timestamp in the stored yyyy-MM-dd HH:mm:ss form
                    // and is written as plain text, unlike the encrypted title and body.
                    note.setCreated(normalizeDate(AppClass.currentTimestamp())); //normalize the date format
                    values[2] = note.getCreated();
                    cipher.setKeyMode(schemaVersion);
                    values[3] = cipher.encryptString(secKey, note.getNote());

                    ISqlJetTable table = db.getTable("Notes");
                    // insert returns the new row id, which becomes the note's id, so later saves
                    // update this row.
                    note.setId(table.insert(new Object[]{values[0], values[1], values[2], values[3]}));
                }
                else {
                    values = new Object[3];
                    values[0] = cipher.encryptString(secKey, note.getTitle());
                    cipher.setKeyMode(schemaVersion);
                    values[1] = cipher.encryptString(secKey, note.getNote());
                    values[2] = note.getId();
                    note.setCreated(normalizeDate(AppClass.currentTimestamp())); //normalize the date format

                    ISqlJetTable table = db.getTable("Notes");
                    ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{note.getId()});

                    if((!cursor.eof()) && (cursor.getRowCount() > 0))
                    {
                        cursor.update(note.getId(), values[0], note.getCreated(), values[1]);
                    }
                    else throw new Exception("Record not found.");
                }
                note.setDirty(false);
                note.setNew(false);
                db.commit();
            }
            else {
                // With nothing to write, the commit still ends the write transaction begun above.
                db.commit();
            }
        }
        catch (Exception error) {
            db.rollback();
            error.printStackTrace();
        }
        finally {
            closeDb();
        }
    }
    /**
     * An empty question is stored as an empty column rather than encrypted, and getQuestion
     * reads it back as "".
     */
    public synchronized String setQuestion(String question) throws SqlJetException {
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            String encrypted = "";
            if (question.length() > 0) {
                cipher.setKeyMode(schemaVersion);
                encrypted = cipher.encryptString(secKey,question);
            }
            ISqlJetTable table = db.getTable("Settings");
            ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
            // One lookup on key 1, then a do/while that rewrites every column and keeps the other
            // three as read, the same pattern setDeviceId and setAnswer use.
            do {
                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"),
                        encrypted, cursor.getValue("AltID"));
            } while (cursor.next());
            cursor.close();
            db.commit();
        }
        catch (Exception e) {
            db.rollback();
            e.printStackTrace();
            return "Error: Could not store Question";
        }
        finally {
            closeDb();
        }
        return "";
    }
    /**
     * Stores deviceID in the DeviceID column, encrypted under the value readDeviceId returns at
     * that moment. An empty string is stored as an empty column. It returns "" on success and an
     * "Error:" text when the write fails.
     */
    public synchronized String setDeviceId(String deviceID) throws SqlJetException
    {
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            String newDeviceID = "";
            if (deviceID.length() > 0) {
                cipher.setKeyMode(schemaVersion);
                newDeviceID = cipher.encryptString(secKey,deviceID);
            }
            ISqlJetTable table = db.getTable("Settings");
            ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
            do {
                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), newDeviceID,
                        cursor.getValue("QueryType"), cursor.getValue("AltID"));
            } while (cursor.next());
            cursor.close();
            db.commit();
        }
        catch (Exception e) {
            db.rollback();
            e.printStackTrace();
            return "Error: Could not store Question";
        }
        finally {
            closeDb();
        }
        return "";
    }
    /**
     * Replaces AppID with newPin encrypted under the decrypted DeviceID. Allowed when oldPin
     * equals the current AppID, or when the current value is empty or "DUMY"; otherwise an error
     * message is returned. getPinNumber runs before getOpenDb because it closes the connection in
     * its finally block.
     */
    public synchronized String changePin(String oldPin, String newPin) throws SqlJetException
    {
        String currentPin = getPinNumber();
        String secKey = key;
        db = getOpenDb();

        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            String encryptedPin = "";
            ISqlJetCursor cursor = null;
            try {
                ISqlJetTable table = db.getTable("Settings");
                cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                if((!cursor.eof()) && (cursor.getRowCount() > 0))
                {
                    String _deviceID = nullToEmpty(cursor.getString("DeviceID"));
                    String deviceID = "";
                    try {
                        cipher.setKeyMode(schemaVersion);
                        deviceID = cipher.decryptString(secKey, _deviceID);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        cursor.close();
                        db.commit();
                        return "Error: Could not retrieve App ID";
                    }
                    try {
                        cipher.setKeyMode(schemaVersion);
                        encryptedPin = cipher.encryptString(deviceID, newPin);
                    }
                    catch (Exception error) {
                        error.printStackTrace();
                    }

                    // When the current PIN is "DUMY" in any case, or empty, any oldPin passes.
                    // Otherwise oldPin must equal the decrypted current PIN exactly.
                    if (((oldPin.equals(currentPin)) || (currentPin.equalsIgnoreCase("DUMY")) || currentPin.length() <= 0)) {
                            table = db.getTable("Settings");
                            cursor.close();
                            cursor = null;
                            // The lookup cursor is replaced by an ordered cursor over the whole
                            // table, so every Settings row, not only row 1, gets the new AppID.
                            cursor = table.order(table.getPrimaryKeyIndexName());
                            do {
                                cursor.update(cursor.getInteger("_id"), encryptedPin, cursor.getValue("DeviceID"),
                                        cursor.getValue("QueryType"), cursor.getValue("AltID"));
                            } while (cursor.next());
                            cursor.close();
                    }
                    else {
                        return "Error: Old Pin Number does not match.";
                    }
                    cursor.close();
                    db.commit();
                    return "";
                }
                else {
                    cursor.close();
                    db.commit();
                    return "";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
                db.rollback();
                return "Error: Could not store Pin";
            }
        }
        finally {
            closeDb();
        }
    }
    /**
     * An empty answer is stored as an empty column rather than encrypted, and getAnswer reads it
     * back as "".
     */
    public synchronized String setAnswer(String answer) throws SqlJetException {
        String secKey = "";
        try {
            secKey = readDeviceId();
        }
        catch (Exception e) {

        }
        db = getOpenDb();
        db.beginTransaction(SqlJetTransactionMode.WRITE);
        try
        {
            String encrypted = "";
            if (answer.length() > 0) {
                cipher.setKeyMode(schemaVersion);
                encrypted = cipher.encryptString(secKey, answer);
            }
            ISqlJetTable table = db.getTable("Settings");
            ISqlJetCursor cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
            do {
                cursor.update(cursor.getInteger("_id"), cursor.getValue("AppID"), cursor.getValue("DeviceID"),
                        cursor.getValue("QueryType"), encrypted);
            } while (cursor.next());
            cursor.close();
            db.commit();
        }
        catch (Exception e) {
            db.rollback();
            e.printStackTrace();
            return "Error: Could not store Question";
        }
        finally {
            closeDb();
        }
        return "";
    }
    //close connection
    public synchronized void closeDb() {
        // Errors from close are swallowed, including the NullPointerException when db is already
        // null, so the method can be called again after the connection is gone. db is cleared
        // either way, so the next getOpenDb reopens the file.
        try {
            db.close();
        }
        catch (Exception error) {

        }
        db = null;
    }
    /**
     * Writes the settings row and every note to a text file in the form restoreBackup reads:
     * AppID, DeviceID, QueryType and AltID lines, then one Record line per note. Values are
     * written as stored, still encrypted, except Created, which is put into the stored date form.
     * An empty path means the default backup file in the database directory. When row 1 is
     * missing, no file is written.
     */
    public synchronized void exportBackup(String filePath) throws IOException, SqlJetException {
        try{
            ISqlJetCursor cursor = null;
            BufferedWriter bw = null;
            try {
                if (filePath.trim().length() <= 0) filePath = getDatabaseDirectory() + "safenotesv3.backup";

                db = getOpenDb();
                db.beginTransaction(SqlJetTransactionMode.READ_ONLY);

                ISqlJetTable table = db.getTable("Settings");
                cursor = table.lookup(table.getPrimaryKeyIndexName(), new Object[]{1});
                if(!cursor.eof()) {
                    String appID = nullToEmpty(cursor.getString("AppID")).trim();
                    String devID = nullToEmpty(cursor.getString("DeviceID")).trim();
                    String qType = nullToEmpty(cursor.getString("QueryType")).trim();
                    String altID = nullToEmpty(cursor.getString("AltID")).trim();

                    cursor.close();
                    cursor = null;
                    //Write the settings first

                    bw = new BufferedWriter(new FileWriter(new File(filePath),false)); //always overwrite the backup
                    bw.write("AppID=" + appID);
                    bw.newLine();
                    bw.write("DeviceID=" + devID);
                    bw.newLine();
                    bw.write("QueryType=" + qType);
                    bw.newLine();
                    bw.write("AltID=" + altID);
                    bw.newLine();
                    bw.flush();

                    db.commit();

                    db.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                    table = db.getTable("Notes");
                    cursor = table.open();

                    String newLine = "";
                    while(!cursor.eof()) {
                        //Backup title, date and note
                        String title = nullToEmpty(cursor.getString("Title")).trim();
                        title = title.replace('\r', ' '); //remove CR - this breaks the file format
                        title = title.replace('\n', ' '); //remove LF - this breaks the file format
                        title = title.replaceAll("\\|", "{[bar]}"); //escape pipes so we wont split on them

                        String dateCreated = normalizeDate(nullToEmpty(cursor.getString("Created"))).trim();
                        dateCreated = dateCreated.replace('\r', ' '); //remove CR - this breaks the file format
                        dateCreated = dateCreated.replace('\n', ' '); //remove LF - this breaks the file format
                        dateCreated = dateCreated.replaceAll("\\|", "{[bar]}");

                        String note = nullToEmpty(cursor.getString("Note")).trim();
                        note = note.replaceAll("\\|", "{[bar]}"); //escape pipes so we wont split on them

                        // A note with title T, created date D and body B becomes "Record=T|D|B",
                        // each part with its pipes escaped as {[bar]}, which parseRecord reverses.
                        newLine = "Record=" + title + "|" + dateCreated + "|" + note;
                        bw.write(newLine);
                        bw.newLine();
                        bw.flush();

                        try {
                            if(!cursor.next()) break;
                        }
                        catch (Exception error) {
                            error.printStackTrace();
                            break;
                        }
                    }
                    cursor.close();
                    bw.close();
                    bw = null;
                    db.commit();

                }
                else {
                    cursor.close();
                    db.commit();
                }
            }
            catch (Exception error) {
                // The rethrow inside this try is caught by the inner catch, which rolls back again
                // only if a transaction is still open, prints the error and rethrows it. The
                // caller therefore gets the original exception unless a cleanup step threw first.
                try {
                    if (cursor != null) cursor.close();
                    if (bw != null) bw.close();
                    db.rollback();
                    throw error; //rethrow the error
                }
                catch (Exception error2) {
                    try {
                        if (db.isInTransaction()) db.rollback();
                    }
                    catch (Exception error3) {
                    }
                    error2.printStackTrace();
                    throw error2;
                }
            }
        }
        finally {
            closeDb();
        }
    }
    //Open the database, creating or upgrading it as needed
    private synchronized void openDatabase() throws SqlJetException {
        // Opens the database file for writing in the directory that getDatabaseDirectory picks. An
        // existing file is upgraded when its stored user version is below schemaVersion. A missing
        // file is created by open and then given the schema.
        String directory = getDatabaseDirectory();
        File db_file = new File(directory, "safenotesv3.db");
        if(db_file.exists())
        {
            db = SqlJetDb.open(db_file, true);
            int counter = 0;
            //wait up to about 2 seconds for the database to be writable and idle
            while (((!db.isWritable()) || (db.isInTransaction())) && (counter <= 20)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter++;
            }
            if (schemaVersion > db.getOptions().getUserVersion()) {
                // The old version is read here, before upgradeSchema raises it.
                userVersion = db.getOptions().getUserVersion();
                upgradeSchema(db, db.getOptions().getUserVersion(), schemaVersion);
            }
        }
        else
        {
            db = SqlJetDb.open(db_file, true);

            createSchema(db);
        }
    }
}
