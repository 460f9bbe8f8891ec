/*
 * Performs a STUN binding request over UDP on a worker thread. sendBindingRequest sends the
 * request from a new datagram socket and blocks for one reply. processBindingResponse reads the
 * public address from fixed offsets in that reply and joins it with the local address and port.
 * The listener gets the still-open socket and the combined string, so the same socket can later
 * carry packets. If sending or receiving fails, the socket is closed and the listener is never
 * called.
 */
package com.quickblox.videochat.core.stun.requests;

import com.quickblox.videochat.core.stun.requests.listeners.OnUdpBindingRequestListener;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.TurnMessagesGenerator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UdpBindingRequestRunnable implements Runnable {

    private OnUdpBindingRequestListener listener;
    private DatagramSocket dataSocket;

    public UdpBindingRequestRunnable(OnUdpBindingRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Debugger.logConnection("BindingRequestByUdp");

        byte[] responseData = sendBindingRequest();
        Debugger.logConnection("responseData == null 1: " + (responseData == null));
        if (responseData == null) {
            return;
        }
        String fullAddress = processBindingResponse(responseData);
        Debugger.logConnection("fullAddress 2: " + fullAddress + " " + (dataSocket == null));

        listener.onComplete(dataSocket, fullAddress);
        Debugger.logConnection("here 3");
    }

    private byte[] sendBindingRequest() {
        byte[] bindingRequestArray = TurnMessagesGenerator.getBindingRequestMessage();

        try {
            // No port is given, so the socket binds to any free local port, and that port is
            // reported as the local address.
            dataSocket = new DatagramSocket();

            // receiving buffer
            byte[] buf = new byte[128];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);

            // send request
            DatagramPacket out = new DatagramPacket(bindingRequestArray, bindingRequestArray.length,
                    InetAddress.getByName(VideoChatConstants.SERVER_IP),
                    VideoChatConstants.SERVER_PORT);
            dataSocket.send(out);
            dataSocket.receive(dp);

            // getData returns the whole 128-byte buffer rather than just the received length, so
            // bytes past the reply stay zero.
            return dp.getData();
        } catch (Exception e) {
            e.printStackTrace();
            if (dataSocket != null) dataSocket.close();
        }

        return null;
    }

    private String processBindingResponse(byte[] responseArray) {
        byte[] ip = new byte[4];
        // The offsets assume the reply's layout: port bytes at 38–39 and IPv4 bytes at 40–43,
        // copied as they are.
        System.arraycopy(responseArray, 40, ip, 0, 4);

        try {
            InetAddress inet4Address = Inet4Address.getByAddress(ip);
            byte[] portArray = new byte[2];

            System.arraycopy(responseArray, 38, portArray, 0, 2);
            int port = twoBytesToInteger(portArray);

            String xorMappedAddress = inet4Address.toString().replace("/", "") + ":" + port;
            String localAddress = getLocalIpAddress() + ":" + dataSocket.getLocalPort();


            return xorMappedAddress + "," + localAddress + "," + "0001cb03 714e44b4";

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or "" when there
     * is none or the interfaces cannot be listed.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println("ex: " + ex.toString());
        }
        return "";
    }

    /**
     * Reads two bytes as an unsigned big-endian value, and masking with 0xff stops negative bytes
     * from sign-extending. Example: 0x1F and 0x90 (byte -112) give (31 << 8) + 144 = 8080.
     */
    private int twoBytesToInteger(byte[] value) {
        int highByte = value[0] & 0xff;
        int lowByte = value[1] & 0xff;

        return (highByte << 8) + lowByte;
    }

}
