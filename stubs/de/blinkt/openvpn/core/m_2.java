// Stand-in for the OpenVPN library's launch helper (not served by any registry reachable here).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class m_2 {

    /** Starts OpenVPNService for the profile. */
    public static void a(f.a.a.a profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile.e));
    }
}
