/*
 * Every request runs through handle, which holds the instance lock, as do addApp, setDown,
 * hasToken, order and markPaid, so the app, token and order maps change one request at a time.
 * Presale numbers orders KW1, KW2 and so on from the current order count, and keeps a copy of the
 * whole request with its token. Complete answers for an order id only when the request carries
 * that same token, with code 200 once markPaid has run and 201 before. Any other path, including
 * an /h5/ page for an order id that was never issued, gets a 404 with an empty body.
 */
package paymentbackend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the payment backend (https://t.payment-backend.example), which can't be had here:
 * a small HTTP server on 127.0.0.1 that the tests start. It issues tokens to the apps registered with
 * {@link #addApp} and hands them their config (POST /sdk/init), keeps each presale as an order with a
 * new id and answers each cashier from that order (POST /payment/presale), serves the WeChat H5 page
 * (GET /h5/order_id) and placeholder plugin APKs (GET /plugin/name), and tells whether an order is paid
 * (POST /payment/complete). Being a billing stand-in, nothing but {@link #markPaid}, called from Java,
 * marks an order paid. {@link #setDown} makes it drop every connection, as if it were unreachable.
 */
public class PaymentBackend {

    private final HttpServer server;
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private boolean down;

    public PaymentBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addApp(String appId, String config) {
        apps.put(appId, JsonParser.parseString(config).getAsJsonObject());
    }

    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized boolean hasToken(String token) {
        return tokens.contains(token);
    }

    /** The newest order for the app's own order id (trade_no), as presale kept it; null if none. */
    public synchronized JsonObject order(String tradeNo) {
        JsonObject newest = null;
        for (JsonObject order : orders.values()) {
            if (tradeNo.equals(string(order, "trade_no"))) {
                newest = order;
            }
        }
        return newest;
    }

    public synchronized void markPaid(String tradeNo) {
        order(tradeNo).addProperty("paid", true);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/plugin/")) {
            send(exchange, 200, ("placeholder plugin " + path.substring(8)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/h5/") && orders.containsKey(path.substring(4))) {
            String prepayId = "wx" + path.substring(4);
            send(exchange, 200, ("<html><body><script>location.href='weixin://wap/pay?prepayid=" + prepayId
                    + "'</script></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer;
        switch (path) {
            case "/sdk/init":
                answer = init(body(exchange));
                break;
            case "/payment/presale":
                answer = presale(body(exchange));
                break;
            case "/payment/complete":
                answer = complete(body(exchange));
                break;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject init(JsonObject request) {
        JsonObject config = apps.get(string(request, "app_id"));
        if (config == null) {
            return answer(404, "未知的应用");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = answer(200, "ok");
        answer.addProperty("token", token);
        answer.add("config", config);
        return answer;
    }

    private JsonObject presale(JsonObject request) {
        if (!tokens.contains(string(request, "token"))) {
            return answer(401, "token无效");
        }
        String cashier = string(request, "cashier");
        JsonObject params = request.getAsJsonObject("params");
        String orderId = "KW" + (orders.size() + 1);
        JsonObject answer = answer(200, "ok");
        answer.addProperty("order_id", orderId);
        switch (String.valueOf(cashier)) {
            case "alipay_wap":
                answer.addProperty("alipay_wap", "<html><head><title>" + string(params, "subject")
                        + "</title></head><body><script>location.href='alipays://platformapi/startapp?order_id=" + orderId
                        + "&amount=" + string(params, "amount") + "'</script></body></html>");
                break;
            case "weixin_wap":
                JsonObject wx = new JsonObject();
                wx.addProperty("prepayid", "wx" + orderId);
                wx.addProperty("total_fee", string(params, "total_fee"));
                wx.addProperty("body", string(params, "body"));
                wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                answer.add("weixin_wap", wx);
                break;
            case "weixin_h5":
                answer.addProperty("weixin_h5", url() + "/h5/" + orderId);
                break;
            default:
                return answer(400, "不支持的支付方式");
        }
        JsonObject order = request.deepCopy();
        order.addProperty("order_id", orderId);
        order.addProperty("paid", false);
        orders.put(orderId, order);
        return answer;
    }

    private JsonObject complete(JsonObject request) {
        JsonObject order = orders.get(string(request, "order_id"));
        if (order == null || !string(order, "token").equals(string(request, "token"))) {
            return answer(404, "订单不存在");
        }
        return order.get("paid").getAsBoolean() ? answer(200, "已支付") : answer(201, "未支付");
    }

    private static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String string(JsonObject json, String name) {
        return json == null || json.get(name) == null || json.get(name).isJsonNull() ? null : json.get(name).getAsString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
