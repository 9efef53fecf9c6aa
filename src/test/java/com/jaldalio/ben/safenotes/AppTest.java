package com.jaldalio.ben.safenotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import app.notes.NoteDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with storage mounted and free space, background tasks run in order on the test's
 * thread, and helpers that start screens the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppClass app;

    @Before
    public void device() {
        app = (AppClass) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 500000, 500000);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Starts a screen with an intent, runs what it posts, and returns it. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** Starts the screen that the given one started last, as Android would. */
    protected Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The note store that every screen but the PIN screen opens. */
    protected NoteDatabase store() {
        return new NoteDatabase(app.getSecretKey());
    }
}
