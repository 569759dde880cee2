/*
 * A settings dialog that lets the user browse directories and pick a folder for recordings, or
 * pick the app's private storage instead, saving the choice under the "recording_path" preference
 * key. onPrepareDialogBuilder builds a ListView over parentContents plus a header holding the
 * current path, a private-storage checkbox and a create-folder button. showDialog then stretches
 * the dialog and checks the positive button's touch before anything is saved. Browsing changes the
 * static parentFolder and rebuilds parentContents in place. choosePath must be non-null before the
 * dialog is prepared, because it is compared with equals there.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.AdapterBrowserFile;
import com.dorsabex.callmanager.FileFunction;
import com.dorsabex.callmanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ChooseFolderPreference extends DialogPreference {

    /**
     * Its disabled flag doubles as the "private storage selected" state: the checkbox sets it and
     * the positive button reads it to decide what to save.
     */
    AdapterBrowserFile adapter;
    /**
     * Created in onPrepareDialogBuilder; showDialog walks three parents up from it to reach the
     * dialog's content view.
     */
    ListView list;
    public View header;
    /**
     * Directory currently shown, static so it is shared by every instance; after a folder save it
     * is the chosen folder.
     */
    static public File parentFolder = null;
    /**
     * Either an absolute folder path or the literal "privatePath"; oldPath keeps the value
     * replaced by the latest save.
     */
    public static String choosePath = null;

    public static String oldPath = null;
    /**
     * Backing list of the adapter, refilled in place so the adapter never needs a new list; index
     * 0 holds null as the "go up" row whenever canGoUp is true.
     */
    ArrayList<File> parentContents = new ArrayList<File>();

    public boolean canGoUp = true;

    /**
     * Paths of folders made through the create-folder dialog of this instance; saving one of them
     * adds a .nomedia file without asking.
     */
    private ArrayList<String> folderCreateds = new ArrayList<String>();

    /**
     * Called with a null view after a save; most paths call it only when oldPath is non-null.
     */
    private View.OnClickListener onClickListener = null;

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public ChooseFolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void showDialog(Bundle state) {

        super.showDialog(state);
        // Copies the window attributes and sets their height to MATCH_PARENT so the dialog fills
        // the screen height.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getDialog().getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(lp);
        final View content = (View)list.getParent().getParent().getParent();
        // The layout params object of the content ancestor is changed in place to MATCH_PARENT
        // height.
        ViewGroup.LayoutParams param = content.getLayoutParams();
        param.height= WindowManager.LayoutParams.MATCH_PARENT;

        // Built once per showing and shown only when a save is rejected.
        final Toast toast = Toast.makeText(getContext(),R.string.error_cant_write,Toast.LENGTH_LONG);
        View positiveButton = getDialog().findViewById(android.R.id.button1);

        // A touch listener rather than a click listener lets a rejected press be consumed and
        // cancelled so the dialog stays open; returning false lets the normal click close it.
        positiveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    // Private branch: needs private storage ticked and a writable files directory,
                    // and saves only if the stored value actually changes.
                    if (adapter.isDisable() && getContext().getFilesDir().canWrite()) {
                        if (!choosePath.equals("privatePath")) {
                            setSummary(getContext().getResources().getString(R.string.private_folder));
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("recording_path", "privatePath");
                            oldPath = choosePath;
                            choosePath = "privatePath";
                            editor.apply();
                            if (onClickListener!=null&&oldPath!=null)
                                onClickListener.onClick(null);
                        }
                    } else if (!adapter.isDisable() && parentFolder != null && parentFolder.canWrite()) {
                        final String path = parentFolder.getAbsolutePath();
                        if (!choosePath.equals(path)) {
                            setSummary(path);
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("recording_path", path);
                            oldPath = choosePath;
                            choosePath = path;
                            editor.apply();

                            // Three cases: a plain .nomedia file already exists, so just notify;
                            // the folder was made in this dialog, so create .nomedia silently;
                            // otherwise ask the user.
                            final File nomedia = new File(parentFolder.getPath() + "/.nomedia");
                            if (nomedia.exists() && !nomedia.isDirectory()) {
                                if (onClickListener!=null&&oldPath!=null)
                                    onClickListener.onClick(null);
                            }
                            else if(folderCreateds.indexOf(parentFolder.getPath()) != -1){
                                    if (!nomedia.exists()) {
                                        try {
                                            // A failed creation is ignored; the listener is still
                                            // notified.
                                            nomedia.createNewFile();
                                        } catch (IOException e) {
                                        }
                                    }
                                    if (onClickListener!=null&&oldPath!=null)
                                        onClickListener.onClick(null);
                                }
                                else {
                                    // Asks whether to hide the folder from media scanning; Yes
                                    // creates .nomedia, No only notifies, and No does not check
                                    // oldPath.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogSettingTheme);
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!nomedia.exists()) {
                                                try {
                                                    nomedia.createNewFile();
                                                } catch (IOException e) {
                                                }
                                            }
                                            if (onClickListener!=null&&oldPath!=null)
                                                onClickListener.onClick(null);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (onClickListener!=null)
                                                onClickListener.onClick(null);
                                        }
                                    });
                                    builder.setMessage(R.string.message_disable_media_scanning);
                                    // Not cancelable, so the listener always runs through one of
                                    // the two buttons.
                                    builder.setCancelable(false);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                    // The message view is looked up only after show() and guarded
                                    // against null before its text size is set from a dimension
                                    // resource.
                                    final TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                                    if (mMessageView != null) {
                                        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.message_alertDialog_textSize));
                                    }

                                }

                        }
                    } else {
                        // Reached when neither branch applies, for example private storage ticked
                        // but the files directory is read-only. The UP is consumed, a toast
                        // explains it, and the event is resent to the dialog as ACTION_CANCEL so
                        // the button press never completes.
                        consumed=true;
                        toast.show();
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        getDialog().dispatchTouchEvent(event);
                    }
                }
                return consumed;
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Starts at the saved folder; "privatePath", a missing path or a non-directory all fall
        // back to the external storage root.
        String path = choosePath;
        String defaultPath = Environment.getExternalStorageDirectory().getPath();
        if (choosePath.equals("privatePath"))
            path = defaultPath;
        parentFolder = new File(path);

        if (!parentFolder.exists() || !parentFolder.isDirectory()) {
            parentFolder = new File(defaultPath);
        }

        // Only the filesystem root has no parent, so only there is the "go up" row left out.
        canGoUp = parentFolder.getParent() != null;
        getContentsArray();

        adapter = new AdapterBrowserFile(getContext(), parentContents);
        // The adapter starts disabled only when private storage was saved and the files directory
        // is still writable.
        if (choosePath.equals("privatePath"))
            adapter.setDisable(getContext().getFilesDir().canWrite());
        adapter.setOnlyFolder(true);
        list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setDivider(null);
        // Because parentContents includes the null row, position maps straight to an index of that
        // list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    final long id) {
                String nameCurrentFolder="";
                // Row 0 with canGoUp means go up; the name of the folder being left is kept so the
                // list can scroll back to it.
                if (ChooseFolderPreference.this.canGoUp && position == 0) {
                    nameCurrentFolder = ChooseFolderPreference.parentFolder.getName();
                    ChooseFolderPreference.parentFolder = ChooseFolderPreference.parentFolder
                            .getParentFile();
                    // Going up from a folder directly under /storage/emulated skips to /storage,
                    // and picking /storage/emulated on the way down opens external storage
                    // instead, so clicks never stop at /storage/emulated itself.
                    if(ChooseFolderPreference.parentFolder.getAbsolutePath().equals("/storage/emulated"))
                        ChooseFolderPreference.parentFolder=ChooseFolderPreference.parentFolder.getParentFile();
                    ChooseFolderPreference.this.canGoUp = ChooseFolderPreference.parentFolder
                            .getParent() != null;
                } else {
                    ChooseFolderPreference.parentFolder = parentContents.get(position);
                    // A child folder always has a parent, so going down always allows going up
                    // again.
                    ChooseFolderPreference.this.canGoUp = true;
                    if(ChooseFolderPreference.parentFolder.getAbsolutePath().equals("/storage/emulated"))
                        ChooseFolderPreference.parentFolder= Environment.getExternalStorageDirectory();
                }

                // The list is rebuilt and the title updated at once, but the adapter is refreshed
                // only after the delay below.
                ChooseFolderPreference.this.getContentsArray();
                ((TextView) getDialog().findViewById(R.id.title)).setText(ChooseFolderPreference.parentFolder.getAbsolutePath());
                final String name = nameCurrentFolder;
                // Clicks are blocked for 180 ms until the refresh runs; after going up,
                // findPrevIndex locates the folder just left and it is selected 40 ms later, e.g.
                // leaving /sdcard/Music selects the "Music" row of /sdcard, while going down
                // selects the top.
                list.setEnabled(false);

                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        list.setEnabled(true);
                        if(name.length()==0)
                            list.setSelection(0);
                        else
                        {
                            final int index=findPrevIndex(name);
                            list.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    list.setSelection(index);
                                }
                            },40);
                        }
                    }
                },180);
            }
        });
        builder.setView(list);


        // The custom title holds the path text, the private-storage checkbox and the create-folder
        // button titleBtn.
        header = LayoutInflater.from(getContext()).inflate(R.layout.title_choose_folder, null, true);
        builder.setCustomTitle(header);

        ((TextView) header.findViewById(R.id.title)).setText(parentFolder.getAbsolutePath());

        // The checkbox appears only when the files directory is writable; ticking it dims the
        // create button to half alpha and refreshes the list.
        if(getContext().getFilesDir().canWrite()) {
            CheckBox chxPrivatePath = (CheckBox) header.findViewById(R.id.chxPrivatePath);
            chxPrivatePath.setVisibility(View.VISIBLE);
            chxPrivatePath.setChecked(adapter.isDisable());
            ((CheckBox) header.findViewById(R.id.chxPrivatePath)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    adapter.setDisable(isChecked);
                    getDialog().findViewById(R.id.titleBtn).setAlpha(isChecked ? 0.5f : 1.0f);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Creating a folder is ignored while private storage is ticked.
        header.findViewById(R.id.titleBtn).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adapter.isDisable()) {
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View vi = li.inflate(R.layout.input_create_folder, null);

                    // The positive button gets a null listener here; its real handling is attached
                    // in onShow, once the buttons exist.
                    final AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.AlertDialogSettingTheme)
                            .setPositiveButton(R.string.create, null)
                            .setNegativeButton(R.string.cancel, null)
                            .setTitle(R.string.create_folder)
                            .setView(vi)
                            .setCancelable(false)
                            .create();

                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Checks run in order: name rule, already exists, mkdir. Only
                                    // a successful mkdir refreshes the list, hides the keyboard,
                                    // records the path and returns false so the click closes the
                                    // dialog.
                                    boolean isClickErr = false;
                                    if(event.getAction()==MotionEvent.ACTION_UP) {
                                        boolean canCreate = false;
                                        String name = ((EditText) vi.findViewById(R.id.folderName)).getText().toString().trim();
                                        // The trimmed name is joined to the folder currently
                                        // shown.
                                        File file = new File( parentFolder.getPath() + "/" + name);
                                        if (!FileFunction.checkName(name)) {
                                            ((EditText) vi.findViewById(R.id.folderName)).setError(getContext().getString(R.string.error_invalid_name));
                                        } else if (file.exists()) {
                                            Toast.makeText(getContext(), R.string.error_folder_exist, Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (!file.mkdir()) {
                                                Toast.makeText(getContext(), R.string.error_create_folder, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getContext(), R.string.successful_create_folder, Toast.LENGTH_SHORT).show();
                                                canCreate = true;
                                                getContentsArray();
                                                adapter.notifyDataSetChanged();
                                                InputMethodManager inputManager = (InputMethodManager) alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                inputManager.hideSoftInputFromWindow(alert.getCurrentFocus().getWindowToken(), 0);
                                                folderCreateds.add(file.getPath());
                                            }
                                        }
                                        // On any failure the UP is consumed and resent as
                                        // ACTION_CANCEL, keeping the dialog open for another try.
                                        if(!canCreate){
                                            isClickErr=true;
                                            event.setAction(MotionEvent.ACTION_CANCEL);
                                            alert.getButton(AlertDialog.BUTTON_POSITIVE).dispatchTouchEvent(event);
                                        }
                                    }
                                    return isClickErr;
                                }
                            });
                            // Hides the keyboard on press and returns false so the normal cancel
                            // still closes the dialog.
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                                        InputMethodManager inputManager = (InputMethodManager) alert.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(alert.getCurrentFocus().getWindowToken(), 0);
                                    }
                                    return false;
                                }
                            });
                        }
                    });

                    // The dialog is not cancelable, so Back is handled here by dismissing it
                    // explicitly.
                    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                alert.dismiss();
                            }
                            return false;
                        }
                    });
                    alert.show();
                }
            }
        }));
    }

    /**
     * Entries whose names start with '.' are hidden, including .nomedia; when listFiles returns
     * null, as for an unreadable folder, the result is empty.
     */
    ArrayList<File> listFiles() {
        File[] contents = parentFolder.listFiles();
        ArrayList<File> results = new ArrayList<File>();

        if (contents != null) {
            for (File fi : contents) {
                if( fi.getName().charAt(0)!='.')
                    results.add(fi);
            }
            Collections.sort(results, new FolderSorter());
        }
        return results;
    }

    /**
     * Clears and refills the same list, then inserts the null "go up" row at index 0 when canGoUp.
     */
    void getContentsArray() {
        parentContents.clear();
        parentContents.addAll(listFiles());
        if (canGoUp) {
            parentContents.add(0, null);
        }
    }

    /**
     * Starts at 1 to skip the slot that holds null when canGoUp is true; returns 0, the top row,
     * when the name is not found.
     */
    private int findPrevIndex(String name) {
        for (int i = 1, length = parentContents.size(); i < length; i++) {
            if (parentContents.get(i).getName().equals(name))
                return i;
        }
        return 0;
    }

    /**
     * Prefixes "a" for directories and "b" for files, then compares lowercased: folder "Zed"
     * becomes "azed" and file "alpha.txt" becomes "balpha.txt", so folders sort first.
     */
    private class FolderSorter implements Comparator<File> {
        public int compare(File f1, File f2) {
            String name1 = (f1.isDirectory() ? "a" : "b") + f1.getName();
            String name2 = (f2.isDirectory() ? "a" : "b") + f2.getName();
            return name1.toLowerCase(Locale.getDefault()).compareTo(name2.toLowerCase(Locale.getDefault()));
        }
    }
}
