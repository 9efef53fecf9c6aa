/*
 * Tests the note editor as a user drives it: saving on leave, formatting spans and the button
 * images that mirror them, bullets across Enter, read mode and links, revert, import and export
 * through document pickers, sending, an undecryptable note and help. Notes are seeded straight
 * into the store. open points the app at a note id and builds the editor; leave tears the editor
 * down and clears the app's stashed records. Most checks therefore reopen the note and read the
 * spans back from what was saved, not from the live view.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.notes.BackupRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditNoteTest extends AppTest {
    private ActivityController<EditNote> editor;

    /**
     * Returns the id the record holds after saving, which open and getNote then take.
     */
    private long note(String title, String body) throws Exception {
        BackupRecord r = new BackupRecord();
        r.setTitle(title);
        r.setNote(body);
        store().saveNote(r);
        return r.getId();
    }

    private EditNote open(long id) {
        // Id 0 opens a new, empty note.
        app.setNoteId(id);
        app.setLastActiveTime(System.currentTimeMillis());
        editor = Robolectric.buildActivity(EditNote.class, new Intent(app, EditNote.class)).setup();
        // Idling runs what the editor posts during setup, such as the error dialog for a note that
        // cannot be read.
        ShadowLooper.idleMainLooper();
        return editor.get();
    }

    /** Leaves the editor and returns to the list, which drops the editor's stashed records. */
    private void leave() {
        editor.pause().stop().destroy();
        // Cleared so that the next open starts from the stored note.
        app.currentNote = null;
        app.savedNote = null;
    }

    private EditText body(Activity a) {
        return a.findViewById(R.id.filebody);
    }

    private EditText title(Activity a) {
        return a.findViewById(R.id.notetitle);
    }

    private int notes() throws Exception {
        return store().searchNotes(null, null, "", "").size();
    }

    private int image(Activity a, int button) {
        // Gives the drawable resource the button currently shows; it switches between the plain
        // and the _pressed image with the formatting at the caret.
        return shadowOf(((ImageButton) a.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the first note of the list the way NoteList does after the editor closes. */
    private EditNote reopenFromList() throws Exception {
        NoteList list = start(NoteList.class);
        ListView rows = list.findViewById(android.R.id.list);
        shadowOf(rows).performItemClick(0);
        // The editor is built from the intent the list started, so it opens the note the way a row
        // click does.
        editor = Robolectric.buildActivity(EditNote.class, shadowOf(list).getNextStartedActivity()).setup();
        return editor.get();
    }

    @Test
    public void leavingSavesNewAndEditedNotesButNotAnEmptyOne() throws Exception {
        // Leaving an untouched new note stores nothing.
        EditNote ed = open(0);
        leave();
        assertEquals(0, notes());

        ed = open(0);
        body(ed).setText("milk");
        leave();
        // After the save, the app's note id holds the new note's id; a note left without a title
        // is stored as No Title.
        BackupRecord saved = store().getNote(app.getNoteId());
        assertEquals("No Title", saved.getTitle());
        assertEquals("milk", saved.getNote());

        ed = open(saved.getId());
        assertEquals("No Title", title(ed).getText().toString());
        title(ed).setText("Shopping");
        // The reopened, retitled note is updated in place, so the count stays at one.
        leave();
        assertEquals(1, notes());
        assertEquals("Shopping", store().getNote(saved.getId()).getTitle());
    }

    @Test
    public void formattingTheSelectionIsShownOnTheButtonsAndKeptWhenTheNoteReopens() throws Exception {
        EditNote ed = open(note("Styles", "bold text here"));
        EditText body = body(ed);
        body.requestFocus();
        // Selects the word bold; each of the five buttons then applies its style to that range.
        body.setSelection(0, 4);
        for (int button : new int[]{R.id.formatBold, R.id.formatItalic, R.id.formatUnderline, R.id.formatStrike, R.id.formatBullet}) {
            ed.findViewById(button).performClick();
        }
        assertEquals(R.drawable.ic_menu_bold_pressed, image(ed, R.id.formatBold));
        assertEquals(R.drawable.ic_menu_italic_pressed, image(ed, R.id.formatItalic));
        assertEquals(R.drawable.ic_menu_underline_pressed, image(ed, R.id.formatUnderline));
        assertEquals(R.drawable.ic_menu_strike_pressed, image(ed, R.id.formatStrike));
        assertEquals(R.drawable.ic_menu_bullet_pressed, image(ed, R.id.formatBullet));

        ed.findViewById(R.id.formatSize).performClick();
        // Size item 2 is checked below as 24 scaled by display density.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ed.findViewById(R.id.formatColor).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, pick).setup().get();
        // Colour button 6 is checked below as opaque red, 0xFFFF0000.
        picker.findViewById(R.id.colorButton6).performClick();
        // The picker's result code and intent are fed back as the editor's activity result.
        shadowOf(ed).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Position 9 is the space after text, outside the styled range 0 to 4, so bold and
        // underline show their plain images again.
        body.setSelection(9);
        body.performClick();
        assertEquals(R.drawable.ic_menu_bold, image(ed, R.id.formatBold));
        assertEquals(R.drawable.ic_menu_underline, image(ed, R.id.formatUnderline));
        leave();

        Spanned text = body(reopenFromList()).getText();
        // Sizes are kept in pixels: 24 times the display density, so 48 at density 2.
        int large = (int) (24 * ed.getResources().getDisplayMetrics().density);
        StyleSpan[] styles = text.getSpans(0, 4, StyleSpan.class);
        // Bold and italic are two StyleSpans whose styles together give BOLD | ITALIC.
        assertEquals(2, styles.length);
        assertEquals(Typeface.BOLD | Typeface.ITALIC, styles[0].getStyle() | styles[1].getStyle());
        assertEquals(1, text.getSpans(0, 4, UnderlineSpan.class).length);
        assertEquals(1, text.getSpans(0, 4, StrikethroughSpan.class).length);
        assertEquals(large, text.getSpans(0, 4, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(0xFFFF0000, text.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        BulletSpan bullet = text.getSpans(0, 4, BulletSpan.class)[0];
        assertEquals(0, text.getSpanStart(bullet));
        // The bullet covers the whole line, 0 to 14, although only 0 to 4 was selected, while
        // underline still ends at 4.
        assertEquals(14, text.getSpanEnd(bullet));
        assertEquals(4, text.getSpanEnd(text.getSpans(0, 4, UnderlineSpan.class)[0]));
    }

    private static void enter(EditText body, int at) {
        body.setSelection(at);
        // Both the down and the up event are sent, as a real key press gives them.
        body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        body.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Enter inside a bulleted line gives each half its own bullet, kept on reopening; in a plain line it adds none. */
    @Test
    public void enterInsideABulletedLineBulletsBothHalves() throws Exception {
        long id = note("List", "first item\nplain");
        EditNote ed = open(id);
        EditText body = body(ed);
        body.requestFocus();
        body.setSelection(0, 10);
        ed.findViewById(R.id.formatBullet).performClick();
        // Enter at 5 splits first item into first (0 to 5) and a line starting with the space,
        // item (6 to 11), each with its own bullet.
        enter(body, 5);
        // The text is now first, item and plain on three lines, so 14 falls between pl and ain of
        // the unbulleted line, which must gain no bullet.
        enter(body, 14);
        leave();

        Spanned text = body(open(id)).getText();
        assertEquals("first\n item\npl\nain", text.toString());
        BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(2, bullets.length);
        // The bullets are ordered by start here, so the check does not rely on the order getSpans
        // returns.
        int a = text.getSpanStart(bullets[0]) < text.getSpanStart(bullets[1]) ? 0 : 1;
        assertEquals("0-5 6-11", text.getSpanStart(bullets[a]) + "-" + text.getSpanEnd(bullets[a]) + " "
                + text.getSpanStart(bullets[1 - a]) + "-" + text.getSpanEnd(bullets[1 - a]));
    }

    @Test
    public void readModeShowsLinksUnlessHiddenAndOpensFirstWhenSet() throws Exception {
        long id = note("Links", "see http://example.com now");
        EditNote ed = open(id);
        // formatEdit toggles read mode: links become URL spans and the body stops taking focus.
        ed.findViewById(R.id.formatEdit).performClick();
        // The range 0 to 27 reaches past the body's end, so every link span is counted.
        assertEquals(1, body(ed).getText().getSpans(0, 27, URLSpan.class).length);
        assertFalse(body(ed).isFocusable());
        ed.findViewById(R.id.formatEdit).performClick();
        assertEquals(0, body(ed).getText().getSpans(0, 27, URLSpan.class).length);
        assertTrue(body(ed).isFocusable());
        leave();
        // With notemode stored as true, the note opens straight in read mode with links shown.
        app.setEncryptedPreference("notemode", "true");
        ed = open(id);
        assertFalse(body(ed).isFocusable());
        assertEquals(1, body(ed).getText().getSpans(0, 27, URLSpan.class).length);
        leave();
        // hidelinks keeps read mode but adds no link spans.
        app.setEncryptedPreference("hidelinks", "true");
        ed = open(id);
        assertFalse(body(ed).isFocusable());
        assertEquals(0, body(ed).getText().getSpans(0, 27, URLSpan.class).length);
    }

    @Test
    public void revertRestoresTheNoteAsOpened() throws Exception {
        long id = note("Plan", "first");
        EditNote ed = open(id);
        title(ed).setText("Changed");
        body(ed).setText("second");
        // Revert puts back the title and body the note had when opened, and the store stays
        // unchanged after leaving.
        shadowOf(ed).clickMenuItem(R.id.menu_revert_note);
        assertEquals("Plan", title(ed).getText().toString());
        assertEquals("first", body(ed).getText().toString());
        leave();
        assertEquals("Plan", store().getNote(id).getTitle());
        assertEquals("first", store().getNote(id).getNote());
    }

    @Test
    public void importAndExportGoThroughTheDocumentPickers() throws Exception {
        long id = note("Plan", "first");
        EditNote ed = open(id);
        shadowOf(ed).clickMenuItem(R.id.opt_ExportNote);
        // Export goes through a chooser whose wrapped intent creates a document named after the
        // title.
        Intent chooser = shadowOf(ed).getNextStartedActivityForResult().intent;
        Intent create = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Plan.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(app.getCacheDir(), "out.txt");
        // The target is filled first with a longer text, so the check shows the export replaces it
        // whole and leaves no tail.
        Files.write(out.toPath(), "an older and longer text".getBytes(StandardCharsets.UTF_8));
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The exported text is the title, CRLF, then the body.
        assertEquals("Plan\r\nfirst", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        File in = new File(app.getCacheDir(), "in.txt");
        Files.write(in.toPath(), "Imported\nline 1\nline 2\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(ed).clickMenuItem(R.id.opt_ImportNote);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Import first asks for confirmation; the picker is started after the positive button.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        chooser = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result is delivered while the editor is stopped, and the imported text is in place
        // once it restarts.
        editor.pause().stop();
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        editor.restart().resume();
        assertEquals("Imported", title(ed).getText().toString());
        // The first line becomes the title and the rest the body, without the final newline; the
        // same note is overwritten, so the count stays at one.
        assertEquals("line 1\nline 2", body(ed).getText().toString());
        leave();
        assertEquals("Imported", store().getNote(id).getTitle());
        assertEquals(1, notes());
    }

    @Test
    public void theNoteIsSentByEmailOrSms() throws Exception {
        EditNote ed = open(note("Plan", "first"));
        shadowOf(ed).clickMenuItem(R.id.opt_Email);
        // Email goes through a chooser wrapping an ACTION_SEND, with the title as subject and the
        // body as text.
        Intent mail = shadowOf(ed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Plan", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("first", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        shadowOf(ed).clickMenuItem(R.id.opt_Sms);
        // With no app able to send SMS, nothing is started and a dialog is shown instead.
        assertNull(shadowOf(ed).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ComponentName sms = new ComponentName("sms.app", "sms.app.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        // Registers an activity for SENDTO with the smsto scheme, so an SMS sender can now be
        // found.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, filter);
        shadowOf(ed).clickMenuItem(R.id.opt_Sms);
        Intent text = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        // The SENDTO intent names no number, only smsto:, and carries the body as sms_body.
        assertEquals("smsto:", text.getDataString());
        assertEquals("first", text.getStringExtra("sms_body"));
    }

    @Test
    public void boldTogglesOffInsideASpanAndPipesAndAmpersandsSurviveSaving() throws Exception {
        long id = note("Marks", "x");
        EditNote ed = open(id);
        body(ed).setText("a|b & c&bar; d");
        body(ed).requestFocus();
        // Bold over 0 to 12, then bold again over 2 to 5 inside it, which removes bold there and
        // splits the span into 0 to 2 and 5 to 12.
        body(ed).setSelection(0, 12);
        ed.findViewById(R.id.formatBold).performClick();
        body(ed).setSelection(2, 5);
        ed.findViewById(R.id.formatBold).performClick();
        leave();

        Spanned text = body(open(id)).getText();
        // Pipes, ampersands and the entity-like &bar; come back as typed, neither decoded nor lost
        // by saving.
        assertEquals("a|b & c&bar; d", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals("0-2 5-12", text.getSpanStart(bold[0]) + "-" + text.getSpanEnd(bold[0]) + " " + text.getSpanStart(bold[1]) + "-" + text.getSpanEnd(bold[1]));
    }

    @Test
    public void importCutsLongTitlesAndReportsAnUnreadableFile() throws Exception {
        long id = note("Plan", "first");
        EditNote ed = open(id);
        shadowOf(ed).clickMenuItem(R.id.opt_ImportNote);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(ed).getNextStartedActivityForResult().intent;
        editor.pause().stop();
        // A file that does not exist gives an Error dialog; the same chooser's result is then sent
        // again with a readable file.
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.txt"))));
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        File in = new File(app.getCacheDir(), "long.txt");
        // A 300-character first line ending in CRLF: the title is cut to 255 characters and the
        // body is the text after the CRLF.
        Files.write(in.toPath(), ("x".repeat(300) + "\r\nbody").getBytes(StandardCharsets.UTF_8));
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        editor.restart().resume();
        leave();
        assertEquals("x".repeat(255), store().getNote(id).getTitle());
        assertEquals("body", store().getNote(id).getNote());
    }

    @Test
    public void aNoteThatCannotBeDecryptedIsReportedAndClosed() throws Exception {
        // The editor treats a body equal to this error text as a note it could not decrypt.
        EditNote ed = open(note("Broken", "*** Error getting note"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR", shadowOf(error).getTitle().toString());
        // Confirming the ERROR dialog closes the editor.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ed.isFinishing());
    }

    @Test
    public void helpShowsTheEditorsText() throws Exception {
        EditNote ed = open(0);
        shadowOf(ed).clickMenuItem(R.id.opt_Help);
        // follow starts the help screen that the editor asked for.
        Activity help = follow(ed);
        assertEquals(ed.getString(R.string.noteEditHelp), ((TextView) help.findViewById(R.id.helpMessageText)).getText().toString());
    }
}
