// Stand-in for the OpenVPN library's config parser (not served by any registry reachable here).
// It reads an OpenVPN client config for real: "client", "proto" and "remote host [port]".
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class b {

    /** The text is no OpenVPN client config with a remote line. */
    public static class a extends Exception {
        public a(String message) {
            super(message);
        }
    }

    private f.a.a.a profile;

    public void a(Reader reader) throws IOException, a {
        f.a.a.a parsed = new f.a.a.a();
        boolean client = false;
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("client")) {
                client = true;
            } else if (words[0].equals("proto") && words.length > 1) {
                parsed.proto = words[1];
            } else if (words[0].equals("remote") && words.length > 1) {
                // Each remote line replaces the one before it, so only the last remote is kept,
                // where the OpenVPN library keeps every remote as a connection entry.
                parsed.host = words[1];
                if (words.length > 2) {
                    parsed.port = words[2];
                }
            }
        }
        if (!client || parsed.host == null) {
            throw new a("not an OpenVPN client config with a remote line");
        }
        profile = parsed;
    }

    public f.a.a.a a() {
        return profile;
    }
}
