/*
 * Hosts a four-tab pager (groups, contacts, log, recordings) with one shared search field, a
 * navigation drawer and a toolbar that switches into a multi-select editing mode. The four
 * fragments share one OnChooseListener. Through it they enter and leave editing and change the
 * selection count, which is kept as the text of the toolbar's chx CheckBox. Toolbar actions and
 * search text go to the fragment of the selected tab. onCreate fills static state that the static
 * lookup helpers read: groups, contacts, country code and date strings. It also opens the SQLite
 * helper, which onPause closes and onResume reopens. The activity also asks for permissions,
 * offers a calling-code chooser when the SIM country lookup fails, and runs the upgrade and
 * restore purchase flow through PurchaseHelper.
 */
package com.dorsabex.callmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsabex.callmanager.setting.SettingsActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Drawer item taps come back through onNavigationItemSelected, which is registered on the
 * NavigationView in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Set only by getCountryPositionCode(null) to the upper-cased SIM country ISO. onCreate
     * compares it with the "regionCode" preference to detect a change of region.
     */
    public static String regionCode = null;
    /**
     * Request codes 8, 9 and 11 are answered in onRequestPermissionsResult by replaying a button
     * click in the contacts fragment's dialog. Code 10 is the startup storage/phone-state request.
     */
    static final int PERMISSIONS_REQUEST_READ_CONTACTS = 8;
    static final int PERMISSIONS_REQUEST_SMS = 9;
    static final int PERMISSIONS_REQUEST = 10;
    static final int PERMISSIONS_REQUEST_CALL_LOG = 11;
    static final int TIME_UPDATE = 60;

    /**
     * Same value as the literal 10001 tested in onActivityResult, where such results are handed to
     * purchaseHelper.
     */
    public final static int REQUEST_PURCHASE = 10001;
    /**
     * Stays null until initPurchaseHelper runs. It is set back to null when initialization fails,
     * so the next upgrade or restore tap builds a new helper.
     */
    private PurchaseHelper purchaseHelper = null;
    /**
     * Becomes true once a restore reports no earlier purchase. After that the upgrade dialog is
     * built without its restore button for the rest of this activity's life.
     */
    private boolean restoreChecked = false;
    /**
     * True while the multi-select toolbar is shown. The tab touch listeners return this value, so
     * taps on tabs are consumed while editing. Back then leaves editing before anything else
     * happens.
     */
    private boolean isEditing = false;
    /**
     * False after onCreate and true after the first onPause. onResume uses it to reopen the
     * database only after a pause, and to run the tab sizing and warnings only on the first
     * resume.
     */
    private boolean pause = false;
    /**
     * Created lazily by showProcessDialog and reused for every purchase or restore step.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Dismissed by any touch (dispatchTouchEvent), by back, and by onPause.
     */
    public PopupWindow popupWindow = null;
    public static AlphaAnimation animationFadeIN;
    private Activity mainActivity = null;
    /**
     * Saved search text per tab, indexed by tab position 0 to 3. onTabUnselected stores it and
     * onTabSelected puts it back into the search field.
     */
    String[] searchText = new String[]{"", "", "", ""};
    /**
     * Raised while onTabSelected restores a tab's text, so the TextWatcher does not filter the
     * newly shown tab again.
     */
    boolean changeTab = false;
    public static CustomViewpager viewPager;
    /**
     * Dialling code taken from the first comma field of the matching CountryCodes entry, or picked
     * in the calling-code dialog. It is 1 when the SIM lookup fails.
     */
    public static int countryCode;
    /**
     * pattern is the device's localized short date pattern. toDay and yesterday are "yyyy-MM-dd"
     * strings computed once in onCreate.
     */
    public static String pattern, toDay, yesterday;
    /**
     * Entries of R.array.CountryCodes. The code reads each one as "dialling code, ISO country"
     * split on a comma.
     */
    static String[] rl;
    /**
     * Static caches loaded in onCreate. getGroup, getContact and the other static lookups scan
     * them linearly.
     */
    static ArrayList<Group> groups = null;
    static ArrayList<Contact> contacts = null;
    /**
     * Toolbar overflow for batch recording actions. It is shown only in editing mode on the
     * recordings tab.
     */
    private View actionMore;
    ViewPagerAdapter adapter;
    /**
     * True while popupMenuAction is open. dispatchTouchEvent closes the menu on the next touch,
     * and the pager's touch listener leaves the search focus alone while the menu is open.
     */
    static boolean popupActionShowing = false;
    FragmentBlackList fragmentBlackList;
    FragmentGroup fragmentGroup;
    FragmentHistory fragmentHistory;
    FragmentRecording fragmentRecording;
    SharedPreferences preferences;
    ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private CheckBox chxAll;

    /**
     * A single instance is built in onCreate and given to all four fragments. Each method forwards
     * to the activity method with the same role, so fragments drive the toolbar without holding
     * the activity.
     */
    interface OnChooseListener {
        void onChoose();

        void onCancel();

        void updateCheck(boolean plus, boolean hideMenu);

        void updateCheck(boolean plus);

        void setShowMenu(boolean showMenu);

        void setTotalSelected(int totalSelected);

        int getTotalSelected();
    }

    /**
     * Puts the normal toolbar back and resets the count label to "0" and unchecked. The reset
     * matters because getTotalSelected and updateCheck parse that label. It also re-enables paging
     * and full tab opacity, then lets the fragment of the selected tab clear its own selection.
     */
    public void exitEditing() {
        toolbar.findViewById(R.id.actionDownload).setVisibility(View.GONE);
        toggle.setDrawerIndicatorEnabled(true);
        ((CheckBox) (toolbar.findViewById(R.id.chx))).setText("0");
        ((CheckBox) (toolbar.findViewById(R.id.chx))).setChecked(false);
        toolbar.findViewById(R.id.tool).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.editing).setVisibility(View.GONE);
        isEditing = false;
        viewPager.setPagingEnabled(true);
        tabLayout.setAlpha(1);
        // Tab index to fragment: 0 groups, 1 contacts (FragmentBlackList), 2 history, 3
        // recordings, the order set in setupViewPager.
        int indexTab = tabLayout.getSelectedTabPosition();
        if (indexTab == 1) {
            fragmentBlackList.exitEditing();

        } else if (indexTab == 0) {
            fragmentGroup.exitEditing();
        } else if (indexTab == 2) {
            fragmentHistory.exitEditing();
        } else if (indexTab == 3) {
            fragmentRecording.exitEditing();
        }
    }

    /**
     * Enters multi-select mode. The action bar (R.id.action) stays hidden until updateCheck raises
     * the count to 1. Paging is disabled and the tabs are dimmed so the page can't change while
     * items are selected.
     */
    private void editing() {
        toggle.setDrawerIndicatorEnabled(false);
        toolbar.findViewById(R.id.tool).setVisibility(View.GONE);
        toolbar.findViewById(R.id.editing).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.action).setVisibility(View.GONE);
        // Only the recordings tab has the extra batch menu.
        if (tabLayout.getSelectedTabPosition() == 3) {
            actionMore.setVisibility(View.VISIBLE);
        } else {
            actionMore.setVisibility(View.GONE);
        }
        viewPager.setPagingEnabled(false);
        tabLayout.setAlpha(0.7f);
        isEditing = true;
    }

    /**
     * The selection count lives only in the chx label, so the label must always hold digits. Any
     * other text would make parseInt throw NumberFormatException.
     */
    int getTotalSelected() {
        return Integer.parseInt(((CheckBox) (toolbar.findViewById(R.id.chx))).getText().toString());
    }

    void setTotalSelected(int total) {
        ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(total + "");
    }

    /**
     * Keeps exactly one of actionMore and actionDownload visible, and changes views only when the
     * state actually differs. show=true gives the more menu and false gives the download button.
     */
    void setShowMoreMenu(boolean show) {
        if (!show) {
            if (actionMore.getVisibility() == View.VISIBLE) {
                actionMore.setVisibility(View.GONE);
                toolbar.findViewById(R.id.actionDownload).setVisibility(View.VISIBLE);
            }
        } else {
            if (actionMore.getVisibility() != View.VISIBLE) {
                actionMore.setVisibility(View.VISIBLE);
                toolbar.findViewById(R.id.actionDownload).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adjusts the count, then swaps the same pair as setShowMoreMenu(!hideMenu). hideMenu=true
     * shows the download button in place of the more menu.
     */
    void updateCheck(boolean plus, boolean hideMenu) {
        updateCheck(plus);
        if (hideMenu) {
            if (actionMore.getVisibility() == View.VISIBLE) {
                actionMore.setVisibility(View.GONE);
                toolbar.findViewById(R.id.actionDownload).setVisibility(View.VISIBLE);
            }
        } else {
            if (actionMore.getVisibility() != View.VISIBLE) {
                actionMore.setVisibility(View.VISIBLE);
                toolbar.findViewById(R.id.actionDownload).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Steps the count in the chx label by one. The action bar appears only on the step from 0 to 1
     * and hides on reaching 0. For example, 0 plus gives 1 and shows it, 2 plus gives 3 and
     * changes nothing, and 1 minus gives 0 and hides it.
     */
    void updateCheck(boolean plus) {
        int value = Integer.parseInt(((CheckBox) (toolbar.findViewById(R.id.chx))).getText().toString());
        if (!plus) {
            value--;
            // Deselecting any single item means not all items are selected, so the select-all box
            // is unchecked. Its label, the count, is set below.
            if (chxAll.isChecked()) {
                chxAll.setChecked(false);
            }
        } else {
            value++;
        }
        if (value == 0) {
            toolbar.findViewById(R.id.action).setVisibility(View.GONE);
        } else if (value == 1) {
            toolbar.findViewById(R.id.action).setVisibility(View.VISIBLE);
        }
        ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(value + "");
    }

    private EditText search;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    /**
     * Back is used up by the first state that applies: focused search, then an open popup, then
     * editing mode, then an open drawer. Only when none applies is the activity closed.
     */
    @Override
    public void onBackPressed() {
        if (search.isFocused()) {
            search.clearFocus();
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (isEditing) {
            exitEditing();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The SQLite helper is closed on every pause and rebuilt in onResume because pause is set
     * here.
     */
    @Override
    protected void onPause() {
        SQLite.close();
        pause = true;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onPause();
    }

    /**
     * One-time support notice. Its dismiss handler records "supportWarning" and then opens the
     * demo notice for non-full versions that have not seen it, so the two dialogs appear one after
     * another, never together.
     */
    private void showWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(R.string.support_warning);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // The message view exists only after the dialog is shown, hence the
                // OnShowListener. The size is read in pixels from a dimension resource.
                TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                if (mMessageView != null) {
                    mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                }
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("supportWarning", true);
                editor.apply();
                // Chaining here covers the first launch. onResume shows the demo notice directly
                // only when the support notice was already seen.
                if (!MyApplication.fullVersion && !preferences.getBoolean("demoWarning", false)) {
                    showDemoWarning();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the demo limits text: at most 2 groups and 3 contacts, plus recording length and
     * schedule limits. Dismissing it stores "demoWarning" so it appears once.
     */
    private void showDemoWarning() {
        String data = "";
        data += getString(R.string.limitations_demo);
        data += "\n- " + getResources().getString(R.string.maximum_number_of, getString(R.string.groups), 2);
        // Vietnamese uses the singular "contact" string as the noun in the count sentence; other
        // languages use "contacts".
        if (Locale.getDefault().getLanguage().equals("vi")) {
            data += "\n- " + getResources().getString(R.string.maximum_number_of, getString(R.string.contact).toLowerCase(), 3);
        } else {
            data += "\n- " + getResources().getString(R.string.maximum_number_of, getString(R.string.contacts).toLowerCase(), 3);
        }
        data += "\n- " + getString(R.string.limit_recording_length);
        data += "\n- " + getString(R.string.limit_create_blocking_schedule);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
        builder.setPositiveButton(R.string.ok, null);
        builder.setTitle(R.string.demo_title_dialog);
        builder.setMessage(data);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                if (mMessageView != null) {
                    mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                }
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("demoWarning", true);
                editor.apply();
            }
        });
        alertDialog.show();
    }


    /**
     * Reopens the database only when returning from onPause. On API 23 and later it checks the
     * runtime permissions on every resume. Tab sizing and the first-run notices run only on the
     * first resume after onCreate.
     */
    @Override
    protected void onResume() {
        if (pause) {
            new SQLite(getApplicationContext());
        }
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestpermission();

        if (!pause) {
            // Runs 150 ms later, then sizes the tabs to equal width.
            tabLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Finds the widest custom tab view measured with unbounded specs, together
                    // with its index. For example, widths 180, 240, 150 and 200 give maxWidth 240
                    // at index 1.
                    int maxWidth = 0;
                    int index = -1;
                    int length = tabLayout.getTabCount();
                    int i;
                    for (i = 0; i < length; i++) {
                        View view = tabLayout.getTabAt(i).getCustomView();
                        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int width = view.getMeasuredWidth();
                        if (maxWidth < width) {
                            maxWidth = width;
                            index = i;
                        }
                    }
                    // Measures the widest tab's parent, the whole tab view including its own
                    // padding. Its width times the tab count gives the row width if every tab
                    // matched it.
                    View view = (View) tabLayout.getTabAt(index).getCustomView().getParent();
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int totalWidth = ((View) tabLayout.getTabAt(index).getCustomView().getParent()).getMeasuredWidth() * length;
                    // The other custom views are forced to maxWidth so all four tabs come out the
                    // same size.
                    for (i = 0; i < length; i++) {
                        if (i != index) {
                            tabLayout.getTabAt(i).getCustomView().getLayoutParams().width = maxWidth;
                            tabLayout.getTabAt(i).getCustomView().requestLayout();
                        }
                    }
                    tabLayout.requestLayout();
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenWidth = size.x;
                    // When the equal-width row fits on screen, the tabs switch to fixed mode
                    // stretched to full width. For example, 4 × 250 = 1000 px on a 1080 px screen
                    // fits; 4 × 300 = 1200 px does not, and the layout is left as it was.
                    if (totalWidth < screenWidth) {
                        tabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    }
                    // Child 0 of the TabLayout is the strip that holds the tab views. Each tab
                    // consumes touches while editing, so a tab can't be tapped to change page.
                    LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
                    for (i = 0; i < linearLayout.getChildCount(); i++) {
                        linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                return isEditing;
                            }
                        });
                    }

                }
            }, 150);
            // Shows at most one notice here. On first launch the demo notice follows from the
            // support notice's dismiss handler.
            if (!preferences.getBoolean("supportWarning", false)) {
                showWarning();
            } else if (!MyApplication.fullVersion && !preferences.getBoolean("demoWarning", false)) {
                showDemoWarning();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the saved bundle before super.onCreate stops earlier fragment state from being
        // restored. The pager therefore shows the fragment instances created below.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        pause = false;
        setContentView(R.layout.activity_main);

        final NavigationView nav_view = (NavigationView) findViewById(R.id.nav_view);
        nav_view.setNavigationItemSelectedListener(this);
        if (MyApplication.fullVersion) {
            nav_view.getMenu().findItem(R.id.nav_upgrade).setVisible(false);
        }
        Intent intent = getIntent();
        // After a restore, the toast lists the errors one per line. For example, 2 errors give
        // "…\n2 errors\nfirst\nsecond". The "errors" extra is read as a list whenever "restore" is
        // true.
        if (intent != null && intent.getBooleanExtra("restore", false)) {
            String data = getString(R.string.alert_restore_complete);
            ArrayList<String> errors = intent.getStringArrayListExtra("errors");
            if (errors.size() > 0) {
                data += "\n" + errors.size() + " " + (errors.size() == 1 ? getString(R.string.error) : getString(R.string.errors)) + "\n";
                int i = 0;
                for (String s : errors) {
                    if (i == 0) {
                        data += s;
                    } else {
                        data += "\n" + s;
                    }
                    i++;
                }
            }
            Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
        }
        final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(this);
        new FileFunction(activityWeakReference);
        mainActivity = this;
        // Opens the database helper with the application context; onPause closes it again through
        // SQLite.close.
        new SQLite(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        animationFadeIN = new AlphaAnimation(0.0f, 1.0f);
        animationFadeIN.setDuration(600);
        ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
        if (btnSetting != null) {
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings open only while the search field is empty.
                    if (search.getText().length() == 0) {
                        Intent i = new Intent(mainActivity, SettingsActivity.class);
                        i.putExtra("setting", true);
                        startActivity(i);
                    }
                }
            });
        }
        // The cast assumes the system date format is a SimpleDateFormat, so its localized pattern
        // can be read.
        Format format = DateFormat.getDateFormat(this);
        pattern = ((SimpleDateFormat) format).toLocalizedPattern();
        format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        toDay = format.format(cal.getTime());
        // Calendar.add carries across month and year boundaries, so the first day of a month
        // yields the last day of the month before.
        cal.add(Calendar.DATE, -1);
        yesterday = format.format(cal.getTime());
        OnChooseListener onChooseListener = new OnChooseListener() {
            @Override
            public void onChoose() {
                editing();
            }

            @Override
            public void onCancel() {
                exitEditing();
            }

            @Override
            public void updateCheck(boolean plus, boolean hideMenu) {
                MainActivity.this.updateCheck(plus, hideMenu);
            }

            @Override
            public void updateCheck(boolean plus) {
                MainActivity.this.updateCheck(plus);
            }

            @Override
            public void setShowMenu(boolean showMenu) {
                MainActivity.this.setShowMoreMenu(showMenu);
            }

            @Override
            public void setTotalSelected(int totalSelected) {
                MainActivity.this.setTotalSelected(totalSelected);
            }

            @Override
            public int getTotalSelected() {
                return MainActivity.this.getTotalSelected();
            }
        };
        // Each fragment gets getters for its sibling fragments. The getters read the activity
        // fields at call time, so a sibling assigned later in this method, such as fragmentGroup
        // here, is still found.
        fragmentBlackList = new FragmentBlackList();
        fragmentBlackList.onGetFragmentListener = new FragmentBlackList.OnGetFragmentListener() {
            @Override
            public FragmentGroup getGroup() {
                return fragmentGroup;
            }

            @Override
            public FragmentRecording getFragmentRecording() {
                return fragmentRecording;
            }

            @Override
            public FragmentHistory getFragmentHistory() {
                return fragmentHistory;
            }
        };
        fragmentGroup = new FragmentGroup();
        fragmentGroup.onGetFragmentListener = new FragmentGroup.OnGetFragmentListener() {
            @Override
            public FragmentBlackList getBlackList() {
                return fragmentBlackList;
            }

            @Override
            public FragmentRecording getFragmentRecording() {
                return fragmentRecording;
            }
        };
        fragmentHistory = new FragmentHistory();
        fragmentHistory.ongetFragmentListener = new FragmentHistory.OnGetFragmentListener() {
            @Override
            public FragmentBlackList getBlackList() {
                return fragmentBlackList;
            }

            @Override
            public FragmentGroup getGroup() {
                return fragmentGroup;
            }
        };
        fragmentRecording = new FragmentRecording();
        fragmentRecording.ongetFragmentListener = new FragmentRecording.OnGetFragmentListener() {
            @Override
            public FragmentBlackList getBlackList() {
                return fragmentBlackList;
            }

            @Override
            public FragmentGroup getGroup() {
                return fragmentGroup;
            }

        };
        fragmentRecording.onChooseListener = onChooseListener;
        fragmentBlackList.onChooseListener = onChooseListener;
        fragmentGroup.onChooseListener = onChooseListener;
        fragmentHistory.onChooseListener = onChooseListener;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        actionMore = findViewById(R.id.actionMore);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When the drawer starts settling (opening or closing), a focused search field loses focus
        // and the keyboard is hidden, so the keyboard does not cover the drawer.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, 0, 0) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (newState == DrawerLayout.STATE_SETTLING && search.isFocused()) {
                    search.clearFocus();
                    hideSoftKeyboard(MainActivity.this);
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // chx serves two roles. Its checked state is "select all" and its text is the selected
        // count read by getTotalSelected.
        chxAll = (CheckBox) toolbar.findViewById(R.id.chx);

        // By the time the click listener runs, isChecked is the new state. Unchecking hides the
        // action bar at once. Checking from a count of "0" shows it. The label then takes the
        // count returned by the current tab's toggleCheckAll.
        chxAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = chxAll.isChecked();
                if (!isChecked) {
                    toolbar.findViewById(R.id.action).setVisibility(View.GONE);
                } else if (chxAll.getText().toString().equals("0")) {
                    toolbar.findViewById(R.id.action).setVisibility(View.VISIBLE);
                }

                int indexTab = tabLayout.getSelectedTabPosition();
                if (indexTab == 1) {
                    ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(fragmentBlackList.toggleCheckAll(isChecked) + "");
                } else if (indexTab == 0) {
                    ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(fragmentGroup.toggleCheckAll(isChecked) + "");
                } else if (indexTab == 2) {
                    ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(fragmentHistory.toggleCheckAll(isChecked) + "");
                } else if (indexTab == 3) {
                    ((CheckBox) (toolbar.findViewById(R.id.chx))).setText(fragmentRecording.toggleCheckAll(isChecked) + "");
                }
            }
        });
        // Opens the batch menu for selected recordings. The upload entry is removed when
        // fragmentRecording.haveCloud(false) is false. The flag set after show() lets
        // dispatchTouchEvent close the menu on the next touch.
        toolbar.findViewById(R.id.actionMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenuAction = new PopupMenu(MainActivity.this, v);
                popupMenuAction.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.compress: {
                                MainActivity.this.fragmentRecording.compress();
                                break;
                            }
                            case R.id.move: {
                                MainActivity.this.fragmentRecording.moveMulti();
                                break;
                            }
                            case R.id.copy: {
                                MainActivity.this.fragmentRecording.copyMulti();
                                break;
                            }
                            case R.id.sendFile: {
                                MainActivity.this.fragmentRecording.sendFiles();
                                break;
                            }
                            case R.id.upload: {
                                MainActivity.this.fragmentRecording.uploadMulti();
                                break;
                            }
                        }
                        // Returning false leaves the click unconsumed after the chosen fragment
                        // method has run.
                        return false;
                    }
                });
                popupMenuAction.inflate(R.menu.popup_menu_action_recording);
                if (!fragmentRecording.haveCloud(false)) {
                    popupMenuAction.getMenu().removeItem(R.id.upload);
                }
                popupMenuAction.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        popupActionShowing = false;
                    }
                });
                popupMenuAction.show();
                popupActionShowing = true;
            }
        });
        toolbar.findViewById(R.id.actionDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentRecording.downloadMulti();
            }
        });
        // Contacts are deleted at once and editing ends. Groups first ask: "delete" calls
        // deleteMulti(true), "no" calls deleteMulti(false), and "cancel" keeps the selection.
        // History and recordings delete without leaving editing here.
        toolbar.findViewById(R.id.actionDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int indexTab = tabLayout.getSelectedTabPosition();
                if (indexTab == 1) {
                    fragmentBlackList.deleteMulti(false);
                    exitEditing();
                } else if (indexTab == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AlertDialogSettingTheme);
                    builder.setTitle(getString(R.string.delete_group));
                    builder.setMessage(R.string.alert_delete_multi_group);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragmentGroup.deleteMulti(true);
                            exitEditing();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragmentGroup.deleteMulti(false);
                            exitEditing();
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    final AlertDialog alertDialog = builder.create();

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface dialog) {
                            TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            if (mMessageView != null) {
                                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                            }
                        }
                    });
                    alertDialog.show();

                } else if (indexTab == 2) {
                    fragmentHistory.deleteMulti();
                } else if (indexTab == 3) {
                    fragmentRecording.deleteMulti();
                }
            }
        });
        // Must be loaded before getCountryCode, which looks entries up through
        // getCountryPositionCode.
        rl = getResources().getStringArray(R.array.CountryCodes);

        // getCountryCode throws when the SIM country is not in the list (position -1) or its code
        // can't be parsed. The catch falls back to 1 and asks the user to pick a code, which also
        // skips storing the region and starting the service.
        try {
            countryCode = getCountryCode();
            // The first run stores the region. A later change of SIM country makes
            // Contact.reWriteSharedPreference rewrite the stored contact data for the new region.
            String oldRegionCode = preferences.getString("regionCode", null);
            if (oldRegionCode == null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("regionCode", regionCode);
                editor.apply();
            } else if (!oldRegionCode.equals(regionCode)) {
                Contact.reWriteSharedPreference(getApplicationContext(), regionCode, true);
            }
            // Both flags default to true. When both hold, the 30-minute alarm is scheduled and
            // CallService is started with an empty action.
            if (preferences.getBoolean("cb", true) && preferences.getBoolean("rfg", true)) {
                setAlarmCallService(getApplicationContext(), false);
                Intent ServiceCall = new Intent(this, CallService.class);
                ServiceCall.setAction("");
                startService(ServiceCall);
            }
        } catch (Exception e) {
            countryCode = 1;
            showDialogCallingCode();
        }
        // Expired contacts are removed before the contacts cache is loaded, so the cache matches
        // the cleaned store.
        groups = Group.getGroups(null);
        Contact.deleteExpiredContact(getApplicationContext());
        contacts = Contact.getContacts(null);
        fixErrorPrevVersion();
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shadow_rectangle));
        viewPager = (CustomViewpager) findViewById(R.id.viewpager);
        // A touch on the pager clears search focus and hides the keyboard unless the batch menu is
        // open. It returns false so swipes and taps still reach the pages.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!popupActionShowing && search.isFocused()) {
                    search.clearFocus();
                    hideSoftKeyboard(MainActivity.this);
                }
                return false;
            }
        });
        // Fragments must be in the adapter before setupWithViewPager creates one tab per page.
        // Indices 0 to 3 then exist for the custom views below.
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setCustomView(R.layout.title_tab);
        tabLayout.getTabAt(1).setCustomView(R.layout.title_tab);
        tabLayout.getTabAt(2).setCustomView(R.layout.title_tab);
        tabLayout.getTabAt(3).setCustomView(R.layout.title_tab);
        ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.title)).setText(R.string.group);
        ((ImageView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_group_tab);
        ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.title)).setText(R.string.contact);
        ((ImageView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_person_tab);
        ((TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.title)).setText(R.string.log);
        ((ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_phone_block_tab);
        ((TextView) tabLayout.getTabAt(3).getCustomView().findViewById(R.id.title)).setText(R.string.recording);
        ((ImageView) tabLayout.getTabAt(3).getCustomView().findViewById(R.id.icon)).setImageResource(R.drawable.ic_av_mic);
        // The app opens on the contacts tab (index 1).
        tabLayout.getTabAt(1).select();
        tabLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return isEditing;
            }
        });
        // Selecting a tab switches the pager page and sets the hint for that tab. It then restores
        // the tab's saved text with changeTab raised, so the watcher does not filter again.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 3) {
                }
                if (tab.getPosition() == 3) {
                    search.setHint(R.string.hint_search_recording);
                } else if (tab.getPosition() == 2) {
                    search.setHint(R.string.hint_search_history);
                } else if (tab.getPosition() == 0) {
                    search.setHint(R.string.hint_search_group);
                } else {
                    search.setHint(R.string.hint_search_contact);
                }
                changeTab = true;
                search.clearFocus();
                search.setText(searchText[tab.getPosition()]);
                changeTab = false;
            }

            // Saves the outgoing tab's query so the tab shows it again when reselected.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                searchText[tab.getPosition()] = search.getText().toString();
                if (tab.getPosition() == 3) {
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });
        // Runs last because the tab listener and several listeners above use search and expect it
        // to be set.
        initSearchInput();
    }

    @Override
    protected void onDestroy() {
        // Detaches the drawer toggle, and dismisses a showing progress dialog before the window
        // goes away.
        drawer.removeDrawerListener(toggle);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    PopupMenu popupMenuAction;

    /**
     * Any touch anywhere first closes an open batch menu or popup window. The event is still
     * delivered normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (popupActionShowing) {
            popupMenuAction.dismiss();
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Pager adapter over a fixed list of fragment instances; getItem hands back the same instance
     * each time.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged treat all pages as changed and rebuild
         * them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Adding order fixes the tab indices used throughout (0 groups, 1 contacts, 2 log, 3
     * recordings). An offscreen limit of 3 keeps all four pages alive, so the fragment fields stay
     * usable from any tab.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(fragmentGroup, getString(R.string.group));
        adapter.addFragment(fragmentBlackList, getString(R.string.contact));
        adapter.addFragment(fragmentHistory, getString(R.string.log));
        adapter.addFragment(fragmentRecording, getString(R.string.recording));
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }

    /**
     * Hides the keyboard for the activity's decor window. It does nothing when the window has no
     * token or the input method is not active.
     */
    public static void hideSoftKeyboard(Activity activity) {
        hideSoftKeyboard(activity.getApplicationContext(), activity.getWindow().getDecorView().getWindowToken());
    }

    public static void hideSoftKeyboard(Context context, IBinder windowToken) {
        if (windowToken != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    /**
     * Wires the shared search field. A touch shows the cursor. The editor action hides the cursor,
     * focus and keyboard. Each text change filters the current tab unless a tab switch is
     * restoring text. The clear button shows only while there is text.
     */
    private void initSearchInput() {
        search = (EditText) findViewById(R.id.search);
        final ImageButton btnClear = (ImageButton) findViewById(R.id.btnClear);
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TextView) v).setCursorVisible(true);
                return false;
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                v.setCursorVisible(false);
                search.clearFocus();
                hideSoftKeyboard(mainActivity);
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!changeTab) {
                    String text = search.getText().toString();
                    int position = tabLayout.getSelectedTabPosition();
                    if (position == 0) {
                        fragmentGroup.filterList(text);
                    } else if (position == 1) {
                        ((FragmentBlackList) adapter.getItem(position)).filterList(text);
                    } else if (position == 2) {
                        fragmentHistory.filterList(text);
                    } else if (position == 3) {
                        fragmentRecording.filterList(text, true);
                    }
                }
                btnClear.setVisibility(search.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Emptying the text fires afterTextChanged, which filters the current tab with "" and
        // hides the clear button.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(mainActivity);
                search.setText("");
            }
        });
    }

    /**
     * With a null code, reads the SIM country ISO, upper-cases it, stores it in regionCode and
     * matches it against each entry's second comma field, trimmed. Otherwise it matches the whole
     * trimmed entry. For example, SIM "ab" becomes "AB" and matches an entry "12, AB". It returns
     * -1 when nothing matches.
     */
    public int getCountryPositionCode(String code) {
        String countryID = "";
        if (code == null) {
            TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            countryID = manager.getSimCountryIso().toUpperCase();
            regionCode = countryID;
        }
        for (int i = 0; i < rl.length; i++) {
            boolean check;
            if (code == null) {
                check = rl[i].split(",")[1].trim().equals(countryID);
            } else {
                check = rl[i].trim().equals(code);
            }
            if (check) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the first comma field of the SIM country's entry. A position of -1 throws
     * ArrayIndexOutOfBoundsException, which the try block in onCreate turns into the calling-code
     * dialog.
     */
    public int getCountryCode() {
        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        int position = getCountryPositionCode(null);
        return Integer.parseInt(rl[position].split(",")[0]);
    }

    /**
     * Setting and cancelling build the same PendingIntent (request code 535, same target and
     * extras), so cancel finds the alarm that set created. The alarm wakes the device every 1000 ×
     * 60 × 30 = 1,800,000 ms (30 minutes), with the first run 30 minutes from now.
     */
    public static void setAlarmCallService(Context context, boolean remove) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("alarm", true);
        PendingIntent pi = PendingIntent.getService(context, 535, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (!remove) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 30, 1000 * 60 * 30, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Id 0 means "no group" and gives null without a search. Otherwise it scans the static groups
     * list, which onCreate must already have loaded.
     */
    public static Group getGroup(int id) {
        if (id != 0) {
            for (Group group : groups) {
                if (group.getId() == id) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Position of the contact in the static list, or -1 for id 0 or an unknown id. This test uses
     * != 0 while getContact requires id > 0, so negative ids are searched here but not there.
     */
    public static int getIndexContact(int id) {
        if (id != 0) {
            int length = contacts.size();
            for (int i = 0; i < length; i++) {
                if (contacts.get(i).getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static Contact getContact(int id) {
        if (id > 0) {
            int length = contacts.size();
            for (int i = 0; i < length; i++) {
                if (contacts.get(i).getId() == id) {
                    return contacts.get(i);
                }
            }
        }
        return null;
    }

    public static int getIndexGroup(int groupId) {
        if (groupId != 0) {
            int length = groups.size();
            for (int i = 0; i < length; i++) {
                if (groups.get(i).getId() == groupId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Case-insensitive match of the name in the default locale. It returns the id of the first
     * group with that name, or 0 for an empty name or no match, so 0 serves as "not found".
     */
    public static int checkGroupExits(String name) {
        int result = 0;
        if (name.length() != 0) {
            String newName = name.toLowerCase(Locale.getDefault());
            for (Group group : groups) {
                if (group.getGroupName().toLowerCase(Locale.getDefault()).equals(newName)) {
                    result = group.getId();
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Empty string for id 0 or an id not in the cached groups.
     */
    static String getGroupName(int id) {
        if (id != 0) {
            for (Group group : groups) {
                if (group.getId() == id) {
                    return group.getGroupName();
                }
            }
        }
        return "";
    }

    /**
     * Formats seconds as two-digit minutes and seconds with no hour field. For example, 125 gives
     * 2 min 5 s, "02:05", and 3725 gives "62:05".
     */
    static String secondsToTime(int duration) {
        int minute = duration / 60;
        int second = duration - (minute * 60);
        String minuteStr = minute < 10 ? "0" + minute : minute + "";
        String secondStr = second < 10 ? "0" + second : second + "";
        return minuteStr + ":" + secondStr;
    }

    /**
     * Installs a process-wide handler that appends the stack trace to error.txt at the external
     * storage root, ignores any failure to write, and then finishes the given activity.
     */
    void catchUncaughtException(final Activity activity) {
        Thread.UncaughtExceptionHandler mUEHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/error.txt");
                    PrintWriter outFile = new PrintWriter(new FileWriter(file, true));
                    e.printStackTrace(outFile);
                    outFile.close();
                } catch (Exception er) {
                }
                activity.finish();
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUEHandler);
    }


    /**
     * Checks storage first and phone state only when storage is already granted. If either is
     * missing, both are requested together under PERMISSIONS_REQUEST, and the application's
     * requestPermission flag is set first.
     */
    @TargetApi(23)
    private void requestpermission() {
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (permissions.size() > 0) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE};
            ((MyApplication) this.getApplication()).requestPermission = true;
            ActivityCompat.requestPermissions(mainActivity, PERMISSIONS, PERMISSIONS_REQUEST);
        }
    }

    /**
     * For SMS, contacts and call log, a grant replays the matching button in the contacts
     * fragment's open dialog, so the action the user started goes on. For the startup request, any
     * denial finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SMS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (fragmentBlackList.dialog.isShowing()) {
                        fragmentBlackList.dialog.findViewById(R.id.btnGetSMS).performClick();
                    }
                }
                return;
            }
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (fragmentBlackList.dialog.isShowing()) {
                        fragmentBlackList.dialog.findViewById(R.id.btnGetContact).performClick();
                    }
                }
                return;
            }
            case PERMISSIONS_REQUEST_CALL_LOG: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && fragmentBlackList.dialog.isShowing()) {
                    fragmentBlackList.dialog.findViewById(R.id.btnGetLog).performClick();
                }
                return;
            }
            case PERMISSIONS_REQUEST: {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            mainActivity.finish();
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    static boolean checkPermissionRecord(Context context) {
        return (Build.VERSION.SDK_INT < 23) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the settings screen opened from the drawer (MOVE_NEW_PATH). When an "oldPath" is
        // returned, the recordings tab is shown, the search is cleared, and the files are moved
        // after a 200 ms delay. The history tab is reloaded, as settings may have cleared it.
        if (requestCode == FragmentRecording.MOVE_NEW_PATH) {
            fragmentHistory.reload();
            if (resultCode == RESULT_OK) {
                final String oldPath = data.getStringExtra("oldPath");
                if (oldPath != null) {
                    tabLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabLayout.getTabAt(3).select();
                            search.setText("");
                            fragmentRecording.moveMulti(oldPath);
                        }
                    }, 200);
                }
            }
        } else if (requestCode == 10001) {
            // Purchase results go to the helper first. The default handling runs only when a
            // helper exists and does not claim the result; with no helper the result is dropped.
            if (purchaseHelper != null && !purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Non-cancelable chooser listing each entry as "(+code)ISO", with a text filter. Back with the
     * filter unfocused dismisses it and finishes the activity. A pick sets countryCode from the
     * digits of the row, for example "(+12)AB" gives 12.
     */
    private void showDialogCallingCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
        builder.setView(R.layout.dialog_choose_calling_code);
        final AlertDialog dialogCallingCode = builder.create();

        // listCallingCode1 backs the adapter and is refilled in place on every filter change.
        // listCallingCode_copy keeps the full list to filter from.
        final ArrayList<String> listCallingCode1 = new ArrayList<String>();
        final ArrayList<String> listCallingCode_copy = new ArrayList<String>();
        String[] listCallingCode = new String[rl.length];
        for (int i = 0; i < rl.length; i++) {
            String[] s = rl[i].split(",");
            listCallingCode[i] = "(+" + s[0] + ")" + s[1];
        }
        for (String code : listCallingCode) {
            listCallingCode1.add(code);
        }
        listCallingCode_copy.addAll(listCallingCode1);
        final ArrayAdapter<String> adapterCallingCode = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listCallingCode1);

        dialogCallingCode.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialogCallingCode.setCancelable(false);
        dialogCallingCode.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ListView listView = (ListView) dialogCallingCode.findViewById(R.id.listCallingCode);
                listView.setAdapter(adapterCallingCode);
                final EditText filterCallingCode = (EditText) dialogCallingCode.findViewById(R.id.filterCallingCode);
                // The filter field is found only after show, so the key listener is attached here.
                dialogCallingCode.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            if (filterCallingCode.isFocused()) {
                                filterCallingCode.clearFocus();
                            } else {
                                dialogCallingCode.dismiss();
                                finish();
                            }
                        }
                        return false;
                    }
                });
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A case-insensitive substring filter on the "(+code)ISO" text, so typing
                        // digits matches codes and letters match ISO names. An empty filter
                        // restores the full list.
                        String charText = filterCallingCode.getText().toString().toLowerCase(Locale.getDefault());
                        listCallingCode1.clear();
                        if (filterCallingCode.length() == 0) {
                            listCallingCode1.addAll(listCallingCode_copy);
                        } else {
                            for (String code : listCallingCode_copy) {
                                if (code.toLowerCase(Locale.getDefault()).contains(charText)) {
                                    listCallingCode1.add(code);
                                }
                            }
                        }
                        adapterCallingCode.notifyDataSetChanged();
                    }

                };
                filterCallingCode.addTextChangedListener(tw);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        countryCode = Integer.parseInt((listCallingCode1.get(position)).replaceAll("[^0-9]", ""));
                        // The fallback already set countryCode to 1, so the lists are redrawn only
                        // when a different code was picked.
                        if (countryCode != 1) {
                            fragmentRecording.adapter.notifyDataSetChanged();
                            fragmentBlackList.adapter.notifyDataSetChanged();
                            fragmentGroup.adapter.notifyDataSetChanged();
                            fragmentHistory.adapter.notifyDataSetChanged();
                        }
                        dialogCallingCode.dismiss();
                    }
                });
            }
        });
        dialogCallingCode.show();
    }

    /**
     * Settings open for result under MOVE_NEW_PATH so onActivityResult can move recordings to a
     * new folder. Every branch closes the drawer. Returning false leaves the item unhighlighted.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.nav_settings: {
                i = new Intent(mainActivity, SettingsActivity.class);
                i.putExtra("setting", true);
                startActivityForResult(i, FragmentRecording.MOVE_NEW_PATH);
                break;
            }
            case R.id.nav_feedback: {
                Toast.makeText(this, R.string.pref_feedback_summary, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.nav_rate: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
                builder.setMessage(R.string.pref_rate_summary);
                builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsActivity.rateApp(getApplicationContext());
                    }
                });
                builder.setNegativeButton(R.string.not_now, null);
                final AlertDialog alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                        if (mMessageView != null) {
                            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                        }
                    }
                });
                alertDialog.show();
                break;
            }
            case R.id.nav_upgrade: {
                // Upgrade is offered only with a network connection; otherwise a network error
                // toast is shown.
                if (SettingsActivity.checkNetwork(getApplicationContext(), false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogSettingTheme);
                    builder.setMessage(R.string.purchase_message);
                    builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success the static fullVersion flag flips, the purchase is saved
                            // through savePaid and the upgrade item is hidden. A message
                            // containing "User cancelled" is silent; other failures show an error
                            // toast.
                            final PurchaseHelper.OnProcessListener onProcessListener = new PurchaseHelper.OnProcessListener() {
                                @Override
                                public void onComplete(boolean result, String msg) {
                                    progressDialog.dismiss();
                                    if (result) {
                                        MyApplication.fullVersion = true;
                                        Toast.makeText(MainActivity.this, R.string.purchase_success, Toast.LENGTH_LONG).show();
                                        SettingsActivity.savePaid(getApplicationContext());
                                        ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade).setVisible(false);
                                    } else if (msg == null || !msg.contains("User cancelled")) {
                                        Toast.makeText(MainActivity.this, R.string.alert_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            // An initialized helper buys at once. Otherwise the progress dialog
                            // shows while a new helper initializes, and buying starts only if that
                            // succeeds.
                            if (purchaseHelper != null && purchaseHelper.isInitComplete()) {
                                purchaseHelper.buyPremium(MainActivity.this, onProcessListener);
                            } else {
                                showProcessDialog();
                                initPurchaseHelper(new PurchaseHelper.OnProcessListener() {
                                    @Override
                                    public void onComplete(boolean result, String msg) {
                                        progressDialog.dismiss();
                                        if (result) {
                                            purchaseHelper.buyPremium(MainActivity.this, onProcessListener);
                                        }
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    });
                    // The restore button is offered only until a restore has found no earlier
                    // purchase.
                    if (!restoreChecked) {
                        builder.setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On failure, a null message means no earlier purchase was found
                                // and sets restoreChecked. Any other message is an error.
                                final PurchaseHelper.OnProcessListener onProcessListener = new PurchaseHelper.OnProcessListener() {
                                    @Override
                                    public void onComplete(boolean result, String msg) {
                                        progressDialog.dismiss();
                                        if (result) {
                                            MyApplication.fullVersion = true;
                                            Toast.makeText(MainActivity.this, R.string.restore_success, Toast.LENGTH_LONG).show();
                                            SettingsActivity.savePaid(getApplicationContext());
                                            ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade).setVisible(false);
                                        } else if (msg == null) {
                                            Toast.makeText(MainActivity.this, R.string.alert_not_purchase_before, Toast.LENGTH_LONG).show();
                                            restoreChecked = true;
                                        } else {
                                            Toast.makeText(MainActivity.this, R.string.alert_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                };
                                showProcessDialog();
                                // Reuses a ready helper. Otherwise the helper is initialized first
                                // and the check runs only after a successful start; a failed start
                                // just closes the progress dialog.
                                if (purchaseHelper != null && purchaseHelper.isInitComplete()) {
                                    purchaseHelper.checkPremium(onProcessListener);
                                } else {
                                    initPurchaseHelper(new PurchaseHelper.OnProcessListener() {
                                        @Override
                                        public void onComplete(boolean result, String msg) {
                                            if (!result) {
                                                progressDialog.dismiss();
                                            } else {
                                                purchaseHelper.checkPremium(onProcessListener);
                                            }
                                        }
                                    });
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.setNeutralButton(R.string.cancel, null);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface dialog) {
                            TextView mMessageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            if (mMessageView != null) {
                                mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.message_alertDialog_textSize));
                            }
                        }
                    });
                    alertDialog.show();
                } else {
                    Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.nav_share: {
                SettingsActivity.shareApp(this);
                break;
            }
        }
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }


    /**
     * Builds a new helper and relays its start-up outcome. Success passes (true, null). Failure
     * drops the helper, so the next tap retries from scratch, shows an error toast and passes the
     * failure message on.
     */
    private void initPurchaseHelper(final PurchaseHelper.OnProcessListener onProcessListener) {
        purchaseHelper = new PurchaseHelper(getApplicationContext(), new PurchaseHelper.OnProcessListener() {
            @Override
            public void onComplete(boolean result, String msg) {
                if (result) {
                    onProcessListener.onComplete(true, null);
                } else {
                    purchaseHelper = null;
                    Toast.makeText(MainActivity.this, R.string.alert_error, Toast.LENGTH_SHORT).show();
                    onProcessListener.onComplete(false, msg);
                }
            }
        });
    }

    /**
     * One-time data rewrite guarded by "rwk1". It rewrites contact data for a stored region,
     * re-saves any block schedules through ListScheduleSetting, removes the "rwk" key, then sets
     * "rwk1" so later launches skip it.
     */
    private void fixErrorPrevVersion() {
        if (!preferences.getBoolean("rwk1", false)) {
            String regionCode = preferences.getString("regionCode", null);
            if (regionCode != null) {
                Contact.reWriteSharedPreference(getApplicationContext(), regionCode, true);
            }
            ArrayList<PreferenceSchedule> preferenceSchedules = PreferenceSchedule.getPreferenceSchedules();
            if (preferenceSchedules.size() > 0) {
                ListScheduleSetting.saveSharedPreferences(preferenceSchedules, getApplicationContext());
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (preferences.contains("rwk")) {
                editor.remove("rwk");
            }
            editor.putBoolean("rwk1", true);
            editor.apply();
        }
    }

    /**
     * Created once as a non-cancelable dialog and shown again on each call, so purchase and
     * restore steps share one instance.
     */
    private void showProcessDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progressing));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
