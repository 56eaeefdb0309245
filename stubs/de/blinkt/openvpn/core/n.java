// Stand-in for the OpenVPN library's status hub (not served by any registry reachable here):
// it records the VPN's state and level.
package de.blinkt.openvpn.core;

import android.content.Context;

public class n {

    public enum c_2 {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static String state = "NOPROCESS";
    private static int resId;
    static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;

    /**
     * Only stores the three values in this stub; unlike the library's status hub, no state
     * listeners are notified of the change.
     */
    public static synchronized void a(String state, String message, int resId, c_2 level) {
        n.state = message.isEmpty() ? state : state + ": " + message;
        n.resId = resId;
        n.level = level;
    }

    /** Records an error: the VPN is not connected. */
    public static void a(int resId) {
        a("NOPROCESS", "", resId, c_2.LEVEL_NOTCONNECTED);
    }

    /** True while a VPN is active: any level but not connected. */
    public static boolean c() {
        return level != c_2.LEVEL_NOTCONNECTED;
    }

    /** The current status as text for the screen. */
    public static synchronized String a(Context context) {
        return resId != 0 ? context.getString(resId) : state;
    }
}
