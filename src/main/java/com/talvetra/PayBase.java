package com.talvetra;

import android.app.Activity;

import com.talvetra.inter.PayListener;

/** A pay channel: one billing SDK behind the engine. */
public abstract class PayBase {
    public int flag;
    // switched by the server's use_* values
    public boolean enabled = true;

    public abstract String name();

    public abstract void pay(Activity activity, String payPoint, int price, PayListener listener);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);
}
