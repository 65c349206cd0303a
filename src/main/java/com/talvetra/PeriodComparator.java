/*
 * Orders PaySdkInfo entries by period alone, using Integer.compare, which unlike subtraction can't
 * overflow for far-apart values.
 */
package com.talvetra;

import java.util.Comparator;

/** Lower period first. */
public class PeriodComparator implements Comparator<PaySdkInfo> {
    public int compare(PaySdkInfo a, PaySdkInfo b) {
        return Integer.compare(a.period, b.period);
    }
}
