/*
 * Wraps the java.util.zip GZIP streams around in-memory byte arrays; both methods are static and
 * keep no state, so any thread may call them.
 */
package com.quickblox.videochat.model.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP for video frames: QBVideoChat compresses each frame before sending, the receivers
 * decompress it.
 */
public class GZIPCompressor {

    private static final int BUFFER_SIZE = 4096;

    public static byte[] compress(byte[] data) {
        // A first-guess capacity that the stream grows past when needed; a 1000-byte frame starts
        // with 532 bytes, room for half plus the GZIP header and trailer.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(data.length / 2 + 32);
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(compressed);
            gzip.write(data);
            // close finishes the deflater and writes the trailer, which toByteArray must include.
            gzip.close();
        } catch (IOException e) {
            // not thrown by a ByteArrayOutputStream
            Debugger.logSenders(e);
        }
        return compressed.toByteArray();
    }

    /**
     * Never throws, since the receivers call it on their own threads: bytes after the GZIP stream
     * are ignored (the UDP receiver leaves one marker byte there), and broken or cut data gives
     * whatever was decoded before the fault, possibly an empty array.
     */
    public static byte[] decompress(byte[] data) {
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
        if (data == null || data.length == 0) {
            return decompressed.toByteArray();
        }
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Reads 4096-byte chunks until end of stream, so output of any size is gathered
            // without knowing it in advance.
            while ((read = gzip.read(buffer)) != -1) {
                decompressed.write(buffer, 0, read);
            }
            gzip.close();
        } catch (IOException e) {
            Debugger.logReceivers("decompress: " + e.getMessage());
        } catch (RuntimeException e) {
            Debugger.logReceivers("decompress: " + e.getMessage());
        }
        return decompressed.toByteArray();
    }
}
