package sdkserver;

import com.dalverex.Jp.utils.MD5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's server (a game's server is not rebuilt): the endpoints that the SDK
 * calls, on the JDK's HTTP server at 127.0.0.1, with its state in memory. Every answer is JSON
 * {"code": "1" on success, else "0", "msg": text, "data": {...}}. The SMS is printed and kept for
 * codeFor. Billing stand-in: an order for WeChat or Alipay stays unpaid until markPaid, which only
 * a test calls; points are the server's own and are really spent.
 */
public class SdkServer {
    /** The key that PhoneAutoLogin signs the phone number with. */
    static final String PHONE_SIGN_KEY = "YOUR_PHONE_SIGN_KEY";
    static final int START_POINTS = 100;
    /** sku, name, amount, percent, money, payPoints, switchStatus */
    static final String[][] PRODUCTS = {
            {"gem_60", "60钻石", "6", "100", "6", "60", "1"},
            {"gem_300", "300钻石", "30", "100", "30", "300", "1"},
    };

    public static class Player {
        public String uid, mobile, token, roleId, serverId;
        public boolean real;
        public int age;
        public int points = START_POINTS;
    }

    private final HttpServer server;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Boolean> orders = new HashMap<>();
    private int nextUid = 10001;
    /** How many requests have come in. */
    public int requests;

    public SdkServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("SDK server stand-in on " + base);
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code sent to that phone: what the SMS would have shown. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    public synchronized Player player(String mobile) {
        return players.get(mobile);
    }

    /** The billing stand-in's only way to pay an order: a test's own call. */
    public synchronized void markPaid(String orderNo) {
        orders.put(orderNo, true);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                requests++;
                if (exchange.getRequestURI().getPath().equals("/pay")) {
                    type = "text/html; charset=utf-8";
                    out = ("<html><body><h3>订单 " + exchange.getRequestURI().getQuery()
                            + "</h3><p>待支付</p></body></html>").getBytes(StandardCharsets.UTF_8);
                } else {
                    String token = exchange.getRequestHeaders().getFirst("authorization");
                    token = token == null || !token.startsWith("Bearer ") ? "" : token.substring(7);
                    out = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody()), token)
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> p, String token) throws JSONException {
        String mobile = p.getOrDefault("mobile", "");
        Player player = null;
        for (Player each : players.values()) {
            if (!token.isEmpty() && token.equals(each.token)) {
                player = each;
            }
        }
        switch (path) {
            case "/api/sendCode": {
                if (!mobile.matches("1\\d{10}")) {
                    return reply("0", "手机号格式错误", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": 验证码 " + code);
                return reply("1", "验证码已发送", null);
            }
            case "/api/phoneLogin": {
                String code = codes.get(mobile);
                if (code == null || !code.equals(p.get("code"))) {
                    return reply("0", "验证码错误", null);
                }
                codes.remove(mobile);
                player = players.get(mobile);
                if (player == null) {
                    player = new Player();
                    player.uid = String.valueOf(nextUid++);
                    player.mobile = mobile;
                    players.put(mobile, player);
                }
                player.token = UUID.randomUUID().toString().replace("-", "");
                return reply("1", "登录成功", session(player).put("access_token", player.token));
            }
            case "/api/secondLogin":
                if (player == null || !player.mobile.equals(mobile)
                        || !MD5Utils.createSign(mobile, PHONE_SIGN_KEY).equals(p.get("sign"))) {
                    return reply("0", "登录已过期，请重新登录", null);
                }
                return reply("1", "登录成功", session(player));
        }
        if (player == null) {
            return reply("0", "请先登录", null);
        }
        switch (path) {
            case "/api/realName": {
                String idCard = p.getOrDefault("idCard", "");
                LocalDate birth = null;
                if (idCard.matches("\\d{17}[\\dXx]")) {
                    try {
                        birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                    } catch (RuntimeException e) {
                        birth = null;
                    }
                }
                if (birth == null || birth.isAfter(LocalDate.now()) || p.getOrDefault("name", "").isEmpty()) {
                    return reply("0", "身份信息有误", null);
                }
                player.real = true;
                player.age = Period.between(birth, LocalDate.now()).getYears();
                return reply("1", "实名认证成功", null);
            }
            case "/api/gameTime":
                System.out.println("game time: player " + player.uid + " logged in, second=" + p.get("second"));
                return reply("1", "ok", null);
            case "/api/roleInfo":
                player.roleId = p.get("roleId");
                player.serverId = p.get("serverId");
                return reply("1", "ok", null);
            case "/api/orderStatus":
                return Boolean.TRUE.equals(orders.get(p.get("orderNo")))
                        ? reply("1", "已支付", null) : reply("0", "订单未支付", null);
        }
        String[] product = null;
        for (String[] each : PRODUCTS) {
            if (each[0].equals(p.get("sku"))) {
                product = each;
            }
        }
        if (product == null) {
            return reply("0", "商品不存在", null);
        }
        if (player.roleId == null || !player.roleId.equals(p.get("roleId")) || !player.serverId.equals(p.get("serverId"))) {
            return reply("0", "请先选择角色", null);
        }
        if (path.equals("/api/productInfo")) {
            return reply("1", "ok", new JSONObject().put("name", product[1]).put("amount", product[2])
                    .put("percent", product[3]).put("money", product[4]).put("points", player.points)
                    .put("payPoints", product[5]).put("switchStatus", product[6]));
        }
        if (!path.equals("/api/selectPay")) {
            return reply("0", "未知接口", null);
        }
        String orderNo = "D" + System.currentTimeMillis() + orders.size();
        String payType = p.getOrDefault("payType", "");
        if (payType.equals("3")) {
            int cost = Integer.parseInt(product[5]);
            if (player.points < cost) {
                return reply("0", "积分不足", null);
            }
            player.points -= cost;
            orders.put(orderNo, true);
            return reply("1", "兑换成功", new JSONObject().put("orderNo", orderNo));
        }
        if (!payType.equals("1") && !payType.equals("2")) {
            return reply("0", "不支持的支付方式", null);
        }
        orders.put(orderNo, false);
        return reply("1", "下单成功", new JSONObject().put("url", base + "/pay?orderNo=" + orderNo).put("orderNo", orderNo));
    }

    private JSONObject session(Player player) throws JSONException {
        return new JSONObject().put("uid", player.uid).put("sign", MD5Utils.createSign(player.uid + player.token, PHONE_SIGN_KEY))
                .put("isReal", player.real).put("age", player.age);
    }

    private static JSONObject reply(String code, String msg, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? new JSONObject() : data);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
