/*
 * Stores servers in one SQLite table, created on first open and seeded from a CSV resource whose
 * header is skipped and whose first seven fields map in order to the stored columns. Every read
 * goes through query, which adds the not-failed filter and sorts by speed descending. getCountries
 * keeps the first, so fastest, server per code, and markServerFailed with findOtherServer lets a
 * caller drop a failed server and take the next one of the same country.
 */
package com.quanoria.bigduckvpn.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanoria.bigduckvpn.R;
import com.quanoria.bigduckvpn.model.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The servers, kept in the app's SQLite database and seeded from res/raw/servers.csv when the
 * database is created. Every repository, whatever Context built it, opens the same database, so
 * all of them see the same servers and the same failure marks. A failed server is offered by none
 * of the queries again; each query gives the fastest server first.
 */
public class ServerRepository extends SQLiteOpenHelper {

    private static final String[] COLUMNS =
            {"host_name", "ip", "ping", "speed", "country_name", "country_code", "config_data"};

    private final Context context;

    public ServerRepository(Context context) {
        // The application context is passed on so the helper does not hold an activity.
        super(context.getApplicationContext(), "servers.db", null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // speed is INTEGER so "speed DESC" sorts numerically although the CSV supplies text;
        // failed defaults to 0 so every seeded row is offered.
        db.execSQL("CREATE TABLE servers (host_name TEXT, ip TEXT, ping INTEGER, speed INTEGER,"
                + " country_name TEXT, country_code TEXT, config_data TEXT, failed INTEGER DEFAULT 0)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.servers)))) {
            // Skips the CSV header row.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // Plain comma split: no field may contain a comma, and a line with fewer than
                // seven fields throws ArrayIndexOutOfBoundsException and aborts creation.
                String[] fields = line.split(",");
                ContentValues values = new ContentValues();
                for (int i = 0; i < COLUMNS.length; i++) {
                    values.put(COLUMNS[i], fields[i]);
                }
                db.insert("servers", null, values);
            }
        } catch (IOException e) {
            // Thrown out of onCreate, so the open fails and the table is created again on the next
            // open.
            throw new IllegalStateException("cannot read the seed servers", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ServerInfo> getServers() {
        return query(null);
    }

    /** One server a country, the fastest of each. */
    public List<ServerInfo> getCountries() {
        Map<String, ServerInfo> countries = new LinkedHashMap<>();
        for (ServerInfo server : getServers()) {
            // Rows arrive fastest first, so only the first row per code is kept; LinkedHashMap
            // keeps the countries in that speed order.
            if (!countries.containsKey(server.getCountryCode())) {
                countries.put(server.getCountryCode(), server);
            }
        }
        return new ArrayList<>(countries.values());
    }

    public List<ServerInfo> getServersByCountry(String countryCode) {
        return query("country_code = ?", countryCode);
    }

    public void markServerFailed(String ip) {
        ContentValues values = new ContentValues();
        values.put("failed", 1);
        // Marks every row with that ip; an unknown ip changes nothing, and later queries leave the
        // marked rows out.
        getWritableDatabase().update("servers", values, "ip = ?", new String[]{ip});
    }

    /** Another server of the country, or null when none is left. */
    public ServerInfo findOtherServer(String countryName, String ip) {
        // Excluding the ip keeps the current server out even before it is marked failed; the first
        // row is the fastest remaining one.
        List<ServerInfo> others = query("country_name = ? AND ip != ?", countryName, ip);
        return others.isEmpty() ? null : others.get(0);
    }

    private List<ServerInfo> query(String selection, String... args) {
        // Every query shares the failed = 0 filter, with any extra condition ANDed to it.
        String where = selection == null ? "failed = 0" : "failed = 0 AND " + selection;
        List<ServerInfo> servers = new ArrayList<>();
        // Columns are read back by index in COLUMNS order, which matches the ServerInfo
        // constructor; ping and speed come back as text.
        try (Cursor cursor = getReadableDatabase().query("servers", COLUMNS, where, args,
                null, null, "speed DESC")) {
            while (cursor.moveToNext()) {
                servers.add(new ServerInfo(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getString(6)));
            }
        }
        return servers;
    }
}
