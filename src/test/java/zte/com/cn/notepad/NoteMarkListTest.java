/*
 * Exercises the multi-select screen reached from the note list by long-pressing a row or through
 * the list's action item. Each test makes three notes, opens the screen, toggles rows by tapping
 * them and reads the state back from each row's checkbox, the title text, the enabled state of the
 * delete and export buttons and which mark-all button is visible. The delete and export tests then
 * check the confirmation dialog, which notes remain in the provider and the single file written to
 * a simulated removable volume.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoteMarkListTest extends NotepadTestBase {

    private NotesList list;
    /**
     * Indexed by age, oldest first, the reverse of the list's row order.
     */
    private final Uri[] notes = new Uri[3];

    /** Three notes; the list shows them newest first: "third", "second", "first". */
    private void threeNotes() {
        notes[0] = addNote("first", 1000L);
        notes[1] = addNote("second", 2000L);
        notes[2] = addNote("third", 3000L);
        list = startList();
    }

    private NoteMarkList openByLongPress(int position) {
        ListView rows = list.getListView();
        // The listener is called directly with the row view and its adapter id, as a real long
        // press would pass them.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position),
                position, rows.getAdapter().getItemId(position));
        return next(list);
    }

    private NoteMarkList openFromMenu() {
        action(list, R.id.menu).performClick();
        return next(list);
    }

    private static boolean[] checks(NoteMarkList marks) {
        ListView rows = marks.getListView();
        // Only rows the ListView has laid out are read; all three notes are shown here, so the
        // array has one entry per note.
        boolean[] checked = new boolean[rows.getChildCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = ((CheckBox) rows.getChildAt(i).findViewById(R.id.CheckBox_mark))
                    .isChecked();
        }
        return checked;
    }

    private static void tap(NoteMarkList marks, int position) {
        shadowOf(marks.getListView()).performItemClick(position);
    }

    private static String title(NoteMarkList marks) {
        return ((TextView) marks.findViewById(R.id.title_name)).getText().toString();
    }

    private static boolean shown(NoteMarkList marks, int id) {
        return marks.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void longPressPreselectsTheRowAndTheMenuActionSelectsNone() {
        threeNotes();
        NoteMarkList marks = openByLongPress(1);
        // Long-pressing row 1 opens with only that row checked and a title built from the
        // selected_count plural for 1.
        assertArrayEquals(new boolean[] {false, true, false}, checks(marks));
        assertEquals(marks.getResources().getQuantityString(R.plurals.selected_count, 1, 1),
                title(marks));
        close(marks);

        marks = openFromMenu();
        assertArrayEquals(new boolean[] {false, false, false}, checks(marks));
        // From the action item nothing is checked and the title falls back to multimessage.
        assertEquals(marks.getString(R.string.multimessage), title(marks));
    }

    @Test
    public void tapsAndMarkAllDriveTheSelectionAndTheButtons() {
        threeNotes();
        NoteMarkList marks = openFromMenu();
        View delete = marks.findViewById(R.id.button_delete);
        View export = marks.findViewById(R.id.button_export);
        assertFalse(delete.isEnabled() || export.isEnabled());

        tap(marks, 0);
        tap(marks, 2);
        // Taps toggle: rows 0 and 2 are checked, the title counts 2 and both buttons turn on, with
        // the delete label drawn in its enabled color.
        assertArrayEquals(new boolean[] {true, false, true}, checks(marks));
        assertEquals(marks.getResources().getQuantityString(R.plurals.selected_count, 2, 2),
                title(marks));
        assertTrue(delete.isEnabled() && export.isEnabled());
        assertEquals(0xffffffff,
                ((TextView) delete.findViewById(R.id.tv_delete)).getCurrentTextColor());

        tap(marks, 2);
        tap(marks, 0);
        // Untapping both returns to none checked, the fallback title, both buttons off and the
        // delete label in a different color.
        assertArrayEquals(new boolean[] {false, false, false}, checks(marks));
        assertEquals(marks.getString(R.string.multimessage), title(marks));
        assertFalse(delete.isEnabled() || export.isEnabled());
        assertEquals(0x80696969,
                ((TextView) delete.findViewById(R.id.tv_delete)).getCurrentTextColor());

        marks.findViewById(R.id.allmark).performClick();
        // Mark all finishes on the main looper; afterwards every row is checked and the button
        // swaps for unmark all, and unmark all reverses both.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new boolean[] {true, true, true}, checks(marks));
        assertTrue(shown(marks, R.id.un_allmark) && !shown(marks, R.id.allmark));

        marks.findViewById(R.id.un_allmark).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new boolean[] {false, false, false}, checks(marks));
        assertTrue(shown(marks, R.id.allmark) && !shown(marks, R.id.un_allmark));
    }

    private AlertDialog askDelete(NoteMarkList marks, String message) {
        // Counting shown dialogs proves the click opened a new one instead of finding an earlier
        // dialog.
        int before = ShadowDialog.getShownDialogs().size();
        marks.findViewById(R.id.button_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText()
                .toString());
        return dialog;
    }

    @Test
    public void deleteAsksWithTheCountAndRemovesExactlyTheCheckedNotes() {
        threeNotes();
        NoteMarkList marks = openByLongPress(0);
        // One checked note gets the single-note message, and the negative answer deletes nothing.
        askDelete(marks, marks.getString(R.string.delete_dialog_msg))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, noteCount());
        close(marks);

        // A new screen, as Robolectric prepares an activity's dialog only when it first makes it.
        marks = openByLongPress(0);
        tap(marks, 2);
        // Rows 0 and 2 are third and first, so the message counts 2 and confirming leaves only
        // second.
        askDelete(marks, marks.getString(R.string.delete_more_dialog_msg, 2))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(marks.isFinishing());
        close(marks);
        returnTo(list);
        assertTitles(list, "second");
        // notes[0] is first, one of the deleted pair.
        assertNull(stored(notes[0]));
    }

    @Test
    public void nothingHappensWithNothingChecked() {
        threeNotes();
        File volume = addVolume("sdcard", true, 1000);
        NoteMarkList marks = openFromMenu();
        int dialogs = ShadowDialog.getShownDialogs().size();

        marks.findViewById(R.id.button_delete).performClick();
        marks.findViewById(R.id.button_export).performClick();

        // With nothing checked, neither button opens a dialog or writes a file.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, exported(volume).length);
    }

    @Test
    public void exportWritesTheCheckedNotesToOneFile() throws Exception {
        threeNotes();
        File volume = addVolume("sdcard", true, 1000);
        NoteMarkList marks = openByLongPress(0);
        tap(marks, 2);

        marks.findViewById(R.id.button_export).performClick();

        File[] files = exported(volume);
        assertEquals(1, files.length);
        // Checked notes are written in list order, third then first, each as its formatted date,
        // CRLF, its text, then an empty CRLF line, all in UTF-8.
        assertEquals(NotesList.formatTimeStampString(marks, 3000L) + "\r\nthird\r\n\r\n"
                + NotesList.formatTimeStampString(marks, 1000L) + "\r\nfirst\r\n\r\n",
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(marks.getString(R.string.export_success_title),
                shadowOf(done).getTitle().toString());
        // Confirming the success dialog closes the multi-select screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(marks.isFinishing());
    }
}
