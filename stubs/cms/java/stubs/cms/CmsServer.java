// A stand-in of the conference CMS for tests and the start command: the app's API over HTTPS on 127.0.0.1.
package stubs.cms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the data set in cms/event.json (test class path) and keeps what the app sends.
 * Data sets: "configuration", "offline", "members" (each with a version in /version), plus
 * "messages", "weather" and "twitter". Session ids are random 32-hex strings, valid until stop.
 */
public class CmsServer {

    public static final String URL_PROPERTY = "mea.cms.url";
    private static final String API = "/conference/api";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] PROFILE_KEYS = {"member_id", "member_title", "member_firstname", "member_lastname",
            "member_company", "member_position", "member_email", "member_email_flag", "member_chat", "member_photo",
            "has_tags", "search_tags", "primary_group", "member_setup_complete", "blocks"};
    private static final String[] PUBLIC_KEYS = {"member_id", "member_title", "member_firstname", "member_lastname",
            "member_photo", "member_thumbnail", "member_company", "member_position", "member_desc", "member_city",
            "checkin", "member_setup_complete"};
    private static final String[] EDITABLE_KEYS = {"member_title", "member_firstname", "member_lastname",
            "member_company", "member_position", "member_email", "member_chat", "member_email_flag"};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final String url;
    private final ObjectNode data;
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, JsonNode> leads = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int lastMessageId;

    /**
     * Starts on the port of the previous server of this JVM if it is free (the app reads the
     * address once), else on a free port; trusts the server certificate JVM-wide.
     */
    public static CmsServer start() throws Exception {
        SSLContext ssl = sslContext();
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        String previous = System.getProperty(URL_PROPERTY, "");
        int port = previous.startsWith("https://127.0.0.1:") ? Integer.parseInt(previous.substring(18)) : 0;
        CmsServer cms;
        try {
            cms = new CmsServer(ssl, port);
        } catch (BindException e) {
            cms = new CmsServer(ssl, 0);
        }
        System.setProperty(URL_PROPERTY, cms.url);
        return cms;
    }

    private CmsServer(SSLContext ssl, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        url = "https://127.0.0.1:" + server.getAddress().getPort();
        LocalDate today = LocalDate.now();
        String text = new String(resource("/event.json"), StandardCharsets.UTF_8).replace("${base}", url)
                .replace("${day1}", today.toString()).replace("${day2}", today.plusDays(1).toString())
                .replace("${day3}", today.plusDays(2).toString());
        data = (ObjectNode) json.readTree(text);
        data.remove("_comment");
        for (JsonNode message : data.get("messages")) {
            ((ObjectNode) message).put("message_id", ++lastMessageId);
        }
        versions.put("configuration", 1);
        versions.put("offline", 1);
        versions.put("members", 1);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, status("error", "error", String.valueOf(e)));
            }
        });
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(CmsServer.class.getResourceAsStream("/cms/keystore.p12"), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** Bodies received per endpoint ("/survey", "/push", "/lead/create", "/me/profile"...), oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Live record of a member (with "password", "groups", tags), or null. */
    public synchronized ObjectNode member(String email) {
        for (JsonNode member : data.get("members")) {
            if (member.get("member_email").asText().equalsIgnoreCase(email)) {
                return (ObjectNode) member;
            }
        }
        return null;
    }

    public synchronized String password(String email) {
        ObjectNode member = member(email);
        return member == null ? null : member.get("password").asText();
    }

    /** All chat messages (message_id, from_id, to_id, text, timestamp). */
    public synchronized List<JsonNode> messages() {
        List<JsonNode> list = new ArrayList<>();
        data.get("messages").forEach(list::add);
        return list;
    }

    /** Live data set for a test to edit; call bumpVersion afterwards for versioned sets. */
    public synchronized JsonNode data(String dataSet) {
        return data.get(dataSet);
    }

    public synchronized void bumpVersion(String dataSet) {
        versions.merge(dataSet, 1, Integer::sum);
    }

    /** Forgets every session id, as a server does when sessions expire. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (!path.startsWith(API + "/")) {
            byte[] file = uploads.containsKey(path) ? uploads.get(path) : resource(path);
            if (file == null) {
                // a CMS page's PDF link is fetched without its ".pdf" (CachedPdfFragment drops it)
                file = resource(path + ".pdf");
            }
            if (file == null) {
                reply(exchange, 404, status("error", "error", "not found"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf" : "image/png");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
                exchange.close();
            }
            return;
        }
        String[] parts = path.substring(API.length() + 1).split("/");
        boolean twoPart = parts[0].equals("me") || parts[0].equals("offline") || parts[0].equals("lead");
        int n = twoPart ? 2 : 1;
        String route = "/" + String.join("/", Arrays.copyOfRange(parts, 0, Math.min(n, parts.length)));
        String sid = parts.length > n ? parts[n] : null;
        String partner = parts.length > n + 1 ? parts[n + 1] : null;
        String me = sid == null ? null : sessions.get(sid);
        Map<String, String> body = post ? body(exchange) : null;
        if (body != null) {
            if (me != null) {
                body.put("sender_member_id", me);
            }
            received.computeIfAbsent(route, k -> new ArrayList<>()).add(body);
        }
        if (sid != null && me == null) {
            reply(exchange, 401, status("error", "error", "unknown session"));
            return;
        }
        switch (route) {
            case "/version":
                ObjectNode version = json.createObjectNode();
                version.put("version_offline", versions.get("offline"));
                version.put("version_config", versions.get("configuration"));
                version.put("version_member", versions.get("members"));
                reply(exchange, 200, version);
                break;
            case "/configuration":
            case "/weather":
            case "/twitter":
                reply(exchange, 200, data.get(route.substring(1)));
                break;
            case "/offline/data":
                reply(exchange, 200, data.get("offline"));
                break;
            case "/tags":
                reply(exchange, 200, data.get("offline").get("tags"));
                break;
            case "/members":
                reply(exchange, 200, members(me != null));
                break;
            case "/me/login":
                login(exchange, body);
                break;
            case "/me/register":
                register(exchange, body);
                break;
            case "/me/activate":
                ObjectNode known = member(body.get("username"));
                if (known == null) {
                    reply(exchange, 200, status("error", "error", "e-mail not registered"));
                } else {
                    known.put("password", "pw-" + Integer.toString(100000 + random.nextInt(900000)));
                    reply(exchange, 200, status("success", "message", "password sent"));
                }
                break;
            case "/me/profile":
                updateProfile(exchange, me, sid, body);
                break;
            case "/me/messages":
                messages(exchange, me, partner, body);
                break;
            case "/lead/create":
                lead(exchange, me, body);
                break;
            case "/push":
            case "/survey":
            case "/event-voting":
            case "/eventrating":
            case "/eventquestion":
            case "/beacon-tracking":
                reply(exchange, post ? 200 : 405, status(post ? "success" : "error", "message", post ? "saved" : "use POST"));
                break;
            default:
                reply(exchange, 404, status("error", "error", "unknown endpoint"));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> body) throws IOException {
        ObjectNode member = member(body.getOrDefault("username", ""));
        if (member == null || !member.get("password").asText().equals(body.get("password"))) {
            reply(exchange, 200, status("error", "error", "wrong e-mail or password"));
            return;
        }
        String sid = newSessionId();
        sessions.put(sid, member.get("member_id").asText());
        reply(exchange, 200, profileResponse(member, sid));
    }

    private void register(HttpExchange exchange, Map<String, String> body) throws IOException {
        String email = body.getOrDefault("member_email", "");
        if (email.isEmpty() || member(email) != null) {
            reply(exchange, 200, status("error", "error", "e-mail already registered"));
            return;
        }
        int id = 100;
        for (JsonNode other : data.get("members")) {
            id = Math.max(id, other.get("member_id").asInt());
        }
        ObjectNode member = ((ArrayNode) data.get("members")).addObject();
        member.put("member_id", String.valueOf(id + 1));
        for (String key : new String[]{"member_title", "member_firstname", "member_lastname", "member_company", "member_position"}) {
            member.put(key, body.getOrDefault(key, ""));
        }
        member.put("member_photo", "").put("member_thumbnail", "").put("member_desc", "").put("member_city", "")
                .put("checkin", "no").put("member_setup_complete", "no").put("member_chat", "no")
                .put("member_email_flag", "no").put("member_email", email);
        member.putArray("has_tags");
        member.putArray("search_tags");
        member.put("password", "pw-" + Integer.toString(100000 + random.nextInt(900000)));
        member.putArray("groups").add("2");
        member.put("primary_group", 2);
        bumpVersion("members");
        reply(exchange, 200, status("success", "message", "registered"));
    }

    /** A post with only session_id refreshes; any other field saves and completes the setup. */
    private void updateProfile(HttpExchange exchange, String memberId, String sid, Map<String, String> body) throws IOException {
        ObjectNode member = memberById(memberId);
        boolean changed = false;
        for (String key : EDITABLE_KEYS) {
            if (body.containsKey(key)) {
                member.put(key, body.get(key));
                changed = true;
            }
        }
        String password = body.get("password");
        if (password != null && !password.isEmpty()) {
            if (!password.equals(body.get("password_confirm"))) {
                reply(exchange, 200, status("error", "error", "passwords do not match"));
                return;
            }
            member.put("password", password);
            changed = true;
        }
        for (String key : new String[]{"has_tags", "search_tags"}) {
            if (body.containsKey(key)) {
                ArrayNode tags = member.putArray(key);
                for (String tag : body.get(key).split(",")) {
                    if (!tag.trim().isEmpty()) {
                        tags.add(tag.trim());
                    }
                }
                changed = true;
            }
        }
        if (body.containsKey("member_photo")) {
            String photo = "/pictures/upload/" + memberId + "-" + (uploads.size() + 1) + ".png";
            uploads.put(photo, Base64.getMimeDecoder().decode(body.get("member_photo")));
            member.put("member_photo", url + photo).put("member_thumbnail", url + photo);
            changed = true;
        }
        if (changed) {
            member.put("member_setup_complete", "yes");
            bumpVersion("members");
        }
        reply(exchange, 200, profileResponse(member, sid));
    }

    private void messages(HttpExchange exchange, String me, String partner, Map<String, String> body) throws IOException {
        ArrayNode all = (ArrayNode) data.get("messages");
        if (partner != null && memberById(partner) == null) {
            reply(exchange, 404, status("error", "error", "unknown member"));
            return;
        }
        if (body != null) {
            if (partner == null || body.get("text") == null) {
                reply(exchange, 400, status("error", "error", "text and partner needed"));
                return;
            }
            all.addObject().put("from_id", me).put("to_id", partner).put("text", body.get("text"))
                    .put("timestamp", LocalDateTime.now().format(STAMP)).put("message_id", ++lastMessageId);
            reply(exchange, 200, status("success", "message", "sent"));
            return;
        }
        Map<String, JsonNode> latest = new LinkedHashMap<>();
        ArrayNode answer = json.createArrayNode();
        for (JsonNode message : all) {
            String from = message.get("from_id").asText();
            String to = message.get("to_id").asText();
            String other = from.equals(me) ? to : to.equals(me) ? from : null;
            if (other == null || (partner != null && !partner.equals(other))) {
                continue;
            }
            ObjectNode item = message.deepCopy();
            ObjectNode person = memberById(other);
            item.put("partner_id", other).put("partner_firstname", person == null ? "" : person.get("member_firstname").asText())
                    .put("partner_lastname", person == null ? "" : person.get("member_lastname").asText());
            if (partner != null) {
                answer.add(item);
            } else {
                latest.put(other, item);
            }
        }
        latest.values().forEach(answer::add);
        reply(exchange, 200, answer);
    }

    private void lead(HttpExchange exchange, String me, Map<String, String> body) throws IOException {
        String key = me + "/" + body.get("member_id");
        if (leads.containsKey(key) && !"true".equals(body.get("force_insert"))) {
            reply(exchange, 400, status("error", "message", "lead already exists"));
            return;
        }
        leads.put(key, json.valueToTree(body));
        reply(exchange, 200, status("success", "message", "lead saved"));
    }

    private ArrayNode members(boolean loggedIn) {
        ArrayNode list = json.createArrayNode();
        for (JsonNode member : data.get("members")) {
            ObjectNode item = list.addObject();
            for (String key : PUBLIC_KEYS) {
                item.set(key, member.get(key));
            }
            if (loggedIn) {
                boolean mail = member.get("member_email_flag").asText().equals("yes");
                item.set("member_chat", member.get("member_chat"));
                item.set("member_email_flag", member.get("member_email_flag"));
                item.put("member_email", mail ? member.get("member_email").asText() : "");
                item.set("has_tags", member.get("has_tags").size() == 0 ? null : member.get("has_tags"));
                item.set("search_tags", member.get("search_tags").size() == 0 ? null : member.get("search_tags"));
            }
        }
        return list;
    }

    private ObjectNode profileResponse(ObjectNode member, String sid) {
        ObjectNode response = json.createObjectNode().put("status", "success").put("identifier", sid);
        ObjectNode profile = response.putObject("profile");
        for (String key : PROFILE_KEYS) {
            if (member.has(key)) {
                profile.set(key, member.get(key));
            }
        }
        ArrayNode groups = profile.putArray("groups");
        member.get("groups").forEach(group -> groups.addObject().put("group_id", group.asText()));
        return response;
    }

    private ObjectNode memberById(String memberId) {
        for (JsonNode member : data.get("members")) {
            if (member.get("member_id").asText().equals(memberId)) {
                return (ObjectNode) member;
            }
        }
        return null;
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sid = new StringBuilder();
        for (byte b : bytes) {
            sid.append(String.format("%02x", b));
        }
        return sid.toString();
    }

    /** Form fields, or the top-level fields of a JSON body (objects and arrays as JSON text). */
    private Map<String, String> body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-type");
        if (type != null && type.startsWith("application/json")) {
            json.readTree(text).fields().forEachRemaining(field ->
                    fields.put(field.getKey(), field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString()));
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private ObjectNode status(String status, String key, String text) {
        return json.createObjectNode().put("status", status).put(key, text);
    }

    private void reply(HttpExchange exchange, int code, JsonNode answer) throws IOException {
        byte[] bytes = json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = CmsServer.class.getResourceAsStream("/cms" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
