/*
 * Package-private set of three client platforms: android, ios and web.
 */
package com.quickblox.videochat.webrtcnew;

enum DevicePlatform {
    android, ios, web;
}
