/*
 * Stand-in for the native WebRTC engine's MediaConstraints: mandatory and optional key-value
 * pairs, such as OfferToReceiveVideo=true.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

    /**
     * In this stub two pairs with the same key and value are not equal, unlike WebRTC's
     * KeyValuePair, which overrides equals and hashCode on key and value.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /**
     * The value of the key, mandatory pairs first, or null when neither list has it.
     */
    String find(String key) {
        for (KeyValuePair pair : mandatory) {
            if (key.equals(pair.getKey())) {
                return pair.getValue();
            }
        }
        for (KeyValuePair pair : optional) {
            if (key.equals(pair.getKey())) {
                return pair.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
