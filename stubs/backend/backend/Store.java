// Stand-in for the app's backend: the in-memory data store, loaded from the seed file /seed.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables of JSON rows keyed by a global integer id (one sequence for all tables, so a larger id is newer).
 * Tables: users (patients, family members (AgentId), doctors (Role "doctor")), hospitals, departments,
 * binds, memberships, schedules, servicePrices, consultingTypes, consultings, replies, orders, trades,
 * faqs, shows, showItems, collections, cases, medicineReminders, reminds, questionnaires,
 * questionnaireAnswers, feedbacks, versions.
 */
public final class Store {

    private final Map<String, LinkedHashMap<Integer, JSONObject>> tables = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> marks = new HashMap<>();
    /** WeChat sign-in: the code the WeChat app hands over, mapped to the user's UnionId. */
    public final Map<String, String> weixinCodes = new HashMap<>();
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    /** A store filled from /seed.json on the classpath. */
    public static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("/seed.json is not on the classpath");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            Store s = new Store();
            s.load(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            return s;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads seed data: every array is a table of rows; "files" maps public paths to base64 content.
     * Strings such as "-3d", "+30d", "-2h", "-15m" are times relative to now.
     */
    public synchronized void load(JSONObject seed) throws Exception {
        nextId = Math.max(nextId, maxId(seed) + 1);
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String table = it.next();
            Object v = seed.get(table);
            if ("files".equals(table)) {
                JSONObject f = (JSONObject) v;
                for (Iterator<String> fk = f.keys(); fk.hasNext(); ) {
                    String p = fk.next();
                    putFile(p, Base64.getDecoder().decode(f.getString(p)));
                }
            } else if (v instanceof JSONArray) {
                JSONArray rows = (JSONArray) v;
                for (int i = 0; i < rows.length(); i++) insert(table, (JSONObject) relativeTimes(rows.getJSONObject(i)));
            }
        }
    }

    private static int maxId(Object v) throws Exception {
        int max = 0;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object c = o.get(k);
                if ("Id".equals(k) && c instanceof Number) max = Math.max(max, ((Number) c).intValue());
                max = Math.max(max, maxId(c));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) max = Math.max(max, maxId(((JSONArray) v).get(i)));
        }
        return max;
    }

    private static Object relativeTimes(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) o.put(k, relativeTimes(o.get(k)));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, relativeTimes(a.get(i)));
        } else if (v instanceof String && ((String) v).matches("[+-]\\d+[dhm]")) {
            String s = (String) v;
            long n = Long.parseLong(s.substring(0, s.length() - 1));
            char unit = s.charAt(s.length() - 1);
            long step = unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : 60000L;
            return iso(System.currentTimeMillis() + n * step);
        }
        return v;
    }

    // ------------------------------------------------------------------ tables

    private LinkedHashMap<Integer, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Adds a row; gives it the next id when it has none, and CreateTime now when missing. */
    public synchronized JSONObject insert(String table, JSONObject row) {
        try {
            int id;
            if (row.has("Id") && !Backend.absent(row.opt("Id"))) {
                id = Backend.toInt(row.get("Id"));
                nextId = Math.max(nextId, id + 1);
            } else {
                id = nextId++;
            }
            row.put("Id", id);
            if (!row.has("CreateTime")) row.put("CreateTime", now());
            table(table).put(id, row);
            return row;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh id from the global sequence (for nested items such as attachments). */
    public synchronized int newId() {
        return nextId++;
    }

    public synchronized JSONObject get(String table, Object id) {
        if (Backend.absent(id) || !id.toString().trim().matches("-?\\d{1,9}(\\.0+)?")) return null;
        return table(table).get(Backend.toInt(id));
    }

    /** All rows, newest (largest id) first. */
    public synchronized List<JSONObject> all(String table) {
        List<JSONObject> rows = new ArrayList<>(table(table).values());
        rows.sort((a, b) -> Integer.compare(b.optInt("Id"), a.optInt("Id")));
        return rows;
    }

    /** Rows whose key equals the value (compared as text, so 5 and "5" match), newest first. */
    public synchronized List<JSONObject> find(String table, String key, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : all(table)) if (same(row.opt(key), value)) rows.add(row);
        return rows;
    }

    public synchronized JSONObject first(String table, String key, Object value) {
        List<JSONObject> rows = find(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized boolean delete(String table, int id) {
        return table(table).remove(id) != null;
    }

    static boolean same(Object a, Object b) {
        if (Backend.absent(a) || Backend.absent(b)) return Backend.absent(a) && Backend.absent(b);
        String x = a.toString().trim(), y = b.toString().trim();
        if (x.matches("-?\\d+(\\.\\d+)?") && y.matches("-?\\d+(\\.\\d+)?")) return new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y)) == 0;
        return x.equals(y);
    }

    // ------------------------------------------------------------------ SMS codes, files, read marks

    /** The last SMS code sent to a phone (there is no SMS: it is printed to the log). */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    synchronized String newCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return code;
    }

    synchronized void useCode(String phone, String code) {
        if (phone == null || code == null || !code.trim().equals(codes.get(phone.trim())))
            throw new Backend.ApiError(400, "验证码不正确");
        codes.remove(phone.trim());
    }

    /** Stores a public file under a path such as "Public/Files/12.jpg". */
    public synchronized void putFile(String path, byte[] data) {
        files.put(path.toLowerCase(), data);
    }

    public synchronized byte[] file(String path) {
        return files.get(path.toLowerCase());
    }

    synchronized int mark(String key) {
        Integer v = marks.get(key);
        return v == null ? 0 : v;
    }

    synchronized void setMark(String key, int id) {
        marks.put(key, Math.max(mark(key), id));
    }

    // ------------------------------------------------------------------ domain helpers

    public synchronized JSONObject user(Object id) {
        return get("users", id);
    }

    /** The account's own patient first, then its family members (rows with AgentId = account). */
    public synchronized List<JSONObject> family(int accountId) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject self = user(accountId);
        if (self != null) list.add(self);
        List<JSONObject> members = find("users", "AgentId", accountId);
        members.sort((a, b) -> Integer.compare(a.optInt("Id"), b.optInt("Id")));
        list.addAll(members);
        return list;
    }

    /** The patient if it is the account itself or one of its members; 403 otherwise. */
    synchronized JSONObject mine(int accountId, Object patientId) {
        JSONObject p = user(patientId);
        if (p == null || !(p.optInt("Id") == accountId || same(p.opt("AgentId"), accountId)))
            throw new Backend.ApiError(403, "无权访问该就诊人");
        return p;
    }

    synchronized JSONObject doctor(Object id) {
        JSONObject d = user(id);
        if (d == null || !"doctor".equalsIgnoreCase(d.optString("Role"))) throw new Backend.ApiError(404, "医生不存在");
        return d;
    }

    public synchronized JSONObject bind(Object patientId, Object doctorId) {
        for (JSONObject b : find("binds", "PatientId", patientId)) if (same(b.opt("DoctorId"), doctorId)) return b;
        return null;
    }

    /** The active membership of a patient with a doctor, or null. */
    public synchronized JSONObject membership(Object patientId, Object doctorId) {
        for (JSONObject m : find("memberships", "PatientId", patientId)) {
            if (same(m.opt("DoctorId"), doctorId) && ms(m.optString("EndTime")) > System.currentTimeMillis()) return m;
        }
        return null;
    }

    /** 1 plain, 2 general member, 4 VIP. */
    public synchronized int memberStatus(Object patientId, Object doctorId) {
        JSONObject m = membership(patientId, doctorId);
        return m == null ? 1 : m.optInt("MemberStatus", 1);
    }

    /** Doctor ids bound to any patient of the account. */
    synchronized List<Integer> boundDoctors(int accountId) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject p : family(accountId)) {
            for (JSONObject b : find("binds", "PatientId", p.optInt("Id"))) {
                int d = Backend.toInt(b.opt("DoctorId"));
                if (!ids.contains(d)) ids.add(d);
            }
        }
        return ids;
    }

    /** A user as others see it: Id, DisplayName, DisplayImage (plus Role). */
    synchronized JSONObject brief(Object id) {
        JSONObject u = user(id);
        if (u == null) return null;
        return Backend.obj("Id", u.optInt("Id"), "DisplayName", u.opt("DisplayName"), "DisplayImage", u.opt("DisplayImage"),
                "Role", "doctor".equalsIgnoreCase(u.optString("Role")) ? "doctor" : "patient");
    }

    /** The doctor object the app reads (DoctorEntity.getDoctorInfoEntity). */
    synchronized JSONObject doctorView(Object id) {
        JSONObject d = user(id);
        if (d == null) return null;
        JSONObject h = get("hospitals", d.opt("HospitalId")), dep = get("departments", d.opt("DepartmentId"));
        return Backend.obj("Id", d.optInt("Id"), "DisplayName", d.opt("DisplayName"), "DisplayImage", d.opt("DisplayImage"),
                "PhoneNumber", d.opt("PhoneNumber"), "Birthday", d.opt("Birthday"), "Gender", d.optInt("Gender"),
                "Title", d.optInt("Title", 1), "TitleGrade", d.optInt("TitleGrade"), "Role", "doctor",
                "QRCode", d.opt("QRCode"),
                "HospitalId", d.opt("HospitalId"), "Hospital", h == null ? null : Backend.obj("Id", h.opt("Id"), "Name", h.opt("Name")),
                "DepartmentId", d.opt("DepartmentId"), "Department", dep == null ? null : Backend.obj("Id", dep.opt("Id"), "Name", dep.opt("Name")));
    }

    // ------------------------------------------------------------------ time

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    public static String now() {
        return iso(System.currentTimeMillis());
    }

    /** Local time as yyyy-MM-ddTHH:mm:ss, the form the app parses. */
    public static String iso(long ms) {
        return new SimpleDateFormat(ISO).format(ms);
    }

    /** ms() of text that is not a date. */
    public static final long NO_DATE = Long.MIN_VALUE;

    /** Epoch ms of a date in the forms the app sends or stores, or NO_DATE. */
    public static long ms(String s) {
        if (s == null) return NO_DATE;
        s = s.trim();
        if (s.matches("\\d{10,}")) return Long.parseLong(s);
        String[] forms = {ISO, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy"};
        for (String f : forms) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                java.text.ParsePosition pp = new java.text.ParsePosition(0);
                java.util.Date d = df.parse(s, pp);
                if (d != null && (pp.getIndex() == s.length() || s.charAt(pp.getIndex()) == '.' || f.equals(ISO))) return d.getTime();
            } catch (Exception ignored) {
            }
        }
        return NO_DATE;
    }

    /** A date sent by the app normalized to the ISO form; the text itself when it is not a date. */
    static String isoDate(Object v) {
        if (Backend.absent(v)) return null;
        long t = ms(v.toString());
        return t == NO_DATE ? v.toString() : iso(t);
    }

    /** Start of today (local) in ms. */
    static long today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String plusMonths(String from, int months) {
        Calendar c = Calendar.getInstance();
        long t = ms(from);
        c.setTimeInMillis(t > System.currentTimeMillis() ? t : System.currentTimeMillis());
        c.add(Calendar.MONTH, months);
        return iso(c.getTimeInMillis());
    }
}
