// Plain stand-in for the Play services class of this name (Play services cannot be had here):
// only the members the app uses.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
