/*
 * Stand-in for Firebase Crashlytics (its artifacts are not served by the registries this build
 * uses); not that library. There are no crash reports here, so the custom keys that would go
 * with them are not kept or sent anywhere.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, long value) {
    }
}
