/*
 * Handles device-boot and connectivity broadcasts. After boot it restarts CallService. When the
 * cloud settings name both an account and an app folder, it decides whether to start a Google
 * Drive sync and an automatic upload. onReceive must store the context in a field first, because
 * getInfoCloud, checkNetwork, checkSync and runServiceUpload all read it. getInfoCloud must then
 * run before the others, since it fills the storage, account and flag fields they depend on.
 */
package com.dorsabex.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dorsabex.callmanager.setting.SettingsActivity;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Set on each onReceive call; every helper below reads this rather than taking a context
     * parameter.
     */
    Context context;
    String TAG = "NetworkReceiver";
    public static final String ACTION_CONNECTIVITY_CHANGE = "com.dorsabex.callmanage.CONNECTIVITY_CHANGE";
    /**
     * Both flags are overwritten from the cloud settings by getInfoCloud on every broadcast.
     */
    private boolean autoUpload = false, onlyWifi = false;
    private String accountName, appFolderId = null;
    /**
     * Starts as device storage but is replaced by the "cloudType" setting, defaulting to 0, before
     * any check uses it.
     */
    private int storage = Recorder.STORAGE_DEVICE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a reboot the call service is started with a "reboot" extra; the cloud checks below
        // still run for the same broadcast.
        if (intent != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent ServiceCall = new Intent(context, CallService.class);
            ServiceCall.putExtra("reboot", true);
            context.startService(ServiceCall);
        }
        this.context = context;

        // Everything cloud-related is skipped unless both an account name and an app folder id are
        // configured.
        if (this.getInfoCloud()) {
            // Sent on every qualifying broadcast, even when no network is found below; it uses the
            // plain string action, not ACTION_CONNECTIVITY_CHANGE.
            Intent intentWifi = new Intent("CONNECTIVITY_CHANGE");
            context.sendBroadcast(intentWifi);
            // Any connection counts here, Wi-Fi or mobile; the Wi-Fi-only preference is applied
            // later, in runServiceUpload.
            if (this.checkNetwork(false)) {
                // Once a connection is available the sync alarm is set again.
                SettingsActivity.setAlarmSyncCloud(context.getApplicationContext(), null);
                // Created before checkSync and checkUpload, which query through SQLite.link, and
                // closed again once both checks are done.
                new SQLite(context.getApplicationContext());
                // No sync starts while a recording is running; the "alarm" extra tells checkSync
                // whether an alarm triggered this broadcast.
                if (!FragmentRecording.running && this.checkSync(intent != null && intent.getBooleanExtra("alarm", false))) {
                    Intent startIntent = new Intent(context, GoogleDriveService.class);
                    context.startService(startIntent);
                }

                // The upload starts only when auto-upload is on, there are unsent recordings for
                // Google Drive, and Google Drive is the chosen storage.
                if (autoUpload && checkUpload(context.getApplicationContext(), Recorder.STORAGE_CLOUD_GG, accountName)) {
                    if (storage == Recorder.STORAGE_CLOUD_GG) {
                        runServiceUpload();
                    }
                }
                SQLite.close();
            } else {
                // Without a network, an alarm-triggered broadcast cancels the sync alarm instead
                // of syncing.
                if (intent != null && intent.getBooleanExtra("alarm", false)) {
                    SettingsActivity.cancelAlarmSyncCloud(context.getApplicationContext(), false);
                }
            }
        }

    }

    /**
     * Returns true when enough time has passed since the last sync, or, for non-alarm broadcasts,
     * when syncCloud still has pending rows. For example, with "alarmSchedule" the interval is
     * 1000*60*40 = 2,400,000 ms (40 minutes); otherwise it is 100,000 ms (100 seconds).
     */
    private boolean checkSync(boolean alarm) {
        if (GoogleDriveService.syncing || FragmentRecording.running)
            return false;
        long current = System.currentTimeMillis();
        // Returns -1 for any storage other than Google Drive, so current - (-1) always passes the
        // interval test there.
        long lastSync = this.getLastSync(this.context, storage);
        boolean result = false;
        int intervalSync;
        String val = SettingsActivity.getConfigCloud(this.context, "alarmSync", "alarmSchedule");
        if (val.equals("alarmSchedule"))
            intervalSync = 1000 * 60 * 40;
        else
            intervalSync = 100 * 1000;
        if ((current - lastSync) >= intervalSync)
            result = true;

        // A network-triggered broadcast can still sync early when rows are marked processing, or
        // were last checked more than 100 seconds ago, for this storage and account.
        if (!alarm && !result) {
            // kiem tra tabl syncCloud de xem xem co file can sync ko
            Log.v(TAG, "vao day sau khi co mang");
            String sql = "SELECT COUNT(*) as total FROM syncCloud WHERE storage =  " + storage + " AND accountName=? AND (processing = 1 OR lastCheck <= " + (current - 100 * 1000) + ") ";
            Cursor cursor = SQLite.link.rawQuery(sql, new String[]{accountName});
            if (cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    /**
     * Counts recordings that have a non-empty path, are newer than the last auto-upload time, and
     * have no uploaded row in synced for this storage and account. It is true when at least one
     * exists.
     */
    public static boolean checkUpload(Context context, int storage, String accountName) {
        long time = SettingsActivity.getLastTimeAutoUpload(context);
        boolean result = false;
        // With no recorded auto-upload time (0 or less), nothing is queried and the result is
        // false.
        if (time > 0) {
            String whereTime = " AND dateTime > " + time + " ";
            String sql = "SELECT COUNT(*) as total FROM `recorder` r WHERE path<>'' " + whereTime + " AND r.id NOT IN " +
                    "(SELECT recordingID as id FROM `synced` WHERE storage=" + storage + " AND accountName = ? AND uploaded = 1 ) ";
            Cursor cursor = SQLite.link.rawQuery(sql, new String[]{String.valueOf(accountName)});
            if (cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0)
                result = true;
            cursor.close();
        }
        return result;
    }

    /**
     * Reports whether a usable connection exists; when only_wifi is true, a mobile-data connection
     * does not count.
     */
    private boolean checkNetwork(boolean only_wifi) {
        boolean result = true;
        ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Android M the Wi-Fi and mobile network types are checked one by one, with mobile
        // checked only if Wi-Fi is down and mobile is allowed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (wifi != null && wifi.isConnected());
            if (!only_wifi && !result) {
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                Log.v(TAG, "check connect: ket noi mobile data " + (mobile != null && mobile.isConnected()));
                result = (mobile != null && mobile.isConnected());
            } else {
                Log.v(TAG, "check connect: ket noi wifi " + (result));
            }
        } else {
            // From Android M on, only the active network is checked, and it is rejected if it is
            // mobile while only_wifi is set.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE || !only_wifi);
        }
        return result;
    }

    private void runServiceUpload() {
        // The user's Wi-Fi-only preference is checked again here, so a mobile-only connection that
        // passed onReceive can still block the upload.
        if (!this.checkNetwork(onlyWifi)) {
            return;
        }

        // KHOI TAO SERVICE UPLOAD FILE
        Intent startIntent = new Intent(context, ServiceUploadGD.class);
        startIntent.setAction("com.dorsabex.callmanager.action.startforegroundupload");
        startIntent.putExtra("accountName", accountName);
        startIntent.putExtra("auto", true);
        context.startService(startIntent);
    }

    private long getLastSync(Context context, int storage) {
        long lastSync = -1L;
        if (storage == Recorder.STORAGE_CLOUD_GG)
            lastSync = SettingsActivity.getConfigCloud(context, "lastSyncGG", 0L);
        return lastSync;
    }

    /**
     * Loads storage type, account, app folder, Wi-Fi-only and auto-upload settings into the
     * fields, and returns whether both the account and the app folder are set.
     */
    private boolean getInfoCloud() {
        storage = SettingsActivity.getConfigCloud(this.context, "cloudType", 0);
        accountName = SettingsActivity.getConfigCloud(this.context, "accountName", null);
        appFolderId = SettingsActivity.getConfigCloud(this.context, "appFolder", null);
        onlyWifi = SettingsActivity.getConfigCloud(this.context, "only_wifi", true);
        autoUpload = SettingsActivity.getConfigCloud(this.context, "autoUpload", false);
        return (accountName != null && appFolderId != null);
    }

}
