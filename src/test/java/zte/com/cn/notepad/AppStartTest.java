/*
 * Checks that the launcher list shows notes newest first by their modified time and that the
 * screen title is the app name followed by the note count in parentheses.
 */
package zte.com.cn.notepad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends NotepadTestBase {

    @Test
    public void launcherListsNotesNewestFirst() {
        addNote("older note", 1000L);
        addNote("newer note", 2000L);

        NotesList list = startList();

        assertTitles(list, "newer note", "older note");
        assertEquals(list.getString(R.string.app_name) + "(2)", list.getTitle().toString());
    }
}
