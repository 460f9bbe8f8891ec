/*
 * Parses the replies to the requests from TurnMessagesGenerator. Each process method first runs
 * hasError, which scans for the error-code attribute. If no error is found, getValuePosition finds
 * the wanted attribute type by its two bytes written as a hex string such as "x00x20", and the
 * value is copied from just after the type and length bytes. hasRange guards every copy, so a
 * missing attribute or a short array yields null or an empty string instead of an exception. The
 * allocated address is XORed with the magic cookie to recover an "ip:port" string.
 */
package com.quickblox.videochat.model.utils;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class TurnMessagesProcessor {

    private static final String BINDING_RESPONSE = "processBindingResponse:";
    private static final String ALLOCATION_RESPONSE = "processAllocationRequest:";
    private static final String CREATE_PERMISSION_REQUEST = "processCreatePermissionRequest:";
    private static final String CONNECTION_ATTEMPT_RESPONSE = "processConnectionAttempt:";
    private static final String CONNECTION_BIND_RESPONSE = "processConnectionBindResponse:";

    private static final String XOR_ADDRESS = "xorAddress:";
    private static final String ALLOCATION_IP = "allocationIP:";
    private static final String ALLOCATION_PORT = "allocationPort:";
    private static final String CONNECTION_ID_TAG = "connectionID:";

    /**
     * These identifiers must match getHexString's output exactly: an "x" and two upper-case hex
     * digits per byte. A lower-case "x00x2a" would never match.
     */
    private static final String XOR_MAPPED_ADDRESS = "x00x20";
    private static final String ALLOCATION_ADDRESS = "x00x16";
    private static final String CONNECTION_ID= "x00x2A";
    private static final String TURN_ERROR_CODE = "x00x09";

    private static final byte ALLOCATION_IP_LENGTH = 4;
    private static final byte XOR_MAPPED_ADDRESS_LENGTH = 8;
    private static final byte ALLOCATION_PORT_LENGTH = 2;
    private static final byte CONNECTION_ID_LENGTH = 4;

    private static final String TAG = "QBVideoChat";

    private static final int NONE = -1;

    public static byte[] processBindingResponse(byte[] bindingResponseArray) {
        printMessage(bindingResponseArray, BINDING_RESPONSE);

        byte[] xorAddressArray = null;

        if (!hasError(bindingResponseArray)) {
            int valuePosition = getValuePosition(bindingResponseArray, XOR_MAPPED_ADDRESS);
            // valuePosition points at the second type byte, so +1 skips that byte and +2 skips the
            // length field. For example, a type at bytes 20–21 gives valuePosition 21, with the
            // value starting at 24.
            int xorAddressPosition = valuePosition + 1 + 2;
            // The NONE check is needed on its own, because -1 + 3 = 2 could otherwise pass
            // hasRange and copy header bytes.
            if (valuePosition == NONE || !hasRange(bindingResponseArray, xorAddressPosition, XOR_MAPPED_ADDRESS_LENGTH)) {
                return null;
            }
            // The eight bytes are returned still XORed, exactly as received, which is the form
            // getGetPermissionRequestMessage embeds.
            xorAddressArray = new byte[XOR_MAPPED_ADDRESS_LENGTH];
            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0, XOR_MAPPED_ADDRESS_LENGTH);

            System.arraycopy(bindingResponseArray, xorAddressPosition, xorAddressArray, 0, XOR_MAPPED_ADDRESS_LENGTH);

            printMessage(xorAddressArray, XOR_ADDRESS);
        }

        return xorAddressArray;
    }

    public static String processAllocationRequest(byte[] allocationResponseArray) {
        printMessage(allocationResponseArray, ALLOCATION_RESPONSE);

        if (!hasError(allocationResponseArray)) {
            int position = getValuePosition(allocationResponseArray, ALLOCATION_ADDRESS);
            // Requires six bytes from position + 5: two port bytes followed by four IP bytes.
            if (position == NONE || !hasRange(allocationResponseArray, position + 5, 2 + ALLOCATION_IP_LENGTH)) {
                return "";
            }
            // Adding 5 skips the second type byte, the two length bytes and the first two value
            // bytes, so the port starts at the value's third byte.
            position += 5;
            byte[] allocationIpArray = new byte[ALLOCATION_IP_LENGTH];
            byte[] allocationPortArray = new byte[ALLOCATION_PORT_LENGTH];

            System.arraycopy(allocationResponseArray, position, allocationPortArray, 0, ALLOCATION_PORT_LENGTH);
            System.arraycopy(allocationResponseArray, position + 2, allocationIpArray, 0, ALLOCATION_IP_LENGTH);

            // xorFunction XORs byte i with cookie byte i. The IP therefore uses all four cookie
            // bytes, and the port uses only the first two.
            allocationIpArray = xorFunction(allocationIpArray);
            allocationPortArray = xorFunction(allocationPortArray);

            printMessage(allocationIpArray, ALLOCATION_IP);
            printMessage(allocationPortArray, ALLOCATION_PORT);

            String allocationIpAsString = null;
            try {
                // getHostAddress gives dotted-decimal text. The replace strips any slash from it.
                allocationIpAsString = Inet4Address.getByAddress(allocationIpArray).getHostAddress().replace("/", "");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // The port is read as an unsigned big-endian value, so the result ranges from 0 to
            // 65535.
            String allocationPortAsString = String.valueOf(twoBytesToInteger(allocationPortArray));

            return allocationIpAsString + ":" + allocationPortAsString;
        } else {
            return "";
        }
    }

    public static byte[] processConnectionAttempt(byte[] connectionAttemptArray) {
        printMessage(connectionAttemptArray, CONNECTION_ATTEMPT_RESPONSE);

        byte[] connectionIdArray = null;

        if (!hasError(connectionAttemptArray)) {
            int valuePosition = getValuePosition(connectionAttemptArray, CONNECTION_ID);
            // Adding 3 skips the second type byte and the two length bytes, the same offset rule
            // as processBindingResponse.
            int position = valuePosition + 3;
            if (valuePosition == NONE || !hasRange(connectionAttemptArray, position, CONNECTION_ID_LENGTH)) {
                return null;
            }
            connectionIdArray = new byte[CONNECTION_ID_LENGTH];
            Debugger.logConnection("position" + String.valueOf(position));
            System.arraycopy(connectionAttemptArray, position, connectionIdArray, 0, CONNECTION_ID_LENGTH);

            printMessage(connectionIdArray, CONNECTION_ID_TAG);
        }

        return connectionIdArray;
    }

    public static void processSetPermissionRequest(byte[] setPermissionResponseArray) {
        printMessage(setPermissionResponseArray, CREATE_PERMISSION_REQUEST);

        if (!hasError(setPermissionResponseArray)) {

        }
    }

    /**
     * Returns true whenever no error-code attribute is found, including for a reply that carries
     * no attributes at all.
     */
    public static boolean processConnectionBindResponse(byte[] connectionBindResponseArray) {

        printMessage(connectionBindResponseArray, CONNECTION_BIND_RESPONSE);

        if (!hasError(connectionBindResponseArray)) {
            return true;
        }

        return false;
    }

    /**
     * Both bytes are masked to unsigned before combining. For example, {0x1F, 0x90} gives 31 × 256
     * + 144 = 8080.
     */
    private static int twoBytesToInteger(byte[] value) {
        int highByte = value[0] & 0xFF;
        int lowByte = value[1] & 0xFF;

        return (highByte << 8) + lowByte;
    }

    /**
     * Checks only even offsets, two bytes at a time. After a match it moves four bytes past the
     * type and length and logs up to 50 following bytes as text. A null array throws at
     * data.length, and that exception is caught and reported as an error.
     */
    private static boolean hasError(byte[] data) {
        try {
            for (int i = 0; i < data.length - 1; i += 2) {
                if (getHexString(data[i], data[i + 1]).equals(TURN_ERROR_CODE)) {
                    i += 2; // attribute type
                    i += 2; // attribute length

                    byte[] errorArray = new byte[50];

                    // Clamped so that a match near the end copies only the bytes that remain. When
                    // errorLength is 0, the logged buffer is all zeros.
                    int errorLength = Math.max(0, Math.min(errorArray.length, data.length - i));
                    if (errorLength > 0) {
                        System.arraycopy(data, i, errorArray, 0, errorLength);
                    }
                    Debugger.logError("ERROR : " + new String(errorArray));
                    return true;
                }
            }
            return false;
        } catch (NullPointerException ex) {
            return true;
        }
    }

    private static boolean hasRange(byte[] array, int position, int length) {
        // This form cannot overflow the way position + length could. A negative position is always
        // rejected.
        return position >= 0 && length <= array.length - position;
    }

    private static String getHexString(byte firstByte, byte secondByte){
        // %02X on a byte prints its unsigned two-digit value, so -1 becomes "FF" rather than a
        // longer string.
        return String.format("x%02X", firstByte) + String.format("x%02X", secondByte);
    }

    private static int getValuePosition(byte[] array, String identifier) {
        // Tests every byte offset, not only attribute boundaries, and returns the first match. The
        // index returned is that of the identifier's second byte, so a match at bytes 20–21
        // returns 21.
        for (int i = 0; i < array.length - 1; i++) {
            if (getHexString(array[i], array[i+1]).equals(identifier)) {
                i++;
                return i;
            }
        }

        return NONE;
    }

    /**
     * The input must be at most four bytes long, the cookie's length. It is called here only with
     * 2-byte ports and 4-byte IPs.
     */
    private static byte[] xorFunction(byte[] ipPortArray) {
        byte[] magicCookie = TurnMessagesGenerator.generateMagicCookie();
        byte[] encodeIpPortArray = new byte[ipPortArray.length];

        int i = 0;
        for (byte b : ipPortArray) {
            encodeIpPortArray[i] = (byte) (b ^ magicCookie[i++]);
        }

        return encodeIpPortArray;
    }

    private static void printMessage(byte[] message, String messageName) {
    }
}
