// Stand-in for the OpenVPN library's VPN profile (not served by any registry reachable here):
// the profile's name and what the config parser de.blinkt.openvpn.core.b fills in.
package f.a.a;

public class a {

    /** The profile's name. */
    public String e;
    public String host;
    public String port = "1194";
    public String proto = "udp";
}
