package com.jaldalio.ben.safenotes;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import app.notes.NoteDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PinScreenTest extends AppTest {

    @Test
    public void firstLaunchCreatesTheStoreAndItsBackupAndOpensTheList() throws Exception {
        Main main = start(Main.class);
        assertTrue(new File(app.getFilesDir(), "safenotesv3.db").exists());
        assertTrue(new File(app.getFilesDir(), "safenotesv3.backup").exists());
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStoredPinOpensTheList() throws Exception {
        start(Main.class);
        NoteDatabase db = store();
        db.changePin("DUMY", "1234");
        db.setDeviceId("1234|DUMY|DUMY");

        Main main = start(Main.class);
        assertFalse(main.isFinishing());
        for (String key : new String[]{"1", "2", "9", "<", "3"}) {
            main.findViewById(R.id.mainTableLayout).findViewWithTag(key).performClick();
        }
        assertEquals("***", ((TextView) main.findViewById(R.id.pinNumber)).getText().toString());
        main.findViewById(R.id.mainTableLayout).findViewWithTag("4").performClick();
        assertTrue(main.isFinishing());
        assertEquals(NoteList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
