/*
 * Reports whether any network interface other than loopback is up, by walking the list that
 * java.net gives.
 */
package com.ralnofen.QoriIdrisAlHasyimi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

///Network access check
public final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    ///true when a network interface other than loopback is up
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // If the interfaces can't be listed, the answer is offline.
            return false;
        }
        return false;
    }
}
