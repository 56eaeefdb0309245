/*
 * Opens the speed test and the three More screens from the drawer of a freshly launched home
 * screen, then checks the readings they show. The speed test is pointed at a local HTTP server
 * through the speedTestUrl preference, which is written before the screen opens. Its result is
 * awaited by polling the result text while idling the main looper. The More screens read battery
 * values from a sticky ACTION_BATTERY_CHANGED broadcast and memory from the shadowed
 * ActivityManager, and both are set up before those screens open.
 */
package com.quanoria.bigduckvpn.activity;

import static com.quanoria.bigduckvpn.activity.AppStartTest.follow;
import static com.quanoria.bigduckvpn.activity.AppStartTest.followFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.TrafficFormats;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The speed test and the More screens, opened from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    private static Activity openFromDrawer(int item) throws Exception {
        // Each call launches a new home screen, so every screen opened here starts from the drawer
        // of its own home.
        FreeHomeActivity home = followFromLauncher();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(home);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the speed test against the address and waits for its result. */
    private static String speedTest(String address) throws Exception {
        // commit writes synchronously, so the address is stored before the speed test screen is
        // opened and started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("speedTestUrl", address).commit();
        Activity test = openFromDrawer(R.id.nav_speedtest);
        test.findViewById(R.id.btn_start_test).performClick();
        // Polls at most 100 times at 100 ms, about 10 s in all. Each round idles the main looper
        // so that a result posted there gets shown, and the loop stops once the text no longer
        // starts with Testing. A result still reading Testing after that is returned as it is and
        // fails the caller's assertion.
        for (int i = 0; i < 100 && text(test, R.id.tv_speed_result).startsWith("Testing"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(test, R.id.tv_speed_result);
    }

    @Test
    public void speedTestMeasuresDownloadFromSetAddress() throws Exception {
        // Port 0 picks a free port on the loopback interface, and the backlog of 0 leaves the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            // Serves 1 << 20 = 1,048,576 zero bytes with that exact content length, which gives
            // the test a measurable download.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
            }
        });
        server.start();
        try {
            String result = speedTest("http://127.0.0.1:" + server.getAddress().getPort() + "/file");
            // The result must carry two decimals and the unit, as in 12.34 Mbps, and it must be
            // above zero.
            assertTrue(result, result.matches("\\d+\\.\\d\\d Mbps"));
            assertTrue(result, Double.parseDouble(result.split(" ")[0]) > 0);
        } finally {
            // Stopped in finally, so the server's thread ends even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void speedTestShowsErrorForFailingAddress() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it, so the download is refused and the error text is shown.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String result = speedTest("http://127.0.0.1:" + port + "/file");
        assertTrue(result, result.startsWith("Speed test failed"));
    }

    @Test
    public void moreScreensShowDeviceReadings() throws Exception {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 365 shows as 36.5 °C. A level of 40 on a
        // scale of 50 gives 40 / 50 = 80 %.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 365)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB free of 2 GiB in total. The total of 2 × 1024³ bytes formats as 2.0 GB, while
        // the free part is formatted through TrafficFormats itself, so the expected text follows
        // that method's rules.
        memory.availMem = 512L * 1024 * 1024;
        memory.totalMem = 2L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        Activity cooler = openFromDrawer(R.id.nav_cpucooler);
        assertEquals("CPU Cooler", text(cooler, R.id.tv_more_title));
        assertEquals("Battery temperature: 36.5 °C", text(cooler, R.id.tv_more_reading));
        Activity booster = openFromDrawer(R.id.nav_speedbooster);
        assertEquals("Free memory: " + TrafficFormats.format(memory.availMem) + " of 2.0 GB",
                text(booster, R.id.tv_more_reading));
        Activity saver = openFromDrawer(R.id.nav_batterysaver);
        assertEquals("Battery level: 80 %", text(saver, R.id.tv_more_reading));
    }
}
