// Stand-in for the app's backend: uploads, case history, questionnaires, feedback, versions, unread counts.
package backend;

import static backend.Backend.H;
import static backend.Backend.IM;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Uploads, case notes, questionnaires, feedback, the app version and unread counts. */
final class MiscApi {

    private static final int THUMBNAIL_SIZE = 200;

    private final Backend b;
    private final Store s;

    MiscApi(Backend b) {
        this.b = b;
        this.s = b.store();
        b.route(IM, "POST", "File/UploadToPublic", false, this::upload);
        b.route(H, "GET", "api/CaseLibrary/GetListByDoctor", false, this::cases);
        b.route(H, "POST", "api/CaseLibrary", false, this::addCase);
        b.route(H, "DELETE", "api/CaseLibrary/#", false, this::deleteCase);
        b.route(H, "GET", "api/QuestionnaireAnswer/List", false, this::questionnaires);
        b.route(H, "GET", "api/QuestionnaireAnswer/#", false, this::questionnaire);
        b.route(H, "PUT", "api/QuestionnaireAnswer/#", false, this::answer);
        b.route(H, "POST", "api/QuestionnaireAnswer/#", false, this::answer);
        b.route(H, "POST", "api/feedbacks", false, this::feedback);
        b.route(H, "GET", "api/versions/latest", true, this::latestVersion);
        b.route(H, "GET", "api/UnreadCount", false, this::unreadCount);
    }

    // ------------------------------------------------------------------ files

    /** stores the uploaded file publicly under Public/Files/ and a smaller preview of an image. */
    private Object upload(Req r) throws Exception {
        if (r.files.isEmpty()) throw new ApiError(400, "没有上传文件");
        String field = r.files.containsKey("file") ? "file" : r.files.keySet().iterator().next();
        byte[] data = r.files.get(field);
        String name = r.fileNames.get(field), ext = "jpg";
        if (name != null && name.lastIndexOf('.') >= 0 && name.length() - name.lastIndexOf('.') <= 5)
            ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        int id = s.newId();
        String url = "Public/Files/" + id + "." + ext, preview = url;
        s.putFile(url, data);
        byte[] small = thumbnail(data, ext);
        if (small != null) {
            preview = "Public/Files/" + id + "_s." + ext;
            s.putFile(preview, small);
        }
        return obj("Id", id, "Url", url, "PreviewUrl", preview, "FileName", name);
    }

    /** A scaled copy of an image larger than the thumbnail size, or null (not an image, or small already). */
    private static byte[] thumbnail(byte[] data, String ext) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null || Math.max(img.getWidth(), img.getHeight()) <= THUMBNAIL_SIZE) return null;
            double k = (double) THUMBNAIL_SIZE / Math.max(img.getWidth(), img.getHeight());
            int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
            BufferedImage out = new BufferedImage(w, h, "png".equals(ext) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            return ImageIO.write(out, "png".equals(ext) ? "png" : "jpg", bytes) ? bytes.toByteArray() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ------------------------------------------------------------------ case history

    private JSONObject caseView(JSONObject c) {
        JSONObject creator = s.user(c.opt("CreatorId"));
        return obj("Id", c.optInt("Id"), "OwnerId", c.optInt("OwnerId"), "Type", c.optInt("Type"), "Content", c.optString("Content", ""),
                "CreateTime", c.opt("CreateTime"),
                "Creator", creator == null ? null : obj("Id", creator.optInt("Id"), "DisplayName", creator.opt("DisplayName")),
                "Attachment", c.optJSONArray("Attachment") == null ? new JSONArray() : c.optJSONArray("Attachment"));
    }

    /** the case notes of the account's patient (self or member). */
    private Object cases(Req r) {
        JSONObject owner = s.mine(r.accountId, r.q("patientId") == null ? r.accountId : r.q("patientId"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : s.find("cases", "OwnerId", owner.optInt("Id"))) rows.add(caseView(c));
        return Backend.list(r, rows);
    }

    /** a case note with photos (attachment Extra arrives as a JSON string and is kept as an object). */
    private Object addCase(Req r) {
        JSONObject owner = s.mine(r.accountId, absent(r.body.opt("UserId")) ? r.accountId : r.body.opt("UserId"));
        JSONArray attach = ConsultingApi.attachments(s, r.body.optJSONArray("Attachment"));
        // a note with photos may have no text
        if (absent(r.body.opt("Content")) && attach.length() == 0) throw new ApiError(400, "请填写病历内容");
        for (int i = 0; i < attach.length(); i++) attach.optJSONObject(i).remove("AttachmentType");
        return caseView(s.insert("cases", obj("OwnerId", owner.optInt("Id"), "CreatorId", r.accountId,
                "Type", attach.length() > 0 ? 1 : Backend.toInt(r.body.opt("Type")), "Content", r.body.optString("Content"), "Attachment", attach)));
    }

    /** deletes a case note of the account's patient. */
    private Object deleteCase(Req r) {
        JSONObject c = s.get("cases", r.var(0));
        if (c == null) throw new ApiError(404, "病历不存在");
        s.mine(r.accountId, c.opt("OwnerId"));
        if (r.q("userId") != null && !Store.same(r.q("userId"), c.opt("OwnerId"))) throw new ApiError(404, "病历不存在");
        s.delete("cases", c.optInt("Id"));
        return obj("Id", c.optInt("Id"));
    }

    // ------------------------------------------------------------------ questionnaires

    /** A sent questionnaire (questionnaireAnswers row) as QuestionnaireEntity.parse reads it. */
    private JSONObject questionnaireView(JSONObject a) {
        JSONObject q = s.get("questionnaires", a.opt("QuestionnaireId"));
        JSONArray questions = q == null || q.optJSONArray("Questions") == null ? new JSONArray() : q.optJSONArray("Questions");
        JSONArray answers = new JSONArray();
        JSONArray given = a.optJSONArray("QuestionAnswers");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject ans = given.optJSONObject(i);
            answers.put(obj("QuestionId", ans.opt("QuestionId"), "Question", question(questions, ans.opt("QuestionId")), "Value", ans.opt("Value")));
        }
        JSONObject patient = s.user(a.opt("PatientId"));
        return obj("Id", a.optInt("Id"), "HasCompleted", a.optBoolean("HasCompleted"), "IsRead", a.optBoolean("IsRead"),
                "CreateTime", a.opt("CreateTime"), "AnswerTime", a.opt("AnswerTime"),
                "Owner", q == null ? null : s.doctorView(q.opt("OwnerId")),
                "Patient", patient == null ? null : obj("Id", patient.optInt("Id"), "DisplayName", patient.opt("DisplayName"),
                        "DisplayImage", patient.opt("DisplayImage")),
                "QuestionAnswers", answers,
                "Questionnaire", q == null ? null : obj("Id", q.optInt("Id"), "Title", q.opt("Title"), "KeyWords", q.opt("KeyWords"),
                        "HasSend", true, "Questions", questions, "CreateTime", q.opt("CreateTime")));
    }

    private static JSONObject question(JSONArray questions, Object id) {
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            if (q != null && Store.same(q.opt("Id"), id)) return q;
        }
        return null;
    }

    private JSONObject sent(Req r) {
        JSONObject a = s.get("questionnaireAnswers", r.var(0));
        if (a == null) throw new ApiError(404, "问卷不存在");
        s.mine(r.accountId, a.opt("PatientId"));
        return a;
    }

    /** the questionnaires doctors sent to the account and its members. */
    private Object questionnaires(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.family(r.accountId)) {
            for (JSONObject a : s.find("questionnaireAnswers", "PatientId", p.optInt("Id"))) rows.add(questionnaireView(a));
        }
        return Backend.list(r, rows);
    }

    /** One sent questionnaire; opening it marks it read. */
    private Object questionnaire(Req r) throws Exception {
        JSONObject a = sent(r);
        a.put("IsRead", true);
        return questionnaireView(a);
    }

    /** the answers: {UserId, QuestionAnswers:[{QuestionId | Id | Question{Id}, Value}]}; completes the questionnaire. */
    private Object answer(Req r) throws Exception {
        JSONObject a = sent(r);
        if (a.optBoolean("HasCompleted")) throw new ApiError(400, "问卷已经提交过了");
        if (!absent(r.body.opt("UserId")) && !Store.same(r.body.opt("UserId"), a.opt("PatientId"))) throw new ApiError(403, "不是发给该就诊人的问卷");
        JSONObject q = s.get("questionnaires", a.opt("QuestionnaireId"));
        JSONArray questions = q == null || q.optJSONArray("Questions") == null ? new JSONArray() : q.optJSONArray("Questions");
        JSONArray in = r.body.optJSONArray("QuestionAnswers"), kept = new JSONArray();
        if (in == null || in.length() == 0) throw new ApiError(400, "请回答问卷");
        for (int i = 0; i < in.length(); i++) {
            JSONObject ans = in.optJSONObject(i);
            if (ans == null) continue;
            Object qid = !absent(ans.opt("QuestionId")) ? ans.opt("QuestionId")
                    : ans.optJSONObject("Question") != null ? ans.optJSONObject("Question").opt("Id") : ans.opt("Id");
            if (question(questions, qid) == null) throw new ApiError(400, "问题不存在: " + qid);
            kept.put(obj("QuestionId", Backend.toInt(qid), "Value", Backend.parseNested(ans.opt("Value"))));
        }
        a.put("QuestionAnswers", kept);
        a.put("HasCompleted", true);
        a.put("IsRead", true);
        a.put("AnswerTime", Store.now());
        return questionnaireView(a);
    }

    // ------------------------------------------------------------------ misc

    /** feedback text. */
    private Object feedback(Req r) {
        if (absent(r.body.opt("Content"))) throw new ApiError(400, "请填写反馈内容");
        return s.insert("feedbacks", obj("UserId", r.accountId, "Content", r.body.optString("Content")));
    }

    /** the newest version of the app (from the seed); PackagePath as an absolute URL on the IM file host. */
    private Object latestVersion(Req r) {
        JSONObject latest = null;
        for (JSONObject v : s.find("versions", "App", r.q("app") == null ? "patient" : r.q("app"))) {
            if (latest == null || v.optInt("Code") > latest.optInt("Code")) latest = v;
        }
        if (latest == null) throw new ApiError(404, "没有版本信息");
        String path = latest.optString("PackagePath");
        return obj("Code", latest.optInt("Code"), "Name", latest.opt("Name"), "Description", latest.opt("Description"),
                "PackagePath", path.startsWith("http") ? path : b.imBase() + path);
    }

    /** unread counts keyed by module: 1 FAQ, 6 questionnaires, 8 my consultations, 9 check results, 10 family, "Show" the circle. */
    private Object unreadCount(Req r) throws Exception {
        int faq = 0, questionnaire = 0, consult = 0, check = 0, family = 0;
        for (int doctorId : s.boundDoctors(r.accountId)) faq += FaqApi.unread(s, r.accountId, doctorId);
        for (JSONObject p : s.family(r.accountId)) {
            for (JSONObject a : s.find("questionnaireAnswers", "PatientId", p.optInt("Id"))) if (!a.optBoolean("IsRead")) questionnaire++;
            for (JSONObject c : s.find("consultings", "OwnerId", p.optInt("Id"))) {
                int n = ConsultingApi.patientUnread(s, c);
                if (p.optInt("Id") != r.accountId) family += n;
                else if (c.optInt("CType", 1) == 2) check += n;
                else consult += n;
            }
        }
        int circle = CircleApi.unread(s, r.accountId);
        return obj("1", faq, "6", questionnaire, "8", consult, "9", check, "10", family, "Show", circle);
    }
}
