package com.pririzo.loginlib.response;

/**
 * A server answer: code 0 is success, any other code comes with msg.
 */
public class Result<T> {
    int code;
    String msg;
    T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
