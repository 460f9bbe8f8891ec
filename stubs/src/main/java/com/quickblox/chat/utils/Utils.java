/*
 * Stand-in for the maker's chat SDK helpers: chat addresses of the form "userId-app@domain/resource".
 */
package com.quickblox.chat.utils;

public class Utils {

    private static final String CHAT_DOMAIN = "@chat.local";

    public static String getJid(int userId) {
        return userId + "-app" + CHAT_DOMAIN;
    }

    /**
     * The user id of a chat address, or 0 when there is none.
     */
    public static int parseUserId(String jid) {
        if (jid == null) {
            return 0;
        }
        try {
            return Integer.parseInt(jid.split("@")[0].split("-")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
