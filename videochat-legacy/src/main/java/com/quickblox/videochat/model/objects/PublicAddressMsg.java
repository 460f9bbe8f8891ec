/*
 * Holds the five parts of a public address message as unconverted strings; the local ip and port
 * have setters but no getters, so here they are only seen through toString.
 */
package com.quickblox.videochat.model.objects;

/**
 * The opponent's addresses as VideoChatUtils.parseToPublicAddressMsg reads them from a public
 * address message: public ip and port, local ip and port, and the hex of the XOR-MAPPED-ADDRESS
 * value.
 */
public class PublicAddressMsg {

    /**
     * Kept as text, so nothing here checks that a port is numeric or an ip well formed.
     */
    private String ip;
    private String port;
    private String localIp;
    private String localPort;
    private String xorAddress;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }

    public String getXorAddress() {
        return xorAddress;
    }

    public void setXorAddress(String xorAddress) {
        this.xorAddress = xorAddress;
    }

    @Override
    public String toString() {
        return "PublicAddressMsg{ip=" + ip + ", port=" + port + ", localIp=" + localIp
                + ", localPort=" + localPort + ", xorAddress=" + xorAddress + "}";
    }
}
