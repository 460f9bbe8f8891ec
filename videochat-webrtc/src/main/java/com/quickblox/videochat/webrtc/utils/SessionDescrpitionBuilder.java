/*
 * Rewrites an SDP so that one audio codec is listed first. parse splits the text into lines, finds
 * the m=audio line and the first rtpmap line for the codec inside that section, and takes the
 * payload type from it. movePayloadTypeFirst then reorders that media line, and the lines are
 * joined again. If anything is missing, the input is returned unchanged.
 */
package com.quickblox.videochat.webrtc.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves the chosen audio codec to the front of the m=audio line's payload types, which makes it the
 * preferred codec. Only the audio section is searched for the codec's rtpmap, and the line
 * separator of the input is kept.
 */
public class SessionDescrpitionBuilder implements ISessionDescriptionParser {

    @Override
    public String parse(String sessionDescription, AUDIO_CODEC audioCodec) {
        // A null SDP or codec returns the input as it is, so null stays null.
        if (sessionDescription == null || audioCodec == null) {
            return sessionDescription;
        }
        // If any line ends in CRLF, every line is joined with CRLF on output, so input with both
        // kinds of ending comes back all CRLF.
        String separator = sessionDescription.contains("\r\n") ? "\r\n" : "\n";
        // The limit -1 keeps trailing empty strings, so a final line ending survives the rejoin:
        // "a\r\nb\r\n" splits to "a", "b", "" and joins back to "a\r\nb\r\n".
        String[] lines = sessionDescription.split("\r?\n", -1);

        // Stays -1 until an m=audio line is found; rtpmap lines before that are never tested.
        int audioLine = -1;
        String payloadType = null;
        // "a=rtpmap:<payload type> <name>/<clock rate>", optionally followed by "/<channels>".
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(audioCodec.getRtpmapName())
                + "(/\\d+)?$", Pattern.CASE_INSENSITIVE);
        // Example: in an audio section holding "a=rtpmap:111 opus/48000/2", the OPUS pattern
        // matches and group 1 is "111". The pattern is case-insensitive, and Pattern.quote makes
        // the codec name's slash literal.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("m=")) {
                // Any m= line after the audio section ends the search, so a same-named rtpmap in a
                // video section is never used.
                if (audioLine >= 0) {
                    break;
                }
                // The trailing space means only a media line of exactly "audio" starts the
                // section; other m= lines before it are skipped.
                if (line.startsWith("m=audio ")) {
                    audioLine = i;
                }
                continue;
            }
            if (audioLine >= 0) {
                Matcher matcher = rtpmap.matcher(line);
                if (matcher.matches()) {
                    payloadType = matcher.group(1);
                    // The first matching rtpmap wins, even if the codec appears under several
                    // payload types.
                    break;
                }
            }
        }
        // Returns the very same string object when there is no audio section or the codec is not
        // in it.
        if (audioLine < 0 || payloadType == null) {
            return sessionDescription;
        }

        // Only the media line changes; every other line, including the rtpmap lines, is copied as
        // it was.
        lines[audioLine] = movePayloadTypeFirst(lines[audioLine], payloadType);
        StringBuilder result = new StringBuilder(sessionDescription.length());
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(lines[i]);
        }
        return result.toString();
    }

    /**
     * "m=audio <port> <proto> <formats...>": the payload type goes right after the protocol, the
     * other formats keep their order. A payload type the line does not list is not added.
     */
    private String movePayloadTypeFirst(String mediaLine, String payloadType) {
        String[] fields = mediaLine.split(" ");
        // Fields 0 to 2 are "m=audio", the port and the protocol, and the formats start at index
        // 3. Example: "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0" with payload type "0" becomes
        // "m=audio 9 UDP/TLS/RTP/SAVPF 0 111 103".
        if (fields.length < 4 || !Arrays.asList(fields).subList(3, fields.length).contains(payloadType)) {
            return mediaLine;
        }
        List<String> result = new ArrayList<String>();
        result.add(fields[0]);
        result.add(fields[1]);
        result.add(fields[2]);
        result.add(payloadType);
        for (int i = 3; i < fields.length; i++) {
            // Every copy of the payload type is skipped here, so a type listed twice ends up only
            // once, at the front.
            if (!fields[i].equals(payloadType)) {
                result.add(fields[i]);
            }
        }
        StringBuilder line = new StringBuilder();
        for (String field : result) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(field);
        }
        return line.toString();
    }
}
