// Stand-in for the app's backend: doctors, their schedules, binding a patient to a doctor, contacts.
package backend;

import static backend.Backend.H;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Doctors: search, card and clinic, my doctors, binding (the doctor QR code is the card's path, api/Account/Doctor), contacts. */
final class DoctorApi {

    /** Days a newly bound patient may read the doctor's FAQ without a membership. */
    static final int FREE_READ_DAYS = 7;
    private static final String[] SCHEDULE_NAMES = {"-", "上午", "下午", "全天"};

    private final Store s;

    DoctorApi(Backend b) {
        this.s = b.store();
        b.route(H, "GET", "api/Account/Doctor", false, r -> s.doctorView(s.doctor(r.q("id")).optInt("Id")));
        b.route(H, "GET", "api/Account/DoctorByName", false, this::search);
        b.route(H, "GET", "api/Schedule/GetList", false, r -> Backend.list(r, schedules(s.doctor(r.q("doctorId")).optInt("Id"))));
        b.route(H, "GET", "api/Consulting/DoctorDetail", false, this::doctorDetail);
        b.route(H, "GET", "api/Consulting/PatientMember", false, this::patientMember);
        b.route(H, "POST", "api/Member/BindMemeber", false, this::bind);
        b.route(H, "GET", "api/Member/MyAndAgentorContacts", false, this::contacts);
    }

    private List<JSONObject> schedules(int doctorId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : s.find("schedules", "DoctorId", doctorId)) {
            out.add(obj("Id", w.optInt("Id"), "Circle", w.optInt("Circle"), "ScheduleTime", w.optInt("ScheduleTime"),
                    "CreateTime", w.opt("CreateTime")));
        }
        out.sort((a, c) -> Integer.compare(a.optInt("Circle"), c.optInt("Circle")));
        return out;
    }

    /** The doctor's clinic time today (0 none, 1 am, 2 pm, 3 all day). */
    static int scheduleToday(Store s, Object doctorId) {
        int circle = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // 0 = Sunday
        int t = 0;
        for (JSONObject w : s.find("schedules", "DoctorId", doctorId)) {
            if (w.optInt("Circle") == circle) t |= w.optInt("ScheduleTime");
        }
        return t;
    }

    /** doctors whose name contains the text. */
    private Object search(Req r) {
        String key = r.q("field") == null ? "" : r.q("field").trim();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject d : s.find("users", "Role", "doctor")) {
            if (d.optString("DisplayName").contains(key)) hits.add(obj("Doctor", s.doctorView(d.optInt("Id"))));
        }
        return Backend.list(r, hits);
    }

    /** The Member object of a patient with a doctor (D4, D5). */
    private JSONObject member(JSONObject patient, int doctorId) {
        JSONObject m = s.membership(patient.optInt("Id"), doctorId);
        return obj("MemberStatus", s.memberStatus(patient.optInt("Id"), doctorId),
                "EndTime", m == null ? "" : m.optString("EndTime"),
                "Patient", obj("Id", patient.optInt("Id"), "DisplayName", patient.opt("DisplayName")),
                "Doctor", s.doctorView(doctorId));
    }

    private int consultCount(int patientId, int doctorId, Object cType) {
        int n = 0;
        for (JSONObject c : s.find("consultings", "OwnerId", patientId)) {
            if (Store.same(c.opt("DoctorId"), doctorId) && (cType == null || Store.same(c.opt("CType"), cType))) n++;
        }
        return n;
    }

    /** membership, consultation count and weekly clinic of one doctor for one patient. */
    private Object doctorDetail(Req r) {
        int doctorId = s.doctor(r.q("doctorId")).optInt("Id");
        JSONObject patient = s.mine(r.accountId, r.q("patientId"));
        return obj("Count", consultCount(patient.optInt("Id"), doctorId, null), "Member", member(patient, doctorId),
                "Watchs", new JSONArray(schedules(doctorId)));
    }

    /** "my doctors": the doctors bound to the patient. */
    private Object patientMember(Req r) {
        JSONObject patient = s.mine(r.accountId, r.q("patientId"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject bind : s.find("binds", "PatientId", patient.optInt("Id"))) {
            int doctorId = Backend.toInt(bind.opt("DoctorId"));
            if (s.user(doctorId) == null) continue;
            JSONArray watch = new JSONArray();
            for (JSONObject w : schedules(doctorId)) {
                watch.put(obj("Id", w.optInt("Id"), "WatchTime", w.optInt("ScheduleTime"), "Circle", w.optInt("Circle"),
                        "WatchType", obj("Name", SCHEDULE_NAMES[w.optInt("ScheduleTime") & 3])));
            }
            out.add(obj("Count", consultCount(patient.optInt("Id"), doctorId, r.q("cType")), "Member", member(patient, doctorId),
                    "ScheduleTime", scheduleToday(s, doctorId), "WatchDetail", watch, "CreateTime", bind.opt("CreateTime")));
        }
        return Backend.list(r, out);
    }

    /** binds the account's patient (self or member) to a doctor. */
    private Object bind(Req r) {
        JSONObject patient = s.mine(r.accountId, r.body.opt("PatientId"));
        int doctorId = s.doctor(r.body.opt("DoctorId")).optInt("Id");
        JSONObject bind = s.bind(patient.optInt("Id"), doctorId);
        if (bind == null) {
            bind = s.insert("binds", obj("PatientId", patient.optInt("Id"), "DoctorId", doctorId,
                    "FreeReadTime", Store.iso(System.currentTimeMillis() + FREE_READ_DAYS * 86400000L)));
        }
        return bind;
    }

    /** the doctors of the account and its members, in both shapes the app's contact readers take. */
    private Object contacts(Req r) {
        if (r.q("userId") != null && r.qInt("userId") != r.accountId) throw new ApiError(403, "无权访问");
        List<JSONObject> out = new ArrayList<>();
        for (int doctorId : s.boundDoctors(r.accountId)) {
            JSONObject d = s.user(doctorId);
            if (d == null) continue;
            int status = 1;
            for (JSONObject p : s.family(r.accountId)) status = Math.max(status, s.memberStatus(p.optInt("Id"), doctorId));
            JSONObject person = obj("Id", doctorId, "DisplayName", d.opt("DisplayName"), "DisplayImage", d.opt("DisplayImage"),
                    "QRCode", d.opt("QRCode"), "Gender", d.optInt("Gender"), "Birthday", d.opt("Birthday"), "Role", "doctor");
            out.add(obj("Id", doctorId, "ContactId", doctorId, "UserId", doctorId, "DisplayName", d.opt("DisplayName"),
                    "DisplayImage", d.opt("DisplayImage"), "PhoneNum", d.opt("PhoneNumber"), "Comment", "", "IsBackList", false,
                    "TitleGrade", d.optInt("TitleGrade"), "ExtProperties", obj("Role", "doctor"), "MemberStatus", status,
                    "Patient", person));
        }
        return Backend.list(r, out);
    }
}
