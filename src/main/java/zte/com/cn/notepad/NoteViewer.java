/*
 * Shows one note read-only in an EditText inside a NoteSwitcher, loading it from the content URI
 * in the launching intent, and offers edit, delete, share and export from action-bar views.
 * Horizontal flings query the provider for the nearest older or newer note by the "modified"
 * timestamp, fill the switcher's hidden view, then scroll to it. mUri, mCursor, mText and
 * mCurrentModified are the shared state: each successful fling moves all of them to the new note,
 * so later menu actions and onResume act on whatever note is on screen. Most entry points first
 * check NotePad.isLowMemory and, when it reports true, show a flash_full toast and finish instead
 * of touching the provider.
 */
package zte.com.cn.notepad;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class NoteViewer extends Activity implements
        GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Column order matters: every cursor read in this class uses the fixed indexes 0 for id, 1 for
     * text, 2 for title and 3 for the modified time.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", // 0
            "note", // 1
            "title", // 2
            "modified" // 3
    };

    private NoteSwitcher mNoteSwitcher;

    /*
     * OptionMenu View variables
     */
    private View mEditButton;

    private View mDeleteButton;

    private View mShareButton;

    private View mExportButton;

    /**
     * Set to the most recently created viewer in onCreate; nothing in this class ever clears it.
     */
    public static NoteViewer instance = null;

    private Cursor mCursor;

    private Uri mUri;

    private EditText mText;

    /**
     * These three "original" values are filled only while still null, so they keep the first note
     * loaded (or the values restored from saved state) even after flings move to other notes.
     */
    private String mOriginalContent;// 原始记事笔记内容

    private String mOriginalTitle;// 原始记事笔记的标题

    private Long mOriginalModified;// 原始记事笔记的修改时间

    /**
     * Anchor for fling queries; it is replaced with the displayed note's timestamp on every load,
     * and the neighbour search compares against it.
     */
    private Long mCurrentModified;// 当前记事笔记的修改时间

    /**
     * Built with the listener-only constructor in the field initializer; it is fed only through
     * onTouch, while long presses are enabled but onLongPress does nothing.
     */
    private GestureDetector detector = new GestureDetector(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On low memory the activity finishes before setting instance or the layout, so no other
        // field gets initialized.
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            instance = NoteViewer.this;
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar mActionBar = getActionBar();
            mActionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.title_bar));

            Intent intent = getIntent();
            mUri = intent.getData();
            detector.setIsLongpressEnabled(true);
            // Sets the content view for the activity.
            setContentView(R.layout.note_viewer);
            // mText starts as the switcher's visible child; queryNextNoteId later points it at the
            // other child, so it must not be cached elsewhere.
            mNoteSwitcher = (NoteSwitcher)findViewById(R.id.note);
            mText = (EditText) mNoteSwitcher.getCurrentView();
            mNoteSwitcher.setOnFlingListener(this);
            // If an instance of this activity had previously stopped, we can get
            // the
            // original text it started with.
            if (savedInstanceState != null) {
                mOriginalContent = savedInstanceState.getString("origContent");
                mOriginalTitle = savedInstanceState.getString("origTitle");
                // getLong returns 0 when the key is absent, so after a restore the originals are
                // non-null and initdatas will not overwrite them.
                mOriginalModified = savedInstanceState.getLong("origModified");
                mCurrentModified = savedInstanceState.getLong("origModified");
                // The restored uri replaces the intent data, so after a recreate the activity
                // reopens whichever note was last flung to rather than the one it was launched
                // with.
                mUri = Uri.parse(savedInstanceState.getString("currenturi"));
                setTitle(mOriginalTitle);
            }

            // initdatas runs here and again in onResume, so on a first launch the note is queried
            // twice.
            initdatas();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Reloads from mUri each time the activity returns, picking up changes made by the
            // editor launched from the edit item.
            initdatas();
            setBackground();
        }
    }

    /**
     * 在actionBar上创建ActionItem
     * Initialize the contents of the Activity's standard options menu. 
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.viewer_option, menu);
        // Each item uses a custom action view, so taps arrive in onClick and are told apart by
        // comparing the view with these four fields.
        mEditButton = menu.findItem(R.id.menu_edit).getActionView();
        NotePad.binActionMenuItem(mEditButton, R.string.menu_edit, R.drawable.ic_ab_edit);
        mEditButton.setOnClickListener(this);
        mDeleteButton = menu.findItem(R.id.menu_delete).getActionView();
        NotePad.binActionMenuItem(mDeleteButton, R.string.menu_delete, R.drawable.ic_menu_delete);
        mDeleteButton.setOnClickListener(this);
        mShareButton = menu.findItem(R.id.menu_share).getActionView();
        NotePad.binActionMenuItem(mShareButton, R.string.menu_share, R.drawable.ic_ab_share);
        mShareButton.setOnClickListener(this);
        mExportButton = menu.findItem(R.id.menu_export).getActionView();
        NotePad.binActionMenuItem(mExportButton, R.string.menu_export, R.drawable.ic_export);
        mExportButton.setOnClickListener(this);
        return true;
    }

    /**
     * Always shows the options menu unchanged.
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * Derived classes should call through to the base class for it to perform
     * the default menu handling.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Title and content are read fresh from the provider, not from mText; export uses the
        // stored text, while share reads the EditText.
        boolean ret = false;
        String content = "", title = "";
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // As in onClick, nothing happens when the note no longer exists.
            Cursor mCursorenter = managedQuery(mUri, PROJECTION, null, null, null);
            if (!mCursorenter.moveToFirst()) {
                return false;
            }
            title = mCursorenter.getString(2);
            content = mCursorenter.getString(1);
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    // The viewer finishes itself before launching the editor, so returning from
                    // the editor does not come back to this screen.
                    finish();
                    startActivity(new Intent(Intent.ACTION_EDIT, mUri));
                    ret = true;
                    break;
                case R.id.menu_delete:
                    // delete confirmation dialog
                    showDialog(1);
                    ret = true;
                    break;
                case R.id.menu_share:
                    shareNote(title);
                    ret = true;
                    break;
                case R.id.menu_export:
                    // The constructor call alone does the export work; the created object is not
                    // kept.
                    new ExportNotes(this, content, title);
                    ret = true;
                    break;
                default:
                    ret = super.onOptionsItemSelected(item);
                    break;

            }

        }
        return ret;
    }

    private void initdatas() {
        viewMode();
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // managedQuery ties the cursor to the activity lifecycle, and its result replaces
            // mCursor, which deleteNote later checks.
            mCursor = managedQuery(mUri, PROJECTION, null, null, null);
            if (mCursor != null) {
                // The moveToFirst result is ignored; for a missing note the getString calls throw
                // and the empty catch leaves the previous text and title on screen.
                mCursor.moveToFirst();
                try {
                    String content = mCursor.getString(1);
                    String title = mCursor.getString(2);
                    Long modified = mCursor.getLong(3);
                    // Put the note text into the TextView.
                    mText.setTextKeepState(content);
                    setTitle(title);
                    if (mOriginalContent == null) {
                        mOriginalContent = content;
                    }
                    if (mOriginalTitle == null) {
                        mOriginalTitle = title;
                    }

                    if (mOriginalModified == null) {
                        mOriginalModified = modified;
                    }
                    mCurrentModified = modified;
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Loads the neighbouring note by modification time: 1 for the older one,
     * -1 for the newer one.
     */
    private boolean queryNextNoteId(int moveFlag) {
        // Stays false unless every column read succeeds, so the caller only scrolls when the
        // hidden view really holds a new note.
        boolean next = false;
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // The text goes into the switcher's next view, which becomes visible only when onFling
            // calls showNextTextView. When no note is found, mText goes back to the view on screen.
            mText = (EditText) mNoteSwitcher.getNextView();
            viewMode();
            // For 1 the query asks for notes strictly older and sorts newest first, so the first
            // row is the closest older one. Example: with mCurrentModified 1000 and notes at 900
            // and 500, the row at 900 is shown.
            if (moveFlag == 1) {
                mCursor = getContentResolver().query(
                        NotePad.Notes.CONTENT_URI,
                        PROJECTION,
                        "modified<" + mCurrentModified,
                        null,
                        "modified DESC");
            }
            // For -1 the comparison and sort are reversed. Example: with mCurrentModified 1000 and
            // notes at 1200 and 3000, ascending order puts 1200 first.
            if (moveFlag == -1) {
                mCursor = getContentResolver().query(
                        NotePad.Notes.CONTENT_URI,
                        PROJECTION,
                        "modified>" + mCurrentModified,
                        null,
                        "modified ASC");
            }

            if (mCursor != null) {
                mCursor.moveToFirst();
                // When no neighbour exists, moveToFirst leaves the cursor before the first row,
                // getString throws, and the catch leaves next false and mUri and mCurrentModified
                // unchanged.
                try {
                    String content = mCursor.getString(1);
                    String title = mCursor.getString(2);
                    Long modified = mCursor.getLong(3);
                    mCurrentModified = modified;
                    // mUri is rebuilt from the row's id so the menu actions, onResume and saved
                    // state all follow the newly shown note.
                    Long id = mCursor.getLong(0);
                    mUri = ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI,
                            id);
                    mText.setTextKeepState(content);
                    setTitle(title);
                    if (mOriginalContent == null) {
                        mOriginalContent = content;
                    }
                    
                    if (mOriginalTitle == null) {
                        mOriginalTitle = title;
                    }

                    if (mOriginalModified == null) {
                        mOriginalModified = modified;
                    }
                    next = true;
                } catch (Exception e) {
                }
                // These query cursors are not managed by the activity, so they are closed here
                // right after reading.
                mCursor.close();
            }
            if (!next) {
                mText = (EditText) mNoteSwitcher.getCurrentView();
            }

        }
        return next;

    }

    /**
     * Saves the original note state and the uri of the note currently shown.
     * 
     * @param outState store the current state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle keys must match the ones read back in onCreate; "currentModified" is written
        // here, but onCreate restores mCurrentModified from "origModified".
        super.onSaveInstanceState(outState);
        try {
            // The uri goes first: mOriginalModified is unboxed by putLong, and if it is still null
            // the catch skips the puts that follow.
            outState.putString("currenturi", mUri.toString());
            outState.putString("origContent", mOriginalContent);
            outState.putString("origTitle", mOriginalTitle);
            outState.putLong("origModified", mOriginalModified);
            outState.putLong("currentModified", mCurrentModified);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Take care of deleting a note. Simply deletes the entry.
     */
    private final void deleteNote() {
        // Deletion happens only when a cursor is held; the cursor is closed and cleared before the
        // row is removed so nothing reads from it afterwards.
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
                getContentResolver().delete(mUri, null, null);
                // The text is cleared because the dialog's OK handler finishes the activity right
                // after this call.
                mText.setText("");
            }
        }
    }

    /**
     * Shares the note text as plain text, with the title as subject.
     * 
     * @param title
     */
    private void shareNote(String title) {
        // The shared body is the EditText's current text, which after a fling is the newly shown
        // note.
        Intent intentshare = new Intent(Intent.ACTION_SEND);
        intentshare.putExtra(Intent.EXTRA_TEXT, mText.getText().toString());
        // A null title is left out, so the share target gets only the body.
        if (title != null) {
            intentshare.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intentshare.setType("text/plain");
        Intent chooseIntent = Intent.createChooser(intentshare, null);
        try {
            startActivity(chooseIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e("Notes", "share error ActivityNotFound", ex);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog id 1 is the delete confirmation requested by both the delete menu item and
            // the delete action view.
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_dialog_tite)
                        .setIcon(R.drawable.ic_alert)
                        .setMessage(R.string.delete_dialog_msg)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK deletes the note at mUri and closes the viewer;
                                        // Cancel just dismisses the dialog.
                                        deleteNote();
                                        NoteViewer.this.finish();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        /* User clicked Cancel */
                                    }
                                }).create();
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setBackground();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow long presses of the menu key
        if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        String content, title;
        if (NotePad.isLowMemory()) {
            Toast.makeText(NoteViewer.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            // The note is re-queried on every tap; if it no longer exists, moveToFirst fails and
            // no button does anything.
            Cursor mCursorenter = managedQuery(mUri, PROJECTION, null, null, null);
            if (mCursorenter != null) {
                if (mCursorenter.moveToFirst()) {
                    title = mCursorenter.getString(2);
                    content = mCursorenter.getString(1);
                    if (v == mEditButton) {
                        // As in the menu path, the viewer finishes before the editor starts.
                        finish();
                        startActivity(new Intent(Intent.ACTION_EDIT, mUri));
                    } else if (v == mDeleteButton) {
                        showDialog(1);
                    } else if (v == mShareButton) {
                        shareNote(title);

                    } else if (v == mExportButton) {
                        new ExportNotes(NoteViewer.this, content, title);
                    }
                }
            }
        }

    }

    /**
     * set backgroud after orientationchanged
     */
    private void setBackground() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            
        }
    }

    private void viewMode() {
        // Puts the EditText into display mode: no transformation, no line cap, wrapped lines, no
        // focus or long-press, and the soft keyboard hidden.
        mText.setTransformationMethod(null);
        mText.setMaxLines(Integer.MAX_VALUE);
        mText.setHorizontallyScrolling(false);
        mText.setFocusable(false);
        mText.setLongClickable(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The gesture detector's result is ignored and false is returned, so the touched view
        // still handles the event itself.
        detector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A fling counts as horizontal when the pointer moved more than 50 pixels and horizontal
        // speed exceeds vertical speed. Example: x from 300 to 200 with velocityX -1200 and
        // velocityY 300 gives 100 > 50 and a ratio of 4, so it loads the older note. With
        // velocityY 0 the float division gives infinity, which still passes.
        if ((e1.getX() - e2.getX() > 50) && Math.abs(velocityX) > 0
                && Math.abs(velocityX) / Math.abs(velocityY) > 1) {
            boolean has = queryNextNoteId(1);
            if (has) {
                mNoteSwitcher.showNextTextView(NoteSwitcher.Scroll.NEXT);
            } else {
                Toast.makeText(NoteViewer.this, R.string.noNextNoteToast, Toast.LENGTH_SHORT)
                        .show();
            }
            
        } else if ((e2.getX() - e1.getX() > 50) && Math.abs(velocityX) > 0
                && Math.abs(velocityX) / Math.abs(velocityY) > 1) {
            boolean has = queryNextNoteId(-1);
            if (has) {
                mNoteSwitcher.showNextTextView(NoteSwitcher.Scroll.PREVIOUS);
            } else {
                Toast.makeText(NoteViewer.this, R.string.noPreviousNoteToast,
                        Toast.LENGTH_SHORT)
                        .show();
            }

        }
        // The fling is never reported as consumed, whether or not a note was found.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
    
}
