/*
 * Copies two string entries out at construction; a null map or an absent key leaves the matching
 * field null.
 */
package com.pririzo.paylib.impl;

import java.util.Map;

/**
 * Reads the map that PayTask.payV2 returns.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
