// Stand-in for the game's online service (the server behind unnamed.GameManager), for local runs and tests.
// Run: java stubs/ServiceStub.java [port]   (binds 127.0.0.1, default port 18080)
// Every reply is plain UTF-8 text: a result code line ("0" is success), then the text.
//   GET /open?channel=C&key=K&pay=P   -> "0\n<session>\n<code>"  (refused without a key)
//   GET /submit?session=S&score=N     -> "0\n<text with the rank>" (refused for an unknown session)
//   GET /submit?code=X&score=N        -> the same, for a code handed out by /open (refused for any other)
//   GET /close?session=S              -> "0\n..." and the session is dropped
// Scores are kept in memory per channel; the rank counts the kept scores above the submitted one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ServiceStub {
    private static final Map<String, String> sessions = new HashMap<>(); // session -> channel
    private static final Map<String, String> codes = new HashMap<>();    // code -> channel
    private static final Map<String, List<Integer>> scores = new HashMap<>(); // channel -> scores
    private static final Random random = new Random();
    private static int sessionCount = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServiceStub::handle);
        server.start();
        System.out.println("service stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/open")) {
            reply = open(query.get("channel"), query.get("key"));
        } else if (path.equals("/submit")) {
            reply = submit(query);
        } else if (path.equals("/close")) {
            reply = sessions.remove(query.get("session")) != null ? "0\n已退出" : "1\n会话无效";
        } else {
            reply = "1\n未知请求";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String open(String channel, String key) {
        if (channel == null || key == null || key.isEmpty()) {
            return "1\n密钥无效，无法登录";
        }
        String session = "S" + (++sessionCount) + "-" + Integer.toHexString(random.nextInt());
        // The game keeps the code modulo 10010, so codes are handed out below 10010.
        String code = String.valueOf(1 + random.nextInt(10009));
        sessions.put(session, channel);
        codes.put(code, channel);
        return "0\n" + session + "\n" + code;
    }

    private static String submit(Map<String, String> query) {
        String channel;
        if (query.containsKey("session")) {
            channel = sessions.get(query.get("session"));
            if (channel == null) {
                return "1\n会话无效，请重新登录";
            }
        } else {
            channel = codes.get(query.get("code"));
            if (channel == null) {
                return "1\n验证码错误，成绩未提交";
            }
        }
        int score = Integer.parseInt(query.get("score"));
        List<Integer> kept = scores.computeIfAbsent(channel, c -> new ArrayList<>());
        kept.add(score);
        int rank = 1;
        for (int other : kept) {
            if (other > score) {
                rank++;
            }
        }
        return "0\n成绩" + score + "已提交，在" + kept.size() + "个成绩中排名第" + rank;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
