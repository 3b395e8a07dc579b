/*
 * Exports note text to a UTF-8 .txt file on device storage, and all of it runs synchronously from
 * the constructor. Each constructor stores the context, mode and text, then calls
 * startExportNotes. That method picks a volume: a mounted removable card if there is one,
 * otherwise the first non-removable volume. It then checks free space and makes sure a notepad
 * folder exists. After that it builds a timestamped file name, removes any file already at that
 * path, appends the text and the checked notes, and shows a result dialog. The checked notes are
 * read from static lists held by NotesList and NoteMarkList.
 */
package zte.com.cn.notepad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Time;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class ExportNotes {

	private Context context;

	private int mExportMode;

	/**
	 * Static, so all instances share it. startExportNotes sets it to the volume root for the space
	 * check, then findSDcard replaces it with the notepad subfolder before the file name is built
	 * from it.
	 */
	private static String mTargetDirectory;

	private String mTargetFileName;

	/**
	 * Holds the caller's text and then grows as getTargetFileData appends each checked note to it.
	 */
	private String mExportNote = "";

	private String mExportTitle;
	
	/**
	 * Set only by the NoteMarkList constructor. When it is non-null, pressing OK on either result
	 * dialog finishes that activity.
	 */
	private NoteMarkList mactivity;

	public ExportNotes(NoteViewer context, String mNote, String mTitle) {
		this.context = context;
		mExportMode = 0;
		mExportNote = mNote;
		mExportTitle = mTitle;
		startExportNotes();
	}

	public ExportNotes(NotesList context, int mMode, String mNote, String mTitle) {
		this.context = context;
		mExportMode = mMode;
		mExportNote = mNote;
		mExportTitle = mTitle;
		startExportNotes();
	}
	
	/**
	 * mExportNote stays empty here, so the file holds only the checked notes.
	 */
	public ExportNotes(NoteMarkList context){
		this. context = context;
		mactivity = context;
		mExportMode = 1;
		startExportNotes();
	}

	private void startExportNotes() {
		 StorageVolume volume = getStorageVolume();
		 if (volume != null) {
	            mTargetDirectory = volume.getPath();
	            StatFs mSF = new StatFs(mTargetDirectory);
	            long mBlockSize = mSF.getBlockSize();
	            long mAvailCount = mSF.getAvailableBlocks();
	            // Free space is computed in KB. For example, 20 free blocks of 4096 bytes give
	            // 81920 bytes, which is 80 KB; that is under 100, so only the toast appears. When
	            // no volume is found, none of this runs and nothing is shown.
	            if (mBlockSize * mAvailCount / 1024 < 100) {
	            	Toast.makeText(context, R.string.noSpaceToast, Toast.LENGTH_LONG)
	            			.show();
	            } else if (!findSDcard()) {
	            	// Reached when the notepad folder cannot be found or created.
	            	onCreateDialog(0);
	            } else {
	            	exportTargetFile();
	            }
	        }
	}

	private void exportTargetFile() {
		if (getTargetFileName()) {
			// Removing an older file of the same name is needed because writeFileData opens the
			// file in append mode.
			createTargetFile();
			String targetfiledata = getTargetFileData();
			if (writeFileData(targetfiledata)) {
				// The success dialog shows only after a complete write; each failure path shows
				// its own toast inside writeFileData.
				onCreateDialog(1);
			}
		}
	}

	// get checked notes from notepad
	private String getTargetFileData() {
		try {
			for (int i = 0; i < NotesList.noteIdMap.size(); i++) {
				// The cast boxes i as a Long, so it can match Long entries. Position i indexes
				// listDate and listNote in the same order as noteIdMap.
				if (NoteMarkList.checkedflag.contains((long) i)) {
					String notedate = NotesList.formatTimeStampString(context,
							NotesList.listDate.get(i))
							+ "\r\n";
					String notedata = NotesList.listNote.get(i) + "\r\n\r\n";
					// Each checked note adds a date line followed by its text and a blank line,
					// all ending in CRLF.
					mExportNote = mExportNote + notedate + notedata;
				}
			}
		} catch (Exception e) {
			// Any failure returns the text collected up to that point, so a partial export still
			// gets written.
			return mExportNote;
		} catch (Throwable e) {
			return mExportNote;
		}
		return mExportNote;
	}

	// write the export data to the target file
	private boolean writeFileData(String filedata) {
		try {
			OutputStream outputStream = new FileOutputStream(mTargetFileName,
					true);
			byte[] buffer;
			try {
				buffer = filedata.getBytes("UTF-8");
				outputStream.write(buffer);
				outputStream.flush();
				// close is reached only on success; the IOException branch closes the stream
				// quietly instead.
				outputStream.close();
			} catch (IOException e) {
				IOUtils.closeQuietly(outputStream);
				Toast.makeText(context, R.string.export_txt_failed_title,
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(context, R.string.export_txt_failed_title,
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// create dialog
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			showAlertDialig(R.string.no_sdcard_title, R.drawable.ic_alert,
					context.getString(R.string.no_sdcard_message));
			break;
		case 1:

			StorageVolume volume = getStorageVolume();
			if (volume != null) {
				String rawMessage = context
						.getString(R.string.export_success_message);
				// Builds a message from the app name, "_", the current timestamp, the success
				// text, and the quoted volume description followed by "/notepad".
				String sendMessage = context.getString(R.string.app_name) + "_"
						 + getTargetFileDate()+ rawMessage + "\""
						+ volume.getDescription(context) + "/notepad\"";
				showAlertDialig(R.string.export_success_title,
						R.drawable.ic_sccess, sendMessage);
			}
			break;

		}
		// Dialogs are shown directly by showAlertDialig, so nothing is ever returned here.
		return null;
	}

	private AlertDialog showAlertDialig(int title, int icon, String messages) {
		AlertDialog builder = new AlertDialog.Builder(context).setTitle(title)
				.setIcon(icon).setMessage(messages).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (mactivity!=null) {
									mactivity.finish();
								}
							}
						}).show();
		return builder;
	}

	private boolean findSDcard() {
		 StorageVolume volume = getStorageVolume();

	        if (volume != null) {
	                mTargetDirectory = volume.getPath() + "/notepad";
	                File dir = new File(mTargetDirectory);
	                if (dir.exists()) {
	                    // An existing path that is not a readable directory triggers mkdirs; if
	                    // that call fails, the export stops and the no-card dialog is shown.
	                    if (!dir.isDirectory() || !dir.canRead()) {
	                            if (!dir.mkdirs()) {
	                                    return false;
	                            }
	                    }
	                } else {
	                    if (!dir.mkdirs()) {
	            		return false;
	                    }
	                }
	                return true;
	        }
	        return false;
	}
	/*
	 * Returns the removable SD card volume if it is mounted, otherwise the
	 * first non-removable storage volume.
	 */
	private StorageVolume getStorageVolume() {
		StorageVolume volume;
		// A removable volume is chosen only when SDCardExists reports it mounted read-write;
		// otherwise the code falls back to internal storage.
		if (SDCardExists()) {
			volume = getSdCardVolume();
		} else {
			volume = getUsbStorageVolume();
		}
		return volume;
	}
	/*
	 * 外置sd卡是否存在
	 */
	private boolean SDCardExists() {
	       boolean isDirExist = false;  
	       StorageManager storagemanger = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	       StorageVolume volume = getSdCardVolume();
	       
	       if (volume != null) {
	    	   String device = storagemanger.getVolumeState( volume.getPath());
                   // Only a writable mount counts: export cannot write to a read-only card.
                   if (Environment.MEDIA_MOUNTED.equals(device)) {
                           return true;  
                   }
         }
       return isDirExist;
	}

	private StorageVolume getSdCardVolume() {
		StorageVolume rev = null;
		StorageVolume[] volumes;
		StorageManager storagemanger = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		volumes = storagemanger.getVolumeList();
		
		if (volumes != null) {
			int length = volumes.length;
			for (int i = 0; i < length; i++) {
				// Returns the first removable volume in the order getVolumeList gives.
				if (volumes[i].isRemovable()) {
					return volumes[i];
				}
			}
		}
		return rev;
	}
	private StorageVolume getUsbStorageVolume(){
		StorageVolume rev = null;
		StorageVolume[] volumes;
		StorageManager storagemanger = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		volumes = storagemanger.getVolumeList();
		if (volumes != null) {
			int length = volumes.length;
			for (int i = 0; i < length; i++) {
				// Returns the first non-removable volume, or null if every volume is removable.
				if (!volumes[i].isRemovable()) {
					return volumes[i];
				}
				
			}
		}
		return rev;
	}

	private void createTargetFile() {
		File temp = new File(mTargetFileName);
		if (temp.exists()) {
			temp.delete();
		}
	}

	private String getTargetFileDate() {
		Time mDataTime = new Time();
		mDataTime.setToNow();
		// Produces a yyyyMMdd_HHmmss stamp, so two exports made within the same second get the
		// same file name.
		String targetfiledate = mDataTime.format("%Y%m%d_%H%M%S");
		return targetfiledate;
	}

	private boolean getTargetFileName() {
		String filename = context.getString(R.string.app_name) + "_"
				+ getTargetFileDate() + ".txt";
		// Gives a path of the form <volume>/notepad/<app name>_<stamp>.txt.
		mTargetFileName = mTargetDirectory + "/" + filename;
		return true;
	}
}
