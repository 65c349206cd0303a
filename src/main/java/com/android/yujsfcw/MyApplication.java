/*
 * Builds a PayApplication when constructed and gives it the application context in onCreate,
 * before the superclass's onCreate runs.
 */
package com.android.yujsfcw;

import com.talvetra.dreamApplication;
import com.lyhtgh.pay.application.PayApplication;

public class MyApplication extends dreamApplication {
    
    private PayApplication app;
    
    public MyApplication() {
        app = new PayApplication();
    }
    
    @Override
    public void onCreate() {
        app.a(getApplicationContext());
        super.onCreate();
    }
}
