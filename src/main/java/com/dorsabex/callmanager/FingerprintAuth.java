/*
 * Wraps FingerprintManagerCompat. Callers first check isHardwareDetected and haveFingerprint, then
 * call startListening, which reports to the listener until stopListening cancels it. The one
 * stored CancellationSignal means at most one authentication listens at a time.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.ImageView;

/**
 * Unlock by fingerprint for the lock screen. Below API 23 the support library reports no hardware.
 */
public class FingerprintAuth {
    private FingerprintManagerCompat fingerprintManager;
    private CancellationSignal cancellationSignal = null;

    public interface OnFingerprintAuthenticateListener {
        void onSucceeded();

        void onError();
    }

    public FingerprintAuth(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    public boolean isHardwareDetected() {
        return fingerprintManager.isHardwareDetected();
    }

    public boolean haveFingerprint() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * A failed finger keeps listening. An error caused by stopListening is not reported.
     */
    public void startListening(final ImageView icon, final OnFingerprintAuthenticateListener listener) {
        // Cancels any authentication still running, so a second call never leaves an earlier one
        // listening alongside the new one.
        stopListening();
        // The callback checks this local signal rather than the field, because the next
        // stopListening or startListening nulls or replaces the field.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onSucceeded();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (!signal.isCanceled()) {
                    listener.onError();
                }
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a repeated stopListening do nothing.
            cancellationSignal = null;
        }
    }
}
