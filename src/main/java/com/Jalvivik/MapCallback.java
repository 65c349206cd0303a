/*
 * Receives an order map; GpHlp.deliverNullResult always passes null here.
 */
package com.Jalvivik;

import java.util.HashMap;

public interface MapCallback {
    void onResult(HashMap orderInfo);
}
