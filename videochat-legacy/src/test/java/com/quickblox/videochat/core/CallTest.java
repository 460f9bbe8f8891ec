/*
 * Runs whole calls between the shared controller and RemoteDevice, a scripted peer that sends and
 * receives chat signaling, UDP datagrams and TCP bytes. The helpers chain in order. acceptCall or
 * acceptedCall opens a session from either side, and swapUdpAddresses trades public addresses.
 * connectOverUdp then pushes one audio packet and advances the main looper so the receiver's check
 * reports ON_CONNECTED. The relay tests let UDP fail and finish over a TCP relay, after which
 * carriesMediaOverTcp checks the framing both ways. tearDown ends every chat and closes the
 * devices.
 */
package com.quickblox.videochat.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.RecordingListener;
import com.quickblox.videochat.RemoteDevice;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.CallType;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.GZIPCompressor;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call connects over UDP or through the TURN relay, carries media, and ends. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Twelve bytes of audio payload. The same array is sent and must come back byte for byte, with
     * its type marker stripped.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private RemoteDevice remote;
    private RemoteDevice other;
    private RecordingListener listener;
    private QBVideoChatController controller;

    @Before
    public void setUp() throws Exception {
        remote = new RemoteDevice();
        listener = new RecordingListener();
        controller = QBVideoChatController.getInstance();
        // The listener and then the message listener are installed for every test, so each test
        // again has what the previous tearDown's onDestroy dropped.
        controller.setQBVideoChatListener(new QBUser(RemoteDevice.LOCAL_ID), listener);
        controller.initQBVideoChatMessageListener();
    }

    @After
    public void tearDown() {
        controller.clearVideoChatsList();
        // stops the audio recorder; the map it drops is made again
        controller.onDestroy();
        controller.getVideoChatListSize();
        remote.close();
        if (other != null) {
            other.close();
        }
    }

    private static Map<String, String> call(String sessionId) {
        // Parameters of a call message. SignalingTest shows callFriend sending callType "1" for
        // VIDEO_AUDIO.
        return Map.of("sessionID", sessionId, "callType", "1");
    }

    private static Map<String, String> address(VideoChatConfig config, String protocol) {
        return Map.of("sessionID", config.getSessionId(), "protocol", protocol);
    }

    private static String sessionOf(Message message) {
        return RemoteDevice.params(message).get("sessionID");
    }

    /**
     * Appends each hex marker, decoded to bytes, after the payload in the order given, building
     * the same wire form the library sends and expects.
     */
    private static byte[] join(byte[] data, String... hexMarkers) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.writeBytes(data);
        for (String marker : hexMarkers) {
            joined.writeBytes(VideoChatUtils.fromHexToByteArray(marker));
        }
        return joined.toByteArray();
    }

    /**
     * A real JPEG encoded from a 4×4 blank bitmap, so it can pass through the library's compress
     * and decode path intact.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    /** The library, as callee, accepts the device's call. */
    private VideoChatConfig acceptCall(RemoteDevice device) throws Exception {
        // nanoTime makes each session ID new, so a test can accept several calls from one or more
        // devices without the sessions colliding.
        device.send(Type.qbvideochat_call, null, call("s" + System.nanoTime()));
        VideoChatConfig config = listener.expect(CallState.ACCEPT, 5000).config;
        // The library answers only after acceptCallByFriend, and the device must then see an
        // acceptCall carrying the same session.
        controller.acceptCallByFriend(config, null);
        assertEquals(config.getSessionId(), sessionOf(device.expect(Type.qbvideochat_acceptCall, 5000)));
        return config;
    }

    /** The library, as caller, connects once the device has accepted its call. */
    private VideoChatConfig acceptedCall() throws Exception {
        VideoChatConfig config = controller.callFriend(new QBUser(RemoteDevice.REMOTE_ID), CallType.VIDEO_AUDIO, null);
        remote.expect(Type.qbvideochat_call, 5000);
        remote.send(Type.qbvideochat_acceptCall, null, call(config.getSessionId()));
        // The accepted config comes from the listener rather than from callFriend. It is the one
        // passed to onAcceptFriendCall to start connecting.
        VideoChatConfig accepted = listener.expect(CallState.ON_ACCEPT_BY_USER, 5000).config;
        controller.onAcceptFriendCall(accepted, null);
        return accepted;
    }

    /** Swaps public UDP addresses with the device; gives the library's. */
    private String swapUdpAddresses(VideoChatConfig config) throws Exception {
        listener.expect(CallState.ON_START_CONNECTING, 5000);
        Message address = remote.expect(Type.qbvideochat_sendPublicAddress, 5000);
        assertEquals("udp", RemoteDevice.params(address).get("protocol"));
        // coturn on 127.0.0.1 maps the library's socket to itself
        String[] addresses = address.getBody().split(",");
        assertEquals(addresses[0], "127.0.0.1:" + addresses[1].split(":")[1]);
        // The device answers with its own UDP address, under the same session and the udp
        // protocol.
        remote.send(Type.qbvideochat_sendPublicAddress, remote.udpAddress(), address(config, "udp"));
        return addresses[0];
    }

    private String connectOverUdp(VideoChatConfig config) throws Exception {
        String address = swapUdpAddresses(config);
        // the suspend packet: its marker, then 0 for a stream that is not suspended
        assertArrayEquals(VideoChatUtils.fromHexToByteArray("B3B3FFFFFFFFFFFFFF00"), remote.receiveUdp());
        // The audio marker goes after the payload, and the listener must receive the payload
        // alone.
        remote.sendUdp(join(AUDIO, VideoChatConstants.UDP_AUDIO_DATA_TYPE), address);
        assertArrayEquals(AUDIO, listener.audio.poll(5, TimeUnit.SECONDS));
        // the receiver's check, 2 s after it started, finds that data came
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        listener.expect(CallState.ON_CONNECTED, 5000);
        return address;
    }

    @Test
    public void udpCallConnectsAsCalleeAndAsCaller() throws Exception {
        connectOverUdp(acceptCall(remote));
        // Ending the callee session first lets the caller session start from an empty chat list.
        controller.clearVideoChatsList();
        connectOverUdp(acceptedCall());
    }

    @Test
    public void mediaReachesBothSidesOverUdp() throws Exception {
        String address = connectOverUdp(acceptCall(remote));
        byte[] jpeg = jpeg();
        controller.sendVideo(jpeg);
        // Video goes out GZIP-compressed with the video marker appended, while audio goes out as
        // is with the audio marker appended.
        assertArrayEquals(join(GZIPCompressor.compress(jpeg), VideoChatConstants.UDP_VIDEO_DATA_TYPE), remote.receiveUdp());
        controller.sendAudio(AUDIO);
        assertArrayEquals(join(AUDIO, VideoChatConstants.UDP_AUDIO_DATA_TYPE), remote.receiveUdp());

        // a first piece of a split frame numbered below the last: nothing is gathered yet to hand on
        remote.sendUdp(join(AUDIO, "FEFDFCFBFAF980"), address);
        // A whole video frame after the stray piece still decodes and reaches the listener, so
        // that piece left nothing that blocks later frames.
        remote.sendUdp(join(GZIPCompressor.compress(jpeg), VideoChatConstants.UDP_VIDEO_DATA_TYPE), address);
        assertArrayEquals(jpeg, listener.video.poll(5, TimeUnit.SECONDS));
    }

    /** After the TCP connection is made: the library's suspend packet, then media both ways. */
    private void carriesMediaOverTcp() throws Exception {
        // Over TCP only the length of the suspend packet is checked.
        assertEquals(VideoChatConstants.SUSPEND_STREAM_LENGTH, remote.readTcp(VideoChatConstants.SUSPEND_STREAM_LENGTH).length);
        byte[] jpeg = jpeg();
        // TCP framing is payload, then type marker, then separator. The same bytes serve both as
        // what the device sends and as what the library must send.
        byte[] audio = join(AUDIO, VideoChatConstants.TCP_AUDIO_DATA_TYPE, VideoChatConstants.TCP_PACKET_SEPARATOR);
        byte[] video = join(GZIPCompressor.compress(jpeg), VideoChatConstants.TCP_VIDEO_DATA_TYPE, VideoChatConstants.TCP_PACKET_SEPARATOR);
        // a stream that starts with a separator
        remote.sendTcp(join(new byte[0], VideoChatConstants.TCP_PACKET_SEPARATOR, VideoChatUtils.bytesToHex(audio)));
        listener.expect(CallState.ON_CONNECTED, 5000);
        assertArrayEquals(AUDIO, listener.audio.poll(5, TimeUnit.SECONDS));
        remote.sendTcp(video);
        assertArrayEquals(jpeg, listener.video.poll(5, TimeUnit.SECONDS));

        controller.sendAudio(AUDIO);
        // The library frames outgoing media exactly like incoming media, so reading an exact byte
        // count yields one whole packet.
        assertArrayEquals(audio, remote.readTcp(audio.length));
        controller.sendVideo(jpeg);
        assertArrayEquals(video, remote.readTcp(video.length));
    }

    @Test
    public void calleeFallsBackToTheRelayTheOtherDeviceAllocates() throws Exception {
        VideoChatConfig config = acceptCall(remote);
        swapUdpAddresses(config);
        remote.receiveUdp();
        // nothing comes over UDP: the receiver's check gives up, and the library switches to TCP
        Message message = null;
        // Each round advances looper time by 500 ms and waits up to 100 ms for any message,
        // skipping other types. It runs at most 50 rounds, which is 25 s of looper time, and stops
        // at p2pIsNotPossible.
        for (int i = 0; i < 50 && (message == null || message.getType() != Type.qbvideochat_p2pIsNotPossible); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            message = remote.poll(100);
        }
        assertEquals(config.getSessionId(), sessionOf(message));
        Message address = remote.expect(Type.qbvideochat_sendPublicAddress, 5000);
        assertEquals("tcp", RemoteDevice.params(address).get("protocol"));

        // The third comma-separated entry of the library's TCP address is handed to the relay for
        // allocation. The relay address returned is sent to the library.
        String relay = remote.allocate(address.getBody().split(",")[2]);
        remote.send(Type.qbvideochat_sendTURNRelayAddress, relay, call(config.getSessionId()));
        // The device then takes the library's connection through the relay.
        remote.acceptRelayed();
        carriesMediaOverTcp();
    }

    @Test
    public void callerAllocatesTheRelayWhenTheOtherDeviceFallsBack() throws Exception {
        VideoChatConfig config = acceptedCall();
        swapUdpAddresses(config);
        // Here the device declares UDP impossible, so the library, as caller, must allocate the
        // relay and send its address for the device to connect through.
        remote.send(Type.qbvideochat_p2pIsNotPossible, null, call(config.getSessionId()));
        remote.send(Type.qbvideochat_sendPublicAddress, remote.tcpAddress(), address(config, "tcp"));

        remote.connectRelay(remote.expect(Type.qbvideochat_sendTURNRelayAddress, 5000).getBody());
        carriesMediaOverTcp();
    }

    @Test
    public void rejectFinishAndTheOtherDevicesStop() throws Exception {
        remote.send(Type.qbvideochat_call, null, call("s-601"));
        // Rejecting an incoming call sends rejectCall for that call's session.
        controller.rejectCall(listener.expect(CallState.ACCEPT, 5000).config);
        assertEquals("s-601", sessionOf(remote.expect(Type.qbvideochat_rejectCall, 5000)));

        VideoChatConfig config = acceptCall(remote);
        // finishVideoChat both sends stopCall to the device and removes the session from the
        // controller.
        controller.finishVideoChat(config);
        assertEquals(config.getSessionId(), sessionOf(remote.expect(Type.qbvideochat_stopCall, 5000)));
        assertNull(controller.getVideoChatBySessionID(config.getSessionId()));

        config = acceptCall(remote);
        // A stopCall from the device reaches the listener as ON_CALL_END for the same session.
        remote.send(Type.qbvideochat_stopCall, null, call(config.getSessionId()));
        assertEquals(config.getSessionId(), listener.expect(CallState.ON_CALL_END, 5000).config.getSessionId());
    }

    @Test
    public void otherFinishingCallsDoWhatTheirCommentsSay() throws Exception {
        // A second device with ID 3, so two sessions can be open at once.
        other = new RemoteDevice(3);
        VideoChatConfig first = acceptCall(remote);
        VideoChatConfig second = acceptCall(other);
        // removeExtraVideoChats keeps only the given chat and sends stopCall for every other one.
        controller.removeExtraVideoChats(second);
        assertEquals(first.getSessionId(), sessionOf(remote.expect(Type.qbvideochat_stopCall, 5000)));
        assertNotNull(controller.getVideoChatBySessionID(second.getSessionId()));
        assertEquals(1, controller.getVideoChatListSize());

        // finishActiveVideoChat ends the one remaining chat and empties the list.
        controller.finishActiveVideoChat();
        assertEquals(second.getSessionId(), sessionOf(other.expect(Type.qbvideochat_stopCall, 5000)));
        assertEquals(0, controller.getVideoChatListSize());

        first = acceptCall(remote);
        second = acceptCall(other);
        // clearVideoChatsList stops every open chat, one stopCall per device.
        controller.clearVideoChatsList();
        assertEquals(first.getSessionId(), sessionOf(remote.expect(Type.qbvideochat_stopCall, 5000)));
        assertEquals(second.getSessionId(), sessionOf(other.expect(Type.qbvideochat_stopCall, 5000)));
        assertEquals(0, controller.getVideoChatListSize());

        // onDestroy finishes the chats and drops the controller's signaling listener (the cancel
        // goes unheard) and the map, which finishActiveVideoChat makes again, so calls are still heard
        first = acceptCall(remote);
        controller.onDestroy();
        assertEquals(first.getSessionId(), sessionOf(remote.expect(Type.qbvideochat_stopCall, 5000)));
        controller.finishActiveVideoChat();
        listener.states.clear();
        remote.send(Type.qbvideochat_cancelCall, null, Map.of());
        remote.send(Type.qbvideochat_call, null, call("s-602"));
        assertEquals(CallState.ACCEPT, listener.states.poll(5, TimeUnit.SECONDS).callState);
    }

    @Test
    public void whileSpeakingARepeatedCallFromAnOpponentIsIgnored() throws Exception {
        other = new RemoteDevice(3);
        acceptCall(remote);
        // While speaking, a new call from the device already in the call is ignored, but a
        // different device's call still gets through.
        controller.setSpeaking(true);
        remote.send(Type.qbvideochat_call, null, call("s-701"));
        other.send(Type.qbvideochat_call, null, call("s-702"));
        // one delivery thread: the opponent's call was handled first, and ignored
        assertEquals("s-702", listener.expect(CallState.ACCEPT, 5000).config.getSessionId());

        controller.setSpeaking(false);
        // Once speaking is cleared, a call from the same device is accepted again.
        remote.send(Type.qbvideochat_call, null, call("s-703"));
        assertEquals("s-703", listener.expect(CallState.ACCEPT, 5000).config.getSessionId());
    }
}
