// Stands in for the vendor's cloud: the User and SmartLock HTTP APIs and record snapshots, on 127.0.0.1:80.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer implements HttpHandler {
    /** Battery level (percent) of an online device, or -1 when it is offline. Called without the server's lock. */
    public interface OnlineSource {
        int battCap(String uid);
    }

    private static class User {
        String pwd, tel, nick = "";
        User(String pwd, String tel) { this.pwd = pwd; this.tel = tel; }
    }

    // Record.Type as DoorlockRecordActivity reads it, by Evt
    private static final int[] TYPES = {4, 1, 2, 0, 3, 5, 6};
    private static final CloudServer INSTANCE = new CloudServer();

    private final Random mRandom = new SecureRandom();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();                   // cookie -> user
    private final Map<String, String> mCodes = new HashMap<>();                      // tel -> verify code
    private final Map<String, Map<String, JSONObject>> mDevs = new HashMap<>();      // user -> uid -> dev
    private final Map<String, Map<String, List<String>>> mMembers = new HashMap<>(); // owner -> member -> uids
    private final List<JSONObject> mRecords = new ArrayList<>();                     // newest first
    private final Map<String, Integer> mBatt = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mNext = new HashMap<>();                   // call -> its next reply
    private int mNextId = 1;
    private HttpServer mServer;
    private volatile OnlineSource mOnline;
    private volatile String mNewVerUrl = "";

    public static CloudServer get() {
        return INSTANCE;
    }

    public synchronized void start() throws IOException {
        if (mServer != null) return;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        mServer.createContext("/smartlock/", this);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void reset() {
        mUsers.clear();
        mSessions.clear();
        mCodes.clear();
        mDevs.clear();
        mMembers.clear();
        mRecords.clear();
        mBatt.clear();
        mNext.clear();
        mNewVerUrl = "";
    }

    public synchronized void addUser(String user, String plainPwd) {
        mUsers.put(user, new User(md5(plainPwd), user));
    }

    /** The last verify code sent to a phone (the SMS the user reads), or null. */
    public synchronized String verifyCode(String tel) {
        return mCodes.get(tel);
    }

    public synchronized void setNickName(String user, String nick) {
        mUsers.get(user).nick = nick;
    }

    public void setNewVersionUrl(String url) {
        mNewVerUrl = url;
    }

    /** The next call of that name (e.g. "GetRecordEx") gets this reply: a failure, or a reply in another form. */
    public synchronized void answerNext(String name, JSONObject reply) {
        mNext.put(name, reply);
    }

    public void setOnlineSource(OnlineSource source) {
        mOnline = source;
    }

    /** The devices stored for a user as the app sent them: Uid, DevType, DevData (base64), NotifyFlg, ExtData. */
    public synchronized List<JSONObject> devices(String user) {
        return new ArrayList<>(devs(user).values());
    }

    /** Stores a device in a user's account as AddOrUpdateDev stores it (data: the device's protobuf bytes). */
    public synchronized void addDevice(String user, String uid, int type, byte[] data) {
        devs(user).put(uid, obj("Uid", uid, "DevType", type, "DevData", Base64.getEncoder().encodeToString(data),
                "NotifyFlg", 0, "ExtData", ""));
    }

    /** A lock's event; returns the record id. */
    public synchronized int addRecord(String devUid, int dlUser, int evt, long timeMs) {
        int id = mNextId++;
        mRecords.add(obj("Id", id, "DevUid", devUid, "DlUser", String.valueOf(dlUser),
                "Type", evt >= 0 && evt < TYPES.length ? TYPES[evt] : 4, "Evt", evt,
                "Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMs))));
        Collections.sort(mRecords, (a, b) -> {
            int c = b.optString("Time").compareTo(a.optString("Time"));
            return c != 0 ? c : b.optInt("Id") - a.optInt("Id");
        });
        return id;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/smartlock/SnapShot/")) {
                body = snapshot(name);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else {
                body = call(name, form(ex.getRequestBody()), sid(ex.getRequestHeaders().getFirst("Cookie")), ex)
                        .toString().getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            if (body == null) {
                code = 404;
                body = "no such record".getBytes("UTF-8");
            }
        } catch (Exception e) {
            code = 500;
            body = e.toString().getBytes("UTF-8");
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject call(String name, Map<String, String> p, String sid, HttpExchange ex) throws Exception {
        JSONObject r;
        synchronized (this) {
            r = mNext.containsKey(name) ? mNext.remove(name) : api(name, p, sid, ex);
        }
        JSONArray a = r.optJSONArray("Data");
        boolean status = name.equals("GetOnlineStatus");
        if (a != null && (status || name.equals("GetDevList"))) {
            JSONArray out = new JSONArray();
            OnlineSource s = mOnline;
            for (int i = 0; i < a.length(); i++) {
                JSONObject d = a.getJSONObject(i);
                String uid = d.getString("Uid");
                int b = s == null ? -1 : s.battCap(uid);
                if (b >= 0) mBatt.put(uid, b);
                else if (status) continue;
                Integer last = mBatt.get(uid);
                out.put(d.put("BattCap", last == null ? 0 : last));
            }
            r.put("Data", out);
        }
        return r;
    }

    private JSONObject api(String name, Map<String, String> p, String sid, HttpExchange ex) throws Exception {
        String user = p.get("User"), pwd = p.get("Pwd"), uid = p.get("Uid");
        User u = user == null ? null : mUsers.get(user);
        switch (name) {
            case "CheckUser":
                return ret(u == null ? 0 : -1);
            case "SmsGetVerifyCode": {
                if (!p.get("Mode").matches("[12]")) return ret(-6); // 1 register, 2 reset
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mCodes.put(p.get("Tel"), code);
                return obj("Ret", 0, "VerifyCode", code);
            }
            case "Register":
                if (u != null) return ret(-1);
                if (!mCodes.remove(p.get("Tel"), p.get("VerifyCode"))) return ret(-6);
                mUsers.put(user, new User(pwd, p.get("Tel")));
                return ret(0);
            case "ResetPwd":
                if (u == null) return ret(-8);
                if (!mCodes.remove(p.get("Tel"), p.get("VerifyCode"))) return ret(-6);
                u.pwd = pwd;
                return ret(0);
            case "Login": {
                if (u == null) return ret(-8);
                if (!u.pwd.equals(pwd)) return ret(-2);
                String s = new BigInteger(64, mRandom).toString(16);
                mSessions.put(s, user);
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + s + "; Path=/");
                return ret(0);
            }
            case "CheckNewVersion":
                return obj("Ret", 0, "Url", mNewVerUrl);
        }
        String me = mSessions.get(sid);
        if (me == null) return ret(-8);
        User mu = mUsers.get(me);
        Map<String, JSONObject> devs = devs(me);
        JSONArray a = new JSONArray();
        switch (name) {
            case "Logout":
                mSessions.remove(sid);
                return ret(0);
            case "RegPushInfo":
                return ret(0);
            case "GetUser":
                return obj("Ret", 0, "Data", obj("User", me, "NickName", mu.nick, "Tel", mu.tel));
            case "Update":
            case "Modify":
                if (pwd != null) {
                    if (!mu.pwd.equals(p.get("OldPwd"))) return ret(-2);
                    mu.pwd = pwd;
                }
                if (p.containsKey("NickName")) mu.nick = p.get("NickName");
                return ret(0);
            case "GetDevList":
                for (JSONObject d : devs.values()) a.put(new JSONObject(d.toString()).put("AddBy", me));
                for (String owner : mMembers.keySet()) {
                    for (String s : shared(owner, me)) {
                        a.put(new JSONObject(devs(owner).get(s).toString()).put("AddBy", owner));
                    }
                }
                return obj("Ret", 0, "Data", a);
            case "AddOrUpdateDev": {
                for (Map.Entry<String, Map<String, JSONObject>> e : mDevs.entrySet()) {
                    if (!e.getKey().equals(me) && e.getValue().containsKey(uid)) {
                        return obj("Ret", -2, "User", e.getKey(), "NickName", mUsers.get(e.getKey()).nick);
                    }
                }
                String ext = p.get("ExtData");
                devs.put(uid, obj("Uid", uid, "DevType", Integer.valueOf(p.get("Type")), "DevData", p.get("Data"),
                        "NotifyFlg", Integer.valueOf(p.get("NotifyFlg")), "ExtData", "null".equals(ext) ? "" : ext));
                return ret(0);
            }
            case "DelDev":
                return ret(devs.remove(uid) != null ? 0 : -1);
            case "AddOrUpdateMember": {
                Map<String, List<String>> m = mMembers.computeIfAbsent(me, k -> new LinkedHashMap<>());
                String list = p.get("UidList");
                if (list.isEmpty()) m.remove(user);
                else if (u == null) return ret(-8);
                else m.put(user, Arrays.asList(list.split(";")));
                return ret(0);
            }
            case "GetMember": {
                Map<String, List<String>> m = mMembers.get(me);
                if (m != null) {
                    for (String s : m.keySet()) a.put(obj("User", s, "NickName", mUsers.get(s).nick));
                }
                return obj("Ret", 0, "Data", a);
            }
            case "GetMemberDev":
                for (String s : shared(me, user)) a.put(obj("DevUid", s));
                return obj("Ret", 0, "Data", a);
            case "GetOnlineStatus":
                for (String s : p.get("UidList").split(";")) {
                    if (!s.isEmpty()) a.put(obj("Uid", s));
                }
                return obj("Ret", 0, "Data", a);
            case "GetRecordEx": {
                String list = p.get("UidList"), from = p.get("From");
                List<String> uids = Arrays.asList((list != null ? list : uid).split(";"));
                int cls = Integer.parseInt(p.get("Class"));
                int skip = list != null ? 0 : Integer.parseInt(from);
                int len = list != null ? Integer.MAX_VALUE : Integer.parseInt(p.get("Len"));
                for (JSONObject r : mRecords) {
                    int evt = r.getInt("Evt");
                    if (!uids.contains(r.getString("DevUid")) || (cls == 0 && (evt < 1 || evt > 15))
                            || (cls == 1 && (evt < 16 || evt > 31))
                            || (list != null && r.getString("Time").compareTo(from) <= 0) || skip-- > 0) {
                        continue;
                    }
                    if (a.length() >= len) break;
                    a.put(r);
                }
                return obj("Ret", 0, "Data", a);
            }
        }
        return ret(-1);
    }

    private Map<String, JSONObject> devs(String user) {
        return mDevs.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    /** The owner's locks shared with member that the owner still has. */
    private List<String> shared(String owner, String member) {
        List<String> l = new ArrayList<>();
        Map<String, List<String>> m = mMembers.get(owner);
        if (m != null && m.containsKey(member)) {
            for (String s : m.get(member)) {
                if (devs(owner).containsKey(s)) l.add(s);
            }
        }
        return l;
    }

    private byte[] snapshot(String name) throws IOException {
        Integer evt = null;
        synchronized (this) {
            for (JSONObject r : mRecords) {
                if ((r.optInt("Id") + ".jpg").equals(name)) evt = r.optInt("Evt");
            }
        }
        if (evt == null) return null;
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            int k = 255 - y, q = k / 4;
            for (int x = 0; x < 160; x++) img.setRGB(x, y, evt < 16 ? q << 16 | k << 8 | q : k << 16 | q << 8 | q);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        Map<String, String> p = new HashMap<>();
        for (String kv : b.toString("UTF-8").split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    private static String sid(String cookie) {
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("SID=")) return c.trim().substring(4);
            }
        }
        return null;
    }

    // UserApi.Md5: each char cut to a byte, lower-case hex
    private static String md5(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ret(int ret) {
        return obj("Ret", ret);
    }

    private static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }
}
