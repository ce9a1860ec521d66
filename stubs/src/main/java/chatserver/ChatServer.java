// Stand-in for the chat server that the client talks to: a small HTTP server that keeps its users
// (given at its start), their messages and media in memory and answers the client's requests.
// Start: java -cp stubs/target/classes:<org.json jar> chatserver.ChatServer PORT NUMBER=NAME ...
package chatserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChatServer {

    private static final String SUFFIX = "@c.us";
    private static final String WIFI = ";interface=wifi";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;
    private final Map<String, String> users;
    /** Every message, oldest first. */
    private final List<Stored> messages = new ArrayList<>();

    private static class Stored {
        String id, sender, receiver, message, createdAt, chatType, image, mediaType;
        byte[] media;
    }

    public ChatServer(int port, Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split("=", 2);
            users.put(user[0], user[1]);
        }
        ChatServer server = new ChatServer(Integer.parseInt(args[0]), users);
        System.out.println("Chat server on http://127.0.0.1:" + server.getPort() + " with users " + users);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replace(WIFI, "");
        String query = String.valueOf(exchange.getRequestURI().getQuery()).replace(WIFI, "");
        String[] parts = path.split("/"); // "", "api", resource, ...
        String resource = parts.length > 2 ? parts[2] : "";
        System.out.println("Chat server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            synchronized (this) {
                if (exchange.getRequestMethod().equals("POST")) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    if (resource.equals("messages")) {
                        postMessage(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    } else if (resource.equals("upload")) {
                        upload(exchange, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    } else {
                        send(exchange, 404, "text/plain", "Not found".getBytes());
                    }
                } else if (resource.equals("login") && parts.length == 4 && users.containsKey(number(parts[3]))) {
                    sendJson(exchange, 200, new JSONObject().put("pushname", users.get(number(parts[3]))));
                } else if (resource.equals("chats") && parts.length == 4) {
                    sendJson(exchange, 200, new JSONObject().put("chats", chats(number(parts[3]), query)));
                } else if (resource.equals("messages") && parts.length == 5) {
                    sendJson(exchange, 200, new JSONObject().put("messages", messages(number(parts[3]), number(parts[4]), query)));
                } else if ((resource.equals("mediafile") || resource.equals("media")) && parts.length == 4 && media(parts[3]) != null) {
                    Stored stored = media(parts[3]);
                    send(exchange, 200, stored.mediaType, stored.media);
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes());
                }
            }
        } catch (JSONException ex) {
            send(exchange, 400, "text/plain", ex.getMessage().getBytes());
        }
    }

    private static String number(String user) {
        return user.endsWith(SUFFIX) ? user.substring(0, user.length() - SUFFIX.length()) : user;
    }

    private static int param(String query, String name, int otherwise) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return Integer.parseInt(pair.substring(name.length() + 1));
            }
        }
        return otherwise;
    }

    /** The newest message of each conversation of the user, newest first, paged. */
    private JSONArray chats(String user, String query) {
        Map<String, Stored> newest = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored m = messages.get(i);
            String party = m.sender.equals(user) ? m.receiver : m.receiver.equals(user) ? m.sender : null;
            if (party != null && !newest.containsKey(party)) {
                newest.put(party, m);
            }
        }
        List<JSONObject> entries = new ArrayList<>();
        for (Map.Entry<String, Stored> chat : newest.entrySet()) {
            Stored m = chat.getValue();
            entries.add(new JSONObject().put("_id", m.id).put("message", m.message).put("createdAt", m.createdAt)
                    .put("sender", chat.getKey() + SUFFIX).put("senderName", users.get(chat.getKey())));
        }
        return page(entries, query);
    }

    /** The two users' messages, newest first, paged; senderName only on the other party's. */
    private JSONArray messages(String user, String party, String query) {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Stored m = messages.get(i);
            if (m.sender.equals(user) && m.receiver.equals(party) || m.sender.equals(party) && m.receiver.equals(user)) {
                JSONObject entry = new JSONObject().put("_id", m.id).put("sender", m.sender + SUFFIX).put("message", m.message)
                        .put("createdAt", m.createdAt).put("chatType", m.chatType).put("image", m.image);
                if (m.sender.equals(party)) {
                    entry.put("senderName", users.get(party));
                }
                entries.add(entry);
            }
        }
        return page(entries, query);
    }

    private static JSONArray page(List<JSONObject> entries, String query) {
        int size = param(query, "page_size", 30);
        int from = Math.min(entries.size(), param(query, "page", 0) * size);
        return new JSONArray(entries.subList(from, Math.min(entries.size(), from + size)));
    }

    /** A stored media message, named by its id with or without an extension. */
    private Stored media(String name) {
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        for (Stored m : messages) {
            if (m.id.equals(id) && m.media != null) {
                return m;
            }
        }
        return null;
    }

    /** Adds a message from sender to receiver, or returns why it can't. */
    private String store(Stored m, String sender, String receiver) {
        if (sender == null || receiver == null) {
            return "Missing field " + (sender == null ? "sender" : "receiver");
        }
        m.sender = number(sender);
        m.receiver = number(receiver);
        if (!users.containsKey(m.sender) || !users.containsKey(m.receiver)) {
            return "Unknown user " + (users.containsKey(m.sender) ? m.receiver : m.sender);
        }
        m.id = "m" + (messages.size() + 1);
        m.createdAt = LocalDateTime.now().format(TIME);
        messages.add(m);
        return null;
    }

    private void postMessage(HttpExchange exchange, JSONObject json) throws IOException {
        Stored m = new Stored();
        m.message = json.optString("message");
        m.chatType = "chat";
        String error = store(m, json.optString("sender", null), json.optString("receiver", null));
        sendJson(exchange, error == null ? 200 : 400, status(error, "Message sent"));
    }

    private void upload(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Stored m = new Stored();
        String boundary = contentType == null || !contentType.contains("boundary=") ? null
                : "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = boundary == null ? -1 : text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (fileName != null) {
                int type = headers.toLowerCase().indexOf("content-type:");
                m.mediaType = type < 0 ? "application/octet-stream" : headers.substring(type + 13).split("\r\n")[0].trim();
                m.message = fileName;
                m.media = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        String error = null;
        if (m.media == null) {
            error = "Missing field media";
        } else {
            m.chatType = m.mediaType.split("/")[0];
            if (!m.chatType.equals("image") && !m.chatType.equals("audio") && !m.chatType.equals("video")) {
                error = "Unsupported media type " + m.mediaType;
            }
        }
        if (error == null) {
            error = store(m, fields.get("sender"), fields.get("receiver"));
        }
        if (error == null && m.chatType.equals("image")) {
            m.image = m.id + m.message.substring(Math.max(0, m.message.lastIndexOf('.')));
        }
        sendJson(exchange, 200, status(error, "Media sent"));
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    private static JSONObject status(String error, String success) {
        return new JSONObject().put("statusCode", error == null ? "000" : "001").put("statusDesc", error == null ? success : error);
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
