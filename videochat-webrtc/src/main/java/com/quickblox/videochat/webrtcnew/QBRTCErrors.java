/*
 * Public message texts for a wrong opponent count and for a chat connection problem.
 */
package com.quickblox.videochat.webrtcnew;

public class QBRTCErrors {
    public final static String WRONG_OPPONENT_COUNT = "Wrong opponent count";
    public final static String CONNECTION_PROBLEM_CHECK_CONNECTION_OR_RELOGIN = "Connection problem. Check connection or relogin in chat";
}
