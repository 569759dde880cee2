// Plain stand-in for Play services' GoogleAuthUtil (Play services cannot be had here), used by
// google-api-client-android's GoogleAccountCredential. It hands out an OAuth-style bearer token for an account of
// type "com.google" that the phone's AccountManager holds, and throws as the real one does for any other name.
// Tokens are kept per account and scope until clearToken drops them. No server checks them: the Drive stand-in
// (drivestub.DriveStandIn) only requires a bearer token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean found = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) found = true;
        }
        if (!found) throw new GoogleAuthException("BadUsername");
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "ya29." + UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        tokens.values().remove(token);
    }
}
