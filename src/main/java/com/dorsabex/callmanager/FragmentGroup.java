/*
 * Shows the call-manager groups in a list and lets the user add, edit, multi-select and delete
 * them through a single reusable edit dialog and a per-row popup menu. A row's menu button records
 * its index in group_seleted_index, which the popup's edit and delete actions and the dialog's
 * save handler all read; -1 means the dialog is creating a new group. While the dialog is open,
 * settingCallBlackList and settingCallWhiteList hold working copies of the group's advanced
 * call-blocking settings. The settings screen updates those copies through onActivityResult, and
 * saving copies them into the group. Contacts tied to a group are found by group ID in
 * MainActivity.contacts and persisted through the blacklist fragment reached via
 * onGetFragmentListener.
 */
package com.dorsabex.callmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class FragmentGroup extends Fragment {
    /**
     * Adapter over the shared groups list; its isSelecting flag switches rows between normal and
     * checkbox selection mode.
     */
    AdapterGroup adapter;
    /**
     * Public so the host can see it; hidden while selecting or filtering and shown again by
     * exitEditing or an empty filter.
     */
    public FloatingActionButton btnAdd;
    /**
     * Built once in initDialog and reused for both creating and editing; showDialog refills its
     * fields on every show.
     */
    AlertDialog dialog;
    private View dialogView;
    private ArrayList<Group> groups;
    private PopupWindow popupWindow;
    View popupView;
    SharedPreferences preferences;

    /**
     * Request codes for the advanced settings screen; onActivityResult uses them to decide which
     * working SettingCall receives the returned values.
     */
    final int
            ADVANCE_BLOCK_CALL_WHITELIST = 1000,
            ADVANCE_BLOCK_CALL_BLACKLIST = 1001;

    /**
     * Index of the group the popup menu or edit dialog acts on, or -1 when the dialog creates a
     * new group; also the index skipped by the duplicate-name check.
     */
    public int group_seleted_index = -1;
    /**
     * Working copies edited by the dialog. showDialog replaces them with fresh or copied objects
     * each time, so edits only reach a group when it is saved.
     */
    SettingCall
            settingCallBlackList = new SettingCall(),
            settingCallWhiteList = new SettingCall();

    /**
     * Told when selection mode starts and when a row's check changes; null means nobody is
     * listening.
     */
    MainActivity.OnChooseListener onChooseListener = null;

    /**
     * Gives access to sibling fragments; must be set before saving an edited group or deleting one
     * with contacts, since those paths call it without a null check.
     */
    OnGetFragmentListener onGetFragmentListener = null;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public FragmentGroup() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the activity's PopupWindow; each showMenu call swaps this fragment's menu view
        // into it.
        popupWindow = ((MainActivity) getActivity()).popupWindow;
        View vi = inflater.inflate(R.layout.fragment_group, container, false);
        btnAdd = (FloatingActionButton) vi.findViewById(R.id.btnAdd);
        // The dialog and popup are built before the list listeners that open them are wired.
        initDialog();
        initPopupMenu();

        ListView list = (ListView) vi.findViewById(R.id.list);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the full version at most two groups may exist: with two groups
                // getTotal() is 2, the test fails, and a toast is shown instead of the dialog.
                if (MyApplication.fullVersion || adapter.getTotal() < 2)
                    showDialog(null);
                else {
                    Toast.makeText(getActivity(), R.string.alert_demo_group, Toast.LENGTH_LONG).show();
                }
            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Same list object as MainActivity.groups, not a copy, so changes made here are seen by
        // the activity.
        groups = MainActivity.groups;
        adapter = new AdapterGroup(getActivity(), groups);
        adapter.setOnMenuShowListener(new ShowMenuList() {
            @Override
            public void showMenu(View v, int position) {
                // Recorded before showing the menu so its edit and delete actions know which row
                // they apply to.
                group_seleted_index = position;
                popupWindow.setContentView(popupView);
                // Clears any dismiss listener left on the shared PopupWindow by another user of
                // it.
                popupWindow.setOnDismissListener(null);
                int totalHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

                int[] location = new int[2]; // [x,y]
                v.getLocationOnScreen(location);

                int y = 0;
                // Measured with unspecified specs so the popup's natural size is known before it
                // is placed.
                popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // Open the menu upwards when there is no room below the anchor
                if (totalHeight - location[1] - v.getHeight() < popupView.getMeasuredHeight()) {
                    y = -popupView.getMeasuredHeight();
                }

                // The x offset puts the popup's right edge at the anchor's horizontal centre. When
                // y is the negative popup height, the popup's bottom lines up with the anchor's
                // bottom. Example: screen 1920, anchor top 1700, anchor height 100, popup 300: 120
                // px of room is below 300, so y becomes -300.
                popupWindow.showAsDropDown(v, -popupView.getMeasuredWidth() + v.getWidth() / 2, y);
            }
        });

        View footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_footer, null, false);
        // Consuming every touch keeps the footer row from reacting as a list item.
        footerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        list.addFooterView(footerView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only toggle checks in selection mode; the checkbox state is mirrored into
                // the Group and reported to the listener.
                if (adapter.isSelecting) {
                    CheckBox chx = (CheckBox) view.findViewById(R.id.chx);
                    if (chx != null) {
                        chx.setChecked(!chx.isChecked());
                        groups.get(position).check = chx.isChecked();
                        if (onChooseListener != null) onChooseListener.updateCheck(chx.isChecked());
                    }
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts selection mode with every group unchecked. Returning true
                // consumes the press; once selection is active it returns false and leaves the
                // press unhandled.
                if (!adapter.isSelecting) {
                    btnAdd.setVisibility(View.GONE);
                    adapter.isSelecting = true;
                    for (Group group : groups) {
                        group.check = false;
                    }
                    adapter.notifyDataSetChanged();
                    if (onChooseListener != null) onChooseListener.onChoose();
                    return true;
                }
                return false;
            }
        });

        return vi;
    }

    /**
     * Inflates the edit dialog once and wires its controls. The blacklist and whitelist boxes are
     * kept mutually exclusive, and the block-mode radios only respond while one of them is
     * checked. The save button gets its real handler only in onShow.
     */
    private void initDialog() {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_group, null);
        final TextView groupId = (TextView) dialogView.findViewById(R.id.group_id);
        final ImageView
                btnClearName = (ImageView) dialogView.findViewById(R.id.btnClearName),
                btnClearDescription = (ImageView) dialogView.findViewById(R.id.btnClearDescription);
        final MaterialEditText
                name = (MaterialEditText) dialogView.findViewById(R.id.name),
                description = (MaterialEditText) dialogView.findViewById(R.id.description);
        final CheckBox
                chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist),
                chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);
        final RadioButton
                rdBlockNormCall = (RadioButton) dialogView.findViewById(R.id.rdBlockNormCall),
                rdBlockAdvanceCall = (RadioButton) dialogView.findViewById(R.id.rdBlockAdvanceCall);
        final ImageButton btnAdvanceCall = (ImageButton) dialogView.findViewById(R.id.btnAdvanceCall);

        // No positive-button listener is given here; onShow installs PositiveButtonClick directly
        // on the button so the dialog stays open when validation fails.
        dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogSettingTheme)
                .setView(dialogView)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        assert btnAdvanceCall != null;
        btnAdvanceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless a list is checked. The blacklist wins when deciding which
                // working settings and request code to send to the settings screen.
                if (chxBlacklist.isChecked() || chxWhitelist.isChecked()) {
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
                    i.putExtra("enableException", settingCall.isEnableException());
                    i.putExtra("blockType", settingCall.getBlockType());
                    startActivityForResult(i, requestCode);
                }

            }
        });
        assert rdBlockAdvanceCall != null;
        // Writes the advanced radio's state into the active flag of whichever list is checked.
        // Checking the normal radio unchecks this one and records false the same way.
        rdBlockAdvanceCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chxBlacklist.isChecked())
                    settingCallBlackList.setActive(isChecked);
                else if (chxWhitelist.isChecked())
                    settingCallWhiteList.setActive(isChecked);
            }
        });
        assert chxBlacklist != null;
        // Checking the blacklist unchecks the whitelist and restores the radios from the blacklist
        // settings' active flag. setChecked on the other box does not run that box's click
        // listener, so the dimming is done here.
        chxBlacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chxBlacklist.isChecked()) {
                    chxWhitelist.setChecked(false);
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1);
                    MainActivity.animationFadeIN.reset();
                    dialogView.findViewById(R.id.BlockTimeCall).startAnimation(MainActivity.animationFadeIN);

                    boolean advance = settingCallBlackList.isActive();
                    rdBlockAdvanceCall.setChecked(advance);
                    rdBlockNormCall.setChecked(!advance);
                } else {
                    // Both boxes are already unchecked here, so the radio change that clearCheck
                    // causes updates neither working SettingCall.
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(0.5f);
                    ((RadioGroup) dialogView.findViewById(R.id.BlockTimeCall)).clearCheck();
                }
            }
        });
        assert chxWhitelist != null;
        // Mirror of the blacklist handler with the roles of the two lists and their settings
        // swapped.
        chxWhitelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chxWhitelist.isChecked()) {
                    chxBlacklist.setChecked(false);
                    dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1);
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
        // Swallow presses while neither list is selected
        rdBlockAdvanceCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN means the radio never receives the rest of the gesture, so
                // it cannot be checked while neither list is selected.
                return event.getAction() == MotionEvent.ACTION_DOWN && !chxWhitelist.isChecked() && !chxBlacklist.isChecked();
            }
        });
        rdBlockNormCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_DOWN && !chxWhitelist.isChecked() && !chxBlacklist.isChecked();
            }
        });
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
                // The clear button for the description is visible only when there is text to
                // clear.
                btnClearDescription.setVisibility(description.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        btnClearName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name.setText("");
            }
        });
        btnClearDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                description.setText("");
            }
        });
        // Dialog buttons exist only once the dialog is shown, so the save button is looked up and
        // wired here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final View button = FragmentGroup.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty name disables and dims save and hides the clear button; any
                        // text restores both.
                        if (name.length() == 0) {
                            button.setAlpha(0.3f);
                            button.setEnabled(false);
                            btnClearName.setVisibility(View.GONE);
                        } else {
                            button.setAlpha(1f);
                            button.setEnabled(true);
                            btnClearName.setVisibility(View.VISIBLE);
                        }
                    }
                });
                button.setOnClickListener(new PositiveButtonClick());
            }
        });
    }

    /**
     * Opens the dialog to create a group when group is null, otherwise to edit it, with no dismiss
     * callback.
     */
    void showDialog(Group group) {
        showDialog(group, null);
    }

    /**
     * Shows the dialog and then loads it from the group, or with blanks for a new one. For an
     * edit, group_seleted_index must already hold the group's index, because the save handler uses
     * it rather than the group argument.
     */
    void showDialog(Group group, final DialogInterface.OnDismissListener onDismissListener) {
        // Shown first because getButton returns the buttons only after the dialog has been shown.
        dialog.show();

        int ID = 0;
        String
                name = "",
                description = "";
        boolean permissionRecord = MainActivity.checkPermissionRecord(getActivity().getApplicationContext()), isRecording = false;
        boolean blackList = false;
        boolean whiteList = false;
        boolean advance = false;

        final CheckBox
                chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist),
                chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);

        // The recording box is dimmed and made unclickable unless the "re" preference is true;
        // later it is enabled only when recording permission is granted.
        if (!preferences.getBoolean("re", false)) {
            dialogView.findViewById(R.id.chxRecording).setAlpha(0.5f);
            dialogView.findViewById(R.id.chxRecording).setClickable(false);
        } else {
            dialogView.findViewById(R.id.chxRecording).setAlpha(1f);
            dialogView.findViewById(R.id.chxRecording).setClickable(true);
        }

        if (group != null) {
            ID = group.getId();
            name = group.getGroupName();
            description = group.getDescription();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            isRecording = group.isRecording();

            // A group marked as both lists loads as a blacklist group, matching the order used
            // when saving.
            if (group.isBlackList()) blackList = true;
            else if (group.isWhiteList()) whiteList = true;

            // Copies, so a cancelled edit leaves the group's own settings as they were.
            settingCallWhiteList = SettingCall.convertStrToSetting(SettingCall.convertSettingToStr(group.getGroupSettingCallWhiteList()));
            settingCallBlackList = SettingCall.convertStrToSetting(SettingCall.convertSettingToStr(group.getGroupSettingCallBlackList()));
        } else {
            // Marks the dialog as creating a new group, and starts save disabled until a name is
            // typed.
            group_seleted_index = -1;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.3f);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            settingCallWhiteList = new SettingCall();
            settingCallBlackList = new SettingCall();
        }
        ((TextView) dialogView.findViewById(R.id.group_id)).setText("" + ID);
        ((EditText) dialogView.findViewById(R.id.name)).setText(name);
        ((EditText) dialogView.findViewById(R.id.description)).setText(description);
        // setChecked does not fire the checkboxes' click listeners, so the alpha and radio state
        // they would set are applied below.
        chxBlacklist.setChecked(blackList);
        chxWhitelist.setChecked(whiteList);

        if (blackList) {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1);
            if (settingCallBlackList.isActive()) advance = true;
        } else if (whiteList) {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(1);
            if (settingCallWhiteList.isActive()) advance = true;
        } else {
            dialogView.findViewById(R.id.BlockTimeCall).setAlpha(0.5f);
            ((RadioGroup) dialogView.findViewById(R.id.BlockTimeCall)).clearCheck();
        }
        // The radios are set only when a list is chosen; otherwise clearCheck above leaves neither
        // selected.
        if (whiteList || blackList) {
            ((RadioButton) dialogView.findViewById(R.id.rdBlockAdvanceCall)).setChecked(advance);
            ((RadioButton) dialogView.findViewById(R.id.rdBlockNormCall)).setChecked(!advance);
        }
        ((CheckBox) dialogView.findViewById(R.id.chxRecording)).setChecked(isRecording);
        dialogView.findViewById(R.id.chxRecording).setEnabled(permissionRecord);

        // Replaced on every show, so only the latest caller's callback runs. Moving focus to the
        // focus view keeps it off the text fields.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogView.findViewById(R.id.focus).requestFocus();
                if (onDismissListener != null)
                    onDismissListener.onDismiss(dialog);
            }
        });
    }

    /**
     * Copies the settings screen's returned times, block type, schedule and exception flag into
     * the matching working SettingCall. A result other than RESULT_OK leaves it untouched, and the
     * values reach a group only when the dialog is saved.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case ADVANCE_BLOCK_CALL_WHITELIST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle res = data.getExtras();
                    settingCallWhiteList.setTimes(Time.convertStrToArrayTime(res.getString("times")));
                    settingCallWhiteList.setBlockType(res.getInt("blockType"));
                    settingCallWhiteList.setSchedule(res.getBoolean("schedule"));
                    settingCallWhiteList.setEnableException(res.getBoolean("enableException"));
                }
                break;
            case ADVANCE_BLOCK_CALL_BLACKLIST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle res = data.getExtras();
                    settingCallBlackList.setTimes(Time.convertStrToArrayTime(res.getString("times")));
                    settingCallBlackList.setBlockType(res.getInt("blockType"));
                    settingCallBlackList.setSchedule(res.getBoolean("schedule"));
                    settingCallBlackList.setEnableException(res.getBoolean("enableException"));
                }
                break;
        }
    }

    /**
     * Validates the dialog and saves it into a new or existing group. The dialog is dismissed only
     * on success.
     */
    class PositiveButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
                // Check info
                boolean check = true;
                MaterialEditText
                        name = (MaterialEditText) dialogView.findViewById(R.id.name),
                        description = (MaterialEditText) dialogView.findViewById(R.id.description);

                CheckBox
                        chxBlacklist = (CheckBox) dialogView.findViewById(R.id.chxBlacklist),
                        chxWhitelist = (CheckBox) dialogView.findViewById(R.id.chxWhitelist);

                // Names are compared trimmed and lower-cased in the default locale, skipping the
                // edited group's own index. Example: an existing "Family" and an entry of " family
                // " both become "family", so save is refused.
                if (name.length() == 0) {
                    name.setError(getString(R.string.error_cannot_be_empty));
                    check = false;
                } else {
                    String nameStr = name.getText().toString().trim().toLowerCase(Locale.getDefault());
                    final int length = groups.size();
                    for (int i = 0; i < length; i++) {
                        if (i != group_seleted_index && groups.get(i).getGroupName().toLowerCase(Locale.getDefault()).equals(nameStr)) {
                            check = false;
                            name.setError(getString(R.string.error_name_exist));
                            break;
                        }
                    }
                }

                if (check) {
                    Group group;
                    // The demo limit is checked again here because the add button's check can be
                    // passed before the list grows.
                    if (group_seleted_index == -1) {
                        if (MyApplication.fullVersion || adapter.getTotal() < 2)
                            group = new Group();
                        else {
                            Toast.makeText(getActivity(), R.string.alert_demo_group, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else group = groups.get(group_seleted_index);

                    group.setGroupName(name.getText().toString().trim());
                    group.setDescription(description.getText().toString().trim());
                    // Blacklist takes precedence; with neither box checked the group becomes a
                    // normal group.
                    if (chxBlacklist.isChecked()) group.setBlackList();
                    else if (chxWhitelist.isChecked()) group.setWhiteList();
                    else group.setNorm();


                    // Fresh SettingCall objects are stored on the group so it does not hold the
                    // dialog's working objects, which the next showDialog replaces.
                    SettingCall
                            settingBlack = new SettingCall(),
                            settingWhite = new SettingCall();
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

                    group.setGroupSettingCallWhiteList(settingWhite);
                    group.setGroupSettingCallBlackList(settingBlack);
                    group.setRecording(((CheckBox) dialogView.findViewById(R.id.chxRecording)).isChecked());
                    // The group is persisted before the adapter adds or replaces it, so the list
                    // shows the saved state.
                    group.save();

                    if (group_seleted_index == -1)
                        adapter.addItem(group);
                    else adapter.setItem(group, group_seleted_index);
                    dialog.dismiss();
                    // After an edit, contacts belonging to this group are collected by group ID
                    // and saved again through the blacklist fragment, which also refreshes its
                    // list.
                    if (group_seleted_index != -1) {
                        ArrayList<Contact> contacts = new ArrayList<>();
                        for (Contact contact : MainActivity.contacts) {
                            if (contact.getGroupID() == group.getId()) {
                                contact.setGroupID(group.getId());
                                contacts.add(contact);
                            }
                        }
                        if (contacts.size() > 0) {
                            onGetFragmentListener.getBlackList().adapter.notifyDataSetChanged();
                            onGetFragmentListener.getBlackList().saveSharedPreference(contacts);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when the group's delete returns -1. Otherwise the row is
     * removed and the given contact positions are either deleted through the blacklist fragment or
     * moved to group 0 with no group and saved. Callers pass those positions from the highest
     * index down.
     */
    protected boolean deleteGroup(int position, boolean deleteContact, ArrayList<Integer> position_contact) {
        // Delete Group
        if (groups.get(position).delete(deleteContact) != -1) {

            adapter.removeItem(position);

            if (position_contact != null && position_contact.size() > 0) {
                if (deleteContact)
                    onGetFragmentListener.getBlackList().deleteMulti(position_contact, false);
                else {
                    // Each ungrouped contact is saved in its own single-item list.
                    for (int contactPosition : position_contact) {
                        ArrayList<Contact> contacts = new ArrayList<>();
                        Contact contact = MainActivity.contacts.get(contactPosition);
                        contact.setGroupID(0);
                        contact.setGroup(null);
                        contacts.add(contact);
                        onGetFragmentListener.getBlackList().saveSharedPreference(contacts);
                    }

                }
                onGetFragmentListener.getBlackList().adapter.notifyDataSetChanged();
            }
            return true;
        } else return false;
    }

    /**
     * Builds the row menu. Both actions read group_seleted_index, which showMenu sets before the
     * menu appears.
     */
    private void initPopupMenu() {
        popupView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_menu_group, null);
        popupView.findViewById(R.id.popupView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Group group = groups.get(group_seleted_index);
                showDialog(group);
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.popupDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts in the group are collected by scanning from the last index down, so the
                // positions are in descending order.
                popupWindow.dismiss();
                final int group_id = groups.get(group_seleted_index).getId();
                final int length = MainActivity.contacts.size();
                final ArrayList<Integer> position_contact = new ArrayList<>();
                for (int i = length - 1; i >= 0; i--) {
                    if (MainActivity.contacts.get(i).getGroupID() == group_id) {
                        position_contact.add(i);
                    }
                }
                // When contacts belong to the group, the user chooses: Delete removes them with
                // the group, No keeps them without a group, and Cancel does nothing. With no
                // contacts the group is deleted at once.
                if (position_contact.size() > 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogSettingTheme)
                            .setTitle(getString(R.string.delete_group))
                            .setMessage(getString(R.string.alert_delete_group, position_contact.size()))
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteGroup(group_seleted_index, true, position_contact);
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteGroup(group_seleted_index, false, position_contact);
                                }
                            })
                            .setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            }).create();
                    // The message view exists only after the dialog is shown, so its text size is
                    // set here.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            if (mMessageView != null)
                                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                        }
                    });
                    alertDialog.show();
                } else {
                    deleteGroup(group_seleted_index, false, null);
                }
            }
        });
    }

    /**
     * Leaves selection mode and brings the add button back.
     */
    public void exitEditing() {
        btnAdd.setVisibility(View.VISIBLE);
        adapter.isSelecting = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the number of checked groups afterwards: with 5 groups, true gives 5 and false gives
     * 0.
     */
    public int toggleCheckAll(boolean check) {
        for (Group group : groups) {
            group.check = check;
        }
        adapter.notifyDataSetChanged();
        return check ? groups.size() : 0;
    }

    /**
     * Walks groups from the end so removing index i does not shift the lower indexes still to be
     * checked. Each checked group's contacts are found by group ID before deleteGroup removes it.
     */
    public void deleteMulti(boolean deleteContact) {
        int length = groups.size();
        for (int i = length - 1; i >= 0; i--) {
            if (groups.get(i).check == true) {
                final ArrayList<Integer> position_contact = new ArrayList<>();
                final int lengthContact = MainActivity.contacts.size();
                for (int contactIndex = lengthContact - 1; contactIndex >= 0; contactIndex--) {
                    if (MainActivity.contacts.get(contactIndex).getGroupID() == groups.get(i).getId()) {
                        position_contact.add(contactIndex);
                    }
                }
                deleteGroup(i, deleteContact, position_contact);
            }
        }
    }

    /**
     * The add button stays hidden while filter text is present and reappears when the text is
     * empty.
     */
    public void filterList(String text) {
        if (text.length() > 0) {
            if (btnAdd.getVisibility() == View.VISIBLE)
                btnAdd.setVisibility(View.GONE);
        } else btnAdd.setVisibility(View.VISIBLE);
        adapter.filter(text);
    }

    @Override
    public void onDestroy() {
        // Dismissing a showing dialog keeps its window from outliving the fragment.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Clears the list shared with MainActivity.groups, so the activity's copy is emptied too.
        groups.clear();
        super.onDestroy();
    }

    /**
     * Implemented by the host to hand over sibling fragments; only getBlackList is used here.
     */
    public interface OnGetFragmentListener {
        FragmentRecording getFragmentRecording();

        FragmentBlackList getBlackList();
    }
}
