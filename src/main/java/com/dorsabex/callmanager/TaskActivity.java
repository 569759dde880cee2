/*
 * Lists the recordings that an upload or download service run is handling for one account and
 * storage, with live progress. onCreate reads type, accountName and cloudType, registers a
 * receiver, and then asks the matching service first for its recording ids and then for current
 * progress. The id broadcast builds the recorder list and adapter from the database. Progress
 * broadcasts update, attach stop listeners to or remove matching recorders, and syncProgress keeps
 * progress that arrives before the list exists. The screen closes on a stop broadcast, a broadcast
 * for another account, an empty id list, the stop button, or when the list is still empty after
 * three seconds.
 */
package com.dorsabex.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TaskActivity extends AppCompatActivity {

    public static final String ACTION_GET_ALL_ID = "com.dorsabex.callmanager.GETALLID", ACTION_STOP = "com.dorsabex.callmanager.STOPTaskActivity";
    private ListView listView;
    private AdapterRecording adapter;
    private BroadcastReceiver broadcastReceiverCloud;
    /**
     * Progress broadcasts carrying any other accountName close this screen.
     */
    private String accountName = "";
    private int storage = 0;
    private ArrayList<Recorder> recorders = new ArrayList<>();
    private Map<Integer, Integer> syncProgress = new HashMap<>();//id ban ghi,progress
    /**
     * True only for type "download". It chooses the service, the title, and which direction flag
     * the recorders receive.
     */
    boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_layout);


        //lay nhung thu can thiet
        Intent data = getIntent();
        // A missing type closes the screen at once, before any receiver is registered or any
        // service request is sent.
        if (data == null || data.getStringExtra("type") == null) {

            finish();
            return;
        }

        // Any type other than "download" is handled as an upload.
        downloading = data.getStringExtra("type").equals("download");
        accountName = data.getStringExtra("accountName");
        storage = data.getIntExtra("cloudType", 0);

        listView = (ListView) findViewById(R.id.list);

        broadcastReceiverCloud = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(ACTION_STOP)) {
                    finish();
                } else if (action.equals(ACTION_GET_ALL_ID)) {//lay toan bo id cac ban ghi

                    // An empty or missing id list leaves nothing to show, so the screen closes.
                    int[] data = intent.getIntArrayExtra("ids");
                    if (data == null || data.length == 0) {
                        finish();
                        return;
                    }

                    // The recordings are read between constructing SQLite with the application
                    // context and calling SQLite.close().
                    new SQLite(getApplicationContext());
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(TaskActivity.this);
                    // The locale's short date pattern is handed to getRecordings for formatting
                    // the loaded recordings.
                    String formatDate = ((SimpleDateFormat) dateFormat).toLocalizedPattern();

                    recorders.addAll(Recorder.getRecordings(data, storage, accountName, formatDate));

                    SQLite.close();

                    // Each loaded recorder gets this screen's direction flag and any progress
                    // cached from broadcasts that came before the list.
                    for (Recorder recorder : recorders) {
                        if (downloading) {
                            recorder.setDownloading(true);
                        } else {
                            recorder.setUploading(true);
                        }

                        if (syncProgress.containsKey(recorder.getId())) {
                            recorder.setProgress(syncProgress.get(recorder.getId()));
                        }
                    }

                    // Today and the previous day go to the adapter in yyyy-MM-dd form;
                    // Calendar.add rolls back across month and year boundaries.
                    java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar c = Calendar.getInstance();
                    String toDay = sdf.format(c.getTime());
                    c.add(Calendar.DATE, -1);
                    String yesterDay = sdf.format(c.getTime());//hom qua

                    adapter = new AdapterRecording(TaskActivity.this, recorders, toDay, yesterDay);

                    listView.setAdapter(adapter);

                } else {
                    // Any other action is a progress broadcast, and a progress of -1 marks a
                    // finished transfer.
                    int id = intent.getIntExtra("id", 0);
                    int progress = intent.getIntExtra("progress", 0);

                    if (intent.getStringExtra("accountName").equals(accountName)) {
                        for (final Recorder recorder : recorders) {

                            // Only the recorder whose id matches the broadcast is touched.
                            if (recorder.getId() != id) {
                                continue;
                            }

                            if (progress != -1) {//khac ket thuc

                                // A start broadcast sets the direction flag and attaches a stop
                                // listener. When the listener fires, it asks the service to stop
                                // that id and removes the row from the list.
                                if (intent.getBooleanExtra("start", false)) //bat dau
                                {
                                    if (intent.getStringExtra("type").equals("upload")) {
                                        recorder.setUploading(true);

                                        recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener() {
                                            @Override
                                            public void onStop(boolean saveSynced) {
                                                stopUpload(recorder.getId());

                                                recorders.remove(recorder);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        recorder.setUploadProgress(progress);
                                    } else if (intent.getStringExtra("type").equals("download")) {
                                        recorder.setDownloading(true);
                                        recorder.setOnStopProgressListener(new Recorder.OnStopProgressListener() {
                                            @Override
                                            public void onStop(boolean saveSynced) {
                                                stopDownload(recorder.getId());
                                                recorders.remove(recorder);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        recorder.setDownloadProgress(progress);
                                    }
                                } else if (intent.getStringExtra("type").equals("upload") && recorder.isUploading()) {
                                    recorder.setUploadProgress(progress);
                                } else if (intent.getStringExtra("type").equals("download") && recorder.isDownloading()) {
                                    recorder.setDownloadProgress(progress);
                                }
                            } else // ket thuc
                            {
                                recorders.remove(recorder);

                            }
                            adapter.notifyDataSetChanged();
                            // The break ends the scan after the single match, and it also keeps
                            // the for-each from stepping on after recorders was modified, which
                            // would throw ConcurrentModificationException.
                            break;
                        }

                        //--sync progress
                        if (progress != -1) {

                            // Cache entries are created only by start broadcasts, then updated,
                            // and removed on -1. Example: a start with id 5 and progress 10 stores
                            // 5→10, a later 40 replaces it, and -1 removes the key. Progress for
                            // an id that never had a start broadcast is not cached.
                            if (syncProgress.containsKey(id) || intent.getBooleanExtra("start", false)) {
                                syncProgress.put(id, progress);
                            }
                        } else {

                            syncProgress.remove(id);
                        }

                    } else {
                        finish();
                    }


                }


            }
        };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorsabex.callmanager.PROGRESSGD");
        intentFilter.addAction(ACTION_GET_ALL_ID);
        intentFilter.addAction(ACTION_STOP);

        // The receiver is registered before the services are asked for data, so their reply
        // broadcasts are not missed.
        registerReceiver(broadcastReceiverCloud, intentFilter);


        // Service requests are sent only for STORAGE_CLOUD_GG. Other storages leave the list
        // empty, and the three-second check then closes the screen.
        if (!downloading) {//upload

            ((TextView) findViewById(R.id.title)).setText(R.string.upload);
            if (storage == Recorder.STORAGE_CLOUD_GG) {

                // The later button appears only when the intent carries auto=true. It hands the
                // remaining uploads to ServiceUploadGD with the uploadlater action and closes the
                // screen, and it does nothing while the list is empty.
                if (data.getBooleanExtra("auto", false)) {
                    findViewById(R.id.later).setVisibility(View.VISIBLE);

                    findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (recorders.size() == 0) {
                                return;
                            }
                            Intent uploadIntent = new Intent(TaskActivity.this, ServiceUploadGD.class);
                            uploadIntent.setAction("com.dorsabex.callmanager.action.uploadlater");
                            startService(uploadIntent);
                            finish();
                        }
                    });

                }


                // One intent is sent twice: first with ACTION_GET_ALL_ID, whose reply builds the
                // list, then with the progress request, so the progress broadcasts that follow can
                // update it.
                Intent uploadIntent = new Intent(this, ServiceUploadGD.class);
                uploadIntent.putExtra("accountName", accountName);

                uploadIntent.setAction(ACTION_GET_ALL_ID);
                startService(uploadIntent);

                uploadIntent.setAction("com.dorsabex.callmanager.GETPROGRESS");
                startService(uploadIntent);
            }

        } else {//down
            ((TextView) findViewById(R.id.title)).setText(R.string.download);
            if (storage == Recorder.STORAGE_CLOUD_GG) {

                Intent downloadIntent = new Intent(this, ServiceDownloadGD.class);
                downloadIntent.putExtra("accountName", accountName);

                downloadIntent.setAction(ACTION_GET_ALL_ID);
                startService(downloadIntent);

                downloadIntent.setAction("com.dorsabex.callmanager.GETdownloadPROGRESS");
                startService(downloadIntent);
            }
        }

        // With an empty list the button does nothing, not even close the screen. Otherwise it
        // sends stopall to the service for the screen's direction, but only for STORAGE_CLOUD_GG,
        // and then closes the screen.
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorders.size() == 0) {
                    return;
                }
                if (storage == Recorder.STORAGE_CLOUD_GG) {

                    Intent stopIntent;
                    if (downloading) {
                        stopIntent = new Intent(TaskActivity.this, ServiceDownloadGD.class);
                        stopIntent.putExtra("accountName", accountName);
                        stopIntent.setAction("com.dorsabex.callmanager.action.stopall");
                        startService(stopIntent);
                    } else {
                        stopIntent = new Intent(TaskActivity.this, ServiceUploadGD.class);
                        stopIntent.putExtra("accountName", accountName);
                        stopIntent.setAction("com.dorsabex.callmanager.action.stopall");
                        startService(stopIntent);
                    }
                }
                finish();
            }
        });


        // If no id broadcast has filled the list within three seconds, the screen closes.
        Handler handler = new Handler(getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (recorders.size() == 0) {
                    finish();
                }
            }
        }, 3000L);
    }

    /**
     * Asks the upload service to stop one recording for this account, with task set to true;
     * nothing is sent for storages other than STORAGE_CLOUD_GG.
     */
    private void stopUpload(int id) {
        if (storage == Recorder.STORAGE_CLOUD_GG) {
            Intent stopIntent = new Intent(TaskActivity.this, ServiceUploadGD.class);
            stopIntent.putExtra("id", id);
            stopIntent.putExtra("task", true);
            stopIntent.putExtra("accountName", accountName);
            stopIntent.setAction("com.dorsabex.callmanager.action.stop");

            startService(stopIntent);
        }


    }

    /**
     * Download counterpart of stopUpload, sending the same id, task and accountName extras to
     * ServiceDownloadGD.
     */
    private void stopDownload(int id) {
        if (storage == Recorder.STORAGE_CLOUD_GG) {
            Intent stopIntent = new Intent(TaskActivity.this, ServiceDownloadGD.class);
            stopIntent.putExtra("id", id);
            stopIntent.putExtra("task", true);
            stopIntent.putExtra("accountName", accountName);
            stopIntent.setAction("com.dorsabex.callmanager.action.stop");

            startService(stopIntent);
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when onCreate closed the screen before registering it.
        if (broadcastReceiverCloud != null) unregisterReceiver(broadcastReceiverCloud);
    }
}
