/*
 * Runs the app's Google Drive features end to end under Robolectric, against a local Drive server
 * and an account registered on the phone. setUpDrive points the app at the server through a
 * preference and resets shared static flags; each test then builds its state with linked(),
 * recording() or uploadedElsewhere() and acts through the app's own views. Service start requests
 * the app queues run only when deliver() pulls them, and waitFor() interleaves that with
 * main-looper idling and real sleeps so worker threads can reach the server. A second client, web,
 * seeds and checks Drive, while rows() and cfg() read the app's database and cloud config.
 * linked() must come before uploadedElsewhere() and inFolder(), since they need folderId, and
 * openRecordings() lets the first sync finish before a test acts.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dorsabex.callmanager.setting.SettingsActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import drivestub.DriveStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Google Drive work, deleting from the cloud included, runs from the app against the two stand-ins: the sign-in stand-in
 * (an account of type com.google on the phone) and the Drive stand-in started here on 127.0.0.1, which the app reaches
 * through the Drive root URL setting. Android's part is played by the test: start requests to the three cloud services
 * reach one live instance of each, connectivity broadcasts reach the manifest receiver. Results are read where the app
 * reads them (cloud config, recordingCloud/synced/syncCloud rows, files on the stand-in and on the phone). Then the
 * rules: query matching, resumable and ranged transfers, the change feed, error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp", shadows = DriveTest.ParcelledIntents.class)
public class DriveTest extends SettingsBase {
    /**
     * Registered with the phone's AccountManager in setUpDrive and written as accountName by
     * linked(); recordingCloud rows, sign-in notices and the auth token are all checked against
     * it.
     */
    private static final String ACCOUNT = "ann@gmail.com";

    /**
     * Gives the Drive server a fresh storage folder for each test, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUpDrive and stopped in tearDownDrive. One test stops it early so that Drive is
     * unreachable, and another holds its monitor so that requests wait.
     */
    private DriveStandIn standIn;
    /** The same Drive as seen from another device or the Drive web page. */
    private Drive web;
    /**
     * Set only by linked(); uploadedElsewhere() and inFolder() use it, so they need linked() to
     * run first.
     */
    private String folderId;
    private File recordingsDir;
    /**
     * Stays null until openRecordings(); tearDownDrive tears down the activity only when it is
     * set, and errorPaths clears it after destroying the activity itself.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private FragmentRecording frag;
    /**
     * At most one live controller per service class. deliver() removes the entry once the service
     * stops itself, so an empty map means no cloud service is running.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUpDrive() throws IOException {
        standIn = new DriveStandIn(0, tmp.newFolder("drive"));
        // The app reads this root URL when it builds its Drive client, so it has to be in place
        // before any activity or service starts.
        prefs.edit().putString(GoogleDrive.PREF_KEY_ROOT_URL, standIn.getRootUrl()).commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // Granted up front so that no permission request interrupts the flows the tests drive
        // through the UI.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS);
        // Both flags are set to true before any activity is created.
        prefs.edit().putBoolean("supportWarning", true).putBoolean("demoWarning", true).commit();
        recordingsDir = new File(Environment.getExternalStorageDirectory(), "CallRecords");
        recordingsDir.mkdirs();
        // Recordings the app downloads land in this directory; the download tests compare file
        // paths under it.
        prefs.edit().putString("recording_path", recordingsDir.getPath()).commit();
        // Every test starts on a connected Wi-Fi network; only the receiver tests trigger a
        // change.
        wifi(true);
        // The initializer adds the same Bearer header to every request, so this client acts as a
        // separate device on the same Drive.
        web = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer other-device"))
                .setRootUrl(standIn.getRootUrl()).setApplicationName("web").build();
        // These static flags outlive a single test, so they are reset here to keep a value left by
        // an earlier test from blocking services or the player.
        GoogleDriveService.syncing = false;
        ServiceUploadGD.running = false;
        ServiceDownloadGD.running = false;
        FragmentRecording.running = false;
        FragmentRecording.recordingPlaying = null;
    }

    @After
    public void tearDownDrive() {
        // Walks the activity through its normal shutdown so that its receivers and views are
        // released before the next test.
        if (mainController != null) mainController.pause().stop().destroy();
        standIn.stop();
    }

    // ---------- the phone ----------

    /**
     * As on a phone, a broadcast or start request carries the intent as it was when it was sent: the app reuses its
     * intents and extra lists right after sending them.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ParcelledIntents extends ShadowContextImpl {
        /**
         * Robolectric records and delivers the very Intent it is given; sending a parcelled copy
         * detaches it from any later edits the sender makes.
         */
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            super.sendBroadcast(copy(intent));
        }

        /**
         * Start requests are copied in the same way, so deliver() sees the extras as they were at
         * send time.
         */
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            return super.startService(copy(intent));
        }

        /**
         * Round-trips the intent through a Parcel. Rewinding to position 0 is required, because
         * writeToParcel leaves the position at the end and a read from there would find no data.
         */
        private static Intent copy(Intent intent) {
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return copy;
        }
    }

    /**
     * With connected false the active network becomes null, which is how ConnectivityManager
     * reports no connection.
     */
    private void wifi(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** What Android sends on a network change; the manifest's NetworkReceiver gets it. */
    private void networkChange() {
        // idle() runs the manifest receiver. Any service start it requests stays queued until
        // deliver() runs, usually inside waitFor().
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Android's part for the cloud services: each start request reaches the live instance, a new one after stopSelf. */
    private void deliver() {
        // Drains every pending start request, including those queued by an onStartCommand that
        // runs inside this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> type = name.equals(GoogleDriveService.class.getName()) ? GoogleDriveService.class
                    : name.equals(ServiceUploadGD.class.getName()) ? ServiceUploadGD.class
                    : name.equals(ServiceDownloadGD.class.getName()) ? ServiceDownloadGD.class : null;
            // A start request for any other service class is consumed here and never run.
            if (type == null) continue;
            ServiceController<? extends Service> c = running.get(type);
            // The first request for a type builds the service with that intent and calls onCreate
            // once; later requests reuse the same instance.
            if (c == null) running.put(type, c = Robolectric.buildService(type, intent).create());
            // Called directly with flags 0 and start id 1 each time, the way Android hands a start
            // request to a running service.
            c.get().onStartCommand(intent, 0, 1);
            // A service that called stopSelf is destroyed and forgotten, so the next start request
            // builds a fresh instance, as Android would.
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                running.remove(type);
            }
        }
    }

    /** Lets the main thread, the services and their worker threads run until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        // The deadline is measured in real time, not on the looper clock; after 20 seconds the
        // test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // deliver() runs both before and after idling, because looper tasks can queue new
            // start requests that the condition may depend on.
            deliver();
            // Advances the main looper clock by 20 ms and runs every task due by then, delayed
            // posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliver();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // Gives background threads real time to talk to the Drive server before the next
                // check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Every cloud service has finished and stopped itself. */
    private void settle() {
        // The sync service can still report syncing after its service entry is gone, so both
        // conditions are required.
        waitFor(() -> running.isEmpty() && !GoogleDriveService.syncing);
    }

    private static String cfg(String key) {
        // Returns null when the key is absent, which lets tests wait for a value to appear or
        // check that it was cleared.
        return SettingsActivity.getConfigCloud(app, key, (String) null);
    }

    /** The account linked and its app folder on Drive, as the settings screen leaves them. */
    private void linked() throws IOException {
        // The folder is tagged with the same app property that uploadedElsewhere() puts on its
        // files.
        com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File()
                .setName(app.getString(R.string.app_name)).setMimeType(GoogleDrive.MIME_FLDR)
                .setAppProperties(Collections.singletonMap("app", app.getString(R.string.app_name)));
        folderId = web.files().create(folder).execute().getId();
        SettingsActivity.setConfigCloud(app, "accountName", ACCOUNT);
        // Cloud type "2" matches the storage=2 value the upload test filters recordingCloud rows
        // on.
        SettingsActivity.setConfigCloud(app, "cloudType", "2");
        SettingsActivity.setConfigCloud(app, "appFolder", folderId);
        // The folder id is stored twice: once under the general key and once under the per-account
        // key.
        SettingsActivity.setConfigCloud(app, GoogleDrive.getKeyPrefAppFolder(ACCOUNT), folderId);
    }

    /** A call recording the recorder left on the phone: its file and its `recorder` row. */
    private Recorder recording(String name, String phone, long dateTime, byte[] content) throws IOException {
        File file = new File(recordingsDir, name);
        // The file is written before the row is saved, so the row's path and fileSize describe a
        // file that already exists.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Recorder r = new Recorder();
        r.setPhoneNumber(phone);
        r.setRegionCode("US");
        r.setDateTime(dateTime);
        r.setCreatedTime(dateTime);
        r.setPath(file.getPath());
        r.setExtension("amr");
        r.setType(Recorder.INCOMMING);
        r.setDuration(10);
        r.setFileSize(content.length);
        // Constructing SQLite opens the shared static link that saveRecording uses; closing it
        // afterwards leaves no connection open when the app runs.
        new SQLite(app);
        assertTrue(r.saveRecording());
        SQLite.close();
        return r;
    }

    /** A recording another phone of the same account uploaded, with the app properties the app writes. */
    private String uploadedElsewhere(String name, String phone, long createdTime, byte[] content) throws IOException {
        // Every value is a string, as Drive stores app properties. dateTime and createdTime hold
        // epoch milliseconds.
        Map<String, String> props = new HashMap<>();
        props.put("app", app.getString(R.string.app_name));
        props.put("type", "1");
        props.put("duration", "10");
        props.put("phone", phone);
        props.put("rc", "US");
        props.put("modifiedTimeNote", "");
        props.put("dateTime", "" + createdTime);
        props.put("createdTime", "" + createdTime);
        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File().setName(name)
                .setParents(Collections.singletonList(folderId)).setAppProperties(props);
        // Uploads the content with the file metadata in one request and returns the id Drive
        // assigns.
        return web.files().create(body, new ByteArrayContent("audio/amr", content)).execute().getId();
    }

    private static long ago(int minutes) {
        // Rounds down to a whole second. For example, at now = 1,700,000,000,999 ms and minutes =
        // 30, the result is (1,700,000,000 − 1,800) × 1000 = 1,699,998,200,000.
        return (System.currentTimeMillis() / 1000 - minutes * 60) * 1000;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A fixed seed gives the same bytes on every run, and different seeds give the recordings
        // distinct content.
        new Random(seed).nextBytes(b);
        return b;
    }

    private byte[] onDrive(String id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloads the media body through the web client, so the check reads what Drive stores,
        // not what the app reports.
        web.files().get(id).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }

    private boolean goneFromDrive(String id) {
        try {
            web.files().get(id).execute();
            return false;
        } catch (IOException e) {
            // Any other IOException, such as a connection failure, counts as not gone, so the
            // caller keeps waiting.
            return e.getMessage().contains("File not found: " + id + ".");
        }
    }

    private List<com.google.api.services.drive.model.File> inFolder() throws IOException {
        // Trashed files are excluded, so only live files in the app folder count.
        return web.files().list().setQ("'" + folderId + "' in parents and trashed = false").execute().getFiles();
    }

    private List<String> rows(String sql, String... args) {
        new SQLite(app);
        List<String> out = new ArrayList<>();
        try (Cursor c = SQLite.link.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // Columns are joined with "|". StringBuilder writes a null column as the text
                // "null", while an empty string leaves nothing between the separators.
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(b.toString());
            }
        } finally {
            // Closes the shared link even when the query throws, so the app never finds it left
            // open by a test.
            SQLite.close();
        }
        return out;
    }

    /** Starts the app from its launcher entry and shows the Recordings tab; its first sync runs to the end. */
    private void openRecordings() {
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the launcher icon does.
        mainController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName())).setup();
        main = mainController.get();
        frag = main.fragmentRecording;
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // The item click listener is set only after the list is filled, which marks the fragment
        // as ready.
        waitFor(() -> frag.list != null && frag.list.getOnItemClickListener() != null);
        // Without a linked account no sync runs and lastSyncGG would never appear, so the wait is
        // skipped.
        if (SettingsActivity.haveCloud(app) != null) waitFor(() -> cfg("lastSyncGG") != null);
        settle();
    }

    private int rowOf(String idFile) {
        // Returns -1 when no row has that Drive id. Rows whose getIdFile() returns null would
        // throw here, so callers pass ids of rows known to be on Drive.
        for (int i = 0; i < frag.recorders.size(); i++) if (frag.recorders.get(i).getIdFile().equals(idFile)) return i;
        return -1;
    }

    private void layout() {
        // Uses the exact size from the class's qualifiers so that every row gets a child view that
        // getChildAt can reach.
        frag.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        frag.list.layout(0, 0, 480, 3000);
    }

    /** Opens a row's menu and taps one of its items. */
    private void rowMenu(int index, int item) {
        layout();
        // List positions run one ahead of frag.recorders indices. Subtracting the first visible
        // position turns a list position into a child index.
        frag.list.getChildAt(index + 1 - frag.list.getFirstVisiblePosition()).findViewById(R.id.setting).performClick();
        // The row's settings button opens main.popupWindow, and the item is tapped inside that
        // window.
        main.popupWindow.getContentView().findViewById(item).performClick();
        idle();
    }

    /** Long-press on a row, then a tap on it: it is the one selected. */
    private void select(int index) {
        View row = frag.list.getChildAt(index + 1 - frag.list.getFirstVisiblePosition());
        // The long-press is called through the listener directly with position index + 1, so the
        // row goes through the selection path.
        frag.list.getOnItemLongClickListener().onItemLongClick(frag.list, row, index + 1, 0);
        idle();
        // The tap after the long-press is expected to leave that row selected; both steps idle so
        // their UI work completes.
        frag.list.performItemClick(row, index + 1, index + 1);
        idle();
    }

    /** The re-sign-in notice: it opens the settings with auth=gd. */
    private Notification signInNotice() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only a notification whose content intent carries auth=gd qualifies, so other
            // notifications posted by the services are ignored.
            if (n.contentIntent != null && "gd".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("auth")))
                return n;
        }
        return null;
    }

    // ---------- from the app ----------

    @Test
    public void linkAnAccountFromSettingsThenSetOptionsAndUnlink() throws IOException {
        SettingsActivity settings = open();
        click(settings, "cloud_account");
        // The settings screen must start an account chooser for result; the chooser has to limit
        // accounts to the com.google type.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("com.google"), Arrays.asList(chooser.getStringArrayExtra("allowableAccountTypes")));
        // Sends back the chooser's result as Android would, naming the account that setUpDrive
        // registered.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // The folder id is written only after the app has created its folder on Drive, so this
        // wait covers the round trip to the server.
        waitFor(() -> cfg("appFolder") != null);

        List<com.google.api.services.drive.model.File> folders =
                web.files().list().setQ("mimeType = '" + GoogleDrive.MIME_FLDR + "' and trashed = false").execute().getFiles();
        // Exactly one folder on Drive, so linking created a single app folder.
        assertEquals(1, folders.size());
        String id = folders.get(0).getId();
        assertEquals(ACCOUNT, cfg("accountName"));
        assertEquals("2", cfg("cloudType"));
        assertEquals(id, cfg("appFolder"));
        assertEquals(id, cfg(GoogleDrive.getKeyPrefAppFolder(ACCOUNT)));

        click(settings, "only_wifi");
        click(settings, "autoUpload");
        // After one click each, only_wifi reads false and autoUpload reads true.
        assertEquals("false", cfg("only_wifi"));
        assertEquals("true", cfg("autoUpload"));
        // Turning autoUpload on also records the time it happened.
        assertTrue(SettingsActivity.getLastTimeAutoUpload(app) > 0);

        click(settings, "unlink");
        positive(dialog());
        assertNull(SettingsActivity.haveCloud(app));
        assertNull(cfg("accountName"));
        List<String> stops = new ArrayList<>();
        // These start requests are drained without being delivered, so the test reads only their
        // actions and no service runs.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) stops.add(i.getAction());
        assertTrue(stops.containsAll(Arrays.asList(ServiceUploadGD.ACTION.STOP_SERVICE, GoogleDriveService.STOP)));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "removeCloud".equals(i.getAction())));
    }

    @Test
    public void uploadOneFromItsRow() throws IOException {
        linked();
        byte[] audio = bytes(3000, 1);
        // Dated a minute ago, so the recording has a definite time before the app opens.
        Recorder r = recording("a.amr", "+12025550101", System.currentTimeMillis() - 60000, audio);
        openRecordings();

        rowMenu(0, R.id.popupUpload);
        // A positive recordingCloudID on the row shows that its link to the Drive copy is in
        // place.
        waitFor(() -> frag.recorders.get(0).getRecordingCloudID() > 0);
        settle();

        List<com.google.api.services.drive.model.File> files = inFolder();
        assertEquals(1, files.size());
        com.google.api.services.drive.model.File f = files.get(0);
        assertEquals("a.amr", f.getName());
        assertEquals("audio/amr", f.getMimeType());
        assertEquals("+12025550101", f.getAppProperties().get("phone"));
        assertEquals("" + r.getCreatedTime(), f.getAppProperties().get("createdTime"));
        assertEquals("", f.getAppProperties().get("modifiedTimeNote"));
        assertArrayEquals(audio, onDrive(f.getId()));
        // One recordingCloud row for storage 2, holding the local recording id, the Drive id, the
        // file name and the account.
        assertEquals(Arrays.asList(r.getId() + "|" + f.getId() + "|a.amr|" + ACCOUNT),
                rows("SELECT recordingID,idFile,fileNameCloud,accountName FROM recordingCloud WHERE storage=2"));
        assertEquals(f.getId(), frag.recorders.get(0).getIdFile());
    }

    /**
     * Auto-upload on a network change, seen on the transfer screen opened from the notification, put off with
     * "later"; the alarm then uploads it. The stand-in is held meanwhile, so the upload waits at its first request.
     */
    @Test
    public void autoUploadOnNetworkChangePutOffFromTheTransferScreen() throws IOException {
        linked();
        // auto-upload turned on in the settings a minute ago
        SettingsActivity.setConfigCloud(app, "autoUpload", "true");
        // autoUpload was turned on a minute before the recording below is made, so the recording
        // is newer than that time.
        SettingsActivity.setConfigCloud(app, "timeAutoUpload", "" + (System.currentTimeMillis() - 60000));
        Recorder r = recording("b.amr", "+12025550102", System.currentTimeMillis(), bytes(2000, 2));

        // Built with no intent and nothing in transfer, so it finishes at once. This is the first
        // time the screen is opened, before the one the notification opens.
        Robolectric.buildActivity(TaskActivity.class).setup(); // opened once before: with nothing to show it closes
        // While this thread holds the server's monitor, the upload's first request waits, so
        // ServiceUploadGD stays running until the block ends.
        synchronized (standIn) {
            networkChange();
            waitFor(() -> running.get(ServiceUploadGD.class) != null && ServiceUploadGD.running);
            Notification shown = shadowOf(running.get(ServiceUploadGD.class).get()).getLastForegroundNotification();
            // The foreground notification carries two actions; its content intent opens the
            // transfer screen.
            assertEquals(2, shown.actions.length);
            ActivityController<TaskActivity> screen = Robolectric.buildActivity(TaskActivity.class,
                    shadowOf(shown.contentIntent).getSavedIntent()).setup();
            waitFor(() -> ((android.widget.ListView) screen.get().findViewById(R.id.list)).getCount() == 1);
            // Choosing later must stop the upload service, finish the screen and store the next
            // upload time.
            screen.get().findViewById(R.id.later).performClick();
            waitFor(() -> !ServiceUploadGD.running);
            assertTrue(screen.get().isFinishing());
            assertNotNull(cfg(ServiceUploadGD.PREF_KEY_NEXT_TIME_UPLOAD));
        }
        settle();
        // Nothing reached Drive: the held request was abandoned when the user chose later.
        assertTrue(inFolder().isEmpty());

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm later = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // If several service alarms are scheduled, the last one in the list is the one used.
            if (shadowOf(a.operation).isServiceIntent()) later = a;
        }
        // The alarm's intent carries the ids of the recordings still to upload; the first is this
        // recording.
        assertEquals(r.getId(), shadowOf(later.operation).getSavedIntent().getIntArrayExtra("ids")[0]);
        long at = Long.parseLong(cfg(ServiceUploadGD.PREF_KEY_NEXT_TIME_UPLOAD));
        // The stored time lies more than eleven minutes ahead.
        assertTrue(at > System.currentTimeMillis() + 11 * 60000);
        // twelve minutes later the alarm goes off, on a stopped service
        SettingsActivity.setConfigCloud(app, ServiceUploadGD.PREF_KEY_NEXT_TIME_UPLOAD, "" + (System.currentTimeMillis() - 1));
        shadowOf(alarms).fireAlarm(later);
        // The alarm starts a stopped service through deliver(); the recordingCloud row appears
        // once the upload completes.
        waitFor(() -> !rows("SELECT idFile FROM recordingCloud WHERE recordingID=?", "" + r.getId()).isEmpty());
        settle();
        assertEquals("b.amr", inFolder().get(0).getName());
    }

    /** Drive unreachable: the upload fails and is retried; the transfer screen opened meanwhile asks for progress. */
    @Test
    public void transferScreenOpenedWhileAnUploadFails() throws IOException {
        linked();
        recording("a.amr", "+12025550101", System.currentTimeMillis() - 60000, bytes(100, 19));
        openRecordings();
        // Stopped after the first sync, so every later request to Drive fails to connect.
        standIn.stop();

        rowMenu(0, R.id.popupUpload);
        // A progress broadcast without the start extra is the one that follows the failed attempt.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.dorsabex.callmanager.PROGRESSGD".equals(i.getAction()) && !i.hasExtra("start")));
        // Opening the screen now makes it ask the running upload for its progress.
        Robolectric.buildActivity(TaskActivity.class, new Intent().putExtra("type", "upload")
                .putExtra("accountName", ACCOUNT).putExtra("cloudType", Recorder.STORAGE_CLOUD_GG)).setup();
        settle();
        List<Integer> progress = progress("upload");
        // The last upload progress reported is -1, and no recordingCloud row was written.
        assertEquals(-1, (int) progress.get(progress.size() - 1));
        assertEquals(Collections.emptyList(), rows("SELECT idFile FROM recordingCloud"));
    }

    @Test
    public void syncListsCloudRecordingsThenPicksUpChangesAndRemoteDeletes() throws IOException {
        linked();
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(100, 3));
        String b = uploadedElsewhere("b.amr", "+12025550102", ago(20), bytes(100, 4));
        openRecordings();

        // Sorted by createdTime, a comes before b. An empty path means the recording exists only
        // on Drive.
        assertEquals(Arrays.asList(a + "|", b + "|"),
                rows("SELECT c.idFile,r.path FROM recordingCloud c JOIN recorder r ON r.id=c.recordingID ORDER BY r.createdTime"));
        assertTrue(rowOf(a) >= 0 && rowOf(b) >= 0);
        // The first sync stores per-account markers; the next sync starts from them.
        assertNotNull(cfg("tChangeGG" + ACCOUNT));
        assertNotNull(cfg("mTimeGG" + ACCOUNT));

        web.files().delete(b).execute();
        String c = uploadedElsewhere("c.amr", "+12025550103", ago(10), bytes(100, 5));
        web.files().update(a, new com.google.api.services.drive.model.File().setDescription("call back")).execute();
        // Captured once the first sync has finished, so it is never null here, and a change means
        // a new sync has run.
        String lastSync = cfg("lastSyncGG");
        networkChange();
        waitFor(() -> !lastSync.equals(cfg("lastSyncGG")));
        settle();

        // The description set on Drive becomes the local note, the deleted b has no row left, and
        // c is added.
        assertEquals(Arrays.asList(a + "|call back", c + "|"),
                rows("SELECT c.idFile,r.note FROM recordingCloud c JOIN recorder r ON r.id=c.recordingID ORDER BY r.createdTime"));
        assertEquals(-1, rowOf(b));
        assertTrue(rowOf(c) >= 0);
    }

    @Test
    public void noteEditPushedToDrive() throws IOException {
        linked();
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(100, 6));
        openRecordings();

        rowMenu(rowOf(a), R.id.note);
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) d.findViewById(R.id.input)).setText("about the invoice");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The note edit is queued in syncCloud; the queue empties once the change has reached
        // Drive.
        waitFor(() -> rows("SELECT id FROM syncCloud").isEmpty());
        settle();
        assertEquals("about the invoice", web.files().get(a).execute().getDescription());
    }

    @Test
    public void deleteACloudRecordingFromItsRow() throws IOException {
        linked();
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(100, 7));
        openRecordings();

        rowMenu(rowOf(a), R.id.popupDelete);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file is gone from Drive only after the delete request is served; local cleanup is
        // checked after settle.
        waitFor(() -> goneFromDrive(a));
        settle();
        assertEquals(-1, rowOf(a));
        // The recording row and any pending syncCloud entries for it are removed as well.
        assertEquals(Collections.emptyList(), rows("SELECT id FROM recorder"));
        assertEquals(Collections.emptyList(), rows("SELECT id FROM syncCloud"));
    }

    @Test
    public void downloadOneAndPlayOneThatIsOnlyOnDrive() throws Exception {
        linked();
        byte[] audio = bytes(5000, 8);
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), audio);
        String b = uploadedElsewhere("b.amr", "+12025550102", ago(20), bytes(100, 9));
        openRecordings();

        rowMenu(rowOf(a), R.id.popupDownload);
        File local = new File(recordingsDir, "a.amr");
        // The row's path changes from empty to the local file once the download completes.
        waitFor(() -> frag.recorders.get(rowOf(a)).getPath().equals(local.getPath()));
        settle();
        assertArrayEquals(audio, Files.readAllBytes(local.toPath()));
        assertEquals(Arrays.asList(local.getPath()),
                rows("SELECT r.path FROM recorder r JOIN recordingCloud c ON r.id=c.recordingID WHERE c.idFile=?", a));

        List<DataSource> played = new ArrayList<>();
        // Records every data source the media player is given; each reports a duration of 10000 ms
        // and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        int row = rowOf(b);
        // A tap with no view, at position row + 1, plays the recording straight from Drive, as it
        // is not on the phone.
        frag.list.performItemClick(null, row + 1, row + 1);
        waitFor(() -> !played.isEmpty());
        String url = standIn.getRootUrl() + "drive/v3/files/" + b + "?alt=media";
        String token = GoogleAuthUtil.getToken(app, ACCOUNT, "oauth2:" + DriveScopes.DRIVE_FILE);
        // Playback streams the media URL of the Drive file with the same bearer token the app gets
        // for the drive.file scope.
        assertEquals(DataSource.toDataSource(app, Uri.parse(url), Collections.singletonMap("Authorization", "Bearer " + token)), played.get(0));
    }

    @Test
    public void shareByLinkThenStopSharing() throws IOException {
        linked();
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(100, 10));
        openRecordings();

        rowMenu(rowOf(a), R.id.popupShare);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> frag.recorders.get(rowOf(a)).isShared());
        Permission p = web.files().get(a).execute().getPermissions().get(0);
        // A single permission: anyone holding the link can read.
        assertEquals("anyoneWithLink/anyone/reader", p.getId() + "/" + p.getType() + "/" + p.getRole());
        assertEquals(Arrays.asList("1"), rows("SELECT shared FROM recordingCloud WHERE idFile=?", a));
        assertEquals("https://drive.google.com/file/d/" + a, frag.recorders.get(rowOf(a)).getLinkFile());

        // A second tap on Share removes sharing without a dialog, so the Drive permissions end up
        // empty.
        rowMenu(rowOf(a), R.id.popupShare);
        waitFor(() -> !frag.recorders.get(rowOf(a)).isShared());
        assertTrue(web.files().get(a).execute().getPermissions().isEmpty());
        assertEquals(Arrays.asList("0"), rows("SELECT shared FROM recordingCloud WHERE idFile=?", a));
    }

    @Test
    public void appFolderDeletedOnDriveAsksToSignInAgainAndOpensSettings() throws IOException {
        linked();
        uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(100, 11));
        openRecordings();

        // Deleting the app folder on Drive makes the next sync, started by the network change,
        // fail on it.
        web.files().delete(folderId).execute();
        networkChange();
        waitFor(() -> signInNotice() != null);
        settle();
        Notification notice = signInNotice();
        // The notice names the account whose folder was deleted.
        assertEquals(app.getString(R.string.settings_auth_folder_deleted, ACCOUNT), shadowOf(notice).getContentText().toString());

        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("gd", opens.getStringExtra("auth"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opens).setup().get();
        // Opening the settings with auth=gd makes the screen start an activity for result at once.
        assertNotNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    // ---------- the rules ----------

    /**
     * A 2.5 MB recording goes up in three resumable chunks (selected, from the toolbar) and, once only on Drive, comes
     * back in ranged chunks (selected, from the toolbar), byte for byte, with progress reported along the way.
     */
    @Test
    public void resumableUploadAndRangedDownloadOfSelectedRecordings() throws IOException {
        linked();
        // 2,500,000 bytes, enough for the upload to go in several chunks.
        byte[] audio = bytes(2500000, 14);
        Recorder r = recording("big.amr", "+12025550104", System.currentTimeMillis() - 60000, audio);
        openRecordings();

        layout();
        select(0);
        main.findViewById(R.id.actionMore).performClick();
        // The upload is picked from the toolbar's overflow menu, acting on the row selected above.
        main.popupMenuAction.getMenu().performIdentifierAction(R.id.upload, 0);
        waitFor(() -> !rows("SELECT idFile FROM recordingCloud").isEmpty());
        settle();
        String id = rows("SELECT idFile FROM recordingCloud").get(0);
        assertArrayEquals(audio, onDrive(id));
        assertEquals(Long.valueOf(2500000), web.files().get(id).execute().getSize());
        List<Integer> progress = progress("upload");
        // 41 and 83 are expected among the reported upload percentages; their order and the other
        // values are not checked.
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList(41, 83)));

        new SQLite(app);
        Recorder stored = frag.recorders.get(0);
        // Drops the local copy so that the recording exists only on Drive, while its rows stay in
        // place.
        stored.delete(true, false);
        SQLite.close();
        layout();
        select(0);
        main.findViewById(R.id.actionDownload).performClick();
        File local = new File(recordingsDir, "big.amr");
        // Done once the recorder row's path points at the downloaded file.
        waitFor(() -> rows("SELECT path FROM recorder WHERE id=?", "" + r.getId()).equals(Arrays.asList(local.getPath())));
        settle();
        assertArrayEquals(audio, Files.readAllBytes(local.toPath()));
        // The download must report 31, 62 and 94 among its percentages.
        assertTrue(progress("download").toString(), progress("download").containsAll(Arrays.asList(31, 62, 94)));
    }

    private List<Integer> progress(String type) {
        List<Integer> p = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // A progress broadcast with no progress extra counts as 0.
            if ("com.dorsabex.callmanager.PROGRESSGD".equals(i.getAction()) && type.equals(i.getStringExtra("type")))
                p.add(i.getIntExtra("progress", 0));
        }
        return p;
    }

    /**
     * Error paths: a delete of a file already gone from Drive drops its pending row; a download of a file gone from
     * Drive removes its recording and its pending note; the transfer screen told nothing is in transfer closes; an
     * account no longer on the phone asks to sign in again and leaves the tab on the phone's recordings.
     */
    @Test
    public void errorPaths() throws IOException {
        linked();
        String a = uploadedElsewhere("a.amr", "+12025550101", ago(30), bytes(10, 17));
        String b = uploadedElsewhere("b.amr", "+12025550102", ago(20), bytes(10, 18));
        openRecordings();

        // Deleted from Drive first, so the app's own delete finds the file already missing.
        web.files().delete(a).execute();
        rowMenu(rowOf(a), R.id.popupDelete);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pending delete row for a must be gone and every service finished.
        waitFor(() -> rows("SELECT id FROM syncCloud WHERE idFile=?", a).isEmpty() && running.isEmpty());

        new SQLite(app);
        // Queues a pending note change for b, which must be cleared when b turns out to be missing
        // on Drive.
        Sync.insertSync(frag.recorders.get(rowOf(b)).getId(), "note", "x", "", 5L, false);
        SQLite.close();
        web.files().delete(b).execute();
        rowMenu(rowOf(b), R.id.popupDownload);
        // Downloading a file that is gone from Drive removes its recordingCloud row; the recorder
        // and syncCloud rows go too.
        waitFor(() -> rows("SELECT recordingCloudID FROM recordingCloud WHERE idFile=?", b).isEmpty());
        settle();
        assertEquals(Collections.emptyList(), rows("SELECT id FROM syncCloud"));
        assertEquals(Collections.emptyList(), rows("SELECT id FROM recorder"));

        TaskActivity screen = Robolectric.buildActivity(TaskActivity.class, new Intent().putExtra("type", "download")
                .putExtra("accountName", ACCOUNT).putExtra("cloudType", Recorder.STORAGE_CLOUD_GG)).setup().get();
        // An answer with an empty id list tells the transfer screen that nothing is in transfer,
        // so it finishes.
        app.sendBroadcast(new Intent(TaskActivity.ACTION_GET_ALL_ID).putExtra("ids", new int[0]));
        idle();
        assertTrue(screen.isFinishing());

        mainController.pause().stop().destroy();
        mainController = null;
        // The account is removed while the app is closed; no notice exists until the app runs
        // again.
        AccountManager.get(app).removeAccountExplicitly(new Account(ACCOUNT, "com.google"));
        assertNull(signInNotice());
        openRecordings();
        assertNotNull(signInNotice());
        // With the account gone, the tab falls back to the phone's recordings.
        assertEquals(Recorder.STORAGE_DEVICE, frag.storage);
    }
}
