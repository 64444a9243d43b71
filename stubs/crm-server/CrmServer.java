/*
 * Stand-in for the CRM server the app talks to (no such server can be had here): a plain HTTPS
 * server on a loopback port, JDK only, that answers the paths the app's code names from what it
 * is sent. It is no CRM: it keeps sessions, push tokens and uploaded files in memory or in a
 * folder, and otherwise echoes the request's json_to_post / json_to_get back.
 *
 * Run from the project folder: java stubs/crm-server/CrmServer.java <port> <keystore.p12> <storepass> <version> <cache true|false> <static folder> <upload folder>
 * Users (login:password) and clients (phone;client;manager) are read from users.txt and
 * clients.txt next to this file.
 */
package crmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrmServer {

    static final String LOGIN_PAGE = "<html><head><title>Вход</title></head><body>login</body></html>";

    public final Map<String, String> users = new HashMap<>();
    public final Map<String, String> clients = new HashMap<>();
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
    // every request as "METHOD path", the last one at the end
    public final List<String> requests = new ArrayList<>();
    final String version;
    final boolean cache;
    final Path staticDir;
    final Path uploadDir;
    private HttpsServer server;

    public CrmServer(Path dataDir, String version, boolean cache, Path staticDir, Path uploadDir) throws IOException {
        this.version = version;
        this.cache = cache;
        this.staticDir = staticDir;
        this.uploadDir = uploadDir;
        for (String line : readLines(dataDir.resolve("users.txt"))) {
            int colon = line.indexOf(':');
            users.put(line.substring(0, colon), line.substring(colon + 1));
        }
        for (String line : readLines(dataDir.resolve("clients.txt"))) {
            String[] parts = line.split(";", -1);
            clients.put(parts[0], parts[1] + "\n" + parts[2]);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("usage: CrmServer <port> <keystore.p12> <storepass> <version> <cache true|false> <static folder> <upload folder>");
            System.exit(2);
        }
        CrmServer crm = new CrmServer(Paths.get("stubs/crm-server"), args[3], Boolean.parseBoolean(args[4]), Paths.get(args[5]), Paths.get(args[6]));
        int port = crm.start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("CRM stand-in on https://127.0.0.1:" + port + "/");
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port, Path keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                reply(ex, 200, upload(type, body));
            } else if (!path.startsWith("/m/")) {
                Path file = staticDir.resolve(path.substring(1)).normalize();
                if (file.startsWith(staticDir) && Files.isRegularFile(file)) {
                    reply(ex, 200, Files.readAllBytes(file));
                } else {
                    reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(ex, 200, answer(ex, path, body).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(HttpExchange ex, String path, byte[] body) {
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
        String json = form.containsKey("json_to_post") ? form.get("json_to_post") : form.getOrDefault("json_to_get", "{}");

        switch (path) {
            case "/m/auth/": {
                String login = jsonString(json, "login");
                String pass = jsonString(json, "pass");
                if (login == null || pass == null || !pass.equals(users.get(login))) {
                    return "{\"success\":false}";
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                return "{\"success\":true,\"data\":{\"session_id\":\"" + session + "\"}}";
            }
            case "/m/settings/currentver/":
                return "{\"success\":true,\"data\":{\"version\":\"" + version + "\",\"cache\":" + cache + "}}";
            case "/m/push/refresh/": {
                String old = jsonString(json, "oldtoken");
                if (old != null) {
                    pushTokens.remove(old);
                }
                String token = jsonString(json, "token");
                if (token == null || token.isEmpty()) {
                    return "{\"success\":false}";
                }
                pushTokens.add(token);
                return "{\"success\":true}";
            }
            case "/m/push/del/":
                return "{\"success\":" + pushTokens.remove(String.valueOf(jsonString(json, "token"))) + "}";
            case "/m/api/1/phone2client": {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null) {
                    return "{\"success\":false}";
                }
                String credentials = new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic:?", "").trim()), StandardCharsets.UTF_8);
                String[] pair = credentials.split(" \\|&\\| ", 2);
                String client = clients.get(form.get("phone"));
                if (pair.length < 2 || !pair[1].equals(users.get(pair[0])) || client == null) {
                    return "{\"success\":false}";
                }
                return client;
            }
            default:
                if (!sessions.contains(String.valueOf(cookie(ex, "PHPSESSID")))) {
                    return LOGIN_PAGE;
                }
                return "{\"success\":true,\"data\":" + json + "}";
        }
    }

    // Stores the files of a multipart body and answers their names and sizes
    private byte[] upload(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // the body ends at the closing delimiter, as for any multipart reader
        int end = text.indexOf(boundary + "--");
        text = end < 0 ? text : text.substring(0, end);
        StringBuilder files = new StringBuilder();
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            String fileName = Paths.get(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getFileName().toString();
            Files.createDirectories(uploadDir);
            Files.write(uploadDir.resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
            files.append(files.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(fileName).append("\",\"size\":").append(content.length()).append("}");
        }
        return ("{\"success\":true,\"data\":{\"files\":[" + files + "]}}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    // The string value of a key of a flat JSON object, unescaped; null when it has none
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e == 'u' && i + 4 < s.length()) {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static List<String> readLines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }
}
