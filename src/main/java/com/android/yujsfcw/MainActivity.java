/*
 * Ties the payment engine to this activity's lifecycle: it is initialised after the superclass's
 * onCreate, and pause and resume are forwarded after the matching superclass calls.
 */
package com.android.yujsfcw;

import android.os.Bundle;

import com.talvetra.stPayEngine;
import com.tencent.pimsecure.kenstar;

public class MainActivity extends kenstar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stPayEngine.getInstance().init(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        stPayEngine.getInstance().pause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        stPayEngine.getInstance().resume(this);
    }
}
