/*
 * Stand-in for the native WebRTC engine's StatsObserver: hears the reports of one getStats call.
 */
package org.webrtc;

public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
