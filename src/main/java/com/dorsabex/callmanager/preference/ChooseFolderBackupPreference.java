/*
 * Lets the user browse folders on external storage and write a backup file with the .vh extension
 * there, or overwrite the previous backup file. showDialog first offers the path stored in the
 * "lastbackup" preferences; declining opens the browser, whose list and title are built in
 * onPrepareDialogBuilder. Browsing state lives in parentFolder, canGoUp and parentContents, which
 * getContentsArray rebuilds in place for the adapter. The choose button opens a file-name prompt
 * that calls backup, which writes a header, a flag byte, serialized groups, contacts and
 * schedules, and a copy of the default preferences file.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.AdapterBrowserFile;
import com.dorsabex.callmanager.Contact;
import com.dorsabex.callmanager.ExceptionCall;
import com.dorsabex.callmanager.FileFunction;
import com.dorsabex.callmanager.Group;
import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ChooseFolderBackupPreference extends DialogPreference{
	
	private static final String TAG = "BackupPreference";
	
	/**
	 * Built in onPrepareDialogBuilder; showDialog climbs three parents up from it to stretch the
	 * dialog content to full height.
	 */
	ListView list;
	
	/**
	 * Reads parentContents directly, so every refresh must change that list in place and then call
	 * notifyDataSetChanged.
	 */
	AdapterBrowserFile adapter;
	
	/**
	 * Null means the question about reusing the previous backup file is still open; false means go
	 * straight to the browser. onPrepareDialogBuilder resets it to null, so the question is asked
	 * again on the next opening.
	 */
	Boolean useOldPath;
	
	/**
	 * Folder currently shown in the browser and the target for new folders and backup files; null
	 * until onPrepareDialogBuilder first runs.
	 */
	public File parentFolder = null;
	
	/**
	 * Entries of parentFolder in display order; while canGoUp is true, index 0 holds null as the
	 * entry for going one level up.
	 */
	ArrayList<File> parentContents = new ArrayList<File>();
	
	/**
	 * True while parentFolder has a parent, which decides whether the null up entry is inserted.
	 */
	public boolean canGoUp = true;
	
	/**
	 * Set to the external storage path each time the browser is built; the browsing code works
	 * from parentFolder instead.
	 */
	public String choosePath = "";
	
	public View header;

	public ChooseFolderBackupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * On the first call with a usable old path it shows the reuse question and returns; the No
	 * button re-enters with useOldPath false to reach the browser.
	 */
	protected void showDialog(final Bundle state)
	{
		if(useOldPath == null)
		{
			// The stored path comes from the previous successful backup; an empty string means
			// none was saved.
			String oldPath = getContext().getSharedPreferences("lastbackup", Context.MODE_PRIVATE).
					getString("lastbackup_path", "");
			
			File oldFile = oldPath.length() == 0 ? null : new File(oldPath);
			
			// The old path is offered only if it still names an existing regular file ending in
			// .vh.
			if(	oldFile == null || !oldFile.exists() || oldFile.isDirectory() || !oldFile.getName().endsWith(".vh"))
			{
				useOldPath = false;
			}
			else
			{
				final String _oldPath = oldPath;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogSettingTheme);
			               builder.setTitle("");
			        // Strips the three-character extension for display, so a saved file calls.vh
			        // is shown as calls.
			        builder.setMessage(getContext().getResources().getString(R.string.question_use_pre_backup_file,
			        		oldFile.getName().substring(0, oldFile.getName().length()-3)));
			        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   useOldPath = false;
		        	   showDialog(state);
		           }
			        });
			        // Yes writes the backup straight over the old file without opening the
			        // browser.
			        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		            	  backup(_oldPath);
		              }
			        });
			        AlertDialog alertDialog = builder.create();
			        alertDialog.show();
			        
			    // The message view exists only once the dialog is shown, so the text size is
			    // changed after show().
			    TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
			    if(mMessageView != null)
			    	mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.message_alertDialog_textSize)); 
			    return;
			}
		}
		
		// super.showDialog triggers onPrepareDialogBuilder, which creates list and resets
		// useOldPath to null, so it must run before list is used below.
		if(useOldPath == null || !useOldPath)
		{
			super.showDialog(state);
	
		// Copies the current window attributes and changes only the height, so the browser dialog
		// fills the screen vertically.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			    lp.copyFrom(getDialog().getWindow().getAttributes());
			    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			    getDialog().getWindow().setAttributes(lp);
			   
			((View)list.getParent().getParent().getParent()).getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
		
		// Created once per opening and reused for each rejected tap on the choose button.
		final Toast toast = Toast.makeText(getContext(), R.string.error_cant_write, Toast.LENGTH_LONG);
		
		// A touch listener rather than a click listener, so a tap can be cancelled before the
		// button's own click handling closes the dialog.
		getDialog().findViewById(android.R.id.button1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(
                    View v,
                    MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	// If the shown folder cannot be written, the release is turned into a cancel
                	// and the tap consumed, so no click fires and the browser stays open.
                	if(parentFolder == null || !parentFolder.canWrite())
                	{
                		toast.show();
			        	event.setAction(MotionEvent.ACTION_CANCEL);
						getDialog().dispatchTouchEvent(event);
			        	return true;
                	}
			        
			        	// The name prompt reuses the create-folder layout with a file-name hint
			        	// and floating label.
			        	final View vi = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.input_create_folder, null,true);
				    					    	
					    ((EditText)vi.findViewById(R.id.folderName)).setHint(R.string.file_name);
					    
					    ((MaterialEditText)vi.findViewById(R.id.folderName)).setFloatingLabelText(getContext().getResources().getString(R.string.file_name));
			    
			    // Not cancelable, so outside taps are ignored; the key listener below handles the
			    // back key instead.
			    final AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.AlertDialogSettingTheme)
			    .setPositiveButton(R.string.create, null)
			            .setNegativeButton(R.string.cancel, null)
			            .setTitle(R.string.backup)
			            .setView(vi)
			            .setCancelable(false).create();
			    
			    alert.setOnShowListener(new DialogInterface.OnShowListener() {						
					@Override
					public void onShow(DialogInterface dialogInterface) {
									
									// The dialog buttons exist only after the dialog is shown, so
									// their listeners are attached in onShow.
									alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
								        @Override
								        public boolean onTouch(
								                View v,
								                MotionEvent event) {
								            // Runs the backup on press; returning false afterwards
								            // lets the normal click follow, which dismisses the
								            // prompt.
								            if (event.getAction() == MotionEvent.ACTION_DOWN) {
								            	String name = ((EditText)vi.findViewById(R.id.folderName)).getText().toString();
								
										    	// An invalid name marks the field with an error and
										    	// consumes the touch, keeping the prompt open.
										    	if(!FileFunction.checkName(name))
										    	{
										    		((EditText)vi.findViewById(R.id.folderName)).setError(getContext().getString(R.string.error_invalid_name));
										            return true;
										    	}
										    	
										    	String suffix = "";
										    	
										    	File file = new File(parentFolder.getPath() + "/" + name +".vh");
										    	
										    	// An existing file is not overwritten: the current
										    	// milliseconds are appended, so calls becomes
										    	// calls_<millis>.vh.
										    	if(file.exists())
										    		suffix = "_"+System.currentTimeMillis();
										    	
										    	String path = parentFolder.getPath() + "/" + name + suffix + ".vh";
										    	
										    	backup(path);
										        
								            }
								            return false;
								        }
								    });
								

						    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnTouchListener(new View.OnTouchListener() {
						        @Override
						        public boolean onTouch(
						                View v,
						                MotionEvent event) {
						            if (event.getAction() == MotionEvent.ACTION_DOWN) {
						            	// Hides the soft keyboard on pressing cancel, using the
						            	// window of whichever view holds focus.
						            	InputMethodManager inputManager = (InputMethodManager)
								                alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
								
								    	inputManager.hideSoftInputFromWindow(alert.getCurrentFocus().getWindowToken(), 0); 
						            }
						            return false;
						        }
						    });}});
					        	
			    						
			    		
			    		
			    		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
							// Because the prompt is not cancelable, back would otherwise do
							// nothing; returning false still lets the key reach other handling.
							if(keyCode == KeyEvent.KEYCODE_BACK)
							{
								alert.dismiss();
							}
								
							    return false;
							}
			    		});
			    		
			        alert.show();
			        
			        // Returning false lets the choose button's own click proceed after the name
			        // prompt has been shown.
			        return false;
                }
                return false;
            }
		});
		}
	}

	

    @Override
    protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
    	// Rebuilds the whole browser each time the dialog opens: browsing restarts at the external
    	// storage folder, the list and title header are new, and useOldPath is reset.
    	useOldPath = null;
    	
    	 // Null listeners leave both buttons with only the dialog's default dismissal; the choose
    	 // button's real behaviour comes from the touch listener in showDialog.
    	 builder.setPositiveButton(R.string.choose, null);
    	 builder.setNegativeButton(R.string.cancel, null);
    	
		choosePath = android.os.Environment.getExternalStorageDirectory().getPath();
		parentFolder = new File(choosePath);
		
		// For example /storage/emulated/0 has a parent, so the up entry is shown at the start.
		canGoUp = parentFolder.getParent() == null ? false : true;
    	
    	getContentsArray();
    	
    	adapter = new AdapterBrowserFile(getContext(), parentContents);
    	adapter.setOnlyFolder(true);
    	
    	list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setDivider(null);
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			
    		// Stays empty when descending; when going up it holds the folder just left, so the
    		// list can scroll back to it.
    		String name = "";
    		
    		// Index 0 is the null up entry only while canGoUp is true.
    		if(canGoUp && position == 0)
    		{
    			name = parentFolder.getName();
    			parentFolder = parentFolder.getParentFile();
    			
    			// skip the /storage/emulated level on the way up
    			if(parentFolder.getAbsolutePath().equals("/storage/emulated")){
    				parentFolder = parentFolder.getParentFile();
    			}
    			
    			// Recomputed after the move, so reaching the file system root hides the up entry.
    			canGoUp = parentFolder.getParent() != null;
    		}
    		else
    		{
    			// Descending into a listed entry always leaves a parent above, so the up entry is
    			// shown.
    			parentFolder = parentContents.get(position);
    			canGoUp = true;
    			
    			// Opening the /storage/emulated entry jumps to the external storage folder
    			// instead.
    			if(parentFolder.getAbsolutePath().equals("/storage/emulated")){
    				parentFolder = Environment.getExternalStorageDirectory();
    			}
    			
    		}
    		// parentContents is replaced here, before the adapter has been notified.
    		getContentsArray();
    		
    		((TextView)getDialog().findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());
    		
    		final String _name = name;
    		
    		// Taps are blocked until the delayed refresh runs, so a click cannot index into the
    		// already replaced list before the adapter catches up.
    		list.setEnabled(false);
            list.postDelayed(new Runnable() {
                            public void run() {
                            	                
                            	adapter.notifyDataSetChanged();
                               
                               list.setEnabled(true);
                               if(_name.length() == 0){
                            	   list.setSelection(0);
                               }
                               else
                               {
                            	   // Scrolls to the folder just left; for example, going up from
                            	   // Download selects the row named Download, or row 0 if no row
                            	   // matches.
                            	   final int index = findPrevIndex(_name);

                            	   // The selection is set in a second, shorter delay after the
                            	   // data change has been posted.
                            	   list.postDelayed(new Runnable() {
                            		            public void run() {
                            		            	list.setSelection(index);
                            		            }
                                   },40);
                               }
                            }}, 180);

    		return;
    	}});
    				 	
    	
    	
        builder.setView(list);
        
		// The custom title shows the current path and a button for creating a folder inside it;
		// item clicks update its title text.
		header = LayoutInflater.from(getContext()).inflate(R.layout.title_choose_folder, null,true);

        builder.setCustomTitle(header);
        
        ((TextView)header.findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());
        
        header.findViewById(R.id.titleBtn).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				final View vi = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.input_create_folder, null,true);
				
				 final AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.AlertDialogSettingTheme)
		    .setPositiveButton(R.string.create, null)
		            .setNegativeButton(R.string.cancel, null)
		            .setTitle(R.string.create_folder)
		            .setView(vi)
		            .setCancelable(false).create();
		    
		    alert.setOnShowListener(new DialogInterface.OnShowListener() {						
				@Override
				public void onShow(DialogInterface dialogInterface) {
								
								// Acts on release; on failure the release becomes a cancel, so the
								// prompt stays open for another try.
								alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
							        @Override
							        public boolean onTouch(
							                View v,
							                MotionEvent event) {
							            if (event.getAction() == MotionEvent.ACTION_UP) {
							            	// The name is trimmed before both the check and the
							            	// path, so leading and trailing spaces never reach the
							            	// folder name.
							            	String name = ((EditText)vi.findViewById(R.id.folderName)).getText().toString().trim();
							        	    File file = new File(parentFolder.getPath() + "/" +((EditText)vi.findViewById(R.id.folderName)).getText().toString().trim());
							            	boolean dismiss = false;
							            	
							            	if(!FileFunction.checkName(name))
									    	{
									    		((EditText)vi.findViewById(R.id.folderName)).setError(getContext().getString(R.string.error_invalid_name));
									    		dismiss = false;
									    	}
									    	else if(file.exists()){
									    		
									    		// An existing name only shows a message; dismiss
									    		// stays false and the prompt stays open.
									    		Toast.makeText(getContext(), R.string.error_folder_exist, Toast.LENGTH_SHORT).show();
									    
									    	}
									    	else if (file.mkdir())
								            {
								        	    Toast.makeText(getContext(), R.string.successful_create_folder, Toast.LENGTH_SHORT).show();
								        	    
								        	    // Refreshes the browser in place, so the new folder
								        	    // appears straight away.
								        	    getContentsArray();
								        	    
								        	    adapter.notifyDataSetChanged();
								        	    
								        	    dismiss = true;
								        	    
								        	    InputMethodManager inputManager = (InputMethodManager)
								                alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
								
								    	inputManager.hideSoftInputFromWindow(alert.getCurrentFocus().getWindowToken(), 0); 
								            }
								            else
								        	{
								        		Toast.makeText(getContext(), R.string.error_create_folder, Toast.LENGTH_SHORT).show();
								        		dismiss = false;
								        	}
								    		
									    	// keep the dialog open when the folder was not created
									    	if(!dismiss)
									    	{
								        		event.setAction(MotionEvent.ACTION_CANCEL);
												alert.getButton(AlertDialog.BUTTON_POSITIVE).dispatchTouchEvent(event);
									    	}
									    	
							            		// Consumes the touch on failure; on success returns
							            		// false, so the click dismisses the prompt.
							            		return !dismiss;
									    }
						    	            return false;
							        }
							    });
						

				    	alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnTouchListener(new View.OnTouchListener() {
				        @Override
				        public boolean onTouch(
				                View v,
				                MotionEvent event) {
				            if (event.getAction() == MotionEvent.ACTION_DOWN) {
				            	InputMethodManager inputManager = (InputMethodManager)
						                alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						
						    	inputManager.hideSoftInputFromWindow(alert.getCurrentFocus().getWindowToken(), 0); 
				            }
				            return false;
				        }
				    });}});
			        					    		
				    		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
								
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
									if(keyCode == KeyEvent.KEYCODE_BACK)
									{
										alert.dismiss();
									}
									
									return false;
								}
				    		});
				    		
				    		alert.show();
			}});
    	
        
    }
    
    /**
     * Lists parentFolder without entries whose names start with a dot, sorted with directories
     * first; a null result from File.listFiles, such as for an unreadable folder, gives an empty
     * list.
     */
    ArrayList<File> listFiles() {
		File[] contents = parentFolder.listFiles();
		ArrayList<File> results = new ArrayList<File>();

		if (contents != null) {

			for (File fi : contents) {
				if(fi.getName().charAt(0) != '.')
					results.add(fi);
			}
			Collections.sort(results, new FolderSorter());
		}

		return results;
	}

	/**
	 * Replaces parentContents in place, keeping the list object the adapter holds, and inserts the
	 * null up entry at index 0 when canGoUp is true.
	 */
	void getContentsArray() {
		parentContents.clear();
		
		parentContents.addAll(listFiles());
		
		if(canGoUp)
		parentContents.add(0, null);
	}

	/**
	 * Starts at 1 to skip index 0, which is the null up entry after going up; returns 0 when no
	 * name matches, selecting the top row.
	 */
	private int findPrevIndex(String n)
	{
		int i;
		int size = parentContents.size();
		for(i=1;i<size;i++)
		{
			if(parentContents.get(i).getName().equals(n))
				return i;
		}
		
		return 0;
	}
	
	/**
	 * Orders by a key of "a" for directories or "b" for files plus the name, compared in lower
	 * case, so a folder Music (amusic) precedes a file notes.txt (bnotes.txt).
	 */
	private class FolderSorter implements Comparator<File> {

		public FolderSorter() {}

		public int compare(File lhs, File rhs) {
			String a = (lhs.isDirectory() ? "a" : "b") + lhs.getName();
			String b = (rhs.isDirectory() ? "a" : "b") + rhs.getName();
			return a.toLowerCase(Locale.getDefault()).compareTo(b.toLowerCase(Locale.getDefault()));
		}
	}
	
	/**
	 * Writes one backup file at path: a 31-byte header of a six-character tag and four zero-padded
	 * sizes, one flag byte, the group, contact and schedule text as UTF-8, then the raw bytes of
	 * the default preferences file. On success it stores the time and path that showDialog reads
	 * to offer reuse, and shows the date in the summary.
	 */
	private void backup(String path)
	{
		final String binarySTRING[] = new String[] {"00000","00001","00010","00011","00100","00101","00110","00111","01000","01001",
												 "01010","01011","01100","01101","01110","01111","10000","10001","10010","10011",
												 "10100","10101","10110","10111","11000","11001","11010","11011","11100","11101","11110","11111"};

		// Contact reading is needed when unknown numbers are blocked or the exception allows only
		// contacts, SMS receiving when the exception uses SMS, and recording when the re setting
		// is true.
		boolean needReceiveSMS = false;
		boolean needReadContacts = false;
		boolean needRecord = false;

		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
		if(sharedPreference.getBoolean("block_unknown_number", false)){
			needReadContacts = true;
		}
		
		if(sharedPreference.getString("allow_exception", null) != null){
			ExceptionCall exceptionCall = new ExceptionCall(sharedPreference.getString("allow_exception", null));
			if(exceptionCall.isSms())
			needReceiveSMS = true;
			
			if(exceptionCall.isOnlyContacts()){
				needReadContacts = true;
			}
		}

		if(sharedPreference.getBoolean("re", false)){
			needRecord = true;
		}
		
		final SharedPreferences.Editor editorOld = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		SimpleDateFormat df = (SimpleDateFormat) DateFormat
				.getDateFormat(getContext());
		// The locale's date pattern plus HH:mm gives the summary time; for example the pattern
		// M/d/yyyy becomes M/d/yyyy HH:mm.
		final String realDatePattern = df.toLocalizedPattern();
		final String now = System.currentTimeMillis()+"";

		final String nowDataTime = new SimpleDateFormat(realDatePattern+" HH:mm").format(new Date());
		
		// The default rejection text is copied into the default preferences and committed
		// synchronously, so it is on disk inside the preferences file copied below.
		SharedPreferences rejection_sms = getContext().getSharedPreferences("rejection_sms", android.content.Context.MODE_PRIVATE);	
		String defaultRejectionSMS = rejection_sms.getString("default", "");
		editorOld.putString("defaultRejectionSMS", defaultRejectionSMS);
		editorOld.commit();
		// Path of the default preferences XML, copied byte for byte at the end of the backup.
		final File filePref = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs/" + getContext().getPackageName() + "_preferences.xml");

		ArrayList<Group> groups = Group.getGroups(null);
		ArrayList<Contact> contacts = Contact.getContacts(null);
		ArrayList<PreferenceSchedule> preferenceSchedules = PreferenceSchedule.getPreferenceSchedules();
		
		// Each part is its items' toString results joined by newlines; items whose toString
		// returns null are skipped, and a part stays null when nothing remains.
		String dataGroup = null, dataContact = null, dataSchedule = null; 
		
		for(Group group : groups){
			String temp = group.toString();
			if(temp != null){
				if(dataGroup == null){
					dataGroup = temp;
				}else{
					dataGroup += "\n" + temp;
				}
			}
		}
		
		for(Contact contact : contacts){
			// Only contacts with delete time -1 are written.
			if(contact.getDeleteTime() == -1){
				String temp = contact.toString();
				if(temp != null){
					if(dataContact == null){
						dataContact = temp;
					}else{
						dataContact += "\n" + temp;
					}
				}
			}
		}
		
		for(PreferenceSchedule schedule : preferenceSchedules){
			String temp = schedule.toString();
			if(temp != null){
				if(dataSchedule == null){
					dataSchedule = temp;
				}else{
					dataSchedule += "\n" + temp;
				}
			}
		}
	
		
			
			
			// A part that stays null keeps size 0 and contributes no bytes.
			String sizeGroup = "0", sizeContact = "0", sizeSchedule = "0", sizePref = "0";
			byte[] byteDataGroup = null, byteDataContact = null, byteDataSchedule = null;
		
			try{
				// Sizes are counted in UTF-8 bytes rather than characters, because the bytes are
				// what gets written.
				if(dataGroup != null){
					byteDataGroup = dataGroup.getBytes("UTF-8");
					sizeGroup = byteDataGroup.length + "";
				}
				if(dataContact != null){
					byteDataContact = dataContact.getBytes("UTF-8");
					sizeContact = byteDataContact.length + "";
				}
				if(dataSchedule != null){
					byteDataSchedule = dataSchedule.getBytes("UTF-8");
					sizeSchedule = byteDataSchedule.length + "";
				}
				
				
			}catch(Exception ex){
				Log.v(TAG, "backup error: " + ex.getMessage());
			}
			
			byte[] buff = new byte[1024];
		    int len;

		    // Zero-padded to fixed widths so a reader can split the header by position: 1234 bytes
		    // becomes 001234, and the seven-digit preferences size for 1234 becomes 0001234.
		    while(sizeGroup.length() < 6)
		    	sizeGroup = "0" + sizeGroup;
		    
		    while(sizeContact.length() < 6)
		    	sizeContact = "0" + sizeContact;
		    
		    while(sizeSchedule.length() < 6)
		    	sizeSchedule = "0" + sizeSchedule;
		    
		    sizePref = "" + ((int)filePref.length());
		    
		    while(sizePref.length() < 7)
		    	sizePref = "0" + sizePref;
	    InputStream in = null;
	    OutputStream out = null;
		try {
			// Opened without append, so an existing file at path is overwritten.
			out = new FileOutputStream(path, false);
			
			byte[] head = ("tranan" + sizeGroup + sizeContact + sizeSchedule + sizePref).getBytes();
			out.write(head);
			out.flush();
			
			// permission flags: bit 2 record, bit 1 receive SMS, bit 0 read contacts
			int flags = Integer.parseInt(binarySTRING[(needRecord? 1:0)*4+(needReceiveSMS? 1:0)*2+(needReadContacts? 1:0)], 2);

			// The index combines the three flags as bits, and its table entry is read in base 2;
			// with recording and contact reading needed the index is 4 + 1 = 5. The result is
			// written as a single byte after the header.
			out.write((byte)flags);
			
			out.flush();
			
			if(byteDataGroup != null){
	         	out.write(byteDataGroup);
				out.flush();
			}
			
			if(byteDataContact != null){
	         	out.write(byteDataContact);
				out.flush();
			}
			
			if(byteDataSchedule != null){
	         	out.write(byteDataSchedule);
				out.flush();
			}

		    in = new FileInputStream(filePref);

		    // Copies the preferences file in 1024-byte chunks until read reports end of stream.
		    while((len = in.read(buff)) > 0){
		        out.write(buff, 0, len);
				out.flush();
		    }
	 
		    out.close();
	        in.close();
	        
			// The copied rejection text is needed only inside the backup, so it is removed from
			// the default preferences once the file is written.
			editorOld.remove("defaultRejectionSMS");
			editorOld.apply();
			Toast.makeText(getContext(),R.string.alert_backup_complete, Toast.LENGTH_LONG).show();
			SharedPreferences.Editor edit = getContext().getSharedPreferences("lastbackup", Context.MODE_PRIVATE).edit();
			// Stores the backup time in milliseconds and the path; showDialog offers this path
			// next time if the file still exists.
			edit.putString("lastbackup", now);
			edit.putString("lastbackup_path", path);
			edit.apply();
			
	    	setSummary(getContext().getResources().getString(R.string.last_backup_at, nowDataTime));
	    	
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the streams are closed quietly and an error message is shown; the summary
			// and the stored path stay unchanged.
			try {
				if(out != null) out.close();
				if(in != null) in.close();
			} catch (IOException ignored) {
			}
			Toast.makeText(getContext(),R.string.error_backup, Toast.LENGTH_LONG).show();
			return;
		}
	}
}
