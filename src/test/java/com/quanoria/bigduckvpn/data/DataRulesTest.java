/*
 * Checks the rules the screens rest on, using the app's own server data and no screen. Failure
 * marks set through one ServerRepository must hide a server from a second repository made with
 * another context. Countries list one server for each country in a fixed order.
 * TrafficFormats.format steps bytes through B, KB, MB and GB. Traffic totals broadcast by
 * sendTraffic carry on across sessions, while the session figure starts again.
 */
package com.quanoria.bigduckvpn.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quanoria.bigduckvpn.connection_util.ConnectionSetup;
import com.quanoria.bigduckvpn.connection_util.TrafficFormats;
import com.quanoria.bigduckvpn.model.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the screens rest on: the repository's failure marks and countries, and traffic counts. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private static List<String> hosts(List<ServerInfo> servers) {
        // Keeps the list's order, so the assertions compare order as well as names.
        List<String> hosts = new ArrayList<>();
        for (ServerInfo server : servers) {
            hosts.add(server.getHostName());
        }
        return hosts;
    }

    @Test
    public void failedServerIsNotOfferedAgainByAnyRepository() {
        Application app = RuntimeEnvironment.getApplication();
        ServerRepository marker = new ServerRepository(app);
        // Germany's entry moves from de1 to de2 below, so this address belongs to de1, which
        // leaves six servers and only de2 for DE.
        marker.markServerFailed("198.51.100.20");
        // This second repository, made on the base context, must still see the mark, so marks are
        // stored outside the repository instance.
        ServerRepository other = new ServerRepository(app.getBaseContext());

        assertEquals(6, other.getServers().size());
        assertEquals(List.of("de2.bigduckvpn"), hosts(other.getServersByCountry("DE")));
        assertEquals("de2.bigduckvpn", other.getCountries().get(1).getHostName());
        // findOtherServer gives null when the country has no usable server besides the given
        // address. Japan, given an address that matches none of its servers, still yields jp1.
        assertNull(other.findOtherServer("Germany", "198.51.100.21"));
        assertEquals("jp1.bigduckvpn", other.findOtherServer("Japan", "192.0.2.99").getHostName());
    }

    @Test
    public void countriesGiveFastestServerOfEach() {
        assertEquals(List.of("us1.bigduckvpn", "de1.bigduckvpn", "jp1.bigduckvpn", "do1.bigduckvpn"),
                hosts(new ServerRepository(RuntimeEnvironment.getApplication()).getCountries()));
    }

    @Test
    public void byteCountsCrossTheirUnits() {
        // 1023 stays in whole bytes, and from 1024 on one decimal is shown. 3 × 512 × 1024 =
        // 1,572,864 bytes reads as 1.5 MB. GB is the largest unit, so 2048 GiB reads as 2048.0 GB.
        assertEquals("1023 B", TrafficFormats.format(1023));
        assertEquals("1.0 KB", TrafficFormats.format(1024));
        assertEquals("1.5 MB", TrafficFormats.format(3 * 512 * 1024));
        assertEquals("2.0 GB", TrafficFormats.format(2L * 1024 * 1024 * 1024));
        assertEquals("2048.0 GB", TrafficFormats.format(2048L * 1024 * 1024 * 1024));
    }

    @Test
    public void totalsCarryOverToTheNextSession() {
        Application app = RuntimeEnvironment.getApplication();
        long fiveGigabytes = 5L * 1024 * 1024 * 1024;
        // Each new ConnectionSetup is expected to begin a session. Two sessions of 5 GB each leave
        // the session figure at 5.0 GB and the total at 10.0 GB, and the first entry of the saved
        // traffic list holds the total.
        new ConnectionSetup();
        TrafficFormats.sendTraffic(app, fiveGigabytes, 0);
        new ConnectionSetup();
        TrafficFormats.sendTraffic(app, fiveGigabytes, 0);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("5.0 GB", last.getStringExtra("download_session"));
        assertEquals("10.0 GB", last.getStringExtra("download_all"));
        assertEquals("10.0 GB", TrafficFormats.getSavedTraffic().get(0));
    }
}
