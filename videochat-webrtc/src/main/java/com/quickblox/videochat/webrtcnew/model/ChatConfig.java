/*
 * Declares an empty model class with no fields or behaviour.
 */
package com.quickblox.videochat.webrtcnew.model;

public class ChatConfig  {

}
