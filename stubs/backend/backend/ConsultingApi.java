// Stand-in for the app's backend: consultations and their replies, family overview, home page.
package backend;

import static backend.Backend.H;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Consultations and their replies. A consultation belongs to a patient (OwnerId, self or member) and a
 * doctor; ConsultingStatus 2 in progress, 4 finished, 8 refused, 16 timed out; PaymentStatus 1 pending, 2 paid.
 * Unread counts come from read marks: PatientReadId / DoctorReadId (the largest reply id each side has seen).
 */
final class ConsultingApi {

    /** Replies a doctor gives before an unpaid consultation must be paid (as the app shows it). */
    static final int UNPAID_REPLY_LIMIT = 3;

    private final Store s;

    ConsultingApi(Backend b) {
        this.s = b.store();
        b.route(H, "POST", "api/Consulting", false, this::create);
        b.route(H, "GET", "api/Consulting/GetList", false, this::list);
        b.route(H, "GET", "api/Consulting/#", false, this::detail);
        b.route(H, "POST", "api/ReplyConsulting", false, this::reply);
        b.route(H, "PUT", "api/Consulting/RemindDoctor", false, this::remindDoctor);
        b.route(H, "GET", "api/Consulting/GetDefaultDoctor", false, this::defaultDoctor);
        b.route(H, "GET", "api/ConsultingType/GetList", false, this::consultingTypes);
        b.route(H, "GET", "api/Consulting/FamilyMemberList", false, this::familyOverview);
        b.route(H, "GET", "api/HomePage/PatientHomePage", false, this::homePage);
    }

    // ------------------------------------------------------------------ views

    static List<JSONObject> replies(Store s, int consultingId) {
        List<JSONObject> list = s.find("replies", "ConsultingId", consultingId);
        list.sort((a, b) -> Integer.compare(a.optInt("Id"), b.optInt("Id")));
        return list;
    }

    static boolean byDoctor(Store s, JSONObject reply) {
        JSONObject u = s.user(reply.opt("CreatorId"));
        return u != null && "doctor".equalsIgnoreCase(u.optString("Role"));
    }

    static int patientUnread(Store s, JSONObject c) {
        int n = 0;
        for (JSONObject r : replies(s, c.optInt("Id"))) if (byDoctor(s, r) && r.optInt("Id") > c.optInt("PatientReadId")) n++;
        return n;
    }

    JSONObject replyView(JSONObject r) {
        JSONObject faq = s.get("faqs", r.opt("FAQId"));
        return obj("Id", r.optInt("Id"), "ConsultingId", r.optInt("ConsultingId"), "CreatorId", r.optInt("CreatorId"),
                "OwnerId", r.optInt("OwnerId"), "Description", r.optString("Description", ""), "CreateTime", r.opt("CreateTime"),
                "IsRefuse", r.optBoolean("IsRefuse"), "Creator", s.brief(r.opt("CreatorId")), "Owner", s.brief(r.opt("OwnerId")),
                "Attachment", r.optJSONArray("Attachment") == null ? new JSONArray() : r.optJSONArray("Attachment"),
                "FAQId", faq == null ? null : faq.optInt("Id"), "FAQ", faq == null ? null : FaqApi.faqView(faq));
    }

    /** One consultation as the list (C2) and detail (C3) readers take it. */
    JSONObject view(JSONObject c, boolean detail) {
        int id = c.optInt("Id"), doctorId = c.optInt("DoctorId"), ownerId = c.optInt("OwnerId");
        List<JSONObject> replies = replies(s, id);
        int doctorReplies = 0, doctorUnread = 0;
        JSONObject lastDoctorReply = null;
        String update = c.optString("UpdateTime", c.optString("CreateTime"));
        for (JSONObject r : replies) {
            if (byDoctor(s, r)) {
                doctorReplies++;
                lastDoctorReply = r;
            } else if (r.optInt("Id") > c.optInt("DoctorReadId")) {
                doctorUnread++;
            }
            if (r.optString("CreateTime").compareTo(update) > 0) update = r.optString("CreateTime");
        }
        JSONObject price = s.get("servicePrices", c.opt("ServicePriceId"));
        JSONObject type = s.get("consultingTypes", c.opt("ConsultingTypeId"));
        JSONObject doctor = s.doctorView(doctorId);
        JSONObject v = obj("Id", id, "OwnerId", ownerId, "DoctorId", doctorId, "CType", c.optInt("CType", 1),
                "ServiceType", c.optInt("ServiceType"), "ConsultingStatus", c.optInt("ConsultingStatus", 2),
                "PaymentStatus", c.optInt("PaymentStatus", 1), "MemberStatus", s.memberStatus(ownerId, doctorId),
                "ProblemDescription", c.optString("ProblemDescription", ""),
                "ConsultingTypeId", type == null ? null : type.optInt("Id"), "ConsultingTypeName", type == null ? null : type.opt("Name"),
                "CreateTime", c.opt("CreateTime"), "UpdateTime", update,
                "HasReply", doctorReplies > 0, "IsReply", doctorReplies > 0, "DoctorReplyTimes", doctorReplies,
                "PatientUnReadCount", patientUnread(s, c), "DoctorUnReadCount", doctorUnread,
                "DoctorLatestReply", lastDoctorReply == null ? null : lastDoctorReply.opt("CreateTime"),
                "Owner", s.brief(ownerId), "Doctor", doctor,
                "Attachment", c.optJSONArray("Attachment") == null ? new JSONArray() : c.optJSONArray("Attachment"),
                "LastReply", replies.isEmpty() ? null : replyView(replies.get(replies.size() - 1)),
                "ServicePriceId", price == null ? null : price.optInt("Id"),
                "ServicePriceType", price == null ? null : price.optInt("ServicePriceType"),
                "Price", price == null ? null : Backend.money(price.optDouble("Price")),
                "ReplyTime", price == null ? null : price.optInt("ReplyTime"),
                "UrgentExpirationTime", c.opt("UrgentExpirationTime"),
                "IsSchedule", DoctorApi.scheduleToday(s, doctorId) != 0, "IsReopen", c.optBoolean("IsReopen"));
        if (detail) {
            JSONArray all = new JSONArray();
            for (JSONObject r : replies) all.put(replyView(r));
            try {
                v.put("ReplyConsultings", all);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    /** The consultation by id if its patient belongs to the account. */
    JSONObject consulting(Req r, Object id) {
        JSONObject c = s.get("consultings", id);
        if (c == null) throw new ApiError(404, "咨询不存在");
        s.mine(r.accountId, c.opt("OwnerId"));
        return c;
    }

    static JSONArray attachments(Store s, JSONArray in) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject a = in.optJSONObject(i);
            if (a == null || absent(a.opt("Url"))) continue;
            Object extra = Backend.parseNested(a.opt("Extra"));
            out.put(obj("Id", s.newId(), "Url", a.optString("Url"), "Thumbnail", a.opt("Thumbnail"),
                    "AttachmentType", Backend.toInt(a.opt("AttachmentType")) == 0 ? 2 : Backend.toInt(a.opt("AttachmentType")),
                    "Extra", extra instanceof JSONObject ? extra : null));
        }
        return out;
    }

    // ------------------------------------------------------------------ endpoints

    /** a new consultation of a patient (self or member) with a bound doctor. */
    private Object create(Req r) {
        JSONObject patient = s.mine(r.accountId, r.body.opt("OwnerId"));
        int doctorId = s.doctor(r.body.opt("DoctorId")).optInt("Id");
        if (s.bind(patient.optInt("Id"), doctorId) == null) throw new ApiError(400, "请先绑定该医生");
        JSONArray attach = attachments(s, r.body.optJSONArray("Attachment"));
        String text = r.body.optString("ProblemDescription", "").trim();
        if (text.isEmpty() && attach.length() == 0) throw new ApiError(400, "请描述您的问题");
        int cType = Backend.toInt(r.body.opt("CType")) == 2 ? 2 : 1;
        Object typeId = null;
        if (cType == 2) {
            JSONObject type = s.get("consultingTypes", r.body.opt("ConsultingTypeId"));
            if (type == null || !Store.same(type.opt("DoctorId"), doctorId)) throw new ApiError(400, "请选择检查类型");
            typeId = type.optInt("Id");
        }
        JSONObject c = s.insert("consultings", obj("OwnerId", patient.optInt("Id"), "CreatorId", r.accountId, "DoctorId", doctorId,
                "CType", cType, "ServiceType", Backend.toInt(r.body.opt("ServiceType")), "ConsultingTypeId", typeId,
                "ProblemDescription", text, "Attachment", attach, "ConsultingStatus", 2, "PaymentStatus", 1,
                "PatientReadId", 0, "DoctorReadId", 0));
        try {
            c.put("UpdateTime", c.getString("CreateTime"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return view(c, false);
    }

    /** [C2a]/[C2b] the consultations of one patient (CType / DoctorId come as $filter). */
    private Object list(Req r) {
        JSONObject patient = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : s.find("consultings", "OwnerId", patient.optInt("Id"))) rows.add(view(c, false));
        return Backend.list(r, rows);
    }

    /** one consultation with all replies; the doctor's replies count as read afterwards. */
    private Object detail(Req r) throws Exception {
        JSONObject c = consulting(r, r.var(0));
        JSONObject v = view(c, true);
        for (JSONObject rep : replies(s, c.optInt("Id"))) {
            if (byDoctor(s, rep)) c.put("PatientReadId", Math.max(c.optInt("PatientReadId"), rep.optInt("Id")));
        }
        return v;
    }

    /** a patient reply (text or a photo) as JSON or form. */
    private Object reply(Req r) throws Exception {
        JSONObject c = consulting(r, r.body.opt("ConsultingId"));
        JSONObject author = s.mine(r.accountId, absent(r.body.opt("userId")) ? c.opt("OwnerId") : r.body.opt("userId"));
        int status = c.optInt("ConsultingStatus", 2);
        if (status == 4 || status == 8 || status == 16) throw new ApiError(400, "本次咨询已结束");
        int doctorReplies = 0;
        for (JSONObject rep : replies(s, c.optInt("Id"))) if (byDoctor(s, rep)) doctorReplies++;
        if (c.optInt("PaymentStatus", 1) == 1 && doctorReplies > UNPAID_REPLY_LIMIT) throw new ApiError(400, "请先支付本次咨询费用");
        JSONArray attach = attachments(s, r.body.optJSONArray("Attachment"));
        String text = r.body.optString("Description", "").trim();
        if (text.isEmpty() && attach.length() == 0) throw new ApiError(400, "回复内容不能为空");
        JSONObject rep = s.insert("replies", obj("ConsultingId", c.optInt("Id"), "CreatorId", author.optInt("Id"),
                "OwnerId", c.optInt("OwnerId"), "Description", text, "Attachment", attach,
                "IsRefuse", Backend.toBool(r.body.opt("IsRefuse"))));
        c.put("UpdateTime", rep.getString("CreateTime"));
        return replyView(rep);
    }

    /** asks the doctor to answer; once an hour. */
    private Object remindDoctor(Req r) throws Exception {
        JSONObject c = consulting(r, r.q("consultingId") != null ? r.q("consultingId") : r.body.opt("ConsultingId"));
        int status = c.optInt("ConsultingStatus", 2);
        if (status == 4 || status == 8 || status == 16) throw new ApiError(400, "本次咨询已结束");
        long last = Store.ms(c.optString("RemindTime", null));
        if (last > 0 && System.currentTimeMillis() - last < 3600000L) return obj("Message", "已经提醒过医生，请稍后再试");
        c.put("RemindTime", Store.now());
        c.put("RemindTimes", c.optInt("RemindTimes") + 1);
        return obj("Message", "已提醒医生尽快回复");
    }

    /** the doctor of the patient's latest consultation of that type, else the first bound doctor. */
    private Object defaultDoctor(Req r) throws Exception {
        JSONObject patient = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        JSONObject doctor = null;
        for (JSONObject c : s.find("consultings", "OwnerId", patient.optInt("Id"))) {
            if ((r.q("ctype") == null || Store.same(c.opt("CType"), r.q("ctype"))) && s.bind(patient.optInt("Id"), c.opt("DoctorId")) != null) {
                doctor = s.user(c.opt("DoctorId"));
                break;
            }
        }
        List<JSONObject> binds = s.find("binds", "PatientId", patient.optInt("Id"));
        if (doctor == null && !binds.isEmpty()) doctor = s.user(binds.get(binds.size() - 1).opt("DoctorId"));
        JSONObject out = new JSONObject();
        out.put("DoctorId", doctor == null ? JSONObject.NULL : doctor.opt("Id"));
        out.put("DoctorName", doctor == null ? JSONObject.NULL : doctor.opt("DisplayName"));
        return out;
    }

    /** the doctor's examination types. */
    private Object consultingTypes(Req r) {
        int doctorId = s.doctor(r.q("doctorId")).optInt("Id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : s.find("consultingTypes", "DoctorId", doctorId)) out.add(obj("Id", t.optInt("Id"), "Name", t.opt("Name")));
        out.sort((a, c) -> Integer.compare(a.optInt("Id"), c.optInt("Id")));
        return Backend.list(r, out);
    }

    /** one row per family member with the latest consultation and the unread replies. */
    private Object familyOverview(Req r) {
        List<JSONObject> family = s.family(r.accountId);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : family.subList(1, family.size())) {
            List<JSONObject> cs = s.find("consultings", "OwnerId", m.optInt("Id"));
            int unread = 0;
            for (JSONObject c : cs) unread += patientUnread(s, c);
            JSONObject latest = cs.isEmpty() ? null : cs.get(0);
            JSONObject consulting = null;
            if (latest != null) {
                JSONObject v = view(latest, false);
                consulting = obj("Id", v.optInt("Id"), "ProblemDescription", v.optString("ProblemDescription"),
                        "CreateTime", v.opt("CreateTime"), "UpdateTime", v.opt("UpdateTime"),
                        "ConsultingType", obj("Name", v.has("ConsultingTypeName") ? v.opt("ConsultingTypeName") : "在线咨询"));
            }
            JSONObject row = obj("PatientId", m.optInt("Id"), "PatientName", m.opt("DisplayName"), "PatientPicture", m.opt("DisplayImage"),
                    "CType", String.valueOf(latest == null ? 1 : latest.optInt("CType", 1)), "UnReadCount", String.valueOf(unread));
            try {
                row.put("Consulting", consulting == null ? JSONObject.NULL : consulting);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            out.add(row);
        }
        // the app groups the rows: consultations (CType 1) first, then check results (CType 2)
        out.sort((a, c) -> Integer.compare(a.optInt("CType"), c.optInt("CType")));
        return Backend.list(r, out);
    }

    /** Latest text and time of a set of consultations: the newest reply or problem description. */
    private String[] latest(List<JSONObject> cs) {
        String text = null, time = null;
        for (JSONObject c : cs) {
            List<JSONObject> rs = replies(s, c.optInt("Id"));
            String t = c.optString("CreateTime"), x = c.optString("ProblemDescription");
            if (!rs.isEmpty()) {
                JSONObject last = rs.get(rs.size() - 1);
                t = last.optString("CreateTime");
                JSONObject att = last.optJSONArray("Attachment") == null ? null : last.optJSONArray("Attachment").optJSONObject(0);
                x = !last.optString("Description").isEmpty() || att == null ? last.optString("Description")
                        : att.optInt("AttachmentType", 2) == 2 ? "[图片]" : "[语音]";
            }
            if (time == null || t.compareTo(time) > 0) {
                time = t;
                text = x;
            }
        }
        return new String[]{text, time};
    }

    /** the latest item of each home row. */
    private Object homePage(Req r) throws Exception {
        List<JSONObject> family = s.family(r.accountId);
        List<JSONObject> mine1 = new ArrayList<>(), mine2 = new ArrayList<>(), others = new ArrayList<>();
        for (JSONObject p : family) {
            for (JSONObject c : s.find("consultings", "OwnerId", p.optInt("Id"))) {
                if (p.optInt("Id") != r.accountId) others.add(c);
                else if (c.optInt("CType", 1) == 2) mine2.add(c);
                else mine1.add(c);
            }
        }
        JSONObject faq = null;
        for (int doctorId : s.boundDoctors(r.accountId)) {
            for (JSONObject f : s.find("faqs", "OwnerId", doctorId)) {
                if (faq == null || f.optString("CreateTime").compareTo(faq.optString("CreateTime")) > 0) faq = f;
            }
        }
        String[] a = latest(mine1), c = latest(mine2), f = latest(others);
        JSONObject out = new JSONObject();
        out.put("MyConsulting", a[0] == null ? JSONObject.NULL : a[0]);
        out.put("MyConsultingCreateTime", a[1] == null ? JSONObject.NULL : a[1]);
        out.put("MyResultFeedback", c[0] == null ? JSONObject.NULL : c[0]);
        out.put("MyResultFeedbackCreateTime", c[1] == null ? JSONObject.NULL : c[1]);
        out.put("FamilyConsulting", f[0] == null ? JSONObject.NULL : f[0]);
        out.put("FamilyConsultingCreateTime", f[1] == null ? JSONObject.NULL : f[1]);
        out.put("Faq", faq == null ? JSONObject.NULL : faq.opt("Title"));
        out.put("FaqCreateTime", faq == null ? JSONObject.NULL : faq.opt("CreateTime"));
        return out;
    }
}
