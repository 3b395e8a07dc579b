package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Shared set-up: free storage on the simulated device, notes put in through the provider. */
public abstract class NotepadTestBase {

    protected ContentResolver resolver;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void setUpDevice() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        setFreeBlocks(769);
        NoteMarkList.checkedflag.clear();
    }

    /** Free blocks of 4096 bytes on the data partition; 768 or fewer is low storage. */
    protected void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
    }

    protected Uri addNote(String note, long modified) {
        ContentValues values = new ContentValues();
        values.put("title", note.substring(0, Math.min(30, note.length())));
        values.put("note", note);
        values.put("modified", modified);
        return resolver.insert(NotePad.Notes.CONTENT_URI, values);
    }

    /** Resolves the intent through the manifest, as the device does, and starts that screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        if (intent.getType() == null && intent.getData() != null && intent.getComponent() == null) {
            intent.setDataAndType(intent.getData(), intent.resolveType(resolver));
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no screen answers " + intent, info);
        try {
            Class<T> screen = (Class<T>) Class.forName(info.activityInfo.name);
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            controllers.put(controller.get(), controller);
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the given one asked for last. */
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return start(intent);
    }

    /** Runs the rest of a finished screen's life: pause, stop and destroy. */
    protected void close(Activity activity) {
        ActivityController<?> controller = controllers.get(activity);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The screen goes behind another one and comes back to the front when that closes. */
    protected void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    protected NotesList startList() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("zte.com.cn.notepad"));
    }

    protected static void assertTitles(NotesList list, String... titles) {
        assertEquals(titles.length, list.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], NotesList.listTitle.get(i));
        }
    }
}
