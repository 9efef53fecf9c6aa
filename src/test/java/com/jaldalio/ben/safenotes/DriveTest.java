/*
 * Tests Drive backup and restore of the note store against a LocalDriveServer started for each
 * test. The server's root URL reaches the app through the DriveRootUrl preference and also backs
 * the test's own Drive client. Setup must run in this order: the server first, because both the
 * client and the preference need its URL, then the preferences, then Main. Helpers seed notes and
 * set databaseChanged, list the copies named safenotesv3.db in the app's folder, download them and
 * read the local database file. Each test can then compare the uploaded bytes with the store
 * itself.
 */
package com.jaldalio.ben.safenotes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.notes.BackupRecord;
import localdrive.LocalDriveServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DriveTest extends AppTest {
    private LocalDriveServer server;
    private Drive drive;

    @Before
    public void driveService() throws Exception {
        server = LocalDriveServer.start();
        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        app.setPreference("DriveRootUrl", server.rootUrl());
        // BackupType 2 is one of the types that uploads, as the tests that switch to 1 and 3 show
        // by contrast.
        app.setPreference("BackupType", "2");
        start(Main.class);
        app.setLastActiveTime(System.currentTimeMillis());
    }

    @After
    public void stopDrive() {
        server.stop();
    }

    /** Drive's backup copies, trashed ones too, in the app's folder. */
    private List<File> backups(String trashed) throws Exception {
        // The folder is looked up by name among untrashed folders; with none, that empty list is
        // returned as is, so callers see no copies before the first upload.
        List<File> folders = drive.files().list().setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and name='Safe Notes App Data'").execute().getFiles();
        if (folders.isEmpty()) return folders;
        // The trashed argument is appended to the query unchanged: an empty string lists every
        // copy in the folder, trashed or not, while " and trashed=false" lists only the live one.
        return drive.files().list().setQ("'" + folders.get(0).getId() + "' in parents and name='safenotesv3.db'" + trashed).execute().getFiles();
    }

    private byte[] content(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drive.files().get(file.getId()).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }

    private byte[] database() throws Exception {
        return Files.readAllBytes(new java.io.File(app.getFilesDir(), "safenotesv3.db").toPath());
    }

    private void note(String title) throws Exception {
        BackupRecord note = new BackupRecord();
        note.setTitle(title);
        note.setNote("text of " + title);
        store().saveNote(note);
        // The flag is set by hand because the upload on return to the list depends on it; one test
        // shows a store with notes but a cleared flag is not uploaded.
        app.databaseChanged = true;
    }

    private List<Object> titles() throws Exception {
        List<Object> titles = new ArrayList<>();
        // Empty filters list every note; each row is a map keyed by column name, of which only
        // Title is read.
        for (Object row : store().searchNotes("", "", "", "")) titles.add(((Map<?, ?>) row).get("Title"));
        return titles;
    }

    private void googleAccount() {
        // A Google-type account lets the list upload without first asking to sign in.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
    }

    @Test
    public void aChangedStoreIsBackedUpToDriveOnReturnToTheList() throws Exception {
        googleAccount();
        note("First");
        // The controller is kept, unlike with start, so the same list can later be paused and
        // resumed.
        ActivityController<NoteList> list = Robolectric.buildActivity(NoteList.class, new Intent(app, NoteList.class)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(1, backups("").size());
        assertArrayEquals(database(), content(backups("").get(0)));
        // A successful upload clears the changed flag and records today's date as yyyyMMdd in
        // LastBackup.
        assertFalse(app.databaseChanged);
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()), app.getPreference("LastBackup", ""));
        assertNotNull(app.getPreference("LastBackupDate", null));

        note("Second");
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        // Two copies exist but only one is live: the earlier upload was trashed and the new one
        // holds the current database.
        assertEquals(2, backups("").size());
        assertEquals(1, backups(" and trashed=false").size());
        assertArrayEquals(database(), content(backups(" and trashed=false").get(0)));
    }

    @Test
    public void restoreFromDrivePutsTheBackedUpStoreBack() throws Exception {
        googleAccount();
        note("Kept");
        NoteList list = start(NoteList.class);
        // Added after the list's backup, which held only Kept, so the restore must drop it.
        note("Lost");
        shadowOf(list).clickMenuItem(R.id.nmenuRestoreDrive);
        // Confirming the dialog starts the download; idling the looper lets it finish before the
        // store is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Kept"), titles());
        assertEquals("Restore Complete. Restart Safe Notes to continue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theBannerIsLoadedOnceConsentAllowsAds() throws Exception {
        NoteList list = start(NoteList.class);
        assertSame(list.findViewById(R.id.adView), list.adView);
        assertNotNull(list.adRequest);
        assertTrue(ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(l -> l.msg.equals("Error: onAdLoaded")));
    }

    @Test
    public void withoutAnAccountTheSignInIntentLeadsOnToTheBackup() throws Exception {
        note("Signed");
        NoteList list = start(NoteList.class);
        ShadowActivity.IntentForResult signIn = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1111, signIn.requestCode);
        assertTrue(backups("").isEmpty());
        googleAccount();
        // The result carries the chosen account's name; with the account now present, the list
        // goes on to upload.
        shadowOf(list).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(database(), content(backups("").get(0)));
    }

    @Test
    public void onlyAChangedStoreWithNotesIsBackedUpAndOnlyForDriveTypes() throws Exception {
        googleAccount();
        // A changed flag with no notes yet must not upload.
        app.databaseChanged = true;
        start(NoteList.class);
        note("One");
        // Type 1 does not upload to Drive, even with a changed store that holds a note.
        app.setPreference("BackupType", "1");
        start(NoteList.class);
        app.setPreference("BackupType", "2");
        app.databaseChanged = false;
        start(NoteList.class);
        assertTrue(backups("").isEmpty());
        // Type 3 with the flag set uploads, giving the test's first copy.
        app.setPreference("BackupType", "3");
        app.databaseChanged = true;
        start(NoteList.class);
        assertArrayEquals(database(), content(backups("").get(0)));
    }

    @Test
    public void restoreWithNoCopyOnDriveLeavesTheStore() throws Exception {
        googleAccount();
        note("Only");
        // The restore is still offered when the backup type does not upload, and it then finds no
        // copy.
        app.setPreference("BackupType", "1");
        NoteList list = start(NoteList.class);
        shadowOf(list).clickMenuItem(R.id.nmenuRestoreDrive);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Backup database was not found on Google Drive. Restore failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Only"), titles());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aBackupThatFailsRecordsNoBackupDate() throws Exception {
        googleAccount();
        note("First");
        // With the server down, the folder search fails before any upload, so LastBackupDate stays
        // unset.
        server.stop();
        start(NoteList.class);
        ShadowLooper.idleMainLooper();
        assertEquals("Could not search for SafeNotes folder on Google Drive.", ShadowToast.getTextOfLatestToast());
        assertNull(app.getPreference("LastBackupDate", null));
    }

    @Test
    public void backingOutOfTheSignInLeavesTheListWithoutAskingAgain() throws Exception {
        note("Unsigned");
        ActivityController<NoteList> list = Robolectric.buildActivity(NoteList.class, new Intent(app, NoteList.class)).setup();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult signIn = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(1111, signIn.requestCode);
        // Clearing the recorded starts makes the later null check see only a request made after
        // the result.
        shadowOf(list.get()).clearNextStartedActivities();
        list.pause().stop();
        // The cancelled result arrives while the list is stopped, as when the user backs out of
        // the sign-in screen.
        shadowOf(list.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        list.restart().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
        assertFalse(list.get().isFinishing());
        assertTrue(backups("").isEmpty());
    }
}
