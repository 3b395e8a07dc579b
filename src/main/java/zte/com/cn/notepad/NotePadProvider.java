/*
 * Stores notes in one SQLite table and serves them through content URIs: the collection URI lists
 * and inserts, and a URI ending in a numeric id addresses one row. A static UriMatcher turns each
 * URI into NOTES or NOTE_ID, and every operation branches on that code, throwing
 * IllegalArgumentException for anything else. The helper is built in onCreate, and the database
 * file is opened only when an operation first asks for it. noteId is the shared step that rejects
 * non-item URIs and yields the id argument, so update and delete always act on exactly one note by
 * its id.
 */
package zte.com.cn.notepad;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the notes behind content://zte.com.cn.provider.NotePad/notes in SQLite.
 */
public class NotePadProvider extends ContentProvider {

    private static final String TABLE = "notes";

    private static final int NOTES = 1;
    private static final int NOTE_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("zte.com.cn.provider.NotePad", "notes", NOTES);
        // The # wildcard matches only a numeric segment, so notes/12 gives NOTE_ID while notes/abc
        // gives NO_MATCH and ends in the Unknown URI exception.
        sUriMatcher.addURI("zte.com.cn.provider.NotePad", "notes/#", NOTE_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "note_pad.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY is SQLite's rowid alias, so the row id that insert returns
            // is the id put into the note URI; title and note reject NULL, and insert's defaults
            // keep them filled.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY,"
                    + " title TEXT NOT NULL, note TEXT NOT NULL, modified INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                return "vnd.android.cursor.dir/vnd.zte.note";
            case NOTE_ID:
                return "vnd.android.cursor.item/vnd.zte.note";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (sUriMatcher.match(uri) == NOTE_ID) {
            String[] id = noteId(uri);
            // For one note, its id clause is ANDed in front of the caller's selection, and its
            // argument goes first to match the first placeholder: note id 2 with modified<? and
            // {"1500"} becomes (_id=?) AND (modified<?) with {"2", "1500"}.
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = selectionArgs == null ? id
                    : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        } else if (sUriMatcher.match(uri) != NOTES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Makes an empty note, with "" for title and text and the current time as modified, unless
     * the values say otherwise.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != NOTES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Defaults go in first and putAll then overwrites them, so values holding only note still
        // get an empty title and the current time; null values make a fully empty note.
        ContentValues values = new ContentValues();
        values.put("title", "");
        values.put("note", "");
        values.put("modified", System.currentTimeMillis());
        if (initialValues != null) {
            values.putAll(initialValues);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when no row is written, which becomes a null URI
        // instead of an id-appended one.
        return rowId < 0 ? null : ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(TABLE, values, "_id=?", noteId(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(TABLE, "_id=?", noteId(uri));
    }

    private static String[] noteId(Uri uri) {
        if (sUriMatcher.match(uri) != NOTE_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return new String[] { uri.getLastPathSegment() };
    }
}
