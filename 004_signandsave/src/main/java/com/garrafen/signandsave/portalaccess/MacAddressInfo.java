package com.garrafen.signandsave.portalaccess;

/**
 * The hardware address of one local network interface.
 */
public class MacAddressInfo {

    private final byte[] hardwareAddress;

    public MacAddressInfo(byte[] hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    /**
     * @return the address as upper-case hex pairs joined by '-', e.g. "00-1A-2B-3C-4D-5E"
     */
    public String GetMacAddress() {
        StringBuilder sb = new StringBuilder();
        for (byte b : hardwareAddress) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
