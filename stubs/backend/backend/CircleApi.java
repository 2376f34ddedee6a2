// Stand-in for the app's backend: the doctor circle (posts, likes, comments) on IM, and collections on H.
package backend;

import static backend.Backend.H;
import static backend.Backend.IM;
import static backend.Backend.absent;
import static backend.Backend.obj;

import backend.Backend.ApiError;
import backend.Backend.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor circle and collections. Posts (table shows) are written by doctors; an account sees the posts of the doctors
 * bound to it or its members. Likes and comments are showItems (Type "Like", "Comment", "Deleted").
 */
final class CircleApi {

    private final Store s;
    private final Backend b;

    CircleApi(Backend b) {
        this.s = b.store();
        this.b = b;
        b.route(IM, "GET", "api/Show/Shows", false, this::shows);
        b.route(IM, "POST", "api/Show/Reply", false, this::comment);
        b.route(IM, "DELETE", "api/Show", false, this::deleteComment);
        b.route(IM, "POST", "api/Show/Like", false, this::like);
        b.route(IM, "DELETE", "api/Show/Like", false, this::unlike);
        b.route(IM, "GET", "api/Contact/ContactFilterAgentor", false, this::agentors);
        b.route(H, "GET", "Share/#", true, this::sharedPage);
        b.route(H, "GET", "api/Collection/GetList", false, this::collections);
        b.route(H, "POST", "api/Collection", false, this::collect);
        b.route(H, "DELETE", "api/Collection/#", false, this::deleteCollection);
    }

    // ------------------------------------------------------------------ views

    JSONObject itemView(JSONObject item) {
        JSONObject owner = s.user(item.opt("OwnerId")), replayor = s.user(item.opt("ReplayorId"));
        JSONObject v = obj("Id", item.optInt("Id"), "Type", item.optString("Type"), "CreateTime", item.opt("CreateTime"),
                "Content", item.optString("Content", ""), "ParentShowId", item.optInt("ParentShowId"),
                "Owner", owner == null ? null : obj("Id", owner.optInt("Id"), "DisplayName", owner.opt("DisplayName"),
                        "DisplayImage", owner.opt("DisplayImage"), "AgentId", owner.has("AgentId") ? owner.opt("AgentId") : JSONObject.NULL));
        try {
            v.put("Replayor", replayor == null ? JSONObject.NULL : obj("Id", replayor.optInt("Id"), "DisplayName", replayor.opt("DisplayName")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    static boolean likedBy(Store s, int postId, int userId) {
        for (JSONObject i : s.find("showItems", "ParentShowId", postId))
            if ("Like".equals(i.optString("Type")) && Store.same(i.opt("OwnerId"), userId)) return true;
        return false;
    }

    JSONObject postView(JSONObject post, int accountId) {
        JSONObject d = s.user(post.opt("OwnerId"));
        JSONObject owner = obj("Id", post.optInt("OwnerId"), "DisplayName", d == null ? null : d.opt("DisplayName"),
                "DisplayImage", d == null ? null : d.opt("DisplayImage"),
                "ExtProperties", obj("TitleGrade", d == null ? 0 : d.optInt("TitleGrade"), "Role", "doctor"));
        JSONObject show = obj("Id", post.optInt("Id"), "CreateTime", post.opt("CreateTime"), "Title", post.optString("Title", ""),
                "Content", post.optString("Content", ""), "Files", post.optJSONArray("Files") == null ? new JSONArray() : post.optJSONArray("Files"),
                "Owner", owner);
        List<JSONObject> items = s.find("showItems", "ParentShowId", post.optInt("Id"));
        items.sort((a, b) -> Integer.compare(a.optInt("Id"), b.optInt("Id")));
        JSONArray shows = new JSONArray();
        for (JSONObject i : items) if (!"Deleted".equals(i.optString("Type"))) shows.put(itemView(i));
        // a post that shares a page: its address and thumbnail beside the title
        boolean shares = post.has("ShareUrl");
        return obj("Show", show, "IsLike", likedBy(s, post.optInt("Id"), accountId), "Title", post.optString("Title", ""), "Shows", shows,
                "Url", shares ? b.healthBase() + post.optString("ShareUrl") : null,
                "ThumbnailUrl", shares ? b.imBase() + post.optString("ShareThumbnail") : null);
    }

    /** The page a post shares (its title and text). */
    private Object sharedPage(Req r) {
        JSONObject post = s.get("shows", r.var(0));
        if (post == null || !post.has("ShareUrl")) throw new ApiError(404, "页面不存在");
        String title = post.optString("Title");
        return new Backend.Page("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + post.optString("Article") + "</p></body></html>");
    }

    /** A post the account may see. */
    private JSONObject visiblePost(Req r, Object id) {
        JSONObject post = s.get("shows", id);
        if (post == null || !s.boundDoctors(r.accountId).contains(post.optInt("OwnerId"))) throw new ApiError(404, "动态不存在");
        return post;
    }

    static int unread(Store s, int accountId) {
        int n = 0, seen = s.mark("circle:" + accountId);
        List<Integer> doctors = s.boundDoctors(accountId);
        for (JSONObject p : s.all("shows")) if (doctors.contains(p.optInt("OwnerId")) && p.optInt("Id") > seen) n++;
        return n;
    }

    // ------------------------------------------------------------------ circle

    /** the feed; the first page (no $filter) marks the posts read. */
    private Object shows(Req r) {
        List<Integer> doctors = s.boundDoctors(r.accountId);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.all("shows")) {
            if (!doctors.contains(p.optInt("OwnerId"))) continue;
            rows.add(postView(p, r.accountId));
            if (r.q("$filter") == null) s.setMark("circle:" + r.accountId, p.optInt("Id"));
        }
        return Backend.list(r, rows);
    }

    /** a comment on a post, or a reply to a comment (the comment's author becomes the Replayor). */
    private Object comment(Req r) {
        JSONObject actor = s.mine(r.accountId, absent(r.body.opt("userId")) ? r.accountId : r.body.opt("userId"));
        Object target = r.body.opt("ShowToReply");
        JSONObject post = s.get("shows", target), replayTo = null;
        if (post == null) {
            replayTo = s.get("showItems", target);
            if (replayTo == null) throw new ApiError(404, "动态不存在");
            post = s.get("shows", replayTo.opt("ParentShowId"));
        }
        visiblePost(r, post == null ? null : post.opt("Id"));
        if (absent(r.body.opt("Content"))) throw new ApiError(400, "评论内容不能为空");
        return itemView(s.insert("showItems", obj("ParentShowId", post.optInt("Id"), "Type", "Comment",
                "Content", r.body.optString("Content"), "OwnerId", actor.optInt("Id"),
                "ReplayorId", replayTo == null ? null : replayTo.opt("OwnerId"))));
    }

    /** deletes an own comment (kept as Type "Deleted"). */
    private Object deleteComment(Req r) throws Exception {
        JSONObject item = s.get("showItems", r.q("showId"));
        JSONObject actor = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        if (item == null || !"Comment".equals(item.optString("Type"))) throw new ApiError(404, "评论不存在");
        if (!Store.same(item.opt("OwnerId"), actor.opt("Id"))) throw new ApiError(403, "只能删除自己的评论");
        item.put("Type", "Deleted");
        return obj("Id", item.optInt("Id"), "Type", "Deleted");
    }

    /** the account likes a post (once). */
    private Object like(Req r) {
        JSONObject post = visiblePost(r, r.body.opt("ShowToLike"));
        for (JSONObject i : s.find("showItems", "ParentShowId", post.optInt("Id"))) {
            if ("Like".equals(i.optString("Type")) && Store.same(i.opt("OwnerId"), r.accountId)) return itemView(i);
        }
        return itemView(s.insert("showItems", obj("ParentShowId", post.optInt("Id"), "Type", "Like", "Content", "", "OwnerId", r.accountId)));
    }

    /** takes back the like of the account (or one of its members). */
    private Object unlike(Req r) {
        JSONObject post = visiblePost(r, r.q("parentShowId"));
        JSONObject actor = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        int removed = 0;
        for (JSONObject i : s.find("showItems", "ParentShowId", post.optInt("Id"))) {
            if ("Like".equals(i.optString("Type")) && Store.same(i.opt("OwnerId"), actor.opt("Id")) && s.delete("showItems", i.optInt("Id"))) removed++;
        }
        return obj("ParentShowId", post.optInt("Id"), "Removed", removed);
    }

    /** the account's own patients (self, members) bound to that doctor: who may comment. */
    private Object agentors(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.family(r.accountId)) {
            if (s.bind(p.optInt("Id"), r.q("otherId")) != null) rows.add(obj("Id", p.optInt("Id"), "DisplayName", p.opt("DisplayName")));
        }
        return Backend.list(r, rows);
    }

    // ------------------------------------------------------------------ collections

    JSONObject collectionView(JSONObject c) {
        JSONObject from = s.user(c.opt("FromUserId"));
        return obj("Id", c.optInt("Id"), "UserId", c.optInt("UserId"), "Type", c.optInt("Type"), "Content", c.optString("Content", ""),
                "FromUserId", c.opt("FromUserId"), "FromModule", c.opt("FromModule"),
                "FromUser", from == null ? null : obj("Id", from.optInt("Id"), "DisplayName", from.opt("DisplayName"), "DisplayImage", from.opt("DisplayImage")),
                "Attachment", c.optJSONArray("Attachment") == null ? new JSONArray() : c.optJSONArray("Attachment"),
                "CreateTime", c.opt("CreateTime"));
    }

    /** the collections of one of the account's patients. */
    private Object collections(Req r) {
        JSONObject user = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : s.find("collections", "UserId", user.optInt("Id"))) rows.add(collectionView(c));
        rows.sort((a, b) -> Integer.compare(b.optInt("Id"), a.optInt("Id"))); // newest first within the same second
        return Backend.list(r, rows);
    }

    /** collects a post, text or image (Type 3, 0, 1). */
    private Object collect(Req r) {
        JSONObject user = s.mine(r.accountId, absent(r.body.opt("UserId")) ? r.accountId : r.body.opt("UserId"));
        if (absent(r.body.opt("Content")) && r.body.optJSONArray("Attachment") == null) throw new ApiError(400, "收藏内容为空");
        JSONArray attach = new JSONArray();
        JSONArray in = r.body.optJSONArray("Attachment");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject a = in.optJSONObject(i);
            if (a != null) attach.put(obj("Id", s.newId(), "Url", a.opt("Url")));
        }
        return collectionView(s.insert("collections", obj("UserId", user.optInt("Id"), "Type", Backend.toInt(r.body.opt("Type")),
                "Content", r.body.optString("Content", ""), "FromUserId", r.body.opt("FromUserId"),
                "FromModule", r.body.opt("FromModule"), "Attachment", attach)));
    }

    /** deletes a collection of the user. */
    private Object deleteCollection(Req r) {
        JSONObject c = s.get("collections", r.var(0));
        JSONObject user = s.mine(r.accountId, r.q("userId") == null ? r.accountId : r.q("userId"));
        if (c == null || !Store.same(c.opt("UserId"), user.opt("Id"))) throw new ApiError(404, "收藏不存在");
        s.delete("collections", c.optInt("Id"));
        return obj("Id", c.optInt("Id"));
    }
}
