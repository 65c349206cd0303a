package com.tencent.pimsecure;

import android.app.Activity;

/**
 * Stand-in for the game's own activity, whose engine is not part of this project:
 * a plain Activity that MainActivity extends.
 */
public class kenstar extends Activity {
}
