/*
 * Runs a multi-select screen over the notes in NotesList's shared lists, where the user ticks rows
 * and then exports or deletes the ticked notes. The static set checkedflag holds the ticked rows
 * as list positions. onCreate seeds it from an "id" extra and from saved state, row clicks and the
 * mark-all and unmark-all buttons change it, and MyAdapter reads it to draw each checkbox. After
 * each change, setToolBarButton refreshes the title count and enables or dims export and delete,
 * while the mark and unmark pair is swapped by comparing the set's size with
 * NotesList.noteIdMap.size(). Delete goes through a confirm dialog whose OK runs DeleteNotes,
 * which maps each ticked position to a note id, deletes it through the content resolver and closes
 * the screen.
 */
package zte.com.cn.notepad;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class NoteMarkList extends ListActivity implements View.OnClickListener
{
	/**
	 * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DELETE_DIALOG = 1;

	private MyAdapter noteAdapter;
	/**
	 * Static, so one set is shared by every instance of this screen and lasts until onDestroy
	 * clears it. Entries are zero-based row positions, not note ids, and the HashSet drops
	 * duplicates.
	 */
	static HashSet<Long> checkedflag = new HashSet<Long>();
	private LinearLayout btnDelete;
	private LinearLayout btnExport;
	private LinearLayout btnMark;
	private LinearLayout btnUnMark;
	private TextView titleName;
	private View customView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Low storage closes the screen before any layout is set; onResume and DeleteNotes make
		// the same check.
		if(NotePad.isLowMemory())
		{
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
		else
		{
		    // Window features must be requested before setContentView below, or the framework
		    // throws.
		    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		    ActionBar bar = getActionBar();
		    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));

			long id = getIntent().getLongExtra("id", -1);
			// Removing the extra keeps a later onCreate on the same intent from ticking this row
			// again. Example: id 3 ticks row 3.
			getIntent().removeExtra("id");
			
			setContentView(R.layout.note_mark_list);
			if(id >= 0)
			{
				checkedflag.add(id);
			}
			// Saved state is what carries the selection across recreation, because onDestroy has
			// already emptied the static set.
			if(savedInstanceState != null)
			{
				long[] CheckedDatas = savedInstanceState.getLongArray("markSave");
				for(int i = 0;i < CheckedDatas.length; i++)
				{
					checkedflag.add(CheckedDatas[i]);
				}
			}
			
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			customView = LayoutInflater.from(this).inflate(R.layout.note_mark_title, null);
			bar.setCustomView(customView);
			
			// getResView must run after both setContentView and setCustomView, since it looks up
			// the buttons and title and setToolBarButton and setMarkAllBtn use them.
			getResView();
			setToolBarButton();
			setMarkAllBtn();
			
			rendListView();
			
		}
	}

	/**
	 * Shows "unmark all" only when every row is ticked. Example: 5 notes with 5 ticked shows
	 * unmark; with 4 ticked it shows mark. Any exception is swallowed and leaves the buttons as
	 * they were.
	 */
	private void setMarkAllBtn()
	{
	     try
	     {
    		// All notes are selected when the counts match.
    		if(checkedflag.size() == NotesList.noteIdMap.size())
    		{
    			btnMark.setVisibility(View.GONE);
    			btnUnMark.setVisibility(View.VISIBLE);
    		}
    		else
    		{
                btnMark.setVisibility(View.VISIBLE);
                btnUnMark.setVisibility(View.GONE);
    		}
	     }
	     catch (Exception e)
	     {
            //do nothing
	     }
	}
   protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Copies the set into an array under "markSave", the key onCreate reads back; the order is
		// just the set's iteration order.
		long[] CheckedDatas=new long[checkedflag.size()];
		int i=0;	
		for(Iterator<Long> j=checkedflag.iterator();j.hasNext();)
		{	
			CheckedDatas[i]=j.next();
			i++;
		}
		outState.putLongArray("markSave", CheckedDatas);
	}
	
	/**
	 * Looks up the toolbar views and routes their clicks to onClick. It starts with unmark hidden
	 * and export and delete drawn dimmed, the same look setToolBarButton uses for an empty
	 * selection.
	 */
	private void getResView()
	{
		btnExport = (LinearLayout)findViewById(R.id.button_export);
		
		btnDelete = (LinearLayout)findViewById(R.id.button_delete);
		
		btnMark = (LinearLayout)findViewById(R.id.allmark);
        btnUnMark = (LinearLayout)findViewById(R.id.un_allmark);
		titleName = (TextView) findViewById(R.id.title_name);
		btnUnMark.setVisibility(View.GONE);
		btnMark.setOnClickListener(this);   
		btnUnMark.setOnClickListener(this);
		btnExport.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		
		TextView tv_export = (TextView) btnExport.findViewById(R.id.tv_export);
		tv_export.setTextColor(0x80696969);
		TextView  tv_delete = (TextView) btnDelete.findViewById(R.id.tv_delete);
		tv_delete.setTextColor(0x80696969);
		ImageView ib_export = (ImageView) btnExport.findViewById(R.id.ib_export);
		ib_export.setAlpha(100);
		ImageView ib_delete = (ImageView) btnDelete.findViewById(R.id.ib_delete);
		ib_delete.setAlpha(100);
	}

	private void rendListView()
	{
		// Builds a new adapter on each call, so every row's checkbox is redrawn from checkedflag;
		// the mark-all and unmark-all paths depend on this.
		noteAdapter = new MyAdapter(this, NotesList.listDate, NotesList.listTitle);
		if(noteAdapter != null)
		{
			setListAdapter(noteAdapter);
		}
		
	}
	
	/**
	 * Runs each time the dialog is shown, while onCreateDialog runs only once, so the message is
	 * refreshed here with the current count. Example: 3 ticked gives the plural message with 3; 1
	 * ticked gives the single-note message.
	 */
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		switch (id) {
        case DELETE_DIALOG:
			AlertDialog alertDialog = (AlertDialog)dialog;
			int size = checkedflag.size();
			String deleteMessage;
			if (size > 1) {
	            deleteMessage = getString(R.string.delete_more_dialog_msg, size);
	        } else {
	            deleteMessage = getString(R.string.delete_dialog_msg);
	        }
			alertDialog.setMessage(deleteMessage);
			break;
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case DELETE_DIALOG:
    		int size = checkedflag.size();
    		String deleteMessage;
    		if (size > 1) {
                deleteMessage = getString(R.string.delete_more_dialog_msg, size);
                dialog = showDeleteDialog(deleteMessage);
            } else {
                deleteMessage = getString(R.string.delete_dialog_msg);
                dialog = showDeleteDialog(deleteMessage);
            }
    		break;
		default:
			dialog = null;
			break;
    	}
        return dialog;
    }
	
	/**
	 * OK runs DeleteNotes; cancel only dismisses the dialog.
	 */
	private AlertDialog showDeleteDialog(String deleteMessage) {
		return new AlertDialog.Builder(NoteMarkList.this)
		        .setTitle(R.string.menu_delete)
		        .setIcon(R.drawable.ic_alert)
		        .setMessage(deleteMessage)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	DeleteNotes();
		            }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // User clicked cancel so do nothing
		            }
		        })
		        .create();
	}
	/**
	 * Walks positions 0 to size-1 and, for each ticked one, fetches its note id from noteIdMap and
	 * deletes notes/<id>. Example: ticked {0, 2} with ids 17 and 42 deletes notes/17 and notes/42.
	 * Ticked positions at or above the size are never visited. Under low storage it finishes
	 * without deleting.
	 */
	public void DeleteNotes()
	{
	    
        if(NotePad.isLowMemory())
        {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            for(int i = 0; i < NotesList.noteIdMap.size(); i++)
            {
                if(checkedflag.contains((long) i))
                {
                    Uri mUri = ContentUris.withAppendedId(
                            NotePad.Notes.CONTENT_URI, NotesList.noteIdMap.get(i));
                    getContentResolver().delete(mUri, null, null);   
                }
            }
            finish();
        }
	}
	
	public void item_ExportNotes()
	{
		// Only constructs ExportNotes with this activity and keeps no reference; onClick calls
		// this only when at least one row is ticked.
		new ExportNotes(NoteMarkList.this);
	}
	
	
	public void allMark_Menu() {
		// Adds every position from 0 to n-1; positions already present are ignored by the set.
		for(long i = 0; i < NotesList.noteIdMap.size(); i++) {
			checkedflag.add(i);
		}
		
		btnMark.setVisibility(View.GONE);
		btnUnMark.setVisibility(View.VISIBLE);
		rendListView();
		setToolBarButton();
	}
	
	
	public void un_allMark_Menu() {
		// Emptying the set makes setToolBarButton dim export and delete and show the
		// empty-selection title.
		checkedflag.clear();
		
		btnMark.setVisibility(View.VISIBLE);
		btnUnMark.setVisibility(View.GONE);
		rendListView();
		setToolBarButton();
	}
	
	protected void onResume()
	{
		super.onResume();
		if(NotePad.isLowMemory())
        {
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
		else
		{
		    // Re-reads the set on every resume so the title and button states match the current
		    // selection.
		    setToolBarButton();
		}
	}
	
	protected void onDestroy()
	{
		// Clearing here lets the next instance start with no ticks, apart from what it restores
		// from saved state or the "id" extra.
		checkedflag.clear();
		super.onDestroy();
	}
	/**
	 * Toggles the clicked row by its position and updates only that row's checkbox, not the whole
	 * list. Unticking also repaints the row white. The id argument is not used because MyAdapter
	 * reports 0 for every row.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{		
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBox_mark);
		if (checkedflag.contains((long)position))
		{
			checkBox.setChecked(false);
			checkedflag.remove((long)position);	
			int color = getResources().getColor(R.color.white);
			v.setBackgroundColor(color);
			v.setSelected(true);
		}
		else
		{
		    checkBox.setChecked(true);
			checkedflag.add((long)position);			
			v.setSelected(true);			
		}
		
		if(checkedflag.size() == NotesList.noteIdMap.size())
		{
			btnMark.setVisibility(View.GONE);
			btnUnMark.setVisibility(View.VISIBLE);
		}
		else
		{
		    btnMark.setVisibility(View.VISIBLE);
            btnUnMark.setVisibility(View.GONE);
		}
		setToolBarButton();
	}

	@Override
	public void onClick(View v)
	{
	    // Delete and export act only with a non-empty selection, which is also when
	    // setToolBarButton enables them.
	    switch (v.getId())
        {
        case R.id.button_delete:
            if(checkedflag.size() > 0) 
            {
                showDialog(DELETE_DIALOG);
            }
            break;

        case R.id.button_export:

            if(checkedflag.size() > 0) 
            {
                item_ExportNotes();
            }
            
            break;
        case R.id.allmark:
            allMark_Menu();
            
            break;
            
        case R.id.un_allmark:
            un_allMark_Menu();
            break;
            default:
                break;
        }
	}
	/**
	 * Only delegates to the superclass.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * With nothing ticked, it shows the plain title and disables and dims both buttons. Otherwise
	 * the title is the selected_count quantity string, for example with num 2 formatted with 2,
	 * and both buttons get full text colour and icon alpha 254 instead of 100.
	 */
	private void setToolBarButton() {
		int num = checkedflag.size();
		if(num == 0) {
		    titleName.setText(R.string.multimessage);
			btnExport.setEnabled(false);
			btnDelete.setEnabled(false);	
			
            TextView tv_export = (TextView) btnExport.findViewById(R.id.tv_export);
            tv_export.setTextColor(0x80696969);
            TextView  tv_delete = (TextView) btnDelete.findViewById(R.id.tv_delete);
            tv_delete.setTextColor(0x80696969);
            ImageView ib_export = (ImageView) btnExport.findViewById(R.id.ib_export);
            ib_export.setAlpha(100);
            ImageView ib_delete = (ImageView) btnDelete.findViewById(R.id.ib_delete);
            ib_delete.setAlpha(100);
		} else {
		    String formatSelectedInfo = getResources().getQuantityString(
                    R.plurals.selected_count, 
                    num,  
                    num);
			titleName.setText(formatSelectedInfo);

			btnExport.setEnabled(true);
			btnDelete.setEnabled(true);

            TextView tv_export = (TextView) btnExport.findViewById(R.id.tv_export);
            tv_export.setTextColor(0xffffffff);
            TextView  tv_delete = (TextView) btnDelete.findViewById(R.id.tv_delete);
            tv_delete.setTextColor(0xffffffff);
            ImageView ib_export = (ImageView) btnExport.findViewById(R.id.ib_export);
            ib_export.setAlpha(254);
            ImageView ib_delete = (ImageView) btnDelete.findViewById(R.id.ib_delete);
            ib_delete.setAlpha(254);
		}
		
		
	}

	/**
	 * Serves rows from the shared title and date lists, read in parallel by position. The count
	 * comes from the titles, so the date list must be at least as long.
	 */
	public class MyAdapter extends BaseAdapter
	{
		private LinkedList<String> itemstitle;
		private LinkedList<Long> itemsdate;
		
		private LayoutInflater mInflater;

		public MyAdapter(Context context, LinkedList<Long> itdate,LinkedList<String> title)
		{
			mInflater = LayoutInflater.from(context);
			itemstitle = title;
			itemsdate = itdate;
		}

		public int getCount()
		{
			return itemstitle.size();
		}

		public Object getItem(int position)
		{
			return itemstitle.get(position);
		}

		/**
		 * Every row reports id 0, so this screen tracks selection by position only.
		 */
		public long getItemId(int position)
		{
			
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call and convertView is ignored; the holder is
			// filled but never attached to the view.
			convertView = mInflater.inflate(R.layout.note_mark_list_item, null);
			ViewHolder holder = new ViewHolder();
			
			holder.title = (TextView) convertView.findViewById(R.id.check_title);
			holder.note_date = (TextView) convertView.findViewById(R.id.created);
			holder.check = (CheckBox) convertView.findViewById(R.id.CheckBox_mark);
      // The checkbox state comes from whether this position is in checkedflag.
      if(checkedflag.contains((long)position))
			{
           holder.check.setChecked(true);

       } 
      else
			{
       	 holder.check.setChecked(false);	
			}
			Long date = itemsdate.get(position);
  
			String mDate;
			// The stored timestamp is turned into display text by NotesList.formatTimeStampString.
			mDate = NotesList
					.formatTimeStampString(NoteMarkList.this, date);
		
			holder.note_date.setText(mDate);
			holder.note_date.setTextColor(getResources().getColor(R.color.low_grey));
            holder.title.setText(itemstitle.get(position).toString());
			return convertView;
		}
	
		
		public final class ViewHolder
		{
			TextView title;
			TextView note_date;
			CheckBox check;
		}
	}
}
