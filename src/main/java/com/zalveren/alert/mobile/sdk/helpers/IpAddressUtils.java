package com.zalveren.alert.mobile.sdk.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;

/**
 * Addresses of the device and of the servers: the device's own address is sent in RegisterDevice
 * as the destination of the UDP pushes; a server's host name is resolved to compare it with the
 * sender of a datagram.
 */
public class IpAddressUtils {

    /**
     * @return true if the text is a numeric IP address (not a host name)
     */
    public static boolean isIPAddress(String address) {
        return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
    }

    /**
     * Resolves a host name to its numeric address.
     */
    public static String getIpAddress(String hostName) throws UnknownHostException {
        return InetAddress.getByName(hostName).getHostAddress();
    }

    /**
     * @return the IPv4 address of the Wi-Fi connection, "0.0.0.0" when there is none
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address comes as an int in network (little-endian) byte order
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * @return the first IPv4 address of the device that is not a loopback address, null if none
     */
    public static String getIpAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }
}
