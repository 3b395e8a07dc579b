/*
 * Shows the saved notes as a list, newest first, and is the starting point for opening, picking,
 * adding, deleting, sharing and exporting them. rendListView queries the notes through the
 * activity intent's data URI and deletes notes that are blank. It fills the static lists and the
 * position-to-id map that MyAdapter, the popup menus and onListItemClick all read. It runs from
 * onCreate, from onResume and after a confirmed delete, so the list is rebuilt whenever the
 * activity returns to the foreground. It then invalidates the options menu so that
 * onPrepareOptionsMenu can hide the multi-select action when there are no notes.
 */
package zte.com.cn.notepad;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class NotesList extends ListActivity implements View.OnClickListener {

    /**
     * The order of these columns is relied on below: index 0 is the id, 1 the title, 2 the
     * modified time and 3 the note text, and several reads use these indices directly instead of
     * looking up the column names.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "modified",
            "note"
    };

    /**
     * Count of the non-blank notes from the last render; a count of zero hides the menu action and
     * widens the insert action.
     */
    private int mNoteNumber;
    /**
     * Screen width in pixels, captured only in onCreate and used to size the action bar buttons.
     */
    public static int mWidthPixels = 0;
    private MyAdapter noteAdapter;
    private Cursor cursor;
    LinkedList<Long> listId;
    /**
     * Maps each list position to its note id for the latest render, so positions in the adapter
     * can be turned into content URIs; it is replaced with a new map on every render.
     */
    public static Map<Integer, Long> noteIdMap;
    static LinkedList<String> listTitle;
    /**
     * These static lists run in parallel and always have the same length, with entry i of each
     * describing the same note.
     */
    public static LinkedList<String> listNote;
    static LinkedList<Long> listDate;
    private MenuItem mMenuItem;
    private View mInsertAction;
    private View mMenuAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On low storage the activity shows a toast and closes before building any UI; the same
        // guard repeats before every query or write below.
        if (NotePad.isLowMemory()) {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWidthPixels = dm.widthPixels;

            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar bar = getActionBar();
            Drawable d = getResources().getDrawable(R.drawable.title_bar);
            bar.setBackgroundDrawable(d);

            setContentView(R.layout.note_list);
            setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

            Intent intent = getIntent();

            // Defaults the data URI so that every later query, insert and per-note URI can be
            // built from getIntent().getData().
            if (intent.getData() == null) {
                intent.setData(NotePad.Notes.CONTENT_URI);
            }

            ListView listview = this.getListView();
            listview.setOnItemLongClickListener(new NotesItemLongClickListener());

            rendListView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.list_option, menu);

        // Both action views are sized the same way in portrait: screens wider than 480 px give
        // each button half the width, narrower ones a third, so 720 px yields 360 and 480 px
        // yields 160.
        mInsertAction = menu.findItem(R.id.insert).getActionView();
        NotePad.binActionMenuItem(mInsertAction, R.string.menu_insert,
                R.drawable.ic_list_add);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mWidthPixels > 480) {
                mInsertAction.setMinimumWidth(mWidthPixels / 2);
            } else {
                mInsertAction.setMinimumWidth(mWidthPixels / 3);
            }
        }
        mInsertAction.setOnClickListener(this);

        mMenuAction = menu.findItem(R.id.menu).getActionView();
        NotePad.binActionMenuItem(mMenuAction, R.string.menu_menu,
                R.drawable.ic_select_all_selected);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mWidthPixels > 480) {
                mMenuAction.setMinimumWidth(mWidthPixels / 2);
            } else {
                mMenuAction.setMinimumWidth(mWidthPixels / 3);
            }
        }
        mMenuAction.setOnClickListener(this);
        // Kept so that onRestart and onPrepareOptionsMenu can toggle the action, which means those
        // two rely on this method having already run.
        mMenuItem = menu.findItem(R.id.menu);

        return true;
    }

    @Override
    protected void onRestart() {
        // With no notes the multi-select action is hidden and the insert button takes the full
        // portrait width, for example all 720 px.
        if (mNoteNumber == 0) {
            mMenuItem.setVisible(false);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mInsertAction.setMinimumWidth(mWidthPixels / 1);
            }
        } else {
            mMenuItem.setVisible(true);
        }
        super.onRestart();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs again after rendListView calls invalidatePanelMenu, so the menu follows the
        // current note count.
        if (mNoteNumber == 0) {
            mMenuItem.setVisible(false);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mInsertAction.setMinimumWidth(mWidthPixels / 1);
            }
        } else {
            mMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.insert:
                startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
                break;

            // The id -1 together with multi_mode asks NoteMarkList to open for selecting several
            // notes rather than to start from one note.
            case R.id.menu: {
                Bundle bundle = new Bundle();
                Log.e("stj", "itemID= " + (-1));
                bundle.putLong("id", -1);
                bundle.putString("mode", "multi_mode");

                Intent startIntent = new Intent(NotesList.this, NoteMarkList.class);
                startIntent.putExtras(bundle);
                startActivity(startIntent);
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Each popup is bound to one row's option button and one position; the note is looked up only
     * when an item is clicked, so it reflects whatever noteIdMap holds at that moment.
     */
    public PopupMenu creatContextMenu(final String title, View btnOption, final int position) {
        PopupMenu mPopupMenu = new PopupMenu(this, btnOption);
        Menu menu = mPopupMenu.getMenu();
        mPopupMenu.getMenuInflater().inflate(R.menu.option_context, menu);
        MenuItem menuEdit = menu.findItem(R.id.menuedit);
        MenuItem menuDelete = menu.findItem(R.id.menudelete);
        MenuItem menuShare = menu.findItem(R.id.menushare);
        MenuItem menuExport = menu.findItem(R.id.menuexport);

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (NotePad.isLowMemory()) {
                    Toast.makeText(NotesList.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
                    finish();
                    return false;
                } else {
                    // The note is re-read from the provider so that share and export use the
                    // stored text rather than the cached lists.
                    final Uri uri = ContentUris.withAppendedId(getIntent().getData(),
                            noteIdMap.get(position));
                    Cursor cr = getContentResolver().query(uri, PROJECTION, null, null, null);
                    cr.moveToFirst();
                    String note = cr.getString(3);
                    String mTitle = cr.getString(1);
                    cr.close();
                    switch (item.getItemId()) {
                        case R.id.menuedit:
                            startActivity(new Intent(Intent.ACTION_EDIT, uri));
                            break;

                        case R.id.menudelete:
                            // The id is kept in a static field because the shared delete dialog
                            // reads it when OK is pressed, not when the dialog is created.
                            mDeleteId = noteIdMap.get(position);
                            showDialog(DELETE_DIALOG_ID);
                            break;

                        case R.id.menushare:
                            shareNote(note, mTitle);
                            break;

                        case R.id.menuexport:
                            new ExportNotes(NotesList.this, 0, note, mTitle);
                            break;

                    }
                    return true;
                }
            }

        });
        return mPopupMenu;
    }

    /**
     * Opens NoteMarkList with only an id extra. Because MyAdapter.getItemId returns the position,
     * the id passed here is the row position and not the note's database id.
     */
    private final class NotesItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();

            Log.e("stj", "itemID= " + id);

            bundle.putLong("id", id);

            Intent startIntent = new Intent(NotesList.this, NoteMarkList.class);
            startIntent.putExtras(bundle);

            startActivity(startIntent);

            return true;
        }
    }

    private void rendListView() {
        if (NotePad.isLowMemory()) {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Sorting by modified descending puts the most recently changed note at position 0,
            // and every parallel list keeps that order.
            cursor = managedQuery(getIntent().getData(), PROJECTION, null, null,
                    "modified DESC");

            noteIdMap = new HashMap<Integer, Long>();
            listDate = new LinkedList<Long>();
            listId = new LinkedList<Long>();
            listTitle = new LinkedList<String>();
            listNote = new LinkedList<String>();
            if (cursor.moveToFirst()) {
                int titleColumn = cursor
                        .getColumnIndex("title");
                do {
                    String tempTitle = cursor.getString(titleColumn);
                    String tempNote = cursor.getString(3);
                    Long tempDate = cursor.getLong(2);
                    Long id = cursor.getLong(0);
                    // A note is kept when either its title or its text has non-whitespace content;
                    // a note whose title and text are both whitespace-only is deleted from the
                    // provider during this pass, so it never reaches the adapter.
                    if (tempTitle.trim().length() > 0 || tempNote.trim().length() > 0) {
                        listTitle.add(tempTitle);
                        listNote.add(tempNote);
                        listDate.add(tempDate);
                        listId.add(id);
                    } else {
                        // notes with neither title nor text are removed
                        Uri mUri = ContentUris.withAppendedId(getIntent().getData(), id);
                        getContentResolver().delete(mUri, null, null);
                    }
                } while (cursor.moveToNext());
            }
            mNoteNumber = listId.size();

            // Position i maps to listId[i], so with three notes the map is {0 to id0, 1 to id1, 2
            // to id2}, in the cursor's order.
            for (int index = 0; index < listId.size(); index++) {
                noteIdMap.put(index, listId.get(index));
            }

            if (listId.size() == 0) {
                setTitle(getText(R.string.app_name));
            } else {
                // The title shows the count in parentheses, for example the app name followed by
                // (3) for three notes.
                setTitle(getText(R.string.app_name) + "(" + listId.size() + ")");
            }

            // The adapter is created once and reads the static lists directly, so after the lists
            // are replaced a change notification is enough to redraw them.
            if (noteAdapter == null) {
                noteAdapter = new MyAdapter(this);
                setListAdapter(noteAdapter);
            }
            noteAdapter.notifyDataSetChanged();
            // This forces onPrepareOptionsMenu to run again, so the menu item's visibility matches
            // the new count.
            getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        }
    }

    @Override
    protected void onResume() {

        // Rendering here refreshes the list after an editor or the mark list returns; on first
        // launch it also follows the render in onCreate.
        rendListView();
        super.onResume();
        if (NotePad.isLowMemory()) {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Binds rows from listDate and listTitle by position; its row count comes from listDate, which
     * has the same length as the other lists.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        private class ViewHolder {
            TextView note_date;
            TextView note_title;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup par) {
            ViewHolder holder;

            // Recycled rows reuse the cached TextViews through the tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.noteslist_item, null);

                holder = new ViewHolder();
                holder.note_date = (TextView) convertView.findViewById(R.id.created);
                holder.note_title = (TextView) convertView.findViewById(R.id.text1);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Long timestamp = listDate.get(position);
            String mDate = formatTimeStampString(NotesList.this, timestamp);
            holder.note_date.setText(mDate);
            holder.note_title.setText(listTitle.get(position).toString());
            holder.note_date.setTextColor(getResources().getColor(R.color.low_grey));

            View btnOption = convertView.findViewById(R.id.Option);
            final String title = listTitle.get(position);
            Log.e("stj", "position" + position);
            // A new popup is built on each bind and replaces the listener on the recycled button,
            // so a reused row's menu always refers to its current position.
            final PopupMenu mPopupMenu = creatContextMenu(title, btnOption, position);
            btnOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View convertView) {
                    mPopupMenu.show();
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return listDate.size();
        }

        @Override
        public Object getItem(int position) {
            return listDate.get(position);
        }
    }

    private static Long mDeleteId;

    private static final int DELETE_DIALOG_ID = 1;

    /**
     * The dialog is built once for DELETE_DIALOG_ID and then reused; it deletes whatever mDeleteId
     * holds when OK is pressed and then re-renders the list.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case (DELETE_DIALOG_ID):
                dialog = new AlertDialog.Builder(NotesList.this)
                        .setTitle(R.string.delete_dialog_tite)
                        .setIcon(R.drawable.ic_alert)
                        .setMessage(R.string.delete_dialog_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if (NotePad.isLowMemory()) {
                                    Toast.makeText(NotesList.this, R.string.flash_full,
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Uri mUri = ContentUris.withAppendedId(getIntent().getData(),
                                            mDeleteId);
                                    getContentResolver().delete(mUri, null, null);
                                    rendListView();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                break;
        }

        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The position is turned into a note id through the map from the last render.
        Long mId = noteIdMap.get(position);
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), mId);
        String action = getIntent().getAction();
        // For pick and get-content requests the chosen note's URI is returned as the result
        // instead of opening the note, and the list closes to deliver it.
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Chooses the detail level relative to now: a different year shows the date with the year, an
     * earlier day of this year shows only the date, and today shows only the time.
     */
    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // These base flags drop noon and midnight wording, abbreviate names and capitalise AM/PM,
        // whichever branch is taken.
        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;

        if (then.year != now.year) {
            format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * Sends the note text as the body and the title as the subject through the system chooser; if
     * no activity can handle the intent, the error is only logged.
     */
    private void shareNote(String note, String title) {
        Intent intentshare = new Intent(Intent.ACTION_SEND);
        intentshare.putExtra(Intent.EXTRA_TEXT, note);
        intentshare.putExtra(Intent.EXTRA_SUBJECT, title);
        intentshare.setType("text/plain");

        Intent chooseIntent = Intent.createChooser(intentshare, null);
        try {
            startActivity(chooseIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("NotesList", "share error ActivityNotFound", ex);
        }
    }

    @Override
    public void onClick(View view) {
        // These buttons repeat the insert and multi-select actions of onOptionsItemSelected,
        // because a custom action view handles its own clicks. Any exception from starting the
        // insert activity is swallowed.
        if (view == mInsertAction) { // add button
            try {
                startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
            } catch (Exception e) {
            }
        } else if (view == mMenuAction) { 
            Bundle bundle = new Bundle();
            Log.e("stj", "itemID= " + (-1));
            bundle.putLong("id", -1);
            bundle.putString("mode", "multi_mode");

            Intent startIntent = new Intent(NotesList.this, NoteMarkList.class);
            startIntent.putExtras(bundle);
            startActivity(startIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }
}
