/*
 * Stand-in for the Alert alarm servers that the sdk talks to: the web gateway
 * (REST under /AlertMobileGatewayServiceMobile/, sdk/AlertClientWeb.java) and the Wi-Fi server
 * (REST under /AlertMobileServiceREST/ plus UDP pushes to the phone, sdk/AlertClientWifi.java and
 * sdk/receivers/UdpReceiver.java). Own code, written only from the requests those clients send and
 * the replies their deserializers read. State lives in memory, seeded from stubs/alertserver-data.json.
 *
 * Settings (system properties, or args "key=value" without the prefix):
 *   alertserver.port (8080), alertserver.host (127.0.0.1), alertserver.phone (127.0.0.1),
 *   alertserver.udpPort (8500), alertserver.data (stubs/alertserver-data.json).
 * Admin (GET): /admin/raise?name=&priority=&message=&value=  /admin/reset?id=  /admin/message?text=&sender=
 *   /admin/event?text=  /admin/expire (drops all sessions)  /admin/state (JSON dump).
 * Standard input takes the same commands: raise NAME [PRIORITY], reset ID, message TEXT, event TEXT,
 *   expire, state, quit.
 */
package standin.alertserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AlertServer {
    private static final String[] PREFIXES = {"/AlertMobileGatewayServiceMobile/", "/AlertMobileServiceREST/"};
    private static final List<String> SESSION_METHODS = Arrays.asList("GetAlarm", "GetAlarmList", "AckAlarm",
            "MaskAlarm", "SetAlarm", "CommentAlarm", "GetAlarmHistories", "GetTagGroupList", "GetTagGroupListFromParent",
            "GetTagListForTagGroup", "GetTagValueList", "SetTagValueList", "GetUserStatusList", "GetUserStatusId",
            "SetUserStatus", "GetPatrols", "GetPatrolList", "GetPatrol", "ExecuteCommand");
    private static final String[] STATE_NAMES = {"InactiveAck", "ActiveAck", "InactiveNoAck", "ActiveNoAck"};
    private static final String[] ALARM_TYPES = {"Unknown", "Voluntary", "Immobility", "Verticality", "Watchdog", "Patrol"};
    private static final int CAP = 200;

    /** One alarm; history entries are copies taken when it is raised, then updated on ack, reset and comment. */
    static final class Alarm {
        int id, priority, state, type = -1;
        boolean masked;
        String name, value, message, ackUser, ackMessage, resetMessage, comment, device;
        long alarmTime, ackTime, resetTime;
        JsonElement location;

        Alarm copy() {
            Alarm a = new Alarm();
            a.id = id; a.priority = priority; a.state = state; a.name = name; a.value = value; a.message = message;
            a.alarmTime = alarmTime; a.ackTime = ackTime; a.resetTime = resetTime; a.ackUser = ackUser; a.comment = comment;
            return a;
        }
    }

    static final class Session {
        int id;
        String login, deviceNumber, kind;
        long lastUse;
    }

    private final Gson _gson = new Gson();
    private final String _phone;
    private final int _udpPort;
    private final String _gatewayName, _userLogin, _userPassword;
    private final JsonArray _alertServers, _tagGroups, _userStatuses, _patrols;
    private final int _sessionTimeout;
    private final Map<Integer, Alarm> _alarms = new LinkedHashMap<>();
    private final List<Alarm> _history = new ArrayList<>();
    private final Map<Integer, JsonObject> _tags = new LinkedHashMap<>();
    private final Map<Integer, Session> _sessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> _devices = new LinkedHashMap<>();
    private final List<JsonObject> _mobileAlarms = new ArrayList<>(), _ackCalls = new ArrayList<>(),
            _commands = new ArrayList<>(), _pushes = new ArrayList<>();
    private int _userStatusId, _nextSessionId = 1, _nextAlarmId = 1, _nextPacketId = 1;
    private HttpServer _http;
    private ExecutorService _httpPool;
    private ThreadPoolExecutor _pushPool;

    public AlertServer(String dataFile, String phone, int udpPort) throws Exception {
        _phone = phone;
        _udpPort = udpPort;
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        _gatewayName = d.get("gatewayName").getAsString();
        _alertServers = d.getAsJsonArray("alertServers");
        _userLogin = d.getAsJsonObject("user").get("login").getAsString();
        _userPassword = d.getAsJsonObject("user").get("password").getAsString();
        _sessionTimeout = d.has("sessionTimeout") ? d.get("sessionTimeout").getAsInt() : 0;
        _tagGroups = d.getAsJsonArray("tagGroups");
        _userStatuses = d.getAsJsonArray("userStatuses");
        _userStatusId = d.get("userStatusId").getAsInt();
        _patrols = d.getAsJsonArray("patrols");
        for (JsonElement e : d.getAsJsonArray("tags")) _tags.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        long now = System.currentTimeMillis();
        for (JsonElement e : d.getAsJsonArray("alarms")) {
            JsonObject o = e.getAsJsonObject();
            Alarm a = new Alarm();
            a.id = o.get("id").getAsInt();
            a.name = str(o, "name");
            a.value = str(o, "value");
            a.message = str(o, "message");
            a.priority = o.get("priority").getAsInt();
            a.state = o.get("state").getAsInt();
            a.masked = o.has("masked") && o.get("masked").getAsBoolean();
            a.alarmTime = now - o.get("minutesAgo").getAsLong() * 60000L;
            if (a.state == 0 || a.state == 1) { a.ackTime = a.alarmTime + 60000L; a.ackUser = str(o, "ackUser"); }
            if (a.state == 0 || a.state == 2) a.resetTime = a.alarmTime + 120000L;
            _alarms.put(a.id, a);
            _history.add(a.copy());
            _nextAlarmId = Math.max(_nextAlarmId, a.id + 1);
        }
        _history.sort((x, y) -> Long.compare(x.alarmTime, y.alarmTime));
    }

    public void start(int port) throws Exception {
        _http = HttpServer.create(new InetSocketAddress(System.getProperty("alertserver.host", "127.0.0.1"), port), 0);
        _httpPool = Executors.newFixedThreadPool(4);
        _pushPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(100), new ThreadPoolExecutor.DiscardOldestPolicy());
        _http.setExecutor(_httpPool);
        _http.createContext("/", this::handle);
        _http.start();
    }

    public int port() {
        return _http.getAddress().getPort();
    }

    public void stop() {
        if (_http != null) _http.stop(0);
        if (_httpPool != null) _httpPool.shutdownNow();
        if (_pushPool != null) _pushPool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int status = 500;
        try {
            Object[] r;
            String method = null;
            for (String p : PREFIXES) if (path.startsWith(p)) method = path.substring(p.length());
            if (path.startsWith("/admin/")) r = admin(path.substring(7), q);
            else if (method != null) r = call(method, q);
            else r = reply(404, null);
            status = (Integer) r[0];
            byte[] body = r[1] == null ? new byte[0] : r[1].toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } catch (Exception e) {
            System.out.println("AlertServer error: " + e);
            status = 500;
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
        if (q.containsKey("password")) q.put("password", "***");
        System.out.println("AlertServer " + ex.getRequestMethod() + " " + path + " " + q + " -> " + status);
    }

    private static Object[] reply(int status, Object body) {
        return new Object[]{status, body};
    }

    private static Object[] ok(Object body) {
        return reply(200, body);
    }

    private synchronized Object[] call(String method, Map<String, String> q) throws Exception {
        long now = System.currentTimeMillis();
        switch (method) {
            case "GetGatewayName":
                return ok(_gson.toJson(_gatewayName));
            case "GetAlertServerListForDevice":
                return ok(_alertServers.toString());
            case "RegisterAndroidDevice":
            case "RegisterDevice": {
                String number = q.get("deviceNumber");
                if (number == null || number.isEmpty()) return ok("false");
                JsonObject dev = new JsonObject();
                dev.addProperty("deviceNumber", number);
                dev.addProperty("kind", method.equals("RegisterDevice") ? "wifi" : "web");
                if (method.equals("RegisterDevice")) {
                    dev.addProperty("sentAddress", q.get("deviceAddress"));
                    dev.addProperty("address", thisMachine(q.get("deviceAddress")) ? q.get("deviceAddress") : _phone);
                    dev.addProperty("udpPort", _udpPort);
                } else {
                    dev.addProperty("registrationId", q.get("deviceRegistrationId"));
                    dev.addProperty("alertServer", q.get("alertServer"));
                }
                dev.addProperty("registeredAt", now);
                _devices.put(dev.get("kind").getAsString() + ":" + number, dev);
                return ok("true");
            }
            case "OpenSessionEx":
            case "OpenSession": {
                String[] login = String.valueOf(q.get("login")).split("\t", 2);
                String password = q.get("password");
                boolean good = login[0].equals(_userLogin) && password != null
                        && (method.equals("OpenSessionEx") ? aesMatches(password) : md5Matches(password));
                if (!good) return reply(401, null);
                Session s = new Session();
                s.id = _nextSessionId++;
                s.login = login[0];
                s.deviceNumber = login.length > 1 ? login[1] : "";
                s.kind = q.containsKey("alertServer") ? "web" : "wifi";
                s.lastUse = now;
                _sessions.put(s.id, s);
                JsonObject o = new JsonObject();
                o.addProperty("Id", s.id);
                o.addProperty("Timeout", _sessionTimeout);
                return ok(o);
            }
            case "CloseSession":
                _sessions.remove(toInt(q.get("sessionId"), 0));
                return ok(null);
            case "AckCall": {
                JsonObject o = new JsonObject();
                o.addProperty("deviceNumber", q.get("deviceNumber"));
                o.addProperty("bAck", Boolean.parseBoolean(q.get("bAck")));
                o.addProperty("time", now);
                add(_ackCalls, o);
                return ok("true");
            }
            case "CreateAlarmMobile":
            case "CreateAlarmMobileEx":
                return ok(String.valueOf(createMobileAlarm(q, method.endsWith("Ex"))));
            case "ResetAlarmMobile": {
                int type = toInt(q.get("alarmType"), 0);
                Alarm a = mobileAlarm(q.get("deviceNumber"), type);
                JsonObject o = new JsonObject();
                o.addProperty("op", "reset");
                o.addProperty("deviceNumber", q.get("deviceNumber"));
                o.addProperty("alarmType", type);
                o.addProperty("timeStamp", q.get("timeStamp"));
                o.addProperty("alarmId", a == null ? 0 : a.id);
                add(_mobileAlarms, o);
                if (a != null && (a.state == 1 || a.state == 3)) reset(a);
                return ok("true");
            }
            default:
                break;
        }
        if (!SESSION_METHODS.contains(method)) return reply(404, null);
        Session s = _sessions.get(toInt(q.get("sessionId"), 0));
        if (s != null && _sessionTimeout > 0 && now - s.lastUse > _sessionTimeout * 1000L) {
            _sessions.remove(s.id);
            s = null;
        }
        if (s == null) return reply(401, null);
        s.lastUse = now;
        Alarm alarm = _alarms.get(toInt(q.get("alarmId"), 0));
        switch (method) {
            case "GetAlarm":
                return ok(alarm == null ? null : alarmJson(alarm));
            case "GetAlarmList": {
                boolean all = Boolean.parseBoolean(q.get("inactiveMasked"));
                JsonArray list = new JsonArray();
                List<Alarm> sorted = new ArrayList<>(_alarms.values());
                sorted.sort((x, y) -> Long.compare(y.alarmTime, x.alarmTime));
                for (Alarm a : sorted) if (all || (!a.masked && a.state != 0)) list.add(alarmJson(a));
                return ok(list);
            }
            case "AckAlarm":
                if (alarm == null) return ok(null);
                if (alarm.state == 2 || alarm.state == 3) {
                    alarm.state -= 2;
                    alarm.ackTime = now;
                    alarm.ackUser = s.login;
                    Alarm h = lastHistory(alarm.id);
                    if (h != null) { h.ackTime = now; h.ackUser = s.login; }
                    push("AA", alarmShort(alarm));
                }
                return ok(alarmJson(alarm));
            case "MaskAlarm":
                if (alarm == null) return ok("false");
                alarm.masked = Boolean.parseBoolean(q.get("mask"));
                return ok("true");
            case "CommentAlarm": {
                if (alarm == null) return ok("false");
                alarm.comment = q.get("comment");
                Alarm h = lastHistory(alarm.id);
                if (h != null) h.comment = alarm.comment;
                return ok("true");
            }
            case "SetAlarm": {
                if (alarm == null) return ok(null);
                if (q.get("value") != null) alarm.value = q.get("value");
                String st = String.valueOf(q.get("state"));
                int state = Arrays.asList(STATE_NAMES).indexOf(st);
                if (state < 0) state = toInt(st, alarm.state);
                boolean wasActive = alarm.state == 1 || alarm.state == 3, active = state == 1 || state == 3;
                if (active && !wasActive) raise(alarm);
                else if (!active && wasActive) reset(alarm);
                alarm.state = state;
                return ok(alarmJson(alarm));
            }
            case "GetAlarmHistories":
                return ok(histories(q));
            case "GetTagGroupList":
            case "GetTagGroupListFromParent": {
                int parent = toInt(q.get("tagGroupParentId"), 0);
                JsonArray list = new JsonArray();
                for (JsonElement e : _tagGroups) {
                    JsonObject g = e.getAsJsonObject();
                    if (g.get("parentId").getAsInt() != parent) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("Id", g.get("id").getAsInt());
                    o.addProperty("Name", g.get("name").getAsString());
                    o.addProperty("ParentId", parent);
                    list.add(o);
                }
                return ok(list);
            }
            case "GetTagListForTagGroup": {
                int group = toInt(q.get("tagGroupId"), 0);
                JsonArray list = new JsonArray();
                for (JsonObject t : _tags.values()) {
                    if (t.get("groupId").getAsInt() != group) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("Id", t.get("id").getAsInt());
                    o.addProperty("Name", t.get("name").getAsString());
                    o.addProperty("Value", t.get("value").getAsString());
                    list.add(o);
                }
                return ok(list);
            }
            case "GetTagValueList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : JsonParser.parseString(q.getOrDefault("tagIdArray", "[]")).getAsJsonArray()) {
                    JsonObject t = _tags.get(e.getAsInt());
                    if (t != null) list.add(pair(e.getAsInt(), t.get("value").getAsString()));
                }
                return ok(list);
            }
            case "SetTagValueList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : JsonParser.parseString(q.getOrDefault("tagIdToValueMap", "[]")).getAsJsonArray()) {
                    JsonElement key = null, value = null;
                    for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
                        String k = p.getKey().replace("_", "").toLowerCase();
                        if (k.equals("key")) key = p.getValue();
                        if (k.equals("value")) value = p.getValue();
                    }
                    JsonObject t = key == null ? null : _tags.get(key.getAsInt());
                    if (t == null) continue;
                    t.addProperty("value", value == null || value.isJsonNull() ? "" : value.getAsString());
                    list.add(pair(key.getAsInt(), t.get("value").getAsString()));
                }
                return ok(list);
            }
            case "GetUserStatusList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : _userStatuses) {
                    JsonObject o = new JsonObject();
                    o.addProperty("Id", e.getAsJsonObject().get("id").getAsInt());
                    o.addProperty("Name", e.getAsJsonObject().get("name").getAsString());
                    list.add(o);
                }
                return ok(list);
            }
            case "GetUserStatusId":
                return ok(String.valueOf(_userStatusId));
            case "SetUserStatus": {
                int id = toInt(q.get("statusId"), -1);
                for (JsonElement e : _userStatuses) {
                    if (e.getAsJsonObject().get("id").getAsInt() == id) {
                        _userStatusId = id;
                        return ok("true");
                    }
                }
                return ok("false");
            }
            case "GetPatrols":
            case "GetPatrolList":
                return ok(_patrols);
            case "GetPatrol":
                for (JsonElement e : _patrols)
                    if (e.getAsJsonObject().get("Id").getAsInt() == toInt(q.get("patrolId"), 0)) return ok(e);
                return ok(null);
            case "ExecuteCommand": {
                JsonObject o = new JsonObject();
                o.addProperty("cmdName", q.get("cmdName"));
                o.addProperty("login", s.login);
                o.addProperty("time", now);
                add(_commands, o);
                return ok("true");
            }
            default:
                return reply(404, null);
        }
    }

    private boolean createMobileAlarm(Map<String, String> q, boolean ex) {
        String device = q.get("deviceNumber");
        int type = toInt(q.get("alarmType"), 0);
        String typeName = type >= 0 && type < ALARM_TYPES.length ? ALARM_TYPES[type] : "Type" + type;
        String msg = q.get("alarmMsg");
        Alarm a = mobileAlarm(device, type);
        if (a == null) {
            a = new Alarm();
            a.id = _nextAlarmId++;
            a.device = device;
            a.type = type;
            a.priority = 1;
            a.name = typeName + " alarm " + device;
            a.value = typeName;
            _alarms.put(a.id, a);
        }
        a.message = ex && msg != null && !msg.isEmpty() && !msg.equals("null") ? msg : typeName + " alarm from device " + device;
        String location = q.get("location");
        try {
            a.location = location == null || location.isEmpty() ? null : JsonParser.parseString(location);
        } catch (Exception e) {
            a.location = null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("op", ex ? "createEx" : "create");
        o.addProperty("deviceNumber", device);
        o.addProperty("alarmType", type);
        o.addProperty("alarmDate", q.get("alarmDate"));
        o.addProperty("alarmMsg", msg);
        o.add("location", a.location);
        o.addProperty("alarmId", a.id);
        add(_mobileAlarms, o);
        raise(a);
        return true;
    }

    private Alarm mobileAlarm(String device, int type) {
        for (Alarm a : _alarms.values()) if (a.type == type && a.device != null && a.device.equals(device)) return a;
        return null;
    }

    private void raise(Alarm a) {
        a.state = 3;
        a.alarmTime = System.currentTimeMillis();
        a.ackTime = a.resetTime = 0;
        a.ackUser = a.comment = null;
        add(_history, a.copy());
        push("AE", alarmShort(a));
    }

    private void reset(Alarm a) {
        a.state = a.state == 1 || a.state == 0 ? 0 : 2;
        a.resetTime = System.currentTimeMillis();
        Alarm h = lastHistory(a.id);
        if (h != null) h.resetTime = a.resetTime;
        push("AR", alarmShort(a));
    }

    private Alarm lastHistory(int id) {
        for (int i = _history.size() - 1; i >= 0; i--) if (_history.get(i).id == id) return _history.get(i);
        return null;
    }

    private JsonObject histories(Map<String, String> q) {
        long from = parseGmt(q.get("from"), Long.MIN_VALUE), to = parseGmt(q.get("to"), Long.MAX_VALUE);
        String search = q.getOrDefault("search", "").toLowerCase();
        int offset = Math.max(0, toInt(q.get("offset"), 0)), limit = toInt(q.get("limit"), 0);
        List<Alarm> hits = new ArrayList<>();
        for (int i = _history.size() - 1; i >= 0; i--) {
            Alarm h = _history.get(i);
            if (h.alarmTime < from || h.alarmTime > to) continue;
            if (!search.isEmpty() && !(h.name + " " + h.message).toLowerCase().contains(search)) continue;
            hits.add(h);
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < hits.size() && (limit <= 0 || i < offset + limit); i++) {
            Alarm h = hits.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("TagId", h.id);
            o.addProperty("TagName", h.name);
            o.addProperty("Message", h.message);
            o.addProperty("Priority", h.priority);
            o.addProperty("AlarmTime", jsonDate(h.alarmTime));
            if (h.ackTime > 0) o.addProperty("AckTime", jsonDate(h.ackTime));
            if (h.resetTime > 0) o.addProperty("ResetTime", jsonDate(h.resetTime));
            if (h.ackUser != null) o.addProperty("AckUserName", h.ackUser);
            if (h.comment != null) o.addProperty("Comment", h.comment);
            items.add(o);
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("Offset", offset);
        paging.addProperty("Limit", limit);
        paging.addProperty("Total", (long) hits.size());
        JsonObject o = new JsonObject();
        o.add("Items", items);
        o.add("Paging", paging);
        return o;
    }

    private JsonObject alarmJson(Alarm a) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", a.id);
        o.addProperty("Name", a.name);
        o.addProperty("Value", a.value);
        o.addProperty("Priority", a.priority);
        o.addProperty("State", a.state);
        o.addProperty("Masked", a.masked);
        o.addProperty("AlarmTime", jsonDate(a.alarmTime));
        o.addProperty("Message", a.message);
        if (a.ackTime > 0) o.addProperty("AckTime", jsonDate(a.ackTime));
        if (a.ackUser != null) o.addProperty("AckUser", a.ackUser);
        if (a.resetTime > 0) o.addProperty("ResetTime", jsonDate(a.resetTime));
        if (a.location != null) o.add("Location", a.location);
        return o;
    }

    /** Short keys, so that the UDP datagram stays under the phone's 1024-byte buffer. */
    private static JsonObject alarmShort(Alarm a) {
        JsonObject o = new JsonObject();
        o.addProperty("i", a.id);
        o.addProperty("n", cut(a.name));
        o.addProperty("v", cut(a.value));
        o.addProperty("p", a.priority);
        o.addProperty("s", a.state);
        o.addProperty("at", Long.parseLong(compact(a.alarmTime)));
        o.addProperty("m", cut(a.message));
        if (a.ackTime > 0) o.addProperty("kt", (a.ackTime - a.alarmTime) / 1000);
        if (a.ackUser != null) o.addProperty("ku", cut(a.ackUser));
        if (a.resetTime > 0) o.addProperty("rt", (a.resetTime - a.alarmTime) / 1000);
        if (a.masked) o.addProperty("h", 1);
        return o;
    }

    private static JsonObject pair(int key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("Key", key);
        o.addProperty("Value", value);
        return o;
    }

    // ---------------------------------------------------------------- admin

    private Object[] admin(String what, Map<String, String> q) throws Exception {
        int first;
        synchronized (this) { first = _nextPacketId; }
        switch (what) {
            case "state":
                return ok(state());
            case "expire":
                synchronized (this) { _sessions.clear(); }
                return ok("true");
            case "raise": {
                JsonObject o = new JsonObject();
                synchronized (this) {
                    Alarm a = new Alarm();
                    a.id = _nextAlarmId++;
                    a.name = q.getOrDefault("name", "Alarm " + a.id);
                    a.priority = toInt(q.get("priority"), 1);
                    a.message = q.getOrDefault("message", a.name);
                    a.value = q.getOrDefault("value", "1");
                    _alarms.put(a.id, a);
                    raise(a);
                    o.add("alarm", alarmJson(a));
                }
                o.add("pushes", waitPushes(first));
                return ok(o);
            }
            case "reset": {
                synchronized (this) {
                    Alarm a = _alarms.get(toInt(q.get("id"), 0));
                    if (a == null) return reply(404, null);
                    reset(a);
                }
                return ok(waitPushes(first));
            }
            case "message": {
                JsonObject o = new JsonObject();
                o.addProperty("s", cut(q.getOrDefault("sender", _gatewayName)));
                o.addProperty("d", jsonDate(System.currentTimeMillis()));
                o.addProperty("m", cut(q.getOrDefault("text", "")));
                synchronized (this) { push("ME", o); }
                return ok(waitPushes(first));
            }
            case "event": {
                JsonObject o = new JsonObject();
                o.addProperty("d", Long.parseLong(compact(System.currentTimeMillis())));
                o.addProperty("m", cut(q.getOrDefault("text", "")));
                synchronized (this) { push("EE", o); }
                return ok(waitPushes(first));
            }
            default:
                return reply(404, null);
        }
    }

    /** JSON dump of the whole state, for tests and people. */
    public synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        JsonArray alarms = new JsonArray(), history = new JsonArray(), sessions = new JsonArray();
        for (Alarm a : _alarms.values()) alarms.add(alarmJson(a));
        for (Alarm h : _history) history.add(alarmJson(h));
        JsonObject tags = new JsonObject();
        for (JsonObject t : _tags.values()) tags.add(t.get("id").getAsString(), t.get("value"));
        for (Session s : _sessions.values()) sessions.add(_gson.toJsonTree(s));
        o.add("alarms", alarms);
        o.add("history", history);
        o.add("tagValues", tags);
        o.addProperty("userStatusId", _userStatusId);
        o.add("sessions", sessions);
        o.add("devices", _gson.toJsonTree(_devices.values()));
        o.add("mobileAlarms", _gson.toJsonTree(_mobileAlarms));
        o.add("ackCalls", _gson.toJsonTree(_ackCalls));
        o.add("commands", _gson.toJsonTree(_commands));
        o.add("pushes", _gson.toJsonTree(_pushes));
        return o;
    }

    // ---------------------------------------------------------------- UDP pushes

    /** Queues "<packetId>:<cmd>=<json>" to every phone registered through RegisterDevice. Call with the lock held. */
    private void push(String cmd, JsonObject json) {
        for (JsonObject dev : _devices.values()) {
            if (!dev.get("kind").getAsString().equals("wifi")) continue;
            int packetId = _nextPacketId++;
            String address = dev.get("address").getAsString();
            int port = dev.get("udpPort").getAsInt();
            String data = packetId + ":" + cmd + "=" + json;
            if (_pushPool != null) _pushPool.execute(() -> send(packetId, data, address, port));
        }
    }

    /** Waits until the queued pushes are done, then returns those from packet id first on. */
    private JsonArray waitPushes(int first) throws Exception {
        if (_pushPool != null) _pushPool.submit(() -> { }).get(30, TimeUnit.SECONDS);
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject o : _pushes) if (o.get("packetId").getAsInt() >= first) list.add(o);
        }
        return list;
    }

    private void send(int packetId, String data, String address, int port) {
        boolean acked = false;
        try {
            InetAddress to = InetAddress.getByName(address);
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = thisMachine(address) ? new DatagramSocket(0, InetAddress.getByName("127.0.0.1")) : new DatagramSocket()) {
                socket.setSoTimeout(2000);
                byte[] buffer = new byte[1024];
                for (int attempt = 0; attempt < 3 && !acked; attempt++) {
                    socket.send(new DatagramPacket(bytes, bytes.length, to, port));
                    try {
                        while (!acked) {
                            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                            socket.receive(in);
                            acked = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim().equals(packetId + ":ACK");
                        }
                    } catch (SocketTimeoutException timeout) {
                        // no ACK within 2 s: send again
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("AlertServer UDP error: " + e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("packetId", packetId);
        o.addProperty("to", address + ":" + port);
        o.addProperty("data", data);
        o.addProperty("acked", acked);
        synchronized (this) { add(_pushes, o); }
        System.out.println("AlertServer UDP " + address + ":" + port + " " + data + " -> " + (acked ? "ACK" : "no ACK"));
    }

    // ---------------------------------------------------------------- helpers

    private boolean aesMatches(String hex) {
        for (int day = -1; day <= 1; day++) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                byte[] salt = f.format(new Date(System.currentTimeMillis() + day * 86400000L)).getBytes(StandardCharsets.UTF_8);
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(_userLogin.toCharArray(), salt, 10, 128)).getEncoded();
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new IvParameterSpec("0000000000000000".getBytes(StandardCharsets.UTF_8)));
                byte[] data = new byte[hex.length() / 2];
                for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                if (new String(c.doFinal(data), StandardCharsets.UTF_8).equals(_userPassword)) return true;
            } catch (Exception wrongKeyOrData) {
                // try the next day
            }
        }
        return false;
    }

    private boolean md5Matches(String password) throws Exception {
        String[] parts = password.split("\t");
        if (parts.length != 2) return false;
        byte[] digest = MessageDigest.getInstance("MD5").digest((parts[1] + _userPassword + parts[1]).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02X", b));
        return hex.toString().equalsIgnoreCase(parts[0]);
    }

    private static boolean thisMachine(String address) {
        try {
            InetAddress a = InetAddress.getByName(address);
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static <T> void add(List<T> list, T item) {
        list.add(item);
        if (list.size() > CAP) list.remove(0);
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static String cut(String s) {
        return s == null || s.length() <= 150 ? s : s.substring(0, 150);
    }

    private static String jsonDate(long ms) {
        return "/Date(" + ms + ")/";
    }

    private static String compact(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static long parseGmt(String s, long def) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (i > 0) System.setProperty("alertserver." + a.substring(0, i).replaceFirst("^-*", ""), a.substring(i + 1));
        }
        AlertServer server = new AlertServer(System.getProperty("alertserver.data", "stubs/alertserver-data.json"),
                System.getProperty("alertserver.phone", "127.0.0.1"), Integer.parseInt(System.getProperty("alertserver.udpPort", "8500")));
        server.start(Integer.parseInt(System.getProperty("alertserver.port", "8080")));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("AlertServer listening on port " + server.port() + " (" + PREFIXES[0] + ", " + PREFIXES[1] + ", /admin/)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // At the end of standard input the server keeps serving until the process is stopped; "quit" stops it.
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            Map<String, String> q = new HashMap<>();
            if (w[0].equals("quit")) {
                server.stop();
                return;
            } else if (w[0].equals("raise")) {
                String[] np = rest.split("\\s+(?=\\d+$)");
                q.put("name", np[0]);
                if (np.length > 1) q.put("priority", np[1]);
            } else if (w[0].equals("reset")) {
                q.put("id", rest);
            } else {
                q.put("text", rest);
            }
            try {
                System.out.println(server.admin(w[0], q)[1]);
            } catch (Exception e) {
                System.out.println("AlertServer: " + e);
            }
        }
    }
}
