package com.android.yujsfcw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.Jalvivik.GpHlp;
import com.sun.net.httpserver.HttpServer;
import com.talvetra.ConfigStore;
import com.talvetra.stPayEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import payconfig.PayConfigServer;

/**
 * The start, under Robolectric as the host: the README's start command runs it with
 * mvn -q test -Dtest=Launch -Dpay.items="1000:一大箱金币,1600:一辆新车,600:复活"
 * (-Dpay.domain for another configuration server, -Dpay.sim for the SIM operator).
 * Its name keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Points the engine at the server, sets the SIM, starts MainActivity and waits for the configuration. */
    public static ActivityController<MainActivity> startApp(String domain, String sim) throws InterruptedException {
        // This is set before setup(), so the value is in place by the time MainActivity starts.
        stPayEngine.getInstance().setParameter(1000, domain);
        // The shadow's SIM operator is what ConfigStore.getCarrier reads; for example, "46000"
        // gives carrier 0.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(sim);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 600 polls of 50 ms bound the wait at 30 seconds. If status never reaches 3, startApp
        // returns anyway, and callers see whatever status was reached.
        for (int i = 0; i < 600 && stPayEngine.getInstance().status != 3; i++) {
            Thread.sleep(50);
        }
        // Runs the Runnables posted to the main looper, such as the channel-switching tasks, which
        // otherwise wait in its queue.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        String domain = System.getProperty("pay.domain");
        HttpServer server = null;
        if (domain == null) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address.
            server = PayConfigServer.start(0, "stubs/payconfig/payconfig.json");
            domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.out.println("configuration server: " + domain);
        ActivityController<MainActivity> controller = startApp(domain, System.getProperty("pay.sim", "46000"));
        MainActivity activity = controller.get();
        stPayEngine engine = stPayEngine.getInstance();
        ConfigStore store = ConfigStore.getInstance(activity);
        System.out.println("engine status: " + engine.status);
        System.out.println("default SDK: " + store.getDefaultSdk());
        System.out.println("session id: " + store.getSessionId());
        for (String name : new String[] {"uu", "tt"}) {
            System.out.println("channel " + name + ": " + (engine.findPaySdk(name).enabled ? "on" : "off"));
        }
        // pay.items holds comma-separated money:tag pairs, where the text after the colon is the
        // tag. An empty property splits into one empty item, which is skipped. For example,
        // "1000:一大箱金币" gives money 1000, and an item with no colon throws in substring.
        for (String item : System.getProperty("pay.items", "").split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            int money = Integer.parseInt(item.substring(0, item.indexOf(':')).trim());
            String tag = item.substring(item.indexOf(':') + 1).trim();
            // The array lets the lambda write the status. It stays -1 when the callback never
            // runs.
            final int[] status = {-1};
            // The toast count taken before the sale shows whether this sale added a toast.
            int toasts = ShadowToast.shownToastCount();
            GpHlp.startPayment(activity, "item", tag, "", money, s -> status[0] = s);
            shadowOf(Looper.getMainLooper()).idle();
            // getPaypoint is given money / 100 by integer division; for example, 1600 gives 16 and
            // 650 gives 6.
            System.out.println(money + " " + tag + ": pay point " + GpHlp.getPaypoint(money / 100, tag) + ", "
                    + (status[0] < 0 ? "nothing answered" : "status " + status[0])
                    + (ShadowToast.shownToastCount() > toasts ? ", toast " + ShadowToast.getTextOfLatestToast() : ""));
        }
        // Takes the activity through pause and resume after the sales.
        controller.pause().resume();
        System.out.println("paused and resumed");
        if (server != null) {
            server.stop(0);
        }
    }
}
