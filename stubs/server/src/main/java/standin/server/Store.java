/*
 * Stand-in for the app's server (not the real one): the in-memory state (users, watches, bindings,
 * contacts, messages, SMS codes, uploads, named places), seeded from seed.json. Every socket and HTTP request
 * runs under the Store's lock.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    static class User {
        String id, phone, pwdMd5, token = "", nickname = "", language = "", fcauth = "", current = "";
        int mute, bindVersion = 1;
        long tokenExpire;
        boolean agreement;
    }

    /** A watch's class-time rule before anyone sets one: off, school days, four empty periods a day. */
    static JSONObject noClassRule() {
        JSONArray time = new JSONArray();
        for (int i = 0; i < 7; i++) time.put(String.join("|", Collections.nCopies(8, "00:00")));
        return new JSONObject().put("enabled", false).put("repeat", "1111100").put("time", time);
    }

    static class Device {
        String id, imei, acode, type, name, sim, sphone, birthday, ver, admin, carrier, balance, dataLeft;
        String btHolder, wifiSsid;
        int sex, grade, siri, battery, online, mode = 1, power, contactsVersion = 1, today, praise;
        JSONObject loc = new JSONObject(), cls = noClassRule();
        JSONArray clock = new JSONArray(), geo = new JSONArray(), geoSche = new JSONArray(), wifi = new JSONArray();
        JSONArray history = new JSONArray();
        List<JSONObject> track = new ArrayList<>();
        Set<String> praisedBy = new HashSet<>();
        /** user id -> binding fields (rel, tname, sname, tsphone, important, allowMap, alertFence, xxmr, gxxmr) */
        Map<String, JSONObject> bindings = new LinkedHashMap<>();
        /** phone contacts, each with tid "M..." */
        List<JSONObject> contacts = new ArrayList<>();
        /** watch friend id -> fields the family changed (tname, tsphone, ...) */
        Map<String, JSONObject> friends = new LinkedHashMap<>();
    }

    static class Message {
        String id, senderId, senderName, receiverId, ownerId, group, type, m;
        JSONObject attr = new JSONObject();
        long time;
        Set<String> to = new HashSet<>(), deleted = new HashSet<>();
        /** bind request only: who asks, and as what */
        String status = "";
        int rel;
        String tname;

        JSONObject json() {
            return new JSONObject().put("id", id).put("sender_id", senderId).put("receiver_id", receiverId)
                    .put("sender_name", senderName).put("owner_id", ownerId).put("group", group)
                    .put("type", type).put("m", m).put("attr", attr).put("time", time);
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    /** phone -> {code, serial, time} of the last SMS code sent */
    final Map<String, JSONObject> sms = new HashMap<>();
    /** user id (or "*") -> {text, type} */
    final Map<String, JSONObject> systemMessages = new HashMap<>();
    final JSONArray firmware;
    /** {name, address, lat, lng} that the place search finds */
    final JSONArray places;
    private int userSeq = 10000, contactSeq = 1000;
    private long lastMessageId;

    Store(JSONObject seed) {
        for (Object o : seed.optJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            User user = addUser(u.getString("phone"), md5(u.getString("password")));
            user.nickname = u.optString("nickname");
        }
        for (Object o : seed.getJSONArray("devices")) {
            addDevice((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("devices")) {
            JSONObject s = (JSONObject) o;
            for (Object f : s.optJSONArray("friends") == null ? new JSONArray() : s.getJSONArray("friends")) {
                devices.get(s.getString("id")).friends.put((String) f, new JSONObject());
                devices.get((String) f).friends.put(s.getString("id"), new JSONObject());
            }
        }
        firmware = seed.optJSONArray("firmware") == null ? new JSONArray() : seed.getJSONArray("firmware");
        places = seed.optJSONArray("places") == null ? new JSONArray() : seed.getJSONArray("places");
    }

    /** A watch from its seed entry (seed.json, or POST /admin/newWatch). */
    Device addDevice(JSONObject s) {
        long now = System.currentTimeMillis() / 1000;
        Device d = new Device();
        d.id = s.getString("id");
        d.imei = s.getString("imei");
        d.acode = s.getString("acode");
        d.type = s.optString("type", "W3");
        d.name = s.optString("name");
        d.sim = s.optString("sim");
        d.sphone = s.optString("sphone");
        d.sex = s.optInt("sex");
        d.birthday = s.optString("birthday");
        d.grade = s.optInt("grade");
        d.ver = s.optString("ver");
        d.siri = s.optInt("siri");
        d.battery = s.optInt("battery", 100);
        d.online = s.optInt("online", 1);
        d.balance = s.optString("balance");
        d.dataLeft = s.optString("dataLeft");
        d.wifi = s.optJSONArray("wifi") == null ? new JSONArray() : s.getJSONArray("wifi");
        for (Object p : s.optJSONArray("track") == null ? new JSONArray() : s.getJSONArray("track")) {
            JSONObject t = (JSONObject) p;
            addTrack(d, t.getDouble("lat"), t.getDouble("lng"), now - t.optLong("ago"), "gps");
        }
        if (s.has("loc")) {
            d.loc = s.getJSONObject("loc").put("time", now).put("status", 0);
        }
        JSONObject ped = s.optJSONObject("pedometer");
        if (ped != null) {
            d.history = ped.optJSONArray("history") == null ? new JSONArray() : ped.getJSONArray("history");
            d.today = ped.optInt("today");
        }
        for (Object p : s.optJSONArray("contacts") == null ? new JSONArray() : s.getJSONArray("contacts")) {
            addPhoneContact(d, (JSONObject) p);
        }
        devices.put(d.id, d);
        if (s.has("admin")) {
            User admin = userByPhone(s.getString("admin"));
            d.admin = admin.id;
            d.bindings.put(admin.id, binding(s.optInt("rel"), s.optString("tname")));
            admin.current = d.id;
        }
        if (s.has("member")) {
            User member = userByPhone(s.getString("member"));
            d.bindings.put(member.id, binding(2, "Dad"));
            member.current = d.id;
        }
        return d;
    }

    static String md5(String s) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "+33 6 12-34" -> "00336 1234": digits only, a leading "+" written as "00". */
    static String normPhone(String p) {
        if (p == null) {
            return "";
        }
        String t = p.trim();
        String digits = t.replaceAll("[^0-9]", "");
        return t.startsWith("+") ? "00" + digits : digits;
    }

    /** Same number written in international ("0033612...") or national ("0612...") form. */
    static boolean samePhone(String a, String b) {
        String na = normPhone(a), nb = normPhone(b);
        if (na.isEmpty() || nb.isEmpty()) {
            return false;
        }
        if (na.equals(nb)) {
            return true;
        }
        String sa = na.replaceFirst("^0+", ""), sb = nb.replaceFirst("^0+", "");
        String shorter = sa.length() < sb.length() ? sa : sb, longer = shorter == sa ? sb : sa;
        return shorter.length() >= 8 && longer.endsWith(shorter);
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (normPhone(u.phone).equals(normPhone(phone))) {
                return u;
            }
        }
        for (User u : users.values()) {
            if (samePhone(u.phone, phone)) {
                return u;
            }
        }
        return null;
    }

    User addUser(String phone, String pwdMd5) {
        User u = new User();
        u.id = "U" + (++userSeq);
        u.phone = normPhone(phone);
        u.pwdMd5 = pwdMd5;
        users.put(u.id, u);
        return u;
    }

    Device deviceByImei(String imei) {
        for (Device d : devices.values()) {
            if (d.imei.equals(imei == null ? "" : imei.trim())) {
                return d;
            }
        }
        return null;
    }

    static JSONObject binding(int rel, String tname) {
        return new JSONObject().put("rel", rel).put("tname", tname == null ? "" : tname).put("sname", "")
                .put("tsphone", "").put("important", 1).put("allowMap", true).put("alertFence", 1)
                .put("xxmr", 0).put("gxxmr", 0);
    }

    JSONObject addPhoneContact(Device d, JSONObject data) {
        JSONObject c = new JSONObject().put("tid", "M" + (++contactSeq)).put("tname", data.optString("tname"))
                .put("tphone", data.optString("tphone")).put("tsphone", data.optString("tsphone"))
                .put("sname", data.optString("sname")).put("rel", data.optInt("rel"))
                .put("important", data.optInt("important")).put("allowMap", data.optBoolean("allowMap"))
                .put("alertFence", data.optInt("alertFence"));
        d.contacts.add(c);
        return c;
    }

    static void addTrack(Device d, double lat, double lng, long time, String type) {
        JSONObject p = new JSONObject().put("lat", lat).put("lng", lng).put("time", time).put("type", type)
                .put("presion", 20).put("speed", 0).put("mileage", 0).put("times", hhmm(time) + " - " + hhmm(time));
        if (!d.track.isEmpty()) {
            JSONObject last = d.track.get(d.track.size() - 1);
            double km = distanceKm(last.getDouble("lat"), last.getDouble("lng"), lat, lng);
            long secs = Math.max(1, time - last.getLong("time"));
            p.put("mileage", Math.round((last.getDouble("mileage") + km) * 1000) / 1000.0);
            p.put("speed", (int) Math.round(km * 3600 / secs));
        }
        d.track.add(p);
    }

    /** The time window the app shows for a point ("HH:mm - HH:mm"), in this machine's zone. */
    private static String hhmm(long time) {
        return java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(
                java.time.Instant.ofEpochSecond(time).atZone(java.time.ZoneId.systemDefault()));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(lat2 - lat1), s = Math.toRadians(lng2 - lng1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(s / 2) * Math.sin(s / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Message ids are 13-digit millisecond counts, rising, so they sort as strings and as tags. */
    String nextMessageId() {
        lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis());
        return String.valueOf(lastMessageId);
    }

    Message addMessage(String senderId, String senderName, String receiverId, String ownerId, String group,
                       String type, String m, JSONObject attr, Set<String> to) {
        Message msg = new Message();
        msg.id = nextMessageId();
        msg.time = System.currentTimeMillis();
        msg.senderId = senderId;
        msg.senderName = senderName;
        msg.receiverId = receiverId;
        msg.ownerId = ownerId;
        msg.group = group;
        msg.type = type;
        msg.m = m;
        msg.attr = attr == null ? new JSONObject() : attr;
        msg.to.addAll(to);
        messages.put(msg.id, msg);
        return msg;
    }

    /** What a user is called in messages: nickname, else the relation name, else the phone. */
    String displayName(User u, Device d) {
        if (!u.nickname.isEmpty()) {
            return u.nickname;
        }
        JSONObject b = d == null ? null : d.bindings.get(u.id);
        return b != null && !b.optString("tname").isEmpty() ? b.optString("tname") : u.phone;
    }

    /** Tag of a user's bind list: "" when nothing is bound. */
    String bindTag(User u) {
        for (Device d : devices.values()) {
            if (d.bindings.containsKey(u.id)) {
                return String.valueOf(u.bindVersion);
            }
        }
        return "";
    }

    JSONObject info(Device d, String uid) {
        JSONObject b = d.bindings.getOrDefault(uid, new JSONObject());
        User admin = d.admin == null ? null : users.get(d.admin);
        return new JSONObject().put("id", d.id).put("name", d.name).put("sim", d.sim).put("sphone", d.sphone)
                .put("type", d.type).put("sex", d.sex).put("adminId", admin == null ? "" : admin.id)
                .put("adminPhone", admin == null ? "" : admin.phone).put("imei", d.imei)
                .put("birthday", d.birthday).put("grade", d.grade).put("ver", d.ver).put("siri", d.siri)
                .put("sname", b.optString("sname")).put("tname", b.optString("tname")).put("rel", b.optInt("rel"));
    }

    /** The watch's full contact list: family members, phone contacts, watch friends. */
    JSONArray contactList(Device d) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONObject> e : d.bindings.entrySet()) {
            User u = users.get(e.getKey());
            JSONObject c = contactBase(d, u.id, u.phone, u.nickname, "");
            copy(e.getValue(), c);
            list.put(c);
        }
        for (JSONObject p : d.contacts) {
            JSONObject c = contactBase(d, p.getString("tid"), p.optString("tphone"), p.optString("tname"), "");
            copy(p, c);
            list.put(c);
        }
        for (Map.Entry<String, JSONObject> e : d.friends.entrySet()) {
            Device f = devices.get(e.getKey());
            if (f == null) {
                continue;
            }
            JSONObject c = contactBase(d, f.id, f.sim, f.name, f.type).put("tname", f.name).put("rel", 0)
                    .put("important", 0).put("allowMap", false).put("alertFence", 0).put("tsphone", "")
                    .put("sname", d.name).put("xxmr", 0).put("gxxmr", 0);
            copy(e.getValue(), c);
            list.put(c);
        }
        return list;
    }

    private static JSONObject contactBase(Device d, String tid, String tphone, String name, String ttype) {
        return new JSONObject().put("sid", d.id).put("tid", tid).put("tphone", tphone).put("name", name)
                .put("sphone", d.sim).put("ttype", ttype).put("stype", d.type).put("xxmr", 0).put("gxxmr", 0);
    }

    static void copy(JSONObject from, JSONObject to) {
        for (String k : from.keySet()) {
            to.put(k, from.get(k));
        }
    }

    /** Pedometer as the watch reports it; rank (its place, pos) is among all watches by today's steps. */
    JSONObject pedometer(Device d, String uid) {
        int all = 0;
        for (int i = 0; i < d.history.length(); i++) {
            all += d.history.optInt(i);
        }
        int pos = 1;
        for (Device o : devices.values()) {
            if (o.today > d.today) {
                pos++;
            }
        }
        return new JSONObject().put("all", all).put("today", d.today).put("rank", pos).put("pos", pos)
                .put("posmax", devices.size()).put("praise", d.praise).put("praised", d.praisedBy.contains(uid) ? 1 : 0)
                .put("history", d.history);
    }
}
