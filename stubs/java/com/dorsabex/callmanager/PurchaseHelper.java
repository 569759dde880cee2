// Stand-in for the store's billing service, which cannot be had here. It sets up, then answers
// unpaid: nothing was ever bought, and a purchase cannot be made. Answers come on the UI thread,
// as the store's would.
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PurchaseHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initComplete = false;

    public interface OnProcessListener {
        void onComplete(boolean result, String msg);
    }

    public PurchaseHelper(Context context, final OnProcessListener onInit) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initComplete = true;
                onInit.onComplete(true, null);
            }
        });
    }

    public boolean isInitComplete() {
        return initComplete;
    }

    public void buyPremium(Activity activity, final OnProcessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(false, "Billing service unavailable");
            }
        });
    }

    public void checkPremium(final OnProcessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(false, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
