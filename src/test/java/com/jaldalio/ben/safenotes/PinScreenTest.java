/*
 * Robolectric tests that drive the PIN screen, Main, through its keypad, its hardware keys, the
 * forgot-PIN question, the options menu and its Yes dialogs. They then check the files in the
 * app's files directory, the note store as read back through NoteDatabase, the state the app
 * object holds, and the next activity started. Most tests call protect first: it launches Main
 * once so the store exists, then writes a PIN, question and answer that later launches start from.
 * Legacy-store tests build a Database directly, sometimes rewriting its rows in version 1 form
 * through v1 and legacyV1, and then launch Main to see the upgrade, the restore notice or the
 * restore.
 */
package com.jaldalio.ben.safenotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.notes.BackupRecord;
import app.notes.NoteDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PinScreenTest extends AppTest {

    @Test
    public void firstLaunchCreatesTheStoreAndItsBackupAndOpensTheList() throws Exception {
        // With no PIN stored, the first launch creates both the store and its backup, then
        // finishes and hands on to the note list.
        Main main = start(Main.class);
        assertTrue(new File(app.getFilesDir(), "safenotesv3.db").exists());
        assertTrue(new File(app.getFilesDir(), "safenotesv3.backup").exists());
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoredPinOpensTheList() throws Exception {
        start(Main.class);
        // Clears the started-activity queue left by the first launch, so the later check reads
        // this launch's intent and not the earlier NoteList one.
        shadowOf(app).clearNextStartedActivities();
        NoteDatabase db = store();
        // changePin takes the old PIN first, and a fresh store holds DUMY.
        db.changePin("DUMY", "1234");
        // Device id in the pin|question|answer form that protect builds, with DUMY in the empty
        // slots.
        db.setDeviceId("1234|DUMY|DUMY");

        Main main = start(Main.class);
        assertFalse(main.isFinishing());
        // Entry trace: 1, 2, 9 and then "<" removes the 9, and 3 gives 123, which shows as three
        // stars. The 4 pressed next makes 1234, which matches and unlocks.
        for (String key : new String[]{"1", "2", "9", "<", "3"}) {
            main.findViewById(R.id.mainTableLayout).findViewWithTag(key).performClick();
        }
        assertEquals("***", ((TextView) main.findViewById(R.id.pinNumber)).getText().toString());
        main.findViewById(R.id.mainTableLayout).findViewWithTag("4").performClick();
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The entry stops at 15 digits, Clear empties it, and the hardware digit keys type the PIN. */
    @Test
    public void entryIsCappedAndHardwareKeysUnlock() throws Exception {
        // An empty question and answer mean only a PIN is set.
        protect("5555", "", "");
        Main main = start(Main.class);
        // Sixteen presses of 7 drop the last one, leaving fifteen digits, both as stars on screen
        // and in the app's held entry.
        for (int i = 0; i < 16; i++) press(main, "7");
        assertEquals("***************", text(main, R.id.pinNumber));
        assertEquals("777777777777777", app.getPinNumber());
        press(main, "Clear");
        // A cleared entry shows a single space, not an empty text.
        assertEquals(" ", text(main, R.id.pinNumber));
        // Four KEYCODE_5 key-downs through onKeyDown enter 5555, the stored PIN, without clicking
        // any keypad button.
        for (int i = 0; i < 4; i++) main.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app keeps the partial entry; unlocking clears it, stamps the time and clears the lock flag. */
    @Test
    public void unlockingGoesThroughTheApp() throws Exception {
        protect("2468", "", "");
        Main main = start(Main.class);
        press(main, "2");
        press(main, "4");
        // The partial entry is held on the app object, not only in the view.
        assertEquals("24", app.getPinNumber());
        // Forces the locked flag and a zero last-active time, so the unlock's effect on both can
        // be seen.
        app.setLocked(true);
        app.setLastActiveTime(0);
        // Taken before the last two digits, so it is a lower bound for the time the unlock stamps.
        long before = System.currentTimeMillis();
        press(main, "6");
        press(main, "8");
        assertTrue(main.isFinishing());
        assertEquals("", app.getPinNumber());
        assertTrue(app.getLastActiveTime() >= before);
        assertFalse(app.isLocked());
    }

    /** Forgot PIN: a wrong answer is refused, Cancel returns to the keypad, the answer in any case unlocks. */
    @Test
    public void forgotPinAsksTheSecurityQuestion() throws Exception {
        protect("1234", "First pet?", "Rex");
        Main main = start(Main.class);
        // Forgot shows here because a question is stored; pinIsChangedThenCleared in SettingsTest
        // shows it gone without one.
        assertTrue(main.findViewById(R.id.mainButtonForgot).isShown());
        main.findViewById(R.id.mainButtonForgot).performClick();
        assertTrue(main.findViewById(R.id.mainSectionAnswerQuestion).isShown());
        assertFalse(main.findViewById(R.id.mainSectionPinNumber).isShown());
        assertEquals("First pet?", text(main, R.id.mainSecurityQuestion));

        // Max does not match Rex, so a toast refuses it and the screen stays open.
        answer(main, "Max");
        assertEquals("You have entered the wrong answer.\nPlease try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.mainButtonCancel).performClick();
        assertTrue(main.findViewById(R.id.mainSectionPinNumber).isShown());
        assertFalse(main.findViewById(R.id.mainSectionAnswerQuestion).isShown());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.mainButtonForgot).performClick();
        // rEX against the stored Rex shows that the answer check ignores case.
        answer(main, "rEX");
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored "DUMY" PIN is no PIN: with an answer set the question shows at once and Cancel closes. */
    @Test
    public void withoutPinTheQuestionShowsAtOnce() throws Exception {
        // DUMY as the PIN with an answer set makes Main open on the question section instead of
        // the keypad.
        protect("DUMY", "First pet?", "Rex");
        Main main = start(Main.class);
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.mainSectionAnswerQuestion).isShown());
        assertEquals("First pet?", text(main, R.id.mainSecurityQuestion));
        main.findViewById(R.id.mainButtonCancel).performClick();
        assertTrue(main.isFinishing());
        // Cancel here closes the screen without starting the note list.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Without mounted storage, or with too little space, the error section replaces the keypad. */
    @Test
    public void storageGuardShowsTheError() throws Exception {
        // Unmounted external storage trips the guard before any store is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Main main = start(Main.class);
        assertTrue(main.findViewById(R.id.mainSectionErrorMessage).isShown());
        assertFalse(main.findViewById(R.id.mainSectionPinNumber).isShown());
        assertFalse(new File(app.getFilesDir(), "safenotesv3.db").exists());
        // Back closes the error screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes the path, block count, free blocks and available blocks; 1000 blocks
        // with 10 free counts as too little space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 10, 10);
        main = start(Main.class);
        assertTrue(main.findViewById(R.id.mainSectionErrorMessage).isShown());
        assertFalse(main.findViewById(R.id.mainSectionPinNumber).isShown());
        assertEquals(app.getString(R.string.sdcardspaceerror), text(main, R.id.mainErrorMessage));
        // The space guard also stops the launch before the store file is created.
        assertFalse(new File(app.getFilesDir(), "safenotesv3.db").exists());
    }

    /** Destroy database: only the second Yes deletes the store, then the screen closes. */
    @Test
    public void destroyDatabaseAfterTwoConfirmations() throws Exception {
        protect("1234", "", "");
        File file = new File(app.getFilesDir(), "safenotesv3.db");
        Main main = start(Main.class);
        // The first Yes only leads to a second confirmation; the file and the screen remain until
        // the second.
        shadowOf(main).clickMenuItem(R.id.npKillDB);
        yes();
        assertTrue(file.exists());
        assertFalse(main.isFinishing());
        yes();
        assertFalse(file.exists());
        assertTrue(main.isFinishing());
    }

    /** Restore from previous version: offered only with a legacy store; its notes and settings replace the current ones. */
    @Test
    public void restoreFromThePreviousVersion() throws Exception {
        protect("1234", "", "");
        BackupRecord note = new BackupRecord();
        note.setTitle("Current note");
        note.setNote("now");
        note.setNew(true);
        store().saveNote(note);
        Main main = start(Main.class);
        // With no legacy store yet, the restore item is hidden.
        assertFalse(restoreOffered(main));

        // Making a Database with the app's secret key and saving through it gives the launch below
        // a legacy store to find.
        Database legacy = new Database(app.getSecretKey());
        // Like changePin, SetPinNumber takes the old value before the new one.
        legacy.SetPinNumber("DUMY", "5678");
        legacy.SetQuestion("Old question?");
        legacy.SetAnswer("Old answer");
        NoteRecord old = new NoteRecord();
        old.SetTitle("Old note");
        old.SetNote("old body");
        old.SetIsNew(true);
        legacy.SaveRecord(old);
        legacy.close();
        // PVFIX6 set to TRUE marks the restore notice as already seen, so this launch shows the
        // keypad rather than the notice dialog.
        app.setPreference("PVFIX6", "TRUE");

        main = start(Main.class);
        assertTrue(restoreOffered(main));
        shadowOf(main).clickMenuItem(R.id.npRestorePrevious);
        // After the first Yes the current notes are still there.
        yes();
        assertEquals("[Current note]", titles().toString());
        // The second Yes replaces the notes and settings with the legacy ones and closes the
        // screen.
        yes();
        assertTrue(main.isFinishing());
        NoteDatabase db = store();
        assertEquals("[Old note]", titles().toString());
        assertEquals("5678", db.getPinNumber());
        assertEquals("Old question?", db.getQuestion());
        assertEquals("Old answer", db.getAnswer());
    }

    /** First launch over a version 1 legacy store re-encrypts it to version 2 and brings its notes and settings in. */
    @Test
    public void upgradeFromALegacyStoreOfVersion1() throws Exception {
        // The answer and the note body are both stored in version 1 encrypted form.
        legacyV1(v1("Rex"), v1("old body"));

        start(Main.class);
        // After the launch, Database reads the PIN and note back in plain text, which shows the
        // rows were re-encrypted into the form Database now reads.
        Database legacy = new Database(app.getSecretKey());
        assertEquals("5678", legacy.GetPinNumber());
        assertEquals("old body", legacy.GetNote(legacy.GetIdList().get(0)).GetNote());
        legacy.close();
        NoteDatabase db = store();
        assertEquals("5678", db.getPinNumber());
        assertEquals("First pet?", db.getQuestion());
        assertEquals("Rex", db.getAnswer());
        assertEquals("[Old note]", titles().toString());
        // The one imported note gets id 1.
        assertEquals("old body", db.getNote(1).getNote());
    }

    /** A later launch with a legacy store present shows the restore notice once, then the keypad. */
    @Test
    public void laterLaunchWithALegacyStoreShowsTheNoticeOnce() throws Exception {
        protect("1234", "", "");
        // Even an empty legacy store is enough to bring up the notice.
        new Database(app.getSecretKey()).close();
        Main main = start(Main.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice).getMessage().toString().contains("Restore from Previous Version"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work, so the PVFIX6 preference write has landed before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("TRUE", app.getPreference("PVFIX6", "FALSE"));

        start(Main.class);
        // The same dialog object means the second launch showed no new notice.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Menu Help opens the help screen with the PIN screen's text. */
    @Test
    public void helpShowsThePinScreensText() throws Exception {
        protect("1234", "", "");
        Main main = start(Main.class);
        shadowOf(main).clickMenuItem(R.id.npHelp);
        // Stamps the last active time just before Help is followed; the check below needs Help
        // still open.
        app.setLastActiveTime(System.currentTimeMillis());
        android.app.Activity help = follow(main);
        assertTrue(help instanceof Help);
        assertFalse(help.isFinishing());
        assertEquals(app.getString(R.string.pinScreenHelp), text(help, R.id.helpMessageText));
    }

    /**
     * Launches Main once so the store exists, and clears the intents that launch queued. It then
     * writes the PIN, question and answer, and a device id of the form pin|question|answer with
     * DUMY for an empty question or answer. For example, protect("1234", "", "") writes
     * 1234|DUMY|DUMY.
     */
    private void protect(String pin, String question, String answer) throws Exception {
        start(Main.class);
        shadowOf(app).clearNextStartedActivities();
        NoteDatabase db = store();
        db.changePin("DUMY", pin);
        db.setQuestion(question);
        db.setAnswer(answer);
        db.setDeviceId(pin + "|" + (question.isEmpty() ? "DUMY" : question) + "|" + (answer.isEmpty() ? "DUMY" : answer));
    }

    /**
     * Keypad buttons are found by tag: the digit text, "<" or "Clear".
     */
    private static void press(Main main, String key) {
        main.findViewById(R.id.mainTableLayout).findViewWithTag(key).performClick();
    }

    private static void answer(Main main, String text) {
        ((EditText) main.findViewById(R.id.mainSecurityAnswer)).setText(text);
        main.findViewById(R.id.mainButtonSubmit).performClick();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each call answers whichever dialog is newest and idles the looper, so two calls in a row
     * walk a two-step confirmation.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a fresh RoboMenu and runs onCreateOptionsMenu on it, which reads the item's
     * visibility without opening the real menu.
     */
    private static boolean restoreOffered(Main main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.npRestorePrevious).isVisible();
    }

    /**
     * Reopens the store on each call and collects the Title of every row the search returns; each
     * row is a map.
     */
    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        // With all four criteria empty, the search returns every note in these tests.
        for (Object row : store().searchNotes("", "", "", "")) titles.add((String) ((Map<?, ?>) row).get("Title"));
        return titles;
    }

    /** Upgrade from version 1: an answer that does not decrypt in the version 1 form keeps its stored text. */
    @Test
    public void upgradeKeepsAnAnswerItCannotRead() throws Exception {
        // The answer is stored as plain Rex rather than in v1 form, so the upgrade cannot decrypt
        // it.
        legacyV1("Rex", v1("old body"));
        start(Main.class);
        // Reads the raw column, so it shows the stored text unchanged.
        assertEquals("Rex", legacyValue("SELECT [AltID] FROM [Settings]"));
    }

    /** Upgrade from version 1: a note that does not decrypt in the version 1 form keeps its stored text. */
    @Test
    public void upgradeKeepsANoteItCannotRead() throws Exception {
        legacyV1(v1("Rex"), "old body");
        start(Main.class);
        assertEquals("old body", legacyValue("SELECT [Note] FROM [Notes]"));
    }

    /** A legacy store of version 1 with PIN 5678, question "First pet?", the given answer and one note with the given text, both stored as given. */
    private void legacyV1(String answer, String note) throws Exception {
        // Writes settings row 1 with the PIN, a fixed device id and the question in v1 form, and
        // the answer as given. It also inserts one note whose body is stored as given.
        Database legacy = new Database(app.getSecretKey());
        SQLiteDatabase sql = legacy.getWritableDatabase();
        sql.execSQL("UPDATE [Settings] SET [AppID] = ?, [DeviceID] = ?, [QueryType] = ?, [AltID] = ? WHERE [_id] = 1",
                new Object[]{v1("5678"), v1("0f8fad5b-d9cb-469f-a165-70867728950e"), v1("First pet?"), answer});
        sql.execSQL("INSERT INTO [Notes]([Title],[Created],[Note]) VALUES(?,?,?)", new Object[]{"Old note", "Jan 2, 2012 10:20:30 AM", note});
        // Schema version 1 is what makes the next launch treat this store as version 1 and upgrade
        // it.
        sql.setVersion(1);
        legacy.close();
    }

    /**
     * Encrypts with an EncryptDecrypt set to database version 1, giving the stored form a version
     * 1 store holds.
     */
    private static String v1(String text) throws Exception {
        EncryptDecrypt cipher = new EncryptDecrypt();
        cipher.setDbVersion(1);
        return cipher.encrypt("", text);
    }

    /**
     * Returns the first column of the first row as stored, with no decryption, and closes both the
     * cursor and the store.
     */
    private String legacyValue(String query) {
        Database legacy = new Database(app.getSecretKey());
        android.database.Cursor c = legacy.getWritableDatabase().rawQuery(query, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        legacy.close();
        return value;
    }

    /** A text backup that cannot be written (here from a damaged store) shows the error section, and the backup does not start again. */
    @Test
    public void aBackupThatFailsShowsTheErrorOnce() throws Exception {
        // The first launch creates the store and its backup.
        start(Main.class);
        // With the backup gone and the store overwritten with bytes that are not a store, the next
        // launch queues a backup that cannot be written.
        new File(app.getFilesDir(), "safenotesv3.backup").delete();
        Files.write(new File(app.getFilesDir(), "safenotesv3.db").toPath(), "not a note store".getBytes());
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the test runs the backup by hand and can
        // count what gets queued.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Main main = start(Main.class);
        tasks.remove(0).run();
        ShadowLooper.idleMainLooper();
        // No second backup task is queued after the failure.
        assertTrue(tasks.isEmpty());
        assertTrue(main.findViewById(R.id.mainSectionErrorMessage).isShown());
        assertFalse(main.findViewById(R.id.mainSectionPinNumber).isShown());
    }

    /** With too little free space the store can still be destroyed from the menu. */
    @Test
    public void destroyDatabaseWithTooLittleSpace() throws Exception {
        protect("1234", "", "");
        // Ten free blocks out of 1000 is the same too-little-space state that
        // storageGuardShowsTheError uses.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 10, 10);
        File file = new File(app.getFilesDir(), "safenotesv3.db");
        Main main = start(Main.class);
        shadowOf(main).clickMenuItem(R.id.npKillDB);
        yes();
        yes();
        // The menu's destroy path still works while the space guard is showing.
        assertFalse(file.exists());
        assertTrue(main.isFinishing());
    }

    /** With too little free space the restore from the previous version still brings in the legacy notes. */
    @Test
    public void restoreFromThePreviousVersionWithTooLittleSpace() throws Exception {
        protect("1234", "", "");
        Database legacy = new Database(app.getSecretKey());
        NoteRecord old = new NoteRecord();
        old.SetTitle("Old note");
        old.SetNote("old body");
        old.SetIsNew(true);
        legacy.SaveRecord(old);
        legacy.close();
        app.setPreference("PVFIX6", "TRUE");
        // Low space is set after the legacy store is written, so only the launch and the restore
        // run under it.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 10, 10);
        Main main = start(Main.class);
        shadowOf(main).clickMenuItem(R.id.npRestorePrevious);
        yes();
        yes();
        assertTrue(main.isFinishing());
        assertEquals("[Old note]", titles().toString());
    }
}
