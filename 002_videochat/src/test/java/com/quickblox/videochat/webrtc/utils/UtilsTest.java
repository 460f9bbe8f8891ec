package com.quickblox.videochat.webrtc.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/** The rules the WebRTC chat's jobs rest on: its ICE servers asset. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void iceServersComeFromTheShippedAsset() throws Exception {
        List<PeerConnection.IceServer> servers =
                IceServersUtility.readIceFromAsset("pc_config.txt", RuntimeEnvironment.getApplication());
        assertEquals(1, servers.size());
        assertEquals("turn:127.0.0.1:3478", servers.get(0).uri);
        assertEquals("", servers.get(0).username);
        assertEquals("", servers.get(0).password);
    }
}
