/*
 * Learns this device's public TCP address from one STUN binding exchange on a short-lived socket.
 * run connects with a time limit, sends the binding request through the inherited
 * sendRequestToTurn, takes the XOR-MAPPED-ADDRESS value from the response and closes the socket
 * before judging the result, so the socket is released on every path. getFullAddress then undoes
 * the xor to get the public ip and port and joins them with the local end of that socket.
 */
package com.quickblox.videochat.core.stun.requests;

import com.quickblox.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Runs on its own thread. Sends one STUN binding request to the TURN server over TCP and reports
 * this side's public address as "/publicIp:publicPort,/localIp:localPort,xorAddressHex", the body
 * of the public address message. xorAddressHex is the hex of the 8-byte XOR-MAPPED-ADDRESS value
 * (reserved, family, port and address, all still xor-ed), which the opponent puts unchanged into
 * its CreatePermission request. On failure, or when interrupted by stopConnecting, the listener
 * is not called.
 */
public class TcpBindingRequestRunnable extends TcpRequestRunnable {

    /**
     * Limit for connect; past it connect throws and run goes on with the unconnected socket.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Reserved and family take two bytes, port two, IPv4 address four; an IPv6 value is longer and
     * counts as a failure.
     */
    private static final int XOR_ADDRESS_LENGTH = 8;

    private OnBindingRequestListener listener;

    public TcpBindingRequestRunnable(OnBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Debugger.logConnection("BindingRequestByTcp");

        Socket bindingSocket = new Socket();
        try {
            bindingSocket.connect(new InetSocketAddress(VideoChatConstants.SERVER_IP,
                    VideoChatConstants.SERVER_PORT), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            // sendRequestToTurn then returns null for the unconnected socket
            Debugger.logError(e);
        }

        byte[] bindingResponseArray = sendRequestToTurn(bindingSocket,
                TurnMessagesGenerator.getBindingRequestMessage());
        byte[] xorAddress = TurnMessagesProcessor.processBindingResponse(bindingResponseArray);

        // Read before close, so they describe the connection that did the binding.
        InetAddress localAddress = bindingSocket.getLocalAddress();
        int localPort = bindingSocket.getLocalPort();
        // The binding connection is needed no longer; the relay uses new connections.
        try {
            bindingSocket.close();
        } catch (IOException e) {
            Debugger.logError(e);
        }

        // Checked only after close, so a run stopped by an interrupt still releases its socket and
        // never reaches the listener.
        if (xorAddress == null || xorAddress.length != XOR_ADDRESS_LENGTH || Thread.currentThread().isInterrupted()) {
            Debugger.logConnection("TCP binding failed");
            return;
        }

        String fullAddress;
        try {
            fullAddress = getFullAddress(xorAddress, localAddress, localPort);
        } catch (UnknownHostException e) {
            Debugger.logError(e);
            return;
        }
        Debugger.logConnection("fullAddress: " + fullAddress);
        listener.onComplete(fullAddress, localAddress, localPort);
    }

    private String getFullAddress(byte[] xorAddress, InetAddress localAddress, int localPort)
            throws UnknownHostException {
        // Must be the same four bytes the server xor-ed with; & 0xFF keeps a byte such as 0xC8 at
        // 200 rather than -56 once widened to int, so the shifted port stays in 0 to 65535.
        byte[] magicCookie = TurnMessagesGenerator.generateMagicCookie();

        // X-Port is the port xor-ed with the cookie's two most significant bytes
        int port = (((xorAddress[2] ^ magicCookie[0]) & 0xFF) << 8) | ((xorAddress[3] ^ magicCookie[1]) & 0xFF);

        // X-Address is the IPv4 address xor-ed with the whole cookie
        byte[] ip = new byte[4];
        // Bytes 4 to 7 of the value are the address, each xor-ed with the cookie byte at the same
        // index.
        for (int i = 0; i < ip.length; i++) {
            ip[i] = (byte) (xorAddress[4 + i] ^ magicCookie[i]);
        }
        String publicIp = InetAddress.getByAddress(ip).getHostAddress();

        // The slashes match InetAddress.toString for an address with no host name, the form
        // RemoteDevice.address also produces; the hex is the value still xor-ed.
        return "/" + publicIp + ":" + port + ",/" + localAddress.getHostAddress() + ":" + localPort + ","
                + VideoChatUtils.bytesToHex(xorAddress);
    }
}
