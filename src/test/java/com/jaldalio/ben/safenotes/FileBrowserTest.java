/*
 * Drives the editor's export and import through the file browser under Robolectric. A test opens
 * an EditNote and grants the storage permission through onRequestPermissionsResult. It then takes
 * the browser intent the editor starts for a result, builds the browser from that intent, taps
 * rows and buttons, and hands the browser's result back to the editor with receiveResult. Request
 * code 1 yields a save browser and 2 an open browser. Setup writes a docs folder holding in.txt
 * under the note database's external directory.
 */
package com.jaldalio.ben.safenotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.notes.BackupRecord;
import app.notes.NoteDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file browser as the editor uses it below Android Q, once storage permission is granted. */
public class FileBrowserTest extends AppTest {
    /**
     * The docs folder made for each test; browser paths and result extras are compared against its
     * path.
     */
    private File folder;
    /**
     * Controller of the editor last built by open, kept so the import test can stop and restart
     * that same editor around the result.
     */
    private ActivityController<EditNote> editor;

    @Before
    public void folders() throws Exception {
        folder = new File(NoteDatabase.getExternalDirectory(), "docs");
        // mkdirs returns false when nothing was created, so this fails if docs already exists or
        // cannot be made.
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "in.txt").toPath(), "Imported\nline 1".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An empty title skips saving and leaves id 0, which the import and cancel tests use to open
     * the editor on no stored note.
     */
    private EditNote open(String title, String body) throws Exception {
        long id = 0;
        if (title.length() > 0) {
            BackupRecord r = new BackupRecord();
            r.setTitle(title);
            r.setNote(body);
            store().saveNote(r);
            id = r.getId();
        }
        app.setNoteId(id);
        // Sets the last active time to now before the editor is set up; other tests show that an
        // old time makes screens finish.
        app.setLastActiveTime(System.currentTimeMillis());
        editor = Robolectric.buildActivity(EditNote.class, new Intent(app, EditNote.class)).setup();
        return editor.get();
    }

    /** The browser the editor asks for after the permission request with the given code. */
    private Intent asked(EditNote ed, int permissionRequest) {
        // Grants WRITE_EXTERNAL_STORAGE for the given request code; the editor reacts by starting
        // the browser, whose intent is read back as the next activity started for a result.
        ed.onRequestPermissionsResult(permissionRequest, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(ed).getNextStartedActivityForResult().intent;
    }

    private FileBrowser browse(Intent asked) {
        // Copies the editor's intent so the browser gets its extras such as DialogType, then idles
        // the main looper so work posted during setup has run before rows are tapped.
        FileBrowser fb = Robolectric.buildActivity(FileBrowser.class, new Intent(asked)).setup().get();
        ShadowLooper.idleMainLooper();
        return fb;
    }

    private void tap(FileBrowser fb, String name) {
        ListView list = fb.getListView();
        // Scans only rows currently laid out as children and clicks the first whose entry_name
        // matches exactly; the test fails when none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.entry_name)).getText().toString().equals(name)) {
                // Both position and id are passed as the child index.
                list.performItemClick(list.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + name);
    }

    private String path(FileBrowser fb) {
        // The title view shows the current folder path, ending in a slash as the tests compare it.
        return ((TextView) fb.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void exportSavesTheNoteUnderTheFolderAndNameChosenInTheBrowser() throws Exception {
        EditNote ed = open("Plan", "buy milk");
        Intent asked = asked(ed, 1);
        assertEquals("save", asked.getStringExtra("DialogType"));
        FileBrowser fb = browse(asked);
        // The save browser proposes the note title plus .txt as the file name.
        assertEquals("Plan.txt", ((EditText) fb.findViewById(R.id.fileNameEdit)).getText().toString());
        tap(fb, "docs");
        assertEquals(folder.getPath() + "/", path(fb));
        // Going up with .. and back into docs must land in the same folder before OK.
        tap(fb, "..");
        tap(fb, "docs");
        fb.findViewById(R.id.okButton).performClick();

        assertTrue(fb.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        Intent result = shadowOf(fb).getResultIntent();
        assertEquals(folder.getPath() + "/", result.getStringExtra("DialogPath"));
        assertEquals("Plan.txt", result.getStringExtra("DialogFile"));
        // Plan.txt does not exist yet, so no replacement is reported; the default true makes a
        // missing extra fail.
        assertFalse(result.getBooleanExtra("DialogFileReplace", true));
        File out = new File(folder, "Plan.txt");
        assertEquals(Uri.fromFile(out), result.getData());

        // The file is written only when the editor receives the result; title and body are joined
        // by CRLF.
        shadowOf(ed).receiveResult(asked, Activity.RESULT_OK, result);
        assertEquals("Plan\r\nbuy milk", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportOverAnExistingFileAsksFirst() throws Exception {
        // Overwrites in.txt so that the note titled in proposes a name that already exists in
        // docs.
        Files.write(new File(folder, "in.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        EditNote ed = open("in", "new text");
        Intent asked = asked(ed, 1);
        FileBrowser fb = browse(asked);
        tap(fb, "docs");
        fb.findViewById(R.id.okButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the overwrite question leaves the browser open for another choice.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(fb.isFinishing());

        fb.findViewById(R.id.okButton).performClick();
        // Accepting the same question finishes with DialogFileReplace set, and the editor then
        // overwrites in.txt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent result = shadowOf(fb).getResultIntent();
        assertTrue(result.getBooleanExtra("DialogFileReplace", false));
        shadowOf(ed).receiveResult(asked, shadowOf(fb).getResultCode(), result);
        assertEquals("in\r\nnew text", new String(Files.readAllBytes(new File(folder, "in.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importReadsTheFileOpenedInTheBrowser() throws Exception {
        EditNote ed = open("", "");
        Intent asked = asked(ed, 2);
        assertEquals("open", asked.getStringExtra("DialogType"));
        FileBrowser fb = browse(asked);
        // In open mode OK stays disabled until a file row is tapped.
        assertFalse(fb.findViewById(R.id.okButton).isEnabled());
        tap(fb, "docs");
        tap(fb, "in.txt");
        assertTrue(fb.findViewById(R.id.okButton).isEnabled());
        fb.findViewById(R.id.okButton).performClick();

        Intent result = shadowOf(fb).getResultIntent();
        File in = new File(folder, "in.txt");
        // For an open, DialogPath carries the full file path and DialogFile is empty, unlike the
        // save result, which splits folder and name.
        assertEquals(in.getPath(), result.getStringExtra("DialogPath"));
        assertEquals("", result.getStringExtra("DialogFile"));
        assertEquals(Uri.fromFile(in), result.getData());

        // The editor is stopped before the result and restarted after, as when the browser is in
        // front; title and body are checked after resume.
        editor.pause().stop();
        shadowOf(ed).receiveResult(asked, Activity.RESULT_OK, result);
        editor.restart().resume();
        assertEquals("Imported", ((TextView) ed.findViewById(R.id.notetitle)).getText().toString());
        assertEquals("line 1", ((TextView) ed.findViewById(R.id.filebody)).getText().toString());
    }

    @Test
    public void cancelReturnsNoChoice() throws Exception {
        Intent asked = asked(open("", ""), 2);
        FileBrowser fb = browse(asked);
        fb.findViewById(R.id.cancelButton).performClick();
        assertTrue(fb.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
        // A cancelled browser still sets a result intent, but one with no data Uri.
        assertNull(shadowOf(fb).getResultIntent().getData());
    }
}
