// Plain stand-in for the Play services class of this name (Play services cannot be had here):
// only the members google-api-client-android and the app use.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
