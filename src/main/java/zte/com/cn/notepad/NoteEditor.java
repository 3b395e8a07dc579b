package zte.com.cn.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A generic activity for editing a note in a database. This can be used either
 * to simply view a note {@link Intent#ACTION_VIEW}, view and edit a note
 * {@link Intent#ACTION_EDIT}, or create a new note {@link Intent#ACTION_INSERT}
 * .
 */
public class NoteEditor extends Activity implements View.OnClickListener {
	/** Defines */
	private static final String[] PROJECTION = new String[] {
			"_id", // 0
			"note", // 1
			"title", // 2
			"modified" // 3
	};
	/**
	 * These indices must match the order of PROJECTION.
	 */
	private static final int CURSOR_COLUMN_NOTE = 1;
	private static final int CURSOR_COLUMN_TITLE = 2;
	private static final int CURSOR_COLUMN_MODIFIED_DATE = 3;

	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;
	private static final int STATE_VIEW_ONLY = 2;

	/**
	 * The id passed to showDialog, which is handled in onCreateDialog.
	 */
	private static final int TAG_BACK_NOTE_DIALOG = 2;

	/** Objects */
	private EditText mText;
	private LinearLayout btnRevert, btnDone;
	private Cursor mCursor;
	private Uri mUri;
	/**
	 * A snapshot of the stored note taken before editing. It drives change detection and revert,
	 * and survives recreation through the saved state.
	 */
	private String mOriginalContent, mOriginalTitle;
	private Long mOriginalModified;
	private boolean mNoteOnly = false;
	private int mState;
	/**
	 * Moves the cursor to the end of the text only on the first resume after onCreate, not on
	 * later resumes.
	 */
	private boolean stateCreate = false;
	private boolean KeybackSave = false;

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps the Done button in step with the trimmed text on every keystroke.
			setBtEnabled();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The URI that triggered the activity.
		final Intent intent = getIntent();

		// Gets the action that triggered the intent filter
		final String action = intent.getAction();

		// Sets up for the edit, based on the action specified for
		// the incoming Intent.

		// If the Activity was started to edit a note
		if (Intent.ACTION_EDIT.equals(action)) {
			mState = STATE_EDIT;

			// Gets the URI for the note that is to be edited.
			mUri = intent.getData();

		} else if (Intent.ACTION_INSERT.equals(action)) {
			mState = STATE_INSERT;

			// Inserts an empty note and keeps its URI.
			mUri = getContentResolver().insert(intent.getData(), null);
			/*
			 * If the attempt to insert the new note fails, shuts down this
			 * Activity. The originating Activity receives back RESULT_CANCELED
			 * if it requested a result. Logs that the insert failed.
			 */
			if (mUri == null) {

				// Writes the log identifier, a message, and the URI that
				// failed.
				Log.e("Notes", "Failed to insert new note into "
						+ getIntent().getData());
				// Closes the activity.
				finish();
				return;
			}

			// Sets the result to tell the caller we created a note.
			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));

			// If the Activity was started to view a note.
		} else if (Intent.ACTION_VIEW.equals(action)) {

			mState = STATE_VIEW_ONLY;
			mUri = intent.getData();

			// If the action was other than EDIT, INSERT, or VIEW.
		} else {

			// Logs the error that the action was not understood.
			Log.e("Notes", "Unknown action, exiting");
			finish();
			return;
		}

		// Sets the layout for this Activity. See res/layout/note_editor.xml
		setContentView(R.layout.note_editor);

		// Gets a handle to the EditText in the the layout.
		getResView();
		// Restores the snapshot because onPause has already written the edited text to the
		// provider. Reloading from it would otherwise make the edits look original.
		if (savedInstanceState != null) {
			mOriginalContent = savedInstanceState.getString(
					"origContent");
			mOriginalTitle = savedInstanceState.getString(
					"origTitle");
			// getLong yields 0 when the key is missing. The value is then non-null, so onResume
			// will not replace it.
			mOriginalModified = savedInstanceState.getLong(
					"origModified");
		}
		stateCreate=true;
	}

	private void getResView() {
		mText = (EditText) findViewById(R.id.note);
		mText.addTextChangedListener(mWatcher);
		btnRevert = (LinearLayout) findViewById(R.id.btn_revert);
		btnRevert.setOnClickListener(this);
		btnDone = (LinearLayout) findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		/*
		 * Using the URI passed in with the triggering Intent, gets the note
		 * from the provider. This is done on the UI thread.
		 */
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		// Re-queried on every resume to pick up provider changes. The previous cursor was closed
		// first.
		mCursor = getContentResolver().query(mUri, // The URI of the note.
				PROJECTION, // A projection that returns the note ID, note
							// content, title and modification date.
				null, // No "where" clause selection criteria.
				null, // No "where" clause selection values.
				null // Use the default sort order
		);

		// If the Cursor is not null, uses it to populate the editor.
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				mCursor.moveToFirst();

				// In view-only state, makes the text read-only.
				if (mState == STATE_VIEW_ONLY) {
					viewMode();
				}

				// Gets the note and title text from the Cursor and sets the
				// text
				String note = mCursor.getString(
						CURSOR_COLUMN_NOTE);
				String title = mCursor.getString(
						CURSOR_COLUMN_TITLE);
				Long modified = mCursor.getLong(
						CURSOR_COLUMN_MODIFIED_DATE);
				// Keeps the selection and scroll position across resumes.
				mText.setTextKeepState(note);
				if (stateCreate) {
					mText.setSelection(note.length());
					stateCreate = false;
				}
				// Only the first load fills the snapshot, so the auto-saves from onPause never
				// redefine the original.
				if (mOriginalContent == null)
					mOriginalContent = note;

				if (mOriginalTitle == null)
					mOriginalTitle = title;

				if (mOriginalModified == null)
					mOriginalModified = modified;

			}
		}
		setBackground();
	}

	private void viewMode() {
		mState = STATE_VIEW_ONLY;
		mText.setTransformationMethod(null);
		mText.setMaxLines(Integer.MAX_VALUE);
		mText.setHorizontallyScrolling(false);
		mText.setFocusable(false);
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mText.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// putLong unboxes mOriginalModified. The catch keeps a snapshot that has not loaded yet
		// from crashing the save.
		try {
			// Save away the original text, so we still have it if the activity
			// needs to be killed while paused.
			outState.putString("origContent", mOriginalContent);
			outState.putString("origTitle", mOriginalTitle);
			outState.putLong("origModified",
					mOriginalModified);
			outState.putString("currenturi", mUri.toString());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Auto-saves whenever the editor leaves the foreground. A null mCursor means the note was
		// deleted, so nothing is written.
		if ((!KeybackSave) && mCursor != null) {
			if (mCursor.moveToFirst()) {
				if (NotePad.isLowMemory()) {
					Toast.makeText(this, R.string.flash_full,
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				} else {
					// Lost current focus, and saving the note in the database.
					String text = mText.getText().toString();
					Cursor c = managedQuery(mUri, PROJECTION, null, null, null);
					c.moveToFirst();
					String tTitle = c.getString(
							CURSOR_COLUMN_TITLE);
					int length = text.length();

					/*
					 * If the Activity is finishing, and the text is empty,
					 * deletes the note. Otherwise, writes the text in the
					 * EditText into the note.
					 */
					if (isFinishing() && (length == 0) && !mNoteOnly
							&& (tTitle.length() == 0 || mState == STATE_INSERT)) {
						setResult(RESULT_CANCELED);
						deleteNote();

					} else {
						ContentValues values = new ContentValues();
						if (!mNoteOnly) {
							// The modified time is bumped only when the text differs from the
							// snapshot.
							if (!text.equals(mOriginalContent)) {
								values.put("modified",
										System.currentTimeMillis());
							}

							// The title is the first 30 characters. A 45-character text gives its
							// first 30, and a 10-character text gives all 10.
							String title = text.substring(0, Math.min(30,
									length));
							values.put("title", title);
						}

						values.put("note", text);
						getContentResolver().update(mUri, values, null, null);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		if (mCursor != null) {
			// A new note whose stored title is still empty never got text from onPause, so it is
			// removed.
			if (mState == STATE_INSERT) {
				if (NotePad.isLowMemory()) {
					Toast.makeText(this, R.string.flash_full,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					mCursor.close();
					mCursor = null;

					mCursor = managedQuery(mUri, PROJECTION, null, null, null);
					if (mCursor != null) {
						if (mCursor.moveToFirst()) {
							mCursor.moveToFirst();
							String title = mCursor.getString(
									CURSOR_COLUMN_TITLE);
							if (title.isEmpty()) {
								deleteNote();
							}
						}
					}
				}
			} else {
				mCursor.close();
			}
		}
		super.onDestroy();
	}

	/**
	 * Take care of canceling work on a note. Deletes the note if we had created
	 * it, otherwise reverts to the original text.
	 */
	private final void cancelNote() {
		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			if (mCursor != null) {
				// Writes back the whole snapshot, including the old modified time, so a revert
				// leaves no trace of the edit.
				if (mState == STATE_EDIT) {
					// Put the original note text back into the database
					mCursor.close();
					mCursor = null;
					ContentValues values = new ContentValues();

					values.put("note", mOriginalContent);
					values.put("title", mOriginalTitle);
					values.put("modified",
							mOriginalModified);
					getContentResolver().update(mUri, values, null, null);
				} else if (mState == STATE_INSERT) {
					// We inserted an empty note, make sure to delete it
					deleteNote();
				}
			}
			setResult(RESULT_CANCELED);
			finish();
			// After a revert in edit mode, reopens the same note in the viewer.
			if (mState == STATE_EDIT) {
				startActivity(new Intent(Intent.ACTION_VIEW, getIntent()
						.getData()));
			}
		}
	}

	/**
	 * Take care of deleting a note. Simply deletes the entry.
	 */
	private final void deleteNote() {
		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// Nulling mCursor stops onPause, onDestroy and repeated calls from touching the
			// deleted row.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
				getContentResolver().delete(mUri, null, null);
				mText.setText("");
			}
		}
	}
	/*
	 * Creates the dialog asking whether to save unsaved changes on back press.
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case TAG_BACK_NOTE_DIALOG:
			dialog = new AlertDialog.Builder(NoteEditor.this)
					.setTitle(R.string.back_title)
					.setIcon(R.drawable.ic_alert)
					.setMessage(R.string.back_message)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									saveNote();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cancelNote();
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs before super, so the orientation hook sees the new configuration.
		setBackground();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_revert:
			cancelNote();
			break;
		case R.id.btn_done:
			saveNote();
			break;
		}
	}

	private void saveNote() {
		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			if (mCursor != null && mCursor.moveToFirst()) {
				// Saves the current note.
				String text = mText.getText().toString();
				// Whitespace-only text counts as empty.
				int length = text.trim().length();
				Cursor c = managedQuery(mUri, PROJECTION, null, null, null);
				c.moveToFirst();
				String tTitle = c.getString(CURSOR_COLUMN_TITLE);

				if (length == 0 && !mNoteOnly
						&& (mState == STATE_INSERT 
						|| (mState == STATE_EDIT 
						&& tTitle.length() == 0))) {
					setResult(RESULT_CANCELED);
					deleteNote();
					finish();
				} else {
					ContentValues values = new ContentValues();

					// Writes the note and its modification time when it was
					// changed or is being edited.
					if (!mNoteOnly) {
						// In edit state the third clause is always true when the text is
						// unchanged, so saving an edited note always refreshes its modified time.
						if ((!text.equals(mOriginalContent)) 
								|| (!tTitle.equals(mOriginalTitle))
								|| ((text.equals(mOriginalContent))
										&& mState == STATE_EDIT)) {
							values.put("modified",
									System.currentTimeMillis());
							if (mState == STATE_INSERT) {
								Toast.makeText(this, R.string.noteCreatedToast,
										Toast.LENGTH_SHORT).show();
								// The title is not set here. The onPause that follows finish()
								// derives it from the text.
								values.put("note", text);
								getContentResolver().update(mUri, values, null,
										null);
								finish();
							}
							if (mState == STATE_EDIT) {
								if (length == 0) {
									deleteNote();
									// Also closes the viewer showing this note, if one was opened,
									// so the deleted note is not left on screen.
									if (NoteViewer.instance != null) {
										NoteViewer.instance.finish();
									}
									finish();
								} else {
									Toast.makeText(this, R.string.noteSavedToast,
											Toast.LENGTH_SHORT).show();
									values.put("note", text);
									getContentResolver().update(mUri, values, null,
											null);
									finish();
									startActivity(new Intent(Intent.ACTION_VIEW, getIntent()
											.getData()));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (NotePad.isLowMemory()) {
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// If in view only mode, just go back to view
			if (mCursor != null && !(mState == 
					STATE_VIEW_ONLY)) {
				try {
					String text = mText.getText().toString()
							.trim();
					Cursor c = managedQuery(mUri, PROJECTION, null, null, null);
					c.moveToFirst();
					String tTitle = c.getString(CURSOR_COLUMN_TITLE);

					// Prompts only when something changed. Otherwise the default back runs, and
					// onPause saves the text.
					if ((!text.equals(mOriginalContent.trim())) 
							|| (!tTitle.equals(mOriginalTitle))) {
						showDialog(TAG_BACK_NOTE_DIALOG);
						return;
					}
				} catch (Exception e) {
				}
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0)
				&& keyCode == KeyEvent.KEYCODE_MENU
				&& mState == STATE_VIEW_ONLY) {
			// Consumes a long press of the menu key in view-only mode.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/***
	 * Orientation hook for the background; currently does nothing.
	 */
	private void setBackground() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	private void setBtEnabled() {
		if (mState == STATE_INSERT 
				|| mState == STATE_EDIT) {
			int num = mText.getText()
					.toString().trim().length();
			// The label and icon are dimmed when the button is disabled.
			if (num > 0) {
				btnDone.setEnabled(true);
				((TextView) btnDone.findViewById(R.id.btn_save_lable))
						.setTextColor(0xffffffff);
				((ImageView) btnDone.findViewById(R.id.ib_save))
						.setAlpha(254);
			} else {
				btnDone.setEnabled(false);
				((TextView) btnDone.findViewById(R.id.btn_save_lable))
						.setTextColor(0x5fffffff);
				((ImageView) btnDone.findViewById(R.id.ib_save))
						.setAlpha(100);
			}
		}
	}
}
