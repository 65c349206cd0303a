/*
 * Turns a price and item tag into a payment point and starts a purchase through stPayEngine on the
 * activity's UI thread. startPayment divides the amount by 100 before the lookup. Engine results
 * come back to the CodeCallback on the UI thread as 0 for success, or 1 for failure or cancel, and
 * each is followed by a short toast. If no point matches, nothing is shown and the callback is
 * never called.
 */
package com.Jalvivik;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.yujsfcw.R;
import com.talvetra.Util;
import com.talvetra.inter.PayListener;
import com.talvetra.stPayEngine;

public class GpHlp {
    /**
     * Both the integer amount and the exact tag string must match a listed pair. Any other pair
     * returns null, including a listed tag with an unlisted amount, such as 8 with the new-car
     * tag. A null tag matches nothing, because equals is called on the literals.
     */
    public static String getPaypoint(int money, String tag){
        String paypoint = null;
        if(money == 6 && "一小箱金币".equals(tag)) {
            paypoint = "1";
        } else if(money == 8 && "一小箱金币".equals(tag)) {
            paypoint = "2";
        } else if(money == 10 && "一大箱金币".equals(tag)) {
            paypoint = "3";
        } else if(money == 12 && "一大箱金币".equals(tag)) {
            paypoint = "4";
        } else if(money == 10 && "优惠大礼包".equals(tag)) {
            paypoint = "5";
        } else if(money == 12 && "优惠大礼包".equals(tag)) {
            paypoint = "6";
        } else if(money == 16 && "优惠大礼包".equals(tag)) {
            paypoint = "7";
        } else if(money == 10 && "一辆新车".equals(tag)) {
            paypoint = "8";
        } else if(money == 12 && "一辆新车".equals(tag)) {
            paypoint = "9";
        } else if(money == 16 && "一辆新车".equals(tag)) {
            paypoint = "10";
        } else if(money == 10 && "复活".equals(tag)) {
            paypoint = "11";
        } else if(money == 12 && "复活".equals(tag)) {
            paypoint = "12";
        } else if(money == 10 && "一幅新地图".equals(tag)) {
            paypoint = "13";
        } else if(money == 12 && "一幅新地图".equals(tag)) {
            paypoint = "14";
        } else if(money == 16 && "一幅新地图".equals(tag)) {
            paypoint = "15";
        } else if(money == 10 && "补充燃油".equals(tag)) {
            paypoint = "16";
        } else if(money == 12 && "补充燃油".equals(tag)) {
            paypoint = "17";
        }
        return paypoint;
    }
    
    public static void startPayment(final Activity activity, String payType, String payTag, String payCode, int payMoney, final CodeCallback callback) {
        Util.debugi("MarsKen", payMoney + "/" + payType + "/" + payTag + "/" + payCode);
        // This is integer division, so 1000 and 1050 both give 10, while 950 gives 9, which has no
        // point.
        final String point = getPaypoint(payMoney / 100, payTag);
        Util.debugi("MarsKen", "point=" + point);
        // With no point, the caller gets no result at all, so a caller waiting on the callback is
        // never notified.
        if(point != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    stPayEngine.getInstance().Pay(activity, point, new PayListener() {
                        // This general callback is left empty, so only the three outcome methods
                        // below report anything.
                        public void callback(Object source, Object data) {
                        }

                        public void OnSuccess(Object result, String message) {
                            // The result is posted back to the UI thread, so the callback and the
                            // toast run there whatever thread the engine reports on.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    callback.onResult(0);
                                    Toast.makeText(activity, R.string.p_success, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        public void OnFailed(int code, Object result, String message) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    callback.onResult(1);
                                    Toast.makeText(activity, R.string.p_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        public void OnCancel(int code, Object result, String message) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // A cancel is reported to the caller the same way as a
                                    // failure; only the toast text differs.
                                    callback.onResult(1);
                                    Toast.makeText(activity, R.string.p_cancel, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    
    /**
     * The context is ignored and null is always delivered, synchronously on the calling thread.
     */
    public static void deliverNullResult(Context context, MapCallback callback) {
        callback.onResult(null);
    }
}
