/*
 * Shows the servers of one country, whose code arrives in the "country" Intent extra, and lets the
 * user pick a server or switch country. onCreate builds the toolbar and views and loads the
 * country list used by the picker. onResume then loads that country's servers into the list each
 * time the screen returns. Tapping a server opens FreeHomeActivity with that server attached.
 * Choosing a country in the popup starts a new instance of this activity and finishes the current
 * one.
 */
package com.quanoria.bigduckvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.adapter.ServerListAdapter;
import com.quanoria.bigduckvpn.model.ServerInfo;

import de.blinkt.openvpn.core.n;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class FreeServerListActivity extends BaseActivity {


    /**
     * Null until the first loadServers call in onResume, which replaces it on every resume;
     * refreshList redraws whichever adapter is current.
     */
    private ServerListAdapter adapter;

    private LinearLayout parentLayout;
    private PopupWindow popupWindow;
    private ListView serverList;

    /**
     * One entry per country, from getCountries; the picker builds its labels in this same order,
     * so picker row i maps to servers.get(i).
     */
    private List<ServerInfo> servers;

    /**
     * Passes only the country code; the new instance reads it back in loadServers.
     */
    private void openCountryServers(ServerInfo server) {
        Intent openServerList = new Intent(getApplicationContext(), FreeServerListActivity.class);
        openServerList.putExtra("country", server.getCountryCode());
        startActivity(openServerList);
    }


    /**
     * Rebuilds the adapter and click listener on every resume, so the list reflects the
     * repository's current data when the user comes back to this screen.
     */
    private void loadServers() {

        final String country = getIntent().getStringExtra("country");

        final List<ServerInfo> countryServers = serverRepository.getServersByCountry(country);


        adapter = new ServerListAdapter(this, countryServers);


        TextView countryText = findViewById(R.id.elapse);
        countryText.setText(country);

        // Lowercasing with Locale.US keeps the drawable name independent of the device locale, for
        // example in locales where "I" does not lowercase to "i"; getIdentifier returns 0 when no
        // drawable has that name.
        String flagName = getIntent().getStringExtra("country").toLowerCase(Locale.US);
        // "do" cannot be used as a resource name, so its flag is stored as "dom"
        if (flagName.equals("do")) {
            flagName = "dom";
        }
        ((ImageView) findViewById(R.id.imgv)).setImageResource(getResources().getIdentifier(flagName, "drawable", getPackageName()));
        this.serverList.setAdapter(this.adapter);


        this.serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // The adapter was built from countryServers, so row position i indexes it
                // directly.
                ServerInfo serverInfo = countryServers.get(i);

                trackEvent("detailsServer");
                Intent intent = new Intent(FreeServerListActivity.this, FreeHomeActivity.class);
                // The server is keyed by ServerInfo's canonical class name, so the receiving
                // activity must read it with that same key.
                intent.putExtra(ServerInfo.class.getCanonicalName(), serverInfo);
                startActivity(intent);


            }
        });


        checkServers(countryServers);


    }


    /**
     * The popup takes 60% of the width and 80% of the height in landscape, and 80% by 70% in
     * portrait.
     */
    private void showCountryPicker() {

        View customView = createPopup(R.layout.dialog_choose_country, 0.6f, 0.8f, 0.8f, 0.7f);


        // Prefers the localized name from countryNames by country code and falls back to the
        // server's own country name, keeping one label per server so positions stay aligned.
        List<String> countryLabels = new ArrayList<>();

        for (ServerInfo serverInfo : this.servers) {
            String countryName = countryNames.get(serverInfo.getCountryCode());
            if (countryName != null) {
                countryLabels.add(countryName);
            } else {
                countryLabels.add(serverInfo.getCountryName());
            }
        }


        final ListView countryListView = customView.findViewById(R.id.homeCountryList);
        countryListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countryLabels));
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Dismissing first ensures the popup is not still attached to this activity's
                // window when finish() closes it.
                popupWindow.dismiss();


                openCountryServers(servers.get(i));
                finish();

            }
        });


        // parentLayout is assigned in setupViews, so this picker only works after onCreate has
        // run.
        this.popupWindow.showAtLocation(this.parentLayout, Gravity.CENTER, 0, 0);
    }


    // Returns the first non-loopback IPv4 address of this device, or null if none is found.
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must run before loadServers because it assigns serverList; onCreate calls it, and onResume
     * always follows.
     */
    private void setupViews() {

        initToolbar(this);
        toolbarAction.setVisibility(View.GONE);
        toolbarTitle.setText("Server Location");
        toolbarIcon.setImageResource(R.drawable.uniq_back);
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        parentLayout = findViewById(R.id.serverParentLayout);

        this.servers = this.serverRepository.getCountries();


        findViewById(R.id.ll_change_countru).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });


        getLocalIpAddress();

        if (!n.c()) {
            activeServer = null;
        }

        this.serverList = findViewById(R.id.list);
    }


    /**
     * Each call replaces the popupWindow field, which showCountryPicker then displays; the
     * inflated view is returned so the caller can look up its children.
     */
    View createPopup(int layoutId, float widthLandscape, float heightLandscape, float widthPortrait, float heightPortrait) {
        View popupView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Sizes are screen fractions truncated to int; for example, 0.6 of a 1080-pixel width
            // gives 648.
            this.popupWindow = new PopupWindow(popupView, (int) (screenWidth * widthLandscape), (int) (screenHeight * heightLandscape));
        } else {
            this.popupWindow = new PopupWindow(popupView, (int) (screenWidth * widthPortrait), (int) (screenHeight * heightPortrait));
        }
        this.popupWindow.setOutsideTouchable(false);
        // Focusable lets the popup take key input, such as Back, and focus for its list rows.
        this.popupWindow.setFocusable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        return popupView;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        setContentView(R.layout.activity_free_server_list);
        setupViews();
        loadAd((ViewGroup) findViewById(R.id.fl_adLayout));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Makes the system rebuild the options menu whenever the screen resumes.
        invalidateOptionsMenu();
        loadServers();

    }

    @Override
    protected void refreshList() {
        adapter.notifyDataSetChanged();
    }
}
