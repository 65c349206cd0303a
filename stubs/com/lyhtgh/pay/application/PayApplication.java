package com.lyhtgh.pay.application;

import android.content.Context;

/**
 * Stand-in for a billing SDK's application hook, which can't be had here:
 * a(Context) keeps the context and does nothing else.
 */
public class PayApplication {

    private Context context;

    public void a(Context context) {
        this.context = context;
    }
}
