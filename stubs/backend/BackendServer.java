package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend server behind apiApp: a small HTTP server on 127.0.0.1 that reads
 * its members and coin packages from members.csv and packages.csv, keeps what the app sends it in
 * memory, and computes every answer from the request and that state. Answers carry their own code
 * ({"code", "message", "values"}) with HTTP 200, as the app reads them.
 */
public class BackendServer {
    public final List<Map<String, String>> wallet = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> pushes = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> memberPackages = Collections.synchronizedMap(new HashMap<>());

    private final List<Map<String, String>> members;
    private final List<Map<String, String>> packages;
    private final HttpServer server;
    private final Gson gson = new Gson();

    public BackendServer(File dataDir) throws IOException {
        members = readCsv(new File(dataDir, "members.csv"));
        packages = readCsv(new File(dataDir, "packages.csv"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving and answers the base URL to give the app. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static List<Map<String, String>> readCsv(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.startsWith("#"));
        String[] header = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], cells[i]);
            rows.add(row);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Object answer = answer(exchange.getRequestURI().getPath().substring(1), form);
        byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static String field(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? "" : values.get(0);
    }

    private Map<String, String> find(List<Map<String, String>> rows, String id) {
        for (Map<String, String> row : rows) if (row.get("id").equals(id)) return row;
        return null;
    }

    private Object answer(String path, Map<String, List<String>> form) {
        switch (path) {
            case "packages/list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> p : packages) {
                    Map<String, Object> item = new LinkedHashMap<>(p);
                    for (String key : Arrays.asList("call_coins", "chat_coins", "call_rate", "chat_rate")) {
                        item.put(key, Integer.parseInt(p.get(key)));
                    }
                    list.add(item);
                }
                return list;
            }
            case "members/memberlist": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> m : members) {
                    if (m.get("gender").equals(field(form, "gender"))) continue;
                    Map<String, String> item = new LinkedHashMap<>();
                    for (String key : Arrays.asList("id", "name", "gender", "age", "location")) item.put(key, m.get(key));
                    list.add(item);
                }
                return list;
            }
            case "members/getMemberProfile": {
                Map<String, String> m = find(members, field(form, "member_id"));
                if (m == null) return reply(404, "No member " + field(form, "member_id"));
                return reply(200, "Profile of " + m.get("id"), m, "name", "gender", "age");
            }
            case "members/login": {
                Map<String, String> m = find(members, field(form, "username"));
                if (m == null || !m.get("password").equals(field(form, "password"))
                        || !m.get("gender").equals(field(form, "gender"))) {
                    return reply(401, "Wrong user name, password or gender");
                }
                m.put("device_token", field(form, "device_token"));
                return reply(200, "Welcome " + m.get("name"), m, "name", "email", "mobile");
            }
            case "members/update_package": {
                Map<String, String> p = find(packages, field(form, "package_id"));
                if (find(members, field(form, "username")) == null || p == null) {
                    return reply(400, "Unknown member or package");
                }
                memberPackages.put(field(form, "username"), p.get("id"));
                return reply(200, "Package " + p.get("package_name") + " set for " + field(form, "username"));
            }
            case "wallet/sync": {
                String type = field(form, "txnType");
                if (!type.equals("Credit") && !type.equals("Debit")) return reply(400, "txnType must be Credit or Debit");
                wallet.add(flat(form));
                return reply(200, "Transaction " + wallet.size() + " recorded");
            }
            case "velnezo/sync_calls":
                calls.add(flat(form));
                return reply(200, "Call " + calls.size() + " recorded");
            case "velnezo/sendNotification": {
                List<String> pairs = form.getOrDefault("pushPair", Collections.emptyList());
                if (pairs.isEmpty()) return reply(400, "No push data");
                pushes.addAll(pairs);
                return reply(200, "Queued " + pairs.size() + " notification(s)");
            }
            default:
                return null;
        }
    }

    private static Map<String, String> flat(Map<String, List<String>> form) {
        Map<String, String> row = new LinkedHashMap<>();
        form.forEach((k, v) -> row.put(k, v.get(0)));
        return row;
    }

    private static Map<String, Object> reply(int code, String message, Object... values) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 1; i < values.length; i++) {
            Map<String, String> pair = new LinkedHashMap<>();
            pair.put("name", (String) values[i]);
            pair.put("value", ((Map<?, ?>) values[0]).get(values[i]).toString());
            list.add(pair);
        }
        reply.put("values", list);
        return reply;
    }
}
