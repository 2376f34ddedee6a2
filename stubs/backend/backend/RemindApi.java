// Stand-in for the app's backend: medicine reminders and follow-up visit reminders of an account.
package backend;

import static backend.Backend.H;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Medicine and visit reminders. A reminder keeps what the app posts; Extra (sent as a JSON string) is kept as an
 * object, dates become yyyy-MM-ddTHH:mm:ss, and a medicine reminder gets MedicineName (the Remark) and
 * MedicationTimes (the number of times in MedicationCycles), which the list reader needs.
 */
final class RemindApi {

    private static final Pattern TIME = Pattern.compile("\\d{1,2}:\\d{2}");

    private final Store s;

    RemindApi(Backend b) {
        this.s = b.store();
        b.route(H, "GET", "api/MedicineReminder/GetList", false, r -> Backend.list(r, own(r, "medicineReminders")));
        b.route(H, "POST", "api/MedicineReminder", false, r -> s.insert("medicineReminders", medicine(r, obj("OwnerId", r.accountId, "Switch", true))));
        b.route(H, "PUT", "api/MedicineReminder/#", false, r -> medicine(r, mine(r, "medicineReminders")));
        b.route(H, "DELETE", "api/MedicineReminder/#", false, r -> delete(r, "medicineReminders"));
        b.route(H, "GET", "api/Remind/GetList", false, this::visitList);
        b.route(H, "POST", "api/Remind", false, r -> s.insert("reminds", visit(r, obj("OwnerId", r.accountId))));
        b.route(H, "PUT", "api/Remind/#", false, r -> visit(r, mine(r, "reminds")));
        b.route(H, "DELETE", "api/Remind/#", false, r -> delete(r, "reminds"));
    }

    /** The account's rows, newest first (so rows created in the same second keep that order under $orderby). */
    private List<JSONObject> own(Req r, String table) {
        List<JSONObject> rows = s.find(table, "OwnerId", r.accountId);
        rows.sort((a, b) -> Integer.compare(b.optInt("Id"), a.optInt("Id")));
        return rows;
    }

    private JSONObject mine(Req r, String table) {
        JSONObject row = s.get(table, r.var(0));
        if (row == null || !Store.same(row.opt("OwnerId"), r.accountId)) throw new ApiError(404, "提醒不存在");
        return row;
    }

    private Object delete(Req r, String table) {
        JSONObject row = mine(r, table);
        s.delete(table, row.optInt("Id"));
        return obj("Id", row.optInt("Id"));
    }

    /** Copies the posted fields (except ids and owner) into the row. */
    private static void merge(JSONObject row, JSONObject body) throws Exception {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase("Id") || k.equalsIgnoreCase("OwnerId") || k.equalsIgnoreCase("CreateTime")) continue;
            row.put(k, "Extra".equals(k) ? Backend.parseNested(body.get(k)) : body.get(k));
        }
        row.put("UpdateTime", Store.now());
    }

    private JSONObject medicine(Req r, JSONObject row) throws Exception {
        merge(row, r.body);
        if (absent(row.opt("Remark")) && absent(row.opt("MedicineName"))) throw new ApiError(400, "请填写药品名称");
        if (!absent(r.body.opt("Remark"))) row.put("MedicineName", r.body.getString("Remark"));
        if (absent(row.opt("MedicineName"))) row.put("MedicineName", row.optString("Remark"));
        int times = 0;
        for (Matcher m = TIME.matcher(row.optString("MedicationCycles")); m.find(); ) times++;
        if (times == 0) times = Backend.toInt(row.opt("takeMedicineCycle")) + 1;
        if (times < 1 || times > 4) throw new ApiError(400, "每天服药次数应为1到4次");
        row.put("MedicationTimes", times);
        row.put("MedicationCycleType", Backend.toInt(row.opt("MedicationCycleType")));
        row.put("Switch", Backend.toBool(row.opt("Switch")));
        if (!row.has("Dose")) row.put("Dose", "");
        for (String k : new String[]{"StartDate", "EndDate"}) if (row.has(k)) row.put(k, Store.isoDate(row.opt(k)));
        return row;
    }

    private JSONObject visit(Req r, JSONObject row) throws Exception {
        merge(row, r.body);
        if (absent(row.opt("Title"))) throw new ApiError(400, "请填写提醒内容");
        if (Store.ms(row.optString("RemindDateTime")) == Store.NO_DATE) throw new ApiError(400, "提醒时间无效");
        row.put("RemindDateTime", Store.isoDate(row.opt("RemindDateTime")));
        row.put("RemindType", absent(row.opt("RemindType")) ? 2 : Backend.toInt(row.opt("RemindType")));
        return row;
    }

    /** visit reminders, optionally of one RemindType. */
    private Object visitList(Req r) {
        List<JSONObject> rows = own(r, "reminds");
        if (r.q("RemindType") != null) rows.removeIf(x -> !Store.same(x.opt("RemindType"), r.q("RemindType")));
        return Backend.list(r, rows);
    }
}
