package com.talvetra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.Jalvivik.GpHlp;
import com.android.yujsfcw.Launch;
import com.android.yujsfcw.MainActivity;
import com.android.yujsfcw.MyApplication;
import com.sun.net.httpserver.HttpServer;
import com.talvetra.inter.PayListener;
import com.talvetra.sdk.StubPaySdk;

import payconfig.PayConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each use of the engine as the game and Android run it: MainActivity under Robolectric, the stand-in server behind the fetch. */
@RunWith(RobolectricTestRunner.class)
public class PayEngineTest {

    /**
     * This is the same instance that MainActivity's start uses, so channel changes made here reach
     * the sale.
     */
    private final stPayEngine engine = stPayEngine.getInstance();
    private HttpServer server;

    @After
    public void stopServer() {
        // The server is null when a test used nothingListens or startApp directly.
        if (server != null) {
            server.stop(0);
        }
    }

    private static JSONObject config() throws Exception {
        // The file is read fresh on each call, so a test can change its copy without touching the
        // file.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/payconfig/payconfig.json")), UTF_8));
    }

    /** Starts the app against the stand-in server answering this configuration, on a yidong SIM. */
    private MainActivity startWith(JSONObject config) throws Exception {
        // Stops the server from an earlier call in the same test;
        // selectionPassesOverChannelsThatDoNotFit starts one per rule.
        stopServer();
        // A temp copy keeps the edited configuration out of the shared stubs file.
        File file = File.createTempFile("payconfig", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.toString().getBytes(UTF_8));
        server = PayConfigServer.start(0, file.getPath());
        return Launch.startApp("http://127.0.0.1:" + server.getAddress().getPort() + "/", "46000").get();
    }

    private static String nothingListens() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the fetch can't connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Sets what each stub channel answers on its next pay. The casts hold only while the engine's
     * channels are StubPaySdk.
     */
    private void answer(int uu, int tt) {
        ((StubPaySdk) engine.findPaySdk("uu")).result = uu;
        ((StubPaySdk) engine.findPaySdk("tt")).result = tt;
    }

    /** Sells an item as the game does: the callback's status (-1 for none) and the toast's text. */
    private static String buy(Activity activity, int money, String tag) {
        final int[] status = {-1};
        int toasts = ShadowToast.shownToastCount();
        // The lambda records the status given to the callback, and idling the main looper runs
        // what the sale posted.
        GpHlp.startPayment(activity, "item", tag, "", money, s -> status[0] = s);
        shadowOf(Looper.getMainLooper()).idle();
        // For example, status 0 with a new toast gives "0", a space and the toast text, while no
        // callback and no toast gives "-1".
        return status[0] + (ShadowToast.shownToastCount() > toasts ? " " + ShadowToast.getTextOfLatestToast() : "");
    }

    @Test
    public void startRunsMyApplicationAndInitialisesTheEngine() throws Exception {
        // Nothing listens at this address, yet status must still reach 3.
        MainActivity activity = Launch.startApp(nothingListens(), "46000").get();
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals(3, engine.status);
    }

    @Test
    public void startStoresTheFetchedConfiguration() throws Exception {
        JSONObject config = config();
        // Turning tt off in the served configuration shows that use_tt reaches the channel switch.
        config.put("use_tt", false);
        MainActivity activity = startWith(config);
        assertEquals(3, engine.status);
        ConfigStore store = ConfigStore.getInstance(activity);
        assertEquals("guangdong", store.getArea());
        // The session file holds a JSON object keyed by package name, and this game's entry must
        // equal the stored session id.
        assertEquals(store.getSessionId(), new JSONObject(Util.readSessionInfo()).getString("com.android.yujsfcw"));
        assertEquals("uu", store.getDefaultSdk());
        JSONArray sdks = new JSONArray(store.getPaySdkJson());
        assertEquals("tt", sdks.getJSONObject(1).getString("name"));
        // Shows that the price list is kept as fetched: entry 4 of tt's pricelist is 1600.
        assertEquals(1600, sdks.getJSONObject(1).getJSONArray("pricelist").getInt(4));
        assertTrue(engine.findPaySdk("uu").enabled);
        assertFalse(engine.findPaySdk("tt").enabled);
    }

    @Test
    public void withoutServerEveryChannelIsOn() throws Exception {
        // Both channels are switched off first, so the test proves that the start switches them
        // back on.
        engine.findPaySdk("uu").enabled = false;
        engine.findPaySdk("tt").enabled = false;
        Launch.startApp(nothingListens(), "46000");
        assertEquals(3, engine.status);
        assertTrue(engine.findPaySdk("uu").enabled && engine.findPaySdk("tt").enabled);
    }

    @Test
    public void paidSaleChargesTheSelectedChannel() throws Exception {
        MainActivity activity = startWith(config());
        // tt would cancel, and a cancel tries no other channel, so a success shows that uu was
        // picked.
        answer(StubPaySdk.SUCCESS, StubPaySdk.CANCEL);
        assertEquals("0 支付成功", buy(activity, 1000, "一大箱金币"));
    }

    @Test
    public void unpaidSaleTriesTheNextChannelThenFails() throws Exception {
        MainActivity activity = startWith(config());
        // uu fails as unpaid, so the sale moves to tt, which succeeds. With both unpaid, the chain
        // ends and the failure reaches the game as status 1.
        answer(StubPaySdk.UNPAID, StubPaySdk.SUCCESS);
        assertEquals("0 支付成功", buy(activity, 1600, "一辆新车"));
        answer(StubPaySdk.UNPAID, StubPaySdk.UNPAID);
        assertEquals("1 支付失败", buy(activity, 1600, "一辆新车"));
    }

    @Test
    public void cancelTriesNoOtherChannel() throws Exception {
        MainActivity activity = startWith(config());
        // tt would succeed, so the cancel status shows that no failover happened.
        answer(StubPaySdk.CANCEL, StubPaySdk.SUCCESS);
        assertEquals("1 支付取消", buy(activity, 1000, "一大箱金币"));
    }

    @Test
    public void itemNotSoldGetsNoAnswer() throws Exception {
        MainActivity activity = startWith(config());
        answer(StubPaySdk.SUCCESS, StubPaySdk.SUCCESS);
        // Both channels would succeed, yet neither a callback nor a toast comes for this item.
        assertEquals("-1", buy(activity, 600, "复活"));
    }

    /** Each rule keeps the preferred channel uu out, so the sale goes to tt, not to the default SDK uu. */
    @Test
    public void selectionPassesOverChannelsThatDoNotFit() throws Exception {
        // This is the hour after now, wrapping 23 to 0, so a window with start and end both set to
        // it leaves out the current hour.
        int later = (PayConfigFetcher.currentHour() + 1) % 24;
        for (String rule : new String[] {"price not listed", "rest not above price", "hour outside", "switched off"}) {
            JSONObject config = config();
            // This is uu's yidong block, matching the yidong SIM that startWith sets. It is
            // changed in place before being served.
            JSONObject uu = config.getJSONArray("paysdkConfig").getJSONObject(0).getJSONObject("yidong");
            JSONObject rest = uu.getJSONArray("restInfoListArr").getJSONObject(0);
            if (rule.startsWith("price")) {
                uu.put("priceListArr", new JSONArray("[600, 800, 1200, 1600]"));
            } else if (rule.startsWith("rest")) {
                // A rest of 1000 is not above the price 1000.
                rest.put("rest", 1000);
            } else if (rule.startsWith("hour")) {
                rest.put("start", later).put("end", later);
            } else {
                config.put("use_uu", false);
            }
            MainActivity activity = startWith(config);
            // uu would cancel and tt succeed, so a success proves that tt took the sale.
            answer(StubPaySdk.CANCEL, StubPaySdk.SUCCESS);
            assertEquals(rule, "0 支付成功", buy(activity, 1000, "一大箱金币"));
        }
    }

    @Test
    public void pauseAndResumeReachEachChannel() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // Keeps the real channel so finally can put it back for later tests.
        PayBase tt = engine.channels[1];
        engine.channels[1] = new PayBase() {
            public String name() {
                return "tt";
            }

            public void pay(Activity activity, String payPoint, int price, PayListener listener) {
            }

            public void onPause(Activity activity) {
                calls.add("pause");
            }

            public void onResume(Activity activity) {
                calls.add("resume");
            }
        };
        try {
            ActivityController<MainActivity> controller = Launch.startApp(nothingListens(), "46000");
            controller.pause().resume();
        } finally {
            engine.channels[1] = tt;
        }
        // The first resume comes from setup() starting the activity; the pause and second resume
        // come from the controller.
        assertEquals(Arrays.asList("resume", "pause", "resume"), calls);
    }

    @Test
    public void deliverNullResultHandsOnNull() {
        final boolean[] called = {false};
        // The flag proves the callback ran, since an assertNull that is never reached would pass
        // silently.
        GpHlp.deliverNullResult(null, info -> {
            assertNull(info);
            called[0] = true;
        });
        assertTrue(called[0]);
    }
}
