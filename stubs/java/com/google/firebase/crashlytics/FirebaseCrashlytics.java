package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, the crash reporter, which no registry here serves: what it is
 * given (keys, user id, exceptions) goes to Android's log under the tag "Crashlytics".
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user " + id);
    }

    public void recordException(Throwable error) {
        Log.e(TAG, "non-fatal", error);
    }
}
