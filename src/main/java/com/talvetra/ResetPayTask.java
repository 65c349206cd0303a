package com.talvetra;

/** Switches every pay channel on; posted to the UI thread when no configuration applies. */
public class ResetPayTask implements Runnable {

    public ResetPayTask(PayConfigFetcher fetcher) {
    }

    public void run() {
        for (PayBase channel : stPayEngine.getInstance().channels) {
            channel.enabled = true;
        }
    }
}
