/*
 * Keeps the pay configuration in the private preferences file "payconfig" and reads the SIM
 * operator through the TelephonyManager. One instance is shared, and it is rebuilt whenever a
 * caller's application context differs from the one it holds, so every getter and setter works on
 * the same file. Setters write with apply(), and each string getter gives null for a key never
 * written.
 */
package com.talvetra;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

/**
 * The pay configuration kept between starts, in one SharedPreferences file.
 */
public class ConfigStore {

    private static ConfigStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ConfigStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("payconfig", Context.MODE_PRIVATE);
    }

    /**
     * Comparing with the application context, not the caller's, lets a call from any Activity of
     * the app reuse the instance. The method is synchronized so that two threads can't both build
     * one.
     */
    public static synchronized ConfigStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ConfigStore(app);
        }
        return instance;
    }

    private void put(String key, String value) {
        // apply() returns at once. A read made right after sees the new value even while the write
        // to disk is still pending.
        prefs.edit().putString(key, value).apply();
    }

    public String getArea() {
        return prefs.getString("area", null);
    }

    public void setArea(String area) {
        put("area", area);
    }

    public String getAreaCode() {
        return prefs.getString("areaCode", null);
    }

    public String getConfigJson() {
        return prefs.getString("configJson", null);
    }

    public String getSessionId() {
        return prefs.getString("sessionId", null);
    }

    public void setSessionId(String sessionId) {
        put("sessionId", sessionId);
    }

    public void setUseUu(boolean useUu) {
        prefs.edit().putBoolean("useUu", useUu).apply();
    }

    public void setUseFt(boolean useFt) {
        prefs.edit().putBoolean("useFt", useFt).apply();
    }

    public String getPaySdkJson() {
        return prefs.getString("paySdkJson", null);
    }

    public void setPaySdkJson(String json) {
        put("paySdkJson", json);
    }

    public String getDefaultSdk() {
        return prefs.getString("defaultSdk", null);
    }

    public void setDefaultSdk(String name) {
        put("defaultSdk", name);
    }

    /** 0 yidong, 1 liantong, 2 dianxin, -1 unknown, from the SIM operator. */
    public int getCarrier() {
        // getSimOperator() gives an empty string when the operator is unknown. A null is turned
        // into "" because a switch on a null String throws, so it falls to default instead.
        String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        switch (op == null ? "" : op) {
            // For example, "46001" matches the second group and gives 1, and any code not listed,
            // such as "", gives -1.
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return 0;
            case "46001": case "46006": case "46009":
                return 1;
            case "46003": case "46005": case "46011":
                return 2;
            default:
                return -1;
        }
    }
}
