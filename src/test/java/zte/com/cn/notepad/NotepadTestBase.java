/*
 * Shared base for the Robolectric tests: it sets up free space and storage volumes through
 * shadows, puts notes in and reads them back through the provider, and starts screens the way the
 * device resolves intents. Every screen started by start() or next() keeps its ActivityController
 * in a map, so close() and returnTo() can later drive its lifecycle. The UI helpers click rows,
 * popups, action views and fling gestures, idling the main looper afterwards so posted work is
 * done before the test asserts.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.os.Process;
import android.os.storage.StorageManager;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Shared set-up: free storage on the simulated device, notes put in through the provider. */
public abstract class NotepadTestBase {

    protected ContentResolver resolver;
    /**
     * Filled by start(); close() and returnTo() find a screen's controller here by its activity
     * instance.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void setUpDevice() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // One block above the low-storage limit, so screens run unless a test lowers it.
        setFreeBlocks(769);
        // Empties NoteMarkList's static checkedflag so each test starts with nothing marked.
        NoteMarkList.checkedflag.clear();
    }

    /** Free blocks of 4096 bytes on the data partition; 768 or fewer is low storage. */
    protected void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
    }

    /** A mounted storage volume in a new folder, with the given free blocks of 4096 bytes. */
    protected File addVolume(String id, boolean removable, int freeBlocks) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), id);
        dir.mkdirs();
        // Stats are registered on the folder itself, so a StatFs for this path reports freeBlocks
        // as free and available.
        ShadowStatFs.registerStats(dir, 100000, freeBlocks, freeBlocks);
        StorageManager storage = RuntimeEnvironment.getApplication()
                .getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(id, dir, id,
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(removable)
                .build());
        return dir;
    }

    /** The files that export wrote to a volume's notepad folder. */
    protected static File[] exported(File volume) {
        File[] files = new File(volume, "notepad").listFiles();
        // listFiles gives null when the folder does not exist; that becomes an empty array so
        // tests can compare lengths.
        return files == null ? new File[0] : files;
    }

    protected Uri addNote(String note, long modified) {
        ContentValues values = new ContentValues();
        // The title is the text cut to 30 characters, as the editor stores it; shorter notes such
        // as "first" keep their whole text.
        values.put("title", note.substring(0, Math.min(30, note.length())));
        values.put("note", note);
        values.put("modified", modified);
        return resolver.insert(NotePad.Notes.CONTENT_URI, values);
    }

    /** title, note and modified of a stored note, or null when it is gone. */
    protected String[] stored(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] {"title", "note", "modified"},
                null, null, null)) {
            // An empty cursor means the row is gone; try-with-resources closes the cursor either
            // way.
            return c.moveToFirst()
                    ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    protected int noteCount() {
        try (Cursor c = resolver.query(NotePad.Notes.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Resolves the intent through the manifest, as the device does, and starts that screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        // Intents with data but no type get the provider's MIME type, so ACTION_EDIT on a note URI
        // carries vnd.android.cursor.item/vnd.zte.note and filters matching on type can resolve;
        // intents naming a component are left alone.
        if (intent.getType() == null && intent.getData() != null && intent.getComponent() == null) {
            intent.setDataAndType(intent.getData(), intent.resolveType(resolver));
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        assertNotNull("no screen answers " + intent, info);
        try {
            // The resolved activity's class name is loaded so the controller builds that screen
            // with the intent unchanged.
            Class<T> screen = (Class<T>) Class.forName(info.activityInfo.name);
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            controllers.put(controller.get(), controller);
            // Idling runs work posted during setup before the screen is returned.
            ShadowLooper.idleMainLooper();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the given one asked for last. */
    protected <T extends Activity> T next(Activity from) {
        // Takes the intent the screen last started off its shadow's queue; a second call would see
        // the next one, if any.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return start(intent);
    }

    /** Runs the rest of a finished screen's life: pause, stop and destroy. */
    protected void close(Activity activity) {
        ActivityController<?> controller = controllers.get(activity);
        // The screen must have come from start() or next().
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The screen goes behind another one and comes back to the front when that closes. */
    protected void returnTo(Activity activity) {
        // Pause and stop, then restart and resume, as when a screen covering this one closes.
        controllers.get(activity).pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    protected NotesList startList() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("zte.com.cn.notepad"));
    }

    protected static View row(NotesList list, int position) {
        ListView view = list.getListView();
        View row = view.getChildAt(position);
        assertNotNull("row " + position + " is not shown", row);
        return row;
    }

    /** Opens the row's popup and picks one of its items. */
    protected static void popup(NotesList list, int position, int item) {
        // Clicks the row's Option view, then calls the listener of the popup it opened directly
        // with the chosen item.
        row(list, position).findViewById(R.id.Option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    protected static void fling(NoteViewer viewer, float fromX, float toX) {
        View shown = ((NoteSwitcher) viewer.findViewById(R.id.note)).getCurrentView();
        long t = SystemClock.uptimeMillis();
        // Down at fromX, a move at the midpoint and up at toX, 20 ms in total along y 100; from
        // 300 to 100 the move is at 200.
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, 100, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    protected static String shownText(NoteViewer viewer) {
        return ((EditText) ((NoteSwitcher) viewer.findViewById(R.id.note)).getCurrentView())
                .getText().toString();
    }

    protected static View action(Activity activity, int item) {
        // These menu items are shown as action views, so tests click those views rather than the
        // items.
        return shadowOf(activity).getOptionsMenu().findItem(item).getActionView();
    }

    protected static void assertTitles(NotesList list, String... titles) {
        // Counts come from the adapter, titles from NotesList's static listTitle in row order.
        assertEquals(titles.length, list.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], NotesList.listTitle.get(i));
        }
    }
}
