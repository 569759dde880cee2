/*
 * Downloads recordings stored on Google Drive into a local folder and records each new local path
 * in the SQLite database, one file at a time on a background thread. onStartCommand turns incoming
 * intents into DownloadObject entries in a pending map. The single DownloadThread drains that map,
 * moving failures into an error map and reporting progress through PROGRESSGD broadcasts. When the
 * pending map is empty, the thread sends the service a "check" intent, which either retries the
 * failed entries or stops the service. The maps and the error counter are shared between the main
 * thread and the worker, always under the progressDownloadRecordings lock.
 */
package com.dorsabex.callmanager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The service runs while work is queued and shows a foreground notification once downloads begin.
 * It holds a partial wake lock from onCreate until onDestroy so transfers continue with the screen
 * off.
 */
public class ServiceDownloadGD extends Service {
    private final static String TAG = "ServiceDownloadGD";
    private final static int NOTIFICATION_ID = 103;
    /**
     * Destination folder for new entries. It is read from the intent only when the service goes
     * from not running to running, so later requests for the same account download into the same
     * folder.
     */
    private String path = "";
    private Context context;
    private GoogleAccountCredential credential;
    private BroadcastReceiver networkBroadcast = null;
    /**
     * Static, so it can be read without binding. It is true from a successful start until
     * stopService runs.
     */
    public static boolean running = false;
    private boolean notificationShowing = false;
    /**
     * Lock guarding downloadObjectMap, downloadObjectErrorMap, downloadeds and error across the
     * main thread and DownloadThread.
     */
    private final Object progressDownloadRecordings = new Object();
    /**
     * Queued entries keyed by recorder id, including the one being transferred; an entry is
     * removed only when it completes, fails, or is stopped.
     */
    private Map<Integer, DownloadObject> downloadObjectMap = new HashMap<Integer, DownloadObject>();
    /**
     * Entries whose transfer failed with an ordinary error; they are merged back into the queue
     * when the next thread starts.
     */
    private Map<Integer, DownloadObject> downloadObjectErrorMap = new HashMap<Integer, DownloadObject>();
    /**
     * Completed recordings kept until a GET_PROGRESS_ACTION request reports them with their paths
     * and clears the map.
     */
    private Map<Integer, Recorder> downloadeds = new HashMap<Integer, Recorder>();
    private PowerManager.WakeLock wakeLock;
    private String accountName = "";
    /**
     * Counts worker passes that ended having only failures; retries of the error map happen only
     * while it is below 4, and any new request resets it to 0.
     */
    private int error = 0;

    /**
     * Non-null while a worker is alive; the "check" intent sent at the end of run() sets it back
     * to null.
     */
    private DownloadThread downloadThread = null;
    /**
     * Set once stopSelf has been called, so later download requests are re-sent as a fresh start
     * instead of being handled by this instance.
     */
    private boolean stopService = false;

    /**
     * Intent action strings accepted by onStartCommand.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.dorsabex.callmanager.action.main";
        public static String STARTFOREGROUND_DOWNLOAD_ACTION = "com.dorsabex.callmanager.action.startforegrounddownload";
        public static String STOP = "com.dorsabex.callmanager.action.stop";
        public static String GET_PROGRESS_ACTION = "com.dorsabex.callmanager.GETdownloadPROGRESS";
        public static String STOP_SERVICE = "com.dorsabex.callmanager.action.stopService";
        public static String STOP_ALL = "com.dorsabex.callmanager.action.stopall";
    }

    /**
     * One queued download: the recording, its target folder, the open output stream while writing,
     * and a stop flag set by stop requests.
     */
    static class DownloadObject {
        Recorder recorder = null;
        String path = "";
        FileOutputStream fileOutputStream = null;
        boolean stop = false;
    }

    /**
     * Worker that downloads queued entries one after another and ends itself when the queue is
     * empty.
     */
    private class DownloadThread extends Thread {
        DownloadObject downloadObject = null;
        /**
         * Last percentage reported for the current file; read by GET_PROGRESS_ACTION to replay the
         * state of the download in progress.
         */
        private int progress = 0;
        /**
         * Stays true until one file completes on this thread, so that the service's error counter
         * grows only on passes in which every attempt failed.
         */
        private boolean errorOnly = true;
        private Drive mService = null;
        private String accountName = "";
        private int fileSize = 0;
        /**
         * Number of entries this thread moved to the error map.
         */
        private int countError = 0;
        private Context context;
        private HttpTransport transport;
        private JsonFactory jsonFactory;
        Map<Integer, DownloadObject> downloadObjectMap;
        Map<Integer, DownloadObject> downloadObjectErrorMap;
        /**
         * Broadcast intent reused for every progress message of the current entry, including those
         * sent from the progress listener.
         */
        public Intent intent;

        /**
         * Builds a Drive client whose requests carry the account credential, using the root URL
         * supplied by GoogleDrive and the app name.
         */
        public DownloadThread(GoogleAccountCredential credential, Map<Integer, DownloadObject> downloadObjectMap, Map<Integer, DownloadObject> downloadObjectErrorMap) {
            this.context = getApplicationContext();
            this.transport = AndroidHttp.newCompatibleTransport();
            this.jsonFactory = JacksonFactory.getDefaultInstance();
            this.mService = new Drive.Builder(transport, jsonFactory, credential).setHttpRequestInitializer(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                    credential.initialize(request);
                    request.setConnectTimeout(12000); // 12 second connection timeout
                    request.setReadTimeout(12000); // 12 second read timeout
                }
            })
                    .setRootUrl(GoogleDrive.getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name)).build();
            this.accountName = credential.getSelectedAccountName();
            this.downloadObjectMap = downloadObjectMap;
            this.downloadObjectErrorMap = downloadObjectErrorMap;
        }

        /**
         * Each pass picks one queued entry under the lock, then downloads it outside the lock so
         * stop and progress requests are not blocked during the transfer.
         */
        @Override
        public void run() {
            while (true) {
                downloadObject = null;
                boolean empty;
                // The first key in the HashMap's iteration order is taken, so entries are not
                // necessarily processed in the order they were queued.
                synchronized (progressDownloadRecordings) {
                    empty = downloadObjectMap.size() == 0;
                    if (!empty) {
                        for (int id : downloadObjectMap.keySet()) {
                            progress = 0;
                            downloadObject = downloadObjectMap.get(id);
                            break;
                        }
                        if (downloadObject != null) {
                            intent = new Intent();
                            intent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                            intent.putExtra("type", "download");
                            intent.putExtra("accountName", accountName);
                            File file = new File(downloadObject.path);
                            // A destination that is missing, is not a directory, or is not
                            // writable ends the entry at once with progress -1 and no path;
                            // continue then moves on to the next entry.
                            if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
                                sendDownloadProgress(intent, downloadObject.recorder.getId(), -1, null);
                                downloadObjectMap.remove(downloadObject.recorder.getId());
                                continue;
                            }
                        }
                    }
                }
                // Queue drained: if this thread saw failures and no success, the shared error
                // counter grows, and a short pause comes before the retry decision, which
                // onStartCommand makes on the "check" intent.
                if (empty) {
                    if (errorOnly && countError > 0) {
                        synchronized (progressDownloadRecordings) {
                            error++;
                        }
                        if (error < 4) {
                            Log.v(TAG, "all error");
                            try {
                                sleep(900);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    Log.v(TAG, "goi check");

                    Intent intent = new Intent(context, ServiceDownloadGD.class);
                    intent.setAction(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION);
                    intent.putExtra("accountName", accountName);
                    intent.putExtra("check", true);
                    startService(intent);
                    return;
                }

                Recorder recorder = downloadObject.recorder;

                try {
                    // Builds the local name from the cloud name, adding the extension when it is
                    // missing; for example, "call" with "mp3" becomes "call.mp3".
                    String fileName = recorder.getFileNameCloud();
                    String extension = recorder.getExtension();
                    if (!fileName.endsWith("." + extension))
                        fileName += "." + extension;
                    recorder.setPath(downloadObject.path + "/" + fileName);
                    File fileInputDevice = new File(recorder.getPath());
                    // An existing file is never overwritten: the current millisecond time is
                    // inserted before the extension, giving for example "call_<millis>.mp3".
                    if (fileInputDevice.exists() && fileInputDevice.isFile()) {
                        fileName = fileName.replace("." + extension, "_" + System.currentTimeMillis() + "." + extension);
                        recorder.setPath(downloadObject.path + "/" + fileName);
                    }
                    // Stored in the entry so that a stop request from onStartCommand can close the
                    // stream while the transfer is running.
                    downloadObject.fileOutputStream = new FileOutputStream(new File(recorder.getPath()));

                    fileSize = recorder.getFileSize();

                    Drive.Files.Get file = mService.files().get(recorder.getIdFile());
                    final MediaHttpDownloader downloader = file.getMediaHttpDownloader();
                    // Files under 10 MiB use 768 KiB chunks and larger ones use 1280 KiB, so a 5
                    // MiB file arrives in about seven requests.
                    if (fileSize < 10 * 1024 * 1024)
                        downloader.setChunkSize(768 * 1024);
                    else
                        downloader.setChunkSize(1280 * 1024);
                    intent.putExtra("start", false);
                    // Called after each chunk; the percentage is bytes received over the size
                    // stored in the database, so 786432 of 2000000 bytes reports 39.
                    downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                            int numBytesDownloaded = (int) downloader.getNumBytesDownloaded();
                            int progress = (int) ((numBytesDownloaded / (float) fileSize) * 100);
                            // For a stopped entry, no progress is sent; instead the listener
                            // changes the chunk size and closes the output stream, so the transfer
                            // call reaches the catch block, whose stop branch drops the entry
                            // quietly.
                            if (downloadObject.stop) {
                                downloader.setChunkSize(0);
                                if (downloadObject != null)
                                    downloadObject.fileOutputStream.close();
                            } else {
                                ServiceDownloadGD.DownloadThread.this.progress = progress;
                                sendDownloadProgress(intent, recorder.getId(), progress, null);
                            }
                        }
                    });
                    // An entry stopped before the transfer started is not downloaded; it is left
                    // as is and the loop picks again.
                    if (downloadObject.stop == false) {
                        file.executeMediaAndDownloadTo(downloadObject.fileOutputStream);
                        // On success, under the lock: the stream is closed, the entry is dequeued,
                        // and the new local path is saved for the recording.
                        synchronized (progressDownloadRecordings) {
                            errorOnly = false;
                            if (downloadObject.fileOutputStream != null) {
                                downloadObject.fileOutputStream.close();
                                downloadObject.fileOutputStream = null;
                            }
                            progress = -1;
                            downloadObjectMap.remove(recorder.getId());
                            new SQLite(context);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("path", recorder.getPath());
                            Log.v(TAG, "onComplete save(" + recorder.saveRecording(contentValues) + ")");
                            contentValues.clear();
                            SQLite.close();
                            // Kept until a GET_PROGRESS_ACTION request replays it, then -1 with
                            // the path tells listeners the file is complete.
                            downloadeds.put(recorder.getId(), recorder);
                            sendDownloadProgress(intent, recorder.getId(), progress, recorder.getPath());
                            downloadObject = null;
                        }
                    }
                } catch (final Exception e) {

                    // Any failure closes the stream and deletes the partial file before deciding
                    // what the failure means.
                    Log.v(TAG, "DownloadThread error: " + e.getMessage());
                    try {
                        if (downloadObject.fileOutputStream != null)
                            downloadObject.fileOutputStream.close();
                    } catch (Exception e1) {
                    }

                    File fileInputDevice = new File(recorder.getPath());
                    if (fileInputDevice.exists())
                        fileInputDevice.delete();

                    // Failures are classified in order: user stop, destination removed, cloud file
                    // gone, authorization problem, then any other error, which is retried later.
                    synchronized (progressDownloadRecordings) {
                        progress = -1;
                        if (downloadObject.stop) {
                            // user dung downlaod, khong phai loi
                            Log.v(TAG, "file bi dung  k phai loi");
                            downloadObjectMap.remove(downloadObject.recorder.getId());
                        } else if (!new File(downloadObject.path).exists()) {
                            sendDownloadProgress(intent, downloadObject.recorder.getId(), -1, null);
                            downloadObjectMap.remove(downloadObject.recorder.getId());
                        } else if (("" + e.getMessage()).contains("File not found")) {
                            sendDownloadProgress(intent, recorder.getId(), -1, null);
                            downloadObjectMap.remove(downloadObject.recorder.getId());
                            sendDeleteCloudProgress(recorder.getIdFile(), accountName);
                        } else if (e instanceof GooglePlayServicesAvailabilityIOException || e instanceof UserRecoverableAuthIOException) {
                            sendDownloadProgress(intent, recorder.getId(), -1, null);
                            Intent statusAuthIntent = new Intent(context, ServiceDownloadGD.class);
                            statusAuthIntent.setAction(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION);
                            statusAuthIntent.putExtra("accountName", accountName);
                            statusAuthIntent.putExtra("errorAuth", true);
                            statusAuthIntent.putExtra("check", true);
                            startService(statusAuthIntent);
                            return;
                        } else {
                            // Other errors, such as network failures, move the entry to the error
                            // map; progress 0 shows it as waiting again.
                            countError++;
                            // loi, dua vao rror list
                            downloadObjectErrorMap.put(recorder.getId(), downloadObjectMap.remove(recorder.getId()));
                            sendDownloadProgress(intent, recorder.getId(), 0, null);
                        }
                        downloadObject = null;
                    }
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The wake lock is acquired once per service instance and released in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
    }

    /**
     * Dispatches on the intent action. Most paths return START_NOT_STICKY after stopping, so the
     * system does not recreate the service on its own.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action only keeps the service alive while it is already
        // running.
        if (intent == null || intent.getAction() == null) {
            if (running == false) {
                stopService();
                return Service.START_NOT_STICKY;
            }
            return super.onStartCommand(intent, flags, startId);
        } else if (intent.getAction().equals(ACTION.STOP_SERVICE)) {
            stopDownloadALL(true);
            return Service.START_NOT_STICKY;
        } else if (!intent.getAction().equals(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION) && !running) {
            stopService();
            return Service.START_NOT_STICKY;
        } else if (stopService && intent.getAction().equals(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION)) {
            Intent restartIntent = new Intent(this, ServiceDownloadGD.class);
            restartIntent.putExtra("recording", intent.getStringExtra("recording"));
            restartIntent.putExtra("ids", intent.getIntArrayExtra("ids"));
            restartIntent.putExtra("accountName", intent.getStringExtra("accountName"));
            restartIntent.putExtra("path", intent.getStringExtra("path"));
            restartIntent.setAction(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION);
            startService(restartIntent);
            return Service.START_NOT_STICKY;
        } else {
            Log.v(TAG, "action: " + intent.getAction());
            if (intent.getAction().equals(ACTION.STARTFOREGROUND_DOWNLOAD_ACTION)) {
                // A download start without an account behaves like a null intent.
                if (intent.getStringExtra("accountName") == null) {
                    if (running == false) {
                        stopService();
                        return Service.START_NOT_STICKY;
                    }
                    return super.onStartCommand(intent, flags, startId);
                }

                // "check" comes from a worker that has finished: the thread slot is cleared first,
                // so the code below can start a new worker for retries or stop the service.
                if (intent.getBooleanExtra("check", false)) {
                    downloadThread = null;
                    // An authorization failure stops the service and prompts sign-in only if it is
                    // for the account currently in use; otherwise it is treated as a plain check.
                    if (intent.getBooleanExtra("errorAuth", false) && intent.getStringExtra("accountName").equals(accountName)) {
                        stopService();
                        SettingsActivity.notifyAuthentication(context, false, accountName, Recorder.STORAGE_CLOUD_GG);
                        return Service.START_NOT_STICKY;
                    }
                } else {
                    // A request for a different account cancels the current account's downloads
                    // without stopping the service; the service then re-initializes for the new
                    // account.
                    if (running && !intent.getStringExtra("accountName").equals(accountName)) {
                        stopDownloadALL(false);
                        running = false;
                    }
                    if (running == false) {
                        context = getApplicationContext();
                        // Passing true ignores the Wi-Fi-only setting here, so any connection is
                        // enough to start; the receiver below applies that setting to later
                        // network changes.
                        if (!checkNetwork(true)) {
                            stopService();
                            return Service.START_NOT_STICKY;
                        }
                        accountName = intent.getStringExtra("accountName");
                        path = intent.getStringExtra("path");
                        // The credential uses the app's Drive scopes with exponential back-off. A
                        // null selected name after setting the account means the account is not
                        // available on the device, and the service stops.
                        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SettingsActivity.GGSCOPES)).setBackOff(new ExponentialBackOff());
                        credential.setSelectedAccountName(accountName);
                        if (credential.getSelectedAccountName() == null) {
                            stopService();
                            return Service.START_NOT_STICKY;
                        }
                        // Registered only once per running session; stopService and onDestroy
                        // unregister it and reset the field.
                        if (networkBroadcast == null) {
                            final Handler handler = new Handler(getMainLooper());
                            networkBroadcast = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, final Intent intent) {
                                    // Waits 3 s after a connectivity change before deciding, so a
                                    // short switch between networks does not cancel the downloads.
                                    // The state replayed at registration is no change.
                                    if (isInitialStickyBroadcast()) return;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!checkNetwork(false)) {
                                                stopDownloadALL(true);
                                            }
                                        }
                                    }, 3000);
                                }
                            };
                            registerReceiver(networkBroadcast, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        }
                        running = true;
                    }
                }
                // Recorder
                ArrayList<Recorder> recordings = new ArrayList<Recorder>();
                // New requests skip any id that is already completed, queued or failed, so
                // duplicate taps never queue the same recording twice.
                if (!intent.getBooleanExtra("check", false)) {
                    if (intent.getStringExtra("recording") != null) {
                        Recorder recorder = new Recorder(intent.getStringExtra("recording"));
                        synchronized (progressDownloadRecordings) {
                            if (!downloadeds.containsKey(recorder.getId()) && !downloadObjectMap.containsKey(recorder.getId()) && !downloadObjectErrorMap.containsKey(recorder.getId())) {
                                recorder.setAccountName(accountName);
                                recordings.add(recorder);
                            }
                        }
                    } else if (intent.getIntArrayExtra("ids") != null) {
                        // Builds an SQL IN list from the ids still needed; for example, ids 5 and
                        // 7 give " (5,7) ".
                        Log.v(TAG, "download multi id");
                        int[] ids = intent.getIntArrayExtra("ids");
                        String str_id = "";
                        synchronized (progressDownloadRecordings) {
                            for (int id : ids) {
                                if ((!downloadeds.containsKey(id) && !downloadObjectMap.containsKey(id)) && !downloadObjectErrorMap.containsKey(id)) {
                                    str_id += id + ",";
                                }
                            }
                        }
                        if (str_id.length() > 0) {
                            str_id = " (" + str_id.substring(0, str_id.length() - 1) + ") ";
                            recordings = getRecordingsByID(str_id);
                            int length = recordings.size();
                            Intent intentProgress = new Intent();
                            intentProgress.setAction("com.dorsabex.callmanager.PROGRESSGD");
                            intentProgress.putExtra("type", "download");
                            intentProgress.putExtra("start", true);
                            intentProgress.putExtra("accountName", accountName);
                            // Recordings that already have a local path are reported complete with
                            // that path and are not downloaded; the loop runs backwards so that
                            // removing an element does not shift the entries not yet visited.
                            for (int i = length - 1; i > -1; i--) {
                                if (recordings.get(i).getPath().length() > 0) {
                                    sendDownloadProgress(intentProgress, recordings.get(i).getId(), -1, recordings.get(i).getPath());
                                    recordings.remove(i);
                                }
                            }
                        }
                    }
                }

                // Queuing new work resets the retry counter and shows the foreground notification
                // if it is not already showing.
                if (recordings.size() > 0) {
                    synchronized (progressDownloadRecordings) {
                        error = 0;
                    }
                    if (!notificationShowing)
                        showNotification();
                    Log.v(TAG, "download " + recordings.size() + " file");
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntent.putExtra("type", "download");
                    progressIntent.putExtra("start", true);
                    progressIntent.putExtra("accountName", accountName);
                    // Each new entry is announced with progress 0 and "start" true, then queued
                    // with the folder chosen when the service started running.
                    for (Recorder recorder : recordings) {
                        sendDownloadProgress(progressIntent, recorder.getId(), 0, null);
                        synchronized (progressDownloadRecordings) {
                            DownloadObject downloadObject = new DownloadObject();
                            downloadObject.recorder = recorder;
                            downloadObject.path = path;
                            downloadObjectMap.put(recorder.getId(), downloadObject);
                        }
                    }
                }
                // A worker is started only when none is alive; if one is running, it picks up
                // newly queued entries on its next pass.
                if (downloadThread == null) {
                    // Failed entries are merged back into the queue, but only while the error
                    // counter is below 4 or when new work exists; with nothing to do, all work is
                    // cancelled and the service stops.
                    if (downloadObjectMap.size() > 0 || (error < 4 && downloadObjectErrorMap.size() > 0)) {
                        for (int id : downloadObjectErrorMap.keySet()) {
                            downloadObjectMap.put(id, downloadObjectErrorMap.get(id));
                        }
                        downloadObjectErrorMap.clear();
                        if (downloadObjectMap.size() > 0) {
                            downloadThread = new DownloadThread(credential, downloadObjectMap, downloadObjectErrorMap);
                            downloadThread.start();
                        } else
                            stopService();
                    } else
                        stopDownloadALL(true);
                }
            } else if (intent.getAction().equals(ACTION.GET_PROGRESS_ACTION)) {
                // Replays the whole state for a listener that was not receiving: completed files
                // with their paths, then failed and queued entries at 0, then the current file at
                // its last percentage.
                synchronized (progressDownloadRecordings) {
                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntent.putExtra("type", "download");
                    progressIntent.putExtra("start", true);
                    progressIntent.putExtra("accountName", accountName);
                    for (int id : downloadeds.keySet()) {
                        Recorder recorder = downloadeds.get(id);
                        sendDownloadProgress(progressIntent, recorder.getId(), -1, recorder.getPath());
                    }
                    // Completed entries are reported only once; later progress requests will not
                    // include them.
                    downloadeds.clear();
                    Intent progressIntentError = new Intent();
                    progressIntentError.setAction("com.dorsabex.callmanager.PROGRESSGD");
                    progressIntentError.putExtra("type", "download");
                    progressIntentError.putExtra("start", true);
                    progressIntentError.putExtra("accountName", accountName);
                    for (int id : downloadObjectErrorMap.keySet()) {
                        Recorder recorder = downloadObjectErrorMap.get(id).recorder;
                        sendDownloadProgress(progressIntentError, recorder.getId(), 0, null);
                    }
                    for (int id : downloadObjectMap.keySet()) {
                        Recorder recorder = downloadObjectMap.get(id).recorder;
                        sendDownloadProgress(progressIntentError, recorder.getId(), 0, null);
                    }
                    if (downloadThread != null) {
                        // the thread may be between two files
                        DownloadObject current = downloadThread.downloadObject;
                        if (current != null) {
                            Recorder recorder = current.recorder;
                            sendDownloadProgress(progressIntentError, recorder.getId(), downloadThread.progress, recorder.getPath());
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION.STOP)) {
                // Stops one recording, but only when the request is for the account in use; an
                // entry being transferred has the same object as the worker, so its stop flag and
                // closed stream reach the thread.
                boolean task = intent.getBooleanExtra("task", false);
                String accountName = intent.getStringExtra("accountName");
                if (accountName == null || !accountName.equals(this.accountName))
                    return super.onStartCommand(intent, flags, startId);
                int id = intent.getIntExtra("id", 0);
                Recorder recorder = null;
                synchronized (progressDownloadRecordings) {
                    if (downloadObjectMap.containsKey(id)) {
                        downloadObjectMap.get(id).stop = true;
                        if (downloadObjectMap.get(id).fileOutputStream != null)
                            try {
                                downloadObjectMap.get(id).fileOutputStream.close();
                                downloadObjectMap.get(id).fileOutputStream = null;
                            } catch (Exception e) {
                            }
                        recorder = downloadObjectMap.get(id).recorder;
                        downloadObjectMap.remove(id);
                    } else if (downloadObjectErrorMap.containsKey(id)) {
                        recorder = downloadObjectErrorMap.get(id).recorder;
                        downloadObjectErrorMap.remove(id);
                    }
                    if (recorder != null) {
                        Log.v(TAG, "dung download recording: " + recorder.getId());
                        // The -1 broadcast is sent only when the "task" extra is true.
                        if (task) {
                            Intent stopIntent = new Intent();
                            stopIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
                            stopIntent.putExtra("type", "download");
                            stopIntent.putExtra("accountName", accountName);
                            sendDownloadProgress(stopIntent, id, -1, null);
                        }
                    }
                    // The service stops once nothing is queued or waiting for retry.
                    if (downloadObjectMap.size() == 0 && downloadObjectErrorMap.size() == 0) {
                        stopService();
                    }
                }
            } else if (intent.getAction().equals(ACTION.STOP_ALL)) {
                Log.v(TAG, "stop all");
                stopDownloadALL(true);
            } else if (intent.getAction().equals("com.dorsabex.callmanager.GETALLID")) {
                // Replies with every id still pending, failed ones first, through a GETALLID
                // broadcast.
                int[] ids;
                synchronized (progressDownloadRecordings) {
                    ids = new int[downloadObjectMap.size() + downloadObjectErrorMap.size()];
                    int i = 0;
                    for (int id : downloadObjectErrorMap.keySet()) {
                        ids[i++] = id;
                    }
                    for (int id : downloadObjectMap.keySet()) {
                        ids[i++] = id;
                    }
                }
                Intent idsIntent = new Intent();
                idsIntent.setAction("com.dorsabex.callmanager.GETALLID");
                idsIntent.putExtra("ids", ids);
                sendBroadcast(idsIntent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads cloud details for the given ids. The left join with the account condition, combined
     * with "idFile IS NOT NULL", keeps only recordings with a Drive copy for the current account,
     * newest id first.
     */
    private ArrayList<Recorder> getRecordingsByID(String str_id) {
        String sql = "SELECT id,path,idFile,fileNameCloud,extension,fileSize FROM `recorder` r  LEFT JOIN recordingCloud c ON (r.id = c.recordingID AND c.storage=" + Recorder.STORAGE_CLOUD_GG + " AND c.accountName = ? )    WHERE  idFile IS NOT NULL AND r.id IN " + str_id + "  ORDER BY r.id DESC";
        new SQLite(context);
        Cursor cursor = SQLite.link.rawQuery(sql, new String[]{accountName});
        ArrayList<Recorder> recorders = new ArrayList<>();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Recorder recorder = new Recorder();
                int id = cursor.getInt(0);
                // A null path becomes an empty string, which the caller reads as not downloaded
                // yet.
                String path = cursor.isNull(1) ? "" : cursor.getString(1);
                String idFile = cursor.isNull(2) ? "" : cursor.getString(2);
                recorder.setId(id);
                recorder.setPath(path);
                recorder.setFileNameCloud(cursor.getString(3));
                recorder.setExtension(cursor.getString(4));
                recorder.setIdFile(idFile);
                recorder.setAccountName(accountName);
                recorder.setFileSize(cursor.getInt(5));
                recorders.add(recorder);
            }
        }
        cursor.close();
        SQLite.close();

        return recorders;
    }

    /**
     * Cancels every entry: each one is flagged and its stream closed so the worker fails out
     * quietly, and the maps are replaced. When stop is false, the service keeps running, as when
     * switching accounts.
     */
    private void stopDownloadALL(boolean stop) {
        Map<Integer, DownloadObject> temps = new HashMap<Integer, DownloadObject>();
        synchronized (progressDownloadRecordings) {
            for (Integer id : downloadObjectMap.keySet()) {
                downloadObjectMap.get(id).stop = true;
                if (downloadObjectMap.get(id).fileOutputStream != null) {
                    try {
                        downloadObjectMap.get(id).fileOutputStream.close();
                    } catch (Exception e) {
                    }
                }
                temps.put(id, downloadObjectMap.get(id));
            }
            for (int id : downloadObjectErrorMap.keySet()) {
                temps.put(id, downloadObjectErrorMap.get(id));
            }
            downloadObjectMap.clear();
            downloadObjectErrorMap.clear();
            downloadObjectMap = new HashMap<Integer, DownloadObject>();
            downloadObjectErrorMap = new HashMap<Integer, DownloadObject>();
            downloadeds = new HashMap<Integer, Recorder>();
        }
        // Listeners get -1 with no path for each cancelled id, queued or failed.
        if (temps.size() > 0) {
            Intent stopIntent = new Intent();
            stopIntent.setAction("com.dorsabex.callmanager.PROGRESSGD");
            stopIntent.putExtra("type", "download");
            stopIntent.putExtra("accountName", accountName);
            for (int id : temps.keySet()) {
                sendDownloadProgress(stopIntent, id, -1, null);
            }
        }
        if (stop)
            stopService();
    }

    /**
     * Progress -1 means the entry has ended; a path is attached only then, and a non-null path
     * means the file was saved there. Values 0 to 100 mean queued or in progress.
     */
    private void sendDownloadProgress(Intent intent, int id, int progress, String path) {
        intent.putExtra("id", id);
        intent.putExtra("progress", progress);
        if (progress == -1)
            intent.putExtra("path", path);
        sendBroadcast(intent);
    }

    /**
     * Called when Drive reports the file missing. It removes the local cloud record for that file
     * id and tells the recording lists and the sync component that it was deleted.
     */
    private void sendDeleteCloudProgress(String idFile, String accountName) {

        new SQLite(context);

        ArrayList<String> ids = new ArrayList<>();
        // The file id is wrapped in single quotes before it is passed on and broadcast.
        ids.add("'" + idFile + "'");
        Recorder.deleteMultiRecordingCloud(ids, Recorder.STORAGE_CLOUD_GG, new ArrayList<Integer>());

        Intent intent = new Intent();
        intent.putStringArrayListExtra("ids", ids);
        intent.putExtra("type", "delete");
        intent.putExtra("accountName", accountName);
        intent.setAction("com.dorsabex.callmanager.modifiedrecording");
        sendBroadcast(intent);

        Sync.delete(Recorder.STORAGE_CLOUD_GG, ids);

        SQLite.close();
    }

    /**
     * Tells TaskActivity to close and drops the foreground state. stopSelf is called only when no
     * worker is alive; a running worker ends with a "check" intent, which stops the service once
     * nothing remains.
     */
    private void stopService() {
        Intent intent = new Intent();
        intent.setAction("com.dorsabex.callmanager.STOPTaskActivity");
        sendBroadcast(intent);
        if (notificationShowing)
            stopForeground();
        if (downloadThread == null) {
            stopSelf();
            stopService = true;
        }
        if (networkBroadcast != null) {
            unregisterReceiver(networkBroadcast);
            networkBroadcast = null;
        }
        running = false;
    }

    /**
     * Removes the foreground notification and clears the flag so it can be shown again.
     */
    private void stopForeground() {
        this.stopForeground(true);
        notificationShowing = false;
    }

    /**
     * With all false, the stored Wi-Fi-only setting (default true) is applied, and mobile data
     * does not count as connected.
     */
    private boolean checkNetwork(boolean all) {
        // Check for connectivity
        boolean connected = false;
        boolean onlyWifi = false;
        if (!all)
            onlyWifi = SettingsActivity.getConfigCloud(getApplicationContext(), "only_wifi", true);
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before API 23, only Wi-Fi, or mobile data when Wi-Fi-only is off, counts as connected.
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnected()) {
                // Wifi is connected
                connected = true;
            }
            if (onlyWifi || connected) {
                Log.v(TAG, "check connect: ket noi wifi " + connected);
            } else {
                // Mobile data
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                connected = mobile != null && mobile.isConnected();
                Log.v(TAG, "check connect: ket noi mobile data " + connected);
            }
        } else {
            // From API 23, any connected active network counts, unless it is mobile while
            // Wi-Fi-only is on.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                int current_type = networkInfo.getType();
                if (!(current_type == ConnectivityManager.TYPE_MOBILE && onlyWifi))
                    connected = true;
            }
        }
        return connected;
    }

    /**
     * Makes the service foreground with a notification that opens TaskActivity for downloads of
     * this account and has a Stop action sending STOP_ALL.
     */
    private void showNotification() {
        notificationShowing = true;
        Intent notificationIntent = new Intent(this, TaskActivity.class);
        notificationIntent.putExtra("type", "download");
        notificationIntent.putExtra("accountName", accountName);
        notificationIntent.putExtra("cloudType", Recorder.STORAGE_CLOUD_GG);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT lets a later call replace the account extra in the existing pending
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, ServiceDownloadGD.class);
        stopIntent.setAction(ACTION.STOP_ALL);
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_download);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.downloading))
                .setContentText(getString(R.string.downloading))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setOngoing(true)
                .addAction(R.drawable.ic_av_stop_notification, getString(R.string.stop), pStopIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Unregisters the receiver in case the service ends without stopService having run.
        if (networkBroadcast != null) {
            unregisterReceiver(networkBroadcast);
            networkBroadcast = null;
        }
        // Balances the single acquire in onCreate.
        wakeLock.release();
        super.onDestroy();
    }
}
