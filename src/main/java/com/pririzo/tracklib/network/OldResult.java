/*
 * A numeric code, readable through its getter.
 */
package com.pririzo.tracklib.network;

public class OldResult {
    int code;

    public int getCode() {
        return code;
    }
}
