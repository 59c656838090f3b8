/*
 * Stand-in for the Cubes server, which cannot be had here. It speaks shared/cubes-protocol.md
 * on 127.0.0.1 and serves the users, favourites, projects and stamp types of cubes-data.txt.
 * What it is sent (notifications made from messages and uploads, stamps, bookings) it keeps in
 * memory, uploaded files in a folder of its own (a new temporary one unless given), and prints a
 * line for each; it answers from that.
 *
 * Start from the project folder: java stubs/cubes-server/CubesServer.java PORT [DATAFILE [UPLOADFOLDER]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class CubesServer {

    /** The key of MobileCubesClientApiHandler's EncryptBlob. */
    static final byte[] BLOBKEY = { 23, -109, -24, -105, -42, 104, 57, -4, 63, 40, -6, 113, 119, 127, -18, -110 };

    record Item(long id, String label) {}
    record User(long id, String name, String password) {}

    static class Notification {
        long id; String ts; String label; String desc; String from; boolean shown;
    }

    static class Stamp {
        long id; String label; Date start; Date end;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, List<Item>> favorites = new HashMap<>();
    final List<Item> projects = new ArrayList<>();
    final List<Item> stampTypes = new ArrayList<>();

    final Map<Long, List<Notification>> notifications = new HashMap<>();
    final Map<Long, List<Stamp>> stamps = new HashMap<>();
    final List<String> bookings = new ArrayList<>();
    Path uploadFolder;
    long lastID = 0;

    public static void main(String[] args) throws IOException {
        CubesServer server = new CubesServer();
        server.load(Path.of(args.length > 1 ? args[1] : "stubs/cubes-server/cubes-data.txt"));
        server.uploadFolder = args.length > 2 ? Path.of(args[2]) : Files.createTempDirectory("cubes-uploads");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Cubes server stand-in listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "user" -> users.put(f[2], new User(Long.parseLong(f[1]), f[2], f[3]));
                case "favorite" -> favorites.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Item(Long.parseLong(f[2]), f[3]));
                case "project" -> projects.add(new Item(Long.parseLong(f[1]), f[2]));
                case "stamptype" -> stampTypes.add(new Item(Long.parseLong(f[1]), f[2]));
                default -> throw new IOException("Unknown entry: " + line);
            }
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        User user = users.get(q.get("user"));
        int status = 200;
        String answer;
        if (user == null || !user.password().equals(q.get("password"))) {
            status = call.equals("notifications") ? 200 : 403;
            answer = exception("Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.");
        } else {
            try {
                answer = answer(call, q, user, ex, body);
            } catch (Exception e) {
                status = 400;
                answer = exception(e.getMessage());
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("<html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String call, Map<String, String> q, User user, HttpExchange ex, byte[] body) throws Exception {
        switch (call) {
            case "notifications": {
                List<Notification> list = new ArrayList<>();
                long fromID = Long.parseLong(q.getOrDefault("fromid", "-1"));
                int max = Integer.parseInt(q.getOrDefault("max", "" + Integer.MAX_VALUE));
                for (Notification n : notifications(user)) {
                    boolean newer = q.containsKey("since") ? n.ts.compareTo(q.get("since")) > 0 : n.id > fromID;
                    if (newer && list.size() < max) list.add(n);
                }
                StringBuilder sb = new StringBuilder("<response servertime=\"" + format(new Date(), "yyyy-MM-dd HH:mm:ss", false) + "\">");
                sb.append("<notificationcount>").append(list.size()).append("</notificationcount><notifications>");
                for (Notification n : list) {
                    sb.append("<notify id=\"").append(n.id).append("\" ts=\"").append(n.ts).append("\"><label>").append(esc(n.label))
                      .append("</label><desc>").append(esc(n.desc)).append("</desc><from>").append(esc(n.from)).append("</from></notify>");
                }
                return sb.append("</notifications></response>").toString();
            }
            case "favorites":
                return collection(favorites.getOrDefault(user.name(), List.of()), "Cubes.Folder");
            case "users": {
                List<Item> others = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != user) others.add(new Item(u.id(), u.name()));
                }
                return collection(others, "Cubes.User");
            }
            case "projects":
                return collection(projects, "Cubes.Project");
            case "timerecordsettings":
                return timeRecordSettings(user);
            case "timerecordstamp": {
                Item type = find(stampTypes, q.get("type"), "Stempelart");
                List<Stamp> list = stamps.computeIfAbsent(user.id(), k -> new ArrayList<>());
                Stamp stamp = new Stamp();
                stamp.id = ++lastID;
                stamp.label = type.label();
                stamp.start = new Date();
                for (Stamp open : list) {
                    if (open.end == null) open.end = stamp.start;
                }
                list.add(stamp);
                System.out.println("stamp " + stamp.id + ": " + user.name() + " " + type.label() + " at " + q.get("lat") + "/" + q.get("lng"));
                return timeRecordSettings(user);
            }
            case "projectactivity": {
                Item project = find(projects, q.get("project"), "Projekt");
                String action = q.get("action");
                if (action == null || action.isEmpty()) throw new IllegalArgumentException("Aktion fehlt.");
                String booking = user.name() + " " + action + " " + project.label() + " at " + q.get("lat") + "/" + q.get("lng");
                bookings.add(booking);
                System.out.println("booking: " + booking);
                return "<response/>";
            }
            case "upload": {
                Item parent = find(favorites.getOrDefault(user.name(), List.of()), q.get("parent"), "Favorit");
                String subject = header(ex, "X-MessageSubject");
                String email = header(ex, "X-TargetEMailAddress");
                Path file = uploadFolder.resolve(String.valueOf(parent.id())).resolve(Path.of(q.get("filename")).getFileName());
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                Files.writeString(file.resolveSibling(file.getFileName() + ".info"), "from: " + user.name() + "\nsubject: " + subject
                        + "\ne-mail: " + email + "\nreceiver: " + q.get("receiver") + "\n");
                System.out.println("upload: " + file + " (" + body.length + " bytes) from " + user.name() + ", subject: " + subject
                        + ", e-mail: " + email + ", receiver: " + q.get("receiver"));
                User receiver = byID(q.getOrDefault("receiver", "0"));
                if (receiver != null) {
                    notify(receiver, user, "Neue Datei: " + q.get("filename"), subject);
                }
                return "<response/>";
            }
            case "blob": {
                if (!"1".equals(q.get("type"))) throw new IllegalArgumentException("Unbekannter Blob-Typ: " + q.get("type"));
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BLOBKEY, "AES"), new IvParameterSpec(Arrays.copyOf(body, 16)));
                byte[] xml = cipher.doFinal(body, 16, body.length - 16);
                Element message = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml)).getElementsByTagName("cubesmessage").item(0);
                User recipient = byID(message.getAttribute("recipient"));
                if (recipient == null) throw new IllegalArgumentException("Unbekannter Empfänger: " + message.getAttribute("recipient"));
                String text = new String(Base64.getMimeDecoder().decode(message.getElementsByTagName("message").item(0).getTextContent()), StandardCharsets.UTF_8);
                notify(recipient, user, text.split("\r?\n", 2)[0], text);
                return "<response/>";
            }
            case "shownotification": {
                for (Notification n : notifications(user)) {
                    if (String.valueOf(n.id).equals(q.get("id"))) {
                        n.shown = true;
                        return "<html><body><h1>" + esc(n.label) + "</h1><p>" + esc(n.from) + ", " + n.ts + " UTC</p><p>" + esc(n.desc) + "</p></body></html>";
                    }
                }
                throw new IllegalArgumentException("Unbekannte Nachricht: " + q.get("id"));
            }
            case "unreadnotifications": {
                StringBuilder sb = new StringBuilder("<html><body><h1>Ungelesene Nachrichten</h1><ul>");
                for (Notification n : notifications(user)) {
                    if (!n.shown) sb.append("<li>").append(esc(n.from)).append(": ").append(esc(n.label)).append("</li>");
                }
                return sb.append("</ul></body></html>").toString();
            }
            default:
                throw new IllegalArgumentException("Unbekannter Aufruf: " + call);
        }
    }

    List<Notification> notifications(User user) {
        return notifications.computeIfAbsent(user.id(), k -> new ArrayList<>());
    }

    void notify(User to, User from, String label, String desc) {
        Notification n = new Notification();
        n.id = ++lastID;
        n.ts = format(new Date(), "yyyyMMddHHmmss", true);
        n.label = label;
        n.desc = desc;
        n.from = from.name();
        notifications(to).add(n);
        System.out.println("notification " + n.id + " for " + to.name() + " from " + from.name() + ": " + label);
    }

    String timeRecordSettings(User user) {
        StringBuilder sb = new StringBuilder("<timerecordsettings><recent>");
        List<Stamp> list = stamps.getOrDefault(user.id(), List.of());
        for (int i = list.size() - 1; i >= 0 && i >= list.size() - 10; i--) {
            Stamp s = list.get(i);
            sb.append("<dataobject id=\"").append(s.id).append("\" ts=\"").append(format(s.start, "yyyy-MM-dd HH:mm:ss", true)).append('"');
            if (s.end != null) sb.append(" et=\"").append(format(s.end, "yyyy-MM-dd HH:mm:ss", true)).append('"');
            sb.append("><label>").append(esc(s.label)).append("</label></dataobject>");
        }
        sb.append("</recent><types>");
        for (Item t : stampTypes) {
            sb.append("<dataobject id=\"").append(t.id()).append("\"><label>").append(esc(t.label())).append("</label></dataobject>");
        }
        return sb.append("</types></timerecordsettings>").toString();
    }

    static String collection(List<Item> items, String ns) {
        StringBuilder sb = new StringBuilder("<dataobjectcollection version=\"1\">");
        for (Item i : items) {
            sb.append("<dataobject id=\"").append(i.id()).append("\" ns=\"").append(ns).append("\"><label>").append(esc(i.label())).append("</label></dataobject>");
        }
        return sb.append("</dataobjectcollection>").toString();
    }

    static Item find(List<Item> items, String id, String what) {
        for (Item i : items) {
            if (String.valueOf(i.id()).equals(id)) return i;
        }
        throw new IllegalArgumentException("Unbekannte(r) " + what + ": " + id);
    }

    User byID(String id) {
        for (User u : users.values()) {
            if (String.valueOf(u.id()).equals(id)) return u;
        }
        return null;
    }

    static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
    }

    static String exception(String text) {
        return "<response servertime=\"" + format(new Date(), "yyyy-MM-dd HH:mm:ss", false) + "\"><notificationcount>0</notificationcount><exception>"
                + esc(text) + "</exception></response>";
    }

    static String format(Date date, String pattern, boolean utc) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        if (utc) fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
