/*
 * Runs the main screen of a VPN client: it shows the server passed in by the launching intent with
 * its country flag, speed and ping, and its central button connects to or disconnects from that
 * server. A connect decodes the server's Base64 config into a profile, starts a timeout task and
 * asks for VPN consent, and onActivityResult then passes the profile to m_2.a. Two broadcast
 * receivers registered in initViews feed connection levels and traffic totals back into the views.
 * A bound OpenVPNService handle, kept in a static field, lets disconnectVpn reach the running
 * service. The inherited activeServer marks the server a connection was started for, and
 * isSelectedConnected compares it with selectedServer by host name to decide whether the button
 * connects or disconnects.
 */
package com.quanoria.bigduckvpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.connection_util.ConnectionHelper;
import com.quanoria.bigduckvpn.connection_util.ConnectionSetup;
import com.quanoria.bigduckvpn.connection_util.TrafficFormats;
import com.quanoria.bigduckvpn.model.ServerInfo;
import com.google.android.material.navigation.NavigationView;
import com.mxn.soul.flowingdrawer_core.FlowingDrawer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.b;
import de.blinkt.openvpn.core.k_2;
import de.blinkt.openvpn.core.m_2;
import de.blinkt.openvpn.core.n;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FreeHomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the handle set in vpnConnection is shared across instances of this screen; it is
     * cleared when the service disconnects, and disconnectVpn checks it for null before use.
     */
    private static OpenVPNService vpnService;
    private LinearLayout serverLayout;
    private TextView serverStatusText;
    private TextView connectButtonText;
    private ProgressBar connectingProgress;
    private FlowingDrawer drawer;
    /**
     * Read from the launching intent; when true, a timed-out attempt is dropped and retried on
     * pickServer() instead of offering the retry dialog.
     */
    private boolean fastConnection;
    /**
     * Becomes true only on LEVEL_CONNECTED and false on intermediate levels or when the VPN stops;
     * ConnectionDelayTask reads it after its timeout to decide whether the attempt failed.
     */
    private boolean connected = false;
    /**
     * Lets onTrafficUpdate tell the first traffic broadcast for this screen apart from later ones.
     */
    private boolean firstTrafficUpdate = true;
    /**
     * True between onPause and onResume; it suppresses the connected popup and the retry dialog
     * while the screen is not in front.
     */
    private boolean paused;
    /**
     * Records whether bindService succeeded, so onPause unbinds only a connection it actually
     * holds.
     */
    private boolean serviceBound = false;
    /**
     * Set to 1 when the user taps connect and 0 when they tap disconnect; onVpnStopped offers the
     * change-server dialog only for 1, so a stop the user asked for stays silent.
     */
    private int pendingAction;
    private List<ServerInfo> servers;
    private ServerInfo selectedServer = null;
    /**
     * Alternative server in the same country chosen by the retry dialog.
     */
    private ServerInfo nextServer;
    /**
     * Holds whichever popup was built last, the server picker or the connected notice; onDestroy
     * dismisses it if it is still showing.
     */
    private PopupWindow popupWindow;
    /**
     * Filled by loadProfile and read by onActivityResult, so loadProfile must succeed before the
     * consent flow starts.
     */
    private f.a.a.a vpnProfile;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver trafficReceiver;
    /**
     * Timeout task of the current connect attempt; onVpnStopped and onBackPressed cancel it so
     * that its failure handling does not run.
     */
    private ConnectionDelayTask connectTask;
    private TextView trafficInText;
    private TextView trafficOutText;

    private Animation rotateAnimation;
    private Animation stopAnimation;
    private ImageView circleImageView;
    private TextView durationText;
    TextView speedText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();

        setContentView(R.layout.activity_free_home);
        // initViews must run before loadServerFromIntent, because the latter writes to
        // connectButtonText and circleImageView, which initViews looks up.
        initViews();
        loadServerFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in initViews; dismissing the popup keeps its window
        // from outliving the activity.
        unregisterReceiver(statusReceiver);
        unregisterReceiver(trafficReceiver);
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The flag is cleared before unbinding, so a later onPause without a new bind does not
        // unbind again; onResume binds once more.
        if (serviceBound) {
            serviceBound = false;
            unbindService(vpnConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        try {
            // A null selectedServer also lands in this catch, which only prints the trace, so the
            // rest of onResume still runs.
            if (selectedServer.getDetails() == null) {
                loadServerDetails(selectedServer);
            }
            // Servers are matched by IP here, while isSelectedConnected matches them by host name.
            if (activeServer != null && selectedServer.getIp().equals(activeServer.getIp())) {
                invalidateOptionsMenu();
            }
        }
        catch (Exception e){e.printStackTrace();}

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; the result is kept so onPause knows
        // whether to unbind.
        serviceBound = bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
        // When the selected server looks connected, the check is repeated after a one-second
        // pause; if it no longer holds, activeServer is cleared and the screen shows not
        // connected, otherwise the ring keeps rotating.
        if (isSelectedConnected()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isSelectedConnected()) {
                activeServer = null;
                circleImageView.startAnimation(stopAnimation);
                serverStatusText.setText(R.string.server_not_connected);
                circleImageView.startAnimation(stopAnimation);

            } else {
                circleImageView.startAnimation(rotateAnimation);
            }

        } else {
            circleImageView.startAnimation(stopAnimation);
        }
    }

    void initViews() {

        // The picker in showServerPicker shows this list in the same order and maps a tapped row
        // back to it by position.
        servers = serverRepository.getCountries();
        initDrawer();
        bindCommonViews(this);
        // The layouts bound by bindCommonViews are switched so the main content shows at once and
        // the loading view stays hidden.
        mainLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_anim);
        stopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.stop_anim);
        circleImageView = findViewById(R.id.iv_rounded);

        // One button for both directions: a connected selected server gets disconnected, anything
        // else starts a connect, and pendingAction records which one the user asked for.
        findViewById(R.id.rl_connecting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectedConnected()) {
                    pendingAction = 0;
                    disconnectVpn();
                } else {
                    pendingAction = 1;
                    connectVpn();
                }
            }
        });

        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FreeHomeActivity.this, FreeSettingsActivity.class));
                afterUserAction();
            }
        });

        findViewById(R.id.iv_action_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.e();
            }
        });


        serverLayout = findViewById(R.id.serverParentLayout);

        connectingProgress = findViewById(R.id.serverConnectingProgress);
        serverStatusText = findViewById(R.id.serverStatus);
        serverStatusText.setSelected(true); // needed for scrolling
        connectButtonText = findViewById(R.id.tv_status);

        // Seeds the totals from saved traffic, index 0 for incoming and index 1 for outgoing;
        // onTrafficUpdate overwrites both once broadcasts arrive.
        String traffic = String.format(TrafficFormats.getSavedTraffic().get(0));
        trafficInText = findViewById(R.id.serverTrafficInTotally);
        trafficInText.setText(traffic);


        String trafficOut = String.format(TrafficFormats.getSavedTraffic().get(1));
        trafficOutText = findViewById(R.id.serverTrafficOutTotally);
        trafficOutText.setText(trafficOut);

        // Both receivers only forward to private handlers, so the handlers can use the activity's
        // views and fields directly.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FreeHomeActivity.this.onVpnStatus(context, intent);
            }
        };
        // onVpnStatus reads the status and detailstatus extras of this broadcast.
        registerAppReceiver(statusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));

        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FreeHomeActivity.this.onTrafficUpdate(context, intent);
            }
        };

        registerAppReceiver(trafficReceiver, new IntentFilter("traffic_action"));
        // The screen starts as not connected; loadServerFromIntent and the receivers change this
        // once the real state is known.
        serverStatusText.setText(R.string.server_not_connected);
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts from
     * this app; older versions fall back to the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    private void initDrawer() {
        drawer = findViewById(R.id.drawerlayout);
        NavigationView nav = findViewById(R.id.nav_view);
        nav.setNavigationItemSelectedListener(this);
    }

    /**
     * Returns false when the config can't be decoded or parsed, and true only after the profile
     * has been named after the server's country and passed to k_2.c(this).a.
     */
    private boolean loadProfile() {
        byte[] vpnData = null;
        try {
            // Catching Exception covers both malformed Base64 and a missing config string, and
            // either case aborts the connect.
            vpnData = Base64.decode(selectedServer.getConfigData(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        b profileParser = new b();
        Reader vpnFileReader = new InputStreamReader(new ByteArrayInputStream(vpnData));
        try {
            profileParser.a(vpnFileReader);

            vpnProfile = profileParser.a();
            vpnProfile.e = selectedServer.getCountryName();

            k_2 config = k_2.c(this);
            config.a(vpnProfile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (b.a e) {
            e.printStackTrace();
            return false;
        }
    }

    private void onVpnStatus(Context context, Intent intent) {
        // Status extras update the screen only while the selected server is the connected one; the
        // NOPROCESS check below runs in every case.
        if (isSelectedConnected()) {


            String status = intent.getStringExtra("status");

            if (status != null) {
                // The status extra must name an n.c_2 constant, since valueOf throws
                // IllegalArgumentException for any other string.
                applyConnectionState(n.c_2.valueOf(status));
                serverStatusText.setText(n.a(getApplicationContext()));
            }
        }

        String state = intent.getStringExtra("detailstatus");
        // NOPROCESS is treated only as a possible stop: after one second, onVpnStopped runs just
        // when n.c() has turned false.
        if ("NOPROCESS".equals(state)) {
            try {
                TimeUnit.SECONDS.sleep(1);
                if(!n.c()) {
                    onVpnStopped();
                }
            } catch(InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void onTrafficUpdate(Context context, Intent intent) {
        // Broadcasts for a server other than the selected one are ignored, so the totals on screen
        // always belong to this server.
        if (isSelectedConnected())
        {
            // the first traffic update is skipped
            if (firstTrafficUpdate) {
                firstTrafficUpdate = false;
            } else {
                String speedInText = String.format(getResources().getString(R.string.traffic_in), intent.getStringExtra("download_session"));
                String speedOutText = String.format(getResources().getString(R.string.traffic_out), intent.getStringExtra("upload_session"));
            }

            // The download_all and upload_all extras replace the saved totals shown since
            // initViews.
            String traffic = String.format(intent.getStringExtra("download_all"));
            trafficInText.setText(traffic);

            String trafficOut = String.format(intent.getStringExtra("upload_all"));
            trafficOutText.setText(trafficOut);
        }
    }

    /**
     * Maps a connection level to the button label, ring animation and progress bar.
     * LEVEL_CONNECTED sets connected, which keeps ConnectionDelayTask from treating the attempt as
     * failed; LEVEL_NOTCONNECTED leaves connected unchanged; any other level counts as still
     * connecting and clears it.
     */
    private void applyConnectionState(n.c_2 state) {
        switch (state) {
            case LEVEL_CONNECTED:
                connected = true;
                connectingProgress.setVisibility(View.GONE);
                // The connected popup and afterUserAction run only while the screen is in front;
                // the label and the ring update in both cases.
                if (!paused) {
                    showConnectedDialog();
                    afterUserAction();
                }
                connectButtonText.setText(getString(R.string.server_btn_disconnect));
                circleImageView.startAnimation(rotateAnimation);
                break;
            case LEVEL_NOTCONNECTED:
                connectButtonText.setText(getString(R.string.server_btn_connect));
                circleImageView.startAnimation(stopAnimation);
                break;

            default:
                connectButtonText.setText("Connecting");
                connected = false;
                circleImageView.startAnimation(stopAnimation);
                connectingProgress.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Only the country code is passed on, so the list screen works out which server of that
     * country to use.
     */
    private void openCountryServers(ServerInfo server) {
        Intent intent = new Intent(getApplicationContext(), FreeServerListActivity.class);
        intent.putExtra("country", server.getCountryCode());
        startActivity(intent);
    }

    private void openMoreScreen(String code) {
        Intent moreintent = new Intent(getApplicationContext(), MoreFragmentActivity.class);
        moreintent.putExtra("CODE_ACTIVITY", code);
        startActivity(moreintent);

    }

    @SuppressLint("SetTextI18n")
    private void loadServerFromIntent(Intent intent) {
        LinearLayout countryLayout = findViewById(R.id.ll_server_list);
        countryLayout.setVisibility(View.VISIBLE);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerPicker();
            }
        });

        intent.getBooleanExtra("autoConnection", false);
        fastConnection = intent.getBooleanExtra("fastConnection", false);
        // The server arrives as a Parcelable keyed by ServerInfo's canonical class name; without
        // one the screen falls back to activeServer, and with neither it calls onBackPressed and
        // stops here.
        selectedServer = intent.getParcelableExtra(ServerInfo.class.getCanonicalName());
        if (selectedServer == null) {
            if (activeServer == null) {
                onBackPressed();
                return;
            } else {
                selectedServer = activeServer;
            }
        }


        // Flag drawables are looked up by lower-case country code, for example "DE" becomes "de";
        // "do" is remapped to "dom" because do is a Java keyword and can't be a resource name.
        String countryCode = selectedServer.getCountryCode().toLowerCase(Locale.US);

        if (countryCode.equals("do")) {
            countryCode = "dom";
        }

        CircleImageView serverIcon = findViewById(R.id.iv_server_list);
        serverIcon.setImageResource(getResources().getIdentifier(countryCode, "drawable", getPackageName()));
        TextView serverName = findViewById(R.id.tv_server_name);
        // A name from countryNames wins over the server's own country name, and showServerPicker
        // follows the same rule.
        if (countryNames.get(selectedServer.getCountryCode()) != null) {
            serverName.setText(countryNames.get(selectedServer.getCountryCode()));
        } else {
            serverName.setText(selectedServer.getCountryName());
        }

        speedText = findViewById(R.id.circleView);
        // The speed string is parsed as an integer and divided by 1024 * 1024, e.g. "52428800" /
        // 1048576 = 50, shown as "50 Mbps"; integer division drops the remainder, and a
        // non-numeric string throws NumberFormatException.
        speedText.setText((Integer.parseInt(selectedServer.getSpeed()) / (1024 * 1024)) + " Mbps");

        TextView pingText = findViewById(R.id.circleView2);
        // Parsing and reprinting normalises the ping text, e.g. "045" is shown as "45".
        pingText.setText(String.valueOf(Integer.parseInt(selectedServer.getPing())));

        if (isSelectedConnected()) {
            connectButtonText.setText(getString(R.string.server_btn_disconnect));
            circleImageView.startAnimation(rotateAnimation);
            ((TextView) findViewById(R.id.serverStatus)).setText(n.a(getApplicationContext()));
        } else {
            connectButtonText.setText(getString(R.string.server_btn_connect));
            circleImageView.startAnimation(stopAnimation);
        }
    }

    private boolean isSelectedConnected() {
        // Short-circuits on a null activeServer without touching selectedServer; otherwise both
        // host names must match and n.c() must also return true.
        return activeServer != null && activeServer.getHostName().equals(selectedServer.getHostName())
                && n.c();
    }

    private void showServerPicker() {
        // Landscape takes 60% by 80% of the screen, portrait 80% by 70%; e.g. a 1080 x 2340
        // portrait screen gives an 864 x 1638 popup.
        View popupView = createPopupView(R.layout.dialog_choose_country, 0.60F, 0.80F, 0.8F, 0.7F);
        List<String> listViewArray = new ArrayList<>();

        // The labels are built in the order of servers, so row i of the list always maps back to
        // servers.get(i).
        for (ServerInfo svr : servers) {
            if (countryNames.get(svr.getCountryCode()) != null) {
                listViewArray.add(countryNames.get(svr.getCountryCode()));
            } else {
                listViewArray.add(svr.getCountryName());
            }
        }

        ListView listView = popupView.findViewById(R.id.homeCountryList);
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listViewArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                popupWindow.dismiss();
                openCountryServers(servers.get(i));
                afterUserAction();
            }
        });

        // popupWindow was just replaced inside createPopupView, so this shows the picker and not
        // an older popup.
        popupWindow.showAtLocation(serverLayout, Gravity.CENTER, 0, 0);
    }

    private View createPopupView(int resId, float width1, float height1, float width2, float height2) {
        LayoutInflater myInflater = (LayoutInflater) getApplicationContext().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = myInflater.inflate(resId, null);
        // width1 and height1 apply in landscape and width2 and height2 in portrait, each as a
        // fraction of the screen size kept by the base activity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupWindow = new PopupWindow(
                    popupView, (int) (screenWidth * width1), (int) (screenHeight * height1));
        } else {
            popupWindow = new PopupWindow(
                    popupView, (int) (screenWidth * width2), (int) (screenHeight * height2));
        }
        popupWindow.setOutsideTouchable(false);
        // A focusable popup takes key and touch input away from the screen until it is dismissed.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        return popupView;
    }

    private void requestVpnPermission() {
        new ConnectionSetup();
        // activeServer is claimed before consent is known, so from here on isSelectedConnected
        // depends only on the host name match and on n.c().
        activeServer = selectedServer;
        // VpnService.prepare returns an intent while user consent is still needed and null once it
        // has been granted; the null case calls onActivityResult directly with code 70 and
        // RESULT_OK, so both paths end in the same place.
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            // Reports LEVEL_WAITING_FOR_USER_INPUT through n.a while the consent screen is up; if
            // no activity can show it, n.a gets the no-support string instead.
            n.a("USER_VPN_PERMISSION",
                    "", R.string.state_user_vpn_permission, n.c_2.LEVEL_WAITING_FOR_USER_INPUT);

            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException e) {
                n.a(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    private void disconnectVpn() {
        // k_2.f(this) runs in every case; the call on the service runs only when it is bound and
        // its c() result isn't null.
        k_2.f(this);
        if (vpnService != null && vpnService.c() != null) {
            vpnService.c().a(false);
        }

    }

    /**
     * Serves as the connection timeout: it sleeps ConnectionHelper.getConnectionTimeout() seconds
     * in the background and then, on the UI thread, checks connected. If that is still false, the
     * server's IP is marked failed and either fast connection moves on to pickServer() or, when
     * enabled and the screen is in front, the retry dialog is offered.
     */
    private class ConnectionDelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // cancel(false) does not interrupt this sleep, but AsyncTask skips onPostExecute
                // for a cancelled task, so cancelling still suppresses the failure handling.
                TimeUnit.SECONDS.sleep(ConnectionHelper.getConnectionTimeout());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!connected) {
                if (selectedServer != null) {
                    serverRepository.markServerFailed(selectedServer.getIp());
                }
                if (fastConnection) {
                    // The stalled attempt is torn down before connectToServer starts the next one.
                    disconnectVpn();
                    connectToServer(pickServer(), true, true);
                } else if (ConnectionHelper.isRetryPromptEnabled() && !paused) {
                    showRetryDialog();
                }
            }
        }
    }

    private void showRetryDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.try_another_server_text));
        builder.setPositiveButton(getString(R.string.try_another_server_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                disconnectVpn();
                // Looks for another server in the same country, excluding the current IP; with
                // none left the screen backs out.
                nextServer = serverRepository.findOtherServer(selectedServer.getCountryName(), selectedServer.getIp());
                if (nextServer != null) {
                    connectToServer(nextServer, false, true);
                } else {
                    onBackPressed();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.try_another_server_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining restarts the timeout when still not connected, giving the same attempt
                // one more full timeout period before asking again.
                if (!connected) {
                    connectTask = new ConnectionDelayTask();
                    connectTask.execute();
                }
                dialog.cancel();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to OpenVPNService.d_2, and its a() supplies the service instance
            // kept in vpnService.
            vpnService = ((OpenVPNService.d_2) binder).a();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 70 with RESULT_OK goes on; if consent is denied, nothing happens here and
        // ConnectionDelayTask later treats the attempt as failed.
        if (resultCode == RESULT_OK && requestCode == 70) {
            m_2.a(vpnProfile, getBaseContext());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // In-app screens are followed by afterUserAction, while share, rate, privacy policy and
        // more apps are not; drawer.a() runs after any item, and returning true marks the item as
        // handled.
        if (id == R.id.nav_speedtest) {
            Intent speedIntent = new Intent(this, NetworkSpeedTestActivity.class);
            startActivity(speedIntent);
            afterUserAction();
        } else if (id == R.id.nav_home) {
            Intent intent = new Intent(this, FreeHomeActivity.class);
            startActivity(intent);
            afterUserAction();
        } else if (id == R.id.nav_cpucooler) {
            openMoreScreen("COOLER");
            afterUserAction();
        } else if (id == R.id.nav_share) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String shareText = "Best Free Vpn app download now. https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(sendIntent, "Share via"));

        } else if (id == R.id.rate_us) {
            Intent rateIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                            "market://details?id=" + getApplicationContext().getPackageName()));
            startActivity(rateIntent);
        } else if (id == R.id.nav_speedbooster) {

            openMoreScreen("PHONEBOOSTER");
            afterUserAction();
        } else if (id == R.id.nav_batterysaver) {
            openMoreScreen("BATTERYSAVER");
            afterUserAction();
        } else if (id == R.id.privacypolicy) {
            Intent privacyintent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.privacy_policy)));
            startActivity(privacyintent);
        } else if (id == R.id.moreapp) {
            Intent moreAppsIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getResources().getString(R.string.more_app)));
            startActivity(moreAppsIntent);
        }

        drawer.a();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Cancelling the timeout first keeps its retry dialog or fast reconnect from firing while
        // the user leaves.
        if (connectTask != null) {
            connectTask.cancel(false);
        }
        // The exit dialog appears when drawer.d() returns false; otherwise drawer.a() is called
        // instead.
        if (!drawer.d()) {
            showExitDialog(this);
        } else {
            drawer.a();
        }

    }

    private void onVpnStopped() {
        try {
            String s = durationText.getText().toString();
            int substringIndex = s.lastIndexOf(":");
            s.substring(substringIndex + 2);
        } catch (Exception e) {

        }
        // Resets the screen once the VPN process is gone; cancelling connectTask keeps the timeout
        // from reporting a failure after the stop.
        connected = false;
        if (connectTask != null) {
            connectTask.cancel(false);
        }
        connectingProgress.setVisibility(View.GONE);
        serverStatusText.setText(R.string.server_not_connected);
        connectButtonText.setText(getString(R.string.server_btn_connect));
        // A stop after a connect tap counts as a failed connect, so the dialog offers a retry or
        // another server.
        if (pendingAction == 1) {
            showChangeServerDialog(this);
        }
        circleImageView.startAnimation(stopAnimation);
        // activeServer is cleared last, so isSelectedConnected returns false for every later
        // broadcast.
        activeServer = null;
    }

    private void connectVpn() {
        connectingProgress.setVisibility(View.VISIBLE);
        // The profile must load before the timeout starts and before consent is asked, because
        // onActivityResult hands vpnProfile on; if loading fails, the progress bar is hidden and a
        // toast reports the error.
        if (loadProfile()) {
            connectTask = new ConnectionDelayTask();
            connectTask.execute();
            connectButtonText.setText("Connecting");
            circleImageView.startAnimation(stopAnimation);
            requestVpnPermission();
        } else {
            connectingProgress.setVisibility(View.GONE);
            loadProfile();
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers a retry of the same server through connectVpn or the country picker, and dismisses
     * itself after either choice; it can also be cancelled.
     */
    void showChangeServerDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.dialog_chnage_server);
        TextView tv_try_again = dialog.findViewById(R.id.tv_try_again);
        tv_try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectVpn();
                dialog.dismiss();
            }
        });

        TextView tv_select_server = dialog.findViewById(R.id.tv_select_server);
        tv_select_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerPicker();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void showExitDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.exit_dialog);
        TextView iv_exit = dialog.findViewById(R.id.iv_exit);
        iv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and every activity below it in the same
                // task.
                finishAffinity();
                dialog.dismiss();
            }
        });

        TextView iv_close = dialog.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Built fresh each time LEVEL_CONNECTED arrives while the screen is in front; it takes over
     * popupWindow, so close and rate both dismiss this popup.
     */
    private void showConnectedDialog() {
        LayoutInflater myInflater = (LayoutInflater) getApplicationContext().getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = myInflater.inflate(R.layout.dialog_conected, null);
        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.tv_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rateIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                // Opens the store page for this app's package name in whatever app handles the web
                // address, then closes the popup.
                startActivity(rateIntent);
                popupWindow.dismiss();


            }
        });

        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAtLocation(serverLayout, Gravity.CENTER, 0, 0);
    }
}
