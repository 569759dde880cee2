/*
 * Uploads call recordings listed in a local SQLite database to a Google Drive folder for the
 * configured account, running as a foreground service with a wake lock. onStartCommand dispatches
 * on the intent action: a start request queues recordings (one recording, a list of ids, or a
 * query for recordings not yet synced) into uploadObjectMap and starts an UploadThread that drains
 * that map one entry at a time, broadcasting progress. When the thread finishes it sends a "check"
 * start intent back, so onStartCommand can move failed entries back for retry, start another round
 * or stop. The maps, the error count and the uploaded list are shared between the main thread and
 * the upload thread under the progressUploadRecordings lock. Other actions stop one or all
 * uploads, postpone them with an AlarmManager alarm, or replay progress and queued ids for a
 * screen.
 */
package com.dorsabex.callmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A started, unbound service: onBind returns null, and a partial wake lock is held from onCreate
 * until onDestroy so the CPU stays awake while uploads run.
 */
public class ServiceUploadGD extends Service {
    private static final String TAG = "ServiceUploadGD";
    /**
     * True from a successful start setup until stopService; the STOP, STOP_ALL, UPLOAD_LATER and
     * progress actions only act while it is true, and it is static so other classes can read it
     * without a reference to the service.
     */
    public static boolean running = false;

    private Context context;
    /**
     * Both are loaded from the cloud settings by getInfoCloud; accountName is also put into the
     * SQL queries and compared with the "accountName" extra of incoming intents.
     */
    private String appFolderId = "", accountName = "";
    private GoogleAccountCredential credential;
    /**
     * Drive client, assigned by each UploadThread constructor and used only by that thread.
     */
    private Drive mService = null;
    private BroadcastReceiver networkBroadcast = null;
    private final String[] SCOPES = SettingsActivity.GGSCOPES;
    /**
     * Whether the shown notification belongs to an automatic session; such a notification also
     * carries the upload-later action, and the flag decides whether a manual session that gave up
     * retries after a minute.
     */
    private boolean auto = false;
    /**
     * Number of upload rounds in which every attempt failed with a general error; UploadThread
     * raises it, new queued work resets it to 0, and at 4 no further round is started.
     */
    private int error = 0; //nhung lan loi
    private static final int NOTIFICATION_ID = 101;
    private boolean notificationShowing = false;
    /**
     * Lock shared by onStartCommand, stopUploadALL and UploadThread for the maps, error, uploadeds
     * and the current entry's stream.
     */
    private final Object progressUploadRecordings = new Object();
    /**
     * Queued entries keyed by recording id, and entries whose last attempt failed with a general
     * error; failed entries are moved back into the queue before the next round.
     */
    private Map<Integer, UploadObject> uploadObjectMap = new HashMap<>(), uploadObjectErrorMap = new HashMap<>();
    /**
     * Recordings uploaded in this session, kept until a GET_PROGRESS_ACTION request reports and
     * clears them; also checked so a finished recording is not queued again.
     */
    private Map<Integer, Recorder> uploadeds = new HashMap<>();
    /**
     * Set after the unsynced-recordings query runs, so a later alarm intent with ids does not run
     * that query again; cleared by stopUploadALL.
     */
    private boolean getRecordingsNotSync = false;
    /**
     * Non-null while an upload round is in progress; cleared when the thread's "check" intent
     * arrives, which lets the next round start.
     */
    private UploadThread uploadThread = null;
    /**
     * Highest recording id returned by the last unsynced query; the next non-all query only looks
     * at larger ids, and stopUploadALL resets it to 0.
     */
    private int lastID = 0;
    /**
     * Set when stopSelf has been called, so start requests that still reach this instance are
     * forwarded as a fresh start.
     */
    private boolean stopService = false;
    private PowerManager.WakeLock wakeLock;
    private int loop = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A restart without an intent or action becomes a plain start with no extras: not
        // automatic, no check, no single recording and no ids, so it takes the unsynced-query path
        // below.
        if(intent == null || intent.getAction() == null){
            Intent in = new Intent();
            in.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
            return onStartCommand(in, 0, 0);
        }else if (intent.getAction().equals(ACTION.STOP_SERVICE)) {
            // Stops everything with getIDs true, so the recordings are not flagged as uploaded.
            stopUploadALL(true);
            return START_NOT_STICKY;
        } else if (stopService && intent.getAction().equals(ACTION.STARTFOREGROUND_UPLOAD_ACTION)) {
            // this instance is stopping, pass the request on to a fresh start
            Intent restartIntent = new Intent(this, ServiceUploadGD.class);
            // Only the extras the start path reads are copied; "check" and "errorAuth" are not, so
            // a forwarded request is always treated as a new upload request.
            restartIntent.putExtra("recording", intent.getStringExtra("recording"));
            restartIntent.putExtra("ids", intent.getIntArrayExtra("ids"));
            restartIntent.putExtra("all", intent.getBooleanExtra("all", false));
            restartIntent.putExtra("alarm", intent.getBooleanExtra("alarm", false));
            restartIntent.putExtra("auto", intent.getBooleanExtra("auto", false));
            restartIntent.putExtra("accountName", intent.getStringExtra("accountName"));
            restartIntent.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
            startService(restartIntent);
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(ACTION.STARTFOREGROUND_UPLOAD_ACTION) || running) {
            if (intent.getAction().equals(ACTION.STARTFOREGROUND_UPLOAD_ACTION)) {
                // Check intents come from UploadThread when a round ends or on an authentication
                // error; they skip the network and account setup and only decide whether another
                // round is needed.
                boolean check = intent.getBooleanExtra("check", false);
                if(!check) {
                    // An automatic start while a postponed upload is still pending is dropped if
                    // the service is idle; if it is already running the pending alarm is cancelled
                    // and the request proceeds.
                    if (intent.getBooleanExtra("auto", false) && inLaterTime(getApplicationContext())) {
                        if (!running) {
                            stopService();
                            return START_NOT_STICKY;
                        }
                        removeLater(getApplicationContext());
                    } else if (intent.getBooleanExtra("alarm", false)) {
                        removeLater(getApplicationContext());
                    }
                    // Manual starts pass true and so ignore the only-Wi-Fi setting; with no usable
                    // network an idle service stops, while a running one keeps going.
                    if (!checkNetwork(!intent.getBooleanExtra("auto", false))) {
                        if (!running) {
                            stopService();
                            return START_NOT_STICKY;
                        }
                        return START_STICKY;
                    }
                }
                if (!running && !check) {
                    context = this.getApplicationContext();
                    // Fails when the account or Drive folder is not configured or another cloud
                    // type is selected.
                    if (!getInfoCloud()) {
                        stopService();
                        return START_NOT_STICKY;
                    }
                    credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
                    credential.setSelectedAccountName(accountName);
                    // The credential is checked as well because it may not keep the account name;
                    // an authentication notice is shown only when some account name was
                    // configured.
                    if (appFolderId == null || accountName == null || credential.getSelectedAccountName() == null) {
                        if (accountName != null && accountName.length() > 0) {
                            SettingsActivity.notifyAuthentication(context, false, accountName, Recorder.STORAGE_CLOUD_GG);
                        }
                        stopService();
                        return START_NOT_STICKY;
                    } else if (intent.getStringExtra("accountName") != null && !accountName.equals(intent.getStringExtra("accountName"))) {
                        //khong cho  phep upload khi co khac tai khoan
                        stopService();
                        return START_NOT_STICKY;
                    }

                    // The receiver is registered once per running session; stopService and
                    // onDestroy unregister it.
                    if (networkBroadcast == null) {
                        final Handler handler = new Handler(getMainLooper());
                        networkBroadcast = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Debounce: each connectivity broadcast cancels the pending check
                                // and re-checks 3000 ms later. Queued uploads are dropped without
                                // being marked uploaded only if the network is still unusable
                                // then. The state replayed at registration is no change.
                                if (isInitialStickyBroadcast()) return;
                                handler.removeCallbacksAndMessages(null);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!checkNetwork(false)) {
                                            stopUploadALL(true);
                                        }
                                    }
                                }, 3000);
                            }
                        };
                        registerReceiver(networkBroadcast, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                    // Set only after the account, credential and receiver are ready, so a failed
                    // setup leaves the service not running.
                    running = true;
                } else if(running && !check && intent.getStringExtra("accountName") != null && !accountName.equals(intent.getStringExtra("accountName"))) {
                    return START_STICKY;
                }
                ArrayList<Recorder> recorders = new ArrayList<>();
                if (check) {
                    // The previous round has ended, so clearing the thread reference lets the
                    // block further down either start a new round or stop.
                    uploadThread = null;
                    // An authentication failure for the current account shows the notice and stops
                    // the service instead of retrying.
                    if (intent.getBooleanExtra("errorAuth", false) && intent.getStringExtra("accountName").equals(accountName)) {
                        SettingsActivity.notifyAuthentication(context, false, accountName, Recorder.STORAGE_CLOUD_GG);
                        stopService();
                        return START_NOT_STICKY;
                    }
                } else if (intent.getStringExtra("recording") != null) {
                    //upload 1
                    Recorder recorder = new Recorder(intent.getStringExtra("recording"));
                    // Numbers without a leading "+" are reformatted with Contact.getPhone using
                    // the recording's region code and saved only when the result starts with "+";
                    // this number is what the Drive query and metadata later use.
                    if (!recorder.getPhoneNumber().startsWith("+")) {
                        recorder.setPhoneNumber(Contact.getPhone(recorder.getPhoneNumber(), false, recorder.getRegionCode()));
                        if (recorder.getPhoneNumber().startsWith("+")) {
                            recorder.savePhoneNumber();
                        }
                    }


                    synchronized (progressUploadRecordings) {
                        // The recording is queued only if it is not uploaded, queued or failed
                        // already in this session.
                        if (!(uploadeds.containsKey(recorder.getId()) || uploadObjectMap.containsKey(recorder.getId())
                                || uploadObjectErrorMap.containsKey(recorder.getId()))) {
                            recorder.setAccountName(accountName);
                            recorders.add(recorder);
                        }
                    }
                } else {
                    if (intent.getIntArrayExtra("ids") != null) {
                        //upload nhieu 1
                        Log.v(TAG, "upload multi id");
                        int[] ids = intent.getIntArrayExtra("ids");
                        // Collects the ids not yet handled as "id,id,"; for ids {5, 7} with 7
                        // already queued this gives "5," and then " (5) " for the IN clause below.
                        String where = "";
                        synchronized (progressUploadRecordings) {
                            for (int id : ids) {
                                if ((!uploadeds.containsKey(id) && !uploadObjectMap.containsKey(id))
                                        && !uploadObjectErrorMap.containsKey(id)) {
                                    where += id + ",";
                                }
                            }
                        }
                        if (where.length() > 0) {
                            where = " (" + where.substring(0, where.length() - 1) + ") ";
                            recorders = getRecordingsByID(where);
                        }
                    }

                    // Evaluates as (alarm and not yet queried) or no ids, so every request without
                    // ids runs the unsynced query, and a first alarm request with ids replaces the
                    // id list with that query's result; "all" picks the full query.
                    if (intent.getBooleanExtra("alarm", false) && !getRecordingsNotSync || (intent.getIntArrayExtra("ids") == null)) {
                        //upload tu dong
                        recorders = getRecordingsNotSync(intent.getBooleanExtra("all", false));
                        getRecordingsNotSync = true;
                        synchronized (progressUploadRecordings) {
                            //loai bo nhung file da hoac dang upload
                            for (int i = recorders.size() - 1; i > -1; i--) {
                                if (uploadeds.containsKey(recorders.get(i).getId()) || uploadObjectMap.containsKey(recorders.get(i).getId())
                                        || uploadObjectErrorMap.containsKey(recorders.get(i).getId())) {
                                    recorders.remove(i);
                                }
                            }
                        }
                    }
                }

                if (recorders.size() > 0) {
                    synchronized (progressUploadRecordings) {
                        // New work resets the failed-round count, so a round can start again even
                        // after four failed rounds.
                        error = 0;
                    }
                    // Shows the notification on the first request, or rebuilds it when an
                    // automatic request arrives during a manual session so the upload-later action
                    // is added.
                    if (!notificationShowing || (!auto && intent.getBooleanExtra("auto", false))) {
                        showNotification(intent.getBooleanExtra("auto", false));
                    }
                    Log.v(TAG, "upload " + recorders.size() + " file");
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntent.putExtra("type", "upload");
                    progressIntent.putExtra("start", true);
                    for (Recorder recorder : recorders) {
                        // Announces each newly queued recording with progress 0 and start true
                        // before it is put into the queue.
                        sendProgress(progressIntent, recorder.getId(), 0, null, null, accountName, 0, null);
                        synchronized (progressUploadRecordings) {
                            UploadObject uploadObject = new UploadObject();
                            uploadObject.recorder = recorder;
                            uploadObjectMap.put(recorder.getId(), uploadObject);
                        }
                    }

                }

                // While a round is running, new entries only go into uploadObjectMap, which the
                // running thread shares and reads at the top of each loop.
                if (uploadThread == null) {
                    // Entries that failed in the last round are put back so the new round retries
                    // them.
                    for (int id : uploadObjectErrorMap.keySet()) {
                        uploadObjectMap.put(id, uploadObjectErrorMap.get(id));
                    }
                    uploadObjectErrorMap.clear();

                    // A new round starts only while fewer than four rounds in a row failed
                    // completely; otherwise every remaining id is reported with progress -1 and
                    // the service stops.
                    if (uploadObjectMap.size() > 0 && error < 4) {
                        uploadThread = new UploadThread(credential, uploadObjectMap, uploadObjectErrorMap);
                        uploadThread.start();
                    } else {
                        Intent progressIntent = new Intent();
                        progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                        progressIntent.putExtra("type", "upload");
                        progressIntent.putExtra("start", false);
                        int[] ids = new int[uploadObjectMap.size()];
                        int n = 0;
                        for (int id : uploadObjectMap.keySet()) {
                            ids[n++] = id;
                            sendProgress(progressIntent, id, -1, null, null, credential.getSelectedAccountName(), 0, null);
                        }
                        // An automatic session that gave up while the network is still usable
                        // retries in NEXT_TIME_REUPLOAD ms (one minute).
                        if (error >= 4 && checkNetwork(false) && auto) {
                            setLater(NEXT_TIME_REUPLOAD, ids);
                        }
                        stopService();
                        return START_NOT_STICKY;
                    }
                }
            } else if (intent.getAction().equals(ACTION.STOP) && running) {
                // STOP cancels one recording; "task" asks for a -1 progress broadcast for it.
                int id = intent.getIntExtra("id", 0);
                boolean task = intent.getBooleanExtra("task", false);
                Recorder recorder = null;
                synchronized (progressUploadRecordings) {
                    if (uploadObjectMap.containsKey(id)) {
                        // The upload thread reads this flag in its progress listener and before
                        // starting the upload; closing the stream makes a read in progress fail so
                        // the upload ends.
                        uploadObjectMap.get(id).stop = true;
                        if (uploadObjectMap.get(id).fileInputStream != null) {
                            try {
                                uploadObjectMap.get(id).fileInputStream.close();
                                uploadObjectMap.get(id).fileInputStream = null;
                            } catch (Exception e) {
                            }
                        }
                        recorder = uploadObjectMap.get(id).recorder;
                        uploadObjectMap.remove(id);
                    } else if (uploadObjectErrorMap.containsKey(id)) {
                        recorder = uploadObjectErrorMap.get(id).recorder;
                        uploadObjectErrorMap.remove(id);
                    }
                    if (recorder != null) {
                        Log.v(TAG, "dung upload recording: " + recorder.getId());
                        if (task) {
                            Intent progressIntent = new Intent();
                            progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                            progressIntent.putExtra("type", "upload");
                            sendProgress(progressIntent, recorder.getId(), -1, null, null, recorder.getAccountName(), 0, null);
                        }
                    }
                    // Removing the last queued or failed entry ends the session.
                    if (uploadObjectErrorMap.size() == 0 && uploadObjectMap.size() == 0) {
                        stopService();
                    }
                }
            } else if (intent.getAction().equals(ACTION.STOP_ALL) && running) {
                // The notification's stop button: stops everything with getIDs false, so each
                // recording is flagged as uploaded and saved with saveUploaded.
                stopUploadALL(false);
            } else if (intent.getAction().equals(ACTION.UPLOAD_LATER) && running) {
                Log.v(TAG, "upload later");
                // Stops without flagging the recordings and schedules them again after
                // NEXT_TIME_UPLOAD (12 minutes).
                int ids[] = stopUploadALL(true);
                if (ids.length > 0) {
                    setLater(ids);
                }

            } else if (intent.getAction().equals(ACTION.GET_PROGRESS_ACTION) && running) {
                // Replays the state for a screen that opens mid-session: finished recordings are
                // sent once with their Drive data and then cleared, queued and failed ones with 0,
                // and the current one with its live percentage.
                synchronized (progressUploadRecordings) {
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntent.putExtra("type", "upload");
                    progressIntent.putExtra("start", true);
                    for (int id : uploadeds.keySet()) {
                        Recorder recorder = uploadeds.get(id);
                        sendProgress(progressIntent, recorder.getId(), -1, recorder.getIdFile(), null, recorder.getAccountName(), recorder.getRecordingCloudID(), recorder.getFileNameCloud());
                    }
                    uploadeds.clear();

                    progressIntent = new Intent();
                    progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntent.putExtra("type", "upload");
                    progressIntent.putExtra("start", true);
                    for (int id : uploadObjectErrorMap.keySet()) {
                        Recorder recorder = uploadObjectErrorMap.get(id).recorder;
                        sendProgress(progressIntent, recorder.getId(), 0, null, null, recorder.getAccountName(), 0, null);
                    }
                    for (int id : uploadObjectMap.keySet()) {
                        Recorder recorder = uploadObjectMap.get(id).recorder;
                        sendProgress(progressIntent, recorder.getId(), 0, null, null, recorder.getAccountName(), 0, null);
                    }
                    if (uploadThread != null && uploadThread.uploadObject != null) {
                        Recorder recorder = uploadThread.uploadObject.recorder;
                        sendProgress(progressIntent, recorder.getId(), uploadThread.progress,
                                recorder.getIdFile(), null, recorder.getAccountName(), recorder.getRecordingCloudID(), recorder.getFileNameCloud());
                    }
                }
            } else if (intent.getAction().equals("com.dorsabex.callmanager.GETALLID") && running) {
                //lay tat ca id
                int ids[];
                // Collects the ids of both failed and queued entries under the lock and broadcasts
                // them.
                synchronized (progressUploadRecordings) {
                    ids = new int[uploadObjectErrorMap.size() + uploadObjectMap.size()];
                    int n = 0;
                    for (int id : uploadObjectErrorMap.keySet()) {
                        ids[n++] = id;
                    }
                    for (int id : uploadObjectMap.keySet()) {
                        ids[n++] = id;
                    }
                }
                Intent intentIDs = new Intent();
                intentIDs.setAction("com.dorsabex.callmanager.GETALLID");
                intentIDs.putExtra("ids", ids);
                sendBroadcast(intentIDs);
            }
            return START_STICKY;
        }
        // Reached when a non-start action arrives while the service is not running.
        stopService();
        return START_NOT_STICKY;
    }

    /**
     * Puts the service in the foreground with an ongoing notification that opens TaskActivity and
     * offers stop and, for automatic sessions, upload-later actions.
     */
    private void showNotification(boolean auto) {
        this.auto = auto;
        notificationShowing = true;
        Intent notificationIntent = new Intent(this, TaskActivity.class);
        notificationIntent.putExtra("auto", auto);
        notificationIntent.putExtra("type", "upload");
        notificationIntent.putExtra("accountName", accountName);
        notificationIntent.putExtra("cloudType", Recorder.STORAGE_CLOUD_GG);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent, so the activity
        // gets the current auto flag and account.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, ServiceUploadGD.class);
        stopIntent.setAction(ACTION.STOP_ALL);
        // The stop and later pending intents share request code 0 but differ by action, so they
        // stay separate pending intents.
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        PendingIntent platerIntent = null;
        if (auto) {
            Intent laterIntent = new Intent(this, ServiceUploadGD.class);
            laterIntent.setAction(ACTION.UPLOAD_LATER);
            platerIntent = PendingIntent.getService(this, 0, laterIntent, 0);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_upload);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.uploading))
                .setContentText(getString(R.string.uploading))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(R.drawable.ic_av_stop_notification, getString(R.string.stop), pStopIntent);
        if (platerIntent != null)
            builder.addAction(R.drawable.ic_action_alarm_notification, getString(R.string.upload_later), platerIntent).build();

        // Foreground state lasts until stopForeground is called from stopService.
        startForeground(NOTIFICATION_ID,
                builder.build());
    }

    /**
     * ids is a parenthesised SQL list such as " (5,7) "; the LEFT JOIN with idFile IS NULL keeps
     * only recordings without a Drive file for this account, newest id first.
     */
    private ArrayList<Recorder> getRecordingsByID(String ids) {
        ArrayList<Recorder> recorders = new ArrayList<>();
        // readable recordings of the given ids that are not yet on Drive
        String sql = "SELECT id, path, note, phone_number, dateTime, type, duration, createdTime, regionCode FROM `recorder` r " +
                " LEFT JOIN recordingCloud c ON (r.id = c.recordingID AND c.storage=" + Recorder.STORAGE_CLOUD_GG +
                " AND c.accountName = '" + accountName + "' )" +
                "   WHERE idFile IS NULL " +
                " AND path<>'' AND r.id IN " + ids +
                "  ORDER BY r.id DESC";
        SQLite sqLite = new SQLite(context);
        Cursor c = sqLite.link.rawQuery(sql, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                Recorder recorder = new Recorder();
                int id = c.getInt(0);
                String path = c.getString(1);
                File file = new File(path);
                // Rows whose file is missing or unreadable are skipped without any report.
                if (file.exists() && file.canRead()) {
                    String note = c.getString(2);
                    String phone_number = c.getString(3);
                    long dateTime = c.getLong(4);
                    int type = c.getInt(5);
                    int duration = c.getInt(6);
                    long createdTime = c.getLong(7);
                    String regionCode = c.getString(8);
                    recorder.setId(id);
                    recorder.setPath(path);
                    recorder.setDateTime(dateTime);
                    recorder.setDuration(duration);
                    recorder.setType(type);
                    recorder.setNote(note);
                    recorder.setPhoneNumber(phone_number);
                    recorder.setRegionCode(regionCode);
                    // Same phone normalisation as for a single recording, so queued recordings
                    // always use the stored international form when one can be derived.
                    if (!recorder.getPhoneNumber().startsWith("+")) {
                        recorder.setPhoneNumber(Contact.getPhone(recorder.getPhoneNumber(), false, recorder.getRegionCode()));
                        if (recorder.getPhoneNumber().startsWith("+")) {
                            recorder.savePhoneNumber();
                        }
                    }
                    recorder.setAccountName(accountName);
                    recorder.setCreatedTime(createdTime);
                    recorders.add(recorder);
                }
            }
        }
        c.close();
        sqLite.close();
        return recorders;
    }

    /**
     * With all false, needs a last auto-upload time (otherwise returns an empty list) and returns
     * readable recordings newer than it, above lastID and not marked uploaded in `synced`; with
     * all true, every readable recording without a Drive file for this account.
     */
    private ArrayList<Recorder> getRecordingsNotSync(boolean all) {
        ArrayList<Recorder> recorders = new ArrayList<>();
        String whereTime = "";
        long lastTimeAutoUpload = SettingsActivity.getLastTimeAutoUpload(context);
        // A stored time of 0 or less means automatic upload has no starting point, so only the
        // full query can return anything.
        if (lastTimeAutoUpload > 0) {
            whereTime = " AND dateTime > " + lastTimeAutoUpload + " ";
        } else if (!all) {
            return recorders;
        }
        String sql;
        if (!all) {
            String whereID = "";
            if (lastID > 0) {
                whereID = " AND r.id > " + lastID + " ";
            }
            sql = "SELECT id,path,note,phone_number,dateTime,type,duration,createdTime, regionCode FROM `recorder` r" +
                    " LEFT JOIN recordingCloud c ON (r.id = c.recordingID AND c.storage=" + Recorder.STORAGE_CLOUD_GG +
                    " AND c.accountName = '" + accountName + "' )" +
                    "   WHERE idFile IS NULL " +
                    whereID +
                    " AND path<>'' " +
                    whereTime +
                    "  AND r.id NOT IN (SELECT recordingID as id FROM `synced` WHERE storage=" + Recorder.STORAGE_CLOUD_GG +
                    " AND accountName = '" + accountName + "' AND uploaded = 1 ) ORDER BY r.id DESC";
        } else {
            // The full query applies neither the time filter nor the lastID filter.
            sql = "SELECT id,path,note,phone_number,dateTime,type,duration,createdTime, regionCode FROM `recorder`" +
                    " r LEFT JOIN recordingCloud c ON (r.id = c.recordingID AND storage=" + Recorder.STORAGE_CLOUD_GG +
                    " AND accountName = '" + accountName + "' )" +
                    " WHERE idFile IS NULL " +
                    "   AND  path<>'' " +
                    " ORDER BY r.id DESC";
        }

        SQLite sqLite = new SQLite(context);
        Log.v(TAG, "getRecordingsNotSync sql: " + sql);
        Cursor c = sqLite.link.rawQuery(sql, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                Recorder recorder = new Recorder();
                int id = c.getInt(0);
                String path = c.getString(1);
                File file = new File(path);
                if (file.exists() && file.canRead()) {
                    String note = c.getString(2);
                    String phone_number = c.getString(3);
                    long dateTime = c.getLong(4);
                    int type = c.getInt(5);
                    int duration = c.getInt(6);
                    long createdTime = c.getLong(7);
                    String regionCode = c.getString(8);
                    recorder.setId(id);
                    recorder.setPath(path);
                    recorder.setDateTime(dateTime);
                    recorder.setDuration(duration);
                    recorder.setType(type);
                    recorder.setNote(note);
                    recorder.setPhoneNumber(phone_number);
                    recorder.setRegionCode(regionCode);
                    if (!recorder.getPhoneNumber().startsWith("+")) {
                        recorder.setPhoneNumber(Contact.getPhone(recorder.getPhoneNumber(), false, recorder.getRegionCode()));
                        if (recorder.getPhoneNumber().startsWith("+")) {
                            recorder.savePhoneNumber();
                        }
                    }
                    recorder.setAccountName(accountName);
                    recorder.setCreatedTime(createdTime);
                    recorders.add(recorder);
                }
            }
            if (recorders.size() > 0) {
                // Rows come newest id first, so the first element holds the largest id; results
                // 42, 40, 37 set lastID to 42 and the next non-all query only sees ids above 42.
                lastID = recorders.get(0).getId();
            }
        }
        c.close();
        sqLite.close();
        return recorders;
    }

    /**
     * Manual checks ignore the only-Wi-Fi setting, which otherwise defaults to true.
     */
    private boolean checkNetwork(boolean manual) {
        boolean onlyWifi = false;
        boolean connect = false;
        NetworkInfo networkInfo;
        if (!manual) {
            onlyWifi = SettingsActivity.getConfigCloud(getApplicationContext(), "only_wifi", true);
        }
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 23 the Wi-Fi and mobile networks are queried by type: Wi-Fi connected is
        // enough, and mobile data counts only when only-Wi-Fi is off.
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo networkInfoWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfoWifi != null && networkInfoWifi.isConnected()) {
                connect = networkInfoWifi.isConnected();
            } else {
                connect = false;
            }
            if (!onlyWifi && !connect) {
                networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                Log.v(TAG, "check connect: ket noi mobile data " + (networkInfo != null && networkInfo.isConnected()));
                connect = !(networkInfo == null || !networkInfo.isConnected());
            } else {
                Log.v(TAG, "check connect: ket noi wifi " + connect);
            }
        } else {
            // From API 23 the active network decides; a mobile network is rejected under
            // only-Wi-Fi, while any other connected type is accepted.
            networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE || !onlyWifi) {
                    connect = true;
                }
            }
        }
        return connect;
    }

    /**
     * Shared by setLater and removeLater so the cancelling pending intent matches the one the
     * alarm was set with.
     */
    public static final int ALARM_REQUEST_CODE = 1000;
    /**
     * Retry delay for an automatic session that gave up after four failed rounds: 60,000 ms.
     */
    private static final int NEXT_TIME_REUPLOAD = 1000 * 60;
    /**
     * Delay for the upload-later action: 1000 × 60 × 12 = 720,000 ms, that is 12 minutes.
     */
    private static final int NEXT_TIME_UPLOAD = 1000 * 60 * 12;
    /**
     * Settings key holding the scheduled alarm time in milliseconds, stored as a string and read
     * by inLaterTime and removeLater.
     */
    public static final String PREF_KEY_NEXT_TIME_UPLOAD = "nextTimeUploadGG";
    public static final String PREF_KEY_HAVE_UPLOAD = "haveUploadGg";

    /**
     * Runs one upload round: repeatedly takes an entry from the queue, checks Drive for an
     * existing copy, uploads or reuses it, and finally hands control back to the service with a
     * check intent.
     */
    private class UploadThread extends Thread {
        /**
         * File length in bytes, the divisor for the percentage in the progress listener.
         */
        private int size = 0;
        /**
         * General failures in this round; with errorOnly it decides whether the round counts as
         * completely failed.
         */
        private int countError = 0;
        /**
         * Percentage of the current upload, or -1 between entries; read by GET_PROGRESS_ACTION.
         */
        private int progress = 0;
        UploadObject uploadObject = null;
        /**
         * Stays true until any recording in the round succeeds.
         */
        private boolean errorOnly = true;
        public Intent intent;
        private Context context = getApplicationContext();
        private HttpTransport transport = AndroidHttp.newCompatibleTransport();
        private JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        private String accountName;
        Map<Integer, UploadObject> uploadObjectMap, uploadObjectErrorMap;

        public UploadThread(final GoogleAccountCredential credential, Map<Integer, UploadObject> uploadObjectMap,
                            Map<Integer, UploadObject> uploadObjectErrorMap) {
            // Runs on the caller's thread before start and builds the Drive client with 12-second
            // connect and read timeouts on every request.
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setHttpRequestInitializer(new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) throws IOException {
                            credential.initialize(httpRequest);
                            httpRequest.setConnectTimeout(12 * 1000);
                            httpRequest.setReadTimeout(12 * 1000);
                        }
                    })
                    .setRootUrl(GoogleDrive.getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();
            accountName = credential.getSelectedAccountName();
            this.uploadObjectMap = uploadObjectMap;
            this.uploadObjectErrorMap = uploadObjectErrorMap;
        }

        public void run() {
            // The loop ends only when the queue map is empty; an entry stays in the map until
            // success, a stop or a failure removes it.
            while (true) {
                synchronized (progressUploadRecordings) {
                    if (uploadObjectMap.size() == 0) {
                        break;
                    } else {
                        // Takes the first key in the map's iteration order, so the upload order is
                        // not the order of queuing.
                        for (int key : uploadObjectMap.keySet()) {
                            progress = 0;
                            uploadObject = uploadObjectMap.get(key);
                            break;
                        }
                    }
                }
                Recorder recorder = uploadObject.recorder;
                try {
                    intent = new Intent();
                    intent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    intent.putExtra("type", "upload");
                    // Looks for a file in the app folder with the same type, phone and createdTime
                    // properties, the same values written into appProperties on upload, so a
                    // recording already on Drive is linked rather than uploaded again.
                    String q = "trashed = false and '" + appFolderId + "' in parents and appProperties has { key='type' and value='" + recorder.getType() + "' } and appProperties has { key='phone' and value='" + recorder.getPhoneNumber() + "' }"
                            + " and appProperties has { key='createdTime' and value='" + recorder.getCreatedTime() + "' } ";
                    FileList result = mService.files().list()
                            .setQ(q)
                            .setPageSize(1)
                            .setFields("files(id,name)")
                            .execute();
                    Log.v(TAG, "query: " + q);
                    // If the recording was stopped during the query nothing more is done; the STOP
                    // handler has already removed it.
                    if (!uploadObject.stop) {
                        boolean upload = result.getFiles() == null || result.getFiles().size() == 0;
                        String oldIDFile = null;
                        if (!upload) {
                            SQLite sqLite = new SQLite(context.getApplicationContext());
                            // When a match exists, fetches the Drive file id
                            // Sync.getSyncCloudIDFile returns for this recording under "delete";
                            // if that is the matching file, a fresh copy is uploaded instead of
                            // reusing it.
                            oldIDFile = Sync.getSyncCloudIDFile(recorder.getId(), Recorder.STORAGE_CLOUD_GG, accountName, "delete");
                            sqLite.close();
                        }
                        com.google.api.services.drive.model.File metadata;
                        if (upload || (oldIDFile != null && oldIDFile.equals(result.getFiles().get(0).getId()))) {
                            Log.v(TAG, "recording id " + recorder.getId() + " chua co tren cloud");
                            File localFile = new File(recorder.getPath());
                            uploadObject.fileInputStream = new FileInputStream(new File(recorder.getPath()));
                            size = (int) localFile.length();
//          use app folder
                            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                            ArrayList<String> folders = new ArrayList<>();
                            folders.add(appFolderId);
                            body.setParents(folders);
                            body.setDescription(recorder.getNote());
                            body.setName(localFile.getName());
                            Map<String, String> appProperties = new HashMap<>();
                            appProperties.put("app", context.getString(R.string.app_name));
                            appProperties.put("type", recorder.getType() + "");
                            appProperties.put("duration", recorder.duration + "");
                            appProperties.put("phone", recorder.getPhoneNumber());
                            appProperties.put("rc", recorder.getRegionCode());
                            appProperties.put("modifiedTimeNote", "");
                            appProperties.put("dateTime", recorder.getDateTime() + "");
                            appProperties.put("createdTime", recorder.getCreatedTime() + "");
                            body.setAppProperties(appProperties);

                            InputStreamContent mediaContent =
                                    new InputStreamContent(recorder.getMIMEType(),
                                            new BufferedInputStream(uploadObject.fileInputStream));

                            Drive.Files.Create request = mService.files().create(body, mediaContent).setFields("name,id");

                            MediaHttpUploader mediaHttpUploader = request.getMediaHttpUploader();
                            // Chunks of 1 MB; the listener runs after each chunk, so a
                            // 3,500,000-byte file reports 29% after the first 1,048,576 bytes.
                            mediaHttpUploader.setChunkSize(1024 * 1024);
                            intent.putExtra("start", false);

                            mediaHttpUploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                                @Override
                                public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                                    int current = (int) mediaHttpUploader.getNumBytesUploaded();
                                    int p = (int) ((((float) current) / ((float) size)) * 100);
                                    // On stop, closing the stream makes the next read fail, so
                                    // execute throws and the catch block sees the stop flag and
                                    // drops the entry quietly.
                                    if (uploadObject.stop) {
                                        mediaHttpUploader.setChunkSize(0);
                                        if (uploadObject != null) {
                                            uploadObject.fileInputStream.close();
                                        }
                                    } else {
                                        progress = p;
                                        sendProgress(intent, recorder.getId(), p, null, null, accountName, 0, null);
                                    }
                                }
                            });
                            if (!uploadObject.stop) {
                                metadata = request.execute();
                            } else {
                                // Returns to the top of the loop; the stopped entry was already
                                // removed by the STOP handler.
                                continue;
                            }
                        } else {
                            Log.v(TAG, "recording id " + recorder.getId() + " da co tren cloud");
                            // Reuses the existing Drive file and reads the local recordingCloud
                            // row id, so saveCloud below is skipped when the link already exists.
                            metadata = result.getFiles().get(0);
                            SQLite sqLite = new SQLite(context);
                            Cursor c = sqLite.link.rawQuery("SELECT recordingCloudID FROM recordingCloud WHERE recordingID = " + recorder.getId() + " AND storage=" + Recorder.STORAGE_CLOUD_GG + " AND accountName='" + accountName + "'", null);
                            if (c != null) {
                                if (c.getCount() > 0 && c.moveToFirst()) {
                                    recorder.setRecordingCloudID(c.getInt(0));
                                }
                                c.close();
                            }
                            sqLite.close();
                        }
                        // Success: closes the stream, removes the entry, fills in the Drive file
                        // id and name, saves a cloud row when none exists, records the recording
                        // in uploadeds and broadcasts -1 with the file id.
                        synchronized (progressUploadRecordings) {
                            errorOnly = false;
                            if (uploadObject.fileInputStream != null) {
                                uploadObject.fileInputStream.close();
                                uploadObject.fileInputStream = null;
                            }
                            progress = -1;
                            uploadObjectMap.remove(recorder.getId());
                            recorder.setIdFile(metadata.getId());
                            recorder.setUploadProgress(0);
                            recorder.setStorage(Recorder.STORAGE_CLOUD_GG);
                            recorder.setAccountName(accountName);
                            recorder.setFileNameCloud(metadata.getName());
                            SQLite sqLite = new SQLite(context);
                            if (recorder.getRecordingCloudID() == 0) {
                                Log.v(TAG, "onComplete save(" + recorder.saveCloud() + ")");
                            }
                            sqLite.close();
                            uploadeds.put(recorder.getId(), recorder);
                            sendProgress(intent, recorder.getId(), -1, metadata.getId(), null, accountName, recorder.getRecordingCloudID(),
                                    recorder.getFileNameCloud());
                        }
                    }

                } catch (Exception e) {
                    synchronized (progressUploadRecordings) {
                        progress = -1;
                        // The stream opened for this attempt is closed; a retry opens its own.
                        if (uploadObject.fileInputStream != null) {
                            try {
                                uploadObject.fileInputStream.close();
                            } catch (IOException e1) {
                            }
                            uploadObject.fileInputStream = null;
                        }
                        // A stopped entry is not an error and is just removed.
                        if (uploadObject.stop) {
                            Log.v(TAG, "UploadThread dung upload k phai loi");
                            uploadObjectMap.remove(recorder.getId());
                        } else {
                            // A missing local file is reported with its message and dropped
                            // without retry.
                            if (e instanceof FileNotFoundException) {
                                sendProgress(intent, recorder.getId(), -1, null, e.getMessage() + "", accountName, 0, null);
                                uploadObjectMap.remove(recorder.getId());
                            } else if (e instanceof GooglePlayServicesAvailabilityIOException ||
                                    e instanceof UserRecoverableAuthIOException) {
                                // Authentication problems are reported, then the thread ends at
                                // once without the final check intent; the service receives
                                // errorAuth instead.
                                sendProgress(intent, recorder.getId(), -1, null, e.getMessage() + "", accountName, 0, null);
                                // report the authentication error back to the service
                                Intent intent = new Intent(context, ServiceUploadGD.class);
                                intent.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
                                intent.putExtra("accountName", accountName);
                                intent.putExtra("errorAuth", true);
                                intent.putExtra("check", true);
                                startService(intent);
                                return;
                            } else {
                                // Any other failure moves the entry to the failed map and reports
                                // progress 0, so it is retried in the next round.
                                countError++;
                                uploadObjectErrorMap.put(recorder.getId(), uploadObjectMap.remove(recorder.getId()));
                                Log.v(TAG, "UploadThread error: " + e.getMessage());
                                sendProgress(intent, recorder.getId(), 0, null, null, accountName, 0, null);
                            }
                        }
                        // Clearing the current entry keeps GET_PROGRESS_ACTION from reporting it
                        // as in progress.
                        uploadObject = null;
                    }
                }
            }
            // The round counts as failed only if nothing succeeded and at least one general error
            // occurred; three recordings that all time out raise error by 1, followed by a
            // one-second pause.
            if (errorOnly && countError > 0) {
                synchronized (progressUploadRecordings) {
                    error = error + 1;
                }
                Log.v(TAG, "all error");
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // Hands control back to onStartCommand, which clears uploadThread and decides on the
            // next round or stopping.
            Intent intent = new Intent(context, ServiceUploadGD.class);
            intent.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
            intent.putExtra("check", true);
            startService(intent);
        }
    }

    /**
     * Flags every queued entry as stopped, collects queued and failed ids, empties the shared maps
     * and returns the ids; with getIDs false each recording is also flagged as uploaded.
     */
    private int[] stopUploadALL(boolean getIDs) {
        getRecordingsNotSync = false;
        lastID = 0;
        Map<Integer, UploadObject> temps = new HashMap<>();
        String accountName = null;
        synchronized (progressUploadRecordings) {
            for (int key : uploadObjectMap.keySet()) {
                uploadObjectMap.get(key).stop = true;
                temps.put(key, uploadObjectMap.get(key));
                if (accountName == null) {
                    accountName = uploadObjectMap.get(key).recorder.getAccountName();
                }
            }
            for (int key : uploadObjectErrorMap.keySet()) {
                temps.put(key, uploadObjectErrorMap.get(key));
            }
            lastID = 0;
            // The old maps are cleared before being replaced because the running thread still
            // holds references to them and exits its loop once the map it reads is empty.
            uploadObjectMap.clear();
            uploadObjectErrorMap.clear();

            uploadObjectMap = new HashMap<>();
            uploadObjectErrorMap = new HashMap<>();
            uploadeds = new HashMap<>();
        }
        int[] ids = new int[temps.size()];
        int n = 0;
        if (temps.size() > 0) {
            SQLite sqLite = new SQLite(context);
            Intent progressIntent = new Intent();
            progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
            progressIntent.putExtra("type", "upload");
            progressIntent.putExtra("accountName", accountName);
            for (int key : temps.keySet()) {
                ids[n++] = key;
                Recorder recorder = temps.get(key).recorder;
                // Each stopped recording is reported with progress -1 so screens can drop it from
                // their lists.
                sendProgress(progressIntent, key, -1, null, null, recorder.getAccountName(), 0, null);
                if (!getIDs) {
                    recorder.setStorage(Recorder.STORAGE_CLOUD_GG);
                    recorder.setAccountName(recorder.getAccountName());
                    recorder.setUploaded(true);
                    recorder.saveUploaded();
                }
            }
            sqLite.close();
        }
        stopService();
        return ids;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (networkBroadcast != null) {
            unregisterReceiver(networkBroadcast);
            networkBroadcast = null;
        }
        wakeLock.release();
        super.onDestroy();
    }

    /**
     * Closes TaskActivity by broadcast, leaves the foreground, unregisters the receiver and marks
     * the service not running.
     */
    private void stopService() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorsabex.callmanager.STOPTaskActivity");
        sendBroadcast(broadcastIntent);
        if (notificationShowing) {
            stopForeground();
        }
        // stopSelf is called only when no round is active; otherwise the service stays alive until
        // the thread's check intent arrives and the stop is decided again.
        if (uploadThread == null) {
            stopSelf();
            stopService = true;
        }
        if (networkBroadcast != null) {
            unregisterReceiver(networkBroadcast);
            networkBroadcast = null;
        }
        running = false;
    }

    private void stopForeground() {
        stopForeground(true);
        auto = false;
        notificationShowing = false;
    }

    private void setLater(int[] ids) {
        setLater(NEXT_TIME_UPLOAD, ids);
    }

    /**
     * Sets a wake-up alarm at now + time that delivers an automatic start carrying the ids and
     * account; FLAG_CANCEL_CURRENT replaces any earlier alarm with the same request code, and the
     * time is saved so inLaterTime sees it.
     */
    private void setLater(int time, int[] ids) {
        long nextTime = System.currentTimeMillis() + time;
        Log.v(TAG, "set alarm upload later");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, ServiceUploadGD.class);
        intent.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
        intent.putExtra("alarm", true);
        intent.putExtra("auto", true);
        intent.putExtra("ids", ids);
        intent.putExtra("accountName", accountName);
        PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
        SettingsActivity.setConfigCloud(context, PREF_KEY_NEXT_TIME_UPLOAD, nextTime + "");
    }

    /**
     * Cancels the alarm only while its stored time is still in the future; the pending intent
     * matches the alarm's by component, action and request code, since extras play no part in
     * matching.
     */
    public static void removeLater(Context context) {
        long nextTime = SettingsActivity.getConfigCloud(context, PREF_KEY_NEXT_TIME_UPLOAD, 0L);
        if (nextTime > System.currentTimeMillis()) {
            Log.v(TAG, "cancel alarm upload later");
            Intent intent = new Intent(context, ServiceUploadGD.class);
            intent.setAction(ACTION.STARTFOREGROUND_UPLOAD_ACTION);
            PendingIntent sender = PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarmManager.cancel(sender);
            SettingsActivity.setConfigCloud(context, PREF_KEY_NEXT_TIME_UPLOAD, null);
        }
    }

    /**
     * True while more than 100 ms remain before the stored alarm time; with time T+720,000, a
     * request at T+719,950 already counts as not pending.
     */
    private static boolean inLaterTime(Context context) {
        long nextTime = SettingsActivity.getConfigCloud(context, PREF_KEY_NEXT_TIME_UPLOAD, 0L);
        return System.currentTimeMillis() < nextTime - 100;
    }

    /**
     * Progress -1 means the recording is finished, with or without success; only then are the file
     * id, cloud row id, cloud name and any error added, and extras from earlier calls on a reused
     * intent stay unless overwritten.
     */
    private void sendProgress(Intent intent, int id, int progress, String idFile, String error, @NonNull String accountName, int recordingCloudID, String nameOnCloud) {
        intent.putExtra("id", id);
        intent.putExtra("progress", progress);
        intent.putExtra("accountName", accountName);
        if (progress == -1) {
            intent.putExtra("idFile", idFile);
            intent.putExtra("recordingCloudID", recordingCloudID);
            intent.putExtra("nameOnCloud", nameOnCloud);
            if (error != null) {
                intent.putExtra("error", error);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Returns true only when both the account name and the folder id are set and the selected
     * cloud type is Google Drive.
     */
    private boolean getInfoCloud() {
        boolean ret = false;
        SQLite sqLite = new SQLite(context.getApplicationContext());
        accountName = SettingsActivity.getConfigCloud(context, "accountName", null);
        appFolderId = SettingsActivity.getConfigCloud(context, "appFolder", null);
        if (accountName == null || appFolderId == null) {
            sqLite.close();
        } else if (SettingsActivity.getConfigCloud(context, "cloudType", 0) != Recorder.STORAGE_CLOUD_GG) {
            Log.v(TAG, "dung vi khac cloud: " + SettingsActivity.getConfigCloud(context, "cloudType", 0));
            sqLite.close();
        } else {
            ret = true;
            sqLite.close();
        }
        return ret;
    }

    /**
     * One queue entry: the recording, the stream open during an attempt (closed by STOP or by the
     * thread), and the stop flag set by STOP and stopUploadALL.
     */
    static class UploadObject {
        Recorder recorder = null;
        FileInputStream fileInputStream = null;
        boolean stop = false;
    }

    /**
     * Action strings this service handles in onStartCommand or puts on the intents it creates.
     */
    public interface ACTION {
        String MAIN_ACTION = "com.dorsabex.callmanager.action.main";
        String STARTFOREGROUND_UPLOAD_ACTION = "com.dorsabex.callmanager.action.startforegroundupload";
        String STOP = "com.dorsabex.callmanager.action.stop";
        String STOP_ALL = "com.dorsabex.callmanager.action.stopall";
        String STOP_SERVICE = "com.dorsabex.callmanager.action.stopService";
        String UPLOAD_LATER = "com.dorsabex.callmanager.action.uploadlater";
        String GET_PROGRESS_ACTION = "com.dorsabex.callmanager.GETPROGRESS";
    }
}
