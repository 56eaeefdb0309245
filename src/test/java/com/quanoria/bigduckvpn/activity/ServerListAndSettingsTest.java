/*
 * Reaches the server list and the settings from a freshly launched home screen and checks what
 * they show and what they start. openServerList taps a row of the home screen's country picker and
 * takes the FreeServerListActivity that starts. openSettings clicks the settings icon and takes
 * the PreferenceFragment inside the settings screen. The expected counts come from the app's
 * server data: three United States servers, one for Dominican Republic, and four countries in
 * picker order. The last test marks every server failed through ServerRepository, and the settings
 * built afterwards must drop their country preferences.
 */
package com.quanoria.bigduckvpn.activity;

import static com.quanoria.bigduckvpn.activity.AppStartTest.follow;
import static com.quanoria.bigduckvpn.activity.AppStartTest.followFromLauncher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.ConnectionHelper;
import com.quanoria.bigduckvpn.data.ServerRepository;
import com.quanoria.bigduckvpn.model.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The server list and the settings, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerListAndSettingsTest {

    /** Opens the server list of the country at the given row of the home screen's picker. */
    private static FreeServerListActivity openServerList(int countryRow) throws Exception {
        FreeHomeActivity home = followFromLauncher();
        home.findViewById(R.id.ll_server_list).performClick();
        ListView countries = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.homeCountryList);
        shadowOf(countries).performItemClick(countryRow);
        // The cast fails with a ClassCastException if the tapped row started anything other than a
        // server list.
        return (FreeServerListActivity) follow(home);
    }

    @Test
    public void listsCountryServersChecksThemAndOpensTappedServer() throws Exception {
        FreeServerListActivity list = openServerList(0);
        // elapse shows the country code US, not the country name.
        assertEquals("US", ((TextView) list.findViewById(R.id.elapse)).getText());
        assertEquals(R.drawable.us, shadowOf(((ImageView) list.findViewById(R.id.imgv)).getDrawable())
                .getCreatedFromResId());
        ListView servers = list.findViewById(R.id.list);
        assertEquals(3, servers.getAdapter().getCount());
        ServerInfo second = (ServerInfo) servers.getAdapter().getItem(1);
        // Waits up to 50 × 100 ms = 5 s for the second server's details to be set while the test
        // sleeps. Only then is the main looper idled, so the row checked next shows the final
        // details.
        for (int i = 0; i < 50 && second.getDetails() == null; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TCP 443", second.getDetails());
        // getChildAt(1) is the row at position 1 only while the list starts at position 0, which
        // holds for a list of three rows.
        TextView info = servers.getChildAt(1).findViewById(R.id.tv_server_info);
        // The row joins three parts with commas: 60 ms, 7 Mbps and the details TCP 443.
        assertEquals("60 ms, 7 Mbps, TCP 443", info.getText());

        shadowOf(servers).performItemClick(1);
        // Tapping a server starts FreeHomeActivity with the ServerInfo as a Parcelable extra keyed
        // by its canonical class name; row 1 holds us2.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(FreeHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("us2.bigduckvpn", intent.<ServerInfo>getParcelableExtra(
                ServerInfo.class.getCanonicalName()).getHostName());
    }

    @Test
    public void changeCountryReopensListAndArrowGoesBack() throws Exception {
        FreeServerListActivity list = openServerList(0);
        // ll_change_countru reopens the country picker from the list screen. Choosing row 3
        // finishes this list and starts a new one for Dominican Republic.
        list.findViewById(R.id.ll_change_countru).performClick();
        ListView countries = shadowOf(list.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.homeCountryList);
        assertEquals("Dominican Republic", countries.getAdapter().getItem(3));
        shadowOf(countries).performItemClick(3);
        assertTrue(list.isFinishing());

        FreeServerListActivity dominican = (FreeServerListActivity) follow(list);
        assertEquals(R.drawable.dom, shadowOf(((ImageView) dominican.findViewById(R.id.imgv))
                .getDrawable()).getCreatedFromResId());
        assertEquals(1, ((ListView) dominican.findViewById(R.id.list)).getAdapter().getCount());
        // toolbar_icon acts as the back arrow and finishes the list.
        dominican.findViewById(R.id.toolbar_icon).performClick();
        assertTrue(dominican.isFinishing());
    }

    private static PreferenceFragment openSettings() throws Exception {
        FreeHomeActivity home = followFromLauncher();
        home.findViewById(R.id.iv_setting).performClick();
        FreeSettingsActivity settings = (FreeSettingsActivity) follow(home);
        // The fragment is found by its container id, preferenceContent, through the platform
        // fragment manager, because it is an android.preference PreferenceFragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferenceContent);
    }

    @Test
    public void settingsListStoredCountriesAndDefaultToFirst() throws Exception {
        ListPreference country = (ListPreference) openSettings().findPreference("selectedCountry");
        // The entry values are the country names in picker order. With nothing chosen yet,
        // getSelectedCountry gives the first one, United States.
        assertArrayEquals(new CharSequence[]{"United States", "Germany", "Japan", "Dominican Republic"},
                country.getEntryValues());
        assertEquals("United States", ConnectionHelper.getSelectedCountry());

        // ListPreference.setValue persists the value, so a settings screen opened afterwards reads
        // Japan back.
        country.setValue("Japan");
        assertEquals("Japan", ((ListPreference) openSettings().findPreference("selectedCountry")).getValue());
    }

    @Test
    public void settingsWithoutCountriesRemovesCategory() throws Exception {
        ServerRepository repository = new ServerRepository(followFromLauncher());
        // Failure marks outlive the repository that sets them. Marking every server's address
        // leaves no country, so the settings must remove both the category and the country list
        // rather than show them empty.
        for (ServerInfo server : repository.getServers()) {
            repository.markServerFailed(server.getIp());
        }
        PreferenceFragment settings = openSettings();
        assertNull(settings.findPreference("countryPriorityCategory"));
        assertNull(settings.findPreference("selectedCountry"));
    }
}
