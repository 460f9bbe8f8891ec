/*
 * Checks three helpers on their own, with no chat or connection: reading ICE servers from a
 * bundled asset, moving a chosen audio codec first in an SDP, and turning a display rotation into
 * the orientation sent to the opponent.
 */
package com.quickblox.videochat.webrtc.utils;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/** The rules the WebRTC chat rests on: ICE servers asset, codec order, orientations. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void iceServersComeFromTheShippedAsset() throws Exception {
        // The asset must give one server with empty username and password.
        List<PeerConnection.IceServer> servers =
                IceServersUtility.readIceFromAsset("pc_config.txt", RuntimeEnvironment.getApplication());
        assertEquals(1, servers.size());
        assertEquals("turn:127.0.0.1:3478", servers.get(0).uri);
        assertEquals("", servers.get(0).username);
        assertEquals("", servers.get(0).password);
    }

    @Test
    public void chosenAudioCodecMovesFirstOnTheAudioLine() {
        // Audio payloads are listed as 111 103 0; choosing ISAC_16000 moves 103, its rtpmap
        // payload, to the front of the audio line. ISAC_32000 has no rtpmap line here, so the SDP
        // stays as it was, and the video line is never touched.
        String sdp = "v=0\r\nm=audio 9 RTP/SAVPF 111 103 0\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n"
                + "m=video 9 RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";
        SessionDescrpitionBuilder builder = new SessionDescrpitionBuilder();
        assertEquals(sdp.replace("111 103 0", "103 111 0"), builder.parse(sdp, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000));
        assertEquals(sdp, builder.parse(sdp, ISessionDescriptionParser.AUDIO_CODEC.ISAC_32000));
    }

    /** The orientation sent to the opponent turns its view as far as the local picture is turned. */
    @Test
    public void sentOrientationMatchesTheLocalRotation() {
        // One Configuration is reused and its orientation changed in place; all eight pairs of
        // orientation and rotation index 0 to 3 must give the same degrees from both helpers.
        Configuration configuration = new Configuration();
        for (int orientation : new int[]{Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE}) {
            configuration.orientation = orientation;
            for (int rotation = 0; rotation < 4; rotation++) {
                assertEquals("orientation " + orientation + ", rotation " + rotation,
                        ScreenUtils.defineAndroidRotation(rotation, configuration),
                        ScreenUtils.defineRotation(rotation, configuration).getDegreeAndroidRotation());
            }
        }
    }
}
