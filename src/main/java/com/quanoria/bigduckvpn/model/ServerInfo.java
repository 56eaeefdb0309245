/*
 * Holds one server's fields as immutable strings plus a settable details string, and is Parcelable
 * so screens can pass it in intent extras. writeToParcel and the Parcel constructor must use the
 * same field order, details last, because a parcel is read back by position.
 */
package com.quanoria.bigduckvpn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One VPN server. Ping (ms) and speed (bytes per second) are text holding an int; configData is the
 * server's OpenVPN config in Base64. details stays null until BaseActivity.loadServerDetails fills
 * it in from the config.
 */
public class ServerInfo implements Parcelable {

    private final String hostName;
    private final String ip;
    private final String ping;
    private final String speed;
    private final String countryName;
    private final String countryCode;
    private final String configData;
    /**
     * The only mutable field; checkServers fills it from a worker thread.
     */
    private String details;

    public ServerInfo(String hostName, String ip, String ping, String speed, String countryName,
                      String countryCode, String configData) {
        this.hostName = hostName;
        this.ip = ip;
        this.ping = ping;
        this.speed = speed;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.configData = configData;
    }

    private ServerInfo(Parcel in) {
        // Reads in writeToParcel's order; reordering only one side would silently swap fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
        // Read after the chained constructor, which does not take details; a null details comes
        // back as null.
        details = in.readString();
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getPing() {
        return ping;
    }

    public String getSpeed() {
        return speed;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getConfigData() {
        return configData;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hostName);
        dest.writeString(ip);
        dest.writeString(ping);
        dest.writeString(speed);
        dest.writeString(countryName);
        dest.writeString(countryCode);
        dest.writeString(configData);
        dest.writeString(details);
    }

    /**
     * Parcelable requires this public static CREATOR; Android uses it to rebuild the server from
     * an intent extra.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };
}
