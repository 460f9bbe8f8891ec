/*
 * Builds the ICE server list for a peer connection from a JSON asset. readIceFromAsset reads the
 * whole asset as UTF-8 text, then parseIceServers turns each entry of "iceServers" into one or
 * more IceServer objects. A JSON error comes back as an IOException, so callers catch one
 * exception type.
 */
package com.quickblox.videochat.webrtc.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Reads the ICE servers for a peer connection from an asset text file holding JSON:
 * <pre>
 * {"iceServers": [
 *     {"url": "stun:stun.example.org:3478"},
 *     {"url": "turn:turn.example.org:3478?transport=udp", "username": "user", "credential": "secret"}
 * ]}
 * </pre>
 * "urls" (one address or an array of them) is read as well as "url"; a missing username or
 * credential reads as "".
 */
public class IceServersUtility {

    /**
     * Throws IOException when the asset cannot be opened or read, or is not JSON of that form.
     */
    public static List<PeerConnection.IceServer> readIceFromAsset(String fileName, Context context) throws IOException {
        // The whole asset is read first; an IOException from opening or reading it passes through
        // unchanged.
        String text = readAsset(fileName, context);
        try {
            return parseIceServers(text);
        } catch (JSONException e) {
            // The JSONException is kept as the cause, and its message is added after the asset
            // name.
            throw new IOException("Wrong ICE servers JSON in " + fileName + ": " + e.getMessage(), e);
        }
    }

    private static List<PeerConnection.IceServer> parseIceServers(String text) throws JSONException {
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        // The text must be an object with an "iceServers" array; anything else throws a
        // JSONException, which the caller turns into an IOException.
        JSONArray servers = new JSONObject(text).getJSONArray("iceServers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            String username = server.optString("username", "");
            String credential = server.optString("credential", "");
            List<String> urls = new ArrayList<String>();
            // Both keys may be present in one entry, and all their addresses are kept, the "url"
            // value first.
            if (server.has("url")) {
                urls.add(server.getString("url"));
            }
            if (server.has("urls")) {
                // optJSONArray gives null when the value is not an array, and then the value is
                // read as a single address. Example: "urls": "stun:a" gives one address; "urls":
                // ["stun:a", "stun:b"] gives two.
                JSONArray array = server.optJSONArray("urls");
                if (array == null) {
                    urls.add(server.getString("urls"));
                } else {
                    for (int j = 0; j < array.length(); j++) {
                        urls.add(array.getString(j));
                    }
                }
            }
            // An entry with neither key fails the whole read, e.g. "ICE server 2 has no url" for
            // the third entry, so no list is returned from a partly valid file.
            if (urls.isEmpty()) {
                throw new JSONException("ICE server " + i + " has no url");
            }
            // Each address becomes its own IceServer with the entry's username and credential. An
            // entry with two addresses adds two items, and the list keeps the file's order.
            for (String url : urls) {
                iceServers.add(new PeerConnection.IceServer(url, username, credential));
            }
        }
        return iceServers;
    }

    private static String readAsset(String fileName, Context context) throws IOException {
        // open throws IOException when the asset is missing.
        InputStream inputStream = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Chunks of 4096 bytes are read until read returns -1, so an asset of any size is read
            // in full.
            while ((read = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 only after all of them are read, so a character split
            // across two chunks stays whole.
            return content.toString("UTF-8");
        } finally {
            // Closed in finally, so the stream is also closed when reading throws.
            inputStream.close();
        }
    }
}
