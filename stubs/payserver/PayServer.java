package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the pay server, a billing service that can't be had here. It listens on 127.0.0.1 on a
 * free port. buy_vip and buy_key make an order from the request and answer its pay page; the pay page
 * redirects to the pay app for that order; find_order always answers unpaid. Each request it receives
 * is kept in received.
 */
public class PayServer {
    public final Queue<String> received = new ConcurrentLinkedQueue<>();
    public final String url;
    private final HttpServer server;
    private final Map<String, Integer> payTypes = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();

    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestMethod() + " " + path + " " + new TreeMap<>(exchange.getRequestHeaders()) + " " + body);
        String orderNo = path.substring(path.lastIndexOf('/') + 1);
        Integer payType = payTypes.get(orderNo);
        if (path.startsWith("/pay/") && payType != null) {
            exchange.getResponseHeaders().add("Location", payType == 1
                    ? "weixin://wap/pay?prepayid=" + orderNo
                    : "alipays://platformapi/startApp?appId=20000067&orderNo=" + orderNo);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/api/v1_16/buy_vip") || path.equals("/api/v1_16/buy_key")) {
            try {
                JSONObject request = new JSONObject(body);
                orderNo = (path.endsWith("vip") ? "VIP" : "KEY") + request.optString("vip_id")
                        + "-" + orders.incrementAndGet();
                int type = request.optInt("pay_type");
                payTypes.put(orderNo, type);
                JSONObject data = new JSONObject().put("order_no", orderNo).put("referer", url)
                        .put(type == 1 ? "pay_url" : "pay_form", url + "pay/" + orderNo);
                answer(exchange, 200, new JSONObject().put("code", 200).put("data", data).toString());
            } catch (JSONException e) {
                answer(exchange, 400, "{\"code\":400}");
            }
        } else if (path.equals("/api/v1/find_order")) {
            answer(exchange, 200, "{\"code\":201,\"msg\":\"unpaid\"}");
        } else {
            answer(exchange, 404, "{\"code\":404}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
