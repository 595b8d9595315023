/*
 * One named action a bridged page calls; it answers through CallBackFunction.
 */
package com.pririzo.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
