/*
 * Stand-in for the app's server (not the real one): the socket side. One text line (UTF-8, LF) per
 * frame, holding Base64(json). Requests {q, o, id, k, t, data} get {r: q, o, n, data, ...};
 * pushes are {q: "notify", k, ...}. It plays the watches too: get answers from their stored
 * state and cmd changes it.
 */
package standin.server;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONObject;

public class Push extends IoHandlerAdapter {

    private static final long TOKEN_LIFE = 30L * 24 * 3600;
    private static final String[] BINDING_KEYS = {"rel", "tname", "sname", "tsphone", "important", "allowMap",
            "alertFence", "xxmr", "gxxmr"};
    private static final String[] CONTACT_KEYS = {"rel", "tname", "sname", "tsphone", "tphone", "important",
            "allowMap", "alertFence"};

    private final Store store;
    /** user id -> its logged-in session */
    private final Map<String, IoSession> online = new HashMap<>();

    Push(Store store) {
        this.store = store;
    }

    void start(String host, int port) throws Exception {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8, LineDelimiter.UNIX, LineDelimiter.AUTO);
        codec.setDecoderMaxLineLength(1024 * 1024);
        codec.setEncoderMaxLineLength(1024 * 1024);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
        acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 180);
        acceptor.setReuseAddress(true);
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(host, port));
    }

    static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(IoSession s, JSONObject json) {
        if (s != null && s.isConnected()) {
            System.out.println("[socket] -> " + s.getAttribute("uid") + " " + json);
            s.write(encode(json.toString()));
        }
    }

    /** A push to a user, if logged in. */
    void push(String uid, JSONObject json) {
        write(online.get(uid), json.put("q", "notify"));
    }

    private void notifyMembers(Store.Device d, String except, String k, boolean withId) {
        for (String uid : new ArrayList<>(d.bindings.keySet())) {
            if (!uid.equals(except)) {
                JSONObject p = new JSONObject().put("k", k);
                if (withId) {
                    p.put("id", d.id);
                }
                push(uid, p);
            }
        }
    }

    /** New message: a "msg" push to each recipient but the sender, and a "notify" unless muted. */
    void deliver(Store.Message m, Store.Device d) {
        for (String uid : m.to) {
            if (uid.equals(m.senderId)) {
                continue;
            }
            push(uid, new JSONObject().put("k", "msg"));
            JSONObject b = d == null ? null : d.bindings.get(uid);
            boolean muted = b != null && (m.group.startsWith("G") ? b.optInt("gxxmr") : b.optInt("xxmr")) == 1;
            if (!muted) {
                push(uid, new JSONObject().put("k", "notify")
                        .put("data", new JSONObject().put("name", m.senderName).put("m", preview(m))));
            }
        }
    }

    private static String preview(Store.Message m) {
        switch (m.type) {
            case "image":
                return "[Picture]";
            case "audio":
                return "[Voice message]";
            default:
                return m.m;
        }
    }

    /** Ends a user's session with a forced-logout code (-8 other login, -9 removed, -10 expired). */
    void kick(String uid, int n, String reason) {
        IoSession s = online.remove(uid);
        if (s != null) {
            s.removeAttribute("uid");
            write(s, new JSONObject().put("q", "notify").put("k", "logout").put("n", n).put("data", reason));
            s.closeOnFlush();
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        synchronized (store) {
            Object uid = session.getAttribute("uid");
            if (uid != null && online.get(uid) == session) {
                online.remove(uid);
            }
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        session.closeNow();
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        System.out.println("[socket] " + cause);
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        JSONObject req;
        try {
            req = new JSONObject(new String(Base64.getDecoder().decode(message.toString().trim()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("[socket] bad frame dropped: " + message);
            return;
        }
        String q = req.optString("q");
        if (q.equals("h")) {
            write(session, new JSONObject().put("r", "h"));
            return;
        }
        synchronized (store) {
            System.out.println("[socket] <- " + session.getAttribute("uid") + " " + req);
            JSONObject reply = new JSONObject().put("r", q);
            if (req.has("o")) {
                reply.put("o", req.get("o"));
            }
            try {
                handle(session, q, req, reply);
            } catch (Exception e) {
                e.printStackTrace();
                reply.put("n", -1).put("data", "");
            }
            if (reply.has("n")) {
                write(session, reply);
            }
        }
    }

    private void handle(IoSession session, String q, JSONObject req, JSONObject reply) {
        if (q.equals("login")) {
            login(session, req, reply);
            return;
        }
        if (q.equals("d")) {
            session.closeOnFlush();
            return;
        }
        Object uidAttr = session.getAttribute("uid");
        Store.User u = uidAttr == null ? null : store.users.get(uidAttr.toString());
        if (u == null) {
            reply.put("n", -6).put("data", "");
            return;
        }
        JSONObject data = req.optJSONObject("data") == null ? new JSONObject() : req.getJSONObject("data");
        reply.put("n", 0).put("data", "");
        switch (q) {
            case "logout":
                online.remove(u.id);
                session.removeAttribute("uid");
                return;
            case "bind":
                bind(u, data, reply);
                return;
            case "accept":
            case "refuse":
                answerBindRequest(u, q, req.optString("id"), reply);
                return;
            case "unbind":
                unbind(u, req.optString("id"), req.optString("tid"), reply);
                return;
            case "contact":
                contact(u, req, data, reply);
                return;
            case "mget":
                mget(u, req.optString("t"), reply);
                return;
            case "msend":
                msend(u, req.optString("id"), data, reply);
                return;
            case "mdel":
                Store.Message m = store.messages.get(req.optString("id"));
                if (m == null || !m.to.contains(u.id)) {
                    reply.put("n", -4);
                } else {
                    m.deleted.add(u.id);
                }
                return;
            case "set":
                if (req.optString("k").equals("uinfo")) {
                    if (data.has("nickname")) u.nickname = data.optString("nickname");
                    if (data.has("mute")) u.mute = data.optInt("mute");
                    if (data.has("language")) u.language = data.optString("language");
                    if (data.has("fcauth")) u.fcauth = data.optString("fcauth");
                    return;
                }
                set(u, member(u, req.optString("id"), reply), req.optString("k"), req, data, reply);
                return;
            case "get":
                get(u, member(u, req.optString("id"), reply), req.optString("k"), reply);
                return;
            case "online": {
                Store.Device d = member(u, req.optString("id"), reply);
                if (d != null) reply.put("data", d.online);
                return;
            }
            case "histroy": {
                Store.Device d = member(u, req.optString("id"), reply);
                if (d == null) return;
                long from = data.optLong("start_time"), to = data.optLong("end_time", Long.MAX_VALUE);
                JSONArray points = new JSONArray();
                for (JSONObject p : d.track) {
                    if (p.getLong("time") >= from && p.getLong("time") <= to) points.put(p);
                }
                reply.put("data", points);
                return;
            }
            case "cmd":
                cmd(u, member(u, req.optString("id"), reply), req.optString("k"), req, reply);
                return;
            default:
                reply.put("n", -1);
        }
    }

    /** The watch with that id, when the user is bound to it; else n -4/-5 is set and null returned. */
    private Store.Device member(Store.User u, String id, JSONObject reply) {
        Store.Device d = store.devices.get(id);
        if (d == null) {
            reply.put("n", -4);
        } else if (!d.bindings.containsKey(u.id)) {
            reply.put("n", -5);
            return null;
        }
        return d;
    }

    private void login(IoSession session, JSONObject req, JSONObject reply) {
        String username = req.optString("username");
        Store.User u = store.userByPhone(username);
        String auth = req.optString("auth");
        long now = System.currentTimeMillis() / 1000;
        boolean byPassword = u != null
                && auth.equals(Store.md5(req.optString("t") + u.pwdMd5 + username + req.optString("o")));
        boolean byToken = u != null && !byPassword && !u.token.isEmpty() && auth.equals(u.token) && now < u.tokenExpire;
        if (!byPassword && !byToken) {
            boolean tokenTry = !req.optString("id").isEmpty();
            reply.put("n", tokenTry ? -10 : -7).put("data", tokenTry
                    ? "Your login has expired, please log in again." : "Wrong phone number or password.");
            return;
        }
        if (byPassword) {
            u.token = Store.md5(u.id + System.nanoTime() + Math.random());
            u.tokenExpire = now + TOKEN_LIFE;
        }
        String deviceId = req.optString("device_id");
        IoSession old = online.get(u.id);
        if (old != null && old != session) {
            if (deviceId.equals(old.getAttribute("device_id"))) {
                online.remove(u.id);
                old.removeAttribute("uid");
                old.closeNow();
            } else {
                kick(u.id, -8, "Your account has logged in on another phone (" + req.optString("device_name") + ").");
            }
        }
        session.setAttribute("uid", u.id);
        session.setAttribute("device_id", deviceId);
        online.put(u.id, session);
        Store.Device cur = store.devices.get(u.current);
        if (cur == null || !cur.bindings.containsKey(u.id)) {
            u.current = "";
        }
        reply.put("n", 0).put("data", new JSONObject().put("id", u.id).put("name", u.phone)
                .put("nickname", u.nickname).put("phone", u.phone).put("auth", u.token).put("expire", u.tokenExpire)
                .put("csync", store.bindTag(u)).put("current", u.current).put("t", now).put("mute", u.mute)
                .put("language", u.language));
    }

    void bind(Store.User u, JSONObject data, JSONObject reply) {
        Store.Device d = store.deviceByImei(data.optString("imei"));
        if (d == null) {
            reply.put("n", -4);
            return;
        }
        Store.User admin = d.admin == null ? null : store.users.get(d.admin);
        if (!data.has("rel")) {
            reply.put("data", new JSONObject().put("bindable", !d.bindings.containsKey(u.id))
                    .put("adminId", admin == null ? "" : admin.id).put("adminPhone", admin == null ? "" : admin.phone)
                    .put("type", d.type));
            return;
        }
        int rel = data.optInt("rel");
        String tname = data.optString("tname");
        if (!d.bindings.containsKey(u.id)) {
            if (admin != null) {
                for (Store.Message m : store.messages.values()) {
                    if (m.group.equals("FRIEND") && m.ownerId.equals(d.id) && m.senderId.equals(u.id)
                            && m.status.isEmpty()) {
                        m.status = "outmoded";
                    }
                }
                String name = store.displayName(u, null);
                Store.Message m = store.addMessage(u.id, name, admin.id, d.id, "FRIEND", "text",
                        (tname.isEmpty() ? name : tname) + " (" + u.phone + ") asks to join " + d.name + "'s family.",
                        new JSONObject().put("name", name).put("uuid", u.id).put("status", ""), Set.of(admin.id));
                m.rel = rel;
                m.tname = tname;
                deliver(m, d);
                reply.put("n", -2);
                return;
            }
            if (!d.acode.equalsIgnoreCase(data.optString("acode").trim())) {
                reply.put("n", -3);
                return;
            }
            d.admin = u.id;
            addBinding(d, u, rel, tname);
        }
        JSONObject b = d.bindings.get(u.id);
        reply.put("data", new JSONObject().put("sid", d.id).put("name", d.name).put("sname", b.optString("sname"))
                .put("tname", b.optString("tname")).put("rel", b.optInt("rel")).put("sphone", d.sim)
                .put("birthday", d.birthday).put("grade", d.grade).put("sex", d.sex));
    }

    private void addBinding(Store.Device d, Store.User u, int rel, String tname) {
        d.bindings.put(u.id, Store.binding(rel, tname));
        u.bindVersion++;
        d.contactsVersion++;
        if (u.current.isEmpty()) {
            u.current = d.id;
        }
        notifyMembers(d, u.id, "contact", true);
    }

    void removeBinding(Store.Device d, String uid) {
        d.bindings.remove(uid);
        d.contactsVersion++;
        Store.User u = store.users.get(uid);
        if (u != null) {
            u.bindVersion++;
            if (u.current.equals(d.id)) {
                u.current = "";
            }
        }
        if (uid.equals(d.btHolder)) {
            d.btHolder = null;
        }
    }

    private void answerBindRequest(Store.User u, String q, String id, JSONObject reply) {
        Store.Message m = store.messages.get(id);
        Store.Device d = m == null ? null : store.devices.get(m.ownerId);
        if (m == null || d == null || !m.group.equals("FRIEND")) {
            reply.put("n", -4);
            return;
        }
        if (!u.id.equals(d.admin)) {
            reply.put("n", -5);
            return;
        }
        Store.User asker = store.users.get(m.senderId);
        if (m.status.isEmpty() && (asker == null || d.bindings.containsKey(asker.id))) {
            m.status = "outmoded";
        }
        if (!m.status.isEmpty()) {
            reply.put("n", m.status.equals("accepted") ? 102 : m.status.equals("refused") ? 103 : 104);
            return;
        }
        m.status = q.equals("accept") ? "accepted" : "refused";
        m.attr.put("status", m.status);
        if (q.equals("accept")) {
            addBinding(d, asker, m.rel, m.tname);
        }
        push(asker.id, new JSONObject().put("k", m.status).put("id", d.id));
    }

    private void unbind(Store.User u, String deviceId, String tid, JSONObject reply) {
        Store.Device d = member(u, deviceId, reply);
        if (d == null) {
            return;
        }
        if (tid.isEmpty() || tid.equals(u.id)) {
            if (u.id.equals(d.admin) && d.bindings.size() > 1) {
                reply.put("n", 103);
                return;
            }
            removeBinding(d, u.id);
            if (u.id.equals(d.admin)) {
                d.admin = null;
            }
            notifyMembers(d, u.id, "contact", true);
            return;
        }
        if (!u.id.equals(d.admin)) {
            reply.put("n", -5);
        } else if (d.bindings.containsKey(tid)) {
            removeBinding(d, tid);
            push(tid, new JSONObject().put("k", "contact"));
            notifyMembers(d, u.id, "contact", true);
        } else if (d.friends.remove(tid) != null) {
            d.contactsVersion++;
            Store.Device f = store.devices.get(tid);
            if (f != null && f.friends.remove(d.id) != null) {
                f.contactsVersion++;
                notifyMembers(f, null, "contact", true);
            }
            notifyMembers(d, u.id, "contact", true);
        } else {
            reply.put("n", -4);
        }
    }

    private void contact(Store.User u, JSONObject req, JSONObject data, JSONObject reply) {
        String k = req.optString("k");
        if (k.equals("get") && req.optString("id").isEmpty()) {
            JSONArray list = new JSONArray();
            for (Store.Device d : store.devices.values()) {
                JSONObject b = d.bindings.get(u.id);
                if (b != null) {
                    list.put(new JSONObject().put("sid", d.id).put("imei", d.imei).put("stype", d.type)
                            .put("sname", b.optString("sname").isEmpty() ? d.name : b.optString("sname")));
                }
            }
            reply.put("t", store.bindTag(u)).put("data", list);
            return;
        }
        Store.Device d = member(u, req.optString("id"), reply);
        if (d == null) {
            return;
        }
        String tid = req.optString("tid");
        switch (k) {
            case "get":
                reply.put("t", String.valueOf(d.contactsVersion)).put("data", store.contactList(d));
                return;
            case "add":
                reply.put("data", new JSONObject().put("id", store.addPhoneContact(d, data).getString("tid")));
                break;
            case "del":
                if (!d.contacts.removeIf(c -> c.getString("tid").equals(tid))) {
                    reply.put("n", -4);
                    return;
                }
                break;
            case "transfer":
                if (!u.id.equals(d.admin)) {
                    reply.put("n", -5);
                    return;
                }
                if (!d.bindings.containsKey(tid)) {
                    reply.put("n", -4);
                    return;
                }
                d.admin = tid;
                notifyMembers(d, u.id, "info", true);
                break;
            case "update": {
                String target = tid.isEmpty() ? u.id : tid;
                JSONObject fields = d.bindings.get(target);
                String[] keys = BINDING_KEYS;
                if (fields == null) {
                    keys = CONTACT_KEYS;
                    for (JSONObject c : d.contacts) {
                        if (c.getString("tid").equals(target)) fields = c;
                    }
                    if (fields == null) fields = d.friends.get(target);
                }
                if (fields == null) {
                    reply.put("n", -4);
                    return;
                }
                for (String key : keys) {
                    if (data.has(key)) fields.put(key, data.get(key));
                }
                if (data.has("sname") && target.equals(u.id)) {
                    u.bindVersion++;
                }
                break;
            }
            default:
                reply.put("n", -1);
                return;
        }
        d.contactsVersion++;
        notifyMembers(d, u.id, "contact", true);
    }

    private void mget(Store.User u, String t, JSONObject reply) {
        JSONArray list = new JSONArray();
        String tag = t;
        for (Store.Message m : store.messages.values()) {
            if (m.to.contains(u.id) && !m.deleted.contains(u.id) && m.id.compareTo(t) > 0) {
                list.put(m.json());
                if (m.id.compareTo(tag) > 0) tag = m.id;
            }
        }
        reply.put("t", tag).put("data", list);
    }

    private void msend(Store.User u, String target, JSONObject data, JSONObject reply) {
        String type = data.optString("type", "text");
        JSONObject attr = data.optJSONObject("attr");
        Store.Message m;
        Store.Device d = null;
        if (target.equals("SZFEED")) {
            m = store.addMessage(u.id, store.displayName(u, null), target, target, target, type,
                    data.optString("m"), attr, Set.of());
            System.out.println("[feedback] from " + u.phone + ": " + data.optString("m"));
        } else if (target.startsWith("G")) {
            d = member(u, target.substring(1), reply);
            if (d == null) return;
            m = store.addMessage(u.id, store.displayName(u, d), target, d.id, target, type, data.optString("m"),
                    attr, d.bindings.keySet());
        } else if (store.devices.containsKey(target)) {
            d = member(u, target, reply);
            if (d == null) return;
            m = store.addMessage(u.id, store.displayName(u, d), target, d.id, target, type, data.optString("m"),
                    attr, Set.of(u.id));
        } else if (store.users.containsKey(target)) {
            m = store.addMessage(u.id, store.displayName(u, null), target, target, target, type,
                    data.optString("m"), attr, Set.of(u.id, target));
        } else {
            reply.put("n", -4);
            return;
        }
        deliver(m, d);
        reply.put("id", m.id).put("data", new JSONObject().put("id", m.id));
    }

    private void get(Store.User u, Store.Device d, String k, JSONObject reply) {
        if (d == null) {
            return;
        }
        JSONObject data = new JSONObject();
        switch (k) {
            case "info": data.put("info", store.info(d, u.id)); break;
            case "battery": data.put("battery", d.battery); break;
            case "loc": data.put("loc", d.loc); break;
            case "mode": data.put("mode", d.mode); break;
            case "clock": data.put("clock", d.clock); break;
            case "class": data.put("class", d.cls); break;
            case "geo": data.put("geo", d.geo); break;
            case "geo_sche": data.put("geo", d.geo).put("geo_sche", d.geoSche); break;
            case "pedometer": data.put("pedometer", store.pedometer(d, u.id)); break;
            case "allowMap": data.put("allowMap", d.bindings.get(u.id).optBoolean("allowMap", true)); break;
            case "power": data.put("power", d.power); break;
            default:
                reply.put("n", -1);
                return;
        }
        reply.put("data", data);
    }

    private void set(Store.User u, Store.Device d, String k, JSONObject req, JSONObject data, JSONObject reply) {
        if (d == null) {
            return;
        }
        switch (k) {
            case "current":
                u.current = d.id;
                return;
            case "info":
                if (data.has("name")) d.name = data.optString("name");
                if (data.has("sim")) d.sim = data.optString("sim");
                if (data.has("sphone")) d.sphone = data.optString("sphone");
                if (data.has("sex")) d.sex = data.optInt("sex");
                if (data.has("birthday")) d.birthday = data.optString("birthday");
                if (data.has("grade")) d.grade = data.optInt("grade");
                for (String uid : d.bindings.keySet()) {
                    store.users.get(uid).bindVersion++;
                }
                d.contactsVersion++;
                notifyMembers(d, u.id, "info", true);
                return;
            case "geo":
                d.geo = req.optJSONArray("data") == null ? new JSONArray() : req.getJSONArray("data");
                return;
            case "geo_sche":
                d.geo = data.optJSONArray("geo") == null ? new JSONArray() : data.getJSONArray("geo");
                d.geoSche = data.optJSONArray("geo_sche") == null ? new JSONArray() : data.getJSONArray("geo_sche");
                return;
            case "allowMap":
                d.bindings.get(u.id).put("allowMap", data.optBoolean("allowMap", true));
                return;
            case "praiseped":
                if (d.praisedBy.add(u.id)) d.praise++;
                return;
            default:
                reply.put("n", -1);
        }
    }

    /** Commands go to the watch, which answers at once from and into its state. */
    private void cmd(Store.User u, Store.Device d, String k, JSONObject req, JSONObject reply) {
        if (d == null) {
            return;
        }
        if (d.online != 1) {
            reply.put("n", -12);
            return;
        }
        JSONObject data = req.optJSONObject("data");
        switch (k) {
            case "mode": d.mode = req.optInt("data", 1); break;
            case "power": d.power = req.optInt("data"); break;
            case "clock": d.clock = req.optJSONArray("data") == null ? new JSONArray() : req.getJSONArray("data"); break;
            case "class": d.cls = data == null ? new JSONObject() : data; break;
            case "reboot": break;
            case "pedometer": reply.put("data", new JSONObject().put("pedometer", d.today)); break;
            case "btcheck":
                reply.put("data", new JSONObject().put("n", d.btHolder == null ? 0 : 1).put("uuid", d.btHolder == null ? "" : d.btHolder));
                break;
            case "btopen":
                if (d.btHolder == null || d.btHolder.equals(u.id)) {
                    d.btHolder = u.id;
                    reply.put("data", new JSONObject().put("n", 0).put("uuid", u.id));
                } else {
                    reply.put("data", new JSONObject().put("n", -2).put("uuid", d.btHolder));
                }
                break;
            case "btclose":
                boolean mine = d.btHolder == null || d.btHolder.equals(u.id);
                if (mine) d.btHolder = null;
                reply.put("data", new JSONObject().put("n", mine ? 0 : -1));
                break;
            case "scanwifi": {
                JSONArray list = new JSONArray();
                for (Object o : d.wifi) {
                    JSONObject w = (JSONObject) o;
                    list.put(new JSONObject().put("ssid", w.optString("ssid")).put("rssi", w.optInt("rssi")));
                }
                reply.put("data", list);
                break;
            }
            case "setwifi": {
                String ssid = data == null ? "" : data.optString("ssid");
                reply.put("n", 1);
                for (Object o : d.wifi) {
                    JSONObject w = (JSONObject) o;
                    if (w.optString("ssid").equals(ssid) && w.optString("password").equals(data.optString("password"))) {
                        d.wifiSsid = ssid;
                        reply.put("n", 0);
                    }
                }
                break;
            }
            case "update": {
                int n = 0;
                if (d.battery < 20) {
                    n = -3;
                } else if (data == null || d.wifiSsid == null || data.optString("url").isEmpty()
                        || data.optString("md5").isEmpty() || data.optString("version2").isEmpty()
                        || !data.optString("version1").equals(d.ver)) {
                    n = -2;
                } else {
                    d.ver = data.optString("version2");
                    notifyMembers(d, null, "info", true);
                }
                reply.put("data", new JSONObject().put("n", n));
                break;
            }
            case "sms": {
                boolean flow = data != null && data.optJSONArray("cmcc") != null
                        && data.getJSONArray("cmcc").optString(1).equalsIgnoreCase("CXLL");
                Store.Message m = store.addMessage(d.id, d.name, u.id, d.id, "SMS", "text",
                        flow ? d.dataLeft : d.balance, new JSONObject().put("phoneChargeType", flow ? 1 : 0).put("action", 0),
                        Set.of(u.id));
                deliver(m, d);
                break;
            }
            case "factory":
                for (String uid : new ArrayList<>(d.bindings.keySet())) {
                    removeBinding(d, uid);
                    if (!uid.equals(u.id)) push(uid, new JSONObject().put("k", "contact"));
                }
                d.admin = null;
                d.contacts.clear();
                d.clock = new JSONArray();
                d.geo = new JSONArray();
                d.geoSche = new JSONArray();
                d.cls = Store.noClassRule();
                d.mode = 1;
                d.power = 0;
                d.wifiSsid = null;
                break;
            default:
                reply.put("n", -1);
        }
    }

    /** Messages the watch itself sends (SOS, call records, photos, chat): to every family member. */
    Store.Message watchMessage(Store.Device d, String group, String type, String m, JSONObject attr) {
        Set<String> to = new HashSet<>(d.bindings.keySet());
        String receiver = group.startsWith("G") ? group : "";
        Store.Message msg = store.addMessage(d.id, d.name, receiver, d.id, group, type, m, attr, to);
        deliver(msg, d);
        return msg;
    }

    List<String> onlineUsers() {
        return new ArrayList<>(online.keySet());
    }
}
