/*
 * Shows the stored call contacts in a list and lets the user add, edit, group, select and delete
 * them through one reusable AlertDialog and a per-row PopupWindow menu. The contact and group
 * lists are the same objects as MainActivity's static lists, and AdapterBlackList draws them and
 * holds the multi-select flag. showDialog resets and fills the dialog each time it opens. The
 * positive-button handler then saves either the single contact typed into the form or every
 * contact queued in contactSelected, and writes each saved contact into the default
 * SharedPreferences under a "<phone>-c" key. initDialog must run before showDialog or the popup
 * handlers, because it creates dialog and dialogView, and it needs countryCodes loaded first.
 * Results from the picker and advanced-setting activities come back through onActivityResult,
 * keyed by the request-code constants.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.preference.PreferenceActivity;
import com.dorsabex.callmanager.preference.Time;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment that owns the contact list, its row popup menu and the add/edit dialog; it reaches the
 * history, recording and group screens only through onGetFragmentListener.
 */
public class FragmentBlackList extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hidden while the list is in selection mode or a filter is typed, and shown again by
     * exitEditing or an empty filter.
     */
    private FloatingActionButton btnAdd;
    AdapterBlackList adapter;
    /**
     * Assigned the list object from MainActivity.contacts, so rows read or flagged here are the
     * same objects MainActivity holds.
     */
    ArrayList<Contact> contacts;
    ArrayList<Group> groups;
    /**
     * Backing list of the group spinner. When groups exist it is rebuilt on each showDialog with
     * the "none" string first and then one name per group.
     */
    ArrayList<String> groups_Str = new ArrayList<>();
    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Position in contacts of the row the popup menu or the edit dialog is working on; -1 means
     * the dialog is creating a new contact. validateForm skips this position when it looks for
     * duplicate numbers.
     */
    int contact_seleted_index = -1;
    /**
     * Number of contacts queued in contactSelected. While it is above zero, the positive button
     * saves the queue instead of the form fields.
     */
    int contact_seleted_count;
    /**
     * Queued contacts keyed by their phone string; contactSelectedView maps the same key to that
     * contact's row inside the listContact layout, so both maps must be updated together.
     */
    Map<String, Contact> contactSelected = new HashMap<>();
    Map<String, View> contactSelectedView = new HashMap<>();
    SharedPreferences preferences;
    /**
     * Working settings that the dialog edits for the blacklist and whitelist modes; showDialog
     * replaces them and the advanced-settings result and radio buttons change them.
     */
    SettingCall settingCallBlackList = new SettingCall();
    SettingCall settingCallWhiteList = new SettingCall();
    private View dialogView;
    AlertDialog dialog;
    ArrayAdapter<String> adapterGroups;

    /**
     * Inflates the list, attaches the adapter and footer, builds the dialog and popup once, and
     * wires the tap, long-press and row-menu listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup window is owned by MainActivity and shared; its content view is swapped in
        // each time a row menu opens.
        popupWindow = ((MainActivity) getActivity()).popupWindow;

        View vi = inflater.inflate(R.layout.fragment_blacklist, container, false);

        btnAdd = (FloatingActionButton) vi.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the full version the list is capped at three contacts; the save paths
                // check the same cap again.
                if (!MyApplication.fullVersion && adapter.getTotal() >= 3) {
                    Toast.makeText(getActivity(), R.string.alert_demo_contact, Toast.LENGTH_LONG).show();
                    return;
                }

                showDialog(null);
            }
        });

        // Must be read before initDialog below, which splits every entry of this array.
        countryCodes = getResources().getStringArray(R.array.CountryCodes);

        ListView list = (ListView) vi.findViewById(R.id.list);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        contacts = MainActivity.contacts;
        groups = MainActivity.groups;


        adapter = new AdapterBlackList(getActivity(), contacts);
        // The footer swallows every touch, so it never behaves like a list row.
        View footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_footer, null, false);
        footerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        list.addFooterView(footerView);
        list.setAdapter(adapter);

        // Creates dialog and dialogView; everything that opens or fills the dialog depends on this
        // having run.
        initDialog();
        initPopupMenu();


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In selection mode a tap flips the row's checkbox and copies the result into that
                // contact's check flag. Rows without a checkbox are skipped by the null check, and
                // outside selection mode taps do nothing.
                if (adapter.isSelecting) {
                    CheckBox chx = (CheckBox) view.findViewById(R.id.chx);
                    if (chx != null) {
                        chx.setChecked(!chx.isChecked());
                        contacts.get(i).check = chx.isChecked();

                        // Reports the new checked state to the listener when one has been
                        // assigned.
                        if (onChooseListener != null) onChooseListener.updateCheck(chx.isChecked());

                    }
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press starts selection mode: it hides the add button, unchecks every
                // contact and redraws. When already selecting it returns false and changes
                // nothing.
                if (!adapter.isSelecting) {
                    btnAdd.setVisibility(View.GONE);
                    adapter.isSelecting = true;
                    for (Contact contact : contacts) {
                        contact.check = false;
                    }

                    adapter.notifyDataSetChanged();

                    if (onChooseListener != null) onChooseListener.onChoose();
                    return true;
                }
                return false;
            }
        });

        adapter.setOnMenuShowListener(new ShowMenuList() {
            @Override
            public void showMenu(View v, int position) {
                // Stored so the popup item handlers in initPopupMenu know which row they act on.
                contact_seleted_index = position;
                popupWindow.setContentView(popupView);
                // Clears any dismiss listener left on the shared window by another screen.
                popupWindow.setOnDismissListener(null);

                int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

                int[] anchorViewLocation = new int[2];
                v.getLocationOnScreen(anchorViewLocation);

                // The group entry is shown only when the contact has a group, and the
                // clear-history entry only when it has history.
                if (contacts.get(contact_seleted_index).getGroup() == null) {
                    popupView.findViewById(R.id.popupViewGroup).setVisibility(View.GONE);
                } else {
                    popupView.findViewById(R.id.popupViewGroup).setVisibility(View.VISIBLE);
                }

                if (!contacts.get(contact_seleted_index).haveHistory()) {
                    popupView.findViewById(R.id.popupClearHistory).setVisibility(View.GONE);
                } else {
                    popupView.findViewById(R.id.popupClearHistory).setVisibility(View.VISIBLE);
                }

                // Measured with unspecified specs to learn the menu's natural size before it is
                // placed on screen.
                popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Vertical offset for showAsDropDown; it stays 0 to open below the anchor.
                int v_height = 0;

                // Open the menu upwards when there is not enough room below the anchor
                int free_space = height - anchorViewLocation[1] - v.getHeight();
                // Example: screen height 1920, anchor top 1700, anchor height 100 gives free_space
                // 120; a menu measuring 300 tall does not fit, so v_height becomes -300 and the
                // menu is lifted above.
                if (free_space < popupView.getMeasuredHeight()) {
                    v_height = -popupView.getMeasuredHeight();
                }

                // The x offset of minus the menu width plus half the anchor width puts the menu's
                // right edge at the anchor's horizontal centre.
                popupWindow.showAsDropDown(v, -popupView.getMeasuredWidth() + v.getWidth() / 2, v_height);
            }
        });
        return vi;
    }


    /**
     * Opens the dialog blank for a new contact, or filled from the given contact.
     */
    void showDialog(Contact contact) {
        showDialog(contact, false);
    }

    void showDialog(Contact contact, boolean disablePhone) {
        showDialog(contact, disablePhone, null);
    }

    /**
     * Resets every dialog field and then fills it for either an existing contact (edit) or a new
     * one. disablePhone locks the phone field and hides the batch controls, and onDismissListener
     * is called after the dialog closes.
     */
    void showDialog(Contact contact, boolean disablePhone, final DialogInterface.OnDismissListener onDismissListener) {
        // Shown first because the dialog's buttons and content are only set up once it has been
        // shown; the getButton and dialog.findViewById calls below rely on that.
        dialog.show();

        int ID = 0;
        boolean permissionRecord = MainActivity.checkPermissionRecord(getActivity().getApplicationContext());
        String name = "";
        String phoneNumber = "";
        String description = "";
        String group_name = getString(R.string.none);
        boolean isRecording = false;
        boolean blackList = false;
        boolean whiteList = false;
        boolean advance = false;

        // The batch queue is emptied every time the dialog opens.
        contact_seleted_count = 0;
        contactSelected.clear();
        contactSelectedView.clear();

        // The recording checkbox is dimmed and not clickable unless the "re" preference is true;
        // its enabled state is set separately from the permission check further down.
        if (!preferences.getBoolean("re", false)) {
            dialogView.findViewById(R.id.chxRecording).setAlpha(0.5f);
            dialogView.findViewById(R.id.chxRecording).setClickable(false);
        } else {
            dialogView.findViewById(R.id.chxRecording).setAlpha(1f);
            dialogView.findViewById(R.id.chxRecording).setClickable(true);
        }


        CheckBox chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist);
        CheckBox chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);

        MaterialBetterSpinner spnGroup = (MaterialBetterSpinner) dialogView.findViewById(R.id.spnGroup);
        // Cleared here and set only when a saved group name resolves; the save handler looks up a
        // group id only when this flag is set.
        spnGroup.setHaveSelected(false);

        View phone = dialogView.findViewById(R.id.phone);

        // Hidden at open; the phone text watcher shows it again once the field has text and is
        // clickable.
        dialog.findViewById(R.id.btnClearPhone).setVisibility(View.GONE);


        if (contact != null) {
            ID = contact.getId();
            // A contact with id 0 is treated as new, so the save adds it instead of replacing a
            // row and duplicate checks cover every row.
            if (ID == 0) {
                contact_seleted_index = -1;
            }
            phoneNumber = Contact.getPhone(contact.PhoneNumber, true, null);
            name = contact.getName();
            description = contact.getDescription();
            // A group id that no longer maps to a name is reset to 0 on the contact, and the
            // spinner then shows the empty name.
            if (contact.getGroupID() != 0) {
                group_name = MainActivity.getGroupName(contact.getGroupID());
                if (group_name.length() > 0) {
                    spnGroup.setHaveSelected(true);
                } else {
                    contact.setGroupID(0);
                }

            }

            // When editing, save is enabled straight away and the batch controls are hidden.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialogView.findViewById(R.id.groupButton).setVisibility(View.GONE);
            dialogView.findViewById(R.id.listContact).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btnAddContact).setVisibility(View.GONE);


            isRecording = contact.isRecording(false);

            // Blacklist is checked first, so a contact reporting both is shown as blacklisted.
            if (contact.isBlackList(false)) {
                blackList = true;
            } else if (contact.isWhiteList(false)) {
                whiteList = true;
            }

            // Copies, so a cancelled edit leaves the contact's own settings as they were.
            settingCallWhiteList = SettingCall.convertStrToSetting(SettingCall.convertSettingToStr(contact.getSettingCallWhiteList()));
            settingCallBlackList = SettingCall.convertStrToSetting(SettingCall.convertSettingToStr(contact.getSettingCallBlackList()));

            // A delete time of -1 hides the auto-delete section. Otherwise the stored value is
            // compared with the current time in whole minutes: for example 28000030 stored against
            // now 28000000 shows 30 minutes, and a time already passed shows 0.
            if (contact.getDeleteTime() == -1) {
                disableDeleteTime();
            } else {
                int minutes = contact.getDeleteTime() - (int) (System.currentTimeMillis() / (60 * 1000));

                if (minutes <= 0) {
                    minutes = 0;
                }

                showTextdeleteTime(minutes);
            }

        } else {
            // A new contact starts with save and add-to-batch dimmed. When disablePhone is set the
            // phone is supplied by the caller, so save is enabled at once and the group and batch
            // controls stay hidden.
            contact_seleted_index = -1;
            dialogView.findViewById(R.id.btnAddContact).setAlpha(0.3f);
            dialogView.findViewById(R.id.btnAddContact).setClickable(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(disablePhone ? 1f : 0.3f);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(disablePhone);
            dialogView.findViewById(R.id.groupButton).setVisibility(disablePhone ? View.GONE : View.VISIBLE);
            dialogView.findViewById(R.id.listContact).setVisibility(View.VISIBLE);
            ((LinearLayout) dialogView.findViewById(R.id.listContact)).removeAllViews();

            if (!disablePhone) {
                dialogView.findViewById(R.id.btnAddContact).setVisibility(View.VISIBLE);
            }

            // A new contact starts from default settings for both modes.
            settingCallWhiteList = new SettingCall();
            settingCallBlackList = new SettingCall();

            clearDeleteTime();
            showDeleteTime();
        }

        // A locked phone field consumes every touch so it cannot be edited; the other branch
        // installs a listener that passes touches through.
        if (disablePhone) {
            phone.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            phone.setAlpha(0.8f);

            dialogView.findViewById(R.id.btnAddContact).setVisibility(View.GONE);
        } else {
            phone.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });
            phone.setAlpha(1f);
        }

        phone.setClickable(!disablePhone);


        ((EditText) dialogView.findViewById(R.id.spnGroup)).setText(group_name);
        ((TextView) dialogView.findViewById(R.id.contact_id)).setText(ID + "");
        ((EditText) dialogView.findViewById(R.id.phone)).setText(phoneNumber);
        ((EditText) dialogView.findViewById(R.id.name)).setText(name);
        ((EditText) dialogView.findViewById(R.id.description)).setText(description);


        // The list checkboxes are set before the radio buttons below, so the radio listener writes
        // each mode's own active flag back into the matching setting.
        chxBlacklist.setChecked(blackList);
        chxWhitelist.setChecked(whiteList);

        // The block-type radio group is brightened when a mode is chosen, and "advanced" is
        // preselected when that mode's setting is active. With neither mode chosen it is dimmed
        // and cleared.
        if (blackList) {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1f);

            if (settingCallBlackList.isActive()) {
                advance = true;
            }
        } else if (whiteList) {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1f);

            if (settingCallWhiteList.isActive()) {
                advance = true;
            }
        } else {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(0.5f);
            ((RadioGroup) dialogView.findViewById(R.id.BlockTimeCall)).clearCheck();
        }

        // Radio states are only set when a mode is chosen; otherwise they stay cleared from the
        // branch above.
        if (whiteList || blackList) {
            ((RadioButton) dialogView.findViewById(R.id.rdBlockAdvanceCall)).setChecked(advance);
            ((RadioButton) dialogView.findViewById(R.id.rdBlockNormCall)).setChecked(!advance);
        }

        ((CheckBox) dialogView.findViewById(R.id.chxRecording)).setChecked(isRecording);
        // Without record permission the checkbox is disabled, whatever the "re" preference allowed
        // above.
        dialogView.findViewById(R.id.chxRecording).setEnabled(permissionRecord);

        // Group names are rebuilt on every open with "none" first, and the spinner is hidden when
        // no groups exist.
        groups_Str.clear();
        if (groups.size() > 0) {
            groups_Str.add(getString(R.string.none));

            for (Group groupItem : groups) {
                groups_Str.add(groupItem.getGroupName());
            }
            adapterGroups.notifyDataSetChanged();
            dialogView.findViewById(R.id.spnGroup).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.spnGroup).setVisibility(View.GONE);
        }

        // A new adapter over the same groups_Str list replaces the spinner's adapter each time.
        adapterGroups = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, groups_Str);
        ((MaterialBetterSpinner) dialogView.findViewById(R.id.spnGroup)).setAdapter(adapterGroups);


        // Replaced on every call, so only the listener from the latest showDialog runs. Focus is
        // moved to the focus view on close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogView.findViewById(R.id.focus).requestFocus();

                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    /**
     * Inflates the popup content once. Every item reads contacts.get(contact_seleted_index), which
     * showMenu sets before the popup is shown.
     */
    void initPopupMenu() {
        popupView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_menu_blacklist, null);

        popupView.findViewById(R.id.popupCopyNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the row's stored phone string to the clipboard as plain text, used as
                // both label and content.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                String number = contacts.get(contact_seleted_index).getPhoneNumber();
                ClipData clip = ClipData.newPlainText(number, number);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.alert_copy_number, Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });


        popupView.findViewById(R.id.popupClearHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the history screen to clear its logs for this number; onGetFragmentListener
                // must be assigned before the popup is used.
                onGetFragmentListener.getFragmentHistory().clearLogs(contacts.get(contact_seleted_index).PhoneNumber);
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.popupView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Contact contact = contacts.get(contact_seleted_index);

                showDialog(contact);

                popupWindow.dismiss();
            }
        });


        // Deletes the row: its preference entry, then the stored contact, then the history and
        // recording references (history gets an empty name and id 0). The row is read by index in
        // each of these steps before adapter.removeItem is called.
        popupView.findViewById(R.id.popupDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> phones = new ArrayList<>();
                phones.add(Contact.getPhone(contacts.get(contact_seleted_index).PhoneNumber, true, null));
                deleteSharedPreference(phones);

                contacts.get(contact_seleted_index).delete();
                onGetFragmentListener.getFragmentHistory().refreshLog(contacts.get(contact_seleted_index).PhoneNumber, "", 0);
                onGetFragmentListener.getFragmentRecording().refreshRecording(contacts.get(contact_seleted_index).getId(), false);

                adapter.removeItem(contact_seleted_index, true);
                popupWindow.dismiss();
            }
        });

        // Opens the group screen's dialog for the contact's group. MainActivity.getIndexGroup
        // returns -1 when the group is gone, which shows an error toast instead.
        popupView.findViewById(R.id.popupViewGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = -1;

                Group group = contacts.get(contact_seleted_index).getGroup();

                if (group != null) {
                    index = MainActivity.getIndexGroup(group.getId());

                }

                if (index != -1) {
                    // The group screen's selected index is set before its dialog opens.
                    onGetFragmentListener.getGroup().group_seleted_index = index;
                    onGetFragmentListener.getGroup().showDialog(contacts.get(contact_seleted_index).getGroup());
                } else {
                    Toast.makeText(getActivity(), R.string.error_group_not_exist, Toast.LENGTH_SHORT).show();
                }

                popupWindow.dismiss();
            }
        });
    }

    /**
     * Each entry is split on commas in initDialog, and its first two parts are used, so every
     * entry needs at least one comma.
     */
    String[] countryCodes;

    /**
     * Built in initDialog from countryCodes as "(+code)name" strings; the second list starts as a
     * copy of the first.
     */
    ArrayList<String> listCallingCode1;
    ArrayList<String> listCallingCode_copy;

    /**
     * Attached to the positive button in onShow in place of the builder's listener, so the dialog
     * closes only when this handler calls dismiss after a successful save.
     */
    private View.OnClickListener PositiveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Ignores clicks while the button is disabled, as the phone watcher and batch handlers
            // set it.
            if (!dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
                return;
            }

            TextView id = (TextView) dialogView.findViewById(R.id.contact_id);
            MaterialEditText name = (MaterialEditText) dialogView.findViewById(R.id.name);
            MaterialEditText phone = (MaterialEditText) dialogView.findViewById(R.id.phone);
            MaterialEditText description = (MaterialEditText) dialogView.findViewById(R.id.description);

            MaterialBetterSpinner spnGroup = (MaterialBetterSpinner) dialogView.findViewById(R.id.spnGroup);

            CheckBox chxAutoDelete = (CheckBox) dialogView.findViewById(R.id.chxAutoDelete);
            EditText edDeleteTime = (EditText) dialogView.findViewById(R.id.edDeleteTime);

            CheckBox chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist);
            CheckBox chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);

            boolean recording = ((CheckBox) dialogView.findViewById(R.id.chxRecording)).isChecked();


            // With contacts queued, only the queue is saved; the phone, name and description
            // fields are not read on this path.
            if (contact_seleted_count > 0) {

                // Example: two saved contacts plus two queued gives four, which is over the free
                // limit of three, so nothing is saved and the dialog stays open.
                if (adapter.getTotal() + contact_seleted_count > 3 && !MyApplication.fullVersion) {
                    Toast.makeText(getActivity(), R.string.alert_demo_contact, Toast.LENGTH_LONG).show();
                    return;
                }

                int group_id = 0;

                // The group is looked up by the spinner's displayed text only when a selection was
                // made; otherwise every queued contact gets group id 0.
                if (spnGroup.isHaveSelected()) {
                    group_id = MainActivity.checkGroupExits(((EditText) dialogView.findViewById(R.id.spnGroup)).getText().toString());
                }


                // Local list that hides the contacts field; it collects the saved contacts for the
                // preference write.
                ArrayList<Contact> contacts = new ArrayList<>();
                for (String key : contactSelected.keySet()) {
                    Contact contact = contactSelected.get(key);

                    contact.setRecording(recording);
                    contact.setGroupID(group_id);

                    // The delete offset is applied only when the field is enabled and auto-delete
                    // is checked. The checkbox cannot become checked with an empty field, because
                    // of its touch listener and the text watcher that unchecks it.
                    if (edDeleteTime.isEnabled() && chxAutoDelete.isChecked()) {
                        contact.setOffsetDeleteTime(Integer.parseInt(edDeleteTime.getText().toString()));
                    }

                    if (chxBlacklist.isChecked()) {
                        contact.setBlackList();
                    } else if (chxWhitelist.isChecked()) {
                        contact.setWhiteList();
                    } else {
                        contact.setNorm();
                    }

                    // Each queued contact gets its own pair of SettingCall objects, so the
                    // contacts do not share the dialog's working objects; the times value is
                    // passed on as getTimes returns it.
                    SettingCall settingBlack = new SettingCall();
                    SettingCall settingWhite = new SettingCall();

                    settingBlack.setActive(settingCallBlackList.isActive());
                    settingBlack.setBlockType(settingCallBlackList.getBlockType());
                    settingBlack.setTimes(settingCallBlackList.getTimes());
                    settingBlack.setSchedule(settingCallBlackList.isSchedule());
                    settingBlack.setEnableException(settingCallBlackList.isEnableException());

                    settingWhite.setActive(settingCallWhiteList.isActive());
                    settingWhite.setBlockType(settingCallWhiteList.getBlockType());
                    settingWhite.setTimes(settingCallWhiteList.getTimes());
                    settingWhite.setSchedule(settingCallWhiteList.isSchedule());
                    settingWhite.setEnableException(settingCallWhiteList.isEnableException());

                    contact.setSettingCallBlackList(settingBlack);
                    contact.setSettingCallWhiteList(settingWhite);

                    contact.save();

                    // Other screens are refreshed only when the save produced a positive id.
                    if (contact.getId() > 0) {
                        onGetFragmentListener.getFragmentHistory().refreshLog(contact.PhoneNumber, contact.getName(), contact.getId());
                        onGetFragmentListener.getFragmentRecording().refreshRecording(contact.PhoneNumber, contact.getName(), contact.getId());
                    }

                    // Each saved contact is added to the list adapter as it is saved.
                    adapter.addItem(contact, true);

                    contacts.add(contact);
                }

                dialog.dismiss();

                saveSharedPreference(contacts);
            } else {
                // Single-contact path: the form fields are saved only when the number passes
                // length and duplicate checks.
                if (validateForm()) {

                    Contact contact = null;
                    // A hidden id of "0" means a new contact; more than two existing contacts
                    // means the free limit of three is already reached.
                    if (id.getText().toString().equals("0")) {
                        if (adapter.getTotal() > 2 && !MyApplication.fullVersion) {
                            Toast.makeText(getActivity(), R.string.alert_demo_contact, Toast.LENGTH_LONG).show();
                            return;
                        }
                        contact = new Contact(); // new
                    } else {
                        // Editing reuses the row object, so the list sees the changes even before
                        // the adapter is told.
                        contact = contacts.get(contact_seleted_index);
                    }
                    // Captured before setPhoneNumber so that a changed number can be detected
                    // below.
                    String oldPhone = contact.PhoneNumber;

                    int group_id = 0;

                    if (spnGroup.isHaveSelected()) {
                        group_id = MainActivity.checkGroupExits(((EditText) dialogView.findViewById(R.id.spnGroup)).getText().toString());
                    }
                    contact.setGroupID(group_id);
                    contact.setName(name.getText().toString());
                    contact.setPhoneNumber(Contact.getPhone(phone.getText().toString(), false, null));
                    contact.setDescription(description.getText().toString());
                    // A changed number takes its old blocking entry away.
                    if (oldPhone.length() > 0 && !oldPhone.equals(contact.PhoneNumber)) {
                        ArrayList<String> oldPhones = new ArrayList<>();
                        // The old key is built the same way the popup delete builds it.
                        oldPhones.add(Contact.getPhone(oldPhone, true, null));
                        deleteSharedPreference(oldPhones);
                    }

                    if (chxBlacklist.isChecked()) {
                        contact.setBlackList();
                    } else if (chxWhitelist.isChecked()) {
                        contact.setWhiteList();
                    } else {
                        contact.setNorm();
                    }

                    contact.setRecording(recording);

                    // The working settings objects are handed to the contact directly. showDialog
                    // built them as copies, so the contact now owns them, and the next showDialog
                    // replaces the fields with new objects.
                    contact.setSettingCallBlackList(settingCallBlackList);
                    contact.setSettingCallWhiteList(settingCallWhiteList);

                    // Checked and enabled sets a new offset, and unchecked clears it to 0. Checked
                    // but disabled (a countdown already shown) leaves the stored delete time
                    // unchanged.
                    if (edDeleteTime.isEnabled() && chxAutoDelete.isChecked()) {
                        contact.setOffsetDeleteTime(Integer.parseInt(edDeleteTime.getText().toString()));
                    } else if (!chxAutoDelete.isChecked()) {
                        contact.setOffsetDeleteTime(0);
                    }

                    contact.setPhoneTitle(null);

                    contact.save();

                    onGetFragmentListener.getFragmentHistory().refreshLog(contact.PhoneNumber, contact.getName(), contact.getId());
                    onGetFragmentListener.getFragmentRecording().refreshRecording(contact.PhoneNumber, contact.getName(), contact.getId());

                    // Only this contact's preference entry is written.
                    ArrayList<Contact> contacts = new ArrayList<>();
                    contacts.add(contact);
                    saveSharedPreference(contacts);

                    // An index of -1 adds a new row; any other index replaces that row in place.
                    if (contact_seleted_index != -1) {
                        adapter.setItem(contact, contact_seleted_index, true);
                    } else {
                        adapter.addItem(contact, true);
                    }
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * Builds the dialog once and wires all its controls. The listeners capture the views found
     * here, so dialogView must not be re-inflated after this.
     */
    private void initDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogSettingTheme);
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_call, null);

        final ImageView btnClearName = (ImageView) dialogView.findViewById(R.id.btnClearName);

        final ImageButton btnGetContact = (ImageButton) dialogView.findViewById(R.id.btnGetContact);
        final ImageButton btnGetSMS = (ImageButton) dialogView.findViewById(R.id.btnGetSMS);

        final ImageButton btnGetLog = (ImageButton) dialogView.findViewById(R.id.btnGetLog);
        final ImageView btnClearPhone = (ImageView) dialogView.findViewById(R.id.btnClearPhone);
        final ImageView btnClearDescription = (ImageView) dialogView.findViewById(R.id.btnClearDescription);

        final ImageButton btnAddContact = (ImageButton) dialogView.findViewById(R.id.btnAddContact);

        final TextView id = (TextView) dialogView.findViewById(R.id.contact_id);

        final MaterialEditText name = (MaterialEditText) dialogView.findViewById(R.id.name);
        final MaterialEditText phone = (MaterialEditText) dialogView.findViewById(R.id.phone);
        final MaterialEditText description = (MaterialEditText) dialogView.findViewById(R.id.description);

        MaterialBetterSpinner spnGroup = (MaterialBetterSpinner) dialogView.findViewById(R.id.spnGroup);

        final CheckBox chxAutoDelete = (CheckBox) dialogView.findViewById(R.id.chxAutoDelete);
        final EditText edDeleteTime = (EditText) dialogView.findViewById(R.id.edDeleteTime);

        final RadioButton rdBlockAdvanceCall = (RadioButton) dialogView.findViewById(R.id.rdBlockAdvanceCall);
        RadioButton rdBlockNormCall = (RadioButton) dialogView.findViewById(R.id.rdBlockNormCall);

        final CheckBox chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist);
        final CheckBox chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);


        dialogBuilder.setView(dialogView);
        // Both buttons are created without listeners; the negative button just closes the dialog,
        // and the positive button gets PositiveButtonClick in onShow.
        dialogBuilder.setPositiveButton(R.string.save, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        dialog = dialogBuilder.create();
        // Taps outside the dialog do not close it, so a half-filled form or queue is not lost by
        // accident.
        dialog.setCanceledOnTouchOutside(false);


        // Each entry "A,B" becomes "(+A)B"; an entry without a comma would make code_target[1]
        // fail.
        String[] listCallingCode = new String[countryCodes.length];
        for (int i = 0; i < countryCodes.length; i++) {
            String[] code_target = countryCodes[i].split(",");
            listCallingCode[i] = "(+" + code_target[0] + ")" + code_target[1];
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back while the delete-time field has focus only clears the focus; otherwise the
                // key goes on and closes the dialog as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && edDeleteTime.isFocused()) {
                    edDeleteTime.clearFocus();
                    return true;
                }
                return false;
            }
        });

        listCallingCode1 = new ArrayList<>();
        for (String callingCode : listCallingCode) {
            listCallingCode1.add(callingCode);
        }

        listCallingCode_copy = new ArrayList<>();
        listCallingCode_copy.addAll(listCallingCode1);


        // Initial spinner adapter over groups_Str; showDialog later rebuilds the list and replaces
        // this adapter.
        adapterGroups = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, groups_Str);
        spnGroup.setAdapter(adapterGroups);


        // Runs every time the dialog is shown, adding a phone text watcher and re-attaching the
        // positive-button listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                final EditText phone = (EditText) dialogView.findViewById(R.id.phone);

                phone.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final android.widget.Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                        // An empty phone dims the add-to-batch button for new contacts and
                        // disables save only when the queue is empty. Typing re-enables both. The
                        // clear button appears only while the phone field is clickable, so a
                        // locked number cannot be cleared.
                        if (phone.length() == 0) {
                            if (id.getText().toString().equals("0")) {
                                btnAddContact.setAlpha(0.3f);
                                btnAddContact.setClickable(false);
                            }
                            if (contact_seleted_count == 0) {
                                positiveButton.setAlpha(0.3f);
                                positiveButton.setEnabled(false);
                            }
                            btnClearPhone.setVisibility(View.GONE);
                        } else {
                            if (id.getText().toString().equals("0") && !btnAddContact.isClickable()) {
                                btnAddContact.setAlpha(1f);
                                btnAddContact.setClickable(true);
                            }
                            if (!positiveButton.isEnabled()) {
                                positiveButton.setAlpha(1f);
                                positiveButton.setEnabled(true);
                            }

                            if (btnClearPhone.getVisibility() == View.GONE && phone.isClickable()) {
                                btnClearPhone.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });


                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(PositiveButtonClick);
            }

        });

        ImageButton btnAdvanceCall = (ImageButton) dialogView.findViewById(R.id.btnAdvanceCall);

        assert btnAdvanceCall != null;
        btnAdvanceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a mode is chosen. The chosen mode decides which working
                // setting is sent and which request code brings the result back.
                if (!chxBlacklist.isChecked() && !chxWhitelist.isChecked()) return;
                SettingCall settingCall;
                int requestCode;
                if (chxBlacklist.isChecked()) {
                    settingCall = settingCallBlackList;
                    requestCode = ADVANCE_BLOCK_CALL_BLACKLIST;
                } else {
                    settingCall = settingCallWhiteList;
                    requestCode = ADVANCE_BLOCK_CALL_WHITELIST;
                }

                Intent i = new Intent(getContext(), PreferenceActivity.class);
                i.putExtra("times", Time.convertArrayTimeToStr(settingCall.getTimes()));
                i.putExtra("mode", "call");
                i.putExtra("schedule", settingCall.isSchedule());
                i.putExtra("blockType", settingCall.getBlockType());
                i.putExtra("enableException", settingCall.isEnableException());

                EditText phone = (EditText) dialog.findViewById(R.id.phone);
                EditText name = (EditText) dialog.findViewById(R.id.name);

                // The title is the name if present, otherwise the formatted number, otherwise the
                // new-contact text for a new contact; editing a contact with both fields empty
                // sends an empty title.
                String title = "";
                if (name.length() > 0) {
                    title = name.getText().toString();
                } else {
                    if (phone.length() > 0) {
                        title = Contact.getPhoneFormat(phone.getText().toString(), null);
                    } else {
                        if (contact_seleted_index == -1) {
                            title = getString(R.string.new_contact_title);
                        }
                    }
                }

                i.putExtra("title", title);

                startActivityForResult(i, requestCode);
            }
        });

        assert chxBlacklist != null;
        chxBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two mode checkboxes are mutually exclusive. Checking one fades in the
                // block-type radios and preselects them from that mode's active flag; unchecking
                // dims and clears them.
                if (chxBlacklist.isChecked()) {
                    chxWhitelist.setChecked(false);
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1f);
                    MainActivity.animationFadeIN.reset();
                    dialogView.findViewById(R.id.BlockTimeCall).startAnimation(MainActivity.animationFadeIN);

                    boolean advance = settingCallBlackList.isActive();
                    rdBlockAdvanceCall.setChecked(advance);
                    rdBlockNormCall.setChecked(!advance);
                } else {
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(0.5f);
                    ((RadioGroup) dialogView.findViewById(R.id.BlockTimeCall)).clearCheck();
                }
            }
        });

        assert chxWhitelist != null;
        chxWhitelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chxWhitelist.isChecked()) {
                    chxBlacklist.setChecked(false);
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1f);
                    MainActivity.animationFadeIN.reset();
                    dialogView.findViewById(R.id.BlockTimeCall).startAnimation(MainActivity.animationFadeIN);

                    boolean advance = settingCallWhiteList.isActive();
                    rdBlockAdvanceCall.setChecked(advance);
                    rdBlockNormCall.setChecked(!advance);
                } else {
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(0.5f);
                    ((RadioGroup) dialogView.findViewById(R.id.BlockTimeCall)).clearCheck();
                }
            }
        });

        assert rdBlockAdvanceCall != null;
        rdBlockAdvanceCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The radio state becomes the active flag of whichever mode is checked. When the
                // radios are cleared after a mode is unchecked, no mode is checked, so the stored
                // flag is left as it was.
                if (chxBlacklist.isChecked()) {
                    settingCallBlackList.setActive(b);
                } else if (chxWhitelist.isChecked()) {
                    settingCallWhiteList.setActive(b);
                }
            }
        });

        rdBlockAdvanceCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming the press while no mode is checked stops the radio from toggling; with
                // a mode checked the touch passes through.
                return motionEvent.getAction() == MotionEvent.ACTION_DOWN && !chxWhitelist.isChecked() && !chxBlacklist.isChecked();
            }
        });

        rdBlockNormCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_DOWN && !chxWhitelist.isChecked() && !chxBlacklist.isChecked();
            }
        });

        assert name != null;
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear-name button is visible only while the name has text.
                btnClearName.setVisibility(name.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });


        assert phone != null;

        assert description != null;
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClearDescription.setVisibility(description.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });


        assert btnClearName != null;
        btnClearName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name.setText("");
            }
        });

        assert btnClearPhone != null;
        btnClearPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phone.setText("");
            }
        });

        assert btnClearDescription != null;
        btnClearDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                description.setText("");
            }
        });

        assert btnAddContact != null;
        // Validates the form, builds a contact from it (id from the hidden field, name trimmed,
        // phone normalised) and queues it. The form is then emptied for the next entry. A number
        // already queued is refused with a toast.
        btnAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    Contact contact = new Contact();
                    contact.setId(Integer.parseInt(id.getText().toString()));
                    contact.setName(name.getText().toString().trim());
                    contact.setPhoneNumber(Contact.getPhone(phone.getText().toString(), false, null));
                    contact.setDescription(description.getText().toString());

                    String phoneStr = contact.getPhoneNumber();
                    if (!contactSelected.containsKey(phoneStr)) {
                        addContact(contact, getContext());
                        // Emptying the phone field runs its watcher, which dims add-to-batch; save
                        // stays enabled because the queue is now non-empty.
                        fillDialog("", "", "", "");

                        chxAutoDelete.setChecked(false);
                        edDeleteTime.setText("");
                    } else {
                        Toast.makeText(getActivity(), R.string.error_number_exist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        assert btnGetContact != null;
        btnGetContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each permission has its own request code, so MainActivity can tell the contacts,
                // SMS and call-log results apart and open the matching picker type.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // On API 23 and above a missing permission is requested instead of opening
                        // the picker; with it granted, or on older versions, the picker opens at
                        // once.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ((MyApplication) getActivity().getApplication()).requestPermission = true;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    MainActivity.PERMISSIONS_REQUEST_READ_CONTACTS);
                        }
                    } else {
                        getContact(PickContactActivity.TYPE_CONTACT);
                    }
                } else {
                    // Pre-Marshmallow
                    getContact(PickContactActivity.TYPE_CONTACT);
                }
            }
        });

        assert btnGetSMS != null;
        btnGetSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        // Same flow as the contacts button, for SMS permission and the SMS picker
                        // type.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                            ((MyApplication) getActivity().getApplication()).requestPermission = true;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.READ_SMS},
                                    MainActivity.PERMISSIONS_REQUEST_SMS);
                        }
                    } else {
                        getContact(PickContactActivity.TYPE_SMS);
                    }
                } else {
                    // Pre-Marshmallow
                    getContact(PickContactActivity.TYPE_SMS);
                }
            }
        });

        assert btnGetLog != null;
        btnGetLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without call-log permission it is asked for; the grant clicks again.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    getContact(PickContactActivity.TYPE_LOG);
                } else {
                    ((MyApplication) getActivity().getApplication()).requestPermission = true;
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CALL_LOG},
                            MainActivity.PERMISSIONS_REQUEST_CALL_LOG);
                }
            }
        });


        assert edDeleteTime != null;
        edDeleteTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the delete-time text also unchecks auto-delete, so a checked box always
                // has a number to parse.
                if (s.length() == 0) {
                    chxAutoDelete.setChecked(false);
                }
            }
        });

        assert chxAutoDelete != null;
        chxAutoDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                // Releasing a press on the unchecked box while the field is empty turns the event
                // into a cancel and re-dispatches it, so the press ends without toggling and the
                // field shows an error. The re-dispatched cancel comes back through this listener,
                // is not ACTION_UP, and is passed on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!chxAutoDelete.isChecked()) {
                        if (edDeleteTime.length() == 0) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            edDeleteTime.setError(getString(R.string.error_cannot_be_empty));
                            chxAutoDelete.dispatchTouchEvent(event);
                            consume = true;
                        }
                    }
                }
                return consume;
            }
        });


        dialogView.findViewById(R.id.btnClearDeleteTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the section from the countdown text to the editable checkbox and field.
                clearDeleteTime();
                showDeleteTime();
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listCallingCode);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final static int PICK_CONTACT = 100;
    private final static int ADVANCE_BLOCK_CALL_WHITELIST = 1000;
    private final static int ADVANCE_BLOCK_CALL_BLACKLIST = 1001;

    /**
     * Handles the three activity results. Picked contacts are queued in the batch, and advanced
     * settings are copied into the working setting of the mode they were opened for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    // "datas" holds one JSON object per picked entry, each with "phone" and
                    // "name"; an entry that fails to parse is skipped without notice.
                    String[] datas = bundle.getStringArray("datas");
                    ArrayList<Contact> contactList = new ArrayList<>();
                    if (datas != null && datas.length > 0) {
                        Context mContext = getContext();
                        for (String data : datas) {
                            try {
                                JSONObject parent = new JSONObject(data);
                                String phone = parent.getString("phone");
                                String name = parent.getString("name");


                                Contact contact = new Contact();

                                // Normalised with the same call the form uses, so queue keys and
                                // duplicate checks compare like with like.
                                phone = Contact.getPhone(phone, false, null);

                                contact.setPhoneNumber(phone);
                                contact.setName(name);

                                // addContact reopens the dialog blank if it was closed while the
                                // picker was open.
                                addContact(contact, mContext);

                            } catch (Exception e) {

                            }
                        }

                        // Save is enabled as soon as at least one contact is queued, even with an
                        // empty phone field.
                        if (contact_seleted_count > 0) {
                            android.widget.Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (!positiveButton.isEnabled()) {
                                positiveButton.setAlpha(1f);
                                positiveButton.setEnabled(true);
                            }
                        }
                    }
                }
                break;
            case ADVANCE_BLOCK_CALL_WHITELIST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    // Only times, block type, schedule and exception are taken from the result;
                    // the active flag stays under the radio buttons' control.
                    settingCallWhiteList.setTimes(Time.convertStrToArrayTime(bundle.getString("times")));
                    settingCallWhiteList.setBlockType(bundle.getInt("blockType"));
                    settingCallWhiteList.setSchedule(bundle.getBoolean("schedule"));
                    settingCallWhiteList.setEnableException(bundle.getBoolean("enableException"));
                }
                break;
            case ADVANCE_BLOCK_CALL_BLACKLIST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    settingCallBlackList.setTimes(Time.convertStrToArrayTime(bundle.getString("times")));
                    settingCallBlackList.setBlockType(bundle.getInt("blockType"));
                    settingCallBlackList.setSchedule(bundle.getBoolean("schedule"));
                    settingCallBlackList.setEnableException(bundle.getBoolean("enableException"));
                }
                break;
        }
    }

    /**
     * Writes one string per contact under "<key>-c". Numbers starting with '+' are first passed
     * through getPhone, and then one leading '0' (0x30) is dropped: for example "0912345" is
     * stored as "912345-c". Each phone must be non-empty for charAt(0). The write is applied
     * asynchronously, and the method returns true in every case.
     */
    boolean saveSharedPreference(ArrayList<Contact> contacts) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edits = preferences.edit();

        Context context = getActivity().getApplicationContext();
        for (Contact contact : contacts) {
            String value = contact.convertCallToStr(context);
            String key;
            if (contact.PhoneNumber.charAt(0) == '+') {
                key = Contact.getPhone(contact.PhoneNumber, true, null);
            } else {
                key = contact.PhoneNumber;
            }
            if (key.charAt(0) == 0x30) {
                key = key.substring(1);
            }
            edits.putString(key + "-c", value);
        }

        edits.apply();
        return true;
    }

    /**
     * Removes "<phone>-c" for each phone after dropping one leading '0', the same trimming that
     * saveSharedPreference uses; each phone must be non-empty.
     */
    void deleteSharedPreference(ArrayList<String> phones) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edits = preferences.edit();

        for (String phone : phones) {
            if (phone.charAt(0) == 0x30) {
                phone = phone.substring(1);
            }

            edits.remove(phone + "-c");
        }
        edits.apply();
    }


    /**
     * Accepts a number whose normalised form is 3 to 18 characters long and matches no other list
     * row. Example: "12" fails on length and "+1234" passes it. A failure puts an error on the
     * phone field and returns false; queued contacts are not checked here.
     */
    boolean validateForm() {
        boolean valid = false;
        MaterialEditText phone = (MaterialEditText) dialogView.findViewById(R.id.phone);

        String str_phone = Contact.getPhone(phone.getText().toString(), false, null);

        int phone_length = str_phone.length();
        if (phone_length > 18 || phone_length < 3) {
            phone.setError(getString(R.string.error_number_not_correct));
            return valid;
        }

        for (int i = 0; i < contacts.size(); i++) {
            if (i != contact_seleted_index) {
                Contact contact = contacts.get(i);
                if (contact.PhoneNumber.equals(str_phone)) {
                    phone.setError(getString(R.string.error_number_exist));
                    return valid;
                }
            }
        }

        valid = true;
        return valid;

    }


    /**
     * Null until assigned from outside; every call site here checks for null first.
     */
    MainActivity.OnChooseListener onChooseListener = null;

    /**
     * Leaves selection mode and redraws so the rows drop their checkboxes.
     */
    public void exitEditing() {
        btnAdd.setVisibility(View.VISIBLE);
        adapter.isSelecting = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets every contact's check flag and returns the checked count: with 5 contacts, true returns
     * 5 and false returns 0.
     */
    public int toggleCheckAll(boolean check) {
        for (Contact contact : contacts) {
            contact.check = check;
        }
        adapter.notifyDataSetChanged();
        return check ? contacts.size() : 0;
    }

    /**
     * Deletes each listed row and then removes all their preference entries in one write, with a
     * single redraw at the end. The other overload passes positions from highest to lowest, so
     * each index still names the same row if adapter.removeItem shortens the list. An empty list
     * returns at once.
     */
    public void deleteMulti(ArrayList<Integer> positions, boolean onlyDeleteRecord) {
        if (positions.size() == 0) return;
        int i = 0;
        ArrayList<String> phones = new ArrayList<>();

        for (Integer position : positions) {
            i = position;
            phones.add(Contact.getPhone(contacts.get(i).PhoneNumber, true, null));

            onGetFragmentListener.getFragmentHistory().refreshLog(contacts.get(i).PhoneNumber, "", 0);
            onGetFragmentListener.getFragmentRecording().refreshRecording(contacts.get(i).getId(), false);

            contacts.get(i).delete();
            adapter.removeItem(i, false);
        }
        deleteSharedPreference(phones);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects checked positions from the end of the list backwards, for example rows 1 and 3
     * checked give [3, 1].
     */
    public void deleteMulti(boolean onlyDeleteRecord) {
        int i = 0;
        int length = contacts.size();
        ArrayList<Integer> positions = new ArrayList<>();
        for (i = length - 1; i >= 0; i--) {
            if (contacts.get(i).check) {
                positions.add(i);
            }
        }
        deleteMulti(positions, onlyDeleteRecord);
    }

    /**
     * The add button is hidden while filter text is present. The second argument is true only when
     * the whole text is digits, "+" followed by digits, or a lone "+": "+123" gives true and "12a"
     * gives false.
     */
    public void filterList(final String phoneNumber) {

        if (phoneNumber.length() > 0) {
            if (btnAdd.getVisibility() == View.VISIBLE) btnAdd.setVisibility(View.GONE);
        } else {
            btnAdd.setVisibility(View.VISIBLE);
        }

        adapter.filter(phoneNumber, phoneNumber.matches("^\\+\\d+|\\d+") || phoneNumber.equals("+"));
    }

    /**
     * Opens a blank dialog if none is showing, then writes the given values into the form. A
     * non-empty phone is converted and the group text is set; in both cases the description ends
     * up as reason.
     */
    public void fillDialog(String name, String phone, String reason, String group) {

        if (!dialog.isShowing()) {
            showDialog(null);
        }

        if (phone.length() > 0) {
            phone = Contact.getPhone(phone, true, null);

            ((EditText) dialogView.findViewById(R.id.spnGroup)).setText(group);
        } else {
            ((TextView) dialogView.findViewById(R.id.description)).setText("");
        }

        ((TextView) dialogView.findViewById(R.id.name)).setText(name);
        ((TextView) dialogView.findViewById(R.id.phone)).setText(phone);
        ((TextView) dialogView.findViewById(R.id.description)).setText(reason);

    }

    /**
     * Loads a queued contact back into the form for editing. A positive delete offset fills the
     * field and checks auto-delete, and anything else clears both.
     */
    public void fillDialog(Contact contact) {
        if (!dialog.isShowing()) {
            showDialog(null);
        }

        ((TextView) dialogView.findViewById(R.id.name)).setText(contact.getName());
        ((TextView) dialogView.findViewById(R.id.phone)).setText(Contact.getPhone(contact.PhoneNumber, true, null));
        ((TextView) dialogView.findViewById(R.id.description)).setText(contact.getDescription());

        ((EditText) dialogView.findViewById(R.id.spnGroup)).setText(contact.getGroupName());

        // Offset of 0 or less means no auto-delete.
        if (contact.getOffsetDeleteTime() > 0) {
            ((EditText) dialogView.findViewById(R.id.edDeleteTime)).setText(contact.getOffsetDeleteTime() + "");
            ((CheckBox) dialogView.findViewById(R.id.chxAutoDelete)).setChecked(true);

        } else {
            ((EditText) dialogView.findViewById(R.id.edDeleteTime)).setText("");
            ((CheckBox) dialogView.findViewById(R.id.chxAutoDelete)).setChecked(false);
        }
    }

    /**
     * Adds a contact to the batch: it is stored by phone, a row is inserted at the top of
     * listContact, and the count rises. btnAddContact checks for an existing key before calling,
     * but this method does not check.
     */
    public void addContact(Contact contact, Context context) {
        if (!dialog.isShowing()) {
            showDialog(null);
        }

        String phoneStr = contact.getPhoneNumber();

        contactSelected.put(phoneStr, contact);

        View vi = LayoutInflater.from(context).inflate(R.layout.row_list_get_contact1, null);

        ((TextView) vi.findViewById(R.id.nameNPhone)).setText(contact.getNameNPhone());
        ((TextView) vi.findViewById(R.id.description)).setText(contact.getDescription());

        if (contact.getGroupName().length() > 0) {
            ((TextView) vi.findViewById(R.id.groupName)).setText(contact.getGroupName());
        } else {
            vi.findViewById(R.id.groupName).setVisibility(View.GONE);
        }

        vi.findViewById(R.id.groupAction).setVisibility(View.VISIBLE);
        // The phone key is stored on the row's action group; OnActionContact reads it back from
        // the clicked button's parent.
        vi.findViewById(R.id.groupAction).setTag(phoneStr);
        vi.findViewById(R.id.btnDeleteContact).setOnClickListener(new OnActionContact());
        vi.findViewById(R.id.btnEditContact).setOnClickListener(new OnActionContact());

        ((LinearLayout) dialogView.findViewById(R.id.listContact)).addView(vi, 0);

        contactSelectedView.put(phoneStr, vi);

        contact_seleted_count++;
    }


    /**
     * Handles the edit and delete buttons of a queued row, telling them apart by the view tag
     * "edit". Edit first copies the contact into the form. Both remove the row and its map entries
     * and lower the count.
     */
    private class OnActionContact implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String phoneStr = ((ViewGroup) view.getParent()).getTag().toString();
            if (view.getTag().toString().equals("edit")) {
                Contact contact = contactSelected.get(phoneStr);

                fillDialog(contact);
            }

            ((LinearLayout) dialogView.findViewById(R.id.listContact)).removeView(contactSelectedView.get(phoneStr));
            contactSelected.remove(phoneStr);

            contact_seleted_count--;

            // Save is disabled only when the queue is empty and the phone field is empty as well.
            if (contact_seleted_count == 0 && ((EditText) dialogView.findViewById(R.id.phone)).length() == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(0.3f);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }


    /**
     * Shows the remaining time for a contact that already has a delete time, in place of the
     * editable inputs. The checkbox stays checked but hidden and the field is disabled, so a save
     * keeps the stored delete time.
     */
    public void showTextdeleteTime(int minutes) {
        dialogView.findViewById(R.id.autoDelete).setVisibility(View.VISIBLE);

        CheckBox chxAutoDelete = (CheckBox) dialogView.findViewById(R.id.chxAutoDelete);
        EditText edDeleteTime = (EditText) dialogView.findViewById(R.id.edDeleteTime);
        TextView tvTimeDelete = (TextView) dialogView.findViewById(R.id.tvTimeDelete);
        View btnClearDeleteTime = dialogView.findViewById(R.id.btnClearDeleteTime);

        chxAutoDelete.setChecked(true);

        chxAutoDelete.setVisibility(View.GONE);
        edDeleteTime.setVisibility(View.GONE);
        tvTimeDelete.setVisibility(View.VISIBLE);
        btnClearDeleteTime.setVisibility(View.VISIBLE);

        tvTimeDelete.setText(getString(R.string.auto_delete_after_minutes, minutes));
        edDeleteTime.setEnabled(false);
    }

    /**
     * Re-enables and empties the auto-delete inputs; showDeleteTime makes them visible again.
     */
    public void clearDeleteTime() {
        CheckBox chxAutoDelete = (CheckBox) dialogView.findViewById(R.id.chxAutoDelete);
        EditText edDeleteTime = (EditText) dialogView.findViewById(R.id.edDeleteTime);

        edDeleteTime.setEnabled(true);
        chxAutoDelete.setEnabled(true);

        chxAutoDelete.setChecked(false);
        edDeleteTime.setText("");
    }

    public void showDeleteTime() {
        dialogView.findViewById(R.id.autoDelete).setVisibility(View.VISIBLE);

        CheckBox chxAutoDelete = (CheckBox) dialogView.findViewById(R.id.chxAutoDelete);
        EditText edDeleteTime = (EditText) dialogView.findViewById(R.id.edDeleteTime);
        TextView tvTimeDelete = (TextView) dialogView.findViewById(R.id.tvTimeDelete);
        View btnClearDeleteTime = dialogView.findViewById(R.id.btnClearDeleteTime);

        edDeleteTime.setVisibility(View.VISIBLE);
        chxAutoDelete.setVisibility(View.VISIBLE);
        tvTimeDelete.setVisibility(View.GONE);
        btnClearDeleteTime.setVisibility(View.GONE);
    }

    /**
     * Hides the whole auto-delete section and unchecks it, so neither save path sets an offset
     * from it.
     */
    public void disableDeleteTime() {
        dialogView.findViewById(R.id.autoDelete).setVisibility(View.GONE);

        ((CheckBox) dialogView.findViewById(R.id.chxAutoDelete)).setChecked(false);
    }

    /**
     * Gathers every phone already queued or already in the list and passes them as the "phones"
     * extra with the picker type; the picker's result returns under PICK_CONTACT.
     */
    private void getContact(int type) {
        ArrayList<String> phones = new ArrayList<>();
        for (String phone : contactSelected.keySet()) {
            phones.add(phone);
        }

        for (Contact contact : contacts) {
            phones.add(contact.getPhoneNumber());
        }

        Intent i = new Intent(getContext(), PickContactActivity.class);
        i.putExtra("type", type);
        i.putExtra("phones", phones);
        startActivityForResult(i, PICK_CONTACT);
    }

    @Override
    public void onDestroy() {
        // Closes a still-open dialog before the fragment is destroyed so its window does not
        // outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Null until assigned from outside. The popup actions and save paths call it without a null
     * check, so it must be set before they run.
     */
    OnGetFragmentListener onGetFragmentListener = null;

    /**
     * Gives this fragment access to the history, recording and group screens without holding them
     * directly.
     */
    public interface OnGetFragmentListener {
        FragmentHistory getFragmentHistory();

        FragmentRecording getFragmentRecording();

        FragmentGroup getGroup();
    }
}
