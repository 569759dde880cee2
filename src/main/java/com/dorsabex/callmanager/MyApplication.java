/*
 * Locks the whole app behind LockActivity while a passcode is set. Activity lifecycle callbacks
 * start LockActivity whenever another activity resumes more than 2 seconds after the last pause,
 * with an exception for returning from a permission request. A local "changePasscode" broadcast
 * adds or removes these callbacks as the passcode is set or removed.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsabex.callmanager.setting.SettingsActivity;

public class MyApplication extends Application {
  public static boolean fullVersion = false;
  Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
  /**
   * Wall-clock time of the most recent activity pause, including LockActivity's own.
   */
  long time = 0;
  /**
   * Set elsewhere before a permission request, so the resume that follows it on the same activity
   * does not lock again.
   */
  public boolean requestPermission = false;
  String preActivity = "";
  boolean register = false;

  @Override
  public void onCreate() {
    super.onCreate();
    fullVersion = SettingsActivity.isFullVersion(getApplicationContext());
    final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("security", Context.MODE_PRIVATE);
    activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

      }

      @Override
      public void onActivityStarted(Activity activity) {

      }

      @Override
      public void onActivityResumed(Activity activity) {
        String activityName = activity.getClass().getName();
        if (activityName.contains("LockActivity")) {
          requestPermission = false;
        } else {
          // A resume within 2 seconds of the last pause, as when moving between the app's
          // activities or leaving LockActivity after unlocking, does not lock. Example: paused at
          // 10,000 ms and resumed at 11,500 ms stays unlocked, while a resume at 15,000 ms opens
          // LockActivity.
          if (System.currentTimeMillis() - time > 2000) {
            //Case return from LockActivity or return from another
            if (requestPermission && !preActivity.equals(activityName)) {
              requestPermission = false;
            }
            if (!requestPermission) {
              Intent intent = new Intent(activity, LockActivity.class);
              activity.startActivity(intent);
            }
          }
          //Return from another activity permission
          requestPermission = false;
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        // The name of the paused activity is compared with the next resumed one to detect a return
        // from a permission request.
        time = System.currentTimeMillis();
        preActivity = activity.getClass().getName();
      }

      @Override
      public void onActivityStopped(Activity activity) {

      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

      }

      @Override
      public void onActivityDestroyed(Activity activity) {

      }
    };
    //Lock only when a passcode is set
    if (sharedPreferences.getString("passcode", "").length() > 0) {
      // register tracks whether the callbacks are installed, so the broadcast below never adds or
      // removes them twice.
      registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
      register = true;
    }
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A type of "remove" disables locking, and any other type enables it; the extra is read
        // without a null check, so every sender must include it.
        if (intent.getStringExtra("type").equals("remove")) {
          if (register) {
            register = false;
            unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
          }
        } else {
          if (!register) {
            register = true;
            registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
          }
        }
      }
    }, new IntentFilter("changePasscode"));
  }
}
