/*
 * Holds one discovered network host: an IP address fixed at construction, a hostname and MAC
 * address that stay null until set, and agent and gateway flags that start false and can only be
 * switched on. It is Serializable, and toString gives the IP text that list rows show.
 */
package com.tormevia.agent;

import java.io.Serializable;
import java.net.InetAddress;

public class Neighbour implements Serializable {

    private static final long serialVersionUID = 896271124729778697L;

    private String hostname;
    private final InetAddress ipAddress;
    private String macAddress;
    private boolean isAgent;
    private boolean isGateway;

    public Neighbour(InetAddress ip_address) {
        macAddress = null;
        ipAddress = ip_address;
        hostname = null;
        isAgent = false;
        isGateway = false;
    }

    public String toString() {
        return getIpString();
    }

    public void setMacAddress(String s) {
        macAddress = s;
    }

    public void setHostname(String s) {
        hostname = s;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpString() {
        return ipAddress.getHostAddress();
    }

    public void setAgent() {
        this.isAgent = true;
    }

    public void setGateway() {
        this.isGateway = true;
    }

    public boolean isAgent() {
        return this.isAgent;
    }

    public boolean isGateway() {
        return this.isGateway;
    }
}
