/*
 * Lists the platforms a device can report: android, ios or web.
 */
package com.quickblox.videochat.webrtc;

enum DevicePlatform {
    android,
    ios,
    web
}
