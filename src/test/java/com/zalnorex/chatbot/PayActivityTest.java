package com.zalnorex.chatbot;

import static android.os.Looper.getMainLooper;
import static com.zalnorex.chatbot.PayLauncher.answers;
import static com.zalnorex.chatbot.PayLauncher.await;
import static com.zalnorex.chatbot.PayLauncher.followPayPage;
import static com.zalnorex.chatbot.PayLauncher.route;
import static com.zalnorex.chatbot.PayLauncher.start;
import static com.zalnorex.chatbot.PayLauncher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mmkv.MMKV;
import com.zalnorex.chatbot.activity.PayActivity;
import com.zalnorex.chatbot.network.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private PayServer server;
    /**
     * The body answerAll's server sends; it is read on every request, so setting it between starts
     * changes the later answers.
     */
    private String answer;

    @Before
    public void setUp() throws Exception {
        // A new server per test restarts order numbering, so the first order is always VIP1844-1
        // or KEY1844-1.
        server = new PayServer();
        // BASEURL is static and some tests repoint it, so each test sets it again.
        Constants.BASEURL = server.url;
        answers.clear();
    }

    @After
    public void tearDown() {
        // Frees the port; a server made by answerAll is stopped by its own test.
        server.stop();
    }

    /** Starts the pay screen and waits for its pay page to load. */
    private ActivityController<PayActivity> startLoaded(int payType, boolean isBuyVip) throws Exception {
        // vipType 2, vipId 1844 and token tok-1 are the values the request body assertions below
        // expect.
        ActivityController<PayActivity> controller = start(payType, 2, "1844", isBuyVip, "tok-1");
        ShadowWebView web = shadowOf(webView(controller.get()));
        // The pay page loads only after the buy answer reaches the main looper, so this waits for
        // it.
        await(() -> web.getLastLoadedUrl() != null);
        return controller;
    }

    /** Answers every request with the test's own answer, which the stand-in never gives. */
    private HttpServer answerAll() throws Exception {
        // Port 0 takes a free port; the handler reads the answer field at each request, so one
        // server can give several answers within a test.
        HttpServer paid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paid.createContext("/", exchange -> {
            byte[] bytes = answer.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        paid.start();
        // Every later API call, buy and find_order alike, now goes here and gets the same body.
        Constants.BASEURL = "http://127.0.0.1:" + paid.getAddress().getPort() + "/";
        return paid;
    }

    private void returnAfter5s(ActivityController<PayActivity> controller) throws Exception {
        // A pause then resume plays leaving for the pay app and coming back; idling 5 s of looper
        // time lets the delayed order check run, and await then waits for its network answer to
        // reach the listener.
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> !answers.isEmpty());
    }

    @Test
    public void weChatPayLoadsThePayUrl() throws Exception {
        PayActivity activity = startLoaded(1, true).get();
        // The first request received is the buy request; poll removes it from the queue.
        String request = server.received.poll();
        assertTrue(request, request.startsWith("POST /api/v1_16/buy_vip {"));
        // Headers appear as Name=[value] because the server logs them through a TreeMap of header
        // lists.
        for (String sent : Arrays.asList("Product-id=[0025]", "Channel=[A1006]", "Version-code=[113]",
                "Version-name=[1.1.3]", "{\"vip_type\":2,\"pay_type\":1,\"vip_id\":\"1844\",\"token\":\"tok-1\"}")) {
            assertTrue(sent, request.contains(sent));
        }
        ShadowWebView web = shadowOf(webView(activity));
        String orderNo = MMKV.defaultMMKV().decodeString(Constants.SPF_ORDERNO);
        assertEquals(server.url + "pay/" + orderNo, web.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", server.url), web.getLastAdditionalHttpHeaders());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading), shadowOf(dialog).getMessage());
    }

    @Test
    public void alipayLoadsThePayForm() throws Exception {
        PayActivity activity = startLoaded(2, false).get();
        String request = server.received.poll();
        assertTrue(request, request.startsWith("POST /api/v1_16/buy_key {"));
        // The body is logged last, so endsWith checks it whole.
        assertTrue(request, request.endsWith("{\"vip_type\":2,\"pay_type\":2,\"vip_id\":\"1844\",\"token\":\"tok-1\"}"));
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(server.url + "pay/KEY1844-1", web.getLastLoadedUrl());
        assertEquals(server.url, web.getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void payPageRoutesPayAppUrlsToThePayApp() throws Exception {
        PayActivity weChat = startLoaded(1, true).get();
        ShadowWebView web = shadowOf(webView(weChat));
        // A weixin URL must leave the WebView and start an activity that carries the URL as its
        // data.
        route(weChat, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(weChat).getNextStartedActivity().getDataString());
        String page = web.getLastLoadedUrl();
        // An ordinary https URL loads in the WebView instead, with the page shown before as
        // Referer; getNextStartedActivity removes what it returns, so null here means nothing new
        // started.
        route(weChat, "https://pay.example/next");
        assertEquals("https://pay.example/next", web.getLastLoadedUrl());
        assertEquals(page, web.getLastAdditionalHttpHeaders().get("Referer"));
        assertNull(shadowOf(weChat).getNextStartedActivity());

        PayActivity alipay = startLoaded(2, true).get();
        for (String url : Arrays.asList("alipays://platformapi/startApp?a=1", "alipayqr://platformapi/startApp?a=1",
                "intent://platformapi/startapp?a=1")) {
            route(alipay, url);
            Intent started = shadowOf(alipay).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url.replace("intent://platformapi/startapp", "alipays://platformapi/startApp"), started.getDataString());
        }
        route(alipay, "https://pay.example/form");
        assertEquals("https://pay.example/form", shadowOf(webView(alipay)).getLastLoadedUrl());
        assertNull(shadowOf(alipay).getNextStartedActivity());
    }

    @Test
    public void returningFromThePayAppChecksTheOrder() throws Exception {
        ActivityController<PayActivity> unpaid = startLoaded(1, true);
        followPayPage(unpaid.get());
        returnAfter5s(unpaid);
        assertEquals(Collections.singletonList("onPayFailure"), answers);
        assertTrue(unpaid.get().isFinishing());
        // A queue's toString wraps the log in brackets, so the last entry, the find_order body for
        // VIP1844-1, ends with ].
        String received = server.received.toString();
        assertTrue(received, received.contains("POST /api/v1/find_order {")
                && received.endsWith("{\"order_no\":\"VIP1844-1\",\"token\":\"tok-1\"}]"));

        answers.clear();
        ActivityController<PayActivity> leaving = startLoaded(1, true);
        followPayPage(leaving.get());
        // Coming back, then leaving again after 4 s, before the 5 s check is due: after 5 more
        // seconds and a short real wait, no answer has come and the screen is still open.
        leaving.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        leaving.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Real time for any reply still in flight, then an idle to deliver it.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        assertFalse(leaving.get().isFinishing());

        HttpServer paid = answerAll();
        // One body answers both the buy request and find_order, whose code 200 counts as paid.
        answer = "{\"code\":200,\"data\":{\"order_no\":\"P1\",\"pay_form\":\"about:blank\"}}";
        ActivityController<PayActivity> bought = startLoaded(2, true);
        // An alipays URL plays the pay page sending the user to the pay app.
        route(bought.get(), "alipays://pay");
        returnAfter5s(bought);
        assertEquals(Collections.singletonList("onPaySuccess"), answers);
        assertTrue(bought.get().isFinishing());

        answers.clear();
        // This buy answer has no order_no, so returning ends in onPayFailure although every answer
        // carries code 200.
        answer = "{\"code\":200,\"data\":{\"pay_url\":\"about:blank\"}}";
        ActivityController<PayActivity> noOrder = startLoaded(1, true);
        route(noOrder.get(), "weixin://pay");
        returnAfter5s(noOrder);
        assertEquals(Collections.singletonList("onPayFailure"), answers);
        paid.stop(0);
    }

    @Test
    public void failedRequestOrTimeoutEndsInFailure() throws Exception {
        Constants.BASEURL = server.url + "gone/";
        PayActivity failed = start(1, 2, "1844", true, "tok-1").get();
        // The failed request alone closes the screen; idling 10 s more then shows that the failure
        // is reported once, even past the time the stuck case below closes.
        await(failed::isFinishing);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList("onPayFailure"), answers);

        answers.clear();
        Constants.BASEURL = server.url;
        PayActivity stuck = startLoaded(2, true).get();
        // The Alipay form loads but nothing follows: the screen is still open after 9 s of looper
        // time, then closed by 10 s with the network error toast and a failure answer.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(stuck.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("网络连接失败，请稍候重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("onPayFailure"), answers);
        assertTrue(stuck.isFinishing());
    }
}
