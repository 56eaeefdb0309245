/*
 * Static access to the connection settings through one SharedPreferences instance, taken from the
 * application context so no screen is kept alive by it. init must run first, since every getter
 * dereferences the field.
 */
package com.quanoria.bigduckvpn.connection_util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The connection settings, read from the default SharedPreferences that the settings screen
 * (xml/setting_pref_view) writes. BaseActivity calls init before any screen reads them.
 */
public final class ConnectionHelper {

    private static SharedPreferences preferences;

    private ConnectionHelper() {
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The country name chosen in Settings, or null when none is chosen. */
    public static String getSelectedCountry() {
        return preferences.getString("selectedCountry", null);
    }

    /** Seconds to wait for a connection before the server counts as failed. */
    public static int getConnectionTimeout() {
        // Stored as text and parsed on each call; with nothing stored the default "30" gives 30.
        return Integer.parseInt(preferences.getString("connectionTimeout", "30"));
    }

    public static boolean isRetryPromptEnabled() {
        // Treated as on until the user turns it off.
        return preferences.getBoolean("retryPrompt", true);
    }
}
