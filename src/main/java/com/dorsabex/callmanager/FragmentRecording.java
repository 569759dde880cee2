/*
 * Lists call recordings stored on the device and, when a Google Drive account is configured, in
 * that account. It plays them in a bottom player bar and runs per-row and multi-select actions
 * such as copy, move, share, upload, download, note and delete. A background load fills
 * recorders_copy, the full newest-first list, and filterList derives recorders, the filtered list
 * the adapter draws. Service broadcasts update transfer progress, merge new or changed recordings
 * and drop cloud-deleted ones; during a multi-delete these are queued until its progress dialog
 * closes. check() runs after the first load and on later resumes to follow cloud setting changes.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.dorsabex.callmanager.media.EqualizerView;
import com.dorsabex.callmanager.media.PlayMedia;
import com.dorsabex.callmanager.setting.SettingsActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most members read and change recorders, recorders_copy and the adapter, so they run on the UI
 * thread; the load thread and DeleteMultiRecordingThread post their list changes back with
 * runOnUiThread for that reason. The ListView has one header view, so list position p is recorders
 * index p-1, and every row lookup below uses that offset.
 */
public class FragmentRecording extends Fragment{
	public static final int MOVE_NEW_PATH= 300;
	/**
	 * TAG_MEDIA labels the player callback logs; TAG labels the rest and names the delete wake
	 * lock.
	 */
	public static final String TAG = "FragmentRecording",TAG_MEDIA="FragmentRecording-Media";
	/**
	 * textSearch holds the current query, lowercased unless it is a number search; filterList
	 * replaces it only when called with newText true.
	 */
	private String textSearch="",textSearchSub="";
	/**
	 * Words of a text query split on single spaces; checkRecording needs every word to appear in a
	 * recording's note.
	 */
	private String[] textSearchSplit=null;
	/**
	 * Ids of contacts whose name or group name contains textSearch, rebuilt by buildSearchContact
	 * for text searches.
	 */
	private ArrayList<Integer> searchContact=new ArrayList<Integer>();
	
	/**
	 * recorders_copy holds every recording loaded for the current storage and account, newest
	 * first; recorders is the filtered subset handed to the adapter and shares the same Recorder
	 * objects. Both are final, so they are changed in place and never reassigned.
	 */
	public final ArrayList<Recorder> recorders = new ArrayList<Recorder>(),recorders_copy=new ArrayList<Recorder>();
	public AdapterRecording adapter;
	/**
	 * searchNumber is set when the query is digits with an optional leading plus, or a lone plus,
	 * which switches matching to the phone title.
	 */
	private boolean searchNumber=false,beginZero=false;
	
	/**
	 * Receives selection-mode events: onChoose when it starts, updateCheck and setShowMenu as
	 * checks change, and onCancel when a multi action or a storage change should end it.
	 */
	MainActivity.OnChooseListener onChooseListener=null;
	/**
	 * Supplies the blacklist and group fragments whose dialogs the details view opens.
	 */
	OnGetFragmentListener ongetFragmentListener=null;
	private Locale locale;
	PlayMedia playMedia;
	/**
	 * paused is set by onPause; once set, onResume reopens the database and check() may reload the
	 * list. draging is true while the user holds the seek bar, so playback updates do not move the
	 * thumb.
	 */
	private boolean paused=false,draging=false;
	/**
	 * True from a sync request until the service reports syncComplete or the device goes offline;
	 * check() and the connectivity handler skip a new request while it is set.
	 */
	public boolean syncing=false;
	/**
	 * Cached Drive token stored as "token;millis"; getTokenGG reuses it for 900000 ms (15
	 * minutes).
	 */
	private String tokenAccess=null;
	/**
	 * Read from the cloud setting "only_wifi", default true; while it is set, transfers on mobile
	 * data ask first.
	 */
	private boolean wifiOnly=true;
	/**
	 * Set once the first load has reached the adapter; the player buttons ignore taps before that,
	 * and onResume calls check() only after it.
	 */
	private boolean loaded=false;
	/**
	 * Row whose popup menu is open; the popup's dismiss listener sets it back to null, so menu
	 * actions copy it to a local before dismissing.
	 */
	private Recorder selectedRecording=null;
	private View popupView;
	/**
	 * Set by deleteMulti to the index the first visible row is expected to have once the removed
	 * rows are gone.
	 */
	private int maxIndex=-1;
	/**
	 * True while select-all is on; recordings merged in by updateRecordings are then checked too.
	 */
	public boolean checkAll=false;
	/**
	 * Drive client for the configured account; haveCloud replaces it when the account changes, and
	 * storage changes set it to null.
	 */
	public GoogleDrive googleDrive=null;
	/**
	 * Last result of haveCloud(true); haveCloud(false) returns true straight from it.
	 */
	public boolean cloud=false;
	/**
	 * Storage whose recordings are listed, STORAGE_DEVICE or STORAGE_CLOUD_GG; haveCloud sets it
	 * together with accountName.
	 */
	public int storage=Recorder.STORAGE_DEVICE;
	/**
	 * Set when authentication is requested, so repeated Drive errors prompt only once; an
	 * authentication result other than OK clears it.
	 */
	private boolean error_cloud=false;
	private SeekBar seekBar;
	private ImageButton play,prev,next;
	private PopupWindow popupWindow;
	public static final int REQUEST_CODE_AUTH_GG=1;
	/**
	 * The multi-delete progress dialog and its wake lock are fields so that onDestroy can stop the
	 * thread and release the lock.
	 */
	private ProgressDialog progressDialogDelete;
	private PowerManager.WakeLock wakeLockDelete;
	/**
	 * Time of the last offline toast from handleError, which limits that toast to one every 8
	 * seconds.
	 */
	private long lastShowErrorNet=0;
	ListView list;
	TextView tvStartTime,tvEndTime,tvTime,tvTitle;
	/**
	 * List header holding the date-range and call-type filters that checkRecording reads alongside
	 * the text query.
	 */
	private SearchFormRecording searchFormRecording;
	
	/**
	 * Cloud removals (quoted file ids) and new or modified recordings that arrive while
	 * DeleteMultiRecordingThread runs; they are applied and emptied when its progress dialog is
	 * dismissed.
	 */
	private ArrayList<String> deleteRecordingIDs=new ArrayList<String>();
	private ArrayList<Recorder> newModifiedRecordings=new ArrayList<Recorder>();
	private View header;
	/**
	 * Empty when only device storage is in use.
	 */
	private String accountName="";
	private BroadcastReceiver broadcastReceiverCloud=null,broadcastReceiverReload=null;
	/**
	 * Last reported percent per recording id for jobs in the upload and download services. It is
	 * kept outside the Recorder objects so getRecordings can restore it onto freshly loaded ones.
	 */
	private Map<Integer, Integer> uploadProgress=new HashMap<Integer, Integer>(),downloadProgress=new HashMap<Integer, Integer>();
	/**
	 * Pending 30-second delayed resync, started after each syncComplete.
	 */
	private SyncThread syncThread=null;
	SharedPreferences pres;
	int duration;
	/**
	 * Number of checked recordings that exist only in the cloud (empty path); the choose listener
	 * is told whether it is zero.
	 */
	private int selectedCloud=0;
	/**
	 * A reload broadcast arrived during a multi-delete; the progress dialog's dismiss listener
	 * handles it.
	 */
	private boolean reloadRecording=false;
	/**
	 * Non-null while a multi-delete runs; the receivers defer list changes while it is set.
	 */
	private DeleteMultiRecordingThread deleteMultiRecordingThread=null;
	/**
	 * Static, so it outlives a recreated view. Holds the recording loaded into the player, also
	 * when it is paused or only picked with next or prev. States used here are 0 idle, 1 paused or
	 * finished, 2 playing and 3 loading.
	 */
	public static Recorder recordingPlaying=null;
	/**
	 * True between onResume and onPause; the cloud receiver skips resyncs while it is false.
	 */
	public static boolean running=false;
	
	/**
	 * Resets per-view state before the list loads and builds the reusable multi-delete progress
	 * dialog; it also unregisters a cloud receiver left over from a previous view.
	 */
	private void init(){
		uploadProgress.clear();
		Recorder.LAST_DATE=null;
		recordingPlaying=null;
		maxIndex=-1;
		storage=Recorder.STORAGE_DEVICE;
		if(broadcastReceiverCloud!=null){
			getActivity().unregisterReceiver(broadcastReceiverCloud);
			broadcastReceiverCloud=null;
		}
		progressDialogDelete=new ProgressDialog(getActivity());
		progressDialogDelete.setMessage(getString(R.string.progressing));
		// Enlarges the dialog message text once the dialog is shown; the message view exists only
		// after show, so it is looked up here. The same pattern recurs for the other dialogs in
		// this class.
		progressDialogDelete.setOnShowListener(new DialogInterface.OnShowListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onShow(DialogInterface dialog) {
				TextView mMessageView = (TextView) progressDialogDelete.findViewById(android.R.id.message);
			    if (mMessageView != null) 
			        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
			}
		});
		progressDialogDelete.setTitle(R.string.delete);
		// Horizontal style, so progress counts recordings processed; deleteMulti sets the max and
		// a Cancel button. Back and outside touches cannot close it, which leaves closing it to
		// the thread.
		progressDialogDelete.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogDelete.setProgress(0);
		progressDialogDelete.setMax(0);
		progressDialogDelete.setCancelable(false);
		progressDialogDelete.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Stops playback, unregisters the receivers and stops a running multi-delete before the
	 * fragment goes away.
	 */
	@Override
	public void onDestroy(){
		// recordingPlaying may be set only as a selection in state 0, so the player is stopped
		// only when it is actually playing.
		if(recordingPlaying!=null && playMedia.isPlaying())
			playMedia.stop();
		recordingPlaying=null;
		if(broadcastReceiverCloud!=null){
			getActivity().unregisterReceiver(broadcastReceiverCloud);
			broadcastReceiverCloud=null;
		}
		// The dismiss listener is removed first so its follow-up work (reloads, queued merges)
		// does not run on a destroyed fragment; because that listener normally releases the wake
		// lock, the lock is released here instead.
		if(progressDialogDelete!=null && progressDialogDelete.isShowing()){
			deleteMultiRecordingThread.stop=true;
			progressDialogDelete.setOnDismissListener(null);
			progressDialogDelete.dismiss();
			wakeLockDelete.release();
		}
		progressDialogDelete=null;
		recorders.clear();
		FileFunction.setStop(true);
		FileFunction.reset();
		if(broadcastReceiverReload!=null){
			getActivity().unregisterReceiver(broadcastReceiverReload);
		} 
		super.onDestroy();
	}
	
	/**
	 * Leaving the screen freezes the playing row's equalizer without pausing playback, closes the
	 * database and cancels any pending resync.
	 */
	@Override
	public void onPause(){
		super.onPause();
		// recording state 3: loading, 2: playing
		if(recordingPlaying!=null && (recordingPlaying.getState()==3 || recordingPlaying.getState()==2))
			stopEqualizer(true);
		SQLite.close();
		paused=true;
		running=false;
		if(syncThread!=null){
			syncThread.stop=true;
			syncThread.interrupt();
			syncThread=null;
		}
	}
	
	/**
	 * Re-reads the cloud setting through haveCloud(true), which updates storage and accountName as
	 * a side effect; the previous values are kept so a switch of storage or account can be
	 * detected.
	 */
	private void check(){
		cloud=false;
		int prevStorage=storage;
		String prevAccountName=accountName;
		cloud=haveCloud(true);
		// On a switch, everything tied to the old account is dropped: queued changes, selection
		// mode, upload progress, the cloud receiver and the old Drive client. The list is reloaded
		// here only when returning from a pause with a cloud account active.
		if(prevStorage!=storage || !prevAccountName.equals(accountName)){
			newModifiedRecordings.clear();
			deleteRecordingIDs.clear();
			if(onChooseListener!=null)
				onChooseListener.onCancel();
			uploadProgress.clear();
			if(broadcastReceiverCloud!=null){
				getActivity().unregisterReceiver(broadcastReceiverCloud);
				broadcastReceiverCloud=null;
			}
			if(prevStorage==Recorder.STORAGE_CLOUD_GG){
				googleDrive=null;
			}
			if(paused && cloud){
				recorders_copy.clear();
				recorders_copy.addAll(getRecordings(-1,storage,accountName));
				filterList(null, false);
				adapter.notifyDataSetChanged();
			}
		}
		// With a cloud account the receiver is registered (a no-op when one is already registered)
		// and a sync starts unless one is running. On API 21+ in battery-saver mode the sync
		// starts 3400 ms later from a helper thread and is posted back to the UI thread; if the
		// fragment has detached by then, the exception is swallowed and no sync starts.
		if(cloud){
			wifiOnly=SettingsActivity.getConfigCloud(getContext().getApplicationContext(), "only_wifi", true);
			if(storage==Recorder.STORAGE_CLOUD_GG){
				registerReceiverCloudGG();
				if(!syncing){
					if(Build.VERSION.SDK_INT>=21){
						PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
						if(powerManager.isPowerSaveMode()){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(3400);
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												sync(storage, googleDrive.accountName);
											}
										});
									} catch (Exception e) {
									}
								}
							}).start();
						}else sync(storage, googleDrive.accountName);
					}else sync(storage, googleDrive.accountName);
				}
			}
		}else storage=Recorder.STORAGE_DEVICE;
	}
	
	/**
	 * Restarts the equalizer for a row that is still playing or loading and reopens the database
	 * closed in onPause. It re-checks the cloud setting only once the first load is done, because
	 * the load itself calls check the first time.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(recordingPlaying!=null && (recordingPlaying.getState()==3 || recordingPlaying.getState()==2))
			startEqualizer();
		if(paused){
			new SQLite(getContext().getApplicationContext());
		}
		running=true;
		if(loaded)
			check();
	}
	
	/**
	 * Builds the player bar, row popup menu and list, then loads recordings on a background
	 * thread; listeners that depend on the loaded list are attached only once it arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		// Shared with MainActivity. showMenuDetails later replaces this field with its own window,
		// and the row menu then reuses that window with popupView as its content.
		popupWindow = ((MainActivity)getActivity()).popupWindow;
		
		View vi= inflater.inflate(R.layout.fragment_recording, container, false);
		
		// Inflated against the container for layout params but not attached; it becomes the list
		// header, which shifts every row down by one list position.
		header=inflater.inflate(R.layout.header_recording_list, container, false);
		
		searchFormRecording=(SearchFormRecording) header.findViewById(R.id.formSearch);
		
		searchFormRecording.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// Filter changes rerun filterList with the current query; newText false keeps the parsed
		// query as it is.
		searchFormRecording.setOnChangeListener(new SearchFormRecording.OnChangeListener() {
			@Override
			public void onChange(String query) {
				filterList(textSearch, false);
			}
		});
		
		// init must run before anything that uses progressDialogDelete.
		init();
		
		Recorder.basePrivatePath=getActivity().getFilesDir().getPath();
		
		locale = Locale.getDefault();
		
		pres=PreferenceManager.getDefaultSharedPreferences(getActivity());
		new SQLite(getContext().getApplicationContext());
		// Passes the stored "mr" value (-1 if absent) and stores the returned id when it is
		// positive.
		int maxID=Recorder.reWritePhoneNumber(pres.getInt("mr", -1));
		if(maxID>0){
			SharedPreferences.Editor editor=pres.edit();
			editor.putInt("mr", maxID);
			editor.apply();
		}
		
		playMedia=new PlayMedia(getActivity());
		
		// Player callbacks keep the seek bar, times, play icon and row equalizer in step with
		// playMedia.
		playMedia.setOnPlayListener(new PlayMedia.OnPlayListener() {
			// Set when playMedia reports loading; the next position update shows the media is
			// running and switches the state to playing.
			boolean loading=false;
			@Override
			public void onExceed() {
				Recorder recorder=recordingPlaying;
				if(recorder.getStorage()==Recorder.STORAGE_CLOUD_GG){
					Toast.makeText(getActivity(), R.string.error_download_quota, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void reset() {
				tvStartTime.setText("00:00");
				seekBar.setProgress(0);
			}

			@Override
			public void start(int duration) {
				seekBar.setMax(duration);
				int seconds=duration/1000;
				tvEndTime.setText(MainActivity.secondsToTime(seconds));
				if(seconds!=recordingPlaying.duration){
					recordingPlaying.duration=seconds;
					int index=recorders.indexOf(recordingPlaying);
					int first=list.getFirstVisiblePosition();
					int last=list.getLastVisiblePosition();
					// The row is visible when its list position index+1 lies between the first and
					// last visible positions; its child view is index-first+1. Example: index 4
					// with first visible position 3 gives list position 5 and child 2.
					if(index!=-1 && index+1>=first && index+1<=last){
						View view=list.getChildAt(index-first+1).findViewById(R.id.duration);
						if(view!=null){
							((TextView) view).setText(tvEndTime.getText());
						}
					}
					recordingPlaying.updateDuration();
				}
				Log.v(TAG_MEDIA,"start");
			}
			
			@Override
			public void onChangeState(int state) {
				if(recordingPlaying!=null)
				switch (state) {
				case 1:
					recordingPlaying.setState(1);
					stopEqualizer(true);
					Log.v(TAG_MEDIA, "pause");
					break;
				case 2:
					recordingPlaying.setState(2);
					startEqualizer();
					Log.v(TAG_MEDIA, "play");
					break;
				case 3:
					recordingPlaying.setState(3);
					loading=true;
					stopEqualizer(true);
					Log.v(TAG_MEDIA, "media loading");
					break;
				case 4:
					Log.v(TAG_MEDIA, "complete");
					stopEqualizer(true);
					recordingPlaying.setState(1);
					play.setImageResource(R.drawable.ic_av_play_arrow);
					seekBar.setProgress(0);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void changePosition(int position) {
				if(loading){
					Log.v(TAG_MEDIA, "loading xong");
					recordingPlaying.setState(2);
					startEqualizer();
					loading=false;
				}
				// Leaves the thumb alone while the user drags it.
				if(!draging)seekBar.setProgress(position);
			}

			@Override
			public void onError(Exception e) {
				// Only a data-source failure is shown to the user; other errors are only logged.
				if(e.getMessage().equals("setDataSource")){
					Toast.makeText(getContext(), R.string.error_read_file, Toast.LENGTH_SHORT).show();
				}
				Log.v(TAG_MEDIA,"media loi: "+e.getMessage());
			}
		});
		
		initPlayer(vi);
		
		initPopupMenu();
		
		list=(ListView) vi.findViewById(R.id.list);
				
		// Added before setAdapter, which older Android releases require for header views.
		list.addHeaderView(header);

		adapter = new AdapterRecording(getActivity(),recorders,MainActivity.toDay,MainActivity.yesterday);
		
		list.setAdapter(adapter);
		
		// Choosing the storage and reading the database happen off the UI thread; this thread
		// opens the database for itself and closes it when done.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String accountNameTemp="";
				if(haveCloud(true) && storage==Recorder.STORAGE_CLOUD_GG){
					accountNameTemp=googleDrive.accountName;
				}
				new SQLite(getActivity().getApplicationContext());
				// Loaded here, handed to the adapter's list on the UI thread.
				final ArrayList<Recorder> loadedRecorders=getRecordings(-1,storage,accountNameTemp);
				SQLite.close();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The filters are still empty on the first load, so both lists start with
						// the same content.
						recorders.addAll(loadedRecorders);
						recorders_copy.addAll(recorders);
						adapter.setOnMenuShowListener(new ShowMenuList() {
							@Override
							public void showMenu(View v, final int position) {
								selectedRecording=recorders.get(position);
								popupWindow.setContentView(popupView);
								popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
									@Override
									public void onDismiss() {
										selectedRecording=null;
									}
								});

								int totalHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();
								int[] location=new int[2];
								v.getLocationOnScreen(location);
								popupView.findViewById(R.id.popupDownload).setVisibility((selectedRecording.canDownload() && haveCloud(false))?View.VISIBLE:View.GONE);
								popupView.findViewById(R.id.popupCopy).setVisibility((selectedRecording.getPath().length()==0)?View.GONE:View.VISIBLE);
								popupView.findViewById(R.id.popupMove).setVisibility((selectedRecording.getPath().length()==0)?View.GONE:View.VISIBLE);
								popupView.findViewById(R.id.popupSendFile).setVisibility((selectedRecording.getPath().length()==0)?View.GONE:View.VISIBLE);
								popupView.findViewById(R.id.popupShare).setVisibility((selectedRecording.getRecordingCloudID()==0)?View.GONE:View.VISIBLE);
								if(selectedRecording.canUpload() && haveCloud(false))popupView.findViewById(R.id.popupUpload).setVisibility(View.VISIBLE);
								else popupView.findViewById(R.id.popupUpload).setVisibility(View.GONE);
								popupView.findViewById(R.id.popupUpload).setVisibility((selectedRecording.canUpload() && haveCloud(false))?View.VISIBLE:View.GONE);
								// With a cloud account, the share entry's label follows the
								// recording's sharing state.
								if(!haveCloud(false)){
									popupView.findViewById(R.id.popupShare).setVisibility(View.GONE);
								}else{
									if(!haveCloud(false))popupView.findViewById(R.id.popupShare).setVisibility(View.VISIBLE);
									if(selectedRecording.isShared())
										((TextView)popupView.findViewById(R.id.popupShare)).setText(R.string.stop_sharing);
									else
										((TextView)popupView.findViewById(R.id.popupShare)).setText(R.string.share);
								}
								
								// The popup is measured unconstrained to get its size before it is
								// shown. If the space under the anchor is less than the popup
								// height plus 35 px, it opens above: with a 1920 px screen, anchor
								// top 1700 and height 100, 120 px remain, so a 400 px popup gets y
								// = -500. The x offset puts the popup's right edge at the anchor's
								// horizontal center.
								popupView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
								int y=0;
								if(totalHeight -location[1] - v.getHeight() < popupView.getMeasuredHeight()+35){
									y=-popupView.getMeasuredHeight()-v.getHeight();
								}
								popupWindow.showAsDropDown(v,-popupView.getMeasuredWidth()+v.getWidth()/2,y);
							}
						});
						
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								// Converts the list position to a recorders index; the header at
								// position 0 becomes -1 and is ignored.
								if(--position<0)return;
								// Outside selection mode, a tap loads the player info (skipped for
								// the current recording so its state is kept) and plays it; a tap
								// on the recording already playing leaves it playing.
								if(!adapter.isSelecting){
									if(recordingPlaying!=recorders.get(position)){
										fillInfo(recorders.get(position));
									}
									play(recorders.get(position));
								}else{
									CheckBox chx=(CheckBox) view.findViewById(R.id.chx);
									if(chx!=null){
										boolean check=!chx.isChecked();
										if(!check)checkAll=false;
										chx.setChecked(check);
										recorders.get(position).check=check;
										if(recorders.get(position).getPath().length()==0){
											if(check)
												selectedCloud++;
											else selectedCloud--;
										}
										onChooseListener.updateCheck(chx.isChecked(),(selectedCloud!=0));
										if(!check && recorders.get(position).isFileError()){
											view.findViewById(R.id.imgError).setVisibility(View.GONE);
											recorders.get(position).setFileError(false);
										}
									}
								}
							}
						});
						
						list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
								// A long press on a row enters selection mode; presses on the
								// header and repeat presses are ignored.
								if(adapter.isSelecting || position==0)
									return false;
								maxIndex=-1;
								// Search is disabled while selecting so the visible list does not
								// change under the checked rows.
								searchFormRecording.setDisable(true);
								selectedCloud=0;
								adapter.isSelecting=true;
								adapter.notifyDataSetChanged();
								if(onChooseListener!=null){
									onChooseListener.onChoose();
								}
								return true;
							}
						});
						adapter.notifyDataSetChanged();
						// The first cloud check runs here, after the list exists; loaded is set
						// afterwards so that onResume's own check waits for this one.
						check();
						loaded=true;
						// Reload broadcasts read new recordings from the database; those flagged
						// as coming from an upload are read 2300 ms later. During a multi-delete
						// the reload is only flagged, and it runs when the delete finishes.
						broadcastReceiverReload=new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, final Intent intent) {
								if(deleteMultiRecordingThread==null){
									if(intent.getBooleanExtra("upload", false)){
										Handler handler = new Handler(getActivity().getMainLooper());
										handler.postDelayed(new Runnable() {
										    public void run() {
										    	loadNewRecording();
										    }
										}, 2300);
									}else loadNewRecording();
								}else{
									reloadRecording=true;
								}
							}
						};
						getActivity().registerReceiver(broadcastReceiverReload, new IntentFilter("com.dorsabex.callmanager.reloadRecording"));
					}
				});
			}
		}).start();
		
		return vi;
	}


	/**
	 * Reads only recordings newer than the newest one in recorders_copy (index 0, since the list
	 * is newest first) and puts them in front. With an empty list it passes -1, the same value the
	 * full loads use. The new rows then go through the current filter.
	 */
	private void loadNewRecording(){
		new SQLite(getActivity().getApplicationContext());
		int lastID=-1;
		long lastDateTime=-1;
		if(recorders_copy.size()>0){
			lastID=recorders_copy.get(0).getId();
			lastDateTime=recorders_copy.get(0).getDateTime();
		}
		Recorder.reWritePhoneNumber(lastID);
		recorders_copy.addAll(0, getRecordings(lastDateTime, storage, accountName));
		filterList(null,false);
		SQLite.close();
	}
	
	/**
	 * Wires the player bar; play, next and prev do nothing until the first load has finished.
	 */
	public void initPlayer(View vi){
		seekBar=(SeekBar) vi.findViewById(R.id.seekBar);
		seekBar.setProgress(0);
		tvStartTime=(TextView) vi.findViewById(R.id.startTime);
		tvEndTime=(TextView) vi.findViewById(R.id.endTime);
		tvTitle=(TextView) vi.findViewById(R.id.titleProgress);
		tvTime=(TextView) vi.findViewById(R.id.timeProgress);
		play=(ImageButton) vi.findViewById(R.id.play);
		next=(ImageButton) vi.findViewById(R.id.next);
		prev=(ImageButton) vi.findViewById(R.id.prev);
		
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!loaded)
					return;
				// With nothing loaded, play starts the first visible recording; while playing or
				// loading it pauses; otherwise it resumes a paused recording or restarts an idle
				// one.
				if(recordingPlaying==null){
					if(recorders.size()!=0){
						fillInfo(recorders.get(0));
						play(recorders.get(0));
					}
				}else 
				if(recordingPlaying.getState()==2 || recordingPlaying.getState()==3){
					pause();
				}else
					play(recordingPlaying);
			}
		});
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!loaded)
					return;
				if(recorders.size()==0)
					return;
				// play records whether something was playing or loading. Only then does the new
				// recording start; otherwise it is just selected in state 0 with its info shown.
				boolean play;
				int index=-1;
				play=(recordingPlaying!=null && (recordingPlaying.getState()==3 || recordingPlaying.getState()==2));
				if(recordingPlaying!=null)index=recorders.indexOf(recordingPlaying);
				// Moves forward with wrap-around: with 5 rows, index 4 goes to 0, and a current
				// recording outside the filtered list also goes to 0.
				if(index==-1){
					index=0;
				}else{
					index=index+1;
					if(index>=recorders.size())index=0;
				}
				fillInfo(recorders.get(index));
				if(play){
					play(recorders.get(index));
				}else{
					resetAudio();
					recordingPlaying=recorders.get(index);
					stopEqualizer(true);
				}
			}
		});
		
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!loaded)
					return;
				if(recorders.size()==0)
					return;
				boolean play;
				int index=-1;
				play=(recordingPlaying!=null && (recordingPlaying.getState()==3 || recordingPlaying.getState()==2));
				if(recordingPlaying!=null)index=recorders.indexOf(recordingPlaying);
				// Moves back with wrap-around: index 0 goes to the last row, and a current
				// recording outside the filtered list also goes to the last row.
				if(index==-1){
					index=recorders.size()-1;
				}else{
					if(--index<0)index=recorders.size()-1;
				}
				fillInfo(recorders.get(index));
				if(play){
					play(recorders.get(index));
				}else{
					resetAudio();
					recordingPlaying=recorders.get(index);
					stopEqualizer(true);
				}
			}
		});
		
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swallows touches, so the bar cannot be dragged, when nothing is loaded or the
				// recording is idle.
				if(recordingPlaying==null || recordingPlaying.getState()==0)
					return true;
				return false;
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress is in milliseconds; the label shows whole seconds.
				tvStartTime.setText(MainActivity.secondsToTime(progress/1000));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				draging=true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				draging=false;
				// Seeking happens once, on release, not on every drag step.
				playMedia.seekTo(seekBar.getProgress());
			}
		});
	}
	
	/**
	 * Finds the playing recording's row view (child index-first+1 because of the header) and
	 * starts its bar animation; getChildAt returns null for rows scrolled off above, which the
	 * null check skips.
	 */
	void startEqualizer(){
		if(recordingPlaying!=null){
			int first=list.getFirstVisiblePosition();
			int last=list.getLastVisiblePosition();
			int index=recorders.indexOf(recordingPlaying);
			if(index!=-1 && index<=last){
				View v=list.getChildAt(index-first+1);
				if(v!=null){
					((EqualizerView) v.findViewById(R.id.mini_equalizer)).animateBars();
				}
			}
		}
	}
	
	/**
	 * Uses the same row lookup as startEqualizer. pause is passed through to the view: callers
	 * pass true when playback is paused or loading and false when the recording is reset or
	 * removed.
	 */
	void stopEqualizer(boolean pause){
		if(recordingPlaying!=null){
			int first=list.getFirstVisiblePosition();
			int last=list.getLastVisiblePosition();
			int index=recorders.indexOf(recordingPlaying);
			if(index!=-1 && index<=last){
				View v=list.getChildAt(index-first+1);
				if(v!=null){
					((EqualizerView) v.findViewById(R.id.mini_equalizer)).stopBarsmmediately(pause);
				}
			}
		}
	}
	
	/**
	 * Inflates the row menu once and wires its entries; each entry acts on selectedRecording, the
	 * row whose menu button opened it.
	 */
	private void initPopupMenu(){
		LayoutInflater layoutInflater 
         = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.popup_menu_recording, null);
		
		popupView.findViewById(R.id.popupCopyNumber).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				String number=Contact.getPhoneFormat(selectedRecording.getPhoneNumber(), selectedRecording.getRegionCode());
				ClipData clip = ClipData.newPlainText(number,number);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(),R.string.alert_copy_number,Toast.LENGTH_SHORT).show();
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.popupSendFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFile(selectedRecording.getPath());
				popupWindow.dismiss();
			}
		});
		
		// The first share asks for confirmation and remembers acceptance under "shared"; later
		// shares, and stopping a share, go straight to shareFile.
		popupView.findViewById(R.id.popupShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Recorder recorder=selectedRecording;
				if(pres.getBoolean("shared", false) || recorder.isShared()){
					shareFile(recorder, null);
				}else{
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = pres.edit();
							editor.putBoolean("shared", true);
							editor.apply();
							shareFile(recorder, null);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.setTitle(R.string.sharing);
					builder.setMessage(R.string.warn_share_file);
					final AlertDialog alertDialog=builder.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onShow(DialogInterface dialog) {
							TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
						    if (mMessageView != null) 
						        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
						}
					});
					alertDialog.show();
				}
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.popupDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download target is the "recording_path" setting. When unset, a default
				// folder is built from the app name; when set to "privatePath", the app files
				// directory is used. It must be an existing, writable directory.
				String path=pres.getString("recording_path",null);
				if(path==null){
					path=SettingsActivity.MySetting.createDefaultPath(getString(R.string.app_name));
				}else if(path.equals("privatePath"))path=getActivity().getFilesDir().getPath();
				File file=null;
				if(path!=null)
					 file=new File(path);
				if(file==null || !file.exists() || !file.isDirectory() || !file.canWrite()){
					Toast.makeText(getActivity(), R.string.error_cant_write_recording_path, Toast.LENGTH_LONG).show();
				}else{
					final Recorder recorder=selectedRecording;
					popupWindow.dismiss();
					// checkNetwork returns 0 offline, 1 on mobile data and 2 on other networks.
					// Wi-Fi, or wifiOnly switched off, starts the download service at once; mobile
					// data with wifiOnly asks first.
					int checkNetwork=checkNetwork();
					if(checkNetwork==0){
						Log.v(TAG, "upload error: thiet bi ko online");
						Toast.makeText(getContext(),R.string.error_network, Toast.LENGTH_SHORT).show();
					}else if((checkNetwork==2 || !wifiOnly)){
						Intent startIntent=new Intent(getActivity(),ServiceDownloadGD.class);
						startIntent.setAction("com.dorsabex.callmanager.action.startforegrounddownload");
						startIntent.putExtra("accountName", accountName);
						startIntent.putExtra("recording", recorder.toString());
						startIntent.putExtra("path",path);
						getActivity().startService(startIntent);
					}else{
						final String path2=path;
						AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent startIntent=new Intent(getActivity(),ServiceDownloadGD.class);
								startIntent.setAction("com.dorsabex.callmanager.action.startforegrounddownload");
								startIntent.putExtra("accountName", accountName);
								startIntent.putExtra("recording", recorder.toString());
								startIntent.putExtra("path",path2);
								getActivity().startService(startIntent);
							}
						});
						builder.setNegativeButton(R.string.no, null);
						builder.setMessage(R.string.quest_use_mobile_data_download);
						
						final AlertDialog alertDialog=builder.create();
						alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onShow(DialogInterface dialog) {
								TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
							    if (mMessageView != null) 
							        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
							}
						});
						alertDialog.show();
					}
				}
			}
		});

		popupView.findViewById(R.id.popupUpload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upload needs a network and a readable local file; the same Wi-Fi rule as
				// download decides whether to ask before starting the upload service.
				int checkNetwork=checkNetwork();
				if(checkNetwork==0){
					Log.v(TAG, "upload error: thiet bi ko online");
					Toast.makeText(getContext(),R.string.error_network, Toast.LENGTH_SHORT).show();
				}else{
					final Recorder recorder=selectedRecording;
					File file=new File(recorder.getPath());
					if(!file.exists() || !file.canRead()){
						Toast.makeText(getContext(), R.string.error_file_selected, Toast.LENGTH_SHORT).show();
					}else{
						if((checkNetwork==2 || !wifiOnly)){
							Intent startIntent=new Intent(getActivity(),ServiceUploadGD.class);
							startIntent.setAction("com.dorsabex.callmanager.action.startforegroundupload");
							startIntent.putExtra("accountName", accountName);
							startIntent.putExtra("recording", recorder.toString());
							getActivity().startService(startIntent);
						}else{
							AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent startIntent=new Intent(getActivity(),ServiceUploadGD.class);
									startIntent.setAction("com.dorsabex.callmanager.action.startforegroundupload");
									startIntent.putExtra("accountName", accountName);
									startIntent.putExtra("recording", recorder.toString());
									getActivity().startService(startIntent);
								}
							});
							builder.setNegativeButton(R.string.no, null);
							builder.setMessage(R.string.quest_use_mobile_data_upload);
							
							final AlertDialog alertDialog=builder.create();
							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onShow(DialogInterface dialog) {
									TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
								    if (mMessageView != null) 
								        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
								}
							});
							alertDialog.show();
						}
					}
					popupWindow.dismiss();
				}
			}
		});
		
		popupView.findViewById(R.id.popupCopy).setOnClickListener(new View.OnClickListener() {
			// Kept across taps on this entry; extension is reset on each tap and filled from the
			// file name on first use.
			String newPath,extension=null;
			@Override
			public void onClick(View v) {
				extension=null;
				String path=selectedRecording.getPath();
				File file=null;
				if(path!=null && path.length()>0)
					file=new File(selectedRecording.getPath());
				if(file==null || !file.exists() || !file.canRead()){
					Toast.makeText(getActivity(), R.string.error_file_selected, Toast.LENGTH_SHORT).show();
				}else{
					// Copy picks a folder first, then asks for a file name; Cancel in the name
					// dialog reopens the folder picker at the chosen folder.
					final File fileRecording=file;
					final AlertDialogChooseFile alertDialogChooseFile=new AlertDialogChooseFile(getActivity(),AlertDialogChooseFile.TYPE_FOLDER);
					alertDialogChooseFile.setWriteable(true);
					alertDialogChooseFile.setTextPositiveButton(getString(R.string.copy_here));
					alertDialogChooseFile.setOnChoose(new AlertDialogChooseFile.OnChooseListener() {
						@Override
						public void onChoose(final File file) {
							View vi=LayoutInflater.from(getActivity()).inflate(R.layout.input_create_folder, null);
							final MaterialEditText name=(MaterialEditText) vi.findViewById(R.id.folderName);
							name.setHint(R.string.file_name);
							name.setFloatingLabelText(getContext().getResources().getString(R.string.file_name));
							final android.support.v7.app.AlertDialog alert=new AlertDialog.Builder(getContext(),R.style.AlertDialogSettingTheme).setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Copies only when the touch handler produced a valid
										// path. FileFunction is used through static calls, so it
										// is reset and given this operation's error listener
										// before each copy.
										if(newPath!=null){
											FileFunction.reset();
											FileFunction.setOnErrorListener(new FileFunction.OnErrorListener() {
												@Override
												public void onError(int index, String msg) {
													Toast.makeText(getActivity(), R.string.error_copy, Toast.LENGTH_SHORT).show();
												}
											});
											FileFunction.copyFile(fileRecording, newPath);
										}
									}
								}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										alertDialogChooseFile.show(file.getPath());
									}
								}).setTitle(R.string.copy).setView(vi).setCancelable(false).create();
							alert.setOnShowListener(new DialogInterface.OnShowListener() {
							    @android.annotation.SuppressLint("ClickableViewAccessibility")
							    @Override
							    public void onShow(DialogInterface dialog) {
							    	// The new path is built on the touch-down of the Copy button,
							    	// before its click runs. An invalid name sets an error and
							    	// consumes the touch, so the click never fires. The extension
							    	// keeps its dot: "call_01.mp3" with the name "backup" becomes
							    	// folder/backup.mp3.
							    	alert.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if(event.getAction()==MotionEvent.ACTION_DOWN){
												if(extension==null){
													extension=fileRecording.getName();
													extension=extension.substring(extension.lastIndexOf('.'));
												}
												if(!FileFunction.checkName(name.getText().toString())){
											    	name.setError(getString(R.string.error_invalid_name));
											    	newPath=null;
											    	return true;
											    }
												newPath=file.getPath()+"/"+name.getText().toString()+extension;
											}
											return false;
										}
									});
							    }
							});
							alert.show();
						}
					});
					alertDialogChooseFile.show();
				}
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.popupMove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Recorder recorder=selectedRecording;
				move(recorder, null);
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.note).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A changed note is saved with a modification time, and a sync entry holding the
				// old value is added. If online and the recording is on Drive, the change is also
				// sent to the sync service at once.
				final Recorder recorder=selectedRecording;
				popupWindow.dismiss();
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
				builder.setTitle(R.string.note);
				View view=LayoutInflater.from(getContext()).inflate(R.layout.input_note_recording, null);
				final EditText input=(EditText) view.findViewById(R.id.input);
				input.setText(recorder.getNote());
				builder.setView(view);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String note=input.getText().toString();
						if(!note.equals(recorder.getNote())){
							String prevNote=recorder.getNote();
							recorder.setNote(note);
							long current=System.currentTimeMillis();
							recorder.setModifiedTimeNote(current);
							recorder.saveRecording();
							String idFile=recorder.getIdFile();
							int storage=recorder.getStorage(),recordingID=recorder.getId();
							insertSync(recordingID, "note", note, prevNote, current,false);
							if(checkNetwork()>0 && recorder.getRecordingCloudID()>0 && storage==Recorder.STORAGE_CLOUD_GG){
								GoogleDriveService.SyncObject syncObject=new GoogleDriveService.SyncObject();
								syncObject.action="note";
								syncObject.idFile=idFile;
								syncObject.note=note;
								syncObject.createdTime=current;
								syncObject.recordingID=recordingID;
								Intent startIntent=new Intent(getContext(),GoogleDriveService.class);
								startIntent.putExtra("type",GoogleDriveService.TYPE_OBJECT);
								startIntent.putExtra("data",syncObject.toString());
								getActivity().startService(startIntent);
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
				final AlertDialog alertDialog=builder.create();
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
						// Back first clears focus from the note field instead of closing the
						// dialog.
						if ((keyCode ==  KeyEvent.KEYCODE_BACK)){
							if(input.isFocused()){
								input.clearFocus();
								return true;
							}
						}
						return false;
					}
				});
				alertDialog.show();
			}
		});
		
		popupView.findViewById(R.id.popupDetails).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails(selectedRecording);
				popupWindow.dismiss();
			}
		});
		
		popupView.findViewById(R.id.popupDelete).setOnClickListener(new View.OnClickListener() {
			// Kept across taps; onPhone and onCloud record where the selected recording's file
			// lives.
			boolean onPhone=false,onCloud=false;
			CheckBox chxDeletePhone=null;
			CheckBox chxDeleteCloud=null;
			@Override
			public void onClick(View v) {
				final Recorder recorder=selectedRecording;
				popupWindow.dismiss();
				if(recorder==null || recorders.indexOf(recorder)==-1){
					Toast.makeText(getActivity(), R.string.alert_error, Toast.LENGTH_SHORT).show();
				}else{
					final int index=recorders.indexOf(recorder);
					AlertDialog.Builder builder=new AlertDialog.Builder(getContext(),R.style.AlertDialogSettingTheme);
					builder.setPositiveButton(R.string.delete, null);
					builder.setNegativeButton(R.string.no, null);
					View view=LayoutInflater.from(getContext()).inflate(R.layout.delete_recording, null);
					((TextView)view.findViewById(R.id.tvMessage)).setText(R.string.question_delete_recording);
					builder.setView(view);
					onPhone=recorder.getPath().length()>0;
					// A cloud copy counts only when it belongs to the storage currently listed.
					onCloud=(recorder.getStorage()!=Recorder.STORAGE_DEVICE && storage==recorder.getStorage());
					chxDeletePhone=(CheckBox) view.findViewById(R.id.chxDeletePhone);
					chxDeleteCloud=(CheckBox) view.findViewById(R.id.chxDeleteCloud);
					if(storage==Recorder.STORAGE_CLOUD_GG)
						chxDeleteCloud.setText(getActivity().getString(R.string.delete_recording_cloud,getString(R.string.google_drive)));
					
					// When the file exists in both places, both checkboxes are shown to choose
					// from; otherwise they are preset to match where it exists.
					if(onPhone && onCloud){
						chxDeletePhone.setVisibility(View.VISIBLE);
						chxDeleteCloud.setVisibility(View.VISIBLE);
					}else{
						chxDeletePhone.setChecked(onPhone);
						chxDeleteCloud.setChecked(onCloud);
					}
						
					final AlertDialog alertDialog=builder.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						Button button;
						@Override
						public void onShow(DialogInterface dialog) {
							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onShow(DialogInterface dialog) {
									TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
								    if (mMessageView != null) 
								        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
								}
							});
							// Clicks on the positive button are handled here instead of through
							// the builder, so the dialog is dismissed by hand. The button stays
							// disabled while neither checkbox is ticked, and the two listeners
							// below keep that rule as the boxes change.
							button=alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
							button.setEnabled(true);
							if(!chxDeleteCloud.isChecked() && !chxDeletePhone.isChecked()){
								button.setAlpha(.5f);
								button.setEnabled(false);
								button.setClickable(false);
							}
							chxDeletePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
									if (isChecked){
										if(!button.isEnabled()){
											button.setAlpha(1f);
											button.setClickable(true);
											button.setEnabled(true);
										}
									}else
									if(!chxDeleteCloud.isChecked()){
										button.setAlpha(.5f);
										button.setClickable(false);
										button.setEnabled(false);
									}	
								}
							});
							chxDeleteCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
									if (isChecked){
										if(!button.isEnabled()){
											button.setAlpha(1f);
											button.setClickable(true);
											button.setEnabled(true);
										}
									}else
									if(!chxDeletePhone.isChecked()){
										button.setAlpha(.5f);
										button.setClickable(false);
										button.setEnabled(false);
									}	
								}
							});
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
									boolean deleteCloud=false;
									// The cloud delete is sent only if the user ticked cloud and
									// the recording has a cloud id.
									if(chxDeleteCloud.isChecked() && recorder.getRecordingCloudID()>0)
										deleteCloud=true;
									String idFile=recorder.getIdFile();
									int id=recorder.getId();
									// Stops any upload or download running for this recording
									// before deleting it.
									if(recorder.getOnStopProgressListener()!=null)recorder.getOnStopProgressListener().onStop(false);
									
									// -1 is treated as failure. A positive result, with the cloud
									// box ticked and a network available, is sent to the sync
									// service as a delete.
									int syncCloudID=recorder.delete(chxDeletePhone.isChecked(),chxDeleteCloud.isChecked());
									if(syncCloudID==-1){
										Toast.makeText(getContext(), R.string.alert_error, Toast.LENGTH_SHORT).show();
									}else{
										if(checkNetwork()>0 && deleteCloud && syncCloudID>0){
											GoogleDriveService.SyncObject syncObject=new GoogleDriveService.SyncObject();
											syncObject.action="delete";
											syncObject.idFile=idFile;
											syncObject.note="";
											syncObject.createdTime=0;
											syncObject.recordingID=id;
											Intent startIntent=new Intent(getContext(),GoogleDriveService.class);
											startIntent.putExtra("type",GoogleDriveService.TYPE_OBJECT);
											startIntent.putExtra("data",syncObject.toString());
											getActivity().startService(startIntent);
										}
										
										// The row stays when the recording is in both places and
										// only one side was deleted. When the row goes and it
										// headed its date group, the next row of the same date
										// becomes the header.
										if(!onPhone || !onCloud || (chxDeleteCloud.isChecked() &&chxDeletePhone.isChecked())){
											if((index+1)<recorders.size() && recorder.first && !recorders.get(index+1).first){
												recorders.get(index+1).first=true;
											}
											recorders.remove(index);
											recorders_copy.remove(recorder);
											Recorder.total--;
										}
										
										// Deleting the recording loaded in the player clears the
										// player.
										if(recordingPlaying==recorder){
											recorder.setState(0);
											stopEqualizer(false);
											recordingPlaying=null;
											play.setImageResource(R.drawable.ic_av_play_arrow);
											fillInfo(null);
											playMedia.reset();
										}
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					});
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Counts visible rows without a local path, that is, the cloud-only ones.
	 */
	private int getTotalCloud(){
		int total=0;
		for(Recorder recorder:recorders){
			if(recorder.getPath().length()==0)total++;
		}
		return total;
	}
	
	/**
	 * Checks or unchecks every visible row and returns the number now selected: the row count when
	 * checking, 0 when unchecking.
	 */
	public int toggleCheckAll(boolean check){
		checkAll=check;
		for(Recorder recorder:recorders){
			recorder.check=check;
		}
		adapter.notifyDataSetChanged();
		if(check){
			selectedCloud=getTotalCloud();
			onChooseListener.setShowMenu(selectedCloud==0);
			return recorders.size();
		}
		selectedCloud=0;
		return 0;
	}
	
	/**
	 * Leaves selection mode: clears every check and file-error mark and re-enables search.
	 */
	public void exitEditing(){
		checkAll=false;
		adapter.isSelecting=false;
		searchFormRecording.setDisable(false);
		for(Recorder recorder:recorders){
			recorder.check=false;
			recorder.setFileError(false);
		}
		adapter.notifyDataSetChanged();
		if(maxIndex!=-1){
		}
	}
	
	/**
	 * Asks how to delete the checked recordings and runs the deletion on
	 * DeleteMultiRecordingThread behind a progress dialog.
	 */
	public void deleteMulti(){
		boolean havePhone,haveCloud,both=false;
		// The phone/cloud choice is offered if any checked recording exists both locally and in
		// the current cloud; otherwise both boxes are preset, so both sides are requested for
		// every recording.
		for(Recorder recorder:recorders){
			if(!recorder.check)continue;
			havePhone=haveCloud=false;
			if(recorder.getPath().length()>0)havePhone=true;
			if(recorder.getStorage()==storage && recorder.getRecordingCloudID()>0)haveCloud=true;
			if(haveCloud &&havePhone){
				both=true;
				break;
			}
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getContext(),R.style.AlertDialogSettingTheme);
		builder.setPositiveButton(R.string.delete, null);
		builder.setNegativeButton(R.string.no, null);
		View view=LayoutInflater.from(getContext()).inflate(R.layout.delete_recording, null);
		((TextView)view.findViewById(R.id.tvMessage)).setText(R.string.question_delete_recordings);
		builder.setView(view);
		final CheckBox chxDeletePhone=(CheckBox) view.findViewById(R.id.chxDeletePhone);
		final CheckBox chxDeleteCloud=(CheckBox) view.findViewById(R.id.chxDeleteCloud);
		if(storage==Recorder.STORAGE_CLOUD_GG)
			chxDeleteCloud.setText(getActivity().getString(R.string.delete_recording_cloud,getString(R.string.google_drive)));
		
		if(both){
			chxDeletePhone.setVisibility(View.VISIBLE);
			chxDeleteCloud.setVisibility(View.VISIBLE);
		}else{
			chxDeletePhone.setChecked(true);
			chxDeleteCloud.setChecked(true);
		}
		final AlertDialog alertDialog=builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			Button button;
			@Override
			public void onShow(DialogInterface dialog) {
				button=alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				button.setEnabled(true);
				if(!chxDeleteCloud.isChecked() && !chxDeletePhone.isChecked()){
					button.setAlpha(.5f);
					button.setEnabled(false);
					button.setClickable(false);
				}
				chxDeletePhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked){
							if(!button.isEnabled()){
								button.setAlpha(1f);
								button.setClickable(true);
								button.setEnabled(true);
							}
						}else
						if(!chxDeleteCloud.isChecked()){
							button.setAlpha(.5f);
							button.setClickable(false);
							button.setEnabled(false);
						}	
					}
				});
				chxDeleteCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked){
							if(!button.isEnabled()){
								button.setAlpha(1f);
								button.setClickable(true);
								button.setEnabled(true);
							}
						}else
						if(!chxDeletePhone.isChecked()){
							button.setAlpha(.5f);
							button.setClickable(false);
							button.setEnabled(false);
						}	
					}
				});
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long time=System.currentTimeMillis();
						int length=recorders.size();
						ArrayList<Recorder> recorders_temp=new ArrayList<Recorder>();
						Map<Integer, Integer> removeIDs=new HashMap<Integer, Integer>();
						// Walks from the end. Every checked recording goes to the thread. Those
						// that will vanish from the list (cloud-only, other storage, no cloud
						// file, or both boxes ticked) are also put in removeIDs with their index;
						// rows in both places with only one side deleted stay.
						for(int i=length-1;i>=0;i--){
							Recorder recorder=recorders.get(i);
							if(recorder.check){
								// A recording to be deleted that is loaded in the player is
								// unloaded first.
								if(recordingPlaying!=null && recordingPlaying.getId()==recorders.get(i).getId()){
									recordingPlaying=null;
									fillInfo(null);
									playMedia.reset();
									play.setImageResource(R.drawable.ic_av_play_arrow);
								}
								if(recorder.getPath().length()==0 || recorder.getStorage()!=storage || recorder.getIdFile().length()==0 || (chxDeleteCloud.isChecked() && chxDeletePhone.isChecked())){
									recorders_temp.add(recorders.get(i));
									removeIDs.put(recorders.get(i).getId(), i);
									length--;
								}else{
									recorders_temp.add(recorders.get(i));
								}
							}
						}
						// Walking up from the first visible position, maxIndex is the nearest row
						// that survives, minus the removed rows above it. Example: first 5, rows
						// 5, 4 and 1 removed: maxIndex is 3, and one removed row above gives 2.
						maxIndex=-1;
						int minus=0,first=list.getFirstVisiblePosition();
						for(int i=first;i>=0;i--){
							if(maxIndex==-1){
								if(!removeIDs.containsKey(recorders.get(i).getId())){
									maxIndex=i;
								}
							}else if(removeIDs.containsKey(recorders.get(i).getId())){
								minus++;
							}
						}
						if(maxIndex==-1)maxIndex=0;
						else maxIndex=maxIndex-minus;
						if(onChooseListener!=null)
							onChooseListener.onCancel();
						alertDialog.dismiss();
						// Storage and account are captured so the thread works against the account
						// chosen at the start.
						final String accountName=FragmentRecording.this.accountName;
						final int storage=FragmentRecording.this.storage;
						PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
						// A partial wake lock keeps the CPU running until the thread finishes; the
						// dismiss listener releases it.
						final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
						wakeLockDelete=wakeLock;
						// The thread dismisses the dialog when it ends. The listener then runs any
						// reload that arrived meanwhile, recomputes date headers and applies the
						// queued cloud additions and removals.
						progressDialogDelete.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								wakeLock.release();
								deleteMultiRecordingThread=null;
								if(reloadRecording){
									reloadRecording=false;
									loadNewRecording();
								}
								adapter.notifyDataSetChanged();
								reIndexFirst();
								if(newModifiedRecordings.size()>0)
									addRecordings(newModifiedRecordings);
								if(deleteRecordingIDs.size()>0)
									removeRecording(deleteRecordingIDs);
								if(storage==FragmentRecording.this.storage && accountName.equals(FragmentRecording.this.accountName)){
								}
							}
						});
						progressDialogDelete.setMax(recorders_temp.size());
						deleteMultiRecordingThread=new DeleteMultiRecordingThread(removeIDs,recorders_temp,progressDialogDelete,chxDeletePhone.isChecked(),chxDeleteCloud.isChecked(),storage,accountName);
						// Cancel only sets the stop flag; the thread sees it before the next
						// recording.
						progressDialogDelete.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.cancel),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMultiRecordingThread.stop=true;
							}
						});
						progressDialogDelete.show();
						wakeLock.acquire();
						deleteMultiRecordingThread.start();
					}
				});
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Downloads the checked cloud-only recordings that have a cloud id and are not already
	 * downloading, leaving selection mode first. The folder is resolved and checked as for a
	 * single download, and mobile data with wifiOnly asks first. Nothing starts when no recording
	 * qualifies.
	 */
	public void downloadMulti(){
		int checkNetwork=checkNetwork();
		if(checkNetwork==0){
			Log.v(TAG, "upload error: thiet bi ko online");
			Toast.makeText(getContext(),R.string.error_network, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Integer> temps=new ArrayList<Integer>();
		for(Recorder recorder:recorders){
			if(recorder.check && recorder.getPath().length()==0 && recorder.getRecordingCloudID()>0 && !recorder.isDownloading()){
				temps.add(recorder.getId());
			}
		}
		final int[] ids=new int[temps.size()];
		int i=0;
		for(Integer id:temps){
			ids[i++]=id;
		}
		if(onChooseListener!=null){
			onChooseListener.onCancel();
		}
		String path=pres.getString("recording_path",null);
		if(path==null){
			path=SettingsActivity.MySetting.createDefaultPath(getString(R.string.app_name));
		}else if(path.equals("privatePath"))path=getActivity().getFilesDir().getPath();
		File file=null;
		if(path!=null)
			 file=new File(path);
		if(file==null || !file.exists() || !file.isDirectory() || !file.canWrite()){
			Toast.makeText(getActivity(), R.string.error_cant_write_recording_path, Toast.LENGTH_LONG).show();
		}else{
			if(ids.length>0){
				if((checkNetwork==2 || !wifiOnly)){
					Intent intent=new Intent(getContext(), ServiceDownloadGD.class);
					intent.setAction("com.dorsabex.callmanager.action.startforegrounddownload");
					intent.putExtra("accountName", accountName);
					intent.putExtra("path",path);
					intent.putExtra("ids",ids);
					getActivity().startService(intent);
				}else{
					final String path2=path;
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent=new Intent(getContext(), ServiceDownloadGD.class);
							intent.setAction("com.dorsabex.callmanager.action.startforegrounddownload");
							intent.putExtra("accountName", accountName);
							intent.putExtra("path",path2);
							intent.putExtra("ids",ids);
							getActivity().startService(intent);
						}
					});
					builder.setNegativeButton(R.string.no, null);
					builder.setMessage(R.string.quest_use_mobile_data_download);
					
					final AlertDialog alertDialog=builder.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onShow(DialogInterface dialog) {
							TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
						    if (mMessageView != null) 
						        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
						}
					});
					alertDialog.show();
				}
			}
		}
	}
	
	/**
	 * Uploads the checked local recordings that are not yet in the cloud and not already
	 * uploading, with the same network rules as downloadMulti.
	 */
	public void uploadMulti() {
		int checkNetwork=checkNetwork();
		if(checkNetwork==0){
			Log.v(TAG, "upload error: thiet bi ko online");
			Toast.makeText(getContext(),R.string.error_network, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Integer> temps=new ArrayList<Integer>();
		for(Recorder recorder:recorders){
			if(recorder.check && recorder.getPath().length()>0 && recorder.getRecordingCloudID()==0 && !recorder.isUploading()){
				temps.add(recorder.getId());
			}
		}
		final int[] ids=new int[temps.size()];
		int i=0;
		for(Integer id:temps){
			ids[i++]=id;
		}
		if(onChooseListener!=null){
			onChooseListener.onCancel();
		}
		if(ids.length>0){
			if((checkNetwork==2 || !wifiOnly)){
				Intent intent=new Intent(getContext(), ServiceUploadGD.class);
				intent.setAction("com.dorsabex.callmanager.action.startforegroundupload");
				intent.putExtra("accountName", accountName);
				intent.putExtra("ids",ids);
				getActivity().startService(intent);
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent=new Intent(getContext(), ServiceUploadGD.class);
						intent.setAction("com.dorsabex.callmanager.action.startforegroundupload");
						intent.putExtra("accountName", accountName);
						intent.putExtra("ids",ids);
						getActivity().startService(intent);
					}
				});
				builder.setNegativeButton(R.string.no, null);
				builder.setMessage(R.string.quest_use_mobile_data_upload);
				
				final AlertDialog alertDialog=builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onShow(DialogInterface dialog) {
						TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
					    if (mMessageView != null) 
					        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
					}
				});
				alertDialog.show();
			}
		}
	}

	/**
	 * Copies the checked local files to a chosen folder. If any checked file is unreadable,
	 * getSelectedFiles returns an empty file list and nothing happens.
	 */
	public void copyMulti() {
		final ArrayList<File> files=new ArrayList<File>();
		
		final Map<Integer, Recorder> indexes=getSelectedFiles(files,null);
		
		if(files.size()>0){
			AlertDialogChooseFile alertDialogChooseFile=new AlertDialogChooseFile(getActivity(),AlertDialogChooseFile.TYPE_FOLDER);
			alertDialogChooseFile.setWriteable(true);
			alertDialogChooseFile.setTextPositiveButton(getString(R.string.copy_here));
			alertDialogChooseFile.setOnChoose(new AlertDialogChooseFile.OnChooseListener() {
				@Override
				public void onChoose(File file) {
					final ArrayList<Recorder> recordingErrors=new ArrayList<Recorder>();
					if(onChooseListener!=null)
						onChooseListener.onCancel();
					String newPath=file.getPath()+"/";
					FileFunction.reset();
					FileFunction.setOnErrorListener(new FileFunction.OnErrorListener() {
						@Override
						public void onError(int index, String msg) {
							// FileFunction reports errors by file index, which the index map turns
							// back into a recording. A detached copy goes into the error list, so
							// the dialog's header flags do not touch live rows.
							recordingErrors.add(copy(indexes.get(index)));
						}
					});
					FileFunction.setOnCopyListener(new FileFunction.OnCopyListener() {
						@Override
						public void OnComplete() {
							if(recordingErrors.size()>0)
								showErrorActionsDialog(getContext().getString(R.string.copy_error_title),recordingErrors);
						}
					});
					FileFunction.copyFiles(files, newPath);
				}
			});
			alertDialogChooseFile.show();
		}
	}
	
	/**
	 * Shows the failed recordings in a read-only list, newest first, with date headers.
	 */
	private void showErrorActionsDialog(String title,ArrayList<Recorder> recorders){
		ArrayList<Recorder> temps=new ArrayList<Recorder>();
		temps.addAll(recorders);
		String date="";
		// Bubble sort on dateTime, descending: [3, 9, 5] becomes [9, 5, 3].
		for(int i=temps.size()-1;i>=0;i--){
			for(int j=0;j<i;j++){
				if(temps.get(j).getDateTime()<temps.get(j+1).getDateTime()){
					Recorder temp=temps.get(j+1);
					temps.set(j+1, temps.get(j));
					temps.set(j, temp);
				}
			}
		}
		// Marks the first recording of each date, as filterList does for the main list.
		for(Recorder recorder:temps){
			if(!recorder.getDate().equals(date)){
				date=recorder.getDate();
				recorder.first=true;
			}else{
				recorder.first=false;
			}
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),R.style.AlertDialogSettingTheme);
		builder.setPositiveButton(R.string.ok, null);
		AdapterRecording adapter=new AdapterRecording(getActivity(), temps, MainActivity.toDay, MainActivity.yesterday);
		adapter.setDisableAction(true);
		builder.setAdapter(adapter, null);
		builder.setTitle(title);
		builder.show();
	}
	
	/**
	 * Zips the checked local files into <folder>/<current millis>.zip and, when done, opens the
	 * send chooser for the archive.
	 */
	public void compress(){
		final ArrayList<File> files=new ArrayList<File>();
		
		getSelectedFiles(files,null);
		
		if(files.size()>0){
			AlertDialogChooseFile alertDialogChooseFile=new AlertDialogChooseFile(getActivity(),AlertDialogChooseFile.TYPE_FOLDER);
			alertDialogChooseFile.setWriteable(true);
			alertDialogChooseFile.setTextPositiveButton(getString(R.string.compress_here));
			alertDialogChooseFile.setOnChoose(new AlertDialogChooseFile.OnChooseListener() {
				@Override
				public void onChoose(File file) {
					if(onChooseListener!=null)
						onChooseListener.onCancel();
					String pathZip=file.getPath()+"/"+System.currentTimeMillis()+".zip";
					FileFunction.reset();
					FileFunction.setOnCompressCompleteListener(new FileFunction.OnCompressCompleteListener() {
						@Override
						public void OnComplete(String path) {
							sendFile(path);
						}
					});
					FileFunction.zipFiles(files, pathZip);
				}
			});
			alertDialogChooseFile.show();
		}
	}
	
	/**
	 * Moves one recording's file to a chosen folder, the app's private folder included, and
	 * reports to onActionListener whether an error occurred once the move finishes.
	 */
	private void move(final Recorder recorder,final OnActionListener onActionListener){
		String path=recorder.getPath();
		File file=null;
		if(path!=null && path.length()>0)
			file=new File(recorder.getPath());
		if(file==null || !file.exists()){
			Toast.makeText(getActivity(), R.string.error_file_not_exist, Toast.LENGTH_SHORT).show();
		}else{
			final File fileRecording=file;
			final AlertDialogChooseFile alertDialogChooseFile=new AlertDialogChooseFile(getActivity(),AlertDialogChooseFile.TYPE_FOLDER);
			alertDialogChooseFile.setWriteable(true);
			alertDialogChooseFile.setEnabledPrivatePath(true);
			alertDialogChooseFile.setTextPositiveButton(getString(R.string.move_here));
			alertDialogChooseFile.setOnChoose(new AlertDialogChooseFile.OnChooseListener() {
				boolean error=false;
				@Override
				public void onChoose(File file) {
					// The loaded recording is unloaded first, since its file is about to move.
					if(recordingPlaying==recorder){
						recorder.setState(0);
						stopEqualizer(false);
						recordingPlaying=null;
						play.setImageResource(R.drawable.ic_av_play_arrow);
						fillInfo(null);
						playMedia.reset();
					}
					String newPath=file.getPath()+"/";
					FileFunction.reset();
					
					FileFunction.setOnMoveListener(new FileFunction.OnMoveListener() {
						@Override
						public void OnCompleteFile(int index, String path) {
							String privatePath=getActivity().getFilesDir().getPath();
							boolean prevPrivate=recorder.getPath().startsWith(privatePath);
							recorder.setPath(path);
							recorder.saveRecording();
							boolean nowPrivate=path.startsWith(privatePath);
							boolean cloud=recorder.getRecordingCloudID()>0;
							
							// Only a move into or out of the private folder changes the row icon.
							// The icon is updated directly when the row is visible: private,
							// both-private, both or device, depending also on whether a cloud copy
							// exists.
							if(prevPrivate!=nowPrivate){
								int source, recorderIndex=recorders.indexOf(recorder);
								int first=list.getFirstVisiblePosition();
								int last=list.getLastVisiblePosition();
								if(recorderIndex+1>=first && recorderIndex+1<=last){
									View view=list.getChildAt(recorderIndex-first+1);
									if(view!=null){
										if(nowPrivate){
											if(cloud) source=R.drawable.ic_recording_both_private;
											else source=R.drawable.ic_recording_private;
										}
										else if(cloud) source=R.drawable.ic_recording_both;
										else source=R.drawable.ic_recording_device;
										((ImageView) view.findViewById(R.id.icon)).setImageResource(source);
									}
								}
							}
						}
						
						@Override
						public void OnComplete() {
							if(onActionListener!=null)
								onActionListener.onComplete(error);
						}
					});
					FileFunction.setOnErrorListener(new FileFunction.OnErrorListener() {
						@Override
						public void onError(int index, String msg) {
							// error belongs to this picker listener, so OnComplete reports whether
							// any file of this move failed.
							error=true;
							Toast.makeText(getActivity(), R.string.error_move, Toast.LENGTH_SHORT).show();
						}
					});
					FileFunction.moveFile(fileRecording, newPath);
				}
			});
			alertDialogChooseFile.show();
		}
	}
	
	/**
	 * Moves the checked files to a folder the user picks.
	 */
	public void moveMulti(){
		moveMulti(null);
	}
	
	/**
	 * With oldPath null, moves the checked files to a picked folder. With a path, it moves every
	 * local recording in that folder, plus the checked ones, to the current "recording_path"
	 * setting (the app files directory for "privatePath"); nothing moves when that setting is
	 * unset. The affected recordings are first unloaded from the player and their uploads stopped.
	 */
	public void moveMulti(String oldPath) {
		final ArrayList<File> files=new ArrayList<File>();
		final Map<Integer, Recorder> indexes=getSelectedFiles(files,oldPath);
		if(files.size()>0){
			for(int index:indexes.keySet()){
				Recorder recorder=indexes.get(index);
				if(recordingPlaying!=null && recorder.getId()==recordingPlaying.getId()){
					recorder.setState(0);
					stopEqualizer(false);
					recordingPlaying=null;
					play.setImageResource(R.drawable.ic_av_play_arrow);
					fillInfo(null);
					playMedia.reset();
				}
				if(recorder.isUploading()){
					stopUpload(indexes.get(index),false);
				}
			}
			if(oldPath==null){
				AlertDialogChooseFile alertDialogChooseFile=new AlertDialogChooseFile(getActivity(),AlertDialogChooseFile.TYPE_FOLDER);
				alertDialogChooseFile.setWriteable(true);
				alertDialogChooseFile.setEnabledPrivatePath(true);
				alertDialogChooseFile.setTextPositiveButton(getString(R.string.move_here));
				alertDialogChooseFile.setOnChoose(new AlertDialogChooseFile.OnChooseListener() {
					@Override
					public void onChoose(File file) {
						final ArrayList<Recorder> recordingErrors=new ArrayList<Recorder>();
						// This method can also run outside selection mode, so onCancel is called
						// only while selecting.
						if(adapter.isSelecting && onChooseListener!=null)
							onChooseListener.onCancel();
						String newPath=file.getPath()+"/";
						FileFunction.reset();
						
						FileFunction.setOnMoveListener(new FileFunction.OnMoveListener() {
							@Override
							public void OnCompleteFile(int index, String path) {
								// The index map turns the file index back into its recording,
								// whose new path is then saved.
								Recorder recorder=indexes.get(index);
								recorder.setPath(path);
								recorder.saveRecording();
							}
							
							@Override
							public void OnComplete() {
								adapter.notifyDataSetChanged();
								if(recordingErrors.size()>0)
									showErrorActionsDialog(getContext().getString(R.string.move_error_title),recordingErrors);
							}
						});
						FileFunction.setOnErrorListener(new FileFunction.OnErrorListener() {
							@Override
							public void onError(int index, String msg) {
								recordingErrors.add(copy(indexes.get(index)));
							}
						});
						FileFunction.moveFiles(files, newPath);
					}
				});
				alertDialogChooseFile.show();
			}else{
				final ArrayList<Recorder> recordingErrors=new ArrayList<Recorder>();
				String newPath=pres.getString("recording_path",null);
				if(newPath!=null){
					if(newPath.equals("privatePath")){
						newPath=getActivity().getFilesDir().getPath()+"/";
					}else newPath+="/";
					FileFunction.reset();
					
					FileFunction.setOnMoveListener(new FileFunction.OnMoveListener() {
						@Override
						public void OnCompleteFile(int index, String path) {
							Recorder recorder=indexes.get(index);
							recorder.setPath(path);
							recorder.saveRecording();
						}
						
						@Override
						public void OnComplete() {
							adapter.notifyDataSetChanged();
							if(recordingErrors.size()>0)
								showErrorActionsDialog(getContext().getString(R.string.move_error_title),recordingErrors);
						}
					});
					FileFunction.setOnErrorListener(new FileFunction.OnErrorListener() {
						@Override
						public void onError(int index, String msg) {
							recordingErrors.add(copy(indexes.get(index)));
						}
					});
					FileFunction.moveFiles(files, newPath);
				}
			}
		}
	}
	
	/**
	 * Collects the readable local files of the checked recordings and, when path is given, of
	 * unchecked ones whose folder equals it. The map key is the file's position in files: checked
	 * A (local), B (cloud-only) and C (local) give files [A, C] and map {0: A, 1: C}. An
	 * unreadable checked file marks its row and empties the whole result, which then returns null;
	 * unreadable unchecked ones are skipped.
	 */
	Map<Integer, Recorder> getSelectedFiles(ArrayList<File> files,String path){
		int index=0;
		Map<Integer, Recorder> indexes=new HashMap<Integer, Recorder>();
		File file;
		boolean error=false;
		for(Recorder recorder:recorders){
			if(recorder.getPath().length()==0)continue;
			if(recorder.check || path!=null){
				boolean check=recorder.check;
				if(!check){
					// The folder is everything before the last slash.
					String oldPath=recorder.getPath().substring(0, recorder.getPath().lastIndexOf('/'));
					check=oldPath.equals(path);
				}
				if(check){
					file=new File(recorder.getPath());
					if(!file.exists() || !file.canRead()){
						if(recorder.check){
							recorder.setFileError(true);
							error=true;
						}
					}else{
						files.add(new File(recorder.getPath()));
						indexes.put(index++, recorder);
					}
				}
			}
		}
		if(error){
			Toast.makeText(getActivity(), R.string.error_file_selected, Toast.LENGTH_LONG).show();
			adapter.notifyDataSetChanged();
			files.clear();
			indexes=null;
		}
		return indexes;
	}
	
	/**
	 * Detached snapshot of the fields needed to show a recording in the error dialog.
	 */
	private Recorder copy(Recorder recorder){
		Recorder temp=new Recorder();
		temp.setPath(recorder.getPath());
		temp.setRecordingCloudID(recorder.getRecordingCloudID());
		temp.setIdFile(recorder.getIdFile());
		temp.setDateTime(recorder.getDateTime());
		temp.setDateTimeStr(recorder.getDateTimeStr());
		temp.setDate(recorder.getDate());
		temp.setTime(recorder.getTime());
		temp.setType(recorder.getType());
		temp.setPhoneNumber(recorder.getPhoneNumber());
		temp.setName(recorder.getName());
		temp.setDuration(recorder.duration);
		return temp;
	}
	
	/**
	 * Called when a move or share finishes; share calls it only on success.
	 */
	public interface OnActionListener{
		void onComplete(boolean error);
	}
	
	private void sendLink(String link){
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_to)));
	}
	
	/**
	 * Turns Drive sharing on or off for a recording behind a blocking progress dialog. On success
	 * the flag is saved, the visible row's link icon and title padding are updated directly, and
	 * onActionListener is told. If Drive reports the file gone, the cloud side is deleted locally.
	 * Offline it only shows a toast, and for other storage it does nothing.
	 */
	private void shareFile(final Recorder recorder,final OnActionListener onActionListener){
		if(checkNetwork()==0){
			Toast.makeText(getContext(),R.string.error_network, Toast.LENGTH_SHORT).show();
		}else{
			final boolean shared=recorder.isShared();
			if(recorder.getStorage()==Recorder.STORAGE_CLOUD_GG){
				final WeakReference<Activity> activityWeakReference=new WeakReference<>(getActivity());
				final ProgressDialog mProgress =new ProgressDialog(getActivity());
				mProgress.setTitle(shared?R.string.stop_sharing:R.string.sharing);
				mProgress.setMessage(getResources().getString(R.string.progressing));
				mProgress.setCancelable(false);
				mProgress.show();
				googleDrive.setShareable(activityWeakReference,recorder.getIdFile(), !shared, new GoogleDrive.OnGetShareableLink() {
					@Override
					public void onComplete(boolean error) {
						if(!error){
							recorder.setShared(!shared);
							ContentValues contentValues=new ContentValues();
							contentValues.put("shared", !shared);
							recorder.saveCloud(contentValues);
							contentValues.clear();
							int index=recorders.indexOf(recorder),first,last;
							if(index!=-1){
								first=list.getFirstVisiblePosition();
								last=list.getLastVisiblePosition();
								if(index+1>=first && index+1<=last){
									View v=list.getChildAt(index-first+1);
									if(v!=null){
										if(recorder.isShared()){
											v.findViewById(R.id.title).setPadding(0, 0, Math.round(getResources().getDimension(R.dimen.title_recording_padding_right)), 0);
											v.findViewById(R.id.iconLink).setVisibility(View.VISIBLE);
										}
										else{
											v.findViewById(R.id.title).setPadding(0, 0, 0, 0);
											v.findViewById(R.id.iconLink).setVisibility(View.GONE);
										}
									}
								}
							}						
							if(onActionListener!=null)
								onActionListener.onComplete(error);
						}else{
							Toast.makeText(getActivity(), R.string.alert_error, Toast.LENGTH_LONG).show();
						}
						mProgress.dismiss();
					}

					@Override
					public void fileDeleted() {
						Toast.makeText(getContext(), R.string.error_file_not_exist, Toast.LENGTH_LONG).show();
						recorder.delete(false, true);
						mProgress.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Sends the checked local files through the share chooser as FileProvider content URIs,
	 * granting read permission to the receiving app.
	 */
	public void sendFiles(){
		ArrayList<File> files=new ArrayList<File>();
		getSelectedFiles(files,null);
		if(files.size()>0){
			if(onChooseListener!=null)
				onChooseListener.onCancel();
			Intent shareIntent =new Intent();
		    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		    ArrayList<Uri> uri_files=new ArrayList<Uri>() ;
		    for(File file:files){
		    	uri_files.add(FileProvider.getUriForFile(getActivity(), "com.samplevendor.callmanager.fileprovider",file));
		    }
		    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uri_files);
		    shareIntent.setType("audio/*");
		    startActivity(Intent.createChooser(shareIntent,getString(R.string.send_to)));
		}
	}
	
	/**
	 * Picks the MIME type from the lowercased extension: "Call.MP3" gives "mp3" and audio/mpeg.
	 * Extensions outside this list get no match.
	 */
	public void sendFile(String path){
		File file=new File(path);
		if(!file.exists() || file.isDirectory() || !file.canRead()){
			Toast.makeText(getActivity(), R.string.error_file_selected, Toast.LENGTH_SHORT).show();
		}else{
			Intent shareIntent =new Intent();
		    shareIntent.setAction(Intent.ACTION_SEND);
		    String extension=file.getName().substring(file.getName().lastIndexOf(".")+1).toLowerCase(Locale.getDefault());
		    String mime="";
		    if(extension.equals("mp3"))
		    	mime="audio/mpeg";
		    else if(extension.equals("wav"))
		    	mime="audio/wav";
		    else if(extension.equals("3gp"))
		    	mime="audio/3gpp";
		    else if(extension.equals("zip"))
		    	mime="application/zip";
		    else if(extension.equals("amr"))
				mime="audio/amr";
		    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "com.samplevendor.callmanager.fileprovider",file));
		    shareIntent.setType(mime);
		    startActivity(Intent.createChooser(shareIntent,getString(R.string.send_to)));
		}
	}
	
	/**
	 * Decides whether a recording passes the search form and the query. Its dateTime must fall
	 * between the from date and the to date, with -1 meaning no end, and a call type of 0 accepts
	 * any type. A number query must occur in the phone title. A text query matches a recording of
	 * a found contact, or else a note containing every query word: "pay bill" needs both "pay" and
	 * "bill".
	 */
	private boolean checkRecording(Recorder recorder){
		boolean matched = false;
		if(searchFormRecording.getFromDate()<=recorder.getDateTime() && (searchFormRecording.getToDate()==-1 || searchFormRecording.getToDate()>=recorder.getDateTime())){
			if(searchFormRecording.getType()!=0 && searchFormRecording.getType()!=recorder.getType()){
			}else{
				if(textSearch.length()>0){
					if(!searchNumber){
						if(recorder.contact_id>0 && searchContact.contains(recorder.contact_id)){
							matched=true;
						}else{
							String tempNote=recorder.getNote().toLowerCase(locale);
							for(String temp:textSearchSplit){
								if(!tempNote.contains(temp)){
									return false;
								}
							}
							matched=true;
						}
					}else matched=recorder.getPhoneTitle().contains(textSearch);
				}else matched=true;
			}
		}
		return matched;
	}
	
	/**
	 * Runs for text queries only, and matches the whole query, not its single words.
	 */
	private void buildSearchContact(){
		searchContact.clear();
		if(!searchNumber)
		for(Contact contact:MainActivity.contacts){
			if(contact.getName().toLowerCase(locale).contains(textSearch) || contact.getGroupName().toLowerCase(locale).contains(textSearch)){
				searchContact.add(contact.getId());
			}
		}
	}
	
	/**
	 * Rebuilds recorders from recorders_copy. With newText true the query is replaced and
	 * reparsed: "+84" or "0912" is a number search, while "Anna" is lowercased and matched against
	 * contacts and notes. With newText false the previous query is reused. first is set on the
	 * first matching recording of each date, so date headers follow the filtered rows.
	 */
	public void filterList(final String charText,boolean newText) {
		recorders.clear();
		
		if(newText){
			beginZero=false;
			textSearchSub="";
			textSearch=charText;

			searchNumber=(textSearch.matches("^\\+\\d+|\\d+") || charText.equals("+"));
			
			if(!searchNumber){
				textSearch=textSearch.toLowerCase(locale);
				buildSearchContact();
	 			textSearchSplit=textSearch.split(" ");
			}
		}
		String date="";
		for (Recorder recorder : recorders_copy){
			if (checkRecording(recorder)){
				recorder.first=!recorder.getDate().equals(date);
				if(recorder.first)
					date=recorder.getDate();
				recorders.add(recorder);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates rows after a contact is removed: its recordings either lose the name or are deleted
	 * from device and cloud. Only rows in the filtered list are visited.
	 */
	void refreshRecording(int id,boolean deleteRecording){
		if(recorders!=null && recorders.size()>0)
			for(Recorder recorder:recorders){
				if(recorder.contact_id==id){
					if(!deleteRecording){
						recorder.contact_id=0;
						recorder.setName("");
					}else{
						recorder.delete(true,true);
					}
				}
			}
		searchContact.remove((Integer)id);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates rows after a contact changes: rows with its number take its name and id, and other
	 * rows that still point at the contact lose them.
	 */
	void refreshRecording(String phone,String name,int id){
		if(recorders!=null && recorders.size()>0){
			for(Recorder recorder:recorders){
				if(recorder.getPhoneNumber().equals(phone)){
					recorder.setName(name);
					recorder.contact_id=id;
				}else{
					if(id==recorder.contact_id){
						recorder.contact_id=0;
						recorder.setName("");
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		buildSearchContact();
	}
	
	/**
	 * Turns cloud off, stops all Drive work and asks SettingsActivity to notify that
	 * authentication is needed.
	 */
	private void authGoogleDrive(){
		error_cloud=true;
		cloud=false;
		googleDrive.stopAll();
		SettingsActivity.notifyAuthentication(getContext());
	}
	
	/**
	 * Applies cloud removals given as file ids wrapped in single quotes. A recording with a local
	 * file stays as a device-only row. A cloud-only one is removed from both lists, passes its
	 * date header to the next row, closes its open menu and updates the selection counts. If the
	 * row with the open menu moved, the menu is reopened there after 100 ms. ids is emptied at the
	 * end because callers may pass the queued list.
	 */
	private void removeRecording(ArrayList<String> ids){
		int minus=0,selectedIndex=-1;
		if(selectedRecording!=null)
			selectedIndex=recorders.indexOf(selectedRecording);
		// Walking backwards keeps remove(i) from skipping the next entry.
		for(int i=recorders_copy.size()-1;i>=0;i--){
			Recorder recorder=recorders_copy.get(i);
			if(ids.contains("'"+recorder.getIdFile()+"'")){
				if(recorder.getPath().length()>0){
					recorder.setIdFile("");
					recorder.setShared(false);
					recorder.setRecordingCloudID(0);
					recorder.setStorage(Recorder.STORAGE_DEVICE);
				}else{
					if(recorder.check)minus++;
					recorders_copy.remove(i);
					if(recorder.first==false){
						recorders.remove(recorder);
					}else{
						int index=recorders.indexOf(recorder);
						if(index!=-1 && recorders.size()>index+1 && recorders.get(index+1).first==false){
							recorders.get(index+1).first=true;
						}
						recorders.remove(recorder);
					}
					if(selectedRecording!=null && selectedRecording.getId()==recorder.getId()){
						if(popupWindow.isShowing())
							popupWindow.dismiss();
					}
					if(recorder.check)selectedCloud--;
				}
			}
		}
		if(adapter.isSelecting){
			if(minus>0)
				onChooseListener.setTotalSelected(onChooseListener.getTotalSelected()-minus);
			onChooseListener.setShowMenu(selectedCloud==0);
		}
		adapter.notifyDataSetChanged();
		int index=recorders.indexOf(selectedRecording);
		if(index!=-1 && selectedIndex!=index){
			final int temp=index;
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateMenu(temp);
				}
			}, 100);
		}
		ids.clear();
	}
	
	/**
	 * Recomputes the date-header flags over the visible list after rows were removed.
	 */
	private void reIndexFirst(){
		String date="";
		for (Recorder recorder : recorders){
			if (checkRecording(recorder)){
				recorder.first=!recorder.getDate().equals(date);
				if(recorder.first)
					date=recorder.getDate();
			}
		}
	}
	
	/**
	 * Merges recordings, sorted newest first, into the visible list in one forward pass, since
	 * recorders has the same order. index is the scan cursor: each new recording either matches an
	 * existing id or is inserted before the first older row. minIndexAdd starts at 7000, above any
	 * index used here, and ends as the lowest insert position.
	 */
	private void updateRecordings(ArrayList<Recorder> newRecorders){
		int length=recorders.size(),index,originLength=length,minIndexAdd=7000;
		// With an empty list, the filtered recordings are appended with fresh date headers.
		if(length==0){
			String date="";
			for (Recorder recorder : newRecorders){
				if (checkRecording(recorder)){
					if(checkAll && adapter.isSelecting && recorder.getPath().length()==0){
						selectedCloud++;
					}
					recorder.check=checkAll&&adapter.isSelecting;
					recorder.first=!recorder.getDate().equals(date);
					if(recorder.first)
						date=recorder.getDate();
					recorders.add(recorder);
				}
			}
		}else{
			index=0;
			boolean found;
			for (Recorder recorder : newRecorders){
				if (checkRecording(recorder)){
					recorder.check=checkAll&&adapter.isSelecting;
					found=false;
					for(int i=index;i<length;i++){
						if(recorder.getId()==recorders.get(i).getId()){
							found=true;
							if(selectedRecording!=null && recorder.getId()==selectedRecording.getId()){
								if(popupWindow.isShowing())
									popupWindow.dismiss();
							}
							index=i+1;
							break;
						}else{
							// Inserts before the first older row: existing times [50, 30] and a
							// new 40 give [50, 40, 30]. A same-date neighbour hands its header to
							// the new row; otherwise the new row heads a group unless the row
							// above it has its date.
							if(recorder.getDateTime()>recorders.get(i).getDateTime()){
								found=true;
								if(recorders.get(i).getDate().equals(recorder.getDate())){
									if(recorders.get(i).first){
										recorder.first=true;
										recorders.get(i).first=false;
									}
								}else{
									if(i==0 || !recorders.get(i-1).getDate().equals(recorder.getDate())){
										recorder.first=true;
									}
								}
								recorders.add(i, recorder);
								if(minIndexAdd>i)
									minIndexAdd=i;
								if(checkAll && adapter.isSelecting && recorder.getPath().length()==0){
									selectedCloud++;
								}
								index=i+1;
								length++;
								break;
							}
						}
					}
					// Older than every row, so it is appended, heading a group when its date
					// differs from the last row's.
					if(!found){
						recorder.first=!recorders.get(length-1).getDate().equals(recorder.getDate());
						if(checkAll && adapter.isSelecting && recorder.getPath().length()==0){
							selectedCloud++;
						}
						recorders.add(recorder);
						index=length;
						length++;
					}
				}
			}
		}
		// With select-all active, the listener's total is raised by length - originLength and its
		// menu state refreshed.
		if(adapter.isSelecting && checkAll){
			onChooseListener.setTotalSelected(onChooseListener.getTotalSelected()+(length-originLength));
			onChooseListener.setShowMenu(selectedCloud==0);
		}
		adapter.notifyDataSetChanged();
		index=-1;
		if(selectedRecording!=null)
			index=recorders.indexOf(selectedRecording);
		// Rows were inserted above the one with the open menu, so the menu is reopened at its new
		// place after 60 ms.
		if(index!=-1 && index>minIndexAdd){
			final int temp=index;
			list.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateMenu(temp);
				}
			},60);
		}
	}
	
	/**
	 * Does the same ordered merge on recorders_copy, except that a matching id copies the cloud
	 * fields and note into the existing object instead of adding a row. The visible list is then
	 * updated and the input emptied, since it may be the queued list.
	 */
	private void addRecordings(ArrayList<Recorder> newRecorders){
		int length=recorders_copy.size(),index;
		if(length==0){
			for (Recorder recorder : newRecorders){
				recorders_copy.add(recorder);
			}
		}else{
			index=0;
			boolean found;
			for (Recorder recorder : newRecorders){
				found=false;
				for(int i=index;i<length;i++){
					if(recorder.getId()==recorders_copy.get(i).getId()){
						found=true;
						recorders_copy.get(i).setRecordingCloudID(recorder.getRecordingCloudID());
						recorders_copy.get(i).setIdFile(recorder.getIdFile());
						recorders_copy.get(i).setStorage(recorder.getStorage());
						recorders_copy.get(i).setAccountName(recorder.getAccountName());
						recorders_copy.get(i).setFileNameCloud(recorder.getFileNameCloud());
						recorders_copy.get(i).setNote(recorder.getNote());
						recorders_copy.get(i).setShared(recorder.isShared());
						index=i+1;
						break;
					}else{
						if(recorder.getDateTime()>recorders_copy.get(i).getDateTime()){
							found=true;
							recorders_copy.add(i, recorder);
							index=i+1;
							length++;
							break;
						}
					}
				}
				if(!found){
					recorders_copy.add(recorder);
					index=length;
					length++;
				}
			}
		}
		updateRecordings(newRecorders);
		newRecorders.clear();
	}
	
	/**
	 * Acts only while the row menu is showing: reopens it at index after the list shifted by
	 * clicking that row's settings button. A row below the last visible one is first scrolled into
	 * view with setSelection(index-2) and clicked 80 ms later, once the list has laid out.
	 */
	private void updateMenu(final int index){
		if(popupWindow.isShowing()){
			popupWindow.dismiss();
			int last=list.getLastVisiblePosition();
			if(index+1>last){
				list.setSelection(index-2);
				list.postDelayed(new Runnable() {
					@Override
					public void run() {
						int first=list.getFirstVisiblePosition();
						int realPosition=index-first+1;
						View view=list.getChildAt(realPosition).findViewById(R.id.setting);
						if(view!=null){
							view.performClick();
						}
					}
				}, 80);
			}else{
				int first=list.getFirstVisiblePosition();
				int realPosition=index-first+1;
				View view=list.getChildAt(realPosition).findViewById(R.id.setting);
				if(view!=null){
					view.performClick();
				}
			}
		}
	}
	
	/**
	 * Waits 30 s, then requests another sync if it was not stopped and a cloud account is still
	 * set; interrupt ends the wait early.
	 */
	class SyncThread extends Thread{
		private boolean stop=false;
		private int storage;
		String accountName;
		
		public SyncThread(int storage,String accountName){
			this.storage=storage;
			this.accountName=accountName;
		}
		
		@Override
		public void run(){
			boolean haveCloud=haveCloud(true);
			try {
				if(haveCloud){
					Thread.sleep(30000);
					if(!stop && haveCloud(true))
						sync(storage,accountName);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Offline, it shows at most one network toast per 8 s: failures at 0, 5 and 9 s give toasts at
	 * 0 and 9 s. Online, either Drive authentication exception starts authGoogleDrive once, until
	 * error_cloud is cleared.
	 */
	public void handleError(Exception e,boolean alert){
		if(checkNetwork()==0){
			Log.v(TAG, "handleError: khong co ket noi mang");
			long current=System.currentTimeMillis();
			if(current-lastShowErrorNet>8000){
				Toast.makeText(getContext(),R.string.error_network,Toast.LENGTH_SHORT).show();
				lastShowErrorNet=current;
			}
			return;
		}
		if(e!=null){
			if(e instanceof GooglePlayServicesAvailabilityIOException){
				if(!error_cloud){
					error_cloud=true;
					authGoogleDrive();
				}
			}else
			if(e instanceof UserRecoverableAuthIOException){
				if(!error_cloud){
					error_cloud=true;
					authGoogleDrive();
				}
			}
		}
	}
	
	/**
	 * An authentication result other than OK clears error_cloud so that a later error can ask
	 * again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_CODE_AUTH_GG:
			if(resultCode!=Activity.RESULT_OK){
				error_cloud=false;
			}
			break;
		}
	}
	
	/**
	 * With reCheck false it returns true at once when cloud is already on. Otherwise the cloud
	 * setting decides: a Drive account sets storage and accountName and returns true, creating a
	 * new client when there is none or the account changed. A client without an account name,
	 * another cloud type or no setting falls back to device storage and returns false.
	 */
	public boolean haveCloud(boolean reCheck){
		if(cloud && !reCheck)return true;
		Map<String,String> result=SettingsActivity.haveCloud(getActivity().getApplicationContext());
		if(result!=null){
			int storage=Integer.parseInt(result.get("cloudType"));
			String accountName=result.get("accountName");
			if(storage==Recorder.STORAGE_CLOUD_GG){
				if(googleDrive==null || !accountName.equals(googleDrive.accountName)){
					googleDrive=new GoogleDrive(getActivity(), accountName, result.get("appFolder"));
					if(googleDrive.accountName==null){
						this.storage=Recorder.STORAGE_DEVICE;
						this.accountName="";
						return false;
					}
				}
				this.storage=storage;
				this.accountName=accountName;
				return true;
			}else{
				this.storage=Recorder.STORAGE_DEVICE;
				this.accountName="";
			}
		}else{
			this.storage=Recorder.STORAGE_DEVICE;
			this.accountName="";
		}
		return false;
	}
	
	/**
	 * Records a pending change, together with its previous value, through Sync.
	 */
	private boolean insertSync(int recordingID, String action, String value, String prevValue, long createdTime, boolean processing){
		return Sync.insertSync(recordingID, action, value, prevValue, createdTime, processing);
	}
	
	/**
	 * Returns 0 offline, 1 on mobile data and 2 on any other network. Below API 23, Wi-Fi is
	 * checked before mobile; from API 23 on, the active network is used, so Ethernet, for example,
	 * also gives 2.
	 */
	private int checkNetwork() {
		int status=0;
		if(getActivity().getApplicationContext()!=null){
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if(Build.VERSION.SDK_INT<23){
				NetworkInfo wifi=connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean wifiConnected=false;
				if(wifi!=null && wifi.isConnected())wifiConnected=true;
				if(wifiConnected)status=2;
				else{
					NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					Log.v(TAG, "check connect: ket noi mobile data "+(mobile !=null && mobile.isConnected()));
					if(mobile !=null && mobile.isConnected())status=1;
				}
			}else{
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			    if (networkInfo != null && networkInfo.isConnected()){
			    	status=(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ? 1 :2;
			    }else
			    Log.v(TAG, "check network sync false o day");
			}
		}
	    return status;
	}
	
	/**
	 * tokenAccess is "token;millis". A token younger than 900000 ms is reused: stored at 1,000,000
	 * and read at 1,800,000 gives 800,000, still valid. Older ones are discarded and a new token
	 * is requested from Drive.
	 */
	private void getTokenGG(final GoogleDrive.OnGetTokenListener onGetTokenListener){
		String token=null;
		if(tokenAccess!=null){
			String[] data=tokenAccess.split(";");
			String time=data[1];
			if(System.currentTimeMillis()-Long.parseLong(time)<900000){
				token=data[0];
			}else{
				tokenAccess=null;
			}
		}
		if(token==null){
			googleDrive.getToken(onGetTokenListener);
		}else{
			onGetTokenListener.onComplete(token);
		}
	}

	/**
	 * Deletes the chosen recordings off the UI thread. Running transfers are stopped first. Then
	 * each recording is deleted and the progress advanced, and recordings in removeIDs are removed
	 * from both lists on the UI thread. Cloud ids returned by delete are sent to the sync service
	 * in groups.
	 */
	private class DeleteMultiRecordingThread extends Thread{
		ArrayList<Recorder> deletedRecordings;
		final Map<Integer, Integer> removeIDs=new HashMap<Integer, Integer>();
		ProgressDialog progress;
		boolean deletePhone,deleteCloud,stop=false;
		int storage;
		String accountName;
		
		private DeleteMultiRecordingThread(Map<Integer, Integer> removeIDs,ArrayList<Recorder> deletedRecordings,ProgressDialog progress,boolean deletePhone,boolean deleteCloud,int storage,String accountName){
			this.removeIDs.putAll(removeIDs);
			this.deletedRecordings=deletedRecordings;
			this.progress=progress;
			this.deletePhone=deletePhone;
			this.deleteCloud=deleteCloud;
			this.storage=storage;
			this.accountName=accountName;
		}
		
		@Override
		public void run(){
			for(Recorder recorder:deletedRecordings){
				if(recorder.isUploading()){
					stopUpload(recorder, false);
				}else if(recorder.isDownloading()){
					stopDownload(recorder);
				}
			}
			try {
				// Short pause after stopping the transfers and before deleting files.
				sleep(100);
			} catch (Exception e) {
			}
			int i=0;
			final Activity activity=getActivity();
			Context context=activity.getApplicationContext();
			boolean online=checkNetwork()>0;
			int syncCloudID;
			ArrayList<Integer> syncCloudIDs=new ArrayList<Integer>();
			for(Recorder recorder:deletedRecordings){
				if(stop)break;
				syncCloudID=recorder.delete(deletePhone,deleteCloud);
				if(syncCloudID>0){
					syncCloudIDs.add(syncCloudID);
					// cloud deletions are sent in batches of 12
					if(syncCloudIDs.size()>=12){
						// Batches are sent only when online and on Drive; 30 cloud ids go out as
						// 12, 12 and a final 6. The ids are sent as a parenthesized,
						// comma-separated string.
						if(online && storage==Recorder.STORAGE_CLOUD_GG){
							Intent startIntent=new Intent(context,GoogleDriveService.class);
							startIntent.putExtra("type",GoogleDriveService.TYPE_IDS);
							startIntent.putExtra("data"," ("+TextUtils.join(",", syncCloudIDs)+") ");
							context.startService(startIntent);
							syncCloudIDs.clear();
						}
					}
				}
				if(progress!=null)
					progress.setProgress(++i);
				if(removeIDs.containsKey(recorder.getId())){
					final Recorder removed=recorder;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FragmentRecording.this.recorders.remove(removed);
							FragmentRecording.this.recorders_copy.remove(removed);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
			if(syncCloudIDs.size()>0){
				// The remainder is sent only if the fragment still has a cloud account.
				if(online && FragmentRecording.this.storage!=Recorder.STORAGE_DEVICE && storage==Recorder.STORAGE_CLOUD_GG){
					Intent startIntent=new Intent(context,GoogleDriveService.class);
					startIntent.putExtra("type",GoogleDriveService.TYPE_IDS);
					startIntent.putExtra("data"," ("+TextUtils.join(",", syncCloudIDs)+") ");
					context.startService(startIntent);
				}
			}
			// Dismissing the dialog triggers the follow-up set up in deleteMulti.
			if(progress!=null)progress.dismiss();
		}
	}
	
	/**
	 * Asks the upload service to stop the job for this recording id.
	 */
	private static void sendStopUpload(Context context,int id){
		Intent startIntent=new Intent(context,ServiceUploadGD.class);
		startIntent.putExtra("id",id);
		startIntent.setAction("com.dorsabex.callmanager.action.stop");
		context.startService(startIntent);
	}
	
	/**
	 * Asks the download service to stop the job for this recording id; this service also needs the
	 * account.
	 */
	private static void sendStopDownload(Context context,int id,String accountName){
		Intent stopIntent = new Intent(context,ServiceDownloadGD.class);
		stopIntent.putExtra("id",id);
		stopIntent.putExtra("accountName",accountName);
		stopIntent.setAction("com.dorsabex.callmanager.action.stop");
		context.startService(stopIntent);
	}
	
	/**
	 * Stops the download and clears the progress state on the row and in the map.
	 */
	public void stopDownload(Recorder recorder){
		sendStopDownload(getActivity().getApplicationContext(), recorder.getId(), recorder.getAccountName());
		recorder.setDownloading(false);
		recorder.setOnStopProgressListener(null);
		recorder.setDownloadProgress(0);
		downloadProgress.remove(recorder.getId());
	}
	
	/**
	 * Stops the upload and clears its progress state. With saveSynced, the recording is saved
	 * through saveUploaded with the current cloud storage and account set briefly, then reset to
	 * device-only in memory, inside its own database open and close.
	 */
	public void stopUpload(Recorder recorder,boolean saveSynced){
		sendStopUpload(getActivity().getApplicationContext(), recorder.getId());
		recorder.setUploading(false);
		recorder.setOnStopProgressListener(null);
		recorder.setUploadProgress(0);
		if(saveSynced){
			new SQLite(getActivity());
			recorder.setStorage(storage);
			recorder.setAccountName(accountName);
			recorder.saveUploaded();
			recorder.setStorage(Recorder.STORAGE_DEVICE);
			recorder.setAccountName("");
			SQLite.close();
		}
		uploadProgress.remove(recorder.getId());
	}
	
	/**
	 * Pauses only while playing or loading.
	 */
	private void pause(){
		if(recordingPlaying!=null && (recordingPlaying.getState()==2 || recordingPlaying.getState()==3)){
			playMedia.pause();
			recordingPlaying.setState(1);
			play.setImageResource(R.drawable.ic_av_play_arrow);
			stopEqualizer(true);
		}
	}
	
	/**
	 * Stops and forgets the loaded recording, returning it to state 0.
	 */
	@SuppressWarnings("deprecation")
	private void resetAudio(){
		if(recordingPlaying!=null){
			playMedia.reset();
			stopEqualizer(false);
			play.setImageResource(R.drawable.ic_av_play_arrow);
			recordingPlaying.setState(0);
			recordingPlaying=null;
		}
	}
	
	/**
	 * Plays, resumes or starts loading a recording, and returns false when it cannot be played.
	 * The same recording resumes when paused, is left alone while playing or loading, and restarts
	 * when idle; a different one replaces the current one. A readable local file is played
	 * directly; otherwise a Drive recording with a file id is streamed when online.
	 */
	@SuppressWarnings("deprecation")
	private boolean play(final Recorder recorder){
		boolean played=true;
		if(recordingPlaying!=null && recordingPlaying.getId()==recorder.getId()){
			if(recordingPlaying.getState()==1){
				playMedia.play();
				play.setImageResource(R.drawable.ic_av_pause);
				return played;
			}else if(recordingPlaying.getState()!=0){
				return played;
			}
		}else{
			resetAudio();
		}
		recordingPlaying=recorder;
		stopEqualizer(true);
		File file=null;
		if(recordingPlaying.getPath().length()>0){
			file=new File(recordingPlaying.getPath());
			if(!file.exists() || !file.canRead())file=null;
		}
		if(file==null){
			if(recorder.getIdFile().length()==0){
				Toast.makeText(getContext(), R.string.error_play_recording, Toast.LENGTH_SHORT).show();
				played=false;
			}else{
				if(recordingPlaying.getStorage()==Recorder.STORAGE_CLOUD_GG){
					if(checkNetwork()==0){
						Toast.makeText(getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
						played=false;
					}else{
						play.setImageResource(R.drawable.ic_av_pause);
						recordingPlaying.setState(3);
						// The token arrives later, so playback starts only if the user has not
						// switched recordings meanwhile. The stream URL is the Drive v3 media
						// download for the file id, sent with a bearer header, and the token is
						// cached for getTokenGG if none is cached yet.
						getTokenGG(new GoogleDrive.OnGetTokenListener() {
							@Override
							public void onComplete(String token) {
								if(recordingPlaying!=null && recordingPlaying.getId()==recorder.getId()){
									if(tokenAccess==null)
										tokenAccess=token+";"+System.currentTimeMillis();
									String url=GoogleDrive.getRootUrl(getContext())+"drive/v3/files/"+recordingPlaying.getIdFile()+"?alt=media";
									Map<String,String> headers=new HashMap<String,String>();
									headers.put("Authorization","Bearer "+token);
									playMedia.play(Uri.parse(url),headers);
								}
							}
						});
					}
				}else played=false;
			}
		}else{
			// The state stays 3 until the first position update from the player.
			recordingPlaying.setState(3);
			playMedia.play(Uri.parse(recorder.getPath()));
			play.setImageResource(R.drawable.ic_av_pause);
		}
		return played;
	}
	
	/**
	 * null clears the info area.
	 */
	private void fillInfo(Recorder recorder){
		if(recorder!=null){
			tvTime.setText(recorder.getTime());
			tvTime.setCompoundDrawablesWithIntrinsicBounds((recorder.getType()==Recorder.INCOMMING)?R.drawable.ic_communication_call_received:R.drawable.ic_communication_call_made, 0, 0, 0);
			tvTitle.setText(recorder.getTitle());
			tvEndTime.setText(recorder.getDuration());
		}else{
			tvTime.setText("");
			tvTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tvTitle.setText("");
			tvEndTime.setText("00:00");
		}
	}
	
	/**
	 * Registers one receiver for progress, modified recordings, sync completion, connectivity and
	 * cloud removal, bound to the current account so broadcasts for another account are ignored.
	 * After registering, it asks both transfer services to report jobs already running.
	 */
	void registerReceiverCloudGG(){
		if(broadcastReceiverCloud==null){
			final String accountName=this.accountName;
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("com.dorsabex.callmanager.PROGRESSGD");
			intentFilter.addAction("com.dorsabex.callmanager.modifiedrecording");
			intentFilter.addAction("com.dorsabex.callmanager.syncComplete");
			intentFilter.addAction("removeCloud");
			intentFilter.addAction("CONNECTIVITY_CHANGE");
			broadcastReceiverCloud=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int id,progress;
					if(intent.getAction().equals("com.dorsabex.callmanager.PROGRESSGD")){
						id=intent.getIntExtra("id",0);
						progress=intent.getIntExtra("progress",0);
						Log.v(TAG, "broadcastReceiverProgress "+id+": "+progress);
						// For the row with this id: progress -1 ends a job, start begins one and
						// sets a stop listener, and other values update a running job. Upload
						// reports for rows already in the cloud are ignored.
						if(intent.getStringExtra("accountName").equals(accountName)){
							for(final Recorder recorder:recorders){
								if(recorder.getId()!=id)continue;
								if(recorder.getRecordingCloudID()<=0 || !intent.getStringExtra("type").equals("upload")){
									if(progress!=-1){
										if(intent.getBooleanExtra("start",false)){
											if(intent.getStringExtra("type").equals("upload")){
												recorder.setUploading(true);
												recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener(){
													@Override
													public void onStop(boolean saveSynced) {
														stopUpload(recorder, true);
														adapter.notifyDataSetChanged();
													}
												});
												recorder.setUploadProgress(progress);
											}else if(intent.getStringExtra("type").equals("download")){
												recorder.setDownloading(true);
												recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener(){
													@Override
													public void onStop(boolean saveSynced) {
														stopDownload(recorder);
														adapter.notifyDataSetChanged();
													}
												});
												recorder.setDownloadProgress(progress);
											}
										}else if(intent.getStringExtra("type").equals("upload") && recorder.isUploading()){
											recorder.setUploadProgress(progress);
										}else if(intent.getStringExtra("type").equals("download") && recorder.isDownloading()){
											recorder.setDownloadProgress(progress);
										}
									}else if(intent.getStringExtra("type").equals("upload")){
										recorder.setUploading(false);
										recorder.setOnStopProgressListener(null);
										recorder.setUploadProgress(0);
										if(intent.getStringExtra("error")!=null){
											Log.v(TAG, "upload error file "+id+": "+intent.getStringExtra("error"));
										}else if(intent.getStringExtra("idFile")!=null && intent.getIntExtra("recordingCloudID",0)!=0){
											recorder.setIdFile(intent.getStringExtra("idFile"));
											recorder.setRecordingCloudID(intent.getIntExtra("recordingCloudID",0));
											recorder.setAccountName(intent.getStringExtra("accountName"));
											recorder.setFileNameCloud(intent.getStringExtra("nameOnCloud"));
											recorder.setStorage(Recorder.STORAGE_CLOUD_GG);
										}
									}else if(intent.getStringExtra("type").equals("download")){
										recorder.setDownloadProgress(0);
										recorder.setOnStopProgressListener(null);
										recorder.setDownloading(false);
										if(intent.getStringExtra("path")!=null){
											recorder.setPath(intent.getStringExtra("path"));
										}
									}
									adapter.notifyDataSetChanged();
								}
								break;
							}
							// The maps are updated even for rows outside the filtered list, so a
							// reload can restore them. Values are stored only for jobs seen
							// starting or already tracked, and -1 removes the entry.
							if(progress!=-1){
								if(intent.getStringExtra("type").equals("upload")){
									if(uploadProgress.containsKey(id) || intent.getBooleanExtra("start",false))
										uploadProgress.put(id, progress);
								}else if(intent.getStringExtra("type").equals("download")){
									if(downloadProgress.containsKey(id) || intent.getBooleanExtra("start",false))
										downloadProgress.put(id, progress);
								}
							}else{
								if(intent.getStringExtra("type").equals("upload")){
									uploadProgress.remove(id);
								}else{
									downloadProgress.remove(id);
								}
							}
						}
					}else if(intent.getAction().equals("com.dorsabex.callmanager.modifiedrecording")){
						if(intent.getStringExtra("accountName").equals(accountName)){
							if(intent.getStringExtra("type").equals("newModified")){
								ArrayList<String> recordingsStr=intent.getStringArrayListExtra("recordingsStr");
								ArrayList<Recorder> recorders=new ArrayList<Recorder>();
								// Each recording string is parsed, its date set again with a type
								// chosen from the first letter of MainActivity.pattern, and
								// dropped on a parse error. Contacts are attached by phone number,
								// and the batch is sorted newest first, which the ordered merge
								// requires.
								int type=(MainActivity.pattern.charAt(0)=='d')?2:1;
								for(String temp:recordingsStr){
									Recorder recorder=new Recorder(temp);
									recorder.setDateTime(recorder.getDateTime(),type);
									if(!recorder.isParseError())
										recorders.add(recorder);
								}
								if(recorders.size()>0){
									for(Recorder recorder:recorders)
										for(Contact contact:MainActivity.contacts)
											if(contact.PhoneNumber.equals(recorder.getPhoneNumber())){
												recorder.contact_id=contact.getId();
												recorder.setName(contact.getName());
											}
									sortRecording(recorders);
									if(deleteMultiRecordingThread==null) addRecordings(recorders);
									else newModifiedRecordings.addAll(recorders);
								}
							}else{
								// Removals, like the additions above, wait in queues while a
								// multi-delete runs.
								ArrayList<String> ids=intent.getStringArrayListExtra("ids");
								if(recorders.size()>0){
									if(deleteMultiRecordingThread==null) removeRecording(ids);
									else deleteRecordingIDs.addAll(ids);
								}
							}
						}
					}else if(intent.getAction().equals("com.dorsabex.callmanager.syncComplete")){
						Log.v(TAG, "com.dorsabex.callmanager.syncComplete");
						// Sync finished: while the screen is visible, the next sync is scheduled
						// in 30 s.
						syncing=false;
						if(running){
							// The one it replaces is stopped, or onPause could no longer reach it.
							if(syncThread!=null){
								syncThread.stop=true;
								syncThread.interrupt();
							}
							syncThread=new SyncThread(storage,accountName);
							syncThread.start();
						}
					}else if(intent.getAction().equals("CONNECTIVITY_CHANGE")){
						// Connectivity: coming back online starts a sync unless one is running;
						// going offline cancels the scheduled one and clears syncing.
						if(!running)return;
						boolean online=(checkNetwork()>0);
						if(online){
							if(!syncing){
								sync(storage,googleDrive.accountName);
							}
						}else{
							if(syncThread!=null){
								syncThread.stop=true;
								syncThread.interrupt();
								syncThread=null;
							}
							syncing=false;
						}
					}else if(intent.getAction().equals("removeCloud")){
						// The cloud account was removed: selection mode ends, this receiver is
						// unregistered, the client dropped and storage switched to device. Sync,
						// the queues and a running multi-delete are cancelled, and device
						// recordings are reloaded.
						Log.v(TAG, "removeCloud");
						if(adapter.isSelecting && onChooseListener!=null){
							onChooseListener.onCancel();
						}
						uploadProgress.clear();
						if(broadcastReceiverCloud!=null){
							getActivity().unregisterReceiver(broadcastReceiverCloud);
							broadcastReceiverCloud=null;
						}
						if(storage==Recorder.STORAGE_CLOUD_GG){
							googleDrive=null;
						}
						storage=Recorder.STORAGE_DEVICE;
						FragmentRecording.this.accountName="";
						if(syncThread!=null){
							syncThread.stop=true;
							syncThread.interrupt();
							syncThread=null;
						}
						newModifiedRecordings.clear();
						deleteRecordingIDs.clear();
						if(deleteMultiRecordingThread!=null){
							deleteMultiRecordingThread.stop=true;
						}
						recorders_copy.clear();
						recorders_copy.addAll(getRecordings(-1,storage,FragmentRecording.this.accountName));
						filterList(null, false);
					}
				}
			};
			getActivity().registerReceiver(broadcastReceiverCloud, intentFilter);
			Intent startIntent=new Intent(getActivity(),ServiceUploadGD.class);
			startIntent.setAction("com.dorsabex.callmanager.GETPROGRESS");
			getActivity().startService(startIntent);
			Intent startIntentDownload=new Intent(getActivity(),ServiceDownloadGD.class);
			startIntentDownload.setAction("com.dorsabex.callmanager.GETdownloadPROGRESS");
			getActivity().startService(startIntentDownload);
		}
	}
	
	/**
	 * Asks the Drive service to sync. syncThread is cleared because any scheduled resync is
	 * superseded by this request. Offline, it only clears syncing.
	 */
	private void sync(int storage,String accountName){
		syncThread=null;
		if(checkNetwork()==0){
			syncing=false;
			Log.v(TAG, "sync checkNetwork false");
			return;
		}
		if(storage==Recorder.STORAGE_DEVICE)return;
		if(storage==Recorder.STORAGE_CLOUD_GG){
			syncing=true;
			Intent startIntent=new Intent(getContext(),GoogleDriveService.class);
			startIntent.putExtra("type",GoogleDriveService.TYPE_SYNC);
			startIntent.putExtra("data","");
			getActivity().startService(startIntent);
		}
	}
	
	/**
	 * Stops playback and resets the bar without unloading the recording.
	 */
	private void stopAudio(){
		stopEqualizer(true);
        playMedia.stop();
		seekBar.setProgress(0);
		play.setImageResource(R.drawable.ic_av_play_arrow);
	}
	
	/**
	 * Loads recordings for a storage and account: lastDateTime -1 loads all, other values only
	 * newer ones. Fresh objects carry no in-memory state, so transfer progress and stop listeners
	 * are restored from the maps, and the recording loaded in the player is swapped for its new
	 * object so indexOf keeps finding it.
	 */
	private ArrayList<Recorder> getRecordings(long lastDateTime,int storage,String accountName){
		ArrayList<Recorder> recorders=Recorder.getRecordings(lastDateTime, storage, accountName, MainActivity.pattern);
		for(final Recorder recorder:recorders){
			if(uploadProgress.containsKey(recorder.getId())){
				recorder.setUploading(true);
				recorder.setUploadProgress(uploadProgress.get(recorder.getId()));
				recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener(){
					@Override
					public void onStop(boolean saveSynced) {
						stopUpload(recorder, true);
						adapter.notifyDataSetChanged();
					}
				});
			}else if(downloadProgress.containsKey(recorder.getId())){
				recorder.setDownloading(true);
				recorder.setDownloadProgress(downloadProgress.get(recorder.getId()));
				recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener(){
					@Override
					public void onStop(boolean saveSynced) {
						stopDownload(recorder);
						adapter.notifyDataSetChanged();
					}
				});
			}
			if(recordingPlaying!=null && recordingPlaying.getId()==recorder.getId()){
				recorder.setState(recordingPlaying.getState());
				recordingPlaying=recorder;
			}
		}
		return recorders;
	}
	
	/**
	 * Shows a details dialog whose title mimics the recording's row and whose body lists contact,
	 * group, note, extension, path, cloud link, names and size; several fields open small menus
	 * for copy, move, share or viewing the contact.
	 */
	private void showDetails(final Recorder recorder){
		final View header=LayoutInflater.from(getActivity()).inflate(R.layout.row_recording, null);
		final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
		((TextView)header.findViewById(R.id.title)).setText(Contact.getPhoneFormat(recorder.getPhoneNumber(), recorder.getRegionCode()));
		((TextView)header.findViewById(R.id.title)).setSingleLine(false);
		((TextView)header.findViewById(R.id.time)).setText(recorder.getTime());
		((TextView)header.findViewById(R.id.time)).setCompoundDrawablesWithIntrinsicBounds((recorder.getType()==Recorder.INCOMMING)?R.drawable.ic_communication_call_received:R.drawable.ic_communication_call_made, 0, 0, 0);
		((TextView)header.findViewById(R.id.duration)).setText(recorder.getDuration());
		if(recorder.isShared()){
			header.findViewById(R.id.title).setPadding(0, 0, Math.round(getResources().getDimension(R.dimen.title_recording_padding_right)), 0);
			header.findViewById(R.id.iconLink).setVisibility(View.VISIBLE);
		}
		else{
			header.findViewById(R.id.title).setPadding(0, 0, 0, 0);
			header.findViewById(R.id.iconLink).setVisibility(View.GONE);
		}
		
		int resource;
		String path=recorder.getPath();
		// Files under the app files directory count as private.
		final boolean privateFolder=(path.length()>0 && path.startsWith(getActivity().getFilesDir().getPath()));

		// Icon choice: both places (with a private variant), cloud-only, private or device.
		if(recorder.getRecordingCloudID()>0 && path.length()>0){
			if(!privateFolder)
				resource=R.drawable.ic_recording_both;
			else
				resource=R.drawable.ic_recording_both_private;
		}else{
			if(!privateFolder){
				if(recorder.getRecordingCloudID()>0)
					resource=R.drawable.ic_recording_cloud;
				else resource=R.drawable.ic_recording_device;
			}
			else{
				if(recorder.getRecordingCloudID()>0)
					resource=R.drawable.ic_recording_cloud;
				else resource=R.drawable.ic_recording_private;
			}
		}
		((ImageView)header.findViewById(R.id.icon)).setImageResource(resource);
		// Row-only controls are hidden in the title.
		header.setPadding(px, px, px, 0);
		header.findViewById(R.id.note).setVisibility(View.GONE);
		header.findViewById(R.id.setting).setVisibility(View.GONE);
		header.findViewById(R.id.mini_equalizer).setVisibility(View.GONE);
		// The date part of selectedRecording's dateTimeStr is compared by suffix with today's and
		// yesterday's strings to label the date.
		String title,date=selectedRecording.getDateTimeStr().split(" ")[0];
		if(date.endsWith(MainActivity.toDay))
			title=getString(R.string.today);
		else if(date.endsWith(MainActivity.yesterday))
			title=getString(R.string.yesterday);
		else title=selectedRecording.getDate();
		((TextView)header.findViewById(R.id.date)).setText(title);
		
		final MyAlertDialog alertDialog=new MyAlertDialog(getActivity(),R.style.AlertDialogSettingTheme);
		alertDialog.setCustomTitle(header);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.setView(LayoutInflater.from(getActivity()).inflate(R.layout.details_recording, null));
		
		// Any touch in the dialog closes an open field menu, and back closes that menu before the
		// dialog.
		alertDialog.setOnTouchListener(new MyAlertDialog.OnTouchListener() {
			@Override
			public void onTouch() {
				if(popupWindow!=null && popupWindow.isShowing()){
					popupWindow.dismiss();
				}
			}
		});
		
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if ((keyCode ==  KeyEvent.KEYCODE_BACK)){
					if(popupWindow!=null && popupWindow.isShowing()){
						popupWindow.dismiss();
						return true;
					}
				}
				return false;
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			TextView tvPath,tvLink;
			@Override
			public void onShow(DialogInterface dialog) {
				// The contact section appears only for a known contact. Names and groups use
				// non-breaking spaces so they do not wrap at word gaps.
				if(recorder.contact_id>0){
					final int index=MainActivity.getIndexContact(recorder.contact_id);
					if(index!=-1){
						final TextView tvGroup=(TextView)alertDialog.findViewById(R.id.group);
						final TextView tvContact=(TextView)alertDialog.findViewById(R.id.contact);
						final Contact contact=MainActivity.contacts.get(index);
						alertDialog.findViewById(R.id.groupContact).setVisibility(View.VISIBLE);
						if(contact.getName().length()>0)
							tvContact.setText(contact.getName().replaceAll(" ", "\u00A0"));
						else tvContact.setText(contact.getPhoneNumberStr().replaceAll(" ", "\u00A0"));
						tvContact.setTag(index);
						tvContact.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ArrayList<String> menuTags=new ArrayList<String>();
								ArrayList<String> menuTexts=new ArrayList<String>();
								menuTags.add("view");
								menuTexts.add(getString(R.string.view));
								float minus=(alertDialog.getLastRawX()-alertDialog.getLastX());
								float result=alertDialog.getLastX()-minus-getResources().getDimension(R.dimen.activity_horizontal_margin);
								showMenuDetails(v,result,menuTags,menuTexts, new View.OnClickListener() {
									@SuppressWarnings({ "unchecked" })
									@Override
									public void onClick(View v) {
										// The previous name and group are kept so the labels are
										// refreshed only when the contact dialog changed them.
										final String prevName=contact.getName();
										final int prevGroupID=contact.getGroupID();
										ongetFragmentListener.getBlackList().contact_seleted_index=index;
										ongetFragmentListener.getBlackList().showDialog(MainActivity.contacts.get(index), true,new DialogInterface.OnDismissListener() {
											@SuppressWarnings("deprecation")
											@Override
											public void onDismiss(DialogInterface dialog) {
												if(!prevName.equals(recorder.getName())){
													if(recorder.getName().length()==0){
														tvContact.setText(contact.getPhoneNumberStr());
													}else{
														tvContact.setText(recorder.getName());
													}
												}
												if(contact.getGroupID()!=prevGroupID){
													if(contact.getGroupID()==0){
														alertDialog.findViewById(R.id.groupGroup).setVisibility(View.GONE);
													}else{
														if(prevGroupID==0){
															alertDialog.findViewById(R.id.groupGroup).setVisibility(View.VISIBLE);
														}
														alertDialog.findViewById(R.id.groupGroup).setVisibility(View.VISIBLE);
														tvGroup.setText(contact.getGroup().getGroupName().replaceAll(" ", "\u00A0"));
													}
												}
											}
										});
										popupWindow.dismiss();
									}
								});
							}
						});
						
						if(tvGroup!=null){
							tvGroup.setTag(index);
							tvGroup.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<String> menuTags=new ArrayList<String>();
									ArrayList<String> menuTexts=new ArrayList<String>();
									menuTags.add("view");
									menuTexts.add(getString(R.string.view));
									float minus=(alertDialog.getLastRawX()-alertDialog.getLastX());
									float result=alertDialog.getLastX()-minus-getResources().getDimension(R.dimen.activity_horizontal_margin);
									showMenuDetails(v,result,menuTags,menuTexts, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											final Contact contact=MainActivity.contacts.get(index);
											final Group group=contact.getGroup();
											int indexGroup=-1;
											if(group!=null){
												indexGroup=MainActivity.getIndexGroup(group.getId());
											}
											if(indexGroup!=-1){
												final String prevName=group.getGroupName();
												ongetFragmentListener.getGroup().group_seleted_index=indexGroup;
												ongetFragmentListener.getGroup().showDialog(group, new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														if(!prevName.equals(group.getGroupName())){
															tvGroup.setText(group.getGroupName());
														}
													}
												});
											}
											popupWindow.dismiss();
										}
									});
								}
							});
						}
						if(contact.getGroup()!=null){
							alertDialog.findViewById(R.id.groupGroup).setVisibility(View.VISIBLE);
							tvGroup.setText(contact.getGroup().getGroupName().replaceAll(" ", "\u00A0"));
						}
					}
					
				}
				if(recorder.getNote().length()>0){
					alertDialog.findViewById(R.id.groupNote).setVisibility(View.VISIBLE);
					((TextView)alertDialog.findViewById(R.id.noteD)).setText(recorder.getNote().replaceAll(" ", "\u00A0"));
				}
				((TextView)alertDialog.findViewById(R.id.extension)).setText(recorder.getExtension());
				
				// The local name and folder come from splitting the path at the last slash; a
				// private folder is shown as a label and offers no copy-to-clipboard entry.
				String name="",nameCloud="";
				if(recorder.getPath().length()>0){
					int index=recorder.getPath().lastIndexOf('/');
					name=recorder.getPath().substring(index+1);
					String path=recorder.getPath().substring(0, index);
					alertDialog.findViewById(R.id.groupPath).setVisibility(View.VISIBLE);
					tvPath=(TextView) alertDialog.findViewById(R.id.path);
					if(!privateFolder)
						tvPath.setText(path.replaceAll(" ", "\u00A0"));
					else
						tvPath.setText(getString(R.string.private_folder));
					tvPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArrayList<String> menuTags=new ArrayList<String>();
							ArrayList<String> menuTexts=new ArrayList<String>();
							if(!privateFolder){
								menuTags.add("copy");
								menuTexts.add(getString(R.string.copy));
							}
							menuTags.add("move");
							menuTexts.add(getString(R.string.move_file));
							float minus=(alertDialog.getLastRawX()-alertDialog.getLastX());
							float result=alertDialog.getLastX()-minus-getResources().getDimension(R.dimen.activity_horizontal_margin);
							showMenuDetails(v,result,menuTags,menuTexts, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupWindow.dismiss();
									if(((String)v.getTag()).equals("copy")){
										ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText(recorder.getPath(),recorder.getPath());
										clipboard.setPrimaryClip(clip);
										Toast.makeText(getActivity(),R.string.alert_copy_path,Toast.LENGTH_SHORT).show();
									}else{
										move(recorder, new OnActionListener() {
											@Override
											public void onComplete(boolean error) {
												// After a successful move, the path and name shown
												// are refreshed from the new path.
												if(!error){
													boolean isPrivate=recorder.getPath().startsWith(getActivity().getFilesDir().getPath());
													int index=recorder.getPath().lastIndexOf('/');
													String name=recorder.getPath().substring(index+1);
													String path=recorder.getPath().substring(0, index);
													if(!isPrivate)
														((TextView) alertDialog.findViewById(R.id.path)).setText(path.replaceAll(" ", "\u00A0"));
													else
														((TextView) alertDialog.findViewById(R.id.path)).setText(getString(R.string.private_folder));
													((TextView) alertDialog.findViewById(R.id.name)).setText(name.replaceAll(" ", "\u00A0"));
												}
											}
										});
									}
								}
							});
						}
					});
				}
				// The cloud link section offers copy, plus either share-link and stop-sharing or
				// share, depending on the sharing state.
				if(recorder.getRecordingCloudID()>0 && recorder.getLinkFile()!=null){
					nameCloud=recorder.getFileNameCloud();
					tvLink=(TextView) alertDialog.findViewById(R.id.link);
					alertDialog.findViewById(R.id.groupLink).setVisibility(View.VISIBLE);
					tvLink.setText(recorder.getLinkFile().replaceAll(" ", "\u00A0"));
					tvLink.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArrayList<String> menuTags=new ArrayList<String>();
							ArrayList<String> menuTexts=new ArrayList<String>();
							menuTags.add("copy");
							menuTexts.add(getString(R.string.copy));
							if(recorder.isShared()){
								menuTags.add("sendLink");
								menuTexts.add(getString(R.string.share_link));
								menuTags.add("stopShare");
								menuTexts.add(getString(R.string.stop_sharing));
							}else{
								menuTags.add("share");
								menuTexts.add(getString(R.string.share));
							}
							float minus=(alertDialog.getLastRawX()-alertDialog.getLastX());
							float result=alertDialog.getLastX()-minus-getResources().getDimension(R.dimen.activity_horizontal_margin);
							showMenuDetails(v,result,menuTags,menuTexts,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String action=(String)v.getTag();
									if(action.equals("copy")){
										ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText(recorder.getLinkFile(),recorder.getLinkFile());
										clipboard.setPrimaryClip(clip);
										Toast.makeText(getActivity(),R.string.alert_copy_link,Toast.LENGTH_SHORT).show();
									}else if(action.equals("sendLink")){
										sendLink(recorder.getLinkFile());
									}else if(action.equals("stopShare") || action.equals("share")){
										shareFile(recorder, new OnActionListener() {
											@Override
											public void onComplete(boolean error) {
												if(!error){
													if(recorder.isShared()){
														alertDialog.findViewById(R.id.title).setPadding(0, 0, Math.round(getResources().getDimension(R.dimen.title_recording_padding_right)), 0);
														alertDialog.findViewById(R.id.iconLink).setVisibility(View.VISIBLE);
													}
													else{
														alertDialog.findViewById(R.id.title).setPadding(0, 0, 0, 0);
														alertDialog.findViewById(R.id.iconLink).setVisibility(View.GONE);
													}
												}
											}
										});
									}
									popupWindow.dismiss();
								}
							});
						}
					});
				}
				// When only one of the local and cloud names is known, that one is shown; when
				// both are, the cloud name gets its own labelled row.
				if(name.length()==0 || nameCloud.length()==0)
					((TextView) alertDialog.findViewById(R.id.name)).setText(((name.length()>0)?name:nameCloud).replaceAll(" ", "\u00A0"));
				else{
					((TextView) alertDialog.findViewById(R.id.name)).setText(name.replaceAll(" ", "\u00A0"));
					alertDialog.findViewById(R.id.groupNameCloud).setVisibility(View.VISIBLE);
					String label="";
					if(storage==Recorder.STORAGE_CLOUD_GG)
						label=getString(R.string.name_cloud,getString(R.string.google_drive));
					((TextView) alertDialog.findViewById(R.id.labelCloudName)).setText(label);
					((TextView) alertDialog.findViewById(R.id.nameCloud)).setText(nameCloud.replaceAll(" ", "\u00A0"));
				}
				// Above 1048576 the size is shown in MB, otherwise in KB, with up to two decimals:
				// 2621440 gives "2.5 MB" and 512000 gives "500 KB".
				String size;
				double kb=recorder.getFileSize();
				DecimalFormat df=new DecimalFormat("#.## ");
				String unit;
				if(kb>1048576){
					size=df.format(kb/1048576);
					unit="MB";
				}else{
					size=df.format(kb/1024);
					unit="KB";
				}
				((TextView) alertDialog.findViewById(R.id.size)).setText(size+unit);
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Builds a vertical menu of TextViews tagged with menuTags, replaces popupWindow with a new
	 * window holding it, and shows it under v at offset x, capped at v's right edge. It opens
	 * above v when less than its height plus 40 px remains below.
	 */
	private void showMenuDetails(View v,float x,ArrayList<String> menuTags,ArrayList<String> menuText,View.OnClickListener onClickListener){
		final LinearLayout contentView = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(layoutParams);
		int i=0;
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		TextView textView;
		for(@SuppressWarnings("unused")String menuTag:menuTags){
			textView=(TextView) layoutInflater.inflate(R.layout.text_view_menu, contentView, false);
			textView.setTag(menuTags.get(i));
			textView.setText(menuText.get(i++));
			textView.setOnClickListener(onClickListener);
			contentView.addView(textView);
		}
		if(popupWindow!=null && popupWindow.isShowing())
			popupWindow.dismiss();
		popupWindow = new PopupWindow(
				contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.shadow_rectangle));
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		int offset=(int) (x-v.getX());
		int y=0;
		
		int totalHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();
		int[] location=new int[2];
		v.getLocationOnScreen(location);
		if(totalHeight -location[1] - v.getHeight() < contentView.getMeasuredHeight()+40){
			y=-contentView.getMeasuredHeight()-v.getHeight();
		}
		popupWindow.showAsDropDown(v,(offset>v.getRight())?v.getRight():offset, y);
	}

	/**
	 * Gives access to the blacklist and group fragments used by the details dialog.
	 */
	public interface OnGetFragmentListener{
		public FragmentBlackList getBlackList();
		public FragmentGroup getGroup();
	}
	
	/**
	 * Selection sort, newest first: each pass moves the latest remaining recording to position i,
	 * so [5, 9, 7] becomes [9, 5, 7] and then [9, 7, 5].
	 */
	private void sortRecording(ArrayList<Recorder> recordings){
		int length=recordings.size(),index=0;
		long dateTime=0;
		for(int i=0;i<length;i++){
			dateTime=0;
			index=0;
			for(int j=i;j<length;j++){
				if(dateTime<recordings.get(j).getDateTime()){
					dateTime=recordings.get(j).getDateTime();
					index=j;
				}
			}
			recordings.add(i, recordings.remove(index));
		}
	}
}
