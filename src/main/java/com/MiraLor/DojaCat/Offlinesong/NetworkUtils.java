package com.MiraLor.DojaCat.Offlinesong;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * @return    Whether any network interface other than loopback is up
     */
    public static boolean isAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network
        }

        return false;
    }
}
