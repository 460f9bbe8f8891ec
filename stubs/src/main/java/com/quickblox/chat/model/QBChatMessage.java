/*
 * Stand-in for the maker's chat SDK message: a set of named properties.
 */
package com.quickblox.chat.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class QBChatMessage {

    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
