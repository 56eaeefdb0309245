/*
 * Exercises the connect flow on the home screen under Robolectric: each test starts from the
 * launcher with a one-second timeout, taps the connect control and plays the system's part,
 * granting VPN permission or creating the started VPN service. The tests then read status texts,
 * dialogs, popups, toasts and started activities. Timeout tests wait in real time before idling
 * the main looper, so posted UI work runs.
 */
package com.quanoria.bigduckvpn.activity;

import static com.quanoria.bigduckvpn.activity.AppStartTest.follow;
import static com.quanoria.bigduckvpn.activity.AppStartTest.followFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.TrafficFormats;
import com.quanoria.bigduckvpn.data.ServerRepository;
import com.quanoria.bigduckvpn.model.ServerInfo;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.n;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

/** Connecting from the home screen through the VPN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private FreeHomeActivity home;

    @Before
    public void openHome() throws Exception {
        // One second keeps waitForTimeout short; it is stored as text because ConnectionHelper
        // parses it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connectionTimeout", "1").commit();
        home = followFromLauncher();
        // Runs the work the home screen posted while starting, so each test begins from a settled
        // screen.
        idle();
        // Drops services started during launch so getNextStartedService sees only the one a tap
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void tapConnect() {
        home.findViewById(R.id.rl_connecting).performClick();
    }

    /** Plays the host's part: creates the started VPN service and hands it the start intent. */
    private void startVpnService() {
        // Consumes the next recorded start; the assertion fails if any other service was started
        // first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as for the first start of the service.
        Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** Waits, past the one-second timeout, for the timeout watch to act. */
    private static void waitForTimeout() throws InterruptedException {
        // 2.5 s of real time is more than twice the timeout; the idle then runs whatever the watch
        // posted.
        TimeUnit.MILLISECONDS.sleep(2500);
        idle();
    }

    @Test
    public void connectAsksPermissionStartsVpnAndShowsConnected() {
        // A non-null prepare result means permission is still missing, so the screen must ask with
        // exactly this intent.
        Intent permission = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(permission);
        tapConnect();
        assertEquals("Connecting", text(R.id.tv_status));
        // The screen must have started the permission intent for a result.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(permission, asked);
        // Granting it is what lets the connection go on to start the service.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
        startVpnService();

        assertEquals("Disconnect", text(R.id.tv_status));
        assertEquals("CONNECTED", text(R.id.serverStatus));
        // A popup appears once connected; its rate button must open the app's store page.
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_rate_us).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.quanoria.bigduckvpn",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void disconnectStopsVpnWithoutChangeServerDialog() {
        // A null prepare result means permission is already held, so the tap goes straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        startVpnService();
        // Closes the connected popup before the control is tapped again.
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.iv_close).performClick();

        // A second tap on the same control disconnects.
        tapConnect();
        idle();
        assertEquals("Connect", text(R.id.tv_status));
        assertEquals("Not connected", text(R.id.serverStatus));
        // A disconnect the user asked for must not raise the dialog that a VPN stopping on its own
        // does.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resumeWhileConnectionDropsStopsTheIndicator() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        startVpnService();
        // A second home screen is built and paused so its resume can overlap the drop below.
        ActivityController<FreeHomeActivity> screen =
                Robolectric.buildActivity(FreeHomeActivity.class, home.getIntent()).setup().pause();
        // Sends the not-connected status from another thread about 500 ms later, while resume is
        // running.
        Thread drop = new Thread(() -> {
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            n.a("NOPROCESS", "", 0, n.c_2.LEVEL_NOTCONNECTED);
        });
        drop.start();
        screen.resume();
        // join makes sure the status has been sent before the assertions.
        drop.join();

        assertEquals("Not connected", ((TextView) screen.get().findViewById(R.id.serverStatus)).getText().toString());
        // The spinning indicator repeats without end; the stop animation does not repeat.
        assertEquals(0, ((ImageView) screen.get().findViewById(R.id.iv_rounded)).getAnimation().getRepeatCount());
    }

    @Test
    public void vpnStoppingAfterConnectTapOffersChangeServer() {
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        startVpnService();
        // The START_SERVICE action is used to get the service's binder from the test.
        Intent bind = new Intent(home, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        ((OpenVPNService.d_2) Robolectric.buildService(OpenVPNService.class, bind).create().get()
                .onBind(bind)).a().c().a(false);
        idle();

        // A stop after the user tapped connect resets the control and offers the change-server
        // dialog.
        assertEquals("Connect", text(R.id.tv_status));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Its select-server action must open the server popup.
        dialog.findViewById(R.id.tv_select_server).performClick();
        assertTrue(shadowOf(home.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void configThatIsNoBase64OrNoClientConfigShowsErrorToast() throws Exception {
        // Two inputs, one per failure the test name gives; each round opens a fresh home screen
        // for that server.
        for (String config : new String[]{"!not base64!", "bm90IGEgY29uZmln"}) {
            // Only the config matters; the other fields just have to be usable for the row and the
            // parcel.
            ServerInfo broken = new ServerInfo("bad.bigduckvpn", "192.0.2.99", "10", "1048576",
                    "Japan", "JP", config);
            // Goes through connectToServer as the app does, then follows to the new home screen it
            // starts.
            home.connectToServer(broken, false, false);
            home = (FreeHomeActivity) follow(home);
            // Cleared so the null check below sees only a start caused by this tap.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            tapConnect();
            assertEquals("Error loading profile", ShadowToast.getTextOfLatestToast());
            assertEquals("Connect", text(R.id.tv_status));
            // No VPN service may start when the profile fails to load.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // Reset so the next round cannot pass on the previous toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void timeoutMarksServerFailedAndRetryDialogPicksAnotherOfCountry() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        // No service is created here, so the first attempt runs into the timeout.
        waitForTimeout();

        ServerRepository repository = new ServerRepository(home);
        // The timed-out US server is now marked failed, so another US row is the fastest left.
        assertEquals("203.0.113.11", repository.getServersByCountry("US").get(0).getIp());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining closes the dialog; another timeout must bring it back.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        waitForTimeout();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting opens the home screen with the next US server and finishes this one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("us2.bigduckvpn", next.<ServerInfo>getParcelableExtra(
                ServerInfo.class.getCanonicalName()).getHostName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void timeoutInFastModeSwitchesToAnotherPickedServer() throws Exception {
        ServerInfo server = home.getIntent().getParcelableExtra(ServerInfo.class.getCanonicalName());
        // The launcher's server again, now with fastConnection true, so a timeout switches servers
        // without asking.
        home.connectToServer(server, true, false);
        home = (FreeHomeActivity) follow(home);
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        waitForTimeout();

        Intent next = shadowOf(home).getNextStartedActivity();
        ServerInfo picked = next.getParcelableExtra(ServerInfo.class.getCanonicalName());
        // Any server other than the one that timed out, and fast mode carries over.
        assertNotEquals(server.getHostName(), picked.getHostName());
        assertTrue(next.getBooleanExtra("fastConnection", false));
    }

    @Test
    public void trafficShowsSavedTotalsThenEachReport() {
        // Before connecting, the label shows the saved totals.
        assertEquals(TrafficFormats.getSavedTraffic().get(0), text(R.id.serverTrafficInTotally));
        ShadowVpnService.setPrepareResult(null);
        tapConnect();
        // Saved download total before this session's traffic arrives.
        String savedIn = TrafficFormats.getSavedTraffic().get(0);
        // Device counters when the service starts; the later values add 3 MB down and 2 KB up on
        // top.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        startVpnService();

        ShadowTrafficStats.setTotalRxBytes(1000 + 3 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(1000 + 2048);
        // Moves the looper clock one second so a traffic report scheduled within it runs.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(TrafficFormats.getSavedTraffic().get(0), text(R.id.serverTrafficInTotally));
        // The shown total must have grown by this session's download.
        assertNotEquals(savedIn, text(R.id.serverTrafficInTotally));
        assertEquals(TrafficFormats.getSavedTraffic().get(1), text(R.id.serverTrafficOutTotally));
    }
}
