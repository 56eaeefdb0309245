/*
 * Backs a list view with the given server list, kept by reference, so servers filled in elsewhere
 * show on the next redraw. getView reuses a recycled row when offered one and rewrites both text
 * fields every time.
 */
package com.quanoria.bigduckvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.model.ServerInfo;

import java.util.List;

/** One row a server: host name, then ping, speed and, once loaded, the details. */
public class ServerListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ServerInfo> servers;

    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public ServerInfo getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        ServerInfo server = servers.get(position);
        ((TextView) row.findViewById(R.id.tv_host_name)).setText(server.getHostName());
        // speed is bytes per second held as text; integer division by 1048576 truncates, so
        // "3145728" gives 3 and "1000000" gives 0.
        String info = server.getPing() + " ms, "
                + Integer.parseInt(server.getSpeed()) / (1024 * 1024) + " Mbps";
        if (server.getDetails() != null) {
            info += ", " + server.getDetails();
        }
        ((TextView) row.findViewById(R.id.tv_server_info)).setText(info);
        return row;
    }
}
