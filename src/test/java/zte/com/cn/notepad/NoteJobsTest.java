/*
 * Covers the single-note jobs across the list, editor and viewer screens: creating, editing,
 * reverting, deleting, viewing with flings, picking, and refusing to run on low storage. Each test
 * puts notes in through the provider, drives the screens with clicks, menu items and dialog
 * buttons, then checks the rows through stored() and the list's title list. Screens are started
 * with start() or next() so that close() and returnTo() can run the rest of their lifecycle, which
 * some checks depend on, as when an editor's typed text is stored once it is paused.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends NotepadTestBase {

    /**
     * Checks by its title that the latest dialog is the expected one, clicks the button and runs
     * the main looper so work posted by the click finishes before the next assertion.
     */
    private void answer(int title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private EditText text(Activity editor) {
        return (EditText) editor.findViewById(R.id.note);
    }

    @Test
    public void listShowsTitleAndDateAndDropsBlankNotes() {
        addNote("kept", 1000L);
        // Null values make a note with empty title and text; starting the list removes it, so only
        // kept is listed and stored() finds nothing.
        Uri blank = resolver.insert(NotePad.Notes.CONTENT_URI, null);

        NotesList list = startList();

        assertTitles(list, "kept");
        assertEquals(null, stored(blank));
        View row = row(list, 0);
        assertEquals("kept", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // The row's date is the same formatting of modified that NotesList.formatTimeStampString
        // gives.
        assertEquals(NotesList.formatTimeStampString(list, 1000L),
                ((TextView) row.findViewById(R.id.created)).getText().toString());
    }

    @Test
    public void newNoteIsSavedWithItsFirstThirtyCharactersAsTitle() {
        NotesList list = startList();
        action(list, R.id.insert).performClick();
        NoteEditor editor = next(list);
        assertEquals(Intent.ACTION_INSERT, editor.getIntent().getAction());
        View done = editor.findViewById(R.id.btn_done);

        // Text of only spaces counts as empty: Done stays disabled until real text is typed.
        text(editor).setText("   ");
        assertFalse(done.isEnabled());
        String body = "A note that is longer than thirty characters";
        text(editor).setText(body);
        assertTrue(done.isEnabled());
        done.performClick();
        close(editor);

        assertEquals(editor.getString(R.string.noteCreatedToast), ShadowToast.getTextOfLatestToast());
        returnTo(list);
        // The 44-character body is stored with its first 30 characters as title, while
        // NotesList.listNote keeps the full text.
        assertTitles(list, body.substring(0, 30));
        assertEquals(body, NotesList.listNote.get(0));
    }

    @Test
    public void revertedOrEmptyNewNoteLeavesNothing() {
        NotesList list = startList();
        action(list, R.id.insert).performClick();
        NoteEditor editor = next(list);
        text(editor).setText("typed, then reverted");
        // Revert after typing, and Back on an untouched new note, both finish without leaving a
        // row.
        editor.findViewById(R.id.btn_revert).performClick();
        close(editor);
        assertEquals(0, noteCount());

        action(list, R.id.insert).performClick();
        editor = next(list);
        editor.onBackPressed();
        close(editor);
        assertEquals(0, noteCount());
    }

    @Test
    public void tappingARowViewsThatNote() {
        addNote("first text", 1000L);
        NotesList list = startList();

        shadowOf(list.getListView()).performItemClick(0);
        NoteViewer viewer = next(list);

        assertEquals("first text", shownText(viewer));
        assertEquals("first text", viewer.getTitle().toString());
    }

    @Test
    public void flingMovesToOlderAndNewerNotesAndStopsAtTheEnds() {
        addNote("oldest", 1000L);
        addNote("middle", 2000L);
        addNote("newest", 3000L);
        NotesList list = startList();
        // The list is newest first, so row 1 is middle.
        shadowOf(list.getListView()).performItemClick(1);
        NoteViewer viewer = next(list);
        assertEquals("middle", shownText(viewer));

        // Moving right to left goes to the next older note and updates the title; at the oldest it
        // toasts and stays.
        fling(viewer, 300, 100);
        assertEquals("oldest", shownText(viewer));
        assertEquals("oldest", viewer.getTitle().toString());
        fling(viewer, 300, 100);
        assertEquals(viewer.getString(R.string.noNextNoteToast), ShadowToast.getTextOfLatestToast());
        assertEquals("oldest", shownText(viewer));

        // Left to right goes back toward newer notes, two steps from oldest to newest, and stops
        // there with the other toast.
        fling(viewer, 100, 300);
        fling(viewer, 100, 300);
        assertEquals("newest", shownText(viewer));
        fling(viewer, 100, 300);
        assertEquals(viewer.getString(R.string.noPreviousNoteToast),
                ShadowToast.getTextOfLatestToast());
        assertEquals("newest", shownText(viewer));
    }

    @Test
    public void editFromTheRowSavesAndReopensTheViewer() {
        Uri uri = addNote("before", 1000L);
        NotesList list = startList();
        popup(list, 0, R.id.menuedit);
        NoteEditor editor = next(list);
        assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());

        text(editor).setText("after the edit");
        editor.findViewById(R.id.btn_done).performClick();
        // Done on an edit started from the row opens the viewer on the saved text.
        NoteViewer viewer = next(editor);
        close(editor);

        assertEquals(editor.getString(R.string.noteSavedToast), ShadowToast.getTextOfLatestToast());
        assertEquals("after the edit", shownText(viewer));
        assertEquals("after the edit", stored(uri)[0]);
        // Saving stamps a new modified time, so it no longer reads 1000.
        assertFalse("1000".equals(stored(uri)[2]));
    }

    @Test
    public void emptiedEditFromTheRowIsDeletedWithNoViewerOpened() {
        addNote("kept", 1000L);
        Uri emptied = addNote("emptied", 2000L);
        // Clears the static viewer reference before the list starts, so the test begins with none
        // recorded.
        NoteViewer.instance = null;
        NotesList list = startList();
        popup(list, 0, R.id.menuedit);
        NoteEditor editor = next(list);

        text(editor).setText("");
        editor.onBackPressed();
        // Back on the emptied note asks first, and the positive answer finishes the editor and
        // deletes the note instead of saving it empty.
        answer(R.string.back_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        close(editor);

        assertEquals(null, stored(emptied));
        returnTo(list);
        assertTitles(list, "kept");
    }

    @Test
    public void revertFromTheViewersEditPutsBackTheOriginal() {
        Uri uri = addNote("original", 1000L);
        NotesList list = startList();
        shadowOf(list.getListView()).performItemClick(0);
        NoteViewer viewer = next(list);
        action(viewer, R.id.menu_edit).performClick();
        NoteEditor editor = next(viewer);
        assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());

        text(editor).setText("changed");
        // Pausing the editor writes the typed text to the row while the title stays as it was;
        // revert then puts back note, title and the old modified 1000.
        returnTo(editor);
        assertEquals("changed", stored(uri)[1]);
        editor.findViewById(R.id.btn_revert).performClick();

        assertEquals("original", stored(uri)[0]);
        assertEquals("original", stored(uri)[1]);
        assertEquals("1000", stored(uri)[2]);
        // After revert the editor asks for a viewer, which shows the original text.
        assertEquals("original", shownText(next(editor)));
    }

    @Test
    public void backAfterAChangeAsksThenSavesOrReverts() {
        Uri uri = addNote("original", 1000L);
        Intent edit = new Intent(Intent.ACTION_EDIT, uri);

        NoteEditor editor = start(edit);
        text(editor).setText("saved change");
        editor.onBackPressed();
        answer(R.string.back_title, DialogInterface.BUTTON_POSITIVE);
        // The positive answer keeps the change; the second run's negative answer drops its change,
        // leaving the first one stored.
        close(editor);
        assertEquals("saved change", stored(uri)[1]);

        editor = start(edit);
        text(editor).setText("dropped change");
        editor.onBackPressed();
        answer(R.string.back_title, DialogInterface.BUTTON_NEGATIVE);
        close(editor);
        assertEquals("saved change", stored(uri)[1]);
    }

    @Test
    public void deleteFromTheRowAsksFirst() {
        addNote("kept", 1000L);
        Uri doomed = addNote("doomed", 2000L);
        NotesList list = startList();

        // Row 0 is doomed, the newer note; the negative answer keeps it and the positive one
        // removes it and its row.
        popup(list, 0, R.id.menudelete);
        answer(R.string.delete_dialog_tite, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(stored(doomed));

        popup(list, 0, R.id.menudelete);
        answer(R.string.delete_dialog_tite, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, stored(doomed));
        assertTitles(list, "kept");
    }

    @Test
    public void deleteFromTheViewerAsksFirst() {
        Uri uri = addNote("doomed", 1000L);
        NoteViewer viewer = start(new Intent(Intent.ACTION_VIEW, uri));

        action(viewer, R.id.menu_delete).performClick();
        answer(R.string.delete_dialog_tite, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(stored(uri));

        action(viewer, R.id.menu_delete).performClick();
        answer(R.string.delete_dialog_tite, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, stored(uri));
        // Deleting from the viewer also closes it.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aViewerWhoseNoteIsGoneIgnoresMenusAndSurvivesRecreation() {
        Uri uri = addNote("shown", 1000L);
        NoteViewer viewer = start(new Intent(Intent.ACTION_VIEW, uri));
        resolver.delete(uri, null, null);
        // With the row gone, share is not handled and starts nothing.
        assertFalse(shadowOf(viewer).clickMenuItem(R.id.menu_share));
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());

        ActivityController<NoteViewer> missing = Robolectric.buildActivity(NoteViewer.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup();
        // Recreating a viewer for a missing note must not make it finish.
        assertFalse(missing.recreate().get().isFinishing());
    }

    @Test
    public void pickReturnsTheTappedNote() {
        addNote("other", 1000L);
        Uri picked = addNote("picked", 2000L);
        NotesList list = start(new Intent(Intent.ACTION_PICK, NotePad.Notes.CONTENT_URI));

        // Under ACTION_PICK a tap returns the tapped note's URI as the result and finishes the
        // list instead of opening a viewer; row 0 is picked, the newer note.
        shadowOf(list.getListView()).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(picked, shadowOf(list).getResultIntent().getData());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertTrue(list.isFinishing());
    }

    @Test
    public void everyScreenClosesOnLowStorage() {
        Uri uri = addNote("note", 1000L);
        // 768 free blocks is the low-storage edge given by setFreeBlocks, so every screen must
        // refuse to run.
        setFreeBlocks(768);
        Intent[] intents = {
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage("zte.com.cn.notepad"),
                new Intent(Intent.ACTION_INSERT, NotePad.Notes.CONTENT_URI),
                new Intent(Intent.ACTION_EDIT, uri),
                new Intent(Intent.ACTION_VIEW, uri),
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NoteMarkList.class),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///a.txt"), "text/plain"),
        };
        for (Intent intent : intents) {
            // Resetting toasts makes the latest one belong to the screen just started.
            ShadowToast.reset();
            Activity screen = start(intent);
            assertTrue(screen + " stays open", screen.isFinishing());
            assertEquals(screen.getString(R.string.flash_full), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused screens, the insert one included, added or removed a note.
        assertEquals(1, noteCount());
    }
}
