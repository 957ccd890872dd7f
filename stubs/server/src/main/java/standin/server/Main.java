/*
 * Stand-in for the app's server (not the real one): starts the socket side (Push, default
 * 127.0.0.1:18600) and the HTTP side below (default port 18680), both on state seeded from
 * seed.json. Settings (system properties): calvotor.server.host, calvotor.server.port,
 * calvotor.http.port, standin.seed (a seed file instead of the bundled seed.json), standin.files
 * (upload folder; default a new temp folder).
 *
 * HTTP endpoints (GET parameters in the query, POST ones form-encoded or multipart):
 *   GET  /verify?phone=P               "sends" an SMS code to P (logged here): {errno:0, serial}
 *   GET  /sms/last?phone=P             the last code sent to P, as the phone would show it:
 *                                      {phone, code, serial}; 404 if none (for tests)
 *   POST /register  phone, password (md5), serial, code      {errno:0} | {errno, errmsg}
 *   POST /resetPwd  phone, password (md5), serial, code      {errno:0} | {errno, errmsg}
 *   POST /removeUser phone             deletes the account; a sentence for the user (also if unknown)
 *   POST /acceptAgreement phone        {errno:0}
 *   GET  /systemMessages?userId=&lang= {status:"200", data:{text, type}} if one is set, else
 *                                      {status:"204"}
 *   GET  /firmware?version=V           {status:1000, version:{versionName, deltaUrl, md5sum},
 *                                      releaseNotes:{content}}; 1004 latest; 1005 unknown
 *   POST /upload/avatar  id, file      {errno:0, url}: avatar of a user, watch or contact id
 *   POST /upload/image   file          {errno:0, filename (small view, URL@!s), srcname} (URLs)
 *   POST /upload/voice   file          {errno:0, filename (URL), name}
 *   GET  /avatar/ID.jpg[@!s|@!m], GET /files/NAME      uploaded files
 *   GET  /help.html                    the help page that the app's assistance link opens
 *   GET  /places?q=NAME                the seed's places whose name contains NAME (any case):
 *                                      {errno:0, data:[{name, address, lat, lng}]}
 * Hooks that play the outside world (for tests):
 *   POST /admin/kick phone, n, reason  forced logout of that user's session (n -8, -9 or -10)
 *   POST /admin/systemMessage userId (empty: everyone), text (empty: clear), type
 *   POST /admin/newWatch imei, acode, name, admin (phone), rel, tname, member (phone), [ver, siri, battery,
 *                                      wifi (JSON)]   adds a watch (for tests)
 *   POST /admin/bindRequest phone, imei, rel, tname   that user's phone asks to bind the watch (bind reply)
 *   GET  /admin/messages?phone=P       the messages the server holds for P: {errno:0, data:[...]}
 *   POST /admin/watch imei, battery, online, lat, lng, steps, ver, bt (holder id, empty: none),
 *                                      geo, geo_sche (JSON arrays: fences and their schedules as
 *                                      the app sets them)   changes the watch's state;
 *                                      {errno:0, geo_sche: the schedules it keeps}
 *   POST /admin/contacts imei, member (phone), rel, tname, friend (imei), tphone, important, unbind
 *                                      (phone)   binds member to the watch, makes the friend watch
 *                                      its friend, adds a phone contact tphone, unbinds that user as
 *                                      the manager does (each optional);
 *                                      {errno:0, admin (user id), data: the watch's full contact list}
 *   GET  /admin/user?phone=P           {id, mute, language} as the server keeps them
 *   POST /admin/watchMessage imei, group (SOS, RECORD, CAPTURE, POWER, GEO, SYSTEM, G+watch id,
 *                                      watch id), type, m, attr (JSON)   the watch sends a message
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

    private static Store store;
    private static Push push;
    private static Path files;
    private static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("calvotor.server.host", "127.0.0.1");
        int port = Integer.getInteger("calvotor.server.port", 18600);
        int httpPort = Integer.getInteger("calvotor.http.port", 18680);
        String seedFile = System.getProperty("standin.seed");
        String seed = seedFile != null ? Files.readString(Path.of(seedFile))
                : new String(Main.class.getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8);
        store = new Store(new JSONObject(seed));
        files = System.getProperty("standin.files") != null ? Path.of(System.getProperty("standin.files"))
                : Files.createTempDirectory("watch-server");
        files = files.toAbsolutePath().normalize();
        Files.createDirectories(files.resolve("avatar"));

        push = new Push(store);
        push.start(host, port);

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", Main::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("[server] socket " + host + ":" + port + ", http " + host + ":" + httpPort
                + ", files in " + files);
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            byte[] upload = parse(ex, p);
            System.out.println("[http] " + ex.getRequestMethod() + " " + path + " " + p.keySet());
            if (path.startsWith("/avatar/") || path.startsWith("/files/")) {
                sendFile(ex, path);
                return;
            }
            synchronized (store) {
                route(ex, path, p, upload);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, new JSONObject().put("errno", 500).put("errmsg", String.valueOf(e)).toString());
            } catch (Exception ignore) {
            }
        }
    }

    private static void route(HttpExchange ex, String path, Map<String, String> p, byte[] upload) throws Exception {
        String phone = p.getOrDefault("phone", "");
        Store.User user = store.userByPhone(phone);
        switch (path) {
            case "/verify": {
                if (Store.normPhone(phone).length() < 6) {
                    json(ex, 200, err(4, "Please enter a valid phone number."));
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                String serial = UUID.randomUUID().toString().replace("-", "");
                store.sms.put(Store.normPhone(phone), new JSONObject().put("phone", phone).put("code", code)
                        .put("serial", serial).put("time", System.currentTimeMillis()));
                System.out.println("[sms] to " + phone + ": your verification code is " + code);
                json(ex, 200, new JSONObject().put("errno", 0).put("serial", serial));
                return;
            }
            case "/sms/last": {
                JSONObject s = store.sms.get(Store.normPhone(phone));
                json(ex, s == null ? 404 : 200, s == null ? err(5, "No code was sent to this phone.") : s);
                return;
            }
            case "/register":
            case "/resetPwd": {
                boolean register = path.equals("/register");
                JSONObject s = store.sms.get(Store.normPhone(phone));
                if (register && user != null) {
                    json(ex, 200, err(1, "This phone number is already registered."));
                } else if (!register && user == null) {
                    json(ex, 200, err(2, "No account uses this phone number."));
                } else if (s == null || !s.getString("code").equals(p.get("code"))
                        || System.currentTimeMillis() - s.getLong("time") > 10 * 60 * 1000
                        || (!p.getOrDefault("serial", "").isEmpty() && !s.getString("serial").equals(p.get("serial")))) {
                    json(ex, 200, err(3, "Wrong or expired verification code."));
                } else if (p.getOrDefault("password", "").isEmpty()) {
                    json(ex, 200, err(6, "Please enter a password."));
                } else {
                    store.sms.remove(Store.normPhone(phone));
                    if (register) {
                        store.addUser(phone, p.get("password"));
                    } else {
                        user.pwdMd5 = p.get("password");
                        user.token = "";
                        push.kick(user.id, -10, "Your password was changed, please log in again.");
                    }
                    json(ex, 200, new JSONObject().put("errno", 0));
                }
                return;
            }
            case "/removeUser":
                if (user == null) {
                    send(ex, 200, "No account uses the number " + phone + ".");
                    return;
                }
                removeUser(user);
                send(ex, 200, "The account " + phone + " has been removed.");
                return;
            case "/acceptAgreement":
                if (user != null) {
                    user.agreement = true;
                }
                json(ex, 200, new JSONObject().put("errno", 0));
                return;
            case "/systemMessages": {
                JSONObject m = store.systemMessages.getOrDefault(p.getOrDefault("userId", ""), store.systemMessages.get("*"));
                json(ex, 200, m == null ? new JSONObject().put("status", "204")
                        : new JSONObject().put("status", "200").put("data", m));
                return;
            }
            case "/firmware":
                json(ex, 200, firmware(p.getOrDefault("version", "")));
                return;
            case "/places": {
                JSONArray found = new JSONArray();
                for (Object o : store.places) {
                    if (((JSONObject) o).getString("name").toLowerCase().contains(p.getOrDefault("q", "").toLowerCase())) found.put(o);
                }
                json(ex, 200, new JSONObject().put("errno", 0).put("data", found));
                return;
            }
            case "/upload/avatar":
            case "/upload/image":
            case "/upload/voice": {
                if (upload == null) {
                    json(ex, 400, err(7, "No file."));
                    return;
                }
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                if (path.equals("/upload/avatar")) {
                    String id = p.getOrDefault("id", "").replaceAll("[^A-Za-z0-9_]", "");
                    Files.write(files.resolve("avatar").resolve(id + ".jpg"), upload);
                    json(ex, 200, new JSONObject().put("errno", 0).put("url", base + "/avatar/" + id + ".jpg"));
                    return;
                }
                String name = UUID.randomUUID().toString().replace("-", "");
                String file = name + (path.equals("/upload/image") ? ".jpg" : ".amr");
                Files.write(files.resolve(file), upload);
                JSONObject r = new JSONObject().put("errno", 0).put("filename", base + "/files/" + file);
                // an image's filename is its small view (served from the same file), srcname the full one
                json(ex, 200, path.equals("/upload/image") ? r.put("filename", base + "/files/" + file + "@!s").put("srcname", base + "/files/" + file) : r.put("name", name));
                return;
            }
            case "/admin/user":
                json(ex, user == null ? 404 : 200, user == null ? err(2, "No such user.")
                        : new JSONObject().put("id", user.id).put("mute", user.mute).put("language", user.language));
                return;
            case "/help.html":
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(ex, 200, "<html><body><h1>Help</h1><p>Charge the watch, bind it with its code, then find it on the map.</p></body></html>");
                return;
            case "/admin/kick":
                if (user != null) {
                    int n = Integer.parseInt(p.getOrDefault("n", "-8"));
                    push.kick(user.id, n, p.getOrDefault("reason", n == -9 ? "Your account has been removed."
                            : n == -10 ? "Your login has expired, please log in again."
                            : "Your account has logged in on another phone."));
                }
                json(ex, user == null ? 404 : 200, new JSONObject().put("errno", user == null ? 2 : 0));
                return;
            case "/admin/systemMessage": {
                String key = p.getOrDefault("userId", "").isEmpty() ? "*" : p.get("userId");
                if (p.getOrDefault("text", "").isEmpty()) {
                    store.systemMessages.remove(key);
                } else {
                    store.systemMessages.put(key, new JSONObject().put("text", p.get("text"))
                            .put("type", p.getOrDefault("type", "lock")));
                }
                json(ex, 200, new JSONObject().put("errno", 0));
                return;
            }
            case "/admin/newWatch": {
                // A new watch for a test: imei, acode, name, admin (phone, optional), rel, tname, member (phone of a
                // user bound without managing it, optional).
                JSONObject seed = new JSONObject(p).put("id", "D" + (100001 + store.devices.size()));
                if (p.containsKey("wifi")) seed.put("wifi", new JSONArray(p.get("wifi")));
                if (store.deviceByImei(p.get("imei")) != null || (p.containsKey("admin") && store.userByPhone(p.get("admin")) == null)) {
                    json(ex, 409, err(2, "IMEI taken or no such admin."));
                    return;
                }
                store.addDevice(seed);
                json(ex, 200, new JSONObject().put("errno", 0).put("id", seed.getString("id")));
                return;
            }
            case "/admin/bindRequest": {
                JSONObject reply = new JSONObject();
                if (user != null) {
                    push.bind(user, new JSONObject(p), reply.put("n", 0));
                }
                json(ex, user == null ? 404 : 200, reply.put("errno", user == null ? 2 : 0));
                return;
            }
            case "/admin/messages": {
                JSONArray list = new JSONArray();
                for (Store.Message m : store.messages.values()) {
                    if (user != null && m.to.contains(user.id)) list.put(m.json());
                }
                json(ex, 200, new JSONObject().put("errno", 0).put("data", list));
                return;
            }
            case "/admin/contacts": {
                Store.Device d = store.deviceByImei(p.get("imei"));
                Store.User member = store.userByPhone(p.getOrDefault("member", ""));
                Store.Device friend = store.deviceByImei(p.getOrDefault("friend", ""));
                Store.User gone = store.userByPhone(p.getOrDefault("unbind", ""));
                if (d == null) {
                    json(ex, 404, err(2, "No watch with this IMEI."));
                    return;
                }
                if (member != null) {
                    d.bindings.put(member.id, Store.binding(Integer.parseInt(p.getOrDefault("rel", "0")), p.get("tname")));
                    member.bindVersion++;
                    if (member.current.isEmpty()) member.current = d.id;
                }
                if (gone != null) {
                    push.removeBinding(d, gone.id);
                }
                if (friend != null) {
                    d.friends.put(friend.id, new JSONObject());
                    friend.friends.put(d.id, new JSONObject());
                }
                if (p.containsKey("tphone")) {
                    store.addPhoneContact(d, new JSONObject(p));
                }
                d.contactsVersion++;
                json(ex, 200, new JSONObject().put("errno", 0).put("admin", d.admin == null ? "" : d.admin).put("data", store.contactList(d)));
                return;
            }
            case "/admin/watch":
            case "/admin/watchMessage": {
                Store.Device d = store.deviceByImei(p.get("imei"));
                if (d == null) {
                    json(ex, 404, err(2, "No watch with this IMEI."));
                    return;
                }
                if (path.equals("/admin/watchMessage")) {
                    Store.Message m = push.watchMessage(d, p.getOrDefault("group", "G" + d.id),
                            p.getOrDefault("type", "text"), p.getOrDefault("m", ""),
                            new JSONObject(p.getOrDefault("attr", "{}")));
                    json(ex, 200, new JSONObject().put("errno", 0).put("id", m.id));
                    return;
                }
                if (p.containsKey("battery")) d.battery = Integer.parseInt(p.get("battery"));
                if (p.containsKey("online")) d.online = Integer.parseInt(p.get("online"));
                if (p.containsKey("steps")) d.today = Integer.parseInt(p.get("steps"));
                if (p.containsKey("geo")) d.geo = new org.json.JSONArray(p.get("geo"));
                if (p.containsKey("geo_sche")) d.geoSche = new org.json.JSONArray(p.get("geo_sche"));
                if (p.containsKey("ver")) d.ver = p.get("ver");
                if (p.containsKey("bt")) d.btHolder = p.get("bt").isEmpty() ? null : p.get("bt");
                if (p.containsKey("lat") && p.containsKey("lng")) {
                    long now = System.currentTimeMillis() / 1000;
                    double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
                    d.loc.put("lat", lat).put("lng", lng).put("time", now);
                    Store.addTrack(d, lat, lng, now, d.loc.optString("type", "gps"));
                }
                json(ex, 200, new JSONObject().put("errno", 0).put("geo_sche", d.geoSche));
                return;
            }
            default:
                json(ex, 404, err(404, "Not found."));
        }
    }

    /** The account goes; its watches pass to the next family member, its session is ended. */
    private static void removeUser(Store.User user) {
        push.kick(user.id, -9, "Your account has been removed.");
        for (Store.Device d : store.devices.values()) {
            if (d.bindings.remove(user.id) != null) {
                d.contactsVersion++;
                if (user.id.equals(d.admin)) {
                    d.admin = d.bindings.isEmpty() ? null : d.bindings.keySet().iterator().next();
                }
                for (String uid : d.bindings.keySet()) {
                    push.push(uid, new JSONObject().put("k", "contact").put("id", d.id));
                }
            }
        }
        store.users.remove(user.id);
    }

    private static JSONObject firmware(String version) {
        boolean known = false;
        for (Object o : store.firmware) {
            JSONObject f = (JSONObject) o;
            if (f.getString("from").equals(version)) {
                return new JSONObject().put("status", 1000)
                        .put("version", new JSONObject().put("versionName", f.getString("versionName"))
                                .put("deltaUrl", f.getString("deltaUrl")).put("md5sum", f.getString("md5sum")))
                        .put("releaseNotes", new JSONObject().put("content", f.optString("content")));
            }
            known |= f.getString("versionName").equals(version);
        }
        return new JSONObject().put("status", known ? 1004 : 1005);
    }

    private static JSONObject err(int errno, String msg) {
        return new JSONObject().put("errno", errno).put("errmsg", msg);
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, body.toString());
    }

    private static void send(HttpExchange ex, int code, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void sendFile(HttpExchange ex, String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("@!.*$", "");
        Path f = (path.startsWith("/avatar/") ? files.resolve("avatar") : files).resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "Not found.");
            return;
        }
        byte[] b = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Puts query and form fields into p; returns the uploaded file of a multipart body, if any. */
    private static byte[] parse(HttpExchange ex, Map<String, String> p) throws Exception {
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            form(new String(body, StandardCharsets.UTF_8), p);
            return null;
        }
        String boundary = type.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    file = value;
                } else {
                    p.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return file;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
