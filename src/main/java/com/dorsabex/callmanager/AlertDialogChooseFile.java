/*
 * Shows one reusable dialog for walking the device's folders and hands the picked File to an
 * OnChooseListener. show(path) picks a start folder, fills parentContents through getContentsArray
 * and listFiles, and installs a list tap handler that goes up, enters a folder or, in file mode,
 * returns a tapped file. parentFolder, canGoUp and parentContents are shared by every handler and
 * must change together, with the adapter notified after each refill. In folder mode, the
 * OnShowListener also wires the choose button, an optional app-private-storage checkbox and a
 * create-folder sub-dialog that hides this dialog while it is open.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Builder that keeps one AlertDialog for browsing folders. TYPE_FILE lists files and folders, and
 * a tap on a file chooses it.
 * TYPE_FOLDER lists only folders and adds a custom title, a "choose" button and a create-folder
 * button. Row 0 of parentContents is null whenever canGoUp is true; that row means "go to the
 * parent folder".
 */
public class AlertDialogChooseFile extends AlertDialog.Builder {
    /**
     * Passed as type: TYPE_FOLDER turns on the custom header and choose button, and TYPE_FILE
     * makes a tap on a file the final choice.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_FOLDER = 2;
    private AlertDialog alertDialog;
    private int type;
    private AdapterBrowserFile adapter;
    /**
     * Folder currently listed; each handler reads it when it runs, so choosing and creating
     * folders act on whatever folder is on screen.
     */
    private File parentFolder = null;
    private boolean enabledPrivatePath = false;
    /**
     * False only when parentFolder has no parent, the filesystem root; it decides whether row 0 is
     * the up row.
     */
    private boolean canGoUp = true;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
     * must be notified after each refill.
     */
    ArrayList<File> parentContents = new ArrayList<File>();
    private Context context;
    /**
     * Set by the header checkbox; when true the choose button returns the app's files directory
     * instead of parentFolder.
     */
    private boolean choosePrivatePath = false;
    private View header = null;
    private OnChooseListener onChooseListener = null;
    /**
     * When true the choose button refuses a folder that cannot be written.
     */
    private boolean isWriteable = false;

    public AlertDialogChooseFile(Context context, int type) {
        super(context, R.style.AlertDialogSettingTheme);
        this.type = type;
        this.context = context;
        initView();
    }

    public AlertDialogChooseFile(Context context, int theme, int type) {
        super(context, theme);
        this.type = type;
        this.context = context;
        initView();
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    void initView() {
        adapter = new AdapterBrowserFile(getContext(), this.parentContents);
        if (type == TYPE_FOLDER) {
            adapter.setOnlyFolder(true);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Kept so setTitle and the show-time wiring can find the title, button and checkbox
            // inside it.
            this.header = inflater.inflate(R.layout.title_choose_folder, null, true);
            setCustomTitle(header);
        }
        if (type == TYPE_FOLDER) {
            setPositiveButton(R.string.choose, null);
        }
        setNegativeButton(R.string.cancel, null);

        // No click listener here because taps are handled by the OnItemClickListener that show
        // sets on the ListView.
        setAdapter(adapter, null);


        // Built once; every later show reuses this dialog and only refreshes its contents.
        alertDialog = create();
    }

    public void setTextPositiveButton(String text) {
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public boolean isWriteable() {
        return isWriteable;
    }

    public void setWriteable(boolean writeable) {
        isWriteable = writeable;
    }

    @Override
    public AlertDialog show() {
        show("");
        return null;
    }

    /**
     * Falls back to external storage when path is null, empty or names something that does not
     * exist, so show("") starts there.
     */
    public void show(String path) {
        if (path != null && path.length() != 0) {
            this.parentFolder = new File(path);
            if (!parentFolder.exists()) parentFolder = Environment.getExternalStorageDirectory();
        } else parentFolder = Environment.getExternalStorageDirectory();
        // Contents must be loaded after canGoUp is set, because getContentsArray uses it to decide
        // on the null up row.
        canGoUp = (parentFolder.getParent() != null);

        setTitle(parentFolder.getAbsolutePath());
        getContentsArray();
        adapter.notifyDataSetChanged();

        final ListView list = alertDialog.getListView();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {
                String nameCurrentFolder = "";

                if (canGoUp && which == 0) {
                    nameCurrentFolder = parentFolder.getName();
                    parentFolder = parentFolder.getParentFile();
                    // Going up from the emulated user folder would land on /storage/emulated, so
                    // that level is skipped: /storage/emulated/0 goes up straight to /storage.
                    if (parentFolder.getAbsolutePath().equals("/storage/emulated")) {
                        parentFolder = parentFolder.getParentFile();
                    }

                    canGoUp = (parentFolder.getParent() != null);
                } else {
                    // In file mode a file row is the choice itself.
                    if (type == TYPE_FILE && !parentContents.get(which).isDirectory()) {
                        onChooseListener.onChoose(parentContents.get(which));
                        alertDialog.dismiss();
                        return;
                    }
                    parentFolder = parentContents.get(which);
                    // A folder entered from a listing always has a parent, so the up row is shown
                    // there.
                    canGoUp = true;
                    // Entering /storage/emulated from a listing redirects to the external storage
                    // directory instead.
                    if (parentFolder.getAbsolutePath().equals("/storage/emulated")) {
                        parentFolder = Environment.getExternalStorageDirectory();
                    }
                }

                setTitle(parentFolder.getAbsolutePath());

                getContentsArray();

                final String name = nameCurrentFolder;
                // parentContents already holds the new folder but the adapter has not been told,
                // so the list is disabled to stop taps indexing rows against the wrong contents
                // until the delayed refresh re-enables it.
                list.setEnabled(false);
                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        list.setEnabled(true);
                        // After going down the list jumps to the top; after going up it selects
                        // the folder just left.
                        if (name.length() == 0) list.setSelection(0);
                        else {
                            // Re-select the folder we just came up from
                            final int index = findPrevIndex(name);
                            list.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    list.setSelection(index);
                                }
                            }, 40);
                        }
                    }
                }, 180);


            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(alertDialog.getWindow().getAttributes());
                // The window and the list's grandparent container are both forced to full height,
                // so the dialog fills the screen whatever the number of rows.
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                alertDialog.getWindow().setAttributes(params);
                ((View) (alertDialog.getListView().getParent()).getParent()).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (type == TYPE_FOLDER) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the finger-up is handled; returning false then lets the
                            // button's normal click run, which dismisses the dialog after
                            // onChoose.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                File file;
                                if (choosePrivatePath) file = context.getFilesDir();
                                else file = parentFolder;
                                // With isWriteable set, a folder that cannot be written shows an
                                // error instead of being chosen.
                                if (isWriteable && !file.canWrite()) {
                                    // Cancel the touch so the dialog stays open
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).dispatchTouchEvent(event);
                                    Toast.makeText(context, R.string.error_cant_write, Toast.LENGTH_SHORT).show();
                                    return true;
                                }

                                onChooseListener.onChoose(file);
                            }
                            return false;
                        }
                    });
                    // Read at show time, so setEnabledPrivatePath only has an effect if called
                    // before show.
                    if (isEnabledPrivatePath()) {
                        final CheckBox chxPrivatePath = (CheckBox) header.findViewById(R.id.chxPrivatePath);
                        chxPrivatePath.setVisibility(View.VISIBLE);
                        chxPrivatePath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                // While private storage is chosen, the create-folder button and
                                // the folder rows are dimmed and disabled, since the result no
                                // longer depends on parentFolder.
                                header.findViewById(R.id.titleBtn).setClickable(!b);

                                choosePrivatePath = b;
                                header.findViewById(R.id.titleBtn).setAlpha(b ? 0.5f : 1f);
                                adapter.setDisable(b);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    header.findViewById(R.id.titleBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View vi = inflater.inflate(R.layout.input_create_folder, null, true);

                            final AlertDialog alert = new AlertDialog.Builder(context, R.style.AlertDialogSettingTheme)
                                    .setPositiveButton(R.string.create, null)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setTitle(R.string.create_folder)
                                    .setView(vi).create();
                            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // The browser is hidden while the create dialog is up and
                                    // shown again by the dismiss listener, whichever way the
                                    // create dialog closes.
                                    alertDialog.dismiss();
                                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            String name = ((EditText) vi.findViewById(R.id.folderName)).getText().toString().trim();
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                boolean rs = false;
                                                // New folder goes inside the folder on screen, e.g.
                                                // /storage/emulated/0 plus "Backup" gives
                                                // /storage/emulated/0/Backup.
                                                File file = new File(parentFolder.getPath() + "/" + name);
                                                // Names rejected by FileFunction.checkName get an
                                                // error on the input field and no folder is made.
                                                if (!FileFunction.checkName(name)) {
                                                    ((EditText) vi.findViewById(R.id.folderName)).setError(context.getString(R.string.error_invalid_name));
                                                } else {
                                                    if (file.exists()) {
                                                        Toast.makeText(context, R.string.error_folder_exist, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        if (file.mkdir()) {
                                                            rs = true;
                                                            Toast.makeText(context, R.string.successful_create_folder, Toast.LENGTH_SHORT).show();
                                                            // Refreshed while the browser is hidden, so the new
                                                            // folder is listed when the browser reappears.
                                                            getContentsArray();
                                                            adapter.notifyDataSetChanged();
                                                        } else
                                                            Toast.makeText(context, R.string.error_create_folder, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                if (!rs) {
                                                    // Cancel the touch so the dialog stays open
                                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                                    alert.getButton(AlertDialog.BUTTON_POSITIVE).dispatchTouchEvent(event);
                                                }
                                                // On failure the finger-up is consumed; on success
                                                // false lets the click dismiss the create dialog,
                                                // which reopens the browser.
                                                return !rs;
                                            }
                                            return false;
                                        }
                                    });
                                }
                            });
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    alertDialog.show();
                                }
                            });
                            alert.show();
                        }
                    });
                }
            }
        });
        alertDialog.show();
    }

    public void setTitle(String title) {
        // Only folder mode has a header, so file mode writes the path into the dialog's own title.
        if (type == TYPE_FOLDER) {
            ((TextView) header.findViewById(R.id.title)).setText(title);
        } else {
            alertDialog.setTitle(title);
        }
    }

    ArrayList<File> listFiles() {
        // A folder that cannot be read gives null here, and the result is then an empty list.
        File contents[] = parentFolder.listFiles();
        ArrayList<File> results = new ArrayList<File>();

        if (contents != null) {
            for (File fi : contents) {
                // Names starting with a dot are hidden.
                if (fi.getName().charAt(0) != '.') {
                    results.add(fi);
                }
            }
            Collections.sort(results, new FolderSorter());
        }

        return results;
    }

    void getContentsArray() {
        parentContents.clear();
        parentContents.addAll(listFiles());
        // The null at row 0 is the up row that the adapter and the tap handler expect whenever
        // canGoUp is true.
        if (canGoUp) parentContents.add(0, null);
    }

    public void setOnChoose(OnChooseListener onChoose) {
        this.onChooseListener = onChoose;
    }

    public boolean isEnabledPrivatePath() {
        return enabledPrivatePath;
    }

    public void setEnabledPrivatePath(boolean enabledPrivatePath) {
        // Only turns on when the app's files directory can be written; otherwise the checkbox
        // stays hidden.
        this.enabledPrivatePath = enabledPrivatePath && this.context.getFilesDir().canWrite();
    }

    private int findPrevIndex(String name) {
        ArrayList<File> files = parentContents;
        final int length = files.size();
        int index = 0;
        // Starts at 1 to skip the null up row; when the name is not found the result stays 0, the
        // top of the list.
        for (int i = 1; i < length; i++) {
            if (files.get(i).getName().equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Prefixes "a" to folders and "b" to files and compares lowercase strings, so folders come
     * first and names sort without regard to case: folder "Music" becomes "amusic" and sorts
     * before file "a.txt" as "ba.txt".
     */
    private class FolderSorter implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            return ((f1.isDirectory() ? "a" : "b") + f1.getName()).toLowerCase(Locale.getDefault()).compareTo((f2.isDirectory() ? "a" : "b") + f2.getName().toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Receives the tapped file, or in folder mode the listed folder or the app files directory; it
     * must be set before the user can choose.
     */
    interface OnChooseListener {
        void onChoose(File file);
    }
}
