/*
 * Syncs one account's call recordings with Google Drive as a started service. It pushes queued
 * local deletes and note edits to Drive, and it pulls new, changed or removed recordings back into
 * the local store. onStartCommand fills a queue keyed by Drive file ID. SyncThread workers take
 * entries off that queue under the processingID lock, and failed entries collect in errorIDs,
 * which are moved back into the queue in rounds until loop reaches 3. When the last worker ends,
 * it sends the service a TYPE_CHECK_NEW_REQUEST intent, which reports completion, handles an auth
 * error, or starts more work. The changes page token and the last-modified time carry over between
 * rounds and are saved per account.
 */
package com.dorsabex.callmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.StartPageToken;
import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Service syncing recordings with google drive */
public class GoogleDriveService extends Service {
    private final static String TAG = "GoogleDriveService";

    /**
     * Non-null only after this instance has opened the database, so onDestroy knows whether to
     * close it.
     */
    private SQLite sqlitse = null;
    /**
     * Partial wake lock that keeps the CPU running for the whole life of the service, from
     * onCreate to onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private GoogleAccountCredential credential = null;
    private Context context;
    private HttpTransport transport;
    private JsonFactory jsonFactory;
    /**
     * Becomes true once the account, credential and transport are set up. stopService clears it,
     * so the next non-check start reads the settings again.
     */
    private boolean running = false;
    /**
     * Live workers, guarded by processingThread. Each worker removes itself when its run loop
     * ends.
     */
    private ArrayList<SyncThread> threads = new ArrayList<SyncThread>();
    // string data = idFile
    private Map<String, SyncObject> ids = new HashMap<String, SyncObject>();
    /**
     * Entries whose last attempt failed with a non-auth error. startThread moves them back into
     * ids once ids is empty.
     */
    private Map<String, SyncObject> errorIDs = new HashMap<String, SyncObject>();
    /**
     * File IDs queued for deletion in this round. Change processing skips them, so the service's
     * own deletions are not treated as remote removals.
     */
    private ArrayList<String> deleted = new ArrayList<String>();
    private String accountName;
    /**
     * Count of retry rounds. Once it reaches 3, leftover errors no longer keep the round open or
     * the service alive.
     */
    private int loop = 0;
    private static final int MAX_NUMBER_THREAD = 4;
    public static final String BROADCAST_SYNC_COMPLETE = "com.dorsabex.callmanager.syncComplete";
    public static final String BROADCAST_CHECK = "com.dorsabex.callmanager.modifiedrecording";
    /**
     * Values of the "type" extra. A missing extra or 0 means TYPE_SYNC.
     */
    public static final int TYPE_SYNC = 1;
    public static final int TYPE_IDS = 2;
    public static final int TYPE_OBJECT = 3;
    public static final String STOP = "stopService";
    /**
     * Sent only by the service's own workers when they stop, carrying accountName and optionally
     * authError and folderDeleted.
     */
    private static final int TYPE_CHECK_NEW_REQUEST = 4;

    /**
     * Set when stopSelf has been called. Any start that arrives afterwards is re-sent through
     * restart().
     */
    private boolean stopService = false;
    /**
     * Guards ids and errorIDs. Where both locks are needed, this one is taken first, then
     * processingThread.
     */
    private final Object processingID = new Object();
    private final Object processingThread = new Object();
    /**
     * Static and true from the moment a TYPE_SYNC round is queued until completion or stop. A
     * TYPE_SYNC that arrives while it is true queues nothing new.
     */
    public static boolean syncing = false;
    /**
     * Token for the Drive changes feed. Null or empty means the next check does a full listing
     * instead.
     */
    private String pageToken = "";
    /**
     * Drive folder that the full listing is limited to. A removal of this folder in the changes
     * feed yields status 3.
     */
    private String appFolderID = "";
    public static final String CHECK_DELETE = "delete";
    public static final String CHECK_NEW = "newModified";
    public static final String PREF_KEY_LAST_SYNC = "lastSyncGG";
    /**
     * RFC 3339 modifiedTime loaded at start. When non-null, it limits the full listing to files
     * modified after it.
     */
    private String lastModified = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GoogleDriveService");
        // Acquired with no timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The ""+ prefix turns a null action into "null", so a missing action never matches STOP.
        if(intent != null && (""+intent.getAction()).equals(STOP)) {
            stopService();
            return START_NOT_STICKY;
        }

        // The check passes false, so either Wi-Fi or mobile data counts as connected. With
        // neither, the service stops without asking to be restarted.
        if(!checkNetwork(false)){
            stopService();
            return START_NOT_STICKY;
        }

        int type = TYPE_SYNC;
        String data = "";
        // A type extra of 0 is treated the same as a missing one. In that case data stays "" and a
        // full sync is assumed.
        if(intent != null && intent.getIntExtra("type", 0) != 0){
            type = intent.getIntExtra("type", 0);
            data = intent.getStringExtra("data");
            Log.v(TAG, "type: " + type);
            Log.v(TAG, "data: " + data);
        }

        // Once stopSelf has run, the request is handed back to the system as a new start with the
        // same type and data.
        if(stopService){
            restart(data, type);
            return START_STICKY;
        }

        // Marks a worker's completion report, so the queueing block below is skipped. startThread
        // still runs at the end.
        boolean check = false;
        //kiem tra xem thread co match accountName hien dang sync k
        if(type == TYPE_CHECK_NEW_REQUEST){
            check = true;
            String aN = intent.getStringExtra("accountName");
            // A report from workers of a different account falls through to startThread without
            // touching completion state.
            if(accountName != null && accountName.equals(aN)){
                // neu co loi xay ra
                if(intent.getBooleanExtra("authError",false)){
                    // An auth error from a worker (status 2 or 3) stops the service first. The
                    // user is then asked to re-authenticate, and folderDeleted tells whether the
                    // app folder's removal caused it.
                    stopService();
                    SettingsActivity.notifyAuthentication(getApplicationContext(), intent.getBooleanExtra("folderDeleted", false), accountName, Recorder.STORAGE_CLOUD_GG);
                    return START_NOT_STICKY;
                }

                // neu khong co loi va thread con chay, syncing, chưa có checkModified, idFile trong list và
                // tất cả error đã đc xử lý thì stop service
                else if(running && syncing && !ids.containsKey("0") && (errorIDs.size() == 0 || loop >= 3)){
                    setLastSync(context);
                    // check xong và sync xong. gửi broadcast: sync complete
                    if(errorIDs.size() > 0){
                        // neu con error thi se set lai alarm sync
                        SettingsActivity.setAlarmSyncCloud(context, "alarmError");
                    }else if(errorIDs.size() == 0){
                        SettingsActivity.setAlarmSyncCloud(context, "alarmSchedule");
                    }

                    // Clearing syncing after the broadcast lets the next TYPE_SYNC start a fresh
                    // round.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_SYNC_COMPLETE);
                    sendBroadcast(i);
                    syncing = false;
                }
            }
        }
        //khong phai check new modified nua
        if(!check){
            // Runs on the first start and again after stopService has cleared running.
            if(!running){
                //fist run
                Log.v(TAG, "GoogleDriveService running");
                loop = 0;
                context = getApplicationContext();
                sqlitse = new SQLite(context);

                accountName = SettingsActivity.getConfigCloud(context, "accountName", "");
                // Exponential back-off lets the credential retry token requests that fail.
                credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SettingsActivity.GGSCOPES))
                        .setBackOff(new ExponentialBackOff());
                credential.setSelectedAccountName(accountName);
                // If the stored name matches no account the credential can use, the selected name
                // comes back null and the service stops.
                if(credential.getSelectedAccountName() != null){
                    // All three are per-account settings and are null when never stored.
                    lastModified = SettingsActivity.getConfigCloud(context, GoogleDrive.getKeyPrefLastModifiedTime(accountName), null);
                    pageToken = SettingsActivity.getConfigCloud(context, GoogleDrive.getKeyPrefTokenChange(accountName), null);
                    appFolderID = SettingsActivity.getConfigCloud(context, GoogleDrive.getKeyPrefAppFolder(accountName), null);
                    transport = AndroidHttp.newCompatibleTransport();
                    jsonFactory = JacksonFactory.getDefaultInstance();
                    running = true;
                }else {
                    Log.v(TAG, "accountName null");
                    // khi account name khac null va khong the lay service dc, thong bao cho user reAuthentication
                    if (accountName != null && accountName.length() > 0) {
                        SettingsActivity.notifyAuthentication(context, false, accountName, Recorder.STORAGE_CLOUD_GG);
                    }
                    stopService();
                    return START_NOT_STICKY;
                }
            }

            // The queue is changed under processingID so workers never pick an entry while it is
            // being rebuilt.
            synchronized (processingID){
                // A full round is queued only when none is in progress. Otherwise this start just
                // falls through to startThread.
                if(type == TYPE_SYNC && !syncing){
                    // chua queue file nao ca
                    // queue all delete
                    // queue all change note
                    Map<String, Map<String,String>> deletes = Sync.getActions(Recorder.STORAGE_CLOUD_GG, accountName, CHECK_DELETE, true);
                    Map<String, Map<String,String>> notes = Sync.getActions(Recorder.STORAGE_CLOUD_GG, accountName, "note", true);

                    syncing = true;

                    // queue check new modified recording -> idFile = 0
                    SyncObject sy = new SyncObject();
                    sy.action = "checkModified";
                    sy.idFile = "0";
                    sy.recordingID = 0;
                    ids.put("0", sy);

                    // check delete
                    for (String id : deletes.keySet()){
                        SyncObject s = new SyncObject();
                        s.action = CHECK_DELETE;
                        s.idFile = id;
                        s.createdTime = 0;
                        ids.put(id, s);
                        deleted.add(s.idFile);
                    }
                    // check change note
                    for (String id : notes.keySet()){
                        Map<String, String> s = notes.get(id);
                        // recordingID and createdTime come from stored strings. A non-numeric
                        // value throws NumberFormatException out of onStartCommand.
                        int recordingID = Integer.parseInt(s.get("recordingID"));

                        SyncObject s1 = new SyncObject();
                        s1.recordingID = recordingID;
                        s1.idFile = id;
                        s1.action = "note";
                        s1.note = s.get("value");
                        s1.createdTime = Long.parseLong(s.get("createdTime"));
                        ids.put(id, s1);
                    }
                }
                // neu ton tai id chinh xac, va action = delete, hoac
                // append them vao danh sach can check modified time
                // neu nhu modified time trong thread khac hon thread hien tai -> conflic id
                else if(type == TYPE_OBJECT) {
                    // data is the JSON that SyncObject.toString produces. Any missing or mistyped
                    // field sets parseError, and the request is then ignored.
                    SyncObject sy = new SyncObject(data);
                    if(!sy.parseError){
                        if(ids.containsKey(sy.idFile)){
                            // neu type note (append note) va modified > -> replace
                            // neu delete thi replace
                            //delete uu tien cao hon
                            if(sy.action.equals(CHECK_DELETE) || (ids.get(sy.idFile).action.equals("note") && ids.get(sy.idFile).createdTime < sy.createdTime)){
                                ids.put(sy.idFile, sy);
                            }
                        }
                        else{
                            ids.put(sy.idFile, sy);
                        }
                        //remove khoi error ID
                        if(errorIDs.containsKey(sy.idFile)){
                            errorIDs.remove(sy.idFile);
                        }
                    }
                }
                // data = id
                else if(type == TYPE_IDS) {
                    //add ids into thread ID
                    List<String> idList = parseIdList(data);
                    // Builds one "?" per id, after the account name parameter. For example, ids
                    // [4, 9] give "?,?" and args [accountName, "4", "9"].
                    StringBuilder placeholders = new StringBuilder();
                    String[] args = new String[idList.size() + 1];
                    args[0] = accountName;
                    for (int k = 0; k < idList.size(); k++) {
                        if (k > 0) {
                            placeholders.append(",");
                        }
                        placeholders.append("?");
                        args[k + 1] = idList.get(k);
                    }
                    // The column order here fixes the cursor indices 1 to 5 read below.
                    Cursor cursor = SQLite.link.rawQuery("SELECT id,idFile,action,value,createdTime,recordingID FROM syncCloud WHERE storage="+Recorder.STORAGE_CLOUD_GG+
                            " AND accountName=? AND id IN ("+placeholders+")", args);
                    if(cursor.getCount() > 0){
                        while (cursor.moveToNext()) {
                            // Rows whose file ID is already queued are skipped, so within one
                            // batch the first row for each file is the one that gets queued.
                            if(!ids.containsKey(cursor.getString(1))) {
                                SyncObject sy = new SyncObject();
                                sy.idFile = cursor.getString(1);
                                sy.action = cursor.getString(2);
                                sy.note = cursor.getString(3);
                                sy.createdTime = cursor.getLong(4);
                                sy.recordingID = cursor.getInt(5);

                                if(ids.containsKey(sy.idFile)){
                                    // neu type note (append note) va modified > -> replace
                                    // neu delete thi replace
                                    //delete uu tien cao hon
                                    if(sy.action.equals(CHECK_DELETE) || (ids.get(sy.idFile).action.equals("note") && ids.get(sy.idFile).createdTime < sy.createdTime)){
                                        ids.put(sy.idFile, sy);
                                    }
                                }
                                else{
                                    ids.put(sy.idFile, sy);
                                }
                                //remove khoi error ID
                                if(errorIDs.containsKey(sy.idFile)){
                                    errorIDs.remove(sy.idFile);
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }

        // Reached by every path that did not return early. It may start workers or stop the
        // service if there is nothing to do.
        startThread(accountName);
        return START_STICKY;
    }

    /**
     * Accepts an optional pair of outer parentheses and strips one pair of matching quotes from
     * each comma-separated part, dropping empty parts. For example, " ('a', \"b\", 3 ) " gives [a,
     * b, 3], and null gives an empty list.
     */
    private static List<String> parseIdList(String data){
        List<String> result = new ArrayList<String>();
        if(data == null){
            return result;
        }
        String s = data.trim();
        if(s.startsWith("(")){
            s = s.substring(1);
        }
        if(s.endsWith(")")){
            s = s.substring(0, s.length() - 1);
        }
        for (String part : s.split(",")){
            String p = part.trim();
            if(p.length() >= 2 && ((p.startsWith("'") && p.endsWith("'")) || (p.startsWith("\"") && p.endsWith("\"")))){
                p = p.substring(1, p.length() - 1);
            }
            if(p.length() > 0){
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Only type and data are carried over. Extras such as accountName or authError are not copied
     * into the new intent.
     */
    private void restart(String data, int type){
        Intent intent = new Intent(this, GoogleDriveService.class);
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        startService(intent);
    }

    /**
     * Before API 23, Wi-Fi is checked first, then mobile unless onlyWIFI is set. From API 23 the
     * active network is used. Every call in this class passes false.
     */
    private boolean checkNetwork(boolean onlyWIFI){
        //kiem tra connect
        boolean connected = false;

        Context context = getApplicationContext();
        ConnectivityManager connMgr =(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(Build.VERSION.SDK_INT < 23){
            NetworkInfo connection = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = connection != null && connection.isConnected();
            // With onlyWIFI set, the result is the Wi-Fi state alone.
            if(onlyWIFI || connected){
                Log.v(TAG, "check connect: ket noi wifi "+connected);
            }
            else{
                connection = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                Log.v(TAG, "check connect: ket noi mobile data "+(connection != null && connection.isConnected()));
                connected =  connection != null && connection.isConnected();
            }
        }
        else {
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()) {
                // mobile data khong tinh khi chi cho phep wifi
                if(!(activeInfo.getType() == ConnectivityManager.TYPE_MOBILE && onlyWIFI)){
                    connected = true;
                }
            }
        }

        return connected;
    }

    /** start new thread */
    private void startThread(String accountName){
        synchronized (processingID) {
            synchronized (processingThread) {
                // kiem tra neu ko con idFile trong list ids
                if((ids.size() == 0 && threads.size() == 0 &&  (errorIDs.size() == 0 || loop >= 3))){
                    stopService();
                }
                // chi start them thread khi accountName trung voi thread dau tien dang chay
                else if(threads.size() <= 0 || threads.get(0).accountName.equals(accountName)){
                    // Moving errors back only when the queue is empty makes each retry a separate
                    // round, counted by loop.
                    if(errorIDs.size() > 0 && ids.size() == 0){
                        // copy all error into ID queue
                        for (String s : errorIDs.keySet()){
                            SyncObject o = errorIDs.get(s);
                            ids.put(s, o);
                        }
                        errorIDs.clear();
                        ++loop;
                    }

                    for(int i = threads.size(); i < MAX_NUMBER_THREAD && i <= ids.size(); i++){
                        SyncThread sThread = new SyncThread(accountName);
                        threads.add(sThread);
                        sThread.start();
                    }
                }
            }
        }

    }

    /**
     * Worker that owns its own Drive client and takes one queued entry at a time. It ends when the
     * queue is empty, when it is told to stop, or on an auth error. On the way out it removes
     * itself and, if it is the last worker, reports to the service.
     */
    private class SyncThread extends Thread{
        /**
         * Set by stopService or by another worker on an auth error, and read between entries.
         */
        private boolean stop = false;
        private Drive mService;
        private final Object processingStop = new Object();
        /**
         * The account at creation time, sent back in the completion report so the service can
         * match it.
         */
        private String accountName = "";
        SyncThread(String a){accountName = a;}

        public boolean isStop() {
            synchronized (processingStop) {return stop;}
        }

        public void setStop(boolean sto) {
            synchronized (processingStop) {stop = sto;}
        }

        @Override
        public void run() {
            // One client per thread, sharing the service's transport, JSON factory and credential.
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setHttpRequestInitializer(new HttpRequestInitializer() {
                        @Override
                        public void initialize(HttpRequest httpRequest) throws IOException {
                            // The credential adds authorization first. Connect and read timeouts
                            // are then raised to 12000 ms each.
                            credential.initialize(httpRequest);
                            //increase timeout
                            httpRequest.setConnectTimeout(12000);
                            httpRequest.setReadTimeout(12000);
                        }
                    })
                    .setRootUrl(GoogleDrive.getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();

            // The stop flag is checked only between entries, so a request already in flight is
            // allowed to finish.
            while (!isStop()) {
                // exclude checkModified -> id = 0
                SyncObject syncObject = null;
                synchronized (processingID){
                    // string data = idFile
                    boolean isNt = ids.size() > 1;
                    for(String id : ids.keySet()){
                        if(id.equals("0") && isNt){
                            continue;
                        }
                        syncObject = ids.get(id);
                        break;
                    }

                    // Removing the entry under the same lock means no two workers can take the
                    // same entry. An empty queue ends the loop.
                    if(syncObject != null){
                        ids.remove(syncObject.idFile);
                    }
                    else break;
                }

                // 0 = coi nhu ko loi
                // 1 = loi khac
                // 2 = loi user revoke
                // 3 = loi folder app bi xoa
                int status = 0;
                // Real actions are marked through Sync.check before the request. "0" has no stored
                // action and is skipped here.
                if(!syncObject.idFile.equals("0")) {
                    check(Recorder.STORAGE_CLOUD_GG, syncObject.idFile, syncObject.action);
                }

                // An action name that matches none of these leaves status at 0, and the entry is
                // simply dropped.
                if(syncObject.action.equals(CHECK_DELETE)){
                    status = delete(mService, syncObject);
                }else if(syncObject.action.equals("note")){
                    status = editNote(mService, syncObject);
                } else if(syncObject.action.equals("checkModified")){
                    status = checkNewModifiedRecording(mService);
                }

                // khi status = 2 (error), khi User Revoke, dung tat ca thread
                // khi status = 3; app folder da bi xoa
                // gui intent de service thong bao reAuthentication cho user
                if(status == 2 || status == 3){
                    synchronized (processingThread) {
                        // The first worker to report an auth error stops every worker, itself
                        // included, and sends a single request. A worker that finds itself already
                        // stopped skips this step.
                        if(!isStop()){
                            for (SyncThread st : threads){
                                st.setStop(true);
                            }
                            Intent it = new Intent(GoogleDriveService.this, GoogleDriveService.class);
                            it.putExtra("type", TYPE_CHECK_NEW_REQUEST);
                            it.putExtra("data", "");
                            it.putExtra("authError", true);
                            it.putExtra("folderDeleted", status == 3 ? true : false);
                            it.putExtra("accountName", accountName);

                            startService(it);
                        }
                    }
                    // Leaves the loop even if this worker had not been stopped by the flag.
                    break;
                }
            }

            // The last worker to leave always reports, even after a stop. The service then decides
            // between completion and starting more work.
            synchronized (processingThread) {
                threads.remove(this);
                if(threads.size() == 0){
                    Log.v(TAG, "goi restart");
                    Intent intent = new Intent(GoogleDriveService.this, GoogleDriveService.class);
                    intent.putExtra("type", TYPE_CHECK_NEW_REQUEST);
                    intent.putExtra("data", "");
                    intent.putExtra("accountName", accountName);

                    startService(intent);
                }
            }
        }

        /**
         * Pushes the note only when it differs from Drive's description and Drive's
         * modifiedTimeNote is not newer than the local edit. For example, cloud 200 and local 150
         * means skip; cloud 100 and local 150 means update. An empty modifiedTimeNote leaves only
         * the text comparison.
         */
        private int editNote(Drive mService, SyncObject s){
            int status = 0;
            try {
                // The update body carries only the description, so only that field changes on
                // Drive.
                File f = new File();
                f.setDescription(s.note);

                //check khi nao edited note
                File cloudFile = mService.files().get(s.idFile).setFields("appProperties,description").execute();
                Log.v(TAG, "" + cloudFile.getDescription());
                String modifiedtimeNote = cloudFile.getAppProperties().get("modifiedTimeNote");
                // neu sync note khop voi cloud -> ko can sync
                // neu note tren cloud moi hon -> ko sync
                if(s.note.equals(cloudFile.getDescription()) || (modifiedtimeNote.length() > 0 && Long.parseLong(modifiedtimeNote) > s.createdTime)){
                    Log.v(TAG, "note tren cloud moi hon nen ko sync");
                }
                else {
                    mService.files().update(s.idFile, f).execute();
                }

                // The pending note is removed both after an upload and after a deliberate skip.
                deleteSync(Recorder.STORAGE_CLOUD_GG, s.idFile, "note", s.createdTime);

            }catch (Exception e){
                status = handleError(e, s);
            }

            return status;
        }

        private int delete(Drive mService, SyncObject s){
            int status = 0;
            try {
                // A file that is already gone fails with "File not found", which handleError
                // treats as done.
                mService.files().delete(s.idFile).execute();
                // The delete record is removed with createdTime 0, the same value set when deletes
                // are queued for a round.
                deleteSync(Recorder.STORAGE_CLOUD_GG, s.idFile, CHECK_DELETE, 0);
                Log.v(TAG, "xoa thanh cong file: "+s.idFile);
            }catch (Exception e){
                status = handleError(e, s);
            }

            return status;
        }

        //delete sync
        private void deleteSync(int storage, String id, String action, long createdTime){
            Sync.delete(storage, id, action, createdTime);
        }

        private void plusErrorSync(int storage, String id, String action){
            Sync.plusError(action, storage, id);
        }

        /**
         * Checks run in order and the first match wins. Not found removes the pending action and
         * returns 0. Offline clears the mark, stops the service and returns 0 without requeueing.
         * An auth failure returns 2. Anything else is queued in errorIDs for retry and returns 1,
         * with a timeout clearing the mark and other errors going through Sync.plusError.
         */
        private int handleError(Exception e, SyncObject s){
            int status = 1;
            // The ""+ prefix keeps a null message from throwing here.
            if(("" + e.getMessage()).contains("File not found")){
                Log.v(TAG, "ko sync vi file da bi xoa truoc do");
                //da xoa file, delete luon
                deleteSync(Recorder.STORAGE_CLOUD_GG, s.idFile, s.action, s.createdTime);
                status = 0;
            }
            else if(!checkNetwork(false)){
                // stop network service
                unCheck(Recorder.STORAGE_CLOUD_GG, s.idFile, s.action);
                // From here on, new starts are sent back through restart() because stopService is
                // set.
                stopSelf();
                stopService = true;
                status = 0;
            }else if((e instanceof GooglePlayServicesAvailabilityIOException) || (e instanceof UserRecoverableAuthIOException)){
                status = 2;
                // disconnect account
                unCheck(Recorder.STORAGE_CLOUD_GG, s.idFile, s.action);
            }else {
                //any error
                synchronized (processingID) {
                    if (("" + e.getMessage()).contains("timeout")) {
                        // add to errorID
                        unCheck(Recorder.STORAGE_CLOUD_GG, s.idFile, s.action);
                        errorIDs.put(s.idFile, s);
                    } else {
                        //other error -> append to table error
                        plusErrorSync(Recorder.STORAGE_CLOUD_GG, s.idFile, s.action);
                        errorIDs.put(s.idFile, s);
                        Log.v(TAG, "handleError : "+ e.getMessage());
                    }
                }
            }

            return status;
        }

        private void check(int storage, String id, String action){
            Sync.check(storage, id, action);
        }

        private void unCheck(int storage, String id, String action){
            Sync.unCheck(storage, id, action);
        }

        /**
         * Lists non-trashed files in the app folder whose "app" property is the app name,
         * optionally only those modified after lastModified. It fetches 100 per page, oldest
         * first, then saves each recording, notifies ServiceUploadGD, and broadcasts every page.
         * Returns 0, 1, or 2 for auth errors.
         */
        private int getRecordings(Drive mService){
            int status = 0;
            // get recording by APP_NAME + folder (+ modifiedTime > lastModifiedTime)
            String query = "appProperties has { key='app' and value='"+context.getString(R.string.app_name)+"' } and trashed = false"+
                    " and '"+appFolderID+"' in parents";
            if(lastModified != null){
                query += " and modifiedTime > '"+lastModified+"' ";
            }

            // A paging token for the file list, which shadows the changes-token field of the same
            // name. The two are unrelated.
            String pageToken = null;
            Log.v(TAG, query);
            try {
                ArrayList<String> recordings = new ArrayList<>();

                do{
                    FileList result = mService.files().list()
                            .setQ(query)
                            .setPageSize(100)
                            .setOrderBy("modifiedTime asc")
                            .setFields("files(name,appProperties,description,id,modifiedTime,permissions,createdTime,size,mimeType),nextPageToken")
                            .setPageToken(pageToken)
                            .execute();
                    List<File> files = result.getFiles();
                    pageToken = result.getNextPageToken();

                    ArrayList<Recorder> recordingsObject = new ArrayList<Recorder>();
                    // If the worker is stopped while a page is being fetched, that page is left
                    // unprocessed and the do-while ends.
                    if(files != null && files.size() > 0 && !isStop()){
                        // Because results are sorted by ascending modifiedTime, the last file on a
                        // page is the newest one, and its time becomes the resume point.
                        String modifiedTime = files.get(files.size()-1).getModifiedTime().toStringRfc3339();
                        recordingsObject.clear();
                        Iterator<File> i = files.iterator();
                        while (i.hasNext()) {
                            File file = i.next();
                            Recorder recording = new Recorder();
                            Map<String, String> info = file.getAppProperties();

                            // A file whose metadata is missing or not numeric is logged and
                            // skipped. An empty modifiedTimeNote is stored as 0.
                            try {
                                recording.setPhoneNumber(info.get("phone"));
                                recording.setRegionCode(info.get("rc"));
                                recording.setDuration(Integer.parseInt(info.get("duration")));
                                recording.setType(Integer.parseInt(info.get("type")));
                                recording.setDateTime(Long.parseLong(info.get("dateTime")));
                                recording.setCreatedTime(Long.parseLong(info.get("createdTime")));
                                recording.setModifiedTimeNote(info.get("modifiedTimeNote").length() > 0 ? Long.parseLong(info.get("modifiedTimeNote")) : 0);

                            }catch (Exception e){
                                // thieu info
                                Log.v(TAG, "check google error: thieu info file "+file.getId()+": "+e.getMessage());
                                continue;
                            }

                            boolean shared = false;
                            // A file counts as shared when any permission has the id
                            // "anyoneWithLink".
                            for (Permission p : file.getPermissions()) {
                                if(p.getId().equals("anyoneWithLink")){
                                    shared = true;
                                    break;
                                }
                            }
                            recording.setShared(shared);

                            recording.setFileNameCloud(file.getName());
                            recording.setExtension(getFileExtension(file.getMimeType()));
                            recording.setNote(file.getDescription());
                            recording.setIdFile(file.getId());
                            recording.setAccountName(accountName);
                            recording.setStorage(Recorder.STORAGE_CLOUD_GG);
                            recording.setResume("");
                            recording.setPath("");
                            recording.setFileSize(file.getSize().intValue());
                            recording.setModifiedTime(file.getModifiedTime().toStringRfc3339());

                            recordingsObject.add(recording);
                        }

                        // A zero id leads to saveRecording, and a zero recording-cloud id leads to
                        // saveCloud, before any broadcast.
                        recordingsObject = Recorder.fillInfoCloudRecordings(recordingsObject);
                        for(Recorder r : recordingsObject){
                            if(r.getId() == 0) {
                                r.saveRecording();
                            }

                            if(r.getRecordingCloudID() == 0) {
                                r.saveCloud();
                            }
                            // broadcast danh sach recordings,
                            String s = r.toString();
                            recordings.add(s);
                            Log.v(TAG, "getRecordings new recording: "+s);

                            // Every listed recording starts ServiceUploadGD with the stop action,
                            // its id and the account.
                            Intent intent = new Intent(context, ServiceUploadGD.class);
                            intent.putExtra("id", r.getId());
                            intent.putExtra("accountName", accountName);
                            intent.setAction("com.dorsabex.callmanager.action.stop");

                            context.startService(intent);
                        }
                        // Saved only after the whole page has been handled. Only the setting
                        // changes; the lastModified field keeps its value from startup.
                        replaceModifiedTime(modifiedTime);
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("recordingsStr", recordings);
                        intent.putExtra("type", "newModified");
                        intent.putExtra("accountName", accountName);
                        intent.setAction(BROADCAST_CHECK);
                        sendBroadcast(intent);
                    }

                    // Cleared per page, so each broadcast carries only that page's recordings.
                    recordings.clear();
                } while (pageToken != null && !isStop());

            }catch (Exception e) {
                Log.v(TAG, "check new modified error: " + e.getMessage());

                // Unlike handleError, nothing is queued for retry here. The status alone goes back
                // to run.
                if ((e instanceof GooglePlayServicesAvailabilityIOException) || (e instanceof UserRecoverableAuthIOException)) {
                    status = 2;
                }
                else{
                    status = 1;
                }
            }

            return status;
        }

        private void replaceModifiedTime(String modifiedTime){
            // Persists under a per-account key, so it is read back as lastModified on the next
            // first start.
            SettingsActivity.setConfigCloud(context, GoogleDrive.getKeyPrefLastModifiedTime(accountName), modifiedTime);
        }

        private void replaceTokenChange(String tokenChange){
            // Persisting after each page means a later run resumes from the last page that was
            // fully handled.
            SettingsActivity.setConfigCloud(context, GoogleDrive.getKeyPrefTokenChange(accountName), tokenChange);
        }

        // khong co pageToken -> get list recordings tu cloud, roi lay start page token
        // co pageToken -> xu ly danh sach changes
        private int checkNewModifiedRecording(Drive mService){
            int status = 0;
            ArrayList<Recorder> recordingsObject = new ArrayList<>();
            ArrayList<String> recordingsID = new ArrayList<>();

            try {
                // With no token, a full listing runs first. The start token is fetched only if
                // that listing returned 0, so a failed listing is repeated next time.
                if(pageToken == null || pageToken.length() == 0){
                    // chua ton tai pageToken tu truoc, ktra full recordingCloud
                    Log.v(TAG, "chua co pageTokenChange");
                    status = getRecordings(mService);
                    if(status == 0){
                        StartPageToken response = mService.changes()
                                .getStartPageToken().execute();
                        // Updating both the field and the setting makes later checks in this
                        // session use the changes feed.
                        pageToken = response.getStartPageToken();
                        replaceTokenChange(pageToken);
                    }
                }

                // check co id trong list ko, co thi luu lai, tiep tu
                // khong co thi dung lai
                else{
                    // Ends on a stop, after the last page, on an exception, or when the app
                    // folder's removal is seen.
                    while (!isStop()) {
                        recordingsID.clear();
                        recordingsObject.clear();

                        // Fetches 70 changes per page from the "drive" space, requesting only the
                        // fields read below.
                        ChangeList changes = mService.changes().list(pageToken)
                                .setFields("changes(file,fileId,removed,time),newStartPageToken,nextPageToken")
                                .setSpaces("drive")
                                .setPageSize(70)
                                .execute();
                        // process changes
                        for (Change change : changes.getChanges()) {
                            // Removals of files this round deleted itself are ignored. The app
                            // folder's removal returns 3 at once, before the token moves on, so
                            // the same change is seen again next time.
                            if(change.getRemoved()){
                                if(deleted.indexOf(change.getFileId()) == -1){
                                    if(appFolderID.equals(change.getFileId())){
                                        // user co xoa folder ggDrive
                                        status = 3;
                                        return  status;
                                    }
                                    // IDs are wrapped in single quotes, and that quoted form is
                                    // what goes to deleteMultiRecordingCloud, the broadcast and
                                    // Sync.delete.
                                    recordingsID.add("'"+change.getFileId()+"'");
                                    Log.v(TAG, "check delete: "+ change.getFileId());
                                }
                            }
                            else if(change.getFile() != null){
                                File file = change.getFile();
                                // Only audio files that this round did not delete are considered.
                                // Audio files without recording metadata are then dropped by the
                                // catch below.
                                if(file.getMimeType().contains("audio/") && deleted.indexOf(file.getId()) == -1){

                                    Map<String, String> info = file.getAppProperties();
                                    Recorder recording = new Recorder();
                                    try {
                                        recording.setPhoneNumber(info.get("phone"));
                                        recording.setRegionCode(info.get("rc"));
                                        recording.setDuration(Integer.parseInt(info.get("duration")));
                                        recording.setType(Integer.parseInt(info.get("type")));
                                        recording.setDateTime(Long.parseLong(info.get("dateTime")));
                                        recording.setCreatedTime(Long.parseLong(info.get("createdTime")));
                                        recording.setModifiedTimeNote(info.get("modifiedTimeNote").length() > 0 ? Long.parseLong(info.get("modifiedTimeNote")) : 0);
                                    }catch (Exception e){
                                        // thieu info
                                        Log.v(TAG, "check google error: thieu info file "+file.getId()+": "+e.getMessage());
                                        continue;
                                    }

                                    boolean shared = false;
                                    for (Permission p : file.getPermissions()) {
                                        if(p.getId().equals("anyoneWithLink")){
                                            shared = true;
                                            break;
                                        }
                                    }
                                    recording.setShared(shared);
                                    recording.setFileNameCloud(file.getName());
                                    recording.setExtension(getFileExtension(file.getMimeType()));
                                    recording.setNote(file.getDescription());
                                    recording.setIdFile(file.getId());
                                    recording.setAccountName(accountName);
                                    recording.setStorage(Recorder.STORAGE_CLOUD_GG);
                                    recording.setResume("");
                                    recording.setPath("");
                                    recording.setFileSize(file.getSize().intValue());
                                    recording.setModifiedTime(file.getModifiedTime().toStringRfc3339());
                                    recordingsObject.add(recording);
                                }
                            }
                        }

                        // Same save, notify and broadcast steps as in getRecordings, done once per
                        // changes page.
                        if(recordingsObject.size() > 0) {
                            recordingsObject = Recorder.fillInfoCloudRecordings(recordingsObject);
                            ArrayList<String> recordings = new ArrayList<>();
                            for (Recorder r : recordingsObject) {

                                if (r.getId() == 0) {
                                    r.saveRecording();
                                }

                                if (r.getRecordingCloudID() == 0) {
                                    r.saveCloud();
                                }
                                // broadcast danh sach recordings,
                                String s = r.toString();
                                recordings.add(s);

                                Log.v(TAG, "new recording: "+s);
                                Intent intent = new Intent(context, ServiceUploadGD.class);
                                intent.putExtra("id", r.getId());
                                intent.putExtra("accountName", accountName);
                                intent.setAction("com.dorsabex.callmanager.action.stop");

                                context.startService(intent);
                            }

                            if (recordings.size() > 0) {
                                Intent intent = new Intent();
                                intent.putStringArrayListExtra("recordingsStr", recordings);
                                intent.putExtra("accountName", accountName);
                                intent.putExtra("type", CHECK_NEW);
                                intent.setAction(BROADCAST_CHECK);
                                sendBroadcast(intent);
                            }
                        }

                        if(recordingsID.size()>0){
                            //delete multi
                            ArrayList<Integer> recordingID = new ArrayList<>();
                            Log.v(TAG, "check delete data: "+Recorder.deleteMultiRecordingCloud(recordingsID, Recorder.STORAGE_CLOUD_GG, recordingID));

                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("ids", recordingsID);
                            intent.putIntegerArrayListExtra("recordingIDs", recordingID);
                            intent.putExtra("type", CHECK_DELETE);
                            intent.putExtra("accountName", accountName);
                            intent.setAction(BROADCAST_CHECK);
                            sendBroadcast(intent);

                            // Pending sync rows for files removed on Drive are dropped so they are
                            // not pushed.
                            Sync.delete(Recorder.STORAGE_CLOUD_GG, recordingsID);
                        }

                        // A null next token marks the last page, and the new start token becomes
                        // the token for the next round. For example, with three pages the next
                        // tokens are saved after pages 1 and 2, and the new start token after page
                        // 3.
                        pageToken = changes.getNextPageToken();
                        // new page token
                        if(pageToken == null){
                            pageToken = changes.getNewStartPageToken();
                            replaceTokenChange(pageToken);
                            // ket thuc, ko can check them
                            break;
                        }
                        // replace tokenChange
                        replaceTokenChange(pageToken);
                    }
                }

            } catch (Exception e) {
                Log.v(TAG, "check delete error: " + e.getMessage());

                // The token stays at the last saved page, so the next check picks up from there.
                if ((e instanceof GooglePlayServicesAvailabilityIOException) || (e instanceof UserRecoverableAuthIOException)) {
                    status = 2;
                }
                else{
                    status = 1;
                }
            }

            return status;
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared database only when this instance opened it.
        if(sqlitse != null){
            SQLite.close();
            sqlitse = null;
        }

        Log.v(TAG, "onDestroy");
        // Balances the acquire in onCreate.
        wakeLock.release();
        super.onDestroy();
    }

    /**
     * Matches the lowercased MIME type by suffix. For example, "audio/MPEG" gives "mp3", and
     * unrecognised types give "".
     */
    public String getFileExtension(String mimeType){
        String extension = "";
        mimeType = mimeType.toLowerCase(Locale.getDefault());

        if(mimeType.endsWith("audio/mpeg")){
            extension = "mp3";
        }
        else if(mimeType.endsWith("audio/amr")){
            extension = "amr";
        }
        else if(mimeType.endsWith("audio/wav")){
            extension = "wav";
        }
        else if(mimeType.endsWith("audio/3gpp")){
            extension = "3gp";
        }

        return extension;
    }

    /**
     * Stores the current time in milliseconds as a string under PREF_KEY_LAST_SYNC.
     */
    public static void setLastSync(Context context){
        SettingsActivity.setConfigCloud(context.getApplicationContext(), PREF_KEY_LAST_SYNC, "" + System.currentTimeMillis());
    }


    /**
     * The queue and the error list are emptied under processingID. deleted is cleared afterwards,
     * outside the lock.
     */
    private void clear(){
        synchronized (processingID) {
            ids.clear();
            errorIDs.clear();
        }

        deleted.clear();
    }

    /**
     * With no workers, the service stops at once. Otherwise the workers are flagged, and the last
     * one's report finds running false, so the completion branch is skipped. startThread then sees
     * an empty queue and no threads, and calls stopService again, which now reaches stopSelf.
     */
    private void stopService(){
        syncing = false;

        synchronized (processingThread) {
            if(threads.size() == 0){
                stopSelf();
                stopService = true;
            }else {
                for (SyncThread st : threads) {
                    st.setStop(true);
                }
            }
        }
        clear();

        running = false;
    }

    /**
     * One queued action. It round-trips through JSON: toString writes it, and the String
     * constructor reads it back, setting parseError if any field is missing or has the wrong type.
     */
    public static class SyncObject{
        String note;
        String action;
        String idFile;
        int recordingID;
        long createdTime;
        boolean parseError = false;

        public SyncObject(){}

        public SyncObject(String o){
            try {
                JSONObject json = new JSONObject(o);

                note = json.getString("note");
                action = json.getString("action");
                idFile = json.getString("idFile");
                recordingID = json.getInt("recordingID");
                createdTime = json.getLong("createdTime");
            }catch (Exception e){
                parseError = true;
            }
        }

        @Override
        public String toString(){
            JSONObject json = new JSONObject();
            String data = "";

            try {
                json.put("note", note);
                json.put("idFile", idFile);
                json.put("action", action);
                json.put("recordingID", recordingID);
                json.put("createdTime", createdTime);

                data = json.toString();
            }catch (Exception e){}

            return data;
        }
    }
}
