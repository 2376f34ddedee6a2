// Stand-in for the app's backend: logins, SMS codes, registration, profile, family members, balance.
package backend;

import static backend.Backend.H;
import static backend.Backend.IM;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** Sign-in and sessions, SMS codes, registration, the profile, family members, the daily sign-in and trades. */
final class AccountApi {

    /** DES key (and IV) of the phone number in SendCode: the 8-byte app key the client uses. */
    static final String SMS_KEY = "YOUR_KEY";
    static final double SIGN_IN_COINS = 0.1;

    private final Backend b;
    private final Store s;

    AccountApi(Backend b) {
        this.b = b;
        this.s = b.store();
        b.route(H, "POST", "Account/Login", true, this::login);
        b.route(IM, "POST", "Account/Login", true, this::login);
        b.route(H, "POST", "api/WeiXin/Authorize", true, this::weixinAuthorize);
        b.route(IM, "POST", "api/Account/WXAuthorize", true, this::wxAuthorize);
        b.route(H, "POST", "api/Account/BindPhoneNumber", false, this::bindPhone);
        b.route(H, "PUT", "api/Account/ModifyPassword", true, this::modifyPassword);
        b.route(H, "POST", "Account/LogOff", true, this::logOff);
        b.route(H, "POST", "api/SmsCode/SendCode", true, this::sendCode);
        b.route(H, "GET", "api/SmsCode", true, this::checkCode);
        b.route(H, "POST", "api/Account/Patient", true, this::register);
        b.route(H, "GET", "api/Account/Patient", false, r -> Backend.select(r, accountView(r.account())));
        b.route(H, "PUT", "api/Account/Patient", false, this::updatePatient);
        b.route(H, "GET", "api/Account/GetFamilyMemberList", false, this::familyList);
        b.route(H, "POST", "api/Account/FamilyMembers", false, this::addMember);
        b.route(H, "PUT", "api/Account/FamilyMember/#", false, this::updateMember);
        b.route(H, "POST", "api/Coins", false, this::signIn);
        b.route(H, "GET", "api/Coins/GetList", false,
                r -> Backend.list(r, s.find("trades", "OwnerId", r.accountId)));
    }

    // ------------------------------------------------------------------ views

    /** The account as the app reads it (AnalysisToEntity.accountToEntity / wechatAccountToEntity). */
    JSONObject accountView(JSONObject a) {
        double coins = Backend.money(a.optDouble("Coins", 0));
        JSONObject patient = obj("Id", a.optInt("Id"), "DisplayName", a.opt("DisplayName"), "DisplayImage", a.opt("DisplayImage"),
                "PreviewImage", a.opt("PreviewImage"), "QRCode", a.opt("QRCode"), "Departments", a.opt("Departments"),
                "Birthday", a.opt("Birthday"), "Gender", a.optInt("Gender"), "Coins", coins, "TotalIncome", coins,
                "InviteCode", a.opt("InviteCode"), "UnionId", a.opt("UnionId"));
        return obj("Id", a.optInt("Id"), "UserName", a.opt("PhoneNumber"), "PhoneNumber", a.opt("PhoneNumber"),
                "Email", a.opt("Email"), "Patient", patient);
    }

    /** A family member as the app reads it (F1, F2, F3). */
    static JSONObject memberView(JSONObject m) {
        return obj("Id", m.optInt("Id"), "DisplayName", m.opt("DisplayName"), "DisplayImage", m.opt("DisplayImage"),
                "PreviewImage", m.opt("PreviewImage"), "Gender", m.optInt("Gender"), "Birthday", m.opt("Birthday"),
                "PhoneNumber", m.opt("PhoneNumber"), "AgentId", m.opt("AgentId"), "AgentRelation", m.optString("AgentRelation", ""),
                "Coins", Backend.money(m.optDouble("Coins", 0)));
    }

    private JSONObject accountByPhone(String phone) {
        if (absent(phone)) return null;
        for (JSONObject u : s.find("users", "PhoneNumber", phone.trim())) {
            if (!"doctor".equalsIgnoreCase(u.optString("Role")) && absent(u.opt("AgentId"))) return u;
        }
        return null;
    }

    // ------------------------------------------------------------------ sessions

    /** H and IM: phone + password; sets this host's session cookie. */
    private Object login(Req r) throws Exception {
        if (Backend.H.equals(r.host)) checkVersion(r);
        JSONObject a = accountByPhone(r.body.optString("UserName"));
        if (a == null || !r.body.optString("Password").equals(a.optString("Password")))
            throw new ApiError(400, "用户名或密码错误");
        a.put("LastLoginTime", Store.now());
        r.login(a.getInt("Id"));
        return accountView(a);
    }

    /** 306 when the seed's latest version declares the caller's AppVersion too old (MinCode). */
    private void checkVersion(Req r) {
        List<JSONObject> versions = s.find("versions", "App", "patient");
        String appVersion = r.header("AppVersion");
        if (versions.isEmpty() || appVersion == null || !appVersion.trim().matches("\\d+")) return;
        JSONObject v = versions.get(0);
        if (Integer.parseInt(appVersion.trim()) < v.optInt("MinCode", 0))
            throw new ApiError(306, v.optString("Description", "请升级到最新版本"), v.optString("Name"));
    }

    /** WeChat code -> UnionId (kept in the store) -> the account with that UnionId, created on first use. */
    private Object weixinAuthorize(Req r) throws Exception {
        String code = r.q("code");
        String unionId = code == null ? null : s.weixinCodes.remove(code);
        if (unionId == null) throw new ApiError(400, "微信授权失败");
        JSONObject a = null;
        for (JSONObject u : s.find("users", "UnionId", unionId)) if (absent(u.opt("AgentId"))) a = u;
        if (a == null) {
            a = s.insert("users", obj("Role", "patient", "UnionId", unionId, "DisplayName", "微信用户", "Gender", 0, "Coins", 0.0));
            a.put("InviteCode", "P" + a.getInt("Id"));
        }
        r.login(a.getInt("Id"));
        return accountView(a);
    }

    /** IM session for the account with that UnionId. */
    private Object wxAuthorize(Req r) {
        JSONObject a = r.q("unionId") == null ? null : s.first("users", "UnionId", r.q("unionId"));
        if (a == null) throw new ApiError(400, "微信账号不存在");
        r.login(a.optInt("Id"));
        return accountView(a);
    }

    /** ends the H session. */
    private Object logOff(Req r) {
        r.logout();
        return obj("Message", "已退出");
    }

    // ------------------------------------------------------------------ SMS, registration, password

    /** the phone number arrives DES-encrypted; a new code is kept (and printed) for it. */
    private Object sendCode(Req r) {
        String phone = decryptPhone(r.body.optString("PhoneNumber"));
        if (!phone.matches("1\\d{10}")) throw new ApiError(400, "手机号码不正确");
        boolean registered = accountByPhone(phone) != null;
        if (r.body.optBoolean("IsRegister") && registered) throw new ApiError(400, "该手机号已注册");
        if (!r.body.optBoolean("IsRegister") && !registered) throw new ApiError(400, "该手机号尚未注册");
        s.newCode(phone);
        return obj("Message", "验证码已发送");
    }

    static String decryptPhone(String encrypted) {
        if (absent(encrypted)) throw new ApiError(400, "缺少手机号码");
        try {
            byte[] key = SMS_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(key));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            throw new ApiError(400, "手机号码无法解密");
        }
    }

    /** 2xx when the code is the last one sent to the phone (it stays valid for the next step). */
    private Object checkCode(Req r) {
        String phone = r.q("phonenumber"), code = r.q("code");
        if (phone == null || code == null || !code.equals(s.lastCode(phone))) throw new ApiError(400, "验证码不正确");
        return obj("Message", "验证码正确");
    }

    /** Registration step 2 (POST api/Account/Patient): PhoneNumber, Password, Code (+ optional DisplayName, Gender, Birthday) -> a new account. */
    private Object register(Req r) throws Exception {
        String phone = r.body.optString("PhoneNumber").trim();
        if (!phone.matches("1\\d{10}")) throw new ApiError(400, "手机号码不正确");
        if (accountByPhone(phone) != null) throw new ApiError(400, "该手机号已注册");
        String pwd = r.body.optString("Password");
        if (pwd.length() < 6) throw new ApiError(400, "密码至少6位");
        s.useCode(phone, r.body.optString("Code"));
        JSONObject a = s.insert("users", obj("Role", "patient", "PhoneNumber", phone, "Password", pwd,
                "DisplayName", r.body.optString("DisplayName", phone), "Gender", Backend.toInt(r.body.opt("Gender")),
                "Birthday", Store.isoDate(r.body.opt("Birthday")), "Coins", 0.0));
        a.put("InviteCode", "P" + a.getInt("Id"));
        return accountView(a);
    }

    /** binds a phone and password to the signed-in (WeChat) account. */
    private Object bindPhone(Req r) throws Exception {
        String phone = r.body.optString("PhoneNumber").trim();
        JSONObject other = accountByPhone(phone);
        if (other != null && other.getInt("Id") != r.accountId) throw new ApiError(400, "该手机号已绑定其他账号");
        if (r.body.optString("Password").length() < 6) throw new ApiError(400, "密码至少6位");
        s.useCode(phone, r.body.optString("Code"));
        JSONObject a = r.account();
        a.put("PhoneNumber", phone);
        a.put("Password", r.body.optString("Password"));
        return accountView(a);
    }

    /** forgot password: PhoneNum, Code, Password, ConfirmPassword. */
    private Object modifyPassword(Req r) throws Exception {
        String phone = r.body.optString("PhoneNum").trim(), pwd = r.body.optString("Password");
        JSONObject a = accountByPhone(phone);
        if (a == null) throw new ApiError(400, "该手机号尚未注册");
        if (pwd.length() < 6) throw new ApiError(400, "密码至少6位");
        if (!pwd.equals(r.body.optString("ConfirmPassword"))) throw new ApiError(400, "两次输入的密码不一致");
        s.useCode(phone, r.body.optString("Code"));
        a.put("Password", pwd);
        return obj("Message", "密码已修改");
    }

    // ------------------------------------------------------------------ profile and members

    /** Strips this server's IM base from an image path (the app sends it back prefixed). */
    String relative(Object url) {
        if (absent(url)) return "";
        String u = url.toString().trim(), base = b.imBase();
        return u.regionMatches(true, 0, base, 0, base.length()) ? u.substring(base.length()) : u;
    }

    /** PUT api/Account/Patient?id=: Birthday, Gender, DisplayImage, PreviewImage, Account (nickname). */
    private Object updatePatient(Req r) throws Exception {
        if (r.q("id") != null && r.qInt("id") != r.accountId) throw new ApiError(403, "只能修改自己的资料");
        JSONObject a = r.account();
        applyProfile(a, r.body);
        if (!absent(r.body.opt("Account"))) a.put("DisplayName", r.body.getString("Account").trim());
        return accountView(a);
    }

    private void applyProfile(JSONObject u, JSONObject body) throws Exception {
        if (!absent(body.opt("DisplayName"))) u.put("DisplayName", body.getString("DisplayName").trim());
        if (body.has("DisplayImage")) u.put("DisplayImage", relative(body.opt("DisplayImage")));
        if (body.has("PreviewImage")) u.put("PreviewImage", relative(body.opt("PreviewImage")));
        if (!absent(body.opt("Gender"))) u.put("Gender", Backend.toInt(body.opt("Gender")));
        if (!absent(body.opt("Birthday"))) u.put("Birthday", Store.isoDate(body.opt("Birthday")));
        if (body.has("AgentRelation")) u.put("AgentRelation", body.optString("AgentRelation"));
    }

    /** members of the account; with doctorId: self and members with HasBind. */
    private Object familyList(Req r) {
        JSONArray out = new JSONArray();
        List<JSONObject> family = s.family(r.accountId);
        if (r.q("doctorId") != null) {
            s.doctor(r.q("doctorId"));
            for (JSONObject p : family) {
                out.put(obj("Patient", obj("Id", p.optInt("Id"), "DisplayName", p.opt("DisplayName"), "DisplayImage", p.opt("DisplayImage")),
                        "HasBind", s.bind(p.optInt("Id"), r.q("doctorId")) != null));
            }
            return out;
        }
        for (JSONObject p : family.subList(1, family.size())) out.put(memberView(p));
        return out;
    }

    /** a new family member of the account. */
    private Object addMember(Req r) throws Exception {
        if (absent(r.body.opt("DisplayName"))) throw new ApiError(400, "请填写成员姓名");
        JSONObject m = obj("Role", "patient", "AgentId", r.accountId, "Coins", 0.0);
        applyProfile(m, r.body);
        return memberView(s.insert("users", m));
    }

    /** edits one of the account's members. */
    private Object updateMember(Req r) throws Exception {
        JSONObject m = s.mine(r.accountId, r.var(0));
        if (m.getInt("Id") == r.accountId) throw new ApiError(400, "不是家庭成员");
        applyProfile(m, r.body);
        return memberView(m);
    }

    // ------------------------------------------------------------------ balance

    /** the daily sign-in: adds 0.1 to the balance once a day. */
    private Object signIn(Req r) {
        if (!"SignIn".equalsIgnoreCase(r.body.optString("CoinsTypeName"))) throw new ApiError(400, "不支持的操作");
        for (JSONObject t : s.find("trades", "OwnerId", r.accountId)) {
            if ("SignIn".equals(t.optString("CoinsTypeName")) && Store.ms(t.optString("CreateTime")) >= Store.today())
                throw new ApiError(400, "今天已经签到过了");
        }
        return trade(s, r.accountId, SIGN_IN_COINS, "SignIn", r.body.optString("Description", "每日签到"), null, null);
    }

    /** Adds a balance change to the account and records it as a trade. */
    static JSONObject trade(Store s, int accountId, double change, String type, String description, String target, String orderNumber) {
        try {
            JSONObject a = s.user(accountId);
            a.put("Coins", Backend.money(a.optDouble("Coins", 0) + change));
            String now = Store.now();
            return s.insert("trades", obj("OwnerId", accountId, "CreatorId", accountId, "ChangeCoins", Backend.money(change),
                    "CoinsTypeName", type, "Description", description, "TargetUserName", target == null ? "" : target,
                    "OrderNumber", orderNumber == null ? "" : orderNumber, "ExchangeNumber", "", "SystemTax", 0,
                    "SettlementCoins", Backend.money(change), "SettlementStatus", 1, "CreateTime", now, "UpdateTime", now));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
