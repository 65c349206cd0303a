package com.talvetra.sdk;

import android.app.Activity;

import com.talvetra.PayBase;
import com.talvetra.inter.PayListener;

/**
 * Stand-in for the carriers' billing SDKs behind the pay channels. No billing service can be
 * reached here, so pay() answers unpaid (OnFailed) at once; only a test's own call may set
 * result to SUCCESS or CANCEL. onPause and onResume have nothing to do.
 */
public class StubPaySdk extends PayBase {

    public static final int UNPAID = 0;
    public static final int SUCCESS = 1;
    public static final int CANCEL = 2;

    public int result = UNPAID;

    private final String name;

    public StubPaySdk(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public void pay(Activity activity, String payPoint, int price, PayListener listener) {
        if (result == SUCCESS) {
            listener.OnSuccess(payPoint, name + " charged " + price);
        } else if (result == CANCEL) {
            listener.OnCancel(2, payPoint, name + ": cancelled");
        } else {
            listener.OnFailed(1, payPoint, name + ": no billing service here, unpaid");
        }
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }
}
