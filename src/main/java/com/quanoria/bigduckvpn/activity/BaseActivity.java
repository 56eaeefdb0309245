/*
 * Gives every screen a common start: onCreate readies the connection settings, opens the server
 * repository and loads the country-name map. Subclasses then call prepareWindow, initToolbar and
 * bindCommonViews to fill the shared size and view fields. Server selection reads the repository,
 * and connectToServer hands the chosen server to the home screen as a Parcelable extra keyed by
 * ServerInfo's canonical class name. checkServers fills missing details on a worker thread and
 * then calls refreshList, an empty hook for subclasses, on the UI thread.
 */
package com.quanoria.bigduckvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.ConnectionHelper;
import com.quanoria.bigduckvpn.connection_util.CountryNames;
import com.quanoria.bigduckvpn.data.ServerRepository;
import com.quanoria.bigduckvpn.model.ServerInfo;

import de.blinkt.openvpn.core.b;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The base of every screen: the server repository, the shared views and the server helpers. */
public class BaseActivity extends Activity {

    /** The server the VPN was started for; null when none is. */
    protected static ServerInfo activeServer;
    protected ServerRepository serverRepository;
    protected Map<String, String> countryNames;
    protected int screenWidth;
    protected int screenHeight;
    protected View toolbarAction;
    protected TextView toolbarTitle;
    protected ImageView toolbarIcon;
    protected View mainLayout;
    protected View loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before pickServer, which reads the selected country through ConnectionHelper;
        // doing it here covers every subclass.
        ConnectionHelper.init(this);
        // Every repository opens the same database file, so a server marked failed from another
        // screen is skipped here too.
        serverRepository = new ServerRepository(this);
        // The same lazily built map is returned on every call, so each screen shares one instance.
        countryNames = CountryNames.getAll();
    }

    protected void prepareWindow() {
        // Values are in pixels and are read only when a subclass calls this, so both fields stay 0
        // until then.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    protected void initToolbar(Activity activity) {
        // Ids are looked up in the given activity's content, so setContentView must come first; an
        // id missing from the layout leaves its field null.
        toolbarAction = activity.findViewById(R.id.toolbar_action);
        toolbarTitle = activity.findViewById(R.id.toolbar_title);
        toolbarIcon = activity.findViewById(R.id.toolbar_icon);
    }

    protected void bindCommonViews(Activity activity) {
        mainLayout = activity.findViewById(R.id.mainLayout);
        loadingLayout = activity.findViewById(R.id.loadingLayout);
    }

    /** Loads the missing details in the background, then refreshes the list on the UI thread. */
    protected void checkServers(final List<ServerInfo> servers) {
        // Parsing each config is kept off the UI thread; the servers are filled in place, so
        // refreshList sees the same objects with details set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ServerInfo server : servers) {
                    // Servers that already have details are skipped, so calling again only retries
                    // the ones that failed before.
                    if (server.getDetails() == null) {
                        loadServerDetails(server);
                    }
                }
                // Views may only be touched on the UI thread, hence the hop back before
                // refreshList.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        }).start();
    }

    /** The details are the protocol and port of the server's own config, e.g. "UDP 1194". */
    protected void loadServerDetails(ServerInfo server) {
        try {
            b parser = new b();
            // configData is Base64-decoded to text and read through a StringReader; invalid Base64
            // throws IllegalArgumentException, which the catch below handles.
            parser.a(new StringReader(new String(Base64.decode(server.getConfigData(), Base64.DEFAULT))));
            f.a.a.a profile = parser.a();
            // Example: proto "tcp" and port 443 give "TCP 443"; Locale.US keeps the upper-casing
            // independent of the device language.
            server.setDetails(profile.proto.toUpperCase(Locale.US) + " " + profile.port);
        } catch (Exception e) {
            // Any failure leaves details null, so the row shows no details and the next
            // checkServers retries this server.
            Log.w("BaseActivity", "no details for " + server.getHostName(), e);
        }
    }

    /** The fastest server of the country chosen in Settings, else the fastest of all; null when none. */
    protected ServerInfo pickServer() {
        // Null when nothing is chosen; equals(null) is then false for every server, so the loop
        // finds nothing and the fallback below applies.
        String country = ConnectionHelper.getSelectedCountry();
        // Already sorted by speed descending with failed servers left out, so the first country
        // match is that country's fastest.
        List<ServerInfo> servers = serverRepository.getServers();
        for (ServerInfo server : servers) {
            if (server.getCountryName().equals(country)) {
                return server;
            }
        }
        // Example: Germany chosen but no German server left gives the fastest server overall; an
        // empty table gives null, which connectToServer still passes on.
        return servers.isEmpty() ? null : servers.get(0);
    }

    /** Opens the home screen with the server and finishes this screen. */
    protected void connectToServer(ServerInfo server, boolean fastConnection, boolean autoConnection) {
        Intent intent = new Intent(this, FreeHomeActivity.class);
        // The receiving screen reads the server back under this same key.
        intent.putExtra(ServerInfo.class.getCanonicalName(), server);
        intent.putExtra("fastConnection", fastConnection);
        intent.putExtra("autoConnection", autoConnection);
        startActivity(intent);
        // Finishing takes this screen off the back stack, so Back from the home screen does not
        // return here.
        finish();
    }

    /**
     * Hook for subclasses; checkServers calls it on the UI thread once details are loaded.
     */
    protected void refreshList() {
    }

    protected void onRefresh() {
    }

    // Stand-ins for the ad and analytics services, which are not part of this app: no ad is
    // loaded and no event leaves the device.

    protected void loadAd(ViewGroup adContainer) {
        // GONE, not INVISIBLE, so the container takes no space in the layout.
        adContainer.setVisibility(View.GONE);
    }

    protected void afterUserAction() {
        // Only writes a debug log line; nothing else happens.
        Log.d("BaseActivity", "user action");
    }

    protected void trackEvent(String event) {
        Log.d("BaseActivity", "event " + event);
    }
}
