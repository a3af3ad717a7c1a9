/*
 * Stores the push token under the key token in the private preferences file TOKEN_PREF. It does so
 * through one lazily created instance that keeps the first Context it was given.
 */
package com.pe.jkperu.qrondas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the latest push token in the app's SharedPreferences ("TOKEN_PREF").
 */
public class SharedPrefManager {
    private static final String SHARED_PREF_NAME = "TOKEN_PREF";
    private static final String TAG_TOKEN = "token";
    private static SharedPrefManager mInstance;
    private final Context mCtx;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance; later calls ignore
     * their context argument.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    public void saveDeviceToken(String token) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(TAG_TOKEN, token).apply();
    }
}
