package com.nordeto.rihannaalbummusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device has a network, without a Context: some interface other than the
// loopback is up and has an address.

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read, so there is no network
        }
        return false;
    }
}
