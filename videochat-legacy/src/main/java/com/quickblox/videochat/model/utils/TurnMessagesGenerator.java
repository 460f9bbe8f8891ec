/*
 * Builds the raw STUN/TURN request messages as byte arrays: a binding request, a TURN allocation
 * request, a permission request wrapping a peer address supplied by the caller, and a
 * connection-bind request carrying a connection id. All four share one 20-byte header: two type
 * bytes, two length bytes, the four bytes from generateMagicCookie and twelve random transaction
 * bytes. The length bytes count only what follows the header. generateMagicCookie is also used by
 * TurnMessagesProcessor to undo XORed addresses, and printMessage is an empty hook.
 */
package com.quickblox.videochat.model.utils;

import java.util.Random;

public class TurnMessagesGenerator {

    private static final int CONNECTION_ID_LENGTH = 4;

    // STUN binding request: message type, zero length, magic cookie, 96-bit transaction ID
    public static byte[] getBindingRequestMessage() {

        // Twenty bytes is the header alone, which matches the zero length in bytes 2 and 3.
        byte[] bindingMessage = new byte[20];

        bindingMessage[0] = 0;
        bindingMessage[1] = 1;
        bindingMessage[2] = 0;
        bindingMessage[3] = 0;

        System.arraycopy(generateMagicCookie(), 0, bindingMessage, 4, 4);
        System.arraycopy(generateRandomBytes(), 0, bindingMessage, 8, 12);

        printMessage(bindingMessage, "getBindingRequestMessage");

        return bindingMessage;
    }


    //--------------------------------------TURN--------------------------------------

    public static byte[] getAllocationRequestMessage() {

        // The message is the 20-byte header plus one 8-byte attribute: four bytes of type and
        // length, then a four-byte value. That is why byte 3 holds 8.
        byte[] allocationMessage = new byte[28];

        allocationMessage[0] = 0;
        allocationMessage[1] = 3;
        allocationMessage[2] = 0;
        allocationMessage[3] = 8;

        System.arraycopy(generateMagicCookie(), 0, allocationMessage, 4, 4);
        System.arraycopy(generateRandomBytes(), 0, allocationMessage, 8, 12);

        // attribute type 0x0019
        allocationMessage[20] = 0;

        allocationMessage[21] = 25;

        // attribute length
        allocationMessage[22] = 0;
        allocationMessage[23] = 4;

        // protocol number 6 (TCP)
        allocationMessage[24] = 6;

        // reserved
        allocationMessage[25] = 0;
        allocationMessage[26] = 0;
        allocationMessage[27] = 0;

        printMessage(allocationMessage, "getAllocationRequestMessage");

        return allocationMessage;
    }

    public static byte[] getGetPermissionRequestMessage(byte[] xorPeerAddress) {

        // xorPeerAddress is copied after a 4-byte attribute header whose value length is 8, and
        // the message length is 12. Both lengths hold only for an 8-byte address, such as the
        // array processBindingResponse returns, which makes a 32-byte message.
        byte[] createPermissionMessage = new byte[24 + xorPeerAddress.length];

        createPermissionMessage[0] = 0;
        createPermissionMessage[1] = 8;
        createPermissionMessage[2] = 0;
        createPermissionMessage[3] = 12;

        System.arraycopy(generateMagicCookie(), 0, createPermissionMessage, 4, 4);
        System.arraycopy(generateRandomBytes(), 0, createPermissionMessage, 8, 12);

        createPermissionMessage[20] = 0;
        createPermissionMessage[21] = 18;
        createPermissionMessage[22] = 0;
        createPermissionMessage[23] = 8;

        System.arraycopy(xorPeerAddress, 0, createPermissionMessage, 24, xorPeerAddress.length);

        printMessage(createPermissionMessage, "CreatePermission");

        return createPermissionMessage;
    }

    public static byte[] getConnectionBindRequestMessage(byte[] connectionID) {

        // The array is sized from connectionID, but the copy below always takes exactly 4 bytes.
        // connectionID must therefore hold at least 4 bytes, and with a longer one the extra tail
        // stays zero.
        byte[] connectionBindMessage = new byte[24 + connectionID.length];

        connectionBindMessage[0] = 0;
        connectionBindMessage[1] = 0b1011;
        connectionBindMessage[2] = 0;
        connectionBindMessage[3] = 8;

        System.arraycopy(generateMagicCookie(), 0, connectionBindMessage, 4, 4);
        System.arraycopy(generateRandomBytes(), 0, connectionBindMessage, 8, 12);

        connectionBindMessage[20] = 0;
        connectionBindMessage[21] = 42;
        connectionBindMessage[22] = 0;
        connectionBindMessage[23] = 4;

        System.arraycopy(connectionID, 0, connectionBindMessage, 24, CONNECTION_ID_LENGTH);

        printMessage(connectionBindMessage, "getConnectionBindRequestMessage");

        return connectionBindMessage;
    }

    public static byte[] generateMagicCookie() {
        return new byte[]{(byte) 0x21, (byte) 0x12, (byte) 0xa4, (byte) 0x42};
    }

    /**
     * A new java.util.Random is created on each call to fill the 12 transaction bytes.
     */
    private static byte[] generateRandomBytes() {
        byte[] randomBytes = new byte[12];
        new Random().nextBytes(randomBytes);

        return randomBytes;
    }

    private static void printMessage(byte[] message, String messageName) {
    }
}
