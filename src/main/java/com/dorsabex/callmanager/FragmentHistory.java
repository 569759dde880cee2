/*
 * Shows the call history list with search filtering, a popup menu for each row and a multi-select
 * mode for bulk deletion. Two lists are kept: histories_copy holds every loaded entry and
 * histories is the filtered view the adapter draws, so every removal must touch both. filterList
 * rebuilds the view from the full list and recomputes each entry's first flag, which marks the
 * start of a date section. reload, the broadcast receiver and the deletions all lead back into
 * that flag logic. onCreate must run before onCreateView, because nulling histories there is what
 * makes the view load data and build the adapter.
 */
package com.dorsabex.callmanager;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentHistory extends Fragment {
    /**
     * Static, so every instance shares it; toggleCheckAll sets it and exitEditing resets it to
     * false.
     */
    public static boolean checkAll = false;
    AdapterHistory adapter;
    /**
     * Filtered rows the adapter shows. This same list object is handed to AdapterHistory, so after
     * creation it is cleared and refilled in place, never replaced.
     */
    private ArrayList<History> histories = new ArrayList<History>();
    /**
     * Every loaded entry, unfiltered; filterList copies from it into histories.
     */
    private ArrayList<History> histories_copy = new ArrayList<History>();
    /**
     * Last filter text, kept so reload can reapply it.
     */
    private String search = "";
    /**
     * Position in histories of the row whose popup menu was opened; every popup action reads it.
     */
    private int history_seleted_index = -1;
    View popupView;
    /**
     * Row to scroll to after deleteMulti, counted in the list as it is after removal; -1 means
     * none.
     */
    private int maxIndex = -1;
    BroadcastReceiver broadcastReceiverReload;
    private boolean paused = false;

    MainActivity.OnChooseListener onChooseListener = null;
    static ListView list;
    private PopupWindow popupWindow;
    OnGetFragmentListener ongetFragmentListener = null;

    @Override
    public void onResume() {
        // An SQLite instance is built only after a pause, pairing with the static close in
        // onPause; the reference is not kept.
        if (paused) {
            SQLite sql = new SQLite(getContext());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        this.paused = true;
        SQLite.close();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        histories.clear();
        // Undoes the registration made in onCreate.
        getActivity().unregisterReceiver(broadcastReceiverReload);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null tells onCreateView to load the data and build the adapter; a recreated view on this
        // same instance skips that step.
        histories = null;
        // Saves the number of the new record, then reloads.
        broadcastReceiverReload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                History history = new History();
                // The phone extra is normalized by Contact.getPhone with the region code before it
                // is stored; a missing id extra becomes 0.
                history.setPhoneNumber(Contact.getPhone(intent.getStringExtra("phone"), false, intent.getStringExtra("regionCode")));
                history.setId(intent.getIntExtra("id", 0));
                SQLite sql = new SQLite(getActivity());
                history.savePhoneNumber();
                // reload reapplies the current search, so the new entry appears only if it
                // matches.
                reload();
                sql.close();
            }
        };
        getActivity().registerReceiver(broadcastReceiverReload, new IntentFilter("com.dorsabex.callmanager.reloadHistories"));
    }

    /** Reloads every entry, then reapplies the current search so the visible list matches the active filter. */
    void reload() {
        SQLite sql = new SQLite(getActivity());
        histories_copy.clear();
        // Passing -1 loads the same set as the first load in onCreateView.
        histories_copy.addAll(History.getHistories(-1));
        sql.close();
        filterList(search);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup window belongs to the activity, so this cast needs the fragment to be hosted
        // by MainActivity.
        popupWindow = ((MainActivity) getActivity()).popupWindow;
        View vi = inflater.inflate(R.layout.fragment_history, container, false);
        list = (ListView) vi.findViewById(R.id.list);
        SQLite sql = new SQLite(getContext());
        if (histories == null) {
            SharedPreferences pres = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Old entries are purged and phone numbers rewritten before the first load. The
            // preference mh carries the value returned by reWritePhoneNumber between runs. It
            // starts at -1 and is advanced only when that value is positive.
            History.deleteOldHistories();
            int maxID = History.reWritePhoneNumber(pres.getInt("mh", -1));
            if (maxID > 0) {
                SharedPreferences.Editor editor = pres.edit();
                editor.putInt("mh", maxID);
                editor.apply();
            }
            histories_copy = History.getHistories(-1);

            histories = new ArrayList<>();
            histories.addAll(histories_copy);
            // The adapter holds histories itself, which is why later filtering changes that list
            // in place.
            adapter = new AdapterHistory(getActivity(), histories);
            initPopupMenu();
            adapter.setOnMenuShowListener(new ShowMenuList() {
                @Override
                public void showMenu(View v, int position) {
                    history_seleted_index = position;
                    popupWindow.setContentView(popupView);
                    popupWindow.setOnDismissListener(null);
                    // Screen height in pixels, used to decide whether the popup fits below the
                    // row.
                    int totalHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // Details is offered only for entries that group more than one call.
                    popupView.findViewById(R.id.popupDetails).setVisibility(histories.get(history_seleted_index).count > 1 ? View.VISIBLE : View.GONE);
                    // contact_id 0 means the number has no saved contact, so only Add contact is
                    // offered.
                    if (histories.get(history_seleted_index).contact_id == 0) {
                        popupView.findViewById(R.id.popupViewContact).setVisibility(View.GONE);
                        popupView.findViewById(R.id.popupViewGroup).setVisibility(View.GONE);
                        popupView.findViewById(R.id.popupAddContact).setVisibility(View.VISIBLE);
                    } else {
                        popupView.findViewById(R.id.popupAddContact).setVisibility(View.GONE);
                        popupView.findViewById(R.id.popupViewContact).setVisibility(View.VISIBLE);
                        int index = MainActivity.getIndexContact(histories.get(history_seleted_index).contact_id);
                        // Group is hidden only when the contact is found and has group id 0. If
                        // the contact is not found, the entry stays visible and its handler shows
                        // the error.
                        if (index != -1 && MainActivity.contacts.get(index).getGroupID() == 0) {
                            popupView.findViewById(R.id.popupViewGroup).setVisibility(View.GONE);
                        } else {
                            popupView.findViewById(R.id.popupViewGroup).setVisibility(View.VISIBLE);
                        }
                    }
                    // Measured with unspecified specs so its natural size is known before it is
                    // shown.
                    popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int y = 0;
                    // check if have room to drawn below
                    if (totalHeight - location[1] - v.getHeight() < popupView.getMeasuredHeight()) {
                        // Example: a screen of 1920, a row top of 1700 and a row height of 100
                        // leave 120 pixels. A 400-pixel popup then gets y = -400, which lifts it
                        // so its bottom sits at the row's bottom.
                        y = -popupView.getMeasuredHeight();
                    }
                    // The x offset puts the popup's right edge at the horizontal centre of the
                    // row.
                    popupWindow.showAsDropDown(v, -popupView.getMeasuredWidth() + v.getWidth() / 2, y);
                }
            });
        }

        if (histories.size() == 0) {

        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps toggle the row only in selection mode; otherwise they do nothing here.
                if (adapter.isSelecting) {
                    CheckBox chx = (CheckBox) view.findViewById(R.id.chx);
                    if (chx != null) {
                        chx.setChecked(!chx.isChecked());
                        // The check state is written back to the entry so it survives row
                        // recycling, and deleteMulti reads it from there.
                        histories.get(position).check = chx.isChecked();
                        if (onChooseListener != null) onChooseListener.updateCheck(chx.isChecked());
                    }
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters selection mode with every check cleared. It returns false
                // when already selecting, so that press is not consumed.
                if (!adapter.isSelecting) {
                    maxIndex = -1;
                    adapter.isSelecting = true;
                    for (History history : histories) {
                        history.check = false;
                    }
                    adapter.notifyDataSetChanged();
                    if (onChooseListener != null)
                        onChooseListener.onChoose();
                    return true;
                }
                return false;
            }
        });
        return vi;
    }


    void initPopupMenu() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_menu_history, null);

        popupView.findViewById(R.id.popupCopyNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The number is formatted with the entry's region code and serves as both the clip
                // label and the clip text.
                String number = Contact.getPhoneFormat(histories.get(history_seleted_index).getPhoneNumber(), histories.get(history_seleted_index).getRegionCode());
                ClipData clip = ClipData.newPlainText(number, number);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.alert_copy_number, Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.popupViewContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = MainActivity.getIndexContact(histories.get(history_seleted_index).contact_id);
                if (index != -1) {
                    // The black list fragment's selected index is set before showDialog, which
                    // ties the dialog to that contact's position.
                    ongetFragmentListener.getBlackList().contact_seleted_index = index;
                    ongetFragmentListener.getBlackList().showDialog(MainActivity.contacts.get(index),true);
                } else {
                    Toast.makeText(getActivity(), R.string.error_contact_not_exist, Toast.LENGTH_SHORT).show();
                }
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.popupDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed from the full list first, then deleted from the database,
                // then removed from the visible list through the adapter.
                histories_copy.remove(histories.get(history_seleted_index));
                histories.get(history_seleted_index).delete();
                // If the deleted row started a date section and the next row belongs to the same
                // section, the next row takes over the header so the date stays shown.
                if (history_seleted_index + 1 < histories.size())
                    if (histories.get(history_seleted_index).first && ! histories.get(history_seleted_index + 1).first)
                        histories.get(history_seleted_index + 1).first = true;
                adapter.removeItem(history_seleted_index);
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.popupAddContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 makes the dialog work on a new contact; fillDialog runs after showDialog and
                // fills in only the number.
                ongetFragmentListener.getBlackList().contact_seleted_index = -1;
                popupWindow.dismiss();
                ongetFragmentListener.getBlackList().showDialog(null,true);
                ongetFragmentListener.getBlackList().fillDialog("", Contact.getPhone(histories.get(history_seleted_index).getPhoneNumber(), true, histories.get(history_seleted_index).getRegionCode()), "", "");
            }
        });

        popupView.findViewById(R.id.popupViewGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = MainActivity.getIndexContact(histories.get(history_seleted_index).contact_id);
                if (index != -1) {
                    ongetFragmentListener.getBlackList().contact_seleted_index = index;
                    Contact contact = MainActivity.contacts.get(index);
                    Group group = contact.getGroup();
                    // index is reused for the group lookup; a contact without a group ends with -1
                    // and shows the group error.
                    index = -1;
                    if (group != null) {
                        index = MainActivity.getIndexGroup(group.getId());
                    }
                    if (index != -1) {
                        ongetFragmentListener.getGroup().group_seleted_index = index;
                        ongetFragmentListener.getGroup().showDialog(group);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_group_not_exist, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.error_contact_not_exist, Toast.LENGTH_SHORT).show();
                }
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.popupDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                History history = histories.get(history_seleted_index);
                // This local list shadows the field and holds every call grouped under the
                // selected entry.
                ArrayList<History> histories = history.getAllHistories();
                popupWindow.dismiss();
                if (histories.size() > 1) {
                    // The dialog title already shows the date, so the first row's section header
                    // is turned off.
                    histories.get(0).first = false;
                    AdapterHistory adapter = new AdapterHistory(getActivity(), histories, true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogSettingTheme);
                    builder.setAdapter(adapter, null);
                    builder.setTitle(histories.get(0).getDate());
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Deletes every entry for the phone from the database and from both lists; nothing happens
     * when the full list is empty.
     */
    void clearLogs(String phone) {
        if (histories_copy != null && histories_copy.size() > 0) {
            History.delete(phone);
            int length = histories_copy.size();
            // Walks backward so that removing by index does not shift the rows still to check; the
            // removed object is then dropped from the visible list too.
            for (int i = length - 1; i > -1; i--) {
                if (histories_copy.get(i).getPhoneNumber().equals(phone)) {
                    histories.remove(histories_copy.remove(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates memory only. Entries with this phone get the name and contact_id, and other entries
     * that pointed at contact_id are unlinked, so a contact whose number changed moves its link to
     * the new number. When contact_id is 0, every other entry with contact_id 0 also has its name
     * cleared.
     */
    void refreshLog(String phone, String name, int contact_id) {
        if (histories_copy != null && histories_copy.size() > 0) {
            for (History history : histories_copy) {
                if (history.getPhoneNumber().equals(phone)) {
                    history.setName(name);
                    if (history.contact_id != contact_id)
                        history.contact_id = contact_id;
                } else if (contact_id == history.contact_id) {
                    history.contact_id = 0;
                    history.setName("");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves selection mode; the check flags on the entries are not reset.
     */
    public void exitEditing() {
        checkAll = false;
        adapter.isSelecting = false;
        adapter.notifyDataSetChanged();
        if (maxIndex != -1) {
        }
    }


    /**
     * Returns how many rows are now checked, either all or none. checkAll is set inside the loop,
     * so an empty list leaves it at its old value.
     */
    public int toggleCheckAll(boolean check) {
        for (History history : histories) {
            checkAll = check;
            history.check = check;
        }
        adapter.notifyDataSetChanged();
        return check ? histories.size() : 0;
    }

    /**
     * Re-marks section starts after removals. Row 0 always starts a section, and each later row
     * starts one when its date differs from the row above. The walk stops at the first row whose
     * id is below MinID, and it only ever sets flags to true.
     */
    public void reIndexFirst(int MinID) {
        int length = histories.size();
        if (length > 0) {
            histories.get(0).first = true;
            for (int i = 0; i < length - 1; i++) {
                if (histories.get(i).getId() < MinID)
                    break;
                if (! histories.get(i).getDate().equals(histories.get(i + 1).getDate()))
                    histories.get(i + 1).first = true;
            }
        }
    }

    /**
     * delete checked items and keep the list near the first visible position
     */
    public void deleteMulti() {
        int length = histories.size();
        maxIndex = -1;
        int minus = 0;
        // The scroll anchor is the nearest unchecked row at or above the first visible row, and
        // minus counts the checked rows above it that will shift it up. Example: first visible row
        // 5 is checked, row 4 is unchecked, and rows 1 and 2 are checked; maxIndex becomes 4 - 2 =
        // 2. If every row from 0 to first is checked, the anchor is 0.
        int first = list.getFirstVisiblePosition();
        for (int i = first; i >= 0; i--) {
            if (maxIndex == -1 && !histories.get(i).check) {
                maxIndex = i;
            } else if (maxIndex != -1 && histories.get(i).check) {
                minus++;
            }
        }
        if (maxIndex == -1) {
            maxIndex = 0;
        } else
            maxIndex = maxIndex - minus;
        ArrayList<History> histories_temp = new ArrayList<>();
        // Backward removal keeps indices valid, and it also means histories_temp ends with the
        // topmost deleted row.
        for (int i = length - 1; i > -1; i--) {
            History history = histories.get(i);
            if (history.check) {
                histories_copy.remove(history);
                histories_temp.add(histories.remove(i));
            }
        }
        // Expects at least one checked row, since histories_temp is read at its last index; the id
        // of the topmost deleted row bounds the header rewalk.
        reIndexFirst(histories_temp.get(histories_temp.size() - 1).getId());
        if (onChooseListener != null)
            onChooseListener.onCancel();
        History.deleteMulti(histories_temp);
        if (maxIndex != -1)
            list.setSelection(maxIndex);
    }


    public void filterList(String charText) {
        // Stored first so reload can reapply it.
        search = charText;
        histories.clear();
        if (charText.length() > 0) {
            Locale locale = Locale.getDefault();
            // Text counts as a number when it is all digits, optionally led by one plus sign, or
            // when it is a lone plus. For example, +12 and 34 match, but 12a does not.
            boolean isNumber = (charText.matches("^\\+\\d+|\\d+") || charText.equals("+"));
            if (!isNumber) {
                charText = charText.toLowerCase(locale);
                // Contact names and group names are matched without regard to case in the default
                // locale, and the ids of matching contacts are collected.
                ArrayList<Integer> searchContact = new ArrayList<>();
                for (Contact contact : MainActivity.contacts) {
                    if (contact.getName().toLowerCase(locale).contains(charText) ||
                            contact.getGroupName().toLowerCase(locale).contains(charText))
                        searchContact.add(contact.getId());
                }
                String prevDate = "";
                for (History history : histories_copy) {
                    // Only entries linked to a matching contact are kept, so unknown numbers never
                    // match a name search.
                    if (history.contact_id != 0 && searchContact.contains(history.contact_id)) {
                        // first is true when the date differs from the previous kept entry; dates
                        // D1, D1, D2 give true, false, true.
                        history.first = ! history.getDate().equals(prevDate);
                        if (history.first)
                            prevDate = history.getDate();
                        histories.add(history);
                    }
                }
            } else {
                String prevDate = "";
                for (History history : histories_copy) {
                    // A number search matches any substring of the phone title.
                    if (history.getPhoneTitle().contains(charText)) {
                        history.first = ! history.getDate().equals(prevDate);
                        if (history.first)
                            prevDate = history.getDate();
                        histories.add(history);
                    }
                }
            }
        } else {
            String prevDate = "";
            for (History history : histories_copy) {
                history.first = ! history.getDate().equals(prevDate);
                if (history.first)
                    prevDate = history.getDate();
                histories.add(history);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Gives this fragment access to the sibling fragments whose dialogs show contacts and groups.
     * ongetFragmentListener must be set before the popup's view, add or group actions run.
     */
    public interface OnGetFragmentListener {
        FragmentBlackList getBlackList();

        FragmentGroup getGroup();
    }

}
