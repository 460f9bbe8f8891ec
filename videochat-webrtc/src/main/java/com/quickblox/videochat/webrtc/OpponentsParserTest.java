/*
 * Runs a JUnit 3 test that feeds a fixed XML signaling payload through the chat message extension
 * provider and logs what comes back. Before each test, setUp builds a fresh OpponentsParser, a
 * reference list of IDs 0 and 1, and the matching XML string. The test makes a namespace-aware
 * pull parser over the ICE candidates payload and registers the opponents and candidates property
 * parsers. It then moves the parser to the root start tag and hands it to the provider. Finally it
 * reads the candidates list back and logs each entry, failing on any exception.
 */
package com.quickblox.videochat.webrtc;

import android.util.Log;

import com.quickblox.chat.model.QBChatMessageExtension;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.webrtc.IceCandidate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpponentsParserTest extends TestCase {

    private OpponentsParser parser;
    private List<Integer> testOpponetsIDsList;
    /**
     * Expected XML for the reference list of IDs 0 and 1 built in setUp.
     */
    private String checkString;
    private static final String CHAT_MESSGAE_EXTENSION = "<extraParams><callType>1</callType>" +
            "<platform>android</platform><callerID>2436269</callerID>" +
            "<signalType>call</signalType><moduleIdentifier>WebRTCVideoChat</moduleIdentifier>" +
            "<sessionID>7c525dc2-3bd0-424b-8817-63d811da3038</sessionID>" +
            "<version_sdk>2.1</version_sdk><opponentsIDs><opponentID>2436266</opponentID>" +
            "<opponentID>2436265</opponentID></opponentsIDs></extraParams>";

    /**
     * The same call payload as above, but with the jabber:client namespace declared on the root
     * element.
     */
    private static final String CHAT_MESSGAE_EXTENSION2 = "<extraParams xmlns='jabber:client'><callType>1</callType>" +
            "<platform>android</platform><callerID>2436269</callerID>" +
            "<signalType>call</signalType><moduleIdentifier>WebRTCVideoChat</moduleIdentifier>" +
            "<sessionID>a1cb2115-6dc8-4510-bce8-6d556973fbc4</sessionID>" +
            "<version_sdk>2.1</version_sdk><opponentsIDs><opponentID>2436266</opponentID>" +
            "<opponentID>2436265</opponentID></opponentsIDs></extraParams>";

    /**
     * An iceCandidates signal with three candidates, all with sdpMLineIndex 0 and sdpMid audio,
     * plus one opponent ID; this is the payload the test parses.
     */
    private static final String CANDIDATES_MESSGAE_EXTENSION = "<extraParams xmlns='jabber:client'><callType>1</callType>" +
            "<platform>android</platform><callerID>2436269</callerID>" +
            "<signalType>iceCandidates</signalType><moduleIdentifier>WebRTCVideoChat</moduleIdentifier>" +
            "<sessionID>671bf17a-dfb5-49d5-9634-48bcfab08833</sessionID>" +
            "<version_sdk>2.1</version_sdk><iceCandidates><iceCandidate><sdpMLineIndex>0</sdpMLineIndex>" +
            "<sdpMid>audio</sdpMid><candidate>candidate:1420960641 1 udp 2122260223 192.168.1.127 60777 typ " +
            "host generation 0</candidate></iceCandidate><iceCandidate><sdpMLineIndex>0</sdpMLineIndex>" +
            "<sdpMid>audio</sdpMid><candidate>candidate:1420960641 1 udp 2122260223 192.168.1.127 " +
            "60345 typ host generation 0</candidate></iceCandidate><iceCandidate><sdpMLineIndex>0</sdpMLineIndex>" +
            "<sdpMid>audio</sdpMid><candidate>candidate:1420960641 1 udp 2122260223 192.168.1.127 60435 typ " +
            "host generation 0</candidate></iceCandidate></iceCandidates><opponentsIDs><opponentID>2436266</opponentID></opponentsIDs></extraParams>";

    public OpponentsParserTest() {
    }

    public OpponentsParserTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Runs TestCase's own setup before this test's fields are set, so each test starts from
        // fresh state.
        super.setUp();
        parser = new OpponentsParser();
        //create test opponent IDs list
        testOpponetsIDsList = new ArrayList<Integer>();
        // Adds 0 and 1, the same IDs that appear in checkString.
        for (int i = 0; i < 2; i++) {
            testOpponetsIDsList.add(i);
        }

        checkString = "<opponentsIDs><opponentID>0</opponentID><opponentID>1</opponentID></opponentsIDs>";
    }

    public void testParseMessageExtension() throws InterruptedException {
        XmlPullParser testParser = null;
        try {
            XmlPullParserFactory reflectionFactory = XmlPullParserFactory.newInstance();
            reflectionFactory.setNamespaceAware(true);

            testParser = reflectionFactory.newPullParser();
            // Namespace processing makes getNamespace report the URI declared on extraParams.
            testParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            testParser.setInput(new StringReader(CANDIDATES_MESSGAE_EXTENSION));
        } catch (XmlPullParserException e) {
            Log.e("Result", e.getMessage());
        }

        // Registered before parseExtension runs, so the provider can look up these parsers by
        // field name while it reads the payload.
        QBChatMessageExtension.registerComplexPropertyParser(QBSignalingSpec.QBSignalField.OPPONENTS.getValue(), new OpponentsParser());
        QBChatMessageExtension.registerComplexPropertyParser(QBSignalingSpec.QBSignalField.CANDIDATES.getValue(), new IceCandidateParser());
        QBChatMessageExtension.Provider provider = new QBChatMessageExtension.Provider();
        try {
            int eventType = 0;
            // Skips START_DOCUMENT until the first start tag, here extraParams, because the
            // provider expects to start at the root element.
            do {
                eventType = testParser.next();
            } while (eventType != XmlPullParser.START_TAG);

            Log.i("Result", testParser.getName());
            Log.i("Result", testParser.getNamespace());

            QBChatMessageExtension packetExtension = (QBChatMessageExtension) provider.parseExtension(testParser);

            Log.d("Result", packetExtension.getProperties().toString());

            // Unchecked cast of the candidates value; a null value or a wrong type throws inside
            // the try and fails the test.
            List<IceCandidate> candidates = (List<IceCandidate>) packetExtension.getComplexProperty(QBSignalingSpec.QBSignalField.CANDIDATES.getValue());
            for (IceCandidate candidate : candidates) {
                // Logs only the first 20 characters of each sdp; a shorter sdp would throw and
                // fail the test.
                Log.d("Result", "Received ice candidate:" + candidate.sdpMid + " " + candidate.sdpMLineIndex + " " + candidate.sdp.substring(0, 20));
            }
        } catch (Exception e) {
            Log.e("Result", e.getMessage());
            fail("Parsing the extension failed: " + e);
        }

        // Keeps the test thread waiting three seconds after parsing before the test returns.
        Thread.sleep(3000);
    }

    /**
     * Checks one direction only: true when every given ID is in the reference list, so an empty
     * list or a subset such as [1] returns true.
     */
    private boolean isOpponentsIDListEquals(List<Integer> opponentsIDsList) {
        boolean result = true;
        for (Integer opponentID : opponentsIDsList) {
            if (!testOpponetsIDsList.contains(opponentID)) {
                result = false;
                break;
            }
        }
        return result;
    }
}
