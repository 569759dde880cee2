/*
 * Lets the user browse external storage for a ".vh" backup and restores it into the app's groups,
 * contacts, schedules and preferences. Tapping a file in the dialog checks its signature, keeps it
 * in fileBackup and reads its permission flag byte so the listener can ask for what is missing.
 * restore(Activity) is a separate public call that reads the file kept in fileBackup and then
 * clears that field. It parses a 31-byte text header of section lengths and streams three record
 * sections in UTF-8-aware chunks. It writes the remaining bytes to a temporary shared-preferences
 * file, which restorePrefs copies into the default preferences with permission-based adjustments.
 * Completion and failure reach the OnRestoreListener through activity.runOnUiThread, and
 * recording-path problems collect in a list that getErrors returns.
 */
package com.dorsabex.callmanager.preference;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.AdapterBrowserFile;
import com.dorsabex.callmanager.Contact;
import com.dorsabex.callmanager.ExceptionCall;
import com.dorsabex.callmanager.Group;
import com.dorsabex.callmanager.ListScheduleSetting;
import com.dorsabex.callmanager.MyApplication;
import com.dorsabex.callmanager.PreferenceSchedule;
import com.dorsabex.callmanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChooseFolderRestorePreference extends DialogPreference {
    /**
     * Every call through this listener is guarded by a null check, so the dialog and restore also
     * run with no listener set.
     */
    private OnRestoreListener onRestoreListener;

    /**
     * During file selection the dialog calls onChooseFile and then requestPermission. restore
     * reports onComplete or onError, and it may also report onCreateNoMedia.
     */
    public interface OnRestoreListener {
        /**
         * Receives the ".nomedia" path when the restored recording folder already existed and was
         * writable but had no such file, or had a directory by that name. The listener decides
         * whether to create it.
         */
        void onCreateNoMedia(File nomediaFile);

        void onComplete();

        void onError();

        void onChooseFile(File file);

        /**
         * Gets an empty array below API 23. From API 23 it gets the permissions named by the
         * backup's flag byte that are not yet granted, and that array may also be empty.
         */
        void requestPermission(String[] permissions);
    }

    ListView list;
    AdapterBrowserFile adapter;
    /**
     * The folder the list currently shows. The list clicks replace it, and the header title
     * mirrors its absolute path.
     */
    public File parentFolder = null;
    /**
     * Refilled in place by getContentsArray. When canGoUp is true, index 0 holds null, which
     * stands for the "go up" row.
     */
    ArrayList<File> parentContents = new ArrayList<>();
    public boolean canGoUp = true;
    public String choosePath = "";
    public View header;
    private ProgressDialog progressDialog;
    /**
     * Set only when a tapped file passes checkFileRestore. restore reads it and resets it to null
     * when it finishes or fails.
     */
    private File fileBackup = null;
    /**
     * A new empty list is made each time a valid file is chosen. restorePrefs appends
     * recording-path messages to it, and it stays null until the first choice.
     */
    private ArrayList<String> errors;
    private static final String TAG = "Restore";

    public ChooseFolderRestorePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnRestoreListener getOnRestoreListener() {
        return onRestoreListener;
    }

    public void setOnRestoreListener(OnRestoreListener onRestoreListener) {
        this.onRestoreListener = onRestoreListener;
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog builds the dialog through onPrepareDialogBuilder, so list and the
        // window exist by the time the code below runs.
        super.showDialog(state);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getDialog().getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(lp);

        // Climbs three parents from the ListView to the dialog container around the custom view
        // and stretches it to full height. This depends on that fixed view nesting.
        View v = (View) list.getParent().getParent().getParent();
        v.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The positive button gets an empty label, so Cancel is the only button offered. A backup
        // is chosen by tapping its row, not by confirming.
        builder.setPositiveButton("", null);
        builder.setNegativeButton(R.string.cancel, null);

        // Browsing starts at the external storage root. The first listing is filled before the
        // adapter is built, so the list opens already populated.
        choosePath = Environment.getExternalStorageDirectory().getPath();
        parentFolder = new File(choosePath);
        canGoUp = parentFolder.getParent() != null;
        getContentsArray();

        adapter = new AdapterBrowserFile(getContext(), parentContents);
        list = new ListView(getContext());

        list.setAdapter(adapter);
        list.setDivider(null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the null "up" row only while canGoUp is true. Otherwise it is a
                // real entry and falls through to the branches below.
                if (canGoUp && position == 0) {
                    String nameCurrentFolder = parentFolder.getName();

                    // Going up from /storage/emulated/0 would land in /storage/emulated, so that
                    // level is skipped and the list moves on to /storage.
                    parentFolder = parentFolder.getParentFile();
                    if (parentFolder.getAbsolutePath().equals("/storage/emulated"))
                        parentFolder = parentFolder.getParentFile();
                    canGoUp = parentFolder.getParent() != null;

                    getContentsArray();

                    // The folder just left is looked up by name in the new listing so the list can
                    // scroll back to it.
                    final int index = findPrevIndex(nameCurrentFolder);
                    list.setEnabled(false);
                    // The list is disabled for 180 ms before the refresh, and the selection is
                    // applied 30 ms after it, so the new rows exist when setSelection runs.
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            list.setEnabled(true);
                            list.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    list.setSelection(index);
                                }
                            }, 30);
                        }
                    }, 180);

                    ((TextView) header.findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());
                } else if (!parentContents.get(position).isFile()) {
                    parentFolder = parentContents.get(position);
                    canGoUp = true;

                    if (parentFolder.getAbsolutePath().equals("/storage/emulated"))
                        parentFolder = Environment.getExternalStorageDirectory();
                    getContentsArray();

                    ((TextView) header.findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());

                    list.setEnabled(false);
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            list.setEnabled(true);
                            list.setSelection(0);
                        }
                    }, 180);
                } else {
                    File file = parentContents.get(position);

                    if (checkFileRestore(file)) {
                        fileBackup = file;
                        // Errors are reset here rather than in restore, so getErrors reflects only
                        // the most recently chosen file.
                        errors = new ArrayList<>();

                        if (onRestoreListener != null)
                            onRestoreListener.onChooseFile(file);

                        // A false result means the flag byte after the header could not be read,
                        // and the listener hears onError instead of waiting for a restore.
                        boolean result = checkBackupPermission(file);
                        if (!result && onRestoreListener != null)
                            onRestoreListener.onError();
                    } else
                        Toast.makeText(getContext(), R.string.error_read_file, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setView(list);

        header = LayoutInflater.from(getContext()).inflate(R.layout.title_choose_folder, null, true);
        builder.setCustomTitle(header);
        header.findViewById(R.id.titleBtn).setVisibility(View.INVISIBLE);
        ((TextView) header.findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());
    }

    /**
     * Lists the current folder, hiding names that start with '.' and keeping only directories and
     * ".vh" files. An unreadable folder, where listFiles returns null, yields an empty list.
     */
    ArrayList<File> listFiles() {
        File[] contents = parentFolder.listFiles();
        ArrayList<File> results = new ArrayList<>();
        if (contents != null) {
            for (File fi : contents)
                if (fi.getName().charAt(0) != '.')
                    if (fi.isDirectory() || fi.getName().endsWith(".vh"))
                        results.add(fi);
            Collections.sort(results, new FolderSorter());
        }
        return results;
    }

    /**
     * Prefixes "a" to directories and "b" to files, then compares lower-cased names in the default
     * locale. For example, the folder "Music" becomes "amusic" and "backup.vh" becomes
     * "bbackup.vh", so folders sort first.
     */
    private class FolderSorter implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            String c1 = (o1.isDirectory() ? "a" : "b") + o1.getName();
            String c2 = (o2.isDirectory() ? "a" : "b") + o2.getName();
            return c1.toLowerCase(Locale.getDefault())
                    .compareTo(c2.toLowerCase(Locale.getDefault()));
        }
    }

    void getContentsArray() {
        parentContents.clear();
        parentContents.addAll(listFiles());
        // The null placeholder at index 0 is why findPrevIndex starts scanning at 1 and the click
        // handler treats position 0 as "up".
        if (canGoUp)
            parentContents.add(0, null);
    }

    /**
     * Returns the index of the entry named like the folder just left, or 0 when none matches. For
     * example, leaving "Download" for its parent returns the row where "Download" now sits.
     */
    private int findPrevIndex(String nameCurrentFolder) {
        int length = parentContents.size();
        for (int i = 1; i < length; i++) {
            if (parentContents.get(i).getName().equals(nameCurrentFolder))
                return i;
        }
        return 0;
    }

    private boolean checkBackupPermission(File file) {
        boolean result = true;

        // Below API 23 permissions are granted at install, so the listener is told there is
        // nothing to request.
        if (Build.VERSION.SDK_INT < 23) {
            if (onRestoreListener != null)
                onRestoreListener.requestPermission(new String[0]);
        } else {
            String fileName = System.currentTimeMillis() + "";
            File filePref = new File("/data/data/" + getContext().getPackageName() + "/shared_prefs/" + fileName + ".xml");

            try {
                InputStream in = new FileInputStream(file);
                byte[] tempPermission = new byte[1];

                // the byte after the 31-byte header holds the permission flags
                in.skip(31);
                // End of file, where read returns -1, or no byte read counts as failure, and so
                // does any exception below.
                if (in.read(tempPermission) <= 0)
                    result = false;
                else {
                    String[] permissions = getPermissionsNeedRequest(tempPermission[0]);
                    if (onRestoreListener != null)
                        onRestoreListener.requestPermission(permissions);
                }
                in.close();
            } catch (Exception e) {
                Log.v(TAG, "checkBackupPermission error: " + e.getMessage());
                result = false;
            }
        }

        return result;
    }

    /**
     * A backup must end in ".vh", be readable, and start with "tranan", the 6 bytes backup writes.
     */
    private boolean checkFileRestore(File file) {
        // Any read error is swallowed and leaves the result false, which the click handler reports
        // with a toast.
        boolean result = false;
        if (file.getName().endsWith(".vh") && file.canRead()) {
            try {
                InputStream in = new FileInputStream(file);
                byte[] prefix = new byte[6];

                int len = in.read(prefix);
                in.close();
                if (len == 6 && new String(prefix).equals("tranan"))
                    result = true;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Clears the default preferences and copies every Boolean, String and Integer value from the
     * backup copy. Values of other types are dropped, and some keys are rewritten or routed
     * elsewhere. The edits reach storage only at the final apply.
     */
    private void restorePrefs(Activity activity, SharedPreferences prefs, SharedPreferences prefs_backup) {
        Map<String, ?> values = prefs_backup.getAll();

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        boolean permissionReceiveSMS = checkPermission(Manifest.permission.RECEIVE_SMS);
        boolean permissionReadContacts = checkPermission(Manifest.permission.READ_CONTACTS);
        boolean permissionRecord = checkPermission(Manifest.permission.RECORD_AUDIO);

        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();

            // Keys ending in "-e" and the keys "mr" and "mh" are never restored, whatever their
            // type.
            if (key.endsWith("-e") || key.equals("mr") || key.equals("mh"))
                continue;

            Object value = entry.getValue();
            if (value instanceof Boolean) {
                boolean temp = (boolean) value;

                // A current "shared" value of true is kept over the backup's.
                if (key.equals("shared") && prefs.getBoolean("shared", false)) {
                    temp = true;
                }

                // Features whose permission is missing are switched off. For example, "re" true
                // without RECORD_AUDIO is stored as false.
                if (temp) {
                    if (key.equals("re") && !permissionRecord)
                        temp = false;
                    else if (key.equals("block_unknown_number") && !permissionReadContacts)
                        temp = false;
                }

                editor.putBoolean(key, temp);
            } else if (value instanceof String) {
                String temp = entry.getValue().toString();

                // The exception settings are parsed, their SMS and contacts-only options are
                // dropped when RECEIVE_SMS or READ_CONTACTS is missing, and the object is
                // serialized back.
                if (key.equals("allow_exception")) {
                    ExceptionCall exceptionCall = new ExceptionCall(temp);

                    if (exceptionCall.isSms() && !permissionReceiveSMS)
                        exceptionCall.setSms(false);

                    if (exceptionCall.isOnlyContacts() && !permissionReadContacts)
                        exceptionCall.setOnlyContacts(false);

                    temp = exceptionCall.toString();
                } else if (key.equals("recording_path")) {
                    File file;
                    boolean useDefaultPath = true;
                    boolean folderCreated = false;

                    if (!temp.equals("privatePath"))
                        file = new File(temp);
                    else
                        file = getContext().getFilesDir();

                    // An existing directory is kept only if it is writable. A missing folder is
                    // kept only if mkdirs succeeds, but folderCreated is set either way.
                    if (file.exists() && file.isDirectory()) {
                        if (file.exists() && file.canWrite())
                            useDefaultPath = false;
                    } else {
                        if (!temp.equals("privatePath")) {
                            if (file.mkdirs())
                                useDefaultPath = false;
                            folderCreated = true;
                        }
                    }

                    if (useDefaultPath) {
                        // Falls back to a folder in external storage named after app_name without
                        // spaces plus "Recording". For example, "My App" gives
                        // ".../MyAppRecording". This new path is what gets stored.
                        temp = Environment.getExternalStorageDirectory().getPath() + "/" + getContext().getString(R.string.app_name).replace(" ", "") + "Recording";
                        file = new File(temp);
                        file.mkdir();
                    }

                    if (file.exists() && file.canWrite()) {
                        final File nomedia = new File(file.getPath() + "/.nomedia");
                        if (!nomedia.exists() || nomedia.isDirectory()) {
                            // A folder that is the fallback or was just created gets ".nomedia"
                            // silently. A folder the user already had is left to the listener's
                            // onCreateNoMedia on the UI thread.
                            if (useDefaultPath || folderCreated) {
                                if (!nomedia.exists()) {
                                    try {
                                        nomedia.createNewFile();
                                    } catch (IOException e) {
                                    }
                                }
                            } else {
                                if (onRestoreListener != null)
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRestoreListener.onCreateNoMedia(nomedia);
                                        }
                                    });
                            }
                        }
                    } else {
                        // When the folder cannot be used even after the fallback, a message is
                        // added to errors and the path value is still written unchanged.
                        String error;

                        if (!file.exists())
                            error = getContext().getString(R.string.error_recording_path);
                        else
                            error = getContext().getString(R.string.error_cant_write_recording_path);

                        errors.add(error);
                    }
                } else if (key.equals("defaultRejectionSMS")) {
                    // The default rejection text lives in the separate "rejection_sms" preferences
                    // under "default". An empty value removes that key, and the value never goes
                    // into the default preferences.
                    SharedPreferences.Editor rejectionSMSEditor = getContext().getSharedPreferences("rejection_sms", Context.MODE_PRIVATE).edit();
                    if (temp.length() > 0)
                        rejectionSMSEditor.putString("default", temp);
                    else
                        rejectionSMSEditor.remove("default");
                    rejectionSMSEditor.apply();
                    continue;
                } else if (key.startsWith("ps"))
                    continue;

                editor.putString(key, temp);
            } else if (value instanceof Integer) {
                // Only Integers are copied besides Booleans and Strings, so Long, Float and
                // string-set values from the backup are lost.
                editor.putInt(key, (int) entry.getValue());
            }
        }

        editor.apply();
    }

    /**
     * Puts back into the stream the bytes at the end of buff[0, len) that start a UTF-8 character
     * the chunk cuts off, so the next chunk decodes it whole; returns their count. None at the
     * section's end (left bytes), and never the whole chunk.
     */
    private static int unreadCutCharacter(PushbackInputStream in, byte[] buff, int len, int left) throws IOException {
        int cut = 0;
        // Looks back at most 3 bytes, which fits both the longest cut tail of a 4-byte character
        // and the pushback capacity of 3. i < len keeps at least one byte in the chunk, and len <
        // left means nothing is pushed back at the section's end.
        for (int i = 1; i <= 3 && i < len && len < left; i++) {
            int b = buff[len - i] & 0xFF;
            // An ASCII byte ends any sequence, so the chunk ends on a whole character.
            if (b < 0x80)
                break;
            if (b >= 0xC0) {
                // The lead byte sets the sequence length (2, 3 or 4). For example, a chunk ending
                // E2 82 finds the 3-byte lead at i = 2, so 3 > 2 and both bytes are unread.
                if ((b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2) > i)
                    cut = i;
                break;
            }
        }
        in.unread(buff, len - cut, cut);
        return cut;
    }

    private boolean checkPermission(String permission) {
        // Below API 23 every permission counts as granted, which is why restorePrefs never turns
        // features off on those versions.
        if (Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    /**
     * Turns the backup's flag byte into the permissions still missing. For example, flags 5
     * (binary 101) ask for RECORD_AUDIO and READ_CONTACTS, each only if it is not granted already.
     */
    private String[] getPermissionsNeedRequest(byte flags) {
        ArrayList<String> permissions = new ArrayList<>();

        if (((flags >> 2) & 1) == 1)
            if (!checkPermission(Manifest.permission.RECORD_AUDIO))
                permissions.add(Manifest.permission.RECORD_AUDIO);

        if (((flags >> 1) & 1) == 1)
            if (!checkPermission(Manifest.permission.RECEIVE_SMS))
                permissions.add(Manifest.permission.RECEIVE_SMS);

        if ((flags & 1) == 1)
            if (!checkPermission(Manifest.permission.READ_CONTACTS))
                permissions.add(Manifest.permission.READ_CONTACTS);

        return permissions.toArray(new String[permissions.size()]);
    }

    public void restore(Activity activity) {
        if (fileBackup != null) {
            String fileName = System.currentTimeMillis() + "";
            // Named after the current time in milliseconds, so getSharedPreferences(fileName)
            // below loads exactly this temporary file from the shared_prefs folder.
            File filePref = new File(getContext().getApplicationInfo().dataDir + "/shared_prefs/" + fileName + ".xml");
            byte[] buff = new byte[1024];
            byte[] size = new byte[31];
            int len, dataGroupLength, dataContactLength, dataScheduleLength, dataPrefLength;
            PushbackInputStream in = null;
            OutputStream outPref = null;

            try {
                in = new PushbackInputStream(new FileInputStream(fileBackup), 3);
                len = in.read(size);

                // A header shorter than 31 bytes aborts with onError. This return skips the reset
                // of fileBackup at the end.
                if (len != 31) {
                    in.close();
                    if (onRestoreListener != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRestoreListener.onError();
                            }
                        });
                    return;
                }

                // header: 6-byte signature, then the lengths of the group, contact and schedule sections
                dataGroupLength = Integer.parseInt(new String(Arrays.copyOfRange(size, 6, 12)));
                dataContactLength = Integer.parseInt(new String(Arrays.copyOfRange(size, 12, 18)));
                dataScheduleLength = Integer.parseInt(new String(Arrays.copyOfRange(size, 18, 24)));
                dataPrefLength = Integer.parseInt(new String(Arrays.copyOfRange(size, 24, 31)));

                // Skips the permission flag byte that checkBackupPermission read, so the group
                // section starts next.
                in.skip(1);

                String data = "";

                // Existing groups are cleared even when the backup has no group section. groupIDs
                // maps each backup group ID to the ID it gets after save, so contacts can be
                // relinked.
                Group.clearData();
                Map<Integer, Integer> groupIDs = new HashMap<>();

                if (dataGroupLength > 0) {
                    int index;
                    int total = 0;
                    do {
                        // Reads at most 1024 bytes and never past the section. The cut-off
                        // character bytes unread here are subtracted from len, so they are counted
                        // when they are read again.
                        len = in.read(buff, 0, dataGroupLength > 1024 ? 1024 : dataGroupLength);
                        if (len <= 0) break;
                        len -= unreadCutCharacter(in, buff, len, dataGroupLength);

                        if (data.length() > 0) {
                            // Leftover text from the previous chunk is joined with the new bytes
                            // before searching for record boundaries again.
                            byte[] temp = data.getBytes();
                            byte[] destination = new byte[temp.length + len];
                            System.arraycopy(temp, 0, destination, 0, temp.length);
                            System.arraycopy(buff, 0, destination, temp.length, len);
                            data = new String(destination, "UTF-8");
                        } else
                            data = new String(Arrays.copyOfRange(buff, 0, len), "UTF-8");

                        while (true) {
                            // Records are separated by "}\n{". For example, "{a}\n{b}\n{c" yields
                            // "{a}" and then "{b}", and "{c" waits for more bytes or the section's
                            // end.
                            index = data.indexOf("}\n{");
                            if (index == -1)
                                break;
                            data.substring(0, index + 1);

                            Group group = new Group(data.substring(0, index + 1));
                            int oldID = group.getId();
                            // The ID is zeroed before save, and the ID read after save is what
                            // goes into groupIDs.
                            group.setId(0);
                            group.save();
                            groupIDs.put(oldID, group.getId());

                            data = data.substring(index + 2);

                            total++;
                            // In the non-full version the inner loop stops after a record once
                            // total reaches 2. Later chunks still enter it again.
                            if (total >= 2 && !MyApplication.fullVersion)
                                break;
                        }

                        dataGroupLength -= len;

                        // At the section's end the leftover text is the last record, saved only
                        // while under the limit. If the test fails, the next read asks for 0 bytes
                        // and the loop exits.
                        if (dataGroupLength == 0 && (total < 2 || MyApplication.fullVersion)) {
                            if (data.length() > 0) {
                                Group group = new Group(data);
                                int oldID = group.getId();
                                group.setId(0);
                                group.save();
                                groupIDs.put(oldID, group.getId());
                            }

                            break;
                        }
                    } while (true);
                }

                data = "";
                // Contacts are cleared before their section is read, as the groups were.
                Contact.clearData();

                if (dataContactLength > 0) {
                    int index;
                    int total = 0;
                    do {
                        len = in.read(buff, 0, dataContactLength > 1024 ? 1024 : dataContactLength);
                        if (len <= 0) break;
                        len -= unreadCutCharacter(in, buff, len, dataContactLength);

                        if (data.length() > 0) {
                            byte[] temp = data.getBytes();
                            byte[] destination = new byte[temp.length + len];
                            System.arraycopy(temp, 0, destination, 0, temp.length);
                            System.arraycopy(buff, 0, destination, temp.length, len);
                            data = new String(destination, "UTF-8");
                        } else
                            data = new String(Arrays.copyOfRange(buff, 0, len), "UTF-8");

                        Contact contact;

                        while (true) {
                            index = data.indexOf("}\n{");
                            if (index == -1)
                                break;
                            data.substring(0, index + 1);

                            contact = new Contact(data.substring(0, index + 1));
                            // Records that fail to parse are skipped without counting toward
                            // total.
                            if (contact.isParseError()) {
                                data = data.substring(index + 2);
                                continue;
                            }

                            // A contact keeps a group only if its old group ID was restored above.
                            // Otherwise it is set to no group (0).
                            if (contact.getGroupID() != 0 && groupIDs.containsKey(contact.getGroupID()))
                                contact.setGroupID(groupIDs.get(contact.getGroupID()), false);
                            else
                                contact.setGroupID(0, false);

                            contact.setId(0);
                            contact.save();
                            data = data.substring(index + 2);

                            total++;
                            // The non-full version stops the inner loop once 3 contacts are
                            // counted, and the leftover record at the end is saved only below that
                            // count.
                            if (total >= 3 && !MyApplication.fullVersion)
                                break;
                        }

                        dataContactLength -= len;

                        if (dataContactLength == 0 && (total < 3 || MyApplication.fullVersion)) {
                            if (data.length() > 0) {
                                contact = new Contact(data);
                                if (!contact.isParseError()) {
                                    if (contact.getGroupID() != 0 && groupIDs.containsKey(contact.getGroupID()))
                                        contact.setGroupID(groupIDs.get(contact.getGroupID()), false);
                                    else
                                        contact.setGroupID(0, false);
                                    contact.setId(0);
                                    contact.save();
                                }
                            }

                            break;
                        }
                    } while (true);
                }

                data = "";

                // preferenceSchedules collects each saved schedule so they can be written to the
                // schedule preferences after the preferences are restored.
                PreferenceSchedule.clearData();
                ArrayList<PreferenceSchedule> preferenceSchedules = new ArrayList<>();

                if (dataScheduleLength > 0) {
                    int index;
                    int total = 0;
                    boolean permissionReceiveSMS = checkPermission(Manifest.permission.RECEIVE_SMS);
                    boolean permissionReadContacts = checkPermission(Manifest.permission.READ_CONTACTS);
                    PreferenceSchedule preferenceSchedule;
                    do {
                        len = in.read(buff, 0, dataScheduleLength > 1024 ? 1024 : dataScheduleLength);
                        if (len <= 0) break;
                        len -= unreadCutCharacter(in, buff, len, dataScheduleLength);

                        if (data.length() > 0) {
                            byte[] temp = data.getBytes();
                            byte[] destination = new byte[temp.length + len];
                            System.arraycopy(temp, 0, destination, 0, temp.length);
                            System.arraycopy(buff, 0, destination, temp.length, len);
                            data = new String(destination, "UTF-8");
                        } else
                            data = new String(Arrays.copyOfRange(buff, 0, len), "UTF-8");

                        while (true) {
                            index = data.indexOf("}\n{");
                            if (index == -1)
                                break;
                            data.substring(0, index + 1);

                            preferenceSchedule = PreferenceSchedule.convertStrToObject(data.substring(0, index + 1));
                            if (preferenceSchedule == null) {
                                data = data.substring(index + 2);
                                continue;
                            }

                            // Blocking unknown numbers needs READ_CONTACTS, so that option is
                            // turned off when the permission is missing.
                            if (preferenceSchedule.isBlockUnknownNumber() && !permissionReadContacts)
                                preferenceSchedule.setBlockUnknownNumber(false);
                            preferenceSchedule.setID(0);

                            preferenceSchedule.save();
                            data = data.substring(index + 2);
                            total++;
                            preferenceSchedules.add(preferenceSchedule);

                            // In the non-full version the inner loop stops after each saved
                            // schedule, and the final leftover is saved only if none was saved.
                            if (!MyApplication.fullVersion)
                                break;
                        }

                        dataScheduleLength -= len;

                        if (dataScheduleLength == 0 && (total == 0 || MyApplication.fullVersion)) {
                            if (data.length() > 0) {
                                preferenceSchedule = PreferenceSchedule.convertStrToObject(data);
                                if (preferenceSchedule != null) {
                                    if (preferenceSchedule.isBlockUnknownNumber() && !permissionReadContacts)
                                        preferenceSchedule.setBlockUnknownNumber(false);
                                    preferenceSchedule.setID(0);
                                    preferenceSchedule.save();
                                    preferenceSchedules.add(preferenceSchedule);
                                }
                            }

                            break;
                        }
                    } while (true);
                }

                // Whatever follows the three sections, up to the end of the file, is treated as a
                // shared-preferences XML file.
                outPref = new FileOutputStream(filePref, false);

                do {
                    len = in.read(buff);

                    if (len <= 0)
                        break;

                    outPref.write(buff, 0, len);
                    outPref.flush();
                } while (true);

                outPref.close();
                in.close();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences prefs_backup = getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);

                // restorePrefs runs on the temporary preferences before the file is deleted, so
                // the copied values come from this backup.
                restorePrefs(activity, prefs, prefs_backup);

                filePref.delete();

                // The schedule list is saved only when non-empty, but the rejection-SMS save runs
                // even with an empty list.
                if (preferenceSchedules.size() > 0)
                    ListScheduleSetting.saveSharedPreferences(preferenceSchedules, getContext().getApplicationContext());
                ListScheduleSetting.saveSharedPreferencesRejectionSMS(preferenceSchedules, getContext().getApplicationContext());

                if (onRestoreListener != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRestoreListener.onComplete();
                        }
                    });
            } catch (Exception e) {
                // Both streams are closed if they were opened. Then the listener gets onError on
                // the UI thread, and anything saved before the failure stays saved.
                Log.v(TAG, "restore error: " + e.getMessage());
                try {
                    if (in != null) in.close();
                    if (outPref != null) outPref.close();
                } catch (IOException ignored) {
                }
                if (onRestoreListener != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRestoreListener.onError();
                        }
                    });
            }

            // Cleared after success or failure, so a second restore call does nothing until
            // another file is chosen.
            fileBackup = null;
        }
    }

    /**
     * Holds recording-path problems from the latest restore. It is null before any file is chosen
     * and empty when there were none.
     */
    public ArrayList<String> getErrors() {
        return errors;
    }
}
