/*
 * Covers the screens outside the list and editor: EmailOpen replacing the note store from a mailed
 * file, Help choosing its text and locking, and the settings save with the Android backup agent.
 * The store tests move the PIN from DUMY to 2468 and read it back afterwards to tell which
 * database is in place. They also check the .old and .temp files beside safenotesv3.db. answer
 * presses a dialog button and returns the message of the dialog that follows.
 */
package com.jaldalio.ben.safenotes;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OtherScreensTest extends AppTest {

    /**
     * Presses a button on the latest alert dialog, idles the looper and returns the message of
     * whichever dialog is latest afterwards, the one the click led to.
     */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** An e-mailed note store opened from a file: Uri replaces the current one after Yes. */
    @Test
    public void mailedStoreReplacesTheDatabase() throws Exception {
        start(Main.class);
        File db = new File(app.getFilesDir(), "safenotesv3.db");
        File mailed = new File(app.getCacheDir(), "mailed.db");
        // The copy is taken while the PIN is 2468, then the PIN goes back to DUMY; reading 2468
        // later proves the mailed copy replaced the database.
        store().changePin("DUMY", "2468");
        Files.copy(db.toPath(), mailed.toPath());
        store().changePin("2468", "DUMY");

        EmailOpen open = start(EmailOpen.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(mailed)));
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).startsWith("Your database has been replaced"));
        // The replaced database is kept as safenotesv3.old.
        assertTrue(new File(app.getFilesDir(), "safenotesv3.old").exists());
        assertEquals("2468", store().getPinNumber());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(open.isFinishing());
    }

    /** A content: Uri that is not a note store is refused and the database stays. */
    @Test
    public void mailedFileThatIsNoStoreIsRefused() throws Exception {
        start(Main.class);
        store().changePin("DUMY", "2468");
        Uri uri = Uri.parse("content://mail.attachments/notes.db");
        // The resolver shadow serves plain text for this Uri, which EmailOpen must refuse.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("not a database".getBytes()));

        start(EmailOpen.class, new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("This file is not a valid Safe Notes database file.", answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(app.getFilesDir(), "safenotesv3.old").exists());
        // Neither a copy of the old store nor a staged copy is left behind, and the PIN shows the
        // old database remains.
        assertFalse(new File(app.getFilesDir(), "safenotesv3.temp").exists());
        assertEquals("2468", store().getPinNumber());
    }

    /** Help shows the text of the screen that opened it, and closes after a minute away. */
    @Test
    public void helpShowsEachScreensTextAndLocks() {
        // The padded, capitalised Settings entry must still select the settings help.
        String[] screens = {"pin", "list", "edit", " Settings "};
        int[] texts = {R.string.pinScreenHelp, R.string.noteListHelp, R.string.noteEditHelp, R.string.settingsHelp};
        for (int i = 0; i < screens.length; i++) {
            app.setLastActiveTime(System.currentTimeMillis());
            Help help = start(Help.class, new Intent().putExtra("screen", screens[i]));
            assertEquals(app.getString(texts[i]), ((TextView) help.findViewById(R.id.helpMessageText)).getText().toString());
            assertFalse(help.isFinishing());
        }
        // 61 seconds without activity is past the one-minute limit, so Help finishes at once.
        app.setLastActiveTime(System.currentTimeMillis() - 61000);
        assertTrue(start(Help.class, new Intent().putExtra("screen", "pin")).isFinishing());
    }

    /** Saving settings tells the backup service; the agent backs up the settings and the store only for local backup types. */
    @Test
    public void androidBackupFollowsTheBackupType() throws Exception {
        start(Main.class);
        app.setLastActiveTime(System.currentTimeMillis());
        start(Settings.class).findViewById(R.id.saveSettingsBtn).performClick();
        // Saving settings marks the app's backup data as changed.
        assertTrue(((ShadowBackupManager) shadowOf(new BackupManager(app))).isDataChanged());

        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        // The agent's helpers are read by reflection: prefs backs up the SETTINGS preference group
        // and notedata the safenotesv3.db file.
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertArrayEquals(new String[]{"SETTINGS"}, ReflectionHelpers.getField((SharedPreferencesBackupHelper) helpers.get("prefs"), "mPrefGroups"));
        assertArrayEquals(new String[]{"safenotesv3.db"}, ReflectionHelpers.getField((FileBackupHelper) helpers.get("notedata"), "mFiles"));

        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // Each type is stored as a string preference, and LastBackupDate is reset to NEVER before
        // the agent runs; the assertion message names the type that failed.
        for (String type : new String[]{"0", "1", "2", "3"}) {
            app.setPreference("BackupType", type);
            app.setPreference("LastBackupDate", "NEVER");
            // There is no old state, and the output is a fresh instance from the factory.
            agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
            boolean local = type.equals("1") || type.equals("3");
            assertEquals(type, local, !app.getPreference("LastBackupDate", "NEVER").equals("NEVER"));
        }
    }

    /** A mailed file that can no longer be read is reported, and the database stays. */
    @Test
    public void mailedFileThatCannotBeReadIsReported() throws Exception {
        start(Main.class);
        store().changePin("DUMY", "2468");
        // gone.db is never written, so opening it fails after Yes and the store keeps PIN 2468.
        EmailOpen open = start(EmailOpen.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "gone.db"))));
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).startsWith("Your database was not replaced"));
        assertFalse(new File(app.getFilesDir(), "safenotesv3.old").exists());
        assertEquals("2468", store().getPinNumber());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(open.isFinishing());
    }
}
