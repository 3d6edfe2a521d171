// Stand-in for the Galaxy Store's age-signals provider (the Galaxy Store is another app). It
// answers getAgeSignalResult from the account that the host signs in; with none, it fails.
package com.sec.android.app.samsungapps.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class ASAAProvider extends ContentProvider {

    private Bundle account;

    /** Signs an account in; the age bounds are strings, as the provider hands them on. */
    public void signIn(String userStatus, String ageLower, String ageUpper,
            String mostRecentApprovalDate) {
        Bundle signedIn = new Bundle();
        signedIn.putString("userStatus", userStatus);
        signedIn.putString("ageLower", ageLower);
        signedIn.putString("ageUpper", ageUpper);
        signedIn.putString("mostRecentApprovalDate", mostRecentApprovalDate);
        account = signedIn;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"getAgeSignalResult".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        if (account == null) {
            result.putInt("result_code", 1);
            result.putString("result_message", "No Samsung account is signed in");
        } else {
            result.putAll(account);
            result.putInt("result_code", 0);
        }
        return result;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
