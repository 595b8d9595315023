/*
 * Holds a user id, with a getter only.
 */
package com.pririzo.tracklib.network;

public class EventData {
    String userId;

    public String getUserId() {
        return userId;
    }
}
