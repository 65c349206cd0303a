package com.talvetra;

/** Switches the channels "uu" and "tt" as the server says; posted to the UI thread. */
public class ApplyChannelsTask implements Runnable {

    private final boolean use_uu;
    private final boolean use_tt;

    public ApplyChannelsTask(PayConfigFetcher fetcher, boolean use_uu, boolean use_tt) {
        this.use_uu = use_uu;
        this.use_tt = use_tt;
    }

    public void run() {
        stPayEngine.getInstance().findPaySdk("uu").enabled = use_uu;
        stPayEngine.getInstance().findPaySdk("tt").enabled = use_tt;
    }
}
