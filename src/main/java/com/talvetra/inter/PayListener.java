package com.talvetra.inter;

/**
 * Receives the outcome of a sale from the pay engine and its channels.
 */
public interface PayListener {
    void callback(Object source, Object data);

    void OnSuccess(Object result, String message);

    void OnFailed(int code, Object result, String message);

    void OnCancel(int code, Object result, String message);
}
