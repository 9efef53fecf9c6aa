/*
 * Robolectric tests for the Settings activity. They cover saving the PIN, question and answer, the
 * display options, fingerprint visibility, the backup type choice, Cancel and Back handling, and a
 * store that fails. Results are checked by reopening Settings, launching Main or NoteList, and
 * reading the note store and app preferences. A @Before launch of Main creates a store with no
 * PIN, and open stamps the last active time before each start of Settings. The helpers click views
 * or dialog buttons and then idle the main looper, so posted work finishes before the asserts.
 */
package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @Before
    public void firstLaunch() {
        // Creates the store with no PIN, so each test starts with DUMY as the PIN and an empty
        // question.
        start(Main.class);
    }

    private Settings open() {
        // The last active time is stamped right before Settings starts.
        app.setLastActiveTime(System.currentTimeMillis());
        return start(Settings.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only types into the three fields; nothing is saved until the save button is clicked.
     */
    private static void fill(Settings s, String pin, String question, String answer) {
        ((TextView) s.findViewById(R.id.pinNumberText)).setText(pin);
        ((TextView) s.findViewById(R.id.querryTypeText)).setText(question);
        ((TextView) s.findViewById(R.id.alternateIdText)).setText(answer);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the given button of the newest dialog and returns that dialog.
     */
    private static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static void back(Settings s) {
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Each character of the PIN clicks the keypad button tagged with it.
     */
    private static void typePin(Main main, String pin) {
        for (char c : pin.toCharArray()) {
            main.findViewById(R.id.mainTableLayout).findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** Settings and the PIN screen show what was saved, each in its place. */
    @Test
    public void savedPinQuestionAndAnswerAreWhatTheScreensShow() throws Exception {
        Settings settings = open();
        fill(settings, "1234", "First pet?", "Rex");
        click(settings, R.id.saveSettingsBtn);
        // With a PIN, question and answer all set, Save closes at once with no warning dialog.
        assertTrue(settings.isFinishing());

        settings = open();
        assertEquals("1234", text(settings, R.id.pinNumberText));
        assertEquals("First pet?", text(settings, R.id.querryTypeText));
        assertEquals("Rex", text(settings, R.id.alternateIdText));

        Main main = start(Main.class);
        assertFalse(main.isFinishing());
        click(main, R.id.mainButtonForgot);
        assertEquals("First pet?", text(main, R.id.mainSecurityQuestion));
        click(main, R.id.mainButtonCancel);
        typePin(main, "1234");
        assertTrue(main.isFinishing());
    }

    /** A PIN alone is saved after the warning; changing it then clearing it unlocks the app. */
    @Test
    public void pinIsChangedThenCleared() throws Exception {
        Settings settings = open();
        fill(settings, "1234", "", "");
        click(settings, R.id.saveSettingsBtn);
        // A PIN with no question brings a warning, and its negative button still saves, as the
        // later unlock with 5678 shows.
        press(DialogInterface.BUTTON_NEGATIVE);
        settings = open();
        fill(settings, "5678", "", "");
        click(settings, R.id.saveSettingsBtn);
        press(DialogInterface.BUTTON_NEGATIVE);

        Main main = start(Main.class);
        // With no question stored, Forgot is GONE, not just hidden.
        assertEquals(View.GONE, main.findViewById(R.id.mainButtonForgot).getVisibility());
        // The old PIN 1234 no longer opens the app.
        typePin(main, "1234");
        assertFalse(main.isFinishing());
        click(main, R.id.mainButtonClear);
        typePin(main, "5678");
        assertTrue(main.isFinishing());

        settings = open();
        // Saving empty fields removes the PIN, so the next Main launch hands straight on and
        // finishes.
        fill(settings, "", "", "");
        click(settings, R.id.saveSettingsBtn);
        assertTrue(start(Main.class).isFinishing());
    }

    /** PINs of 1 to 3 digits and a question without an answer are refused and nothing is saved. */
    @Test
    public void shortPinAndLoneQuestionAreRefused() throws Exception {
        Settings settings = open();
        // Three digits are refused with a toast; four is the minimum.
        fill(settings, "123", "First pet?", "Rex");
        click(settings, R.id.saveSettingsBtn);
        assertEquals("Your pin number must be at least 4 digits long.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // An answer of a single space counts as empty, so a question without an answer brings the
        // refusal dialog.
        fill(settings, "1234", "First pet?", " ");
        click(settings, R.id.saveSettingsBtn);
        assertEquals("You must setup both a security question and answer. One cannot be left empty.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(settings.isFinishing());
        // Neither refused attempt reached the store: the PIN is still DUMY and the question still
        // empty.
        assertEquals("DUMY", store().getPinNumber());
        assertEquals("", store().getQuestion());
    }

    /** Show password unmasks the PIN and the answer; read mode, hide links and modern display are kept and change the screens. */
    @Test
    public void displayOptionsAreSavedAndShown() throws Exception {
        Settings settings = open();
        // The PIN and the answer are masked by default; the question is not.
        assertTrue(masked(settings, R.id.pinNumberText) && masked(settings, R.id.alternateIdText));
        assertFalse(masked(settings, R.id.querryTypeText));
        click(settings, R.id.showPasswordCheck);
        assertFalse(masked(settings, R.id.pinNumberText) || masked(settings, R.id.alternateIdText));

        click(settings, R.id.settingsNotesModeToggle);
        click(settings, R.id.linksPreviewToggleBtn);
        click(settings, R.id.modernModeCheck);
        click(settings, R.id.saveSettingsBtn);

        settings = open();
        assertTrue(((CompoundButton) settings.findViewById(R.id.settingsNotesModeToggle)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.linksPreviewToggleBtn)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.modernModeCheck)).isChecked());
        // Modern mode sets this background colour on the settings scroll view and the blue shown
        // next on the action bar.
        assertEquals(0xFFEEF2FF, ((ColorDrawable) settings.findViewById(R.id.scrollSettingsView).getBackground()).getColor());
        assertEquals(0xFF3364FD, barColour(settings));

        NoteList list = start(NoteList.class);
        // NoteList shows the same bar and background colours, so the choice carries across
        // screens.
        assertEquals(0xFF3364FD, barColour(list));
        assertEquals(0xFFEEF2FF, ((ColorDrawable) list.findViewById(R.id.rootLayout).getBackground()).getColor());
    }

    private static boolean masked(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    /**
     * Finds the platform action bar container by its android resource id and reads its mBackground
     * field by reflection.
     */
    private static int barColour(Activity a) {
        View bar = a.getWindow().getDecorView().findViewById(
                a.getResources().getIdentifier("action_bar_container", "id", "android"));
        return ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
    }

    /** The fingerprint option shows only where the device can use biometrics. */
    @Test
    public void fingerprintShowsOnlyWhenUsable() {
        // In the shadow's default state the option shows; after setCanAuthenticate(false), a
        // freshly opened Settings hides it.
        assertEquals(View.VISIBLE, open().findViewById(R.id.useFingerprintCheck).getVisibility());
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertEquals(View.GONE, open().findViewById(R.id.useFingerprintCheck).getVisibility());
    }

    /** The backup type is chosen, Google types warn first, and the last backup date shows for any type but none. */
    @Test
    public void backupTypeIsChosenWithItsWarningAndDate() {
        app.setPreference("LastBackupDate", "Jan 2, 2026");
        Settings settings = open();
        // The date stays hidden at first even though one is stored, because no backup type is
        // chosen yet.
        assertEquals(View.GONE, settings.findViewById(R.id.lastBackupDate).getVisibility());
        click(settings, R.id.backupTypeButton);
        // List item 1 is Local and needs no warning.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Local", text(settings, R.id.backupTypeButton));
        click(settings, R.id.saveSettingsBtn);

        settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lastBackupDate).getVisibility());
        assertEquals("Jan 2, 2026", text(settings, R.id.lastBackupDate));
        click(settings, R.id.backupTypeButton);
        // Item 2 brings up the restore warning; its negative button leaves the type at Local.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Make sure you restore"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Local", text(settings, R.id.backupTypeButton));
        click(settings, R.id.backupTypeButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Item 3 also warns, and the positive button accepts it as Both.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Both", text(settings, R.id.backupTypeButton));
        click(settings, R.id.saveSettingsBtn);
        // The saved BackupType is the chosen item index as text: item 3 becomes "3".
        assertEquals("3", app.getPreference("BackupType", ""));
    }

    /** Cancel drops changes, Back with changes asks and Yes saves them, and the menu opens the settings help. */
    @Test
    public void cancelBackAndHelp() throws Exception {
        Settings settings = open();
        fill(settings, "1234", "First pet?", "Rex");
        // Cancel closes without saving, so the store still holds DUMY.
        click(settings, R.id.cancelSettingsBtn);
        assertTrue(settings.isFinishing());
        assertEquals("DUMY", store().getPinNumber());

        settings = open();
        fill(settings, "1234", "First pet?", "Rex");
        // With changed fields, Back asks first, and its positive button saves and closes.
        back(settings);
        assertEquals("Would you like to save your changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertEquals("1234", store().getPinNumber());

        settings = open();
        shadowOf(settings).clickMenuItem(R.id.menuHelp);
        // peekNextStartedActivity reads the intent without removing it, so follow can still take
        // it.
        Intent help = shadowOf(settings).peekNextStartedActivity();
        assertEquals("settings", help.getStringExtra("screen"));
        assertEquals(settings.getString(R.string.settingsHelp), text(follow(settings), R.id.helpMessageText));
    }

    /** With no PIN set, Back asks only when a choice changed. */
    @Test
    public void backAsksOnlyAfterAChange() {
        Settings settings = open();
        // Records the newest dialog so the checks below can tell whether Back opened another one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        back(settings);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        settings = open();
        click(settings, R.id.settingsNotesModeToggle);
        back(settings);
        // Turning read mode on counts as a change, so Back now asks.
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A store that cannot be read closes the settings with a message instead of crashing. */
    @Test
    public void unreadableStoreClosesTheSettings() throws Exception {
        // The store is damaged before Settings opens, so loading fails and the screen closes with
        // a toast.
        Files.write(new File(app.getFilesDir(), "safenotesv3.db").toPath(), "not a note store".getBytes());
        Settings settings = open();
        assertTrue(settings.isFinishing());
        assertEquals("Your settings could not be read.", ShadowToast.getTextOfLatestToast());
    }

    /** A PIN that the store fails to take is not shown as saved: a message shows and the screen stays. */
    @Test
    public void aSaveThatFailsSaysSoAndStays() throws Exception {
        Settings settings = open();
        fill(settings, "1234", "First pet?", "Rex");
        // The store is damaged after Settings has loaded, so only the save fails: a toast shows
        // and the screen stays.
        Files.write(new File(app.getFilesDir(), "safenotesv3.db").toPath(), "not a note store".getBytes());
        click(settings, R.id.saveSettingsBtn);
        assertFalse(settings.isFinishing());
        assertEquals("Your PIN and security question could not be saved.", ShadowToast.getTextOfLatestToast());
    }
}
