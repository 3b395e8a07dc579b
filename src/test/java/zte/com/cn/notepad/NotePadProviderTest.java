/*
 * Calls the provider through the ContentResolver to check insert defaults, MIME types and that a
 * single-note URI confines query, update and delete to that row.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotePadProviderTest extends NotepadTestBase {

    @Test
    public void insertWithNoValuesMakesAnEmptyNoteStampedNow() {
        long before = System.currentTimeMillis();
        Uri uri = resolver.insert(NotePad.Notes.CONTENT_URI, null);

        String[] note = stored(uri);
        assertEquals("", note[0]);
        assertEquals("", note[1]);
        // modified is the insert time, so it is at least the clock reading taken before.
        assertTrue(Long.parseLong(note[2]) >= before);
        assertEquals("vnd.android.cursor.item/vnd.zte.note", resolver.getType(uri));
        assertEquals("vnd.android.cursor.dir/vnd.zte.note",
                resolver.getType(NotePad.Notes.CONTENT_URI));
    }

    @Test
    public void oneNotesUriLimitsQueryUpdateAndDeleteToThatNote() {
        Uri first = addNote("first", 1000L);
        Uri second = addNote("second", 2000L);

        // The second note's modified 2000 fails modified<1500, and the id clause keeps out the
        // first note, which would pass it.
        try (Cursor c = resolver.query(second, new String[] {"note"}, "modified<?",
                new String[] {"1500"}, null)) {
            assertEquals(0, c.getCount());
        }
        ContentValues values = new ContentValues();
        values.put("note", "changed");
        assertEquals(1, resolver.update(first, values, null, null));
        // Updating and deleting by the first note's URI touch one row each and leave the second
        // note's text alone.
        assertEquals("second", stored(second)[1]);
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, noteCount());
        assertEquals("second", stored(second)[1]);
    }
}
