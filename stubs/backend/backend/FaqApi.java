// Stand-in for the app's backend: the doctors' FAQ ("common problems") and buying access to it.
package backend;

import static backend.Backend.H;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctors' FAQ. A doctor's FAQ is readable by an account when one of its patients is a member of the
 * doctor (MemberStatus 2 / 4) or is bound to the doctor and still before the bind's FreeReadTime.
 */
final class FaqApi {

    private final Store s;

    FaqApi(Backend b) {
        this.s = b.store();
        b.route(H, "GET", "api/faq", false, this::doctorFaq);
        b.route(H, "GET", "api/faq/FirstFAQByFriends", false, this::latestByDoctor);
        b.route(H, "GET", "api/faq/GetService", false, this::service);
    }

    static JSONObject faqView(JSONObject f) {
        return obj("Id", f.optInt("Id"), "OwnerId", f.optInt("OwnerId"), "Title", f.opt("Title"), "Content", f.opt("Content"),
                "IsTop", f.optBoolean("IsTop"), "Order", f.optInt("Order"), "CreateTime", f.opt("CreateTime"),
                "Attachment", f.optJSONArray("Attachment") == null ? new JSONArray() : f.optJSONArray("Attachment"));
    }

    private int bestStatus(int accountId, int doctorId) {
        int status = 1;
        for (JSONObject p : s.family(accountId)) status = Math.max(status, s.memberStatus(p.optInt("Id"), doctorId));
        return status;
    }

    private String freeReadTime(int accountId, int doctorId) {
        String t = null;
        for (JSONObject p : s.family(accountId)) {
            JSONObject bind = s.bind(p.optInt("Id"), doctorId);
            if (bind != null && (t == null || bind.optString("FreeReadTime").compareTo(t) > 0)) t = bind.optString("FreeReadTime");
        }
        return t;
    }

    static int unread(Store s, int accountId, int doctorId) {
        int n = 0, seen = s.mark("faq:" + accountId + ":" + doctorId);
        for (JSONObject f : s.find("faqs", "OwnerId", doctorId)) if (f.optInt("Id") > seen) n++;
        return n;
    }

    /** one doctor's FAQ ($orderby=Order desc, $filter=Order lt n); reading marks it read. */
    private Object doctorFaq(Req r) {
        int doctorId = s.doctor(r.q("userId")).optInt("Id");
        String free = freeReadTime(r.accountId, doctorId);
        boolean readable = bestStatus(r.accountId, doctorId) > 1 || (free != null && Store.ms(free) > System.currentTimeMillis());
        if (!readable) throw new ApiError(403, "请先成为该医生的会员");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject f : s.find("faqs", "OwnerId", doctorId)) {
            rows.add(faqView(f));
            s.setMark("faq:" + r.accountId + ":" + doctorId, f.optInt("Id"));
        }
        return Backend.list(r, rows);
    }

    /** the latest FAQ of each doctor bound to the account or its members. */
    private Object latestByDoctor(Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int doctorId : s.boundDoctors(r.accountId)) {
            JSONObject latest = null;
            for (JSONObject f : s.find("faqs", "OwnerId", doctorId)) {
                if (latest == null || f.optString("CreateTime").compareTo(latest.optString("CreateTime")) > 0) latest = f;
            }
            if (latest == null || s.user(doctorId) == null) continue;
            JSONObject row = faqView(latest);
            row.put("Owner", s.doctorView(doctorId));
            row.put("UnReadCount", unread(s, r.accountId, doctorId));
            row.put("MemberStatus", String.valueOf(bestStatus(r.accountId, doctorId)));
            String free = freeReadTime(r.accountId, doctorId);
            if (free != null) row.put("FreeReadTime", free);
            rows.add(row);
        }
        return Backend.list(r, rows);
    }

    /** who of the account may get a membership of the doctor, and the month prices. */
    private Object service(Req r) {
        int doctorId = s.doctor(r.q("doctorId")).optInt("Id");
        JSONArray patients = new JSONArray();
        for (JSONObject p : s.family(r.accountId)) {
            if (s.bind(p.optInt("Id"), doctorId) != null) {
                patients.put(obj("Id", p.optInt("Id"), "DisplayName", p.opt("DisplayName"), "DisplayImage", p.opt("DisplayImage"),
                        "Gender", p.optInt("Gender")));
            }
        }
        return obj("Patients", patients, "ServicePrices", PaymentApi.prices(s, doctorId, true));
    }
}
