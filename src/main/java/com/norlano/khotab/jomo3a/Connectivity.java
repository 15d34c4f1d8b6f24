package com.norlano.khotab.jomo3a;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Whether the device is on a network. No context is at hand, so the device's network interfaces
 * are asked: it is connected when one is up and has an address beyond its own link.
 */
public final class Connectivity {

    private Connectivity() {
    }

    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            // null when the device has no network interface at all
            if (networks == null) {
                return false;
            }
            for (final NetworkInterface network : Collections.list(networks)) {
                if (network.isUp() && !network.isLoopback()) {
                    for (final InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
