package com.talvetra;

import java.util.Vector;

/** One pay SDK's entry in the pay configuration. */
public class PaySdkInfo {
    public int period;
    public int rest;
    public int start;
    public int end;
    public int state;
    public String sdkName;
    public boolean enabled;
    public boolean inRange;
    public Vector<Integer> priceList = new Vector<Integer>();
}
