// Stand-in for the OpenVPN library's VPN service (not served by any registry reachable here). A VPN
// tunnel is a device, so no tunnel is built: started with a profile, the service passes through a
// connecting level to LEVEL_CONNECTED, broadcasting each change as de.blinkt.openvpn.VPN_STATUS,
// and while connected it reports the device's TrafficStats totals since it connected once a
// second through TrafficFormats' "traffic_action" broadcast.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quanoria.bigduckvpn.connection_util.TrafficFormats;

public class OpenVPNService extends Service {

    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";

    /** Stops the VPN. */
    public interface Management {
        void a(boolean replaceConnection);
    }

    public class d_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startRx;
    private long startTx;

    private final Runnable trafficReport = new Runnable() {
        @Override
        public void run() {
            if (n.level == n.c_2.LEVEL_CONNECTED) {
                TrafficFormats.sendTraffic(OpenVPNService.this, TrafficStats.getTotalRxBytes() - startRx,
                        TrafficStats.getTotalTxBytes() - startTx);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Management management = new Management() {
        @Override
        public void a(boolean replaceConnection) {
            handler.removeCallbacksAndMessages(null);
            setLevel("NOPROCESS", n.c_2.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new d_2();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final f.a.a.a profile = k_2.c(this).b(intent.getStringExtra(EXTRA_PROFILE));
        setLevel("CONNECTING", n.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler.post(new Runnable() {
            @Override
            public void run() {
                k_2.c(OpenVPNService.this).connected = profile;
                startRx = TrafficStats.getTotalRxBytes();
                startTx = TrafficStats.getTotalTxBytes();
                setLevel("CONNECTED", n.c_2.LEVEL_CONNECTED);
                handler.postDelayed(trafficReport, 1000);
            }
        });
        return START_NOT_STICKY;
    }

    public Management c() {
        return management;
    }

    private void setLevel(String state, n.c_2 level) {
        n.a(state, "", 0, level);
        sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS").setPackage(getPackageName())
                .putExtra("status", level.name()).putExtra("detailstatus", state));
    }
}
