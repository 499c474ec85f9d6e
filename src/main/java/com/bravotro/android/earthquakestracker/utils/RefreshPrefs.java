package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RefreshPrefs
{

    /**
     * Every call, even with false, restarts the one-day expiry (86,400,000 ms = 24 h).
     */
    public static void setNeedsRefresh(Context context, boolean needsRefresh)
    {
        // Ensure context is not null
        if (context == null) {
            return;
        }

        // Edit Shared Preferences
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Set a refresh value to flag the app to auto refresh the data
        sp.putBoolean("needsRefresh", needsRefresh);

        // The flag expires one day from now
        sp.putLong("needsRefreshExpTimeKey",
                System.currentTimeMillis() + 86400000L);

        sp.apply();
    }

    public static boolean needsRefresh(Context context)
    {
        // Ensure context is not null
        if (context == null) {
            return false;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true when the flag was never written.
        boolean res = sp.getBoolean("needsRefresh", true);

        // The expiry overrides a stored false. After a day has passed since the last set, or when
        // no expiry was ever stored (-1), this returns true.
        if (isRefreshExpired(context))
        {
            return true;
        }
        return res;
    }

    public static boolean isRefreshExpired(Context context)
    {
        // Ensure context is not null
        if (context == null) {
            return false;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long expiryDate = sp.getLong("needsRefreshExpTimeKey", -1);
        long now = System.currentTimeMillis();
        return now > expiryDate;
    }
}
