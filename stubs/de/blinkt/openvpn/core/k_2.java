// Stand-in for the OpenVPN library's profile store (not served by any registry reachable here).
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class k_2 {

    private static k_2 instance;
    private final Map<String, f.a.a.a> profiles = new HashMap<>();
    /** The profile the VPN is connected with; null when none is. */
    f.a.a.a connected;

    public static synchronized k_2 c(Context context) {
        if (instance == null) {
            instance = new k_2();
        }
        return instance;
    }

    public void a(f.a.a.a profile) {
        profiles.put(profile.e, profile);
    }

    f.a.a.a b(String name) {
        return profiles.get(name);
    }

    /** Marks the connected profile disconnected. */
    public static void f(Context context) {
        c(context).connected = null;
    }
}
