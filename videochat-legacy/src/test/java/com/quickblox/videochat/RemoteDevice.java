/*
 * Plays the opponent in tests. The constructor logs the getInstance() chat service in as LOCAL_ID
 * and this device's own service in as the given id, then queues every signaling message it
 * receives; send addresses messages to LOCAL_ID with the parameters in an extraParams extension.
 * The network methods repeat the library's TURN steps by hand: binding to build an address body,
 * allocating a relay with a permission for the peer, and accepting or dialling a relayed
 * connection. close shuts whatever sockets were opened.
 */
package com.quickblox.videochat;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.utils.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.objects.MessageExtension;
import com.quickblox.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.videochat.model.utils.TurnMessagesProcessor;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;

/**
 * The other phone in a legacy call: its own connection to the stand-in chat, sending and reading
 * the same signaling messages that the library does, and its own sockets: a UDP socket bound on the
 * TURN server, and a TURN-over-TCP client built from the library's TURN messages.
 */
public class RemoteDevice {

    /**
     * Every message send writes goes to LOCAL_ID; REMOTE_ID is this device's default identity.
     */
    public static final int LOCAL_ID = 1;
    public static final int REMOTE_ID = 2;

    private static final InetSocketAddress TURN_SERVER = new InetSocketAddress(VideoChatConstants.SERVER_IP,
            VideoChatConstants.SERVER_PORT);

    public final QBChatService chat = new QBChatService();
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    private DatagramSocket udp;
    private Socket control;
    private Socket tcp;

    public RemoteDevice() {
        this(REMOTE_ID);
    }

    public RemoteDevice(int id) {
        QBChatService.getInstance().login(new QBUser(LOCAL_ID));
        chat.login(new QBUser(id));
        // Queued regardless of sender or type; expect and poll do the choosing.
        chat.getVideoChatSignalingManager().addSignalingListener((signaling, message) -> received.add(message));
    }

    public void send(Message.Type type, String body, Map<String, String> params) throws Exception {
        // The name and empty namespace that VideoChatUtils.getExtraParams reads back; a null value
        // leaves its key out, since setValue removes it.
        MessageExtension extension = new MessageExtension("extraParams", "");
        for (Map.Entry<String, String> param : params.entrySet()) {
            extension.setValue(param.getKey(), param.getValue());
        }
        Message message = new Message();
        message.setType(type);
        message.setBody(body);
        message.addExtension(extension);
        message.setTo(Utils.getJid(LOCAL_ID));
        chat.getVideoChatSignalingManager().sendSignalMessage(message);
    }

    /** The next message of this type, skipping others; fails after the timeout. */
    public Message expect(Message.Type type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // As in RecordingListener.expect, only the remaining time is waited, and messages of
            // other types are dropped from the queue.
            Message message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (message == null) {
                throw new AssertionError("no " + type + " within " + timeoutMs + " ms");
            }
            if (message.getType() == type) {
                return message;
            }
        }
    }

    public Message poll(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static Map<String, String> params(Message message) {
        // Reads only the first extension; a message without one makes next() throw.
        return VideoChatUtils.getExtraParams(message.getExtensions().iterator().next().toXML().toString());
    }

    /** Binds a new UDP socket on the TURN server; gives the body of its address message. */
    public String udpAddress() throws IOException {
        // Any free loopback port; the five-second timeout turns a lost response into an exception
        // instead of a hang.
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        udp.setSoTimeout(5000);
        byte[] request = TurnMessagesGenerator.getBindingRequestMessage();
        udp.send(new DatagramPacket(request, request.length, TURN_SERVER));
        DatagramPacket response = new DatagramPacket(new byte[500], 500);
        udp.receive(response);
        return address(Arrays.copyOf(response.getData(), response.getLength()), udp.getLocalPort());
    }

    /** Binds over TCP on the TURN server; gives the body of its address message. */
    public String tcpAddress() throws IOException {
        // try-with-resources closes the binding connection once the response is read; only its
        // local port is kept.
        try (Socket binding = new Socket(TURN_SERVER.getAddress(), TURN_SERVER.getPort())) {
            return address(request(binding, TurnMessagesGenerator.getBindingRequestMessage()), binding.getLocalPort());
        }
    }

    /** "/publicIp:publicPort,/localIp:localPort,XOR-MAPPED-ADDRESS in hex", from a binding response. */
    private static String address(byte[] bindingResponse, int localPort) throws IOException {
        // Decodes as TcpBindingRequestRunnable.getFullAddress does, but the public ip comes from
        // InetAddress.toString, which already starts with a slash, and the local ip is fixed at
        // 127.0.0.1.
        byte[] xor = TurnMessagesProcessor.processBindingResponse(bindingResponse);
        byte[] cookie = TurnMessagesGenerator.generateMagicCookie();
        byte[] ip = new byte[4];
        for (int i = 0; i < ip.length; i++) {
            ip[i] = (byte) (xor[4 + i] ^ cookie[i]);
        }
        // Since & binds tighter than |, this reads as (A << 8) | (B & 0xFF) with A already masked;
        // un-xored bytes 0x1F and 0x90 give 0x1F90, port 8080.
        int port = ((xor[2] ^ cookie[0]) & 0xFF) << 8 | (xor[3] ^ cookie[1]) & 0xFF;
        return InetAddress.getByAddress(ip) + ":" + port + ",/127.0.0.1:" + localPort + "," + VideoChatUtils.bytesToHex(xor);
    }

    public void sendUdp(byte[] packet, String ipPort) throws IOException {
        String[] address = ipPort.split(":");
        udp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
    }

    public byte[] receiveUdp() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[60000], 60000);
        udp.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Allocates a TCP relay with a permission for the peer's XOR address (hex); gives the relay "ip:port". */
    public String allocate(String peerXorAddress) throws IOException {
        // Kept open in a field: TURN over TCP ties the allocation to this control connection, and
        // acceptRelayed reads the ConnectionAttempt from it.
        control = new Socket(TURN_SERVER.getAddress(), TURN_SERVER.getPort());
        control.setSoTimeout(5000);
        String relay = TurnMessagesProcessor.processAllocationRequest(request(control,
                TurnMessagesGenerator.getAllocationRequestMessage()));
        // The peer's XOR-MAPPED-ADDRESS goes back to the server unchanged; the permission response
        // is read but not inspected.
        request(control, TurnMessagesGenerator.getGetPermissionRequestMessage(VideoChatUtils.fromHexToByteArray(peerXorAddress)));
        return relay;
    }

    /** Waits for the ConnectionAttempt of the peer that dialled the relay and binds a new connection to it. */
    public void acceptRelayed() throws IOException {
        // Blocks on the control connection, up to its five-second timeout, until the server
        // reports an incoming connection.
        byte[] connectionId = TurnMessagesProcessor.processConnectionAttempt(read(control));
        // The bind needs a new connection, not the control one; after the response, this
        // connection carries the peer's raw data for sendTcp and readTcp.
        tcp = new Socket(TURN_SERVER.getAddress(), TURN_SERVER.getPort());
        tcp.setSoTimeout(5000);
        request(tcp, TurnMessagesGenerator.getConnectionBindRequestMessage(connectionId));
    }

    /** Dials a relay address "ip:port" that the peer allocated. */
    public void connectRelay(String ipPort) throws IOException {
        String[] address = ipPort.split(":");
        tcp = new Socket(address[0], Integer.parseInt(address[1]));
        tcp.setSoTimeout(5000);
    }

    public void sendTcp(byte[] data) throws IOException {
        tcp.getOutputStream().write(data);
    }

    public byte[] readTcp(int length) throws IOException {
        byte[] data = new byte[length];
        // A fresh DataInputStream per call loses nothing, as it reads no further ahead; readFully
        // throws on end of stream or on timeout.
        new DataInputStream(tcp.getInputStream()).readFully(data);
        return data;
    }

    private static byte[] request(Socket socket, byte[] message) throws IOException {
        // The next whole message on the connection is taken as the response to this request.
        socket.getOutputStream().write(message);
        return read(socket);
    }

    /** One whole STUN message: the 20-byte header, then as many bytes as its length field says. */
    private static byte[] read(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] message = new byte[20];
        in.readFully(message);
        // Header bytes 2 and 3 are the big-endian body length; for 0x00 0x0C the array grows to 32
        // bytes and 12 more are read.
        message = Arrays.copyOf(message, 20 + ((message[2] & 0xFF) << 8 | message[3] & 0xFF));
        in.readFully(message, 20, message.length - 20);
        return message;
    }

    public void close() {
        chat.logout();
        // Closed one by one, skipping those never opened, so a failure on one does not keep the
        // rest open.
        for (Closeable socket : new Closeable[]{udp, control, tcp}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
