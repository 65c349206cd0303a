/*
 * Receives a status code: GpHlp sends 0 for success and 1 otherwise.
 */
package com.Jalvivik;

public interface CodeCallback {
    void onResult(int status);
}
