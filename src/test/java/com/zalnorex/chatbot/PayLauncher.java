/*
 * Shared helpers for PayActivityTest, plus a manual run that prints each step. start saves a user
 * with the given token, sets a listener that records answers and launches the screen; await,
 * webView, followPayPage and route then play the looper, the WebView and the user, since
 * Robolectric's WebView neither fetches pages nor follows their redirects.
 */
package com.zalnorex.chatbot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tencent.mmkv.MMKV;
import com.zalnorex.chatbot.activity.PayActivity;
import com.zalnorex.chatbot.network.Constants;
import com.zalnorex.chatbot.utils.PayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import payserver.PayServer;

/**
 * Starts the pay screen as the app's other screens would, against the stand-in pay server, and plays the
 * WebView's and the user's parts: mvn -B -q test -Dtest=PayLauncher -DpayType=1 (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PayLauncher {
    /**
     * Listener calls by name and in order; static like the listener it backs, so callers clear it
     * between starts, and copy-on-write so it can be read while the main thread adds to it.
     */
    static final List<String> answers = new CopyOnWriteArrayList<>();

    static ActivityController<PayActivity> start(int payType, int vipType, String vipId, boolean isBuyVip, String token) {
        // MainApplication.getUserInfor reads this key, so the activity sends this token; the token
        // goes into the JSON unescaped, so it must hold no quote or backslash.
        MMKV.defaultMMKV().encode(Constants.SPF_USERINFO, "{\"token\":\"" + token + "\"}");
        // Replaces any listener left by an earlier start.
        PayActivity.setOnPayListener(new PayUtils.IPayUtilCallback() {
            @Override
            public void onPaySuccess() {
                answers.add("onPaySuccess");
                System.out.println("listener: onPaySuccess");
            }

            @Override
            public void onPayFailure() {
                answers.add("onPayFailure");
                System.out.println("listener: onPayFailure");
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("payType", payType)
                .putExtra("vipType", vipType).putExtra("vipId", vipId).putExtra("isBuyVip", isBuyVip);
        // setup() runs create, start, resume and visible, so whatever the activity does at launch
        // has run when this returns; network answers still need await.
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    /** Runs the main looper until done, waiting for answers from the network, 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give 10 s of real time at most; each round idles the main looper so
        // answers the OkHttp stub posted there can run. Running out of rounds returns quietly and
        // leaves the caller's assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    static WebView webView(PayActivity activity) throws ReflectiveOperationException {
        // The WebView is a private field read by its name mWebview; renaming that field makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field field = PayActivity.class.getDeclaredField("mWebview");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    /** The WebView's part: fetches the loaded pay page and hands its redirect to the activity's WebViewClient. */
    static String followPayPage(PayActivity activity) throws Exception {
        ShadowWebView web = shadowOf(webView(activity));
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Without following, the 302's Location, the pay app URL, is read instead of fetched;
        // getHeaderField makes the connection.
        page.setInstanceFollowRedirects(false);
        // Sends the same Referer the activity loaded the page with.
        page.setRequestProperty("Referer", web.getLastAdditionalHttpHeaders().get("Referer"));
        String location = page.getHeaderField("Location");
        route(activity, location);
        return location;
    }

    /** Hands a URL that the pay page goes to to the activity's WebViewClient. */
    static void route(PayActivity activity, String url) throws ReflectiveOperationException {
        WebView view = webView(activity);
        // Calls the client directly because Robolectric's WebView does not navigate; its return
        // value is ignored.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void run() throws Exception {
        PayServer server = new PayServer();
        Constants.BASEURL = server.url;
        System.out.println("pay server stand-in at " + server.url);
        // Each argument can be set as a -D system property; the defaults are payType 1, vipType 0,
        // vipId 1844, isBuyVip true and token token-1.
        ActivityController<PayActivity> controller = start(Integer.getInteger("payType", 1), Integer.getInteger("vipType", 0),
                System.getProperty("vipId", "1844"), Boolean.parseBoolean(System.getProperty("isBuyVip", "true")),
                System.getProperty("token", "token-1"));
        PayActivity activity = controller.get();
        System.out.println("loading dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        ShadowWebView web = shadowOf(webView(activity));
        // Stops waiting when the pay page loads or when a failure closes the screen.
        await(() -> web.getLastLoadedUrl() != null || activity.isFinishing());
        print(server);
        System.out.println("loaded: " + web.getLastLoadedUrl() + " with Referer " + web.getLastAdditionalHttpHeaders());
        System.out.println("order number saved: " + MMKV.defaultMMKV().decodeString(Constants.SPF_ORDERNO));
        // A closed screen means the buy request failed, so there is no page to follow.
        if (!activity.isFinishing()) {
            System.out.println("pay page redirects to " + followPayPage(activity));
            print(server);
            Intent payApp = shadowOf(activity).getNextStartedActivity();
            System.out.println("activity started for the pay app: " + payApp.getAction() + " " + payApp.getDataString());
            System.out.println("leaving for the pay app and coming back, then 5 s pass");
            // Plays leaving for the pay app and coming back; the order check runs 5 s later.
            controller.pause().resume();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(activity::isFinishing);
            print(server);
        }
        System.out.println("screen closed: " + activity.isFinishing());
        server.stop();
    }

    private static void print(PayServer server) {
        // Drains the queue, so each request prints only once across calls.
        for (String request; (request = server.received.poll()) != null; ) {
            System.out.println("server received: " + request);
        }
    }
}
