/*
 * Wraps the Google Drive API for one account: it builds Drive clients from a shared OAuth2
 * credential, runs each remote operation on an AsyncTask or a plain thread, and reports results
 * through small listener interfaces on the UI thread. A check pages through the app's files in one
 * folder that are newer than a saved modified-time mark, turns their app properties into Recorder
 * rows saved locally, and then reads the Drive change feed to remove local rows whose files were
 * removed remotely. Both the mark and the change token live in per-account preference keys. Delete
 * tasks share a queue and a running count capped at three, while the other tasks stay in
 * asyncTasks until they finish so stopAll can cancel them. Errors are sorted by matching text in
 * the exception message.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one account name and one app folder id, both fixed at construction; every
 * inner task reads credential, accountName and appFolderID from it, so requests for another
 * account need another instance.
 */
public class GoogleDrive
{
    public static final String TAG = "GoogleDrive";
    public static final String PREF_ACCOUNT_NAME = "accountNameGG";
    public static final String PREF_SYNC_NAME = "googleSync";
    public static final String PREF_KEY_TOKEN = "tokenGG";
    public static final String PREF_KEY_DELETE_ERROR = "googleDeleteError";
    public static final String PREF_KEY_HAVE_ERROR = "haveErrorGG";
    public static final String PREF_KEY_EDITNOTE_ERROR = "googleEditNoteError";
    /**
     * These three private keys are prefixes: the static getKeyPref helpers append the account
     * name, so each account keeps its own change token, folder id and modified-time mark.
     */
    private static final String PREF_KEY_TOKEN_CHANGE = "tChangeGG";
    private static final String PREF_APP_FOLDER_ID = "folderGG";
    private static final String PREF_KEY_MODIFIED_TIME = "mTimeGG";
    public static final String PREF_KEY_ROOT_URL = "drive_root_url";
    /**
     * Drive's folder MIME type; the check query excludes it so that only files inside the app
     * folder become recordings.
     */
    public static final String MIME_FLDR = "application/vnd.google-apps.folder";
    /**
     * Action names passed as the first parameter of MakeRequestGoogleTask, where ACTION_GETTOKEN,
     * ACTION_CHECK and ACTION_NOTE choose the branch; ACTION_DELETE also labels Sync calls and
     * marks delete payloads sent to onProgressUpdate.
     */
    public static final String ACTION_CHECK = "check";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_UPLOAD = "upload";
    public static final String ACTION_GETTOKEN = "getToken";
    public static final String ACTION_NOTE = "editNote";
    /**
     * Shared by every Drive client built in this class, so the account selected and the
     * exponential back-off set in the constructor apply to all of them.
     */
    private GoogleAccountCredential credential;
    /**
     * Tasks that stopAll may cancel; each task takes itself out through removeQueue or its own
     * callbacks once it ends.
     */
    private ArrayList<AsyncTask> asyncTasks = new ArrayList<>();
    private Context context;
    private String appFolderID;
    public String accountName = null;
    private SharedPreferences preferences;
    private SharedPreferences prefSync;
    /**
     * Delete tasks waiting to run; the completion callbacks of running delete tasks start entries
     * from here, and stopDelete empties it.
     */
    private ArrayList<DeleteGoogleTask> deleteTasks = new ArrayList<>();
    /**
     * Count of delete tasks believed to be running. It is changed only in onPostExecute and
     * onCancelled, which AsyncTask runs on the UI thread, so those updates never race each other.
     */
    private int totalDeleteThread = 0;

    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not held
     * by the long-lived tasks.
     */
    public GoogleDrive(Context context, String accountName, String appFolderID) {
        this.context = context.getApplicationContext();
        this.appFolderID = appFolderID;
        this.accountName = accountName;
        this.preferences = this.context.getSharedPreferences(SettingsActivity.CLOUD_CONFIG, Context.MODE_PRIVATE);
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SettingsActivity.GGSCOPES))
                .setBackOff(new ExponentialBackOff());
        // The name is set and then read back from the credential; if it comes back null, or none
        // was given, the user is asked to authenticate through SettingsActivity.
        if(accountName!=null) {
            credential.setSelectedAccountName(accountName);
            this.accountName = credential.getSelectedAccountName();
        }
        if (this.accountName == null) SettingsActivity.notifyAuthentication(context);
    }

    /**
     * Opens SettingsActivity with the extra auth=gd. FLAG_ACTIVITY_NEW_TASK is required because
     * the stored context is the application context, not an Activity.
     */
    private void authGoogleDrive() {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("auth", "gd");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns false when there is no active network at all, since getActiveNetworkInfo then
     * returns null.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, including a service that needs
     * updating, counts as unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(context);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Keys of the appProperties map stored on each Drive file. The check parses phone, regionCode,
     * duration, type, dateTime and modifiedTimeNote from it, and Query filters on the appKey
     * literal with the app name as its value.
     */
    public static final class AppProperty {
        public static final String appKey = "app";
        public static final String phone = "phone";
        public static final String regionCode = "rc";
        public static final String duration = "duration";
        public static final String type = "type";
        public static final String dateTime = "dateTime";
        public static final String accountName = "accname";
        public static final String createdTime = "createdTime";
        public static final String modifiedTimeNote = "modifiedTimeNote";
    }

    /**
     * Drive file field names used when building query clauses.
     */
    private static final class Field {
        public static final String mime = "mimeType";
        public static final String name = "name";
        public static final String parents = "parents";
        public static final String owners = "owners";
        public static final String modifiedTime = "modifiedTime";
        public static final String note = "n";
        public static final String trashed = "trashed";
    }

    /**
     * Builds a Drive search string by appending clauses joined with "and", so the order of setter
     * calls is the order of clauses. Values are inserted as given and must not contain a single
     * quote.
     */
    private class Query {
        private String query = "";

        public Query() {
            // Every query starts by restricting results to files whose app property 'app' equals
            // this app's name.
            query = "appProperties has { key='app' and value='" +
                    context.getString(R.string.app_name) + "' } ";
        }

        /**
         * The argument carries both the operator and the quoted value, as in check's ">'<time>'".
         */
        public void queryModifiedTime(String s) {
            query += " and " + Field.modifiedTime + " "+s;
        }

        public void queryCreatedTime(String s) {
            query += " and " + "createdTime "+s;
        }

        /**
         * Inserts a literal true or false; the space before "=" is accepted by the query syntax.
         */
        public void setTrashed(boolean b) {
            query += " and " + Field.trashed + " =" + (b ? "true" : "false") + " ";
        }

        /**
         * The argument supplies the operator with no space added before it; check passes "!='" +
         * MIME_FLDR + "'", which yields mimeType!='...folder'.
         */
        public void setMimeType(String s) {
            query += " and " + Field.mime + s + " ";
        }

        /**
         * Produces "'<id>' in parents", which limits results to direct children of that folder.
         */
        public void setParent(String parentId) {
            query += " and '" + parentId + "' in " + Field.parents + " ";

        }

        @Override
        public String toString() {
            return query;
        }
    }

    public interface OnDeleteListener {
        void onComplete();
    }

    /**
     * Deletes one Drive file by id, updates the local sync records, and then starts more queued
     * delete tasks so that no more than three run at once.
     */
    public class DeleteGoogleTask extends AsyncTask<String, Integer, String> {
        private OnErrorListener onErrorListener = null;
        private OnDeleteListener onDeleteListener = null;
        private Exception mLastError = null;
        private Drive mService = null;
        /**
         * The file id comes from setId, not from the execute parameters, so setId must be called
         * before the task runs.
         */
        private String id;
        /**
         * When set before the task runs, doInBackground skips the remote delete, and the
         * completion callbacks stop starting queued tasks.
         */
        private boolean stop = false;

        /**
         * Each task builds its own Drive client, reading the root URL setting at construction
         * time.
         */
        public DeleteGoogleTask() {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setRootUrl(getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();
        }

        public OnErrorListener getOnErrorListener() {
            return onErrorListener;
        }

        public void setStop(boolean b) {
            stop = b;
        }

        public String getId(){
            return id;
        }

        public void setId(String ID){
            id = ID;
        }

        public void setOnErrorListener(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
        }

        public OnDeleteListener getOnDeleteListener() {
            return onDeleteListener;
        }

        public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        @Override
        protected String doInBackground(String... params) {
            SQLite db = new SQLite(context);
            // Sync.check comes first for this id, and Sync.unCheck below is its counterpart when
            // the delete is skipped.
            Sync.check(Recorder.STORAGE_CLOUD_GG,id,ACTION_DELETE);
            if(!stop) {
                try {
                    mService.files().delete(id).execute();
                    Sync.delete(Recorder.STORAGE_CLOUD_GG,id, GoogleDrive.ACTION_DELETE,0);
                } catch (Exception e) {
                    // A message containing "File not found" means the file is already gone, so the
                    // local sync entry is cleared just as for a successful delete.
                    if(("" + e.getMessage()).contains("File not found")){
                        Sync.delete(Recorder.STORAGE_CLOUD_GG,id, GoogleDrive.ACTION_DELETE,0);
                    }
                    else if(!(""+e.getMessage()).contains("timeout")) {
                        Sync.plusError(ACTION_DELETE,Recorder.STORAGE_CLOUD_GG,id);
                        mLastError = e;
                        // Any other error increments the sync error count and cancels the task, so
                        // onCancelled runs instead of onPostExecute and reports mLastError.
                        cancel(true);
                    }
                }
            }
            else{
                Sync.unCheck(Recorder.STORAGE_CLOUD_GG,id,ACTION_DELETE);
            }
            // The SQLite instance opened above is released through the static close, whatever path
            // was taken.
            SQLite.close();
            return null;
        }

        @Override
        protected void onPostExecute(String strings) {
           // The finished task leaves both lists and the running count before queued tasks are
           // started.
           deleteTasks.remove(this);
            asyncTasks.remove(this);
            totalDeleteThread--;
            // Start queued delete tasks, keeping at most three running at once
            if(totalDeleteThread<=2 && !stop) {
                Iterator<DeleteGoogleTask> i = deleteTasks.iterator();
                while (i.hasNext()) {
                    DeleteGoogleTask a = i.next();
                    // Only tasks not yet running are started. For example, with the count at 3, a
                    // finishing task drops it to 2; one queued task starts, the count returns to
                    // 3, and the loop breaks.
                    if (a.getStatus()!= Status.RUNNING
                            ) {
                        a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a.getId());
                        totalDeleteThread++;
                        Log.v("thu","goi thread delete");
                        if(totalDeleteThread>2) break;
                    }
                }
            }
            // The listener is called on every normal finish, including a skipped (stopped) delete
            // and a timeout.
            if(onDeleteListener!=null){
                onDeleteListener.onComplete();
            }
        }

        /**
         * Runs the same list cleanup and queue scheduling as onPostExecute, so a failed delete
         * still frees its slot for the next queued task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            boolean sync = false;
            // If the stored error mentions a missing file, completion is reported instead of an
            // error.
            if(mLastError!=null){
                if(("" + mLastError.getMessage()).contains("File not found")){
                    Log.v(TAG,"sync delete file da bi xoa truoc do");
                    sync = true;
                }
            }
            if(mLastError!=null){
                Log.v(TAG,"delete onError: " + mLastError.getMessage());
            }
                deleteTasks.remove(this);
                asyncTasks.remove(this);
                totalDeleteThread--;
                if (totalDeleteThread <= 2 && !stop) {
                    Iterator<DeleteGoogleTask> i = deleteTasks.iterator();
                    while (i.hasNext()) {
                        DeleteGoogleTask a = i.next();
                        if (a.getStatus() != Status.RUNNING
                                ) {
                            a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a.getId());
                            totalDeleteThread++;
                            Log.v("thu", "goi thread delete");
                            if (totalDeleteThread > 2) break;
                        }
                    }
                }
                // Either completion or the error is reported, never both; with no listener set,
                // nothing is reported.
                if(sync) {
                    if(onDeleteListener!=null)
                        onDeleteListener.onComplete();
                }
                else if (onErrorListener != null) {
                    onErrorListener.onError(mLastError);
                }
        }
    }

    /**
     * Callbacks for a per-item transfer with an init step, a completion carrying the Drive file,
     * and byte progress.
     */
    public interface OnProgressListener {
        void onComplete(com.google.api.services.drive.model.File result);

        void onInit(Object item);

        void onProgressChanged(int bytesDownloaded, int progress);
    }

    /**
     * Download callbacks: bytes so far and a 0–100 percentage, then completion.
     */
    public interface OnDownloadListener {
        void onComplete();

        void onProgressChanged(int bytesDownloaded, int progress);
    }

    /**
     * Streams one Drive file's content into a FileOutputStream supplied by the caller, publishing
     * progress as chunks arrive.
     */
    public class DownloadGoogleTask extends AsyncTask<String, Integer, File> {
        private Exception mLastError = null;
        private OnDownloadListener onDownloadListener = null;
        private OnErrorListener onErrorListener = null;
        /**
         * Set by the caller before cancelling, so the error passed to onErrorListener is an
         * Exception with the message "cancel" rather than the I/O failure the closed stream
         * produces.
         */
        private boolean cancelDownload = false;
        /**
         * Owned by the caller; the task closes it only when it is cancelled while the download is
         * in progress.
         */
        private FileOutputStream fileOutputStream;
        private Drive mService;

        public DownloadGoogleTask() {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setRootUrl(getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();
        }

        public FileOutputStream getFileOutputStream() {
            return fileOutputStream;
        }

        public void setFileOutputStream(FileOutputStream fileOutputStream) {
            this.fileOutputStream = fileOutputStream;
        }

        public boolean isCancelDownload() {
            return cancelDownload;
        }

        public void setCancelDownload(boolean b) {
            cancelDownload = b;
        }

        public OnDownloadListener getOnDownloadListener() {
            return onDownloadListener;
        }

        public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
            this.onDownloadListener = onDownloadListener;
        }

        public OnErrorListener getOnErrorListener() {
            return onErrorListener;
        }

        public void setOnErrorListener(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
        }

        @Override
        protected File doInBackground(final String... params) {
            if (!isCancelled()) {
                String id = params[0];
                try {
                    // A first request fetches only the size, which is needed as the denominator
                    // for the progress percentage; a second request then downloads the media.
                    com.google.api.services.drive.model.File savedFile = mService.files().get(id).setFields("size").execute();
                    final int total = savedFile.getSize().intValue();
                    com.google.api.services.drive.Drive.Files.Get getResult = mService.files().get(id);
                    final MediaHttpDownloader downloader = getResult.getMediaHttpDownloader();
                    // Files under 10485760 bytes (10 MiB) download in 614400-byte chunks, and
                    // larger ones in chunks of 1228800 bytes.
                    if (total < 10485760) {
                        downloader.setChunkSize(614400);
                    } else {
                        downloader.setChunkSize(1228800);
                    }
                    downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                            int bytesDownloaded = (int) (downloader.getNumBytesDownloaded());
                            // Worked case: 307200 bytes of a 614400-byte file gives (307200 /
                            // 614400.0) × 100 = 50. Float division avoids integer truncation to 0.
                            int progress = (int) ((bytesDownloaded / (float) total) * 100);
                            publishProgress(bytesDownloaded, progress);
                            // On cancellation, the output stream is closed so the following write
                            // fails, ending executeMediaAndDownloadTo in the catch below.
                            if (isCancelled()) {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                    fileOutputStream = null;
                                }
                                downloader.setChunkSize(0);
                            }
                        }
                    });
                    getResult.executeMediaAndDownloadTo(fileOutputStream);
                } catch (Exception ex) {
                    // A caller-requested cancel replaces the real exception so the listener can
                    // tell it apart from a network failure.
                    if (cancelDownload) ex = new Exception("cancel");
                    mLastError = ex;
                    Log.v(TAG, "download " + id + " loi: " + ex.getMessage());
                    cancel(true);
                }
            }
            return null;
        }

        /**
         * Reports mLastError, which may be null if the task was cancelled from outside before any
         * failure, and then drops the task from asyncTasks.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.v(TAG, "download onCancelled");
            if (onErrorListener != null) {
                onErrorListener.onError(mLastError);
            }
            removeQueue(this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is bytes downloaded and values[1] is the percentage, in the order passed
            // to publishProgress.
            if (onDownloadListener != null) {
                onDownloadListener.onProgressChanged(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            onDownloadListener.onComplete();
            removeQueue(this);
        }
    }

    public interface OnUpdateNoteListener {
        void onComplete(String time);
    }

    /**
     * Check callbacks: onCompletePage receives each saved page of recordings, delete receives ids
     * removed remotely (still wrapped in single quotes), and onComplete is called once at the end.
     */
    public interface OnCheckListener {
        void onComplete();

        void onCompletePage(ArrayList<Recorder> listRecordingPage);

        void onFileError(String phone);

        void delete(ArrayList<String> objects, String accountName);
    }

    public interface OnErrorListener {
        public void onError(Exception ex);
    }

    public interface OnCopyListener{
        public void onComplete(String id);
    }

    public interface OnUploadFileListener {
        public void onComplete(com.google.api.services.drive.model.File result);
    }

    /**
     * Runs one action per execution, chosen by params[0]: fetch an OAuth token, sync the app
     * folder into the local database, or push a note to a file's description.
     */
    public class MakeRequestGoogleTask extends AsyncTask<String, String, List<String>> {
        private Exception mLastError = null;
        OnCheckListener onCheckListener = null;
        OnErrorListener onErrorListener = null;
        OnGetTokenListener onGetTokenListener = null;
        OnUpdateNoteListener onUpdateNoteListener = null;
        /**
         * id, recordingID and createdTime are filled only by the note action, so its error path
         * can name the right Sync entry.
         */
        private String id = "";
        private int recordingID = 0;
        private Drive mService = null;
        private long createdTime;
        private String action;

        public MakeRequestGoogleTask() {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setRootUrl(getRootUrl(context))
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();
        }

        public OnUpdateNoteListener getOnUpdateNoteListener() {
            return onUpdateNoteListener;
        }

        public void setOnUpdateNoteListener(OnUpdateNoteListener onUpdateNoteListener) {
            this.onUpdateNoteListener = onUpdateNoteListener;
        }

        public OnCheckListener getOnCheckListener() {
            return onCheckListener;
        }

        public void setOnCheckListener(OnCheckListener onCheckListener) {
            this.onCheckListener = onCheckListener;
        }

        public OnErrorListener getOnErrorListener() {
            return onErrorListener;
        }

        public void setOnErrorListener(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
        }

        public OnGetTokenListener getOnGetTokenListener() {
            return onGetTokenListener;
        }

        public void setOnGetTokenListener(OnGetTokenListener onGetTokenListener) {
            this.onGetTokenListener = onGetTokenListener;
        }

        /**
         * Maps a Drive MIME type to a file extension; for example, audio/3gpp maps to 3gp, and any
         * type not listed maps to an empty string.
         */
        public String getFileExtension(String mimeType) {
            return mimeType.equals("audio/mpeg")?"mp3":
                    mimeType.equals("audio/amr")?"amr":
                            mimeType.equals("audio/wav")?"wav":
                                    mimeType.contains("3gpp")?"3gp":"";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {
            // The action is stored on the task, so tasks running at once keep their own.
            // onProgressUpdate and onPostExecute read it back to choose their branch.
            action = params[0];
            List<String> dataReturn = new ArrayList<>();
            // Read once here; a cancel arriving later does not interrupt the paging loops below.
            boolean dc = isCancelled();
            try {
                if (!dc) {
                    if (action.equals(ACTION_GETTOKEN)) {
                        dataReturn.add(credential.getToken());
                    } else if (action.equals(ACTION_CHECK)) {
                        Query q = new Query();
                        q.setTrashed(false);
                        q.setMimeType("!='" + MIME_FLDR + "'");
                        q.setParent(appFolderID);
                        // With no mark, every file in the folder is listed; with one, only files
                        // modified strictly after it are.
                        if(params[1]!=null)
                        q.queryModifiedTime(">'"+params[1]+"'");
                        String pageToken = null;
                        SQLite db = new SQLite(context);
                        // Pages of up to 100 files come back in ascending creation order;
                        // pageToken starts as null for the first page and ends the loop once Drive
                        // returns no next page.
                        do {
                            // dataReturn is reused as the payload for each page, so it is cleared
                            // first to keep earlier pages' rows from being sent again.
                            dataReturn.clear();
                            FileList result = mService.files().list()
                                    .setQ(q.toString())
                                    .setPageSize(100)
                                    .setOrderBy("createdTime asc")
                                    .setFields("files(name,appProperties,description,id,modifiedTime,createdTime,mimeType),nextPageToken")
                                    .setPageToken(pageToken).execute();
                            List<com.google.api.services.drive.model.File> files = result.getFiles();
                            pageToken = result.getNextPageToken();
                            ArrayList<Recorder> listRecordingPage = new ArrayList<>();
                            Map<String, String> m;
                            if (files != null && files.size() > 0) {
                                listRecordingPage.clear();
                                for (com.google.api.services.drive.model.File f : files) {
                                    Recorder r = new Recorder();
                                    m = f.getAppProperties();
                                    try {
                                        r.setPhoneNumber(m.get(AppProperty.phone));
                                        r.setRegionCode(m.get(AppProperty.regionCode));
                                        // Any missing or non-numeric property throws here, and
                                        // that file is skipped without stopping the page.
                                        r.setDuration(Integer.parseInt(m.get(AppProperty.duration)));
                                        r.setType(Integer.parseInt(m.get(AppProperty.type)));
                                        r.setDateTime(Long.parseLong(m.get(AppProperty.dateTime)));
                                        // An empty modifiedTimeNote is stored as 0 rather than
                                        // failing the parse.
                                        r.setModifiedTimeNote(m.get(AppProperty.modifiedTimeNote).length()>0?Long.parseLong(m.get(AppProperty.modifiedTimeNote)):0);
                                    } catch (Exception e) {
                                        Log.v(TAG, "check google error: thieu info file " + f.getId() + ": " + e.getMessage());
                                        continue;
                                    }
                                    r.setExtension(getFileExtension(f.getMimeType()));
                                    r.setNote(f.getDescription());
                                    r.setIdFile(f.getId());
                                    r.setAccountName(accountName);
                                    r.setStorage(Recorder.STORAGE_CLOUD_GG);
                                    r.setResume("");
                                    r.setPath("");
                                    r.setModifiedTime(f.getModifiedTime().toStringRfc3339());
                                    listRecordingPage.add(r);
                                }
                                // This is read from the last file of the page, so files skipped
                                // above for missing properties still move the mark forward. It is
                                // saved after every page, so pages already stored keep their mark
                                // if a later page fails.
                                String lastModifiedTime = files.get(files.size()-1).getModifiedTime().toStringRfc3339();
                                // Saving happens only after fillInfoCloudRecordings has processed
                                // the whole page, and only the rows it returns are saved and
                                // published.
                                listRecordingPage = Recorder.fillInfoCloudRecordings(listRecordingPage);
                                if (listRecordingPage.size() > 0) {
                                    // The "add" marker at index 0 tells onProgressUpdate to
                                    // rebuild the remaining strings as Recorder objects.
                                    dataReturn.add(0,"add");
                                    for (Recorder r : listRecordingPage) {
                                        r.saveRecording();
                                        r.saveCloud();
                                        dataReturn.add(r.toString());
                                    }
                                    String[] s = new String[dataReturn.size()];
                                    publishProgress(dataReturn.toArray(s));
                                }
                                SharedPreferences.Editor e = preferences.edit();
                                e.putString(getKeyPrefLastModifiedTime(accountName),lastModifiedTime);
                                e.apply();
                            }
                        } while (pageToken != null);

                        // The change token is kept per account. On the first check it is only
                        // seeded from getStartPageToken, so removals made before then are not
                        // replayed.
                        String changeToken = preferences.getString(getKeyPrefTokenChange(accountName), null);
                        if (changeToken == null) {
                            changeToken = mService
                                    .changes()
                                    .getStartPageToken()
                                    .execute()
                                    .getStartPageToken();
                            SharedPreferences.Editor e = preferences.edit();
                            e.putString(getKeyPrefTokenChange(accountName), changeToken);
                            e.apply();
                        } else {
                            ChangeList changes = null;
                            ArrayList<String> listIdDelete = new ArrayList<>();
                            do {
                                // Each page's removals are handled and published separately, then
                                // the list is cleared for the next page.
                                listIdDelete.clear();
                                changes = mService.changes().
                                        list(changeToken)
                                        .setFields("changes(fileId,removed),newStartPageToken,nextPageToken")
                                        .setSpaces("drive")
                                        .setPageSize(100)
                                        .execute();

                                for (Change c : changes.getChanges()) {
                                    if (c.getRemoved()) {
                                        // Ids are wrapped in single quotes before being passed to
                                        // the local delete calls, and the listener receives them
                                        // in the same form.
                                        listIdDelete.add("'" + c.getFileId() + "'");
                                        Log.v(TAG, "check delete: " + c.getFileId());
                                    }
                                }
                                if (listIdDelete.size() > 0) {
                                    ArrayList<Integer> affectedListId = new ArrayList<Integer>();
                                    Log.v(TAG, "check delete: " + Recorder.deleteMultiRecordingCloud(listIdDelete, Recorder.STORAGE_CLOUD_GG, affectedListId));
                                    Sync.delete(Recorder.STORAGE_CLOUD_GG,listIdDelete);
                                    // ACTION_DELETE is prepended as the payload marker for
                                    // onProgressUpdate, which strips it again before calling the
                                    // listener.
                                    listIdDelete.add(0, GoogleDrive.ACTION_DELETE);
                                    String[] s = new String[listIdDelete.size()];
                                    publishProgress(listIdDelete.toArray(s));
                                }
                                // Only the last page of changes carries newStartPageToken; that
                                // value, not a page token, is stored for the next check.
                                changeToken = changes.getNextPageToken();
                            } while (changeToken != null);
                            SharedPreferences.Editor e = preferences.edit();
                            e.putString(getKeyPrefTokenChange(accountName), changes.getNewStartPageToken());
                            e.apply();
                        }
                        SQLite.close();
                    }
                    else if (action.equals(ACTION_NOTE)) {
                        // The remote note is replaced only if its text differs and the stored note
                        // time is empty or older than createdTime. For example, with a stored time
                        // of 1000 and a createdTime of 1500, the update runs; with a stored time
                        // of 2000, it is skipped.
                        id = params[1];
                        String newNote = params[2];
                        createdTime = Long.parseLong(params[3]);
                        recordingID = Integer.parseInt(params[4]);
                        Map<String, String> mapNote = new HashMap<>();
                        com.google.api.services.drive.model.File file = mService.files().get(id).setFields("appProperties,description,modifiedTime").execute();
                        String oldModifiedTime = file.getAppProperties().get(AppProperty.modifiedTimeNote);
                        if (!newNote.equals(file.getDescription())) {
                            if (oldModifiedTime.length()==0||Long.parseLong(oldModifiedTime) < createdTime) {
                                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                                fileMetadata.setDescription(newNote);
                                Map<String, String> m = new HashMap<>();
                                m.put(AppProperty.modifiedTimeNote, createdTime + "");
                                fileMetadata.setAppProperties(m);
                                file = mService.files().update(id, fileMetadata)
                                        .setFields("appProperties,description,modifiedTime").execute();
                            }
                        }
                        Map<String, String> results = file.getAppProperties();
                        SQLite db = new SQLite(context);
                        // The local sync entry and modified time are updated whether or not the
                        // remote update ran, using the file's current modifiedTime.
                        Sync.delete(Recorder.STORAGE_CLOUD_GG, id, "note", createdTime);
                        Recorder.updateModifiedTime(recordingID,file.getModifiedTime().toStringRfc3339());
                        SQLite.close();
                        // The file's modifiedTime is the single result value that onPostExecute
                        // passes to onUpdateNoteListener.
                        dataReturn.add(file.getModifiedTime().toStringRfc3339());
                    }
                }
            } catch (Exception e) {
                // Note errors follow the same rules as delete: a missing file clears the Sync
                // entry, a timeout is left to retry, and anything else counts an error and cancels
                // the task.
                if (action.equals(ACTION_NOTE)) {
                    SQLite db = new SQLite(context);
                    if(("" + e.getMessage()).contains("File not found")){
                        Sync.delete(Recorder.STORAGE_CLOUD_GG,id,"note",createdTime);
                    }
                    else if(!(""+e.getMessage()).contains("timeout")) {
                        Sync.plusError("note",Recorder.STORAGE_CLOUD_GG,id);
                        mLastError = e;
                        cancel(true);
                    }
                    SQLite.close();
                } else {
                    // For ACTION_GETTOKEN and ACTION_CHECK, any error cancels the task, and
                    // onErrorListener receives it in onCancelled. The check's database is closed.
                    if (action.equals(ACTION_CHECK)) SQLite.close();
                    mLastError = e;
                    cancel(true);
                }
                Log.v(TAG, "MakeRequestGoogleTask error: " + e.getMessage());
            }
            // After a note timeout, the task is not cancelled and this list is empty, so
            // onPostExecute's get(0) throws and the listener receives null.
            return dataReturn;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The check action is the only one that publishes progress; values[0] is the marker
            // chosen in doInBackground.
            if (onCheckListener != null && action.equals(ACTION_CHECK)) {
                if (values[0].equals("add")) {
                    ArrayList<Recorder> listRecorderPage = new ArrayList<>();
                    for(int i = 1 ; i < values.length;i++){
                        Recorder r = new Recorder(values[i]);
                        listRecorderPage.add(r);
                    }
                    onCheckListener.onCompletePage(listRecorderPage);
                } else if (values[0].equals(GoogleDrive.ACTION_DELETE)) {
                    ArrayList<String> ids = new ArrayList<>(Arrays.asList(values));
                    ids.remove(0);
                    onCheckListener.delete(ids, accountName);
                }
            }
        }

        @Override
        protected void onPostExecute(List<String> output) {
            super.onPostExecute(output);
            // Each action's listener is called only in its own branch; a token result of null
            // means no token was added.
            if (action.equals(ACTION_GETTOKEN)) {
                String token = null;
                if (output.size() > 0)
                    token = output.get(0);
                if (onGetTokenListener != null)
                    onGetTokenListener.onComplete(token);
            } else if (action.equals(ACTION_CHECK)) {
                if (onCheckListener != null)
                    onCheckListener.onComplete();
            } else if (action.equals(ACTION_NOTE)) {
                if (onUpdateNoteListener != null) {
                    try {
                        onUpdateNoteListener.onComplete(output.get(0));
                    } catch (Exception e) {
                        Log.v(TAG, "onPostExecute note error: " + e.getMessage());
                        onUpdateNoteListener.onComplete(null);
                    }
                }
            }
            // The task leaves asyncTasks and drops its listeners so it holds no callers'
            // references once it is done.
            removeQueue(this);
            reset();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The error listener runs only when a failure was recorded; a cancel from stopAll
            // leaves mLastError null, so no callback is made.
            if (mLastError != null) {
                if (onErrorListener != null)
                    onErrorListener.onError(mLastError);
                Log.v(TAG, "onCancelled error: " + mLastError.getMessage());
            }
            reset();
            removeQueue(this);
        }

        /**
         * Clears all four listeners; it is called after every finish or cancel.
         */
        void reset() {
            onCheckListener = null;
            onErrorListener = null;
            onGetTokenListener = null;
            onUpdateNoteListener = null;

        }

    }

    public interface OnGetTokenListener {
        void onComplete(String token);
    }

    public interface OnGetShareableLink {
        void onComplete(boolean error);
        void fileDeleted();
    }

    /**
     * Per-account key: for example, account "acct1" gives "folderGG" + "acct1" = "folderGGacct1".
     * The other two helpers follow the same pattern with their own prefixes.
     */
    public static String getKeyPrefAppFolder(String accountName) {
        return PREF_APP_FOLDER_ID+accountName;
    }

    public static String getKeyPrefTokenChange(String accountName) {
        return PREF_KEY_TOKEN_CHANGE+accountName;
    }

    /**
     * Builds a media URL by placing the id between a fixed host path and an alt=media query.
     */
    public String getUrlMedia(String id){
        return "https://googledrive.com/host/"+id+"?alt=media";
    }

    public static String getKeyPrefLastModifiedTime(String accountName) {
        return PREF_KEY_MODIFIED_TIME+accountName;
    }

    /**
     * Root URL of the Drive API, from the setting PREF_KEY_ROOT_URL (a bare origin with a trailing
     * slash, e.g. http://127.0.0.1:8089/ for the Drive stand-in). Default: Drive's own.
     */
    public static String getRootUrl(Context context) {
        // Read on every call, so a changed setting affects only Drive clients built afterwards.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_ROOT_URL, Drive.DEFAULT_ROOT_URL);
    }

    public void copy(String id, final OnCopyListener onCopyListener){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }

    /**
     * Turns public link sharing on or off for one file on a background thread, then reports the
     * result on the UI thread of the Activity held when the call began.
     */
    public void setShareable(WeakReference<Activity> weakReference, final String idFile,final boolean shareable, final OnGetShareableLink onGetShareableLink){
        // The Activity is taken from the weak reference once, at call time; if it is already gone,
        // the network call still runs but no callback is made.
        final Activity activity = weakReference.get();
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        com.google.api.services.drive.Drive mService = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(getRootUrl(context))
                .setApplicationName(context.getResources().getString(R.string.app_name))
                .build();
        // When sharing, the permission grants the reader role to anyone; when unsharing, the fixed
        // permission id anyoneWithLink is deleted instead.
        final Permission permission = new Permission();
        if(shareable) {
            permission.put("role", "reader");
            permission.put("type", "anyone");
        }
        Thread thread = new Thread(new Runnable() {
            boolean error = false;
            boolean fileDeleted = false;
            @Override
            public void run() {
                try {
                    if (shareable)
                        mService.permissions().create(idFile, permission).execute();
                    else
                        mService.permissions().delete(idFile, "anyoneWithLink").execute();
                }
                catch (Exception e){
                    // A missing file calls fileDeleted instead of onComplete.
                    if(("" + e.getMessage()).contains("File not found")){
                        fileDeleted = true;
                    }
                    else if(shareable||(!shareable&&!("" + e.getMessage()).contains("Permission not found"))) {
                        error = true;
                        Log.v(TAG,"getShareablelink error: "+e.getMessage());
                    }
                }
                if(activity!=null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!fileDeleted)
                                onGetShareableLink.onComplete(error);
                            else onGetShareableLink.fileDeleted();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Marks every queued delete task as stopped and removes it from both lists. Tasks already
     * running finish their current delete, but their callbacks no longer start queued tasks.
     */
    public void stopDelete(){
        Iterator<DeleteGoogleTask> i = deleteTasks.iterator();
        while (i.hasNext()) {
            DeleteGoogleTask a = i.next();
            a.setStop(true);
            asyncTasks.remove(a);
        }
        deleteTasks.clear();
    }

    /**
     * stopDelete runs first, so delete tasks leave asyncTasks and end through their stop flag
     * rather than cancel(true); every other tracked task is then cancelled, with interruption
     * allowed.
     */
    public void stopAll(){
        stopDelete();
        Iterator<AsyncTask> i = asyncTasks.iterator();
        AsyncTask a;
        while (i.hasNext()){
            a = i.next();
            if(a!=null)
                a.cancel(true);
        }
        asyncTasks.clear();
    }

    public void removeQueue(AsyncTask a) {
            asyncTasks.remove(a);
    }

    /**
     * Only a token listener is attached, so a failure produces no callback beyond the task's own
     * log line.
     */
    public void getToken(OnGetTokenListener onGetTokenListener) {
        MakeRequestGoogleTask asyncTask = new MakeRequestGoogleTask();
        asyncTask.setOnGetTokenListener(onGetTokenListener);
        asyncTasks.add(asyncTask);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ACTION_GETTOKEN);
    }

    /**
     * Listeners and the stream are set before execution, because the task reads them from its
     * background and UI callbacks; the returned task lets the caller set setCancelDownload and
     * cancel it.
     */
    DownloadGoogleTask download(FileOutputStream fileOutputStream, String id
            , OnDownloadListener onDownloadListener, OnErrorListener onErrorListener) {
        DownloadGoogleTask downloadGoogleTask = new DownloadGoogleTask();
        downloadGoogleTask.setOnErrorListener(onErrorListener);
        downloadGoogleTask.setOnDownloadListener(onDownloadListener);
        downloadGoogleTask.setFileOutputStream(fileOutputStream);
        downloadGoogleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        // The task is tracked only after it has been started, so a stopAll made before that point
        // does not see it.
        asyncTasks.add(downloadGoogleTask);
        return downloadGoogleTask;
    }
}
