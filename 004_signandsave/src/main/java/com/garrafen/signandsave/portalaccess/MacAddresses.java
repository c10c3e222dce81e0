package com.garrafen.signandsave.portalaccess;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lists the hardware addresses of this machine's network interfaces.
 */
public class MacAddresses {

    private static final Logger LOGGER = Logger.getLogger(MacAddresses.class.getName());

    /**
     * @return one entry for each local network interface that has a hardware address; empty when
     *         the interfaces cannot be listed
     */
    public HashSet<MacAddressInfo> getSetOfMacInfo() {
        HashSet<MacAddressInfo> macs = new HashSet<>();
        try {
            for (NetworkInterface nextInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nextInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    macs.add(new MacAddressInfo(address));
                }
            }
        }
        catch (SocketException ex) {
            LOGGER.log(Level.WARNING, "Unable to list the network interfaces.", ex);
        }
        return macs;
    }
}
