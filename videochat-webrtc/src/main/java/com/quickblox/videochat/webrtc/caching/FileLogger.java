/*
 * Appends timestamped log lines to a file obtained from FileCache, writing each line through a
 * DataOutputStream. The constructor opens the stream, writeLog writes to it and close releases it.
 * If opening fails, the stream stays null and later calls do nothing.
 */
package com.quickblox.videochat.webrtc.caching;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private DataOutputStream dataOutputStream;
    private FileCache fileCache;
    private final StringBuilder outputBuffer;
    private final SimpleDateFormat simpleDateFormat;

    public FileLogger(String fileName, FileCache fileCache) {
        this.fileCache = fileCache;
        File file = fileCache.getFile(fileName);
        this.outputBuffer = new StringBuilder();
        // At 14:05:09 this pattern yields "14--05-09", with a double dash after the hour.
        this.simpleDateFormat = new SimpleDateFormat("HH--mm-ss");
        try {
            // FileOutputStream truncates any existing file, so each logger starts with an empty
            // log.
            FileOutputStream fos = new FileOutputStream(file);
            this.dataOutputStream = new DataOutputStream(fos);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public void writeLog(String log) {
        if (dataOutputStream == null) {
            return;
        }
        try {
            String dateString = simpleDateFormat.format(new Date());
            outputBuffer.append(dateString).append(" ").append(log).append("\n");
            // writeChars writes two bytes per char, high byte first, without any charset encoding.
            this.dataOutputStream.writeChars(outputBuffer.toString());
            // Clearing the buffer keeps the next entry from repeating this one.
            outputBuffer.setLength(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (dataOutputStream != null) {
            try {
                this.dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
