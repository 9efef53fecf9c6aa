/*
 * Exercises the note list under Robolectric: listing, opening and long-press menus, sorting,
 * searching, local and e-mailed backups and restores, help and settings, and the PIN lock on
 * returning to an open note. Notes are written straight to the store before the list starts. dated
 * gives notes chosen stored dates by editing a text backup and restoring it. Helpers drive menus
 * and dialogs and idle the main looper after each click. column lays the ListView out so its rows
 * exist before they are read. The lc field links openNoteWithPinSet to pinReopens, which must run
 * in that order.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.notes.BackupRecord;
import app.notes.NoteDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NoteListTest extends AppTest {

    /**
     * Saves a note flagged as new and returns the id the store assigned.
     */
    private long note(String title, String body) throws Exception {
        BackupRecord r = new BackupRecord();
        r.setTitle(title);
        r.setNote(body);
        r.setNew(true);
        store().saveNote(r);
        return r.getId();
    }

    /** Notes as title, body, stored date; the dates are set through a text backup of them. */
    private void dated(String... tbd) throws Exception {
        // Arguments come in triples, so only each title and the body after it are saved here; the
        // dates are applied below.
        for (int i = 0; i < tbd.length; i += 3) note(tbd[i], tbd[i + 1]);
        File f = new File(app.getCacheDir(), "dated.backup");
        // The loop below assumes each saved note appears, in saving order, as a line starting
        // Record= with pipe-separated fields, the second of which it replaces with the date.
        store().exportBackup(f.getPath());
        List<String> lines = Files.readAllLines(f.toPath());
        // n starts at the first date, index 2, and moves on by 3 per Record line; with FRUIT the
        // records get the Banana, apple and Cherry dates in turn.
        for (int i = 0, n = 2; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("Record=")) continue;
            // split takes a regex, so the pipe is escaped; join puts the fields back with the same
            // separator.
            String[] p = lines.get(i).split("\\|");
            p[1] = tbd[n];
            n += 3;
            lines.set(i, String.join("|", p));
        }
        Files.write(f.toPath(), lines);
        // Restoring the edited backup replaces the stored notes with copies carrying the chosen
        // dates.
        store().restoreBackup(f.getPath());
    }

    private NoteList list() {
        // Sets the last active time to now before starting the list; the PIN tests show that an
        // old time makes screens finish.
        app.setLastActiveTime(System.currentTimeMillis());
        return start(NoteList.class);
    }

    private static void menu(Activity a, int id) {
        // Selects the item from the shadow's options menu and idles the looper so any dialog or
        // activity it posts is in place.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    private static void pick(int item) {
        // Clicks an item in the latest alert dialog's list, such as a long-press, sort or search
        // choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> column(NoteList nl, int id) {
        ListView lv = nl.getListView();
        // Rows become children only after layout; 480 by 2000 pixels gives room for the few rows
        // these tests use, and only rows fitting that height are read.
        lv.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String status(NoteList nl) {
        return ((TextView) nl.findViewById(R.id.listStatus)).getText().toString();
    }

    @Test
    public void listsNotesWithDatesAndCountOrTheEmptyMessage() throws Exception {
        // Starting from Main with no notes ends on the list, which shows the empty message and no
        // rows.
        NoteList empty = (NoteList) follow(start(Main.class));
        TextView message = empty.findViewById(android.R.id.empty);
        assertEquals(app.getString(R.string.emptymessage), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(column(empty, R.id.listTitle).isEmpty());

        note("Alpha", "a");
        note("Beta", "b");
        NoteList nl = list();
        assertEquals("Total of 2 notes", status(nl));
        assertEquals(Arrays.asList("Alpha", "Beta"), column(nl, R.id.listTitle));
        // Created dates use the default locale's medium date format, possibly followed by more
        // text, so only the prefix is compared.
        String today = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date());
        for (String date : column(nl, R.id.listCreated)) assertTrue(date, date.startsWith(today));
    }

    @Test
    public void addNoteAndTappingARowOpenTheEditor() throws Exception {
        long id = note("Groceries", "milk");
        NoteList nl = list();
        menu(nl, R.id.menuAddNote);
        EditNote fresh = (EditNote) follow(nl);
        // Add note resets the app's note id to 0, and the editor opens with an empty title.
        assertEquals(0, app.getNoteId());
        assertEquals("", ((EditText) fresh.findViewById(R.id.notetitle)).getText().toString());

        ListView lv = nl.getListView();
        // Called only for its layout, so row 0 exists to be clicked.
        column(nl, R.id.listTitle);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        EditNote open = (EditNote) follow(nl);
        assertEquals(id, app.getNoteId());
        assertEquals("Groceries", ((EditText) open.findViewById(R.id.notetitle)).getText().toString());
        assertEquals("milk", ((EditText) open.findViewById(R.id.filebody)).getText().toString());
    }

    @Test
    public void longPressEditsOrDeletesAfterConfirming() throws Exception {
        note("Keep", "k");
        long id = note("Drop", "d");
        NoteList nl = list();
        ListView lv = nl.getListView();
        column(nl, R.id.listTitle);
        // The default order is by title ignoring case, as the sort test shows with apple before
        // Banana, so row 0 is Drop.
        lv.getChildAt(0).performLongClick();
        assertEquals("Drop", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Item 0 of the long-press menu opens the editor on that note; item 1 asks before
        // deleting.
        pick(0);
        assertEquals(EditNote.class.getName(), shadowOf(nl).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id, app.getNoteId());

        lv.getChildAt(0).performLongClick();
        pick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this note?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The deleted id reads back with an empty title, and the list and count drop to Keep
        // alone.
        assertEquals("", store().getNote(id).getTitle());
        assertEquals(Arrays.asList("Keep"), column(nl, R.id.listTitle));
        assertEquals("Total of 1 notes", status(nl));
    }

    /**
     * Triples for dated: title, body, stored date. Title case differs and the date order differs
     * from the title order, so title and date sorts give different lists.
     */
    private static final String[] FRUIT = {"Banana", "yellow fruit", "2021-06-01 10:00:00",
            "apple", "red fruit", "2023-01-15 10:00:00", "Cherry", "red stone fruit", "2022-03-10 10:00:00"};

    @Test
    public void sortByTitleOrDateTogglesTheDirection() throws Exception {
        dated(FRUIT);
        NoteList nl = list();
        // The list starts in ascending title order ignoring case, so lowercase apple comes first.
        assertEquals(Arrays.asList("apple", "Banana", "Cherry"), column(nl, R.id.listTitle));
        // Item 0 sorts by title and item 1 by date. The first title pick gives ascending order,
        // and a repeat flips it to descending. The first date pick gives oldest first (Banana,
        // Cherry, apple), and a repeat gives newest first.
        String[][] expected = {{"apple", "Banana", "Cherry"}, {"Cherry", "Banana", "apple"},
                {"Banana", "Cherry", "apple"}, {"apple", "Cherry", "Banana"}};
        int[] items = {0, 0, 1, 1};
        for (int i = 0; i < items.length; i++) {
            menu(nl, R.id.menuSort);
            pick(items[i]);
            assertEquals(Arrays.asList(expected[i]), column(nl, R.id.listTitle));
        }
    }

    /**
     * The picked item chooses the field: 0 title, 1 note text, 2 date. For the first two an input
     * dialog then takes the text.
     */
    private static void search(NoteList nl, int field, String text) {
        menu(nl, R.id.menuSearch);
        pick(field);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.txtSearchPass)).setText(text);
        press(input, DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean homeShown(NoteList nl) {
        android.view.Menu m = shadowOf(nl).getOptionsMenu();
        nl.onPrepareOptionsMenu(m);
        return m.findItem(R.id.menuHome).isVisible();
    }

    @Test
    public void searchByTitleNoteOrDateAndHomeClearsIt() throws Exception {
        dated(FRUIT);
        NoteList nl = list();
        // Home is hidden while the full list shows and appears once a search filters it.
        assertFalse(homeShown(nl));
        // The title search ignores case and matches inside titles, so ERR finds only Cherry.
        search(nl, 0, "ERR");
        assertEquals(Arrays.asList("Cherry"), column(nl, R.id.listTitle));
        assertTrue(homeShown(nl));
        menu(nl, R.id.menuHome);
        assertEquals(3, column(nl, R.id.listTitle).size());
        assertFalse(homeShown(nl));

        // red occurs in the bodies of apple and Cherry, not Banana.
        search(nl, 1, "red");
        assertEquals(Arrays.asList("apple", "Cherry"), column(nl, R.id.listTitle));

        menu(nl, R.id.menuSearch);
        pick(2);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is the third month; with day 10 it matches
        // only Cherry's stored day.
        picker.getDatePicker().updateDate(2022, 2, 10);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Cherry"), column(nl, R.id.listTitle));
        assertEquals("Total of 1 notes", status(nl));
    }

    /** Regression: a second note-text search showed the first search's results. */
    @Test
    public void aSecondNoteSearchShowsItsOwnResults() throws Exception {
        dated(FRUIT);
        NoteList nl = list();
        search(nl, 1, "red");
        assertEquals(Arrays.asList("apple", "Cherry"), column(nl, R.id.listTitle));
        // yellow is only in Banana's body, so seeing apple and Cherry here would mean the earlier
        // search's list was shown.
        search(nl, 1, "yellow");
        assertEquals(Arrays.asList("Banana"), column(nl, R.id.listTitle));
    }

    private File db() {
        // The note store file, which the backups below are compared against byte for byte.
        return new File(app.getFilesDir(), "safenotesv3.db");
    }

    private List<String> stored() throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads titles from the rows returned for empty criteria; each row is a Map with a Title
        // key.
        for (Object row : store().searchNotes("", "", "", "")) titles.add((String) ((java.util.Map) row).get("Title"));
        return titles;
    }

    @Test
    public void localBackupCopiesTheDatabaseToThePickedFile() throws Exception {
        note("Alpha", "a");
        NoteList nl = list();
        menu(nl, R.id.menuExport);
        // Confirming the prompt starts, with request code 1, a wrapper intent whose EXTRA_INTENT
        // is a create-document request titled safenotesv3backup.db.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        IntentForResult asked = shadowOf(nl).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        Intent create = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("safenotesv3backup.db", create.getStringExtra(Intent.EXTRA_TITLE));

        File out = new File(app.getCacheDir(), "picked.db");
        // The picked file is filled with zeros, 100 bytes longer than the database, so the
        // equality check below also shows the copy leaves no extra bytes behind.
        Files.write(out.toPath(), new byte[(int) db().length() + 100]);
        shadowOf(nl).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        ShadowLooper.idleMainLooper();
        assertEquals("Database Backup was successful", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(db().toPath()), Files.readAllBytes(out.toPath()));
    }

    private void restore(NoteList nl, File picked) {
        // Confirms the prompt, checks the document pick uses request code 2, and answers it with
        // the given file.
        menu(nl, R.id.menuImportLocal);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        IntentForResult asked = shadowOf(nl).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);
        shadowOf(nl).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void localRestoreReplacesTheNotesFromADatabaseOrATextBackup() throws Exception {
        note("Old", "o");
        File copy = new File(app.getCacheDir(), "copy.db");
        // copy.db and copy.backup both hold only Old. New and Newer are added afterwards to show
        // that each restore drops them.
        Files.copy(db().toPath(), copy.toPath());
        File text = new File(app.getCacheDir(), "copy.backup");
        store().exportBackup(text.getPath());
        note("New", "n");
        NoteList nl = list();
        restore(nl, copy);
        assertEquals("Database Restore was successful", ShadowToast.getTextOfLatestToast());
        // A database restore also asks for a restart.
        assertEquals("Restore Complete. Restart Safe Notes to continue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Arrays.asList("Old"), stored());

        note("Newer", "n");
        restore(nl, text);
        assertEquals("Database Restore was successful", ShadowToast.getTextOfLatestToast());
        // The text backup restores the same single note.
        assertEquals(Arrays.asList("Old"), stored());
    }

    @Test
    public void restoringAFileThatIsNoBackupSaysSoAndKeepsTheNotes() throws Exception {
        note("Kept", "k");
        File bad = new File(app.getCacheDir(), "bad.txt");
        // One plain line is neither a database nor a text backup.
        Files.write(bad.toPath(), "hello\n".getBytes());
        restore(list(), bad);
        assertEquals("Not a valid Safe Notes backup file.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kept"), stored());
    }

    @Test
    public void emailBackupSharesACopyThroughTheFileProvider() throws Exception {
        note("Alpha", "a");
        NoteList nl = list();
        // This menu item is the e-mail backup: it copies the store to temp/safenotesbackup.db
        // under files and shares that copy through a chooser around ACTION_SEND.
        menu(nl, R.id.nmenuBackupDrive);
        Intent chooser = shadowOf(nl).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream is a content Uri from the app's file provider, not a file Uri.
        assertEquals("com.jaldalio.ben.safenotes.provider", stream.getAuthority());
        File copy = new File(app.getFilesDir(), "temp/safenotesbackup.db");
        assertArrayEquals(Files.readAllBytes(db().toPath()), Files.readAllBytes(copy.toPath()));
        // Reading through the content resolver must give the same bytes as the copy.
        assertArrayEquals(Files.readAllBytes(copy.toPath()), app.getContentResolver().openInputStream(stream).readAllBytes());
    }

    /** A copy that cannot be written (a file stands where its folder goes) is not mailed. */
    @Test
    public void emailBackupThatCannotBeCopiedIsNotSent() throws Exception {
        note("Alpha", "a");
        // An empty file named temp stands where the copy's folder must be created.
        Files.write(new File(app.getFilesDir(), "temp").toPath(), new byte[0]);
        NoteList nl = list();
        menu(nl, R.id.nmenuBackupDrive);
        // No chooser starts; a toast reports the failure instead.
        assertNull(shadowOf(nl).getNextStartedActivity());
        assertEquals("The database could not be prepared for emailing.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * List controller set by openNoteWithPinSet and reused by pinReopens to restart the list that
     * stayed stopped behind the editor.
     */
    private ActivityController<NoteList> lc;

    /** With PIN 1234 set, taps the only note of the list; returns the editor it opens, with the list stopped behind it. */
    private ActivityController<EditNote> openNoteWithPinSet() throws Exception {
        NoteDatabase sdb = store();
        // Moves the PIN from DUMY to 1234 and stores the device id string as is, so entering 1234
        // on Main later opens the list.
        sdb.changePin("DUMY", "1234");
        sdb.setDeviceId("1234|DUMY|DUMY");
        app.setLastActiveTime(System.currentTimeMillis());
        lc = Robolectric.buildActivity(NoteList.class, new Intent(app, NoteList.class)).setup();
        NoteList nl = lc.get();
        ListView lv = nl.getListView();
        column(nl, R.id.listTitle);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The list is stopped, as it would be behind the editor it started.
        lc.pause().stop();
        return Robolectric.buildActivity(EditNote.class, shadowOf(nl).getNextStartedActivity()).setup();
    }

    /** The editor has closed: the list hands over to Main, the PIN opens the list again and it reopens the note. */
    private void pinReopens(ActivityController<EditNote> ec, long id) throws Exception {
        assertTrue(ec.get().isFinishing());
        // Restarting the list after the editor closed makes the list finish and lead to Main.
        lc.restart().resume();
        assertTrue(lc.get().isFinishing());
        Main main = (Main) follow(lc.get());
        assertFalse(main.isFinishing());
        // Keys are found by tag inside mainTableLayout; entering 1234 opens the list, which goes
        // on to the note whose id is still set.
        for (String key : new String[]{"1", "2", "3", "4"}) {
            main.findViewById(R.id.mainTableLayout).findViewWithTag(key).performClick();
        }
        NoteList again = (NoteList) follow(main);
        EditNote reopened = (EditNote) follow(again);
        assertEquals(id, app.getNoteId());
        assertEquals("Secret", ((EditText) reopened.findViewById(R.id.notetitle)).getText().toString());
    }

    @Test
    public void afterAMinuteAwayMainAsksForThePinAndTheOpenNoteReopens() throws Exception {
        long id = note("Secret", "s");
        ActivityController<EditNote> ec = openNoteWithPinSet();
        ec.pause().stop();

        // Two minutes back is past the one-minute limit, so resuming the editor finishes it.
        app.setLastActiveTime(System.currentTimeMillis() - 120000);
        ec.restart().resume();
        pinReopens(ec, id);
    }

    /** Help opened from the editor: a quick return keeps the note; Help closed by the lock leads to the PIN. */
    @Test
    public void helpClosedByTheLockOverTheEditorAsksForThePin() throws Exception {
        long id = note("Secret", "s");
        ActivityController<EditNote> ec = openNoteWithPinSet();
        // First pass: Help is reopened at once, so it stays and the editor resumes on the note.
        // Second pass: the time is two minutes back, so Help finishes on resume and the editor
        // finishes too, which pinReopens checks.
        for (long away : new long[]{0, 120000}) {
            shadowOf(ec.get()).clickMenuItem(R.id.opt_Help);
            ec.pause().stop();
            ActivityController<Help> hc = Robolectric.buildActivity(Help.class, shadowOf(ec.get()).getNextStartedActivity()).setup();
            hc.pause().stop();
            app.setLastActiveTime(System.currentTimeMillis() - away);
            hc.restart().resume();
            assertEquals(away > 0, hc.get().isFinishing());
            // Help is destroyed before the editor resumes, as when it finishes and returns.
            hc.pause().stop().destroy();
            ec.restart().resume();
            if (away == 0) {
                assertFalse(ec.get().isFinishing());
                assertEquals("Secret", ((EditText) ec.get().findViewById(R.id.notetitle)).getText().toString());
            }
        }
        pinReopens(ec, id);
    }

    @Test
    public void menuOpensSettingsAndTheListsHelp() throws Exception {
        NoteList nl = list();
        menu(nl, R.id.menuSettings);
        Activity settings = follow(nl);
        assertTrue(settings instanceof Settings);
        assertFalse(settings.isFinishing());
        menu(nl, R.id.menuHelp);
        Intent help = shadowOf(nl).peekNextStartedActivity();
        // The screen extra tells Help which screen opened it; list selects the note list help.
        assertEquals("list", help.getStringExtra("screen"));
        Help screen = (Help) follow(nl);
        assertEquals(app.getString(R.string.noteListHelp),
                ((TextView) screen.findViewById(R.id.helpMessageText)).getText().toString());
    }

    /** A text backup cut short after its first field fails before anything is deleted. */
    @Test
    public void restoringABackupCutShortKeepsTheNotes() throws Exception {
        note("Kept", "k");
        File cut = new File(app.getCacheDir(), "cut.backup");
        store().exportBackup(cut.getPath());
        String text = new String(Files.readAllBytes(cut.toPath()));
        // Keeps only the text before the first pipe, cutting the backup after its first field.
        Files.write(cut.toPath(), text.substring(0, text.indexOf('|')).getBytes());
        restore(list(), cut);
        // Only failure is required, not a particular message; the stored note must survive.
        assertNotEquals("Database Restore was successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Kept"), stored());
    }
}
