/*
 * Static helpers for a video chat layer. They parse XMPP sender ids, relay "host:port" strings,
 * comma-separated address bodies and message extension XML into values, session ids and the
 * transfer protocol. They convert between hex strings and bytes, which also builds the public
 * marker arrays when the class loads. They also read the camera count, the device name and preview
 * sizes.
 */
package com.quickblox.videochat.model.utils;

import android.hardware.Camera;
import android.os.Build;

import com.quickblox.videochat.model.objects.PublicAddressMsg;
import com.quickblox.videochat.model.objects.VideoChatTransferProtocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoChatUtils {

    /**
     * Indexed by a 4-bit nibble (0–15) in bytesToHex to give one uppercase digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * For "42-7@host/res", splitting at '@' gives "42-7", then at '-' gives "42", which parses to
     * 42; a non-numeric prefix throws NumberFormatException.
     */
    public static int getSenderId(String fullJid) {
        return Integer.parseInt(fullJid.split("@")[0].split("-")[0]); // sender id is the part before '-' and '@'
    }

    public static byte[] videoAddedData = fromHexToByteArray("F1F2F3F4");
    // 4 bytes
    public static byte[] audioAddedData = fromHexToByteArray("F5F6F7F8");

    /**
     * The suspendStream marker below ends with these same eight bytes, after two leading bytes,
     * for ten bytes in all.
     */
    public static byte[] tcpPacketSeparator = fromHexToByteArray("FFFFFFFFFFFFFFFF");
    // 8 bytes

    public static byte[] suspendStream = fromHexToByteArray("B3B3FFFFFFFFFFFFFFFF");

    /**
     * Compares with InetAddress.equals, so a null myAddress throws NullPointerException.
     */
    public static boolean isEqual(InetAddress myAddress, InetAddress opponentAddress) {
        return myAddress.equals(opponentAddress);
    }

    /**
     * For "h:3478" this returns "h"; a string with no colon comes back whole.
     */
    public static String getRelayIp(String relayAddress) {

        return relayAddress.split(":")[0];
    }

    /**
     * For "h:3478" this returns 3478; with no colon, index 1 is absent and an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int getRelayPort(String relayAddress) {

        return Integer.parseInt(relayAddress.split(":")[1]);
    }

    /**
     * The body needs three comma-separated fields: public "ip:port", local "ip:port" and the xor
     * address. Slashes are removed from both address fields, but spaces only from the public ip
     * and the xor field. Fewer fields or a missing colon throws ArrayIndexOutOfBoundsException.
     */
    public static PublicAddressMsg parseToPublicAddressMsg(String body) {

        String data[] = body.split(",");
        PublicAddressMsg publicAddressMsg = new PublicAddressMsg();

        publicAddressMsg.setIp(data[0].replace("/","").split(":")[0].replace(" ",""));
        publicAddressMsg.setPort(data[0].replace("/","").split(":")[1]);
        publicAddressMsg.setLocalIp(data[1].split(":")[0].replace("/",""));
        publicAddressMsg.setLocalPort(data[1].split(":")[1]);
        publicAddressMsg.setXorAddress(data[2].replace(" ",""));

        Debugger.logConnection(publicAddressMsg.toString());

        return publicAddressMsg;
    }

    /**
     * Needs an even length, since each step reads two characters and an odd length overruns
     * charAt. For "A1": 10<<4 = 160, plus 1 gives 161, which is stored as byte -95.
     */
    public static byte[] fromHexToByteArray(String hex) {

        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {

        // Null yields the literal "0x00", while real input yields bare digits with no prefix.
        if (bytes == null) {
            return "0x00";
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension, so byte -95 becomes 161, giving nibbles A and 1, hence
            // "A1".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Keys are local element names, and a repeated name overwrites the earlier value. For
     * "<a><b>x</b></a>", the entry b=x is stored, and nothing is stored for a, because key is
     * still "b" when a closes.
     */
    public static HashMap<String, String> getExtraParams(String extraParams){

        // Each element's closing tag stores its name with the text seen since it opened; a parent's
        // closing tag stores nothing. Parse errors return whatever was collected so far.
        HashMap<String, String> extraParamsHashMap = new HashMap<String, String>();
        String key = "";
        String value = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(extraParams));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    key = xpp.getName();
                    value = "";
                } else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals(key)) {
                    extraParamsHashMap.put(key, value);
                } else if(eventType == XmlPullParser.TEXT) {
                    // Only the latest text event is kept, so text that is split into several
                    // events keeps its last piece.
                    value = xpp.getText();
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException ignore) {
            ignore.printStackTrace();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        return extraParamsHashMap;
    }


    /**
     * Only the first extension's XML is read. Exactly "udp" maps to UDP, and anything else,
     * including "UDP", maps to TCP. With no extension the iterator throws NoSuchElementException,
     * and with no protocol tag indexing throws.
     */
    public static VideoChatTransferProtocol getTransferProtocol(Message message){

        //<protocol>tcp</protocol>
        String protocol = message.getExtensions().iterator().next().toXML().toString().split("<protocol>")[1].split("</protocol>")[0];

        VideoChatTransferProtocol videoChatTransferProtocol;
        if(protocol.equals(VideoChatTransferProtocol.UDP.name().toLowerCase())) {
            videoChatTransferProtocol = VideoChatTransferProtocol.UDP;
        } else {
            videoChatTransferProtocol = VideoChatTransferProtocol.TCP;
        }

        return videoChatTransferProtocol;
    }

    public static String getSessionID(Message message) {

        Debugger.logConnection("getSessionID: " + message.toXML());

        Collection<ExtensionElement> extensions = message.getExtensions();
        Iterator<ExtensionElement> iterator = extensions.iterator();
        if (extensions != null && iterator.hasNext()) {
            String extraParams = iterator.next().toXML().toString();
            // A split length above 1 means the opening tag occurs; otherwise this falls through to
            // the empty string.
            if (extraParams.split("<sessionID>").length > 1) {
                return  extraParams.split("<sessionID>")[1].split("</sessionID>")[0];
            }
        }
        return "";
    }

    /**
     * Milliseconds since the epoch as a decimal string, so calls in the same millisecond return
     * the same value.
     */
    public static String generateSessionId() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static int getNumberOfCameras() {
        try {
            // Platforms without this method raise NoSuchMethodError, which is reported as zero
            // cameras.
            return Camera.getNumberOfCameras();
        } catch (NoSuchMethodError err) {
            return 0;
        }
    }

    /**
     * With manufacturer "acme", a model "acme X1" gives "Acme X1", and a model "X1" also gives
     * "Acme X1". The prefix test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Only the first and last entries are compared, by width alone, and the last is kept on a tie.
     * Widths [1280, 640] give 640. An empty list throws.
     */
    public static int[] findLowResolution(List<Camera.Size> previewSizes) {

        Camera.Size previewSize = previewSizes.get(previewSizes.size()-1);

        if (previewSize.width > previewSizes.get(0).width) {
            previewSize = previewSizes.get(0);
        }

        return new int[]{previewSize.width, previewSize.height};
    }

    /**
     * Picks the largest area, keeping the earliest on ties. 640x480 (307200) loses to 1280x720
     * (921600). Index 0 compares with itself first, which changes nothing.
     */
    public static int[] findHighResolution(List<Camera.Size> previewSizes) {

        int maxWidth = previewSizes.get(0).width;
        int maxHeight = previewSizes.get(0).height;

        for (int i = 0; i < previewSizes.size(); i++) {
            if (previewSizes.get(i).height * previewSizes.get(i).width > maxHeight * maxWidth) {
                maxWidth = previewSizes.get(i).width;
                maxHeight = previewSizes.get(i).height;
            }
        }

        return new int[]{maxWidth, maxHeight};
    }
}
