/*
 * Stand-in for the maker's chat SDK signaling type, handed to signaling listeners.
 */
package com.quickblox.chat;

public interface QBSignaling {
}
