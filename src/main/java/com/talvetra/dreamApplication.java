package com.talvetra;

import android.app.Application;

/** The pay SDK's Application base. */
public class dreamApplication extends Application {
}
