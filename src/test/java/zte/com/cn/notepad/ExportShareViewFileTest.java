/*
 * Drives export, share and the plain-text file screen from start to finish. Export is triggered
 * from a list row's popup and from the viewer's action item, and each run is checked by reading
 * the single file written into the notepad folder of a simulated removable volume; share is
 * checked through the chooser intent the screen starts. The ViewFile tests write bytes to the
 * cache folder, open them with an ACTION_VIEW intent and compare what the note field shows.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportShareViewFileTest extends NotepadTestBase {

    /**
     * Non-ASCII letters expose a wrong encoding on export or read-back; the text is 31 characters
     * long, so the 30-character title keeps the newline and ends in "Zeil".
     */
    private static final String TEXT = "Grüße aus dem Café\nzweite Zeile";

    /** The list with one note, TEXT, titled with its first 30 characters. */
    private NotesList listWithNote() {
        addNote(TEXT, 1000L);
        return startList();
    }

    private NoteViewer viewer(NotesList list) {
        // Tapping row 0 asks for the viewer, and next starts whatever the list requested.
        shadowOf(list.getListView()).performItemClick(0);
        return next(list);
    }

    /** Reads back the one exported file, deletes it and checks the success dialog names it. */
    private static String readExport(File volume) throws Exception {
        File[] files = exported(volume);
        assertEquals(1, files.length);
        String name = files[0].getName();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Context c = RuntimeEnvironment.getApplication();
        // The file name must be the app name, an underscore, eight digits, an underscore, six
        // digits and .txt; the dialog message repeats that name without .txt.
        assertTrue(name, name.matches(c.getString(R.string.app_name) + "_\\d{8}_\\d{6}\\.txt"));
        assertEquals(c.getString(R.string.export_success_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(name.replace(".txt", "") + c.getString(R.string.export_success_message)
                + "\"sdcard/notepad\"", shadowOf(dialog).getMessage().toString());
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Deleting the file keeps exported() at one file for the second export in the same test.
        files[0].delete();
        return text;
    }

    @Test
    public void exportFromRowAndViewerWritesUtf8ToTheRemovableVolume() throws Exception {
        File builtIn = addVolume("internal", false, 1000);
        File card = addVolume("sdcard", true, 1000);
        NotesList list = listWithNote();

        popup(list, 0, R.id.menuexport);
        assertEquals(TEXT, readExport(card));

        action(viewer(list), R.id.menu_export).performClick();
        assertEquals(TEXT, readExport(card));
        // Both exports went to the removable volume; the built-in one, with the same free space,
        // stays empty.
        assertEquals(0, exported(builtIn).length);
    }

    @Test
    public void exportStopsWithTooLittleSpaceOrNoFolder() throws Exception {
        // 24 free blocks are too few for this export, while the 25 registered below are enough, so
        // the second attempt gets past the space check.
        File card = addVolume("sdcard", true, 24);
        NotesList list = listWithNote();
        popup(list, 0, R.id.menuexport);
        assertEquals(list.getString(R.string.noSpaceToast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, exported(card).length);

        ShadowStatFs.registerStats(card, 100000, 25, 25);
        // A plain file named notepad stands where the folder must go, so the export fails with the
        // no-card dialog instead.
        new File(card, "notepad").createNewFile();
        popup(list, 0, R.id.menuexport);
        assertEquals(list.getString(R.string.no_sdcard_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void assertShared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is the stored title, the first 30 of the note's 31 characters.
        assertEquals(TEXT.substring(0, 30), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareFromRowAndViewerSendsTheTextWithTheTitle() {
        NotesList list = listWithNote();
        popup(list, 0, R.id.menushare);
        assertShared(list);

        NoteViewer viewer = viewer(list);
        action(viewer, R.id.menu_share).performClick();
        assertShared(viewer);
    }

    @Test
    public void shareAfterAFlingPastTheEndSendsTheNoteOnScreen() {
        NoteViewer viewer = viewer(listWithNote());
        // A fling from x 300 to 100 asks for the next older note; with only one note it toasts and
        // stays, and share must still send that note.
        fling(viewer, 300, 100);
        assertEquals(viewer.getString(R.string.noNextNoteToast), ShadowToast.getTextOfLatestToast());

        action(viewer, R.id.menu_share).performClick();
        assertShared(viewer);
    }

    private ViewFile open(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                "text/plain"));
    }

    private static String shown(ViewFile screen) {
        return ((EditText) screen.findViewById(R.id.note)).getText().toString();
    }

    @Test
    public void textFilesReadRightInUtf8AndUtf16() throws Exception {
        // The screen ends the last line with a newline, so the shown text has one more character
        // than the file.
        assertEquals(TEXT + "\n", shown(open("utf8.txt", TEXT.getBytes(StandardCharsets.UTF_8))));
        String longer = TEXT.repeat(30);
        byte[] utf16 = longer.getBytes(StandardCharsets.UTF_16LE);
        // The two bytes 0xFF 0xFE, the little-endian UTF-16 byte order mark, go before the text.
        byte[] withBom = new byte[utf16.length + 2];
        withBom[0] = (byte) 0xFF;
        withBom[1] = (byte) 0xFE;
        System.arraycopy(utf16, 0, withBom, 2, utf16.length);
        assertEquals(longer + "\n", shown(open("utf16.txt", withBom)));
    }

    @Test
    public void theCodeMenuDecodesTheFileAgainInTheChosenEncoding() throws Exception {
        String chinese = "记事本的中文笔记";
        ViewFile screen = open("gb.txt", chinese.getBytes(Charset.forName("GB2312")));
        // Read in the screen's first-chosen encoding, the GB2312 bytes do not come out as the
        // Chinese text.
        assertTrue(!shown(screen).startsWith(chinese));

        shadowOf(screen).clickMenuItem(R.id.code);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.menu_code), shadowOf(choice).getTitle().toString());
        // The encoding dialog lists GB2312 at index 1; picking it decodes the same file again.
        assertEquals("GB2312", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);

        assertEquals(chinese + "\n", shown(screen));
    }

    @Test
    public void aFileOfAMillionBytesIsRefused() throws Exception {
        ViewFile screen = open("large.txt", new byte[1024000]);
        // A file of this size makes the screen finish at once with the file-too-large toast.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.file_large_error), ShadowToast.getTextOfLatestToast());
    }
}
