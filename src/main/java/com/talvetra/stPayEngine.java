/*
 * Holds the two pay channels and a table of numbered parameters as one process-wide engine. A sale
 * runs in three steps: the price is read from the asset paypoints.json, a channel is picked among
 * those switched on, and the sale runs there, moving on to the next channel after OnFailed. The
 * pick asks PayConfigFetcher.selectPaySdk first, then the stored default SDK, then the first
 * channel that is on. status is volatile, so a thread polling it, as Launch does, sees what
 * another thread writes.
 */
package com.talvetra;

import android.app.Activity;
import android.content.Context;

import com.talvetra.inter.PayListener;
import com.talvetra.sdk.StubPaySdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The pay engine: fetches the pay configuration at start-up and sells pay points
 * through the channel that the configuration picks.
 */
public class stPayEngine {

    private static String logTag = "payEngine";

    private static stPayEngine instance = null;

    // 0 at first; PayConfigFetcher sets 1, 2 and 3 (configuration done)
    public volatile int status = 0;

    /**
     * Array order matters: Pay falls back to the first channel that is on, so uu is tried before
     * tt. The array is final but its slots are not, so a test can swap one entry in place.
     */
    final PayBase[] channels = {new StubPaySdk("uu"), new StubPaySdk("tt")};

    /**
     * Hashtable is synchronized, so parameters can be set and read from different threads. It
     * rejects null keys and values, so setParameter(key, null) throws.
     */
    private final Hashtable<Integer, Object> parameters = new Hashtable<Integer, Object>();

    public static synchronized stPayEngine getInstance() {
        if (instance == null) {
            instance = new stPayEngine();
        }
        return instance;
    }

    public void init(Activity activity) {
        PayConfigFetcher.requestPayConfigure(activity);
    }

    public Object getParameter(Context context, int key, Object defValue) {
        // A key never set gives defValue. A stored value comes back as it is.
        Object value = parameters.get(key);
        return value != null ? value : defValue;
    }

    public void setParameter(int key, Object value) {
        parameters.put(key, value);
    }

    public PayBase findPaySdk(String name) {
        for (PayBase channel : channels) {
            // Names match exactly and case-sensitively. The first channel with the name wins, and
            // no match gives null.
            if (channel.name().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    public void Pay(Activity activity, String payPoint, PayListener listener) {
        int price;
        // paypoints.json maps each pay point to a price read as an int. A missing asset, a missing
        // key or a value that can't be read as an int fails the sale at once with code -1, and no
        // channel is asked.
        try (InputStream in = activity.getAssets().open("paypoints.json")) {
            price = new JSONObject(PayConfigFetcher.readStream(in)).getInt(payPoint);
        } catch (IOException | JSONException e) {
            Util.debuge(logTag, "price of " + payPoint + ": " + e);
            listener.OnFailed(-1, payPoint, e.toString());
            return;
        }

        // Only switched-on channels are offered to the selection, in array order.
        ArrayList<PayBase> on = new ArrayList<PayBase>();
        for (PayBase channel : channels) {
            if (channel.enabled) {
                on.add(channel);
            }
        }
        String name = PayConfigFetcher.selectPaySdk(activity, price, on.toArray(new PayBase[0]));
        // When the selection gives nothing, the stored default SDK is used if it names a channel
        // that is on; otherwise the first channel that is on is used. For example, with uu off and
        // default "uu", findPaySdk gives uu, which is off, so tt is chosen.
        if (name == null) {
            name = ConfigStore.getInstance(activity).getDefaultSdk();
            PayBase defaultSdk = findPaySdk(name);
            if (defaultSdk == null || !defaultSdk.enabled) {
                name = on.isEmpty() ? null : on.get(0).name();
            }
        }
        Util.debugi(logTag, "pay point " + payPoint + ", price " + price + ", sdk " + name);
        // This is reached only when no channel is on, since otherwise one of the two fallbacks
        // gives a name.
        if (name == null) {
            listener.OnFailed(-1, payPoint, "no pay channel is on");
            return;
        }
        payWith(activity, name, payPoint, price, listener);
    }

    private void payWith(final Activity activity, final String name, final String payPoint,
                         final int price, final PayListener listener) {
        // The caller's listener is wrapped: success, cancel and callback pass straight through,
        // while a failure moves on to the channel that PayConfigFetcher.getNextPaySdkName names
        // after this one.
        findPaySdk(name).pay(activity, payPoint, price, new PayListener() {
            public void callback(Object source, Object data) {
                listener.callback(source, data);
            }

            public void OnSuccess(Object result, String message) {
                listener.OnSuccess(result, message);
            }

            public void OnFailed(int code, Object result, String message) {
                // The chain ends only when the next name is null. Only then does the caller hear
                // OnFailed, with the last channel's code and message. Each failed channel nests
                // one more payWith call.
                String next = PayConfigFetcher.getNextPaySdkName(name);
                if (next == null) {
                    listener.OnFailed(code, result, message);
                } else {
                    payWith(activity, next, payPoint, price, listener);
                }
            }

            public void OnCancel(int code, Object result, String message) {
                // A cancel ends the sale without trying another channel.
                listener.OnCancel(code, result, message);
            }
        });
    }

    public void pause(Activity activity) {
        // Every channel gets the lifecycle calls, whether it is switched on or not.
        for (PayBase channel : channels) {
            channel.onPause(activity);
        }
    }

    public void resume(Activity activity) {
        for (PayBase channel : channels) {
            channel.onResume(activity);
        }
    }
}
