/*
 * Stand-in for Firebase Crash Reporting, a crash-report service that no reachable registry
 * serves. It writes each report to the log and sends nothing anywhere.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
