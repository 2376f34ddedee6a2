// Stand-in for the app's backend: service selection, orders, payment from the balance or pay data for the SDKs.
package backend;

import static backend.Backend.H;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Services, orders and payment. Service prices: ServicePriceType 1 general member (month), 2 VIP (month),
 * 4 urgent (each). A paid month price makes the patient a member of the doctor (MemberStatus 2 / 4) for a
 * month; a paid consultation becomes PaymentStatus 2. Only the balance can pay here: for Alipay and WeChat
 * the order gets pay data and stays unpaid (no payment provider confirms it).
 */
final class PaymentApi {

    static final int FREE_PER_DAY = 3;
    static final int PAY_LATER_LIMIT = 1;
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID", WX_PARTNER_ID = "YOUR_WECHAT_PARTNER_ID", WX_KEY = "YOUR_WECHAT_MERCHANT_KEY";

    private final Backend b;
    private final Store s;

    PaymentApi(Backend b) {
        this.b = b;
        this.s = b.store();
        b.route(H, "GET", "api/Consulting/SelectService", false, this::selectService);
        b.route(H, "PUT", "api/Consulting/SubmitConsulting", false, this::submit);
        b.route(H, "GET", "api/Consulting/GetOrderId", false, this::orderOfConsulting);
        b.route(H, "POST", "api/Order", false, this::order);
        b.route(H, "POST", "api/AlipaySDKOrder", false, r -> pay(r, false));
        b.route(H, "POST", "api/WeiXin/PaymentOrder", false, r -> pay(r, true));
        b.route(H, "GET", "Order/ChargeEmergency", false, this::chargePage);
    }

    static JSONObject priceView(JSONObject p) {
        return obj("Id", p.optInt("Id"), "DoctorId", p.optInt("DoctorId"), "ServicePriceType", p.optInt("ServicePriceType"),
                "Switch", p.optBoolean("Switch", true), "Price", Backend.money(p.optDouble("Price")), "ReplyTime", p.opt("ReplyTime"));
    }

    static JSONArray prices(Store s, int doctorId, boolean monthOnly) {
        List<JSONObject> rows = s.find("servicePrices", "DoctorId", doctorId);
        rows.sort((x, y) -> Integer.compare(x.optInt("Id"), y.optInt("Id")));
        JSONArray out = new JSONArray();
        for (JSONObject p : rows) if (!monthOnly || p.optInt("ServicePriceType") != 4) out.put(priceView(p));
        return out;
    }

    /** ServiceType of a consultation served under a price type: 1 -> 2 (member), 2 -> 4 (VIP), 4 -> 8 (urgent). */
    private static int serviceType(int priceType) {
        return priceType == 4 ? 8 : priceType == 2 ? 4 : 2;
    }

    private int freeToday(int patientId, int doctorId) {
        int status = s.memberStatus(patientId, doctorId);
        if (status != 2 && status != 4) return 0;
        int used = 0;
        for (JSONObject c : s.find("consultings", "OwnerId", patientId)) {
            if (Store.same(c.opt("DoctorId"), doctorId) && c.optBoolean("FreeByMember") && Store.ms(c.optString("SubmitTime")) >= Store.today()) used++;
        }
        return Math.max(0, FREE_PER_DAY - used);
    }

    /** Pay-later allowance left: unpaid submitted consultations of the month (urgent=false) or urgent kind. */
    private int payLaterLeft(int patientId, int doctorId, boolean urgent) {
        int open = 0;
        for (JSONObject c : s.find("consultings", "OwnerId", patientId)) {
            JSONObject p = s.get("servicePrices", c.opt("ServicePriceId"));
            if (p != null && Store.same(c.opt("DoctorId"), doctorId) && c.optBoolean("Submitted") && c.optInt("PaymentStatus") == 1
                    && (p.optInt("ServicePriceType") == 4) == urgent) open++;
        }
        return Math.max(0, PAY_LATER_LIMIT - open);
    }

    /** what the patient may choose for a consultation with the doctor. */
    private Object selectService(Req r) {
        int doctorId = s.doctor(r.q("doctorId")).optInt("Id");
        int patientId = s.mine(r.accountId, r.q("patientId")).optInt("Id");
        return obj("Status", s.memberStatus(patientId, doctorId), "TodayFreeConsultingToDoctor", freeToday(patientId, doctorId),
                "MemberFreeTimes", payLaterLeft(patientId, doctorId, false), "UrgentFreeTimes", payLaterLeft(patientId, doctorId, true),
                "ServicePrices", prices(s, doctorId, false));
    }

    /** submits a consultation: free under a membership (no ServicePriceId) or with a price paid later. */
    private Object submit(Req r) throws Exception {
        JSONObject c = s.get("consultings", r.body.opt("ConsultingId"));
        if (c == null) throw new ApiError(404, "咨询不存在");
        int patientId = s.mine(r.accountId, c.opt("OwnerId")).optInt("Id"), doctorId = c.optInt("DoctorId");
        if (c.optBoolean("Submitted")) throw new ApiError(400, "该咨询已提交");
        if (absent(r.body.opt("ServicePriceId"))) {
            if (freeToday(patientId, doctorId) <= 0) throw new ApiError(400, "今日免费咨询次数已用完");
            c.put("ServiceType", s.memberStatus(patientId, doctorId) == 4 ? 4 : 2);
            c.put("PaymentStatus", 2);
            c.put("FreeByMember", true);
        } else {
            JSONObject p = price(r.body.opt("ServicePriceId"), doctorId);
            if (payLaterLeft(patientId, doctorId, p.optInt("ServicePriceType") == 4) <= 0) throw new ApiError(400, "您还有未支付的咨询，请先支付");
            c.put("ServicePriceId", p.optInt("Id"));
            c.put("ServiceType", serviceType(p.optInt("ServicePriceType")));
            c.put("PaymentStatus", 1);
            if (p.optInt("ServicePriceType") == 4) c.put("UrgentExpirationTime", Store.iso(System.currentTimeMillis() + p.optInt("ReplyTime") * 3600000L));
        }
        c.put("Submitted", true);
        c.put("SubmitTime", Store.now());
        c.put("UpdateTime", Store.now());
        return obj("Id", c.optInt("Id"), "PaymentStatus", c.optInt("PaymentStatus"), "ServiceType", c.optInt("ServiceType"));
    }

    private JSONObject price(Object id, int doctorId) {
        JSONObject p = s.get("servicePrices", id);
        if (p == null || !Store.same(p.opt("DoctorId"), doctorId) || !p.optBoolean("Switch", true)) throw new ApiError(400, "该服务未开通");
        return p;
    }

    /** An unpaid order of the account for the same service (and consultation), or a new one. */
    private JSONObject openOrder(int accountId, int patientId, int doctorId, JSONObject price, Object consultingId) {
        for (JSONObject o : s.find("orders", "AccountId", accountId)) {
            if (!o.optBoolean("IsPaid") && Store.same(o.opt("UserId"), patientId) && Store.same(o.opt("ServicePriceId"), price.opt("Id"))
                    && Store.same(o.opt("ConsultingId"), consultingId)) {
                try {
                    o.put("Price", Backend.money(price.optDouble("Price")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return o;
            }
        }
        JSONObject o = s.insert("orders", obj("AccountId", accountId, "UserId", patientId, "DoctorId", doctorId,
                "ServicePriceId", price.optInt("Id"), "ServicePriceType", price.optInt("ServicePriceType"),
                "ConsultingId", absent(consultingId) ? null : Backend.toInt(consultingId),
                "Price", Backend.money(price.optDouble("Price")), "IsPaid", false));
        try {
            o.put("OrderNumber", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + o.getInt("Id"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** the order to pay for a consultation that was submitted to pay later. */
    private Object orderOfConsulting(Req r) {
        JSONObject c = s.get("consultings", r.q("consultingId"));
        if (c == null) throw new ApiError(404, "咨询不存在");
        int patientId = s.mine(r.accountId, c.opt("OwnerId")).optInt("Id");
        if (c.optInt("PaymentStatus") == 2) throw new ApiError(400, "该咨询已支付");
        JSONObject p = s.get("servicePrices", c.opt("ServicePriceId"));
        if (p == null) throw new ApiError(400, "该咨询还没有选择服务");
        JSONObject o = openOrder(r.accountId, patientId, c.optInt("DoctorId"), p, c.optInt("Id"));
        return obj("OrderId", String.valueOf(o.optInt("Id")), "OrderNumber", o.opt("OrderNumber"), "Price", o.opt("Price"));
    }

    /** checks the price the app shows and opens the order. */
    private Object order(Req r) {
        int doctorId = s.doctor(r.body.opt("DoctorId")).optInt("Id");
        int patientId = s.mine(r.accountId, r.body.opt("UserId")).optInt("Id");
        JSONObject p = s.get("servicePrices", r.body.opt("ServicePriceId"));
        if (p == null || !Store.same(p.opt("DoctorId"), doctorId) || !p.optBoolean("Switch", true)
                || Backend.money(Backend.toDouble(r.body.opt("Price"))) != Backend.money(p.optDouble("Price"))) {
            return obj("HasChange", true, "ErrorInfo", "医生的服务价格已调整，请重新选择", "OrderId", "");
        }
        Object consultingId = r.body.opt("ConsultingId");
        if (!absent(consultingId) && Backend.toInt(consultingId) != 0) {
            JSONObject c = s.get("consultings", consultingId);
            if (c == null || !Store.same(c.opt("OwnerId"), patientId)) throw new ApiError(400, "咨询不存在");
        } else {
            consultingId = null;
        }
        JSONObject o = openOrder(r.accountId, patientId, doctorId, p, consultingId);
        return obj("HasChange", false, "ErrorInfo", "", "OrderId", String.valueOf(o.optInt("Id")));
    }

    /** Alipay / WeChat: pays from the balance when it covers the price, else answers the SDK's pay data. */
    private Object pay(Req r, boolean wechat) throws Exception {
        JSONObject o;
        if (!absent(r.body.opt("OrderId"))) {
            o = s.get("orders", r.body.opt("OrderId"));
            if (o == null || !Store.same(o.opt("AccountId"), r.accountId)) throw new ApiError(404, "订单不存在");
            // the member is chosen after the price check: an unpaid order is for the patient the pay names
            if (!o.optBoolean("IsPaid") && !absent(r.body.opt("UserId"))) o.put("UserId", s.mine(r.accountId, r.body.opt("UserId")).optInt("Id"));
        } else {
            int doctorId = s.doctor(r.body.opt("DoctorId")).optInt("Id");
            int patientId = s.mine(r.accountId, r.body.opt("UserId")).optInt("Id");
            Object cid = absent(r.body.opt("ConsultingId")) || Backend.toInt(r.body.opt("ConsultingId")) == 0 ? null : r.body.opt("ConsultingId");
            o = openOrder(r.accountId, patientId, doctorId, price(r.body.opt("ServicePriceId"), doctorId), cid);
        }
        if (o.optBoolean("IsPaid")) return obj("IsPaid", true, "OrderId", String.valueOf(o.optInt("Id")));
        double price = o.optDouble("Price"), balance = r.account().optDouble("Coins", 0);
        int method = Backend.toInt(r.body.opt("PaymentMethod"));
        double use = Math.min(Backend.toDouble(r.body.opt("Coins")), balance);
        if (method == 3 && balance + 0.001 < price) throw new ApiError(400, "余额不足");
        o.put("PaymentMethod", method);
        if (use + 0.001 >= price) {
            payFromBalance(r.accountId, o);
            return obj("IsPaid", true, "OrderId", String.valueOf(o.optInt("Id")), "OrderNumber", o.opt("OrderNumber"));
        }
        String rest = String.format("%.2f", Backend.money(price - use));
        o.put("CoinsToUse", Backend.money(use));
        if (!wechat) {
            return obj("IsPaid", false, "Number", o.optString("OrderNumber"), "ProductName", serviceName(o.optInt("ServicePriceType")),
                    "ProductInfo", serviceName(o.optInt("ServicePriceType")) + " 订单" + o.optString("OrderNumber"),
                    "TotalPrice", rest, "NotifyUrl", b.healthBase() + "api/AlipaySDKOrder/Notify");
        }
        TreeMap<String, String> req = new TreeMap<>();
        req.put("appid", WX_APP_ID);
        req.put("partnerid", WX_PARTNER_ID);
        // The prepay id is made here from the order number, whereas with WeChat Pay it comes from
        // the unified-order call to WeChat; the MD5 sign over the sorted fields plus the key
        // follows WeChat's app-pay signing.
        req.put("prepayid", "wx" + o.optString("OrderNumber"));
        req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        req.put("package", "Sign=WXPay");
        StringBuilder sb = new StringBuilder();
        for (String k : req.keySet()) sb.append(k).append('=').append(req.get(k)).append('&');
        sb.append("key=").append(WX_KEY);
        StringBuilder sign = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02X", x));
        return obj("IsPaid", false, "AppId", req.get("appid"), "PartnerId", req.get("partnerid"), "PrepayId", req.get("prepayid"),
                "NonceStr", req.get("noncestr"), "TimeStamp", req.get("timestamp"), "Package", req.get("package"), "Sign", sign.toString(),
                "TotalPrice", rest);
    }

    private void payFromBalance(int accountId, JSONObject o) throws Exception {
        JSONObject doctor = s.user(o.opt("DoctorId"));
        AccountApi.trade(s, accountId, -o.optDouble("Price"), "Payment", "支付" + serviceName(o.optInt("ServicePriceType")),
                doctor == null ? null : doctor.optString("DisplayName"), o.optString("OrderNumber"));
        paid(o);
    }

    /**
     * the balance pay page (paymentMethod=BalancePayment) for a service of a consultation: pays the order from
     * the balance when it covers the price; the page tells the app through healthApp.payCallback(1 paid | 0 not).
     */
    private Object chargePage(Req r) throws Exception {
        boolean ok;
        String message;
        try {
            int doctorId = s.doctor(r.q("doctorId")).optInt("Id");
            int patientId = s.mine(r.accountId, r.q("UserId")).optInt("Id");
            Object cid = absent(r.q("consultingId")) || Backend.toInt(r.q("consultingId")) == 0 ? null : r.q("consultingId");
            JSONObject o = openOrder(r.accountId, patientId, doctorId, price(r.q("servicePriceId"), doctorId), cid);
            ok = o.optBoolean("IsPaid");
            if (!ok && "BalancePayment".equalsIgnoreCase(r.q("paymentMethod"))
                    && r.account().optDouble("Coins", 0) + 0.001 >= o.optDouble("Price")) {
                o.put("PaymentMethod", 3);
                payFromBalance(r.accountId, o);
                ok = true;
            }
            message = ok ? "支付成功" : "余额不足，支付失败";
        } catch (ApiError e) {
            ok = false;
            message = e.getMessage();
        }
        return new Backend.Page("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + message + "</title></head><body><p>"
                + message + "</p><script>healthApp.payCallback(" + (ok ? 1 : 0) + ");</script></body></html>");
    }

    private static String serviceName(int priceType) {
        return priceType == 1 ? "普通会员" : priceType == 2 ? "VIP会员" : "紧急咨询";
    }

    /** What a paid order gives: a month of membership, and/or a paid consultation. */
    private void paid(JSONObject o) throws Exception {
        o.put("IsPaid", true);
        o.put("PaidTime", Store.now());
        int type = o.optInt("ServicePriceType"), patientId = o.optInt("UserId"), doctorId = o.optInt("DoctorId");
        if (type == 1 || type == 2) {
            int status = type == 1 ? 2 : 4;
            JSONObject m = null;
            for (JSONObject x : s.find("memberships", "PatientId", patientId)) if (Store.same(x.opt("DoctorId"), doctorId)) m = x;
            if (m == null) {
                s.insert("memberships", obj("PatientId", patientId, "DoctorId", doctorId, "MemberStatus", status,
                        "EndTime", Store.plusMonths(null, 1)));
            } else {
                boolean extend = m.optInt("MemberStatus") == status;
                m.put("EndTime", Store.plusMonths(extend ? m.optString("EndTime") : null, 1));
                m.put("MemberStatus", status);
            }
        }
        JSONObject c = s.get("consultings", o.opt("ConsultingId"));
        if (c != null) {
            JSONObject p = s.get("servicePrices", o.opt("ServicePriceId"));
            c.put("PaymentStatus", 2);
            c.put("ServicePriceId", o.optInt("ServicePriceId"));
            c.put("ServiceType", serviceType(type));
            if (!c.optBoolean("Submitted")) {
                c.put("Submitted", true);
                c.put("SubmitTime", Store.now());
            }
            if (type == 4 && p != null && !c.has("UrgentExpirationTime"))
                c.put("UrgentExpirationTime", Store.iso(System.currentTimeMillis() + p.optInt("ReplyTime") * 3600000L));
            c.put("UpdateTime", Store.now());
        }
    }
}
