/*
 * Wraps the app's default SharedPreferences, the store in which keys such as PRINT_HEADER and
 * PRINT_FAMILY are kept.
 */
package com.cybelio.etech.sarkar_207ml.autoReplyCls;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the app's preferences.
 */
public class PrefManager {

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
