/*
 * Api: every endpoint of the app's REST API (Constants.URL_*, all under /api/v2/), each reply
 * computed from the Store. Shapes are those the app's callers read: bare plain text where a
 * StringRequest reads a value, JSON objects for JsonObjectRequests, exactly [] for an empty page,
 * dates yyyy-MM-dd HH:mm:ss UTC. The caller is the account of `firebase_uid` (query, form or JSON
 * body): 401 when it is missing or unknown, 403 when the caller may not do it (not the owner, an
 * account not verified: data-file "active":0), 404 when the thing is not there, 422 for bad
 * input, 455 when a shop already has a running offer.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;
import localserver.Store.Account;
import localserver.Store.Comment;
import localserver.Store.Day;
import localserver.Store.Diary;
import localserver.Store.Notification;
import localserver.Store.Offer;
import localserver.Store.Reply;
import localserver.Store.Report;

/**
 * handle is the single entry point. It calls s.syncData() first, then answers the endpoints that
 * need no caller, then finds the caller from firebase_uid, then picks a case by the text "METHOD
 * path", and last tries the paths that carry an id after a fixed prefix. The row and object
 * builders turn Store records into the JSON the app reads, and they recount followers, likes, days
 * and points from the Store on each call. page slices any list by the offset and limit parameters.
 * Changes are made in place on the Store's records; points go through s.earn and alerts through
 * s.notify. A day is made in two steps: day/create adds it empty, and day/create2 or day/edit then
 * stores its blocks through setViews, after which publish rewards and announces it the first time
 * only.
 */
final class Api {

    /**
     * The Store whose records the handlers read and change in place.
     */
    private final Store s;
    /**
     * Used only for baseUrl, which url adds and pathOf strips, and for startedAt, the fallback
     * date of news items.
     */
    private final LocalServer server;
    /**
     * Draws the six-digit password reset codes in passwordCreate.
     */
    private final Random random = new Random();

    Api(Store store, LocalServer server) {
        this.s = store;
        this.server = server;
    }

    // ---- JSON and reply helpers ----

    /** A JSON object from name/value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Arguments are read in pairs, name then value: obj("a", 1, "b", null) gives
            // {"a":1,"b":null}. An odd count or a name that is not a String throws, and the
            // exception is rethrown as IllegalArgumentException.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Every acknowledgement and error here has this shape: {"message": text}, sent with the given
     * status.
     */
    private static Res msg(int status, String message) {
        return Res.json(status, obj("message", message));
    }

    private static boolean blank(String v) {
        // Null, empty, all-space and the literal text "null" all count as blank, so a field sent
        // as the word null is handled like a missing one.
        return v == null || v.trim().isEmpty() || v.equals("null");
    }

    private static int intOr(String v, int def) {
        // A null or non-numeric value gives def instead of throwing: " 12 " gives 12, while "abc"
        // or null gives def.
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static <T> JSONArray page(List<T> all, Req r, int defLimit, java.util.function.Function<T, JSONObject> row) {
        // A negative offset counts as 0. A missing, unparsable, zero or negative limit counts as
        // defLimit. With 25 items, offset 20 and limit 10, the loop yields items 20 to 24; an
        // offset at or past the end yields an empty array.
        int offset = Math.max(0, intOr(r.p("offset"), 0));
        int limit = intOr(r.p("limit"), defLimit);
        if (limit <= 0) limit = defLimit;
        JSONArray a = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) a.put(row.apply(all.get(i)));
        return a;
    }

    /** URL of a stored file (path "files/..." or "storage/..."); null = the default image. */
    String url(String path) {
        // A null path (no avatar, no diary image) points at LocalServer.DEFAULT_IMAGE, so the
        // field is never null.
        return server.baseUrl() + "/" + (path == null ? LocalServer.DEFAULT_IMAGE : path);
    }

    /** Back from a URL of this server to its stored path; other values are kept. */
    private String pathOf(String value) {
        // Inverse of url: "<base>/files/days/5-9.jpg" becomes "files/days/5-9.jpg", while a link
        // to another host is kept.
        String base = server.baseUrl() + "/";
        return value.startsWith(base) ? value.substring(base.length()) : value;
    }

    private static byte[] base64(String v) {
        // Null and blank values give null, which callers read as "no image".
        if (blank(v)) return null;
        String t = v.trim();
        // A data URI such as "data:image/jpeg;base64,..." is cut after the seven characters of
        // "base64,", leaving only the payload.
        int comma = t.indexOf("base64,");
        if (comma >= 0) t = t.substring(comma + 7);
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet.
            // Input it still can't decode gives null rather than an exception.
            return Base64.getMimeDecoder().decode(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String yesNo(boolean b) {
        // Flags travel as the text "1" or "0", which is also how notification settings are stored.
        return b ? "1" : "0";
    }

    private static boolean fromYesNo(String v) {
        // Only "1" or "true" in any case, with spaces around ignored, counts as yes; null, "0" and
        // "yes" count as no.
        return v != null && (v.trim().equals("1") || v.trim().equalsIgnoreCase("true"));
    }

    // ---- rows ----

    private JSONObject userRow(Account a, Account me) {
        // me may be null, and then "seguido" is "0". The counts are worked out from the Store on
        // each call.
        return obj("id", String.valueOf(a.id), "name", a.name,
                "seguido", yesNo(me != null && me.following.contains(a.id)),
                "seguidores", s.followersOf(a).size(), "avatar", url(a.avatar), "descripcion", a.descripcion,
                "diarios_creados", s.diariesOf(a).size(), "seguidos", a.following.size(), "points", s.points(a));
    }

    private JSONObject diaryRow(Diary d) {
        // A diary whose owner is not found gets an empty "usuario" instead of failing.
        Account o = s.owner(d);
        return obj("id", String.valueOf(d.id), "usuario", o == null ? "" : o.name, "user_id", String.valueOf(d.ownerId),
                "title", d.title, "specie", d.specie, "created_at", d.createdAt, "updated_at", d.updatedAt,
                "thumbnail", url(d.image), "likes", s.likes(d), "visitas", s.visitas(d),
                "seguidores", d.followers.size(), "dias", s.daysOf(d).size());
    }

    private JSONObject dayRow(Day d, Diary diary, Account me, int posicion, int total) {
        // posicion and total come from the caller's full day list, so a row keeps its place across
        // pages. "leido" is 1 once me has visited the day, and me must not be null.
        return obj("id", String.valueOf(d.id), "titulo", d.titulo, "created_at", d.createdAt, "fecha", d.fecha,
                "dia", d.dia, "visitas", d.visitas, "likes", d.likes.size(), "comments", s.commentsOf(d).size(),
                "dias", total, "leido", d.readers.contains(me.id) ? 1 : 0, "posicion", posicion,
                "diary_id", String.valueOf(diary.id), "tituloDiario", diary.title, "owner", yesNo(diary.ownerId == me.id));
    }

    /** What day/show2 (and day/show) return: the day, its blocks and its author. */
    private JSONObject dayObject(Day d, Account me) throws Exception {
        Diary diary = s.diaries.get(d.diaryId);
        Account au = s.owner(diary);
        JSONArray views = new JSONArray();
        for (int i = 0; i < d.views.length(); i++) {
            // Each block is copied through its JSON text, so turning a path into a URL below
            // leaves the stored d.views holding paths.
            JSONObject v = new JSONObject(d.views.getJSONObject(i).toString());
            // Only image blocks (tipo 1) holding a "files/" path get this server's URL; outside
            // links and text pass unchanged.
            if (v.optInt("tipo") == 1 && v.optString("valor").startsWith("files/")) v.put("valor", url(v.optString("valor")));
            views.put(v);
        }
        // posicion is the day's index in s.daysOf(diary), the same index day/show2 takes, or -1 if
        // the day is absent from it.
        List<Day> order = s.daysOf(diary);
        return obj("like", yesNo(d.likes.contains(me.id)), "id_dia", String.valueOf(d.id), "tituloDiario", diary.title,
                "titulo", d.titulo, "fecha", d.fecha, "dia", d.dia, "comments", s.commentsOf(d).size(),
                "username", au.name, "seguidores", s.followersOf(au).size(), "points", s.points(au),
                "seguidos", au.following.size(), "descripcion", au.descripcion, "diarios", s.diariesOf(au).size(),
                "follow", yesNo(me.following.contains(au.id)), "avatar", url(au.avatar), "social", au.social,
                "id", String.valueOf(au.id), "views", views, "likes", d.likes.size(),
                "diary_id", String.valueOf(diary.id), "posicion", order.indexOf(d));
    }

    private JSONObject userObject(Account a) {
        // This is the full profile that GET auth/user returns, including email, role, verification
        // and creation date.
        return obj("id", String.valueOf(a.id), "name", a.name, "email", a.email, "fullname", a.fullname,
                "gender", a.gender, "web_page", a.webPage, "social_networks", a.social,
                "active", yesNo(s.active(a)), "role", s.role(a), "pref_lang", a.lang, "points", s.points(a),
                "f_verified", s.verified(a), "avatar", url(a.avatar), "country", a.country,
                "descripcion", a.descripcion, "created_at", a.createdAt);
    }

    private JSONObject settings(Account a) {
        // Copies the map key by key, giving for example {"offers":"1","news":"0"}.
        JSONObject o = new JSONObject();
        for (String k : a.settings.keySet()) {
            try {
                o.put(k, a.settings.get(k));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return o;
    }

    private Offer runningOffer(Account a) {
        // An offer runs while its end, parsed as UTC, is later than now. The first running offer
        // found in s.offers is returned.
        long now = System.currentTimeMillis();
        for (Offer o : s.offers.values()) if (o.userId == a.id && Store.parseUtc(o.end) > now) return o;
        return null;
    }

    private JSONObject offerRow(Offer o) {
        // If the shop account is gone, the row still builds, with an empty name and role and the
        // default image as logo.
        Account shop = s.accounts.get(o.userId);
        return obj("id", String.valueOf(o.id), "title", o.title, "shop", shop == null ? "" : shop.name,
                "logo", url(shop == null ? null : shop.avatar), "end", o.end, "role", shop == null ? "" : s.role(shop));
    }

    /** Stores a day's blocks: new base64 images become files, URLs of this server go back to paths. */
    private boolean setViews(Day d, JSONArray views) throws Exception {
        // The new list is built in full before old files are dropped, so an image kept by URL
        // survives. Example: old blocks hold files/days/5-7.jpg, and the new blocks are that
        // file's URL plus a base64 image. The result is files/days/5-7.jpg again plus a new
        // files/days/5-<id>.jpg, and the old file stays because it is in kept.
        JSONArray out = new JSONArray();
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            int tipo = v.optInt("tipo");
            String valor = v.optString("valor", "");
            if (tipo == 1) {
                // An http or https value is a link, such as one dayObject sent out; pathOf turns
                // one of this server back into its stored path.
                if (valor.startsWith("http://") || valor.startsWith("https://")) {
                    valor = pathOf(valor);
                } else {
                    byte[] bytes = base64(valor);
                    // An image block that is neither a link nor decodable makes the save fail with
                    // d.views unchanged.
                    if (bytes == null) return false;
                    valor = s.putFile("files/days/" + d.id + "-" + s.newId() + ".jpg", bytes, null);
                }
                kept.add(valor);
            }
            // posicion defaults to the block's index in the request and gravedad to 0; other keys
            // of a block are not stored.
            out.put(obj("tipo", tipo, "valor", valor, "posicion", v.optInt("posicion", i), "gravedad", v.optInt("gravedad", 0)));
        }
        for (int i = 0; i < d.views.length(); i++) {
            JSONObject old = d.views.getJSONObject(i);
            // Old image paths that no new block refers to are removed from s.files.
            if (old.optInt("tipo") == 1 && !kept.contains(old.optString("valor"))) s.files.remove(old.optString("valor"));
        }
        d.views = out;
        return true;
    }

    // ---- dispatch ----

    /** The referral link https://…/r/CODE: remembers the code for this client address (read by GET refer/). */
    Res invite(String code, String remote) {
        // A referral code is an account name. An unknown one gets 404 and nothing is kept.
        if (s.byName(code) == null) return msg(404, "Unknown referral code");
        // Keyed by client address. GET refer/ from that address reads the code back, and
        // useReferral removes it once an account has used it.
        s.referrals.put(remote, code);
        return Res.text(200, "Referral " + code + " kept for this device");
    }

    Res handle(Req r) throws Exception {
        // Called before any endpoint, the public ones included.
        s.syncData();
        String p = r.path;
        String m = r.method;
        // The HTTP status is 200 even in maintenance; the state itself is in "estado", as 503 or
        // 200.
        if (p.equals("server")) return Res.json(200, obj("estado", s.maintenance() ? 503 : 200));
        if (p.equals("refer") && m.equals("GET")) return Res.text(200, s.referrals.getOrDefault(r.remote, ""));
        // The endpoints from here to auth/logout answer without a signed-in caller, which is why
        // they come before the firebase_uid check.
        if (p.equals("auth/login") && m.equals("POST")) return login(r);
        if (p.equals("auth/login-antiguo") && m.equals("POST")) return loginAntiguo(r);
        if (p.equals("auth/signup") && m.equals("POST")) return signup(r);
        if (p.equals("password/create") && m.equals("POST")) return passwordCreate(r);
        if (p.startsWith("password/find/") && m.equals("GET")) return passwordFind(p.substring("password/find/".length()));
        if (p.equals("password/reset") && m.equals("POST")) return passwordReset(r);
        if (p.equals("account/updateuid") && m.equals("POST")) return updateUid(r);
        if (p.equals("day/first") && m.equals("GET")) return dayFirst(r);
        // Any user_id but "self" is served without a caller. "self" falls through to the
        // authenticated case, where me is set.
        if (p.equals("diary/user") && m.equals("GET") && !"self".equals(r.p("user_id"))) return diaryUser(r, null);
        // Logout succeeds even for a missing or unknown uid; a known account only loses its device
        // token.
        if (p.equals("auth/logout") && m.equals("POST")) {
            Account me = s.byUid(r.p("firebase_uid"));
            if (me != null) me.deviceToken = null;
            return msg(200, "Logged out");
        }

        Account me = s.byUid(r.p("firebase_uid"));
        if (me == null) return msg(401, "Unauthenticated");
        // Cases match the method and path joined by one space, for example "GET auth/user". Paths
        // that carry an id, such as comment/list/<day id>, can't match exactly and are tried after
        // the switch.
        switch (m + " " + p) {
            case "GET auth/user": return Res.json(200, userObject(me));
            case "GET account/avatar": return Res.text(200, url(me.avatar));
            case "POST account/avatar": return avatar(r, me);
            case "POST account/delete": s.deleteAccount(me); return msg(200, "Account deleted");
            case "POST account/description":
                // There is no blank check here: a missing description becomes null, and an
                // all-space one is stored as empty text.
                me.descripcion = r.p("description") == null ? null : r.p("description").trim();
                return msg(200, "Description updated");
            case "POST account/country": return country(r, me);
            case "POST account/lang":
                if (blank(r.p("lang"))) return msg(422, "No language");
                me.lang = r.p("lang").trim();
                return msg(200, "Language updated");
            case "POST account/save": return saveAccount(r, me);
            case "POST account/follow": return followUser(r, me);
            case "GET account/followers": {
                // Without user_id the count is the caller's own, sent as bare text such as "12".
                Account u = r.p("user_id") == null ? me : s.byId(r.p("user_id"));
                if (u == null) return msg(404, "User not found");
                return Res.text(200, String.valueOf(s.followersOf(u).size()));
            }
            case "GET account/panel": {
                // The reply is an array holding one object: userRow plus verification, role,
                // social links, web page and creation date.
                Account u = "self".equals(r.p("user_id")) ? me : s.byId(r.p("user_id"));
                if (u == null) return msg(404, "User not found");
                JSONObject o = userRow(u, me);
                o.put("f_verified", s.verified(u)).put("role", s.role(u)).put("social_networks", u.social)
                        .put("web_page", u.webPage == null ? JSONObject.NULL : u.webPage).put("created_at", u.createdAt);
                return Res.json(200, new JSONArray().put(o));
            }
            case "GET account/last-level": {
                long points = s.points(me);
                // The reply is built before lastLevel changes, so it carries the value stored by
                // the previous call. lastLevel then rises to the level of the current points and
                // never falls. Example: with 2 stored and points now at level 3, the reply says 2
                // and the next call says 3.
                Res res = Res.json(200, obj("lastLevel", me.lastLevel, "points", points));
                me.lastLevel = Math.max(me.lastLevel, Store.level(points));
                return res;
            }
            case "GET account/points": return Res.text(200, String.valueOf(s.points(me)));
            case "GET account/notifications": return Res.json(200, settings(me));
            case "POST account/notifications":
                // Only these four keys change, and only those present in the request. Each is
                // stored as "1" or "0", and the reply holds all settings.
                for (String k : new String[]{"offers", "new_chapter", "new_diary", "news"})
                    if (r.p(k) != null) me.settings.put(k, yesNo(fromYesNo(r.p(k))));
                return Res.json(200, settings(me));
            case "GET account/list_follows": {
                List<Account> list = new ArrayList<>();
                // search=followers lists the caller's followers. Any other value lists the
                // accounts the caller follows, in me.following order.
                if ("followers".equals(r.p("search"))) list.addAll(s.followersOf(me));
                else for (int id : me.following) list.add(s.accounts.get(id));
                return Res.json(200, page(list, r, 20, a -> userRow(a, me)));
            }
            case "GET account/list": {
                List<Account> list = new ArrayList<>(s.accounts.values());
                // Ranked by points, highest first, with ties by ascending id: ids 4 and 9 with 30
                // points each come in that order, both ahead of an account with 12 points.
                list.sort(Comparator.comparingLong((Account a) -> -s.points(a)).thenComparingInt(a -> a.id));
                return Res.json(200, page(list, r, 20, a -> userRow(a, me)));
            }
            case "GET news/list": return news(r);
            case "GET notification/list": {
                List<Notification> list = new ArrayList<>();
                // Inserting each match at the front reverses the Store's order, so the most
                // recently added notification comes first.
                for (Notification n : s.notifications) if (n.userId == me.id) list.add(0, n);
                return Res.json(200, page(list, r, 10, n -> obj("type", n.type, "value", n.value, "text", n.text,
                        "text2", n.text2, "created_at", n.createdAt)));
            }
            case "POST device": {
                if (blank(r.p("device_token"))) return msg(422, "No device token");
                me.deviceToken = r.p("device_token");
                // Besides storing the token, the reply lists the diaries and users the caller
                // follows, the notification settings and the country.
                JSONArray diaryTopics = new JSONArray();
                for (Diary d : s.diaries.values()) if (d.followers.contains(me.id)) diaryTopics.put(obj("diary_id", String.valueOf(d.id)));
                JSONArray userTopics = new JSONArray();
                for (int id : me.following) userTopics.put(obj("id_seguido", String.valueOf(id)));
                return Res.json(200, obj("notification_settings", settings(me), "diary_topics", diaryTopics,
                        "user_topics", userTopics, "country", me.country));
            }
            case "GET anuncio": return anuncio(me);
            case "POST anuncio/clic": {
                // The id must name an ad in the "ads" array of s.data. Clicks are counted per
                // trimmed id, starting at 1.
                JSONObject ad = ad(r.p("anuncio_id"));
                if (ad == null) return msg(404, "Ad not found");
                String id = r.p("anuncio_id").trim();
                s.adClicks.put(id, s.adClicks.getOrDefault(id, 0) + 1);
                return msg(200, "Click saved");
            }
            case "POST report/create": {
                if (blank(r.p("text")) || blank(r.p("reported"))) return msg(422, "Nothing to report");
                Report rep = new Report();
                rep.id = s.newId();
                rep.userId = me.id;
                rep.reported = r.p("reported");
                rep.text = r.p("text");
                rep.createdAt = Store.now();
                s.reports.add(rep);
                return msg(201, "Report created");
            }
            case "GET diary/list": return diaryList(r);
            case "GET diary/follows": {
                List<Diary> list = new ArrayList<>();
                for (Diary d : s.diaries.values()) if (d.followers.contains(me.id)) list.add(d);
                // Followed diaries come with the most recently updated first.
                list.sort(byUpdated());
                return Res.json(200, page(list, r, 10, this::diaryRow));
            }
            case "GET diary/user": return diaryUser(r, me);
            case "GET diary/trends": return trends(r);
            case "GET diary/suggestions": {
                List<Diary> list = new ArrayList<>(s.diaries.values());
                // Returns the top 20 by total visits, highest first, ties by lower id. This list
                // ignores offset and limit.
                list.sort(Comparator.comparingInt((Diary d) -> -s.visitas(d)).thenComparingInt(d -> d.id));
                JSONArray a = new JSONArray();
                for (int i = 0; i < list.size() && i < 20; i++) {
                    Account o = s.owner(list.get(i));
                    a.put(obj("title", list.get(i).title, "usuario", o == null ? "" : o.name));
                }
                return Res.json(200, a);
            }
            case "POST diary/create": return diaryCreate(r, me);
            case "GET diary/get": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                JSONObject o = diaryRow(d);
                o.put("lang", d.lang).put("image", url(d.image)).put("owner", yesNo(d.ownerId == me.id))
                        .put("seguido", yesNo(d.followers.contains(me.id)));
                return Res.json(200, o);
            }
            case "POST diary/edit": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                if (d.ownerId != me.id) return msg(403, "Not your diary");
                // A blank field keeps its value. updatedAt is bumped even when nothing changed.
                if (!blank(r.p("title"))) d.title = r.p("title").trim();
                if (!blank(r.p("specie"))) d.specie = r.p("specie").trim();
                if (!blank(r.p("lang"))) d.lang = r.p("lang").trim();
                d.updatedAt = Store.now();
                return msg(200, "Diary updated");
            }
            case "POST diary/editimg": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                if (d.ownerId != me.id) return msg(403, "Not your diary");
                byte[] bytes = base64(r.p("image"));
                if (bytes == null) return msg(422, "No image");
                // The old file is removed before the new one is stored under a fresh name, so the
                // URL changes with each upload.
                s.files.remove(d.image);
                d.image = s.putFile("files/diaries/" + d.id + "-" + s.newId() + ".jpg", bytes, null);
                d.updatedAt = Store.now();
                return Res.json(200, obj("message", "Image updated", "image", url(d.image)));
            }
            case "POST diary/follow": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                // Toggle: remove reports whether the caller was a follower, so a follower is
                // removed and anyone else is added. The reply is "1" when the caller now follows.
                boolean now = !d.followers.remove(me.id);
                if (now) d.followers.add(me.id);
                return Res.text(200, yesNo(now));
            }
            case "POST diary/delete": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                if (d.ownerId != me.id) return msg(403, "Not your diary");
                return Res.json(200, obj("message", "Diary deleted", "contenido", s.deleteDiary(d)));
            }
            case "GET day/count": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                return Res.text(200, String.valueOf(s.daysOf(d).size()));
            }
            case "GET day/list": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                List<Day> list = s.daysOf(d);
                // posicion is the index in the whole list, so at offset 20 the first row has
                // posicion 20.
                return Res.json(200, page(list, r, 20, x -> dayRow(x, d, me, list.indexOf(x), list.size())));
            }
            case "GET day/show2": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                List<Day> list = s.daysOf(d);
                // posicion is 0-based into s.daysOf. A missing, non-numeric or out-of-range value
                // gives 404.
                int pos = intOr(r.p("posicion"), -1);
                if (pos < 0 || pos >= list.size()) return msg(404, "Day not found");
                return Res.json(200, dayObject(list.get(pos), me));
            }
            case "GET day/show": {
                Day d = s.day(r.p("day_id"));
                if (d == null) return msg(404, "Day not found");
                return Res.json(200, dayObject(d, me));
            }
            case "POST day/create": return dayCreate(r, me);
            case "POST day/create2": return dayCreate2(r, me);
            case "POST day/edit": return dayEdit(r, me);
            case "POST day/like": {
                Day d = s.day(r.p("day_id"));
                if (d == null) return msg(404, "Day not found");
                Account owner = s.owner(d);
                // Toggles the like. Only a new like adds an activity entry (diary id, time), which
                // trends counts, and notifies the owner unless they like their own day. The owner
                // gains 2 points on a like and loses 2 on an unlike, so liking then unliking nets
                // 0.
                boolean now = !d.likes.remove(me.id);
                if (now) {
                    d.likes.add(me.id);
                    s.activity.add(new long[]{d.diaryId, System.currentTimeMillis()});
                    if (owner != me) s.notify(owner, "like", String.valueOf(d.diaryId), d.titulo, me.name);
                }
                s.earn(owner, now ? 2 : -2);
                return Res.text(200, yesNo(now));
            }
            case "POST day/delete": {
                Day d = s.day(r.p("day_id"));
                if (d == null) return msg(404, "Day not found");
                // Only the owner of the day's diary may delete it.
                if (s.owner(d) != me) return msg(403, "Not your diary");
                return Res.json(200, obj("message", "Day deleted", "contenido", s.deleteDay(d)));
            }
            case "POST day/visit": {
                Diary d = s.diary(r.p("diary_id"));
                if (d == null) return msg(404, "Diary not found");
                List<Day> list = s.daysOf(d);
                int pos = intOr(r.p("index"), -1);
                // An index outside the diary's days gets 200 and nothing is counted.
                if (pos < 0 || pos >= list.size()) return msg(200, "No day at that index");
                // A visit adds one to the day's count, marks the caller as a reader (dayRow's
                // "leido") and adds an activity entry for trends.
                list.get(pos).visitas++;
                list.get(pos).readers.add(me.id);
                s.activity.add(new long[]{d.id, System.currentTimeMillis()});
                return msg(200, "Visit saved");
            }
            case "POST comment/create": return commentCreate(r, me);
            case "POST comment/delete": {
                Comment c = s.comments.get(intOr(r.p("comment_id"), -1));
                if (c == null) return msg(404, "Comment not found");
                // The comment's author or the owner of the diary holding its day may delete it.
                if (c.userId != me.id && s.owner(s.days.get(c.dayId)) != me) return msg(403, "Not your comment");
                s.deleteComment(c);
                return msg(200, "Comment deleted");
            }
            case "POST reply/create": return replyCreate(r, me);
            case "POST reply/delete": {
                Reply rp = s.replies.get(intOr(r.p("reply_id"), -1));
                if (rp == null) return msg(404, "Reply not found");
                Comment c = s.comments.get(rp.commentId);
                // The reply's author may delete it, and so may the owner of the diary of its
                // comment's day. If that comment is gone, only the author can.
                if (rp.userId != me.id && (c == null || s.owner(s.days.get(c.dayId)) != me)) return msg(403, "Not your reply");
                s.deleteReply(rp);
                return msg(200, "Reply deleted");
            }
            case "POST offers/create": return offerCreate(r, me);
            case "GET offers/list": {
                List<Offer> list = new ArrayList<>();
                long now = System.currentTimeMillis();
                // mine=1 lists all the caller's offers, ended ones too; otherwise only running
                // offers of all shops are listed. Inserting at the front gives the reverse of
                // s.offers' iteration order.
                boolean mine = fromYesNo(r.p("mine"));
                for (Offer o : s.offers.values())
                    if (mine ? o.userId == me.id : Store.parseUtc(o.end) > now) list.add(0, o);
                return Res.json(200, page(list, r, 10, this::offerRow));
            }
            case "GET offers/show": {
                // The id may come as offer_id or, when that is absent, as id.
                Offer o = s.offers.get(intOr(r.p("offer_id") != null ? r.p("offer_id") : r.p("id"), -1));
                if (o == null) return msg(404, "Offer not found");
                JSONObject row = offerRow(o);
                row.put("description", o.description).put("link", o.link).put("code", o.code)
                        .put("created_at", o.createdAt).put("shop_id", String.valueOf(o.userId))
                        .put("owner", yesNo(o.userId == me.id));
                return Res.json(200, row);
            }
            case "POST offers/delete": {
                Offer o = s.offers.get(intOr(r.p("offer_id") != null ? r.p("offer_id") : r.p("id"), -1));
                if (o == null) return msg(404, "Offer not found");
                if (o.userId != me.id) return msg(403, "Not your offer");
                s.offers.remove(o.id);
                return msg(200, "Offer deleted");
            }
        }
        if (p.startsWith("comment/list/") && m.equals("GET")) {
            // The day id is the text after "comment/list/".
            Day d = s.day(p.substring("comment/list/".length()));
            if (d == null) return msg(404, "Day not found");
            JSONArray a = new JSONArray();
            for (Comment c : s.commentsOf(d)) {
                Account u = s.accounts.get(c.userId);
                // Ids and counts are sent as strings. The top-level user_id is the caller's own
                // id.
                a.put(obj("id", String.valueOf(c.id), "text", c.text, "created_at", c.createdAt, "user", u.name,
                        "user_id", String.valueOf(u.id), "replies", String.valueOf(s.repliesOf(c).size()),
                        "verified", String.valueOf(s.verified(u))));
            }
            return Res.json(200, obj("user_id", String.valueOf(me.id), "comments", a));
        }
        if (p.startsWith("reply/list/") && m.equals("GET")) {
            // A non-numeric comment id is looked up as -1 and gives 404.
            Comment c = s.comments.get(intOr(p.substring("reply/list/".length()), -1));
            if (c == null) return msg(404, "Comment not found");
            JSONArray a = new JSONArray();
            for (Reply rp : s.repliesOf(c)) {
                Account u = s.accounts.get(rp.userId);
                a.put(obj("id", String.valueOf(rp.id), "text", rp.text, "created_at", rp.createdAt, "user", u.name,
                        "user_id", String.valueOf(u.id), "verified", String.valueOf(s.verified(u))));
            }
            return Res.json(200, obj("user_id", String.valueOf(me.id), "replies", a));
        }
        if (p.startsWith("topics/getsubscribers/") && m.equals("GET")) return subscribers(p.substring("topics/getsubscribers/".length()), me);
        return msg(404, "No such endpoint: " + m + " /api/v2/" + p);
    }

    // ---- sign-in and password ----

    private void useReferral(Account a, String ref, String remote) {
        // ref must name an existing account other than a itself, otherwise it is ignored. When a
        // referral is used, the code remembered for this address is dropped.
        if (!blank(ref) && s.byName(ref) != null && s.byName(ref) != a) {
            a.referredBy = s.byName(ref).name;
            s.referrals.remove(remote);
        }
    }

    private Res login(Req r) {
        // No password is checked here: any non-blank email gets an answer. The first login with a
        // new email creates its account with the optional name, language and referral.
        String email = r.p("email");
        if (blank(email)) return msg(401, "No email");
        Account a = s.byEmail(email);
        if (a == null) {
            a = s.newAccount(email.trim(), blank(r.p("name")) ? null : r.p("name").trim());
            if (!blank(r.p("lang"))) a.lang = r.p("lang");
            useReferral(a, r.p("ref"), r.remote);
        }
        // firebase_uid is empty text for an account that has none yet.
        return Res.json(200, obj("firebase_uid", a.firebaseUid == null ? "" : a.firebaseUid, "id", String.valueOf(a.id), "name", a.name));
    }

    private Res loginAntiguo(Req r) {
        // name may be an email or a username; the email is tried first.
        String name = r.p("name");
        Account a = s.byEmail(name);
        if (a == null) a = s.byName(name);
        if (a == null) return msg(404, "User not found");
        String password = r.p("password") == null ? "" : r.p("password");
        // A stored password must match exactly. An account with neither a password nor a Firebase
        // uid takes the given one, even an empty one. The message tells which kind the account is.
        if (a.password != null && !a.password.equals(password)) return msg(401, "Wrong password");
        if (a.password == null && a.firebaseUid == null) a.password = password;   // an old account moving to Firebase
        return msg(200, a.firebaseUid != null ? "User using firebase" : "User migrated");
    }

    private Res signup(Req r) {
        String name = r.p("name"), email = r.p("email"), password = r.p("password");
        // The checks run in this order and the first failure decides: missing fields or an email
        // without @ (422), name or email taken (422), confirmation mismatch or fewer than 8
        // characters (422), terms sent but not 1 or true (422), unknown referral (404).
        if (blank(name) || blank(email) || !email.contains("@") || blank(password)) return msg(422, "Missing fields");
        if (s.byEmail(email) != null || s.byName(name) != null) return msg(422, "User or email in use");
        if (!password.equals(r.p("password_confirmation")) || password.length() < 8) return msg(422, "Bad password");
        if (r.p("terms") != null && !fromYesNo(r.p("terms"))) return msg(422, "Terms not accepted");
        String ref = r.p("referral");
        if (!blank(ref) && s.byName(ref) == null) return msg(404, "Referral not found");
        Account a = s.newAccount(email.trim(), name.trim());
        a.password = password;
        if (!blank(r.p("lang"))) a.lang = r.p("lang");
        useReferral(a, ref, r.remote);
        return Res.json(201, obj("message", "User created", "id", String.valueOf(a.id)));
    }

    private Res passwordCreate(Req r) {
        String email = r.p("email");
        if (blank(email) || !email.contains("@")) return msg(422, "Email not valid");
        if (s.byEmail(email) == null) return msg(404, "Email not found");
        // Any earlier code for this email, in any case, is dropped first, so an email holds at
        // most one code.
        s.resetCodes.values().removeIf(v -> v[0].equalsIgnoreCase(email.trim()));
        String code;
        // Codes run from 100000 to 999999 and are drawn again while taken. Each is stored with the
        // email and the creation time in milliseconds, and the code is not sent in the reply.
        do code = String.valueOf(100000 + random.nextInt(900000)); while (s.resetCodes.containsKey(code));
        s.resetCodes.put(code, new String[]{email.trim(), String.valueOf(System.currentTimeMillis())});
        return msg(200, "Reset code created");
    }

    private String[] liveCode(String code) {
        String[] v = code == null ? null : s.resetCodes.get(code.trim());
        // Codes older than one hour (3,600,000 ms) count as missing, but they are not removed
        // here.
        if (v == null || System.currentTimeMillis() - Long.parseLong(v[1]) > 3600_000L) return null;
        return v;
    }

    private Res passwordFind(String code) {
        String[] v = liveCode(code);
        if (v == null) return msg(404, "Invalid code");
        return Res.json(200, obj("message", "Code valid", "email", v[0]));
    }

    private Res passwordReset(Req r) {
        String[] v = liveCode(r.p("token"));
        String email = r.p("email");
        // The token must be live and belong to this email, compared ignoring case. The password
        // rules are signup's.
        if (v == null || email == null || !v[0].equalsIgnoreCase(email.trim())) return msg(404, "Invalid email or code");
        String password = r.p("password");
        if (password == null || !password.equals(r.p("password_confirmation")) || password.length() < 8) return msg(422, "Bad password");
        Account a = s.byEmail(email);
        if (a == null) return msg(404, "Email not found");
        a.password = password;
        // The code is removed only after a successful change, so a failed attempt can retry with
        // it within the hour.
        s.resetCodes.remove(r.p("token").trim());
        return msg(200, "Password changed");
    }

    private Res updateUid(Req r) {
        String uid = r.p("firebase_uid"), email = r.p("email");
        if (blank(uid) || blank(email)) return msg(422, "Missing uid or email");
        Account a = s.byEmail(email);
        if (a == null) a = s.newAccount(email.trim(), null);
        // A uid belongs to one account at a time: any other account holding it loses it first. An
        // unknown email gets a new account.
        for (Account x : s.accounts.values()) if (uid.equals(x.firebaseUid)) x.firebaseUid = null;
        a.firebaseUid = uid;
        return msg(200, "UID updated");
    }

    // ---- account ----

    private Res avatar(Req r, Account me) {
        byte[] bytes = base64(r.p("avatar"));
        if (bytes == null) return msg(422, "No image");
        s.files.remove(me.avatar);
        me.avatar = s.putFile("files/avatars/" + me.id + "-" + s.newId() + ".jpg", bytes, null);
        return Res.json(200, obj("message", "Avatar updated", "avatar", url(me.avatar)));
    }

    private Res country(Req r, Account me) {
        if (blank(r.p("country"))) return msg(422, "No country");
        // Stored trimmed and upper-cased in the root locale: " es " becomes "ES".
        me.country = r.p("country").trim().toUpperCase(java.util.Locale.ROOT);
        return Res.json(200, obj("message", "Country updated", "country", me.country));
    }

    private Res saveAccount(Req r, Account me) {
        // Unverified accounts can't change their profile.
        if (!s.active(me)) return msg(403, "Account not verified");
        String username = r.p("username");
        if (!blank(username)) {
            Account other = s.byName(username);
            // A name taken by someone else ends the save with status 200 and "User exists", before
            // any field changes.
            if (other != null && other != me) return msg(200, "User exists");
            me.name = username.trim();
        }
        // Unlike the username, a blank fullname, gender or web page clears the stored value to
        // null.
        me.fullname = blank(r.p("fullname")) ? null : r.p("fullname").trim();
        me.gender = blank(r.p("gender")) ? null : r.p("gender").trim();
        me.webPage = blank(r.p("web_page")) ? null : r.p("web_page").trim();
        // Social links are read only from a JSON body's "social" object; without one they are
        // kept.
        JSONObject social = r.json != null ? r.json.optJSONObject("social") : null;
        if (social != null) me.social = social;
        return msg(200, "Account saved");
    }

    private Res followUser(Req r, Account me) {
        Account u = s.byId(r.p("user_id"));
        if (u == null) return msg(404, "User not found");
        if (u == me) return msg(403, "Can't follow yourself");
        // Toggle: remove reports whether the caller followed u. Only a new follow notifies u. u
        // gains 3 points on a follow and loses 3 on an unfollow.
        boolean now = !me.following.remove(u.id);
        if (now) {
            me.following.add(u.id);
            s.notify(u, "follow", String.valueOf(me.id), me.name, "");
        }
        s.earn(u, now ? 3 : -3);
        return Res.text(200, yesNo(now));
    }

    private Res news(Req r) {
        JSONArray items = s.data.optJSONArray("news");
        List<JSONObject> list = new ArrayList<>();
        // Entries of the "news" array of s.data that are not objects are skipped.
        if (items != null) for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null) list.add(items.optJSONObject(i));
        // Sorted by created_at as text, newest first, which is date order for yyyy-MM-dd HH:mm:ss
        // values. Items without a date use server.startedAt.
        list.sort(Comparator.comparing((JSONObject o) -> o.optString("created_at", server.startedAt)).reversed());
        // A missing or JSON null link is sent as null.
        return Res.json(200, page(list, r, 10, o -> obj("titulo", o.optString("titulo"), "description", o.optString("description"),
                "link", o.isNull("link") ? null : o.optString("link"), "created_at", o.optString("created_at", server.startedAt))));
    }

    private JSONObject ad(String id) {
        JSONArray ads = s.data.optJSONArray("ads");
        if (ads == null || id == null) return null;
        for (int i = 0; i < ads.length(); i++) {
            JSONObject a = ads.optJSONObject(i);
            // An ad's id is its "id" field or, when it has none, its 1-based position: the third
            // ad without an id is "3".
            if (a != null && String.valueOf(a.optInt("id", i + 1)).equals(id.trim())) return a;
        }
        return null;
    }

    /** The next ad this account has not been shown; 404 when none is left (the app then checks its level). */
    private Res anuncio(Account me) {
        JSONArray ads = s.data.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject a = ads.optJSONObject(i);
            if (a == null) continue;
            String id = String.valueOf(a.optInt("id", i + 1));
            // adsShown.add is false for an ad already shown, so each account gets each ad once, in
            // array order.
            if (!me.adsShown.add(id)) continue;
            String img = a.optString("imagen", "");
            // A relative image path becomes a URL of this server with any leading slash dropped;
            // http links pass through.
            if (!img.startsWith("http")) img = url(img.startsWith("/") ? img.substring(1) : img);
            return Res.json(200, obj("id", Integer.parseInt(id), "imagen", img, "enlace", a.optString("enlace", "")));
        }
        return msg(404, "No ad");
    }

    private Res subscribers(String topic, Account me) {
        // Offer topics are "ofertas" and any topic starting with "offers". For these, the caller
        // must be a shop without a running offer, or the reply is 403 or 455.
        boolean offers = topic.equals("ofertas") || topic.startsWith("offers");
        if (offers) {
            if (!Store.isShop(s.role(me))) return msg(403, "Not a shop");
            if (runningOffer(me) != null) return msg(455, "Only one offer at a time");
        }
        int n = 0;
        for (Account a : s.accounts.values()) {
            // Only accounts with a device token are counted.
            if (a.deviceToken == null) continue;
            boolean sub;
            // For offers-ES, accounts with offers set to "1" and country ES (any case) count;
            // substring(7) is the text after "offers-". news-<country> works the same way with the
            // news setting.
            if (offers) sub = "1".equals(a.settings.get("offers"))
                    && (!topic.startsWith("offers-") || topic.substring(7).equalsIgnoreCase(a.country));
            else if (topic.startsWith("news")) sub = "1".equals(a.settings.get("news"))
                    && (!topic.startsWith("news-") || topic.substring(5).equalsIgnoreCase(a.country));
            else if (topic.startsWith("diary-")) {
                // diary-<id> counts the diary's followers with new_chapter on, and user-<id> the
                // user's followers with new_diary on. main counts each account with a token, and
                // any other topic counts none.
                Diary d = s.diary(topic.substring(6));
                sub = d != null && d.followers.contains(a.id) && "1".equals(a.settings.get("new_chapter"));
            } else if (topic.startsWith("user-"))
                sub = a.following.contains(intOr(topic.substring(5), -1)) && "1".equals(a.settings.get("new_diary"));
            else sub = topic.equals("main");
            if (sub) n++;
        }
        return Res.text(200, String.valueOf(n));
    }

    // ---- diaries ----

    private static Comparator<Diary> byUpdated() {
        // reversed applies to the whole chain: latest updatedAt first, and on equal dates the
        // higher id first.
        return Comparator.comparing((Diary d) -> d.updatedAt).thenComparingInt(d -> d.id).reversed();
    }

    private static boolean has(String field, String q) {
        // q must already be lower-case, and a null field never matches.
        return field != null && field.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    private Res diaryList(Req r) {
        String q = r.p("busqueda");
        // A blank query or "*" means no text filter. Otherwise the query is matched, ignoring
        // case, against title, species and owner name.
        q = blank(q) || q.trim().equals("*") ? null : q.trim().toLowerCase(java.util.Locale.ROOT);
        String lang = r.p("lang");
        List<Diary> list = new ArrayList<>();
        for (Diary d : s.diaries.values()) {
            Account o = s.owner(d);
            if (q != null && !has(d.title, q) && !has(d.specie, q) && !(o != null && has(o.name, q))) continue;
            if (!blank(lang) && !lang.trim().equalsIgnoreCase(d.lang)) continue;
            list.add(d);
        }
        String orderBy = r.p("orderBy") == null ? "" : r.p("orderBy");
        final String query = q;
        Comparator<Diary> c;
        switch (orderBy) {
            case "visitas": c = Comparator.comparingInt(s::visitas); break;
            case "likes": c = Comparator.comparingInt(s::likes); break;
            case "seguidos": c = Comparator.comparingInt(d -> d.followers.size()); break;
            // relevancia scores 3 for a title match, 2 for species and 1 for owner name: "ant" on
            // title "Ant nest" with species "Lasius" scores 3. Ties go by likes plus visits plus
            // followers.
            case "relevancia": c = Comparator.comparingInt((Diary d) -> query == null ? 0
                    : (has(d.title, query) ? 3 : 0) + (has(d.specie, query) ? 2 : 0)
                    + (s.owner(d) != null && has(s.owner(d).name, query) ? 1 : 0))
                    .thenComparingInt(d -> s.likes(d) + s.visitas(d) + d.followers.size()); break;
            // A missing or unknown orderBy sorts by updatedAt.
            default: c = Comparator.comparing((Diary d) -> d.updatedAt);
        }
        c = c.thenComparingInt(d -> d.id);
        // The order is descending unless orderDir is asc, and the id tiebreak flips with it.
        if (!"asc".equalsIgnoreCase(r.p("orderDir"))) c = c.reversed();
        list.sort(c);
        return Res.json(200, page(list, r, 20, this::diaryRow));
    }

    private Res diaryUser(Req r, Account me) {
        // me is null on the public route, which never receives "self".
        Account u = "self".equals(r.p("user_id")) ? me : s.byId(r.p("user_id"));
        if (u == null) return msg(404, "User not found");
        List<Diary> list = s.diariesOf(u);
        list.sort(byUpdated());
        return Res.json(200, page(list, r, 20, this::diaryRow));
    }

    private Res trends(Req r) {
        // The trend window is seven days (604,800,000 ms).
        long since = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        String lang = r.p("lang");
        List<Diary> list = new ArrayList<>();
        for (Diary d : s.diaries.values())
            if (!s.daysOf(d).isEmpty() && (blank(lang) || lang.trim().equalsIgnoreCase(d.lang))) list.add(d);
        java.util.Map<Integer, Integer> score = new java.util.HashMap<>();
        // A diary's score is its number of activity entries in the window: one per like and per
        // visit recorded by day/like and day/visit.
        for (long[] a : s.activity) if (a[1] >= since) score.merge((int) a[0], 1, Integer::sum);
        // Highest score first, then latest updatedAt, then higher id.
        list.sort(Comparator.comparingInt((Diary d) -> score.getOrDefault(d.id, 0))
                .thenComparing(d -> d.updatedAt).thenComparingInt(d -> d.id).reversed());
        return Res.json(200, page(list, r, 10, this::diaryRow));
    }

    private Res diaryCreate(Req r, Account me) {
        if (!s.active(me)) return msg(403, "Account not verified");
        if (blank(r.p("title")) || blank(r.p("specie"))) return msg(422, "Missing title or species");
        Diary d = new Diary();
        d.id = s.newId();
        d.ownerId = me.id;
        d.title = r.p("title").trim();
        d.specie = r.p("specie").trim();
        // Without lang, the diary takes the caller's language.
        d.lang = blank(r.p("lang")) ? me.lang : r.p("lang").trim();
        byte[] bytes = base64(r.p("image"));
        // The image is optional, but one that is sent and can't be decoded refuses the request
        // before the diary is stored.
        if (r.p("image") != null && !blank(r.p("image")) && bytes == null) return msg(422, "Image is not base64");
        if (bytes != null) d.image = s.putFile("files/diaries/" + d.id + "-" + s.newId() + ".jpg", bytes, null);
        d.createdAt = d.updatedAt = Store.now();
        s.diaries.put(d.id, d);
        // The creator gains 5 points, and each follower of the creator is notified.
        s.earn(me, 5);
        for (Account f : s.followersOf(me)) s.notify(f, "diary_created", String.valueOf(d.id), me.name, d.title);
        return Res.json(201, obj("message", "Diary created", "diary_id", String.valueOf(d.id)));
    }

    // ---- days ----

    private Res dayFirst(Req r) {
        // This route is public: no caller is needed.
        Diary d = s.diary(r.p("diary_id"));
        if (d == null) return msg(404, "Diary not found");
        List<Day> list = s.daysOf(d);
        // A diary without days answers with the bare text "0" instead of an object.
        if (list.isEmpty()) return Res.text(200, "0");
        Day first = list.get(0);
        return Res.json(200, obj("fecha", first.fecha, "dia", Store.dayNumber(first), "id", String.valueOf(first.id)));
    }

    private static boolean isInt(String v) {
        // Allows an optional minus sign and digits, with spaces around: " 7 " and "-2" pass, "+3"
        // and "7a" don't.
        return v != null && v.trim().matches("-?\\d+");
    }

    private Res dayCreate(Req r, Account me) {
        if (!s.active(me)) return msg(403, "Account not verified");
        Diary diary = s.diary(r.p("diary_id"));
        // Another account's diary is answered like a missing one, with 404.
        if (diary == null || diary.ownerId != me.id) return msg(404, "Diary not found");
        if (blank(r.p("title")) || !isInt(r.p("day")) || blank(r.p("fecha"))) return msg(422, "Missing title, day or date");
        // The day starts without blocks and unpublished; day/create2 later stores them and
        // publishes it.
        Day d = new Day();
        d.id = s.newId();
        d.diaryId = diary.id;
        d.titulo = r.p("title").trim();
        d.dia = r.p("day").trim();
        d.fecha = r.p("fecha").trim();
        d.createdAt = Store.now();
        s.days.put(d.id, d);
        diary.updatedAt = d.createdAt;
        return Res.json(201, obj("message", "Day created", "day_id", String.valueOf(d.id)));
    }

    private void publish(Day d, Account me) {
        Diary diary = s.diaries.get(d.diaryId);
        // updatedAt is bumped on every save, but points and notices come once, because published
        // stops later calls here. Example: create2 gives the owner 10 points and notifies the
        // followers, and a later edit only bumps the date.
        diary.updatedAt = Store.now();
        if (d.published) return;
        d.published = true;
        s.earn(me, 10);
        // The author is skipped even if they follow their own diary.
        for (int f : diary.followers)
            if (f != me.id) s.notify(s.accounts.get(f), "day_created", String.valueOf(diary.id), diary.title, d.titulo);
    }

    private Res dayCreate2(Req r, Account me) throws Exception {
        if (!s.active(me)) return msg(403, "Account not verified");
        Day d = s.day(r.p("day_id"));
        if (d == null || s.owner(d) != me) return msg(404, "Day not found");
        // Blocks come only from the JSON body's "views" array.
        JSONArray views = r.json != null ? r.json.optJSONArray("views") : null;
        if (views == null) return msg(422, "No views");
        // setViews runs before publish, so a failed image leaves an unpublished day unpublished.
        if (!setViews(d, views)) return msg(422, "Image is not base64");
        publish(d, me);
        return Res.json(200, obj("message", "Day saved", "day_id", String.valueOf(d.id)));
    }

    private Res dayEdit(Req r, Account me) throws Exception {
        Day d = s.day(r.p("day_id"));
        if (d == null) return msg(404, "Day not found");
        if (s.owner(d) != me) return msg(403, "Not your diary");
        // The day number is checked before any change, so a bad one leaves everything as it was.
        if (r.p("day") != null && !isInt(r.p("day"))) return msg(422, "Day is not a number");
        JSONArray views = r.json != null ? r.json.optJSONArray("views") : null;
        // Views are optional here. When they are sent and an image fails, the title, day and date
        // are not applied either.
        if (views != null && !setViews(d, views)) return msg(422, "Image is not base64");
        if (!blank(r.p("title"))) d.titulo = r.p("title").trim();
        if (r.p("day") != null) d.dia = r.p("day").trim();
        if (!blank(r.p("fecha"))) d.fecha = r.p("fecha").trim();
        // Edits also publish, so a day never saved through create2 is published by its first edit.
        publish(d, me);
        return Res.json(200, obj("message", "Day updated", "day_id", String.valueOf(d.id)));
    }

    // ---- comments and replies ----

    private Res commentCreate(Req r, Account me) {
        if (!s.active(me)) return msg(403, "Account not verified");
        Day d = s.day(r.p("day_id"));
        if (d == null) return msg(404, "Day not found");
        if (blank(r.p("text"))) return msg(422, "Empty comment");
        Comment c = new Comment();
        c.id = s.newId();
        c.dayId = d.id;
        c.userId = me.id;
        c.text = r.p("text").trim();
        c.createdAt = Store.now();
        s.comments.put(c.id, c);
        // The commenter gains 1 point. The diary's owner is notified unless commenting on their
        // own day.
        s.earn(me, 1);
        Account owner = s.owner(d);
        if (owner != me) s.notify(owner, "comment", String.valueOf(d.id), me.name, c.text);
        return Res.json(201, obj("message", "Comment created", "comment_id", String.valueOf(c.id)));
    }

    private Res replyCreate(Req r, Account me) {
        if (!s.active(me)) return msg(403, "Account not verified");
        Comment c = s.comments.get(intOr(r.p("comment_id"), -1));
        if (c == null) return msg(404, "Comment not found");
        if (blank(r.p("text"))) return msg(422, "Empty reply");
        Reply rp = new Reply();
        rp.id = s.newId();
        rp.commentId = c.id;
        rp.userId = me.id;
        rp.text = r.p("text").trim();
        rp.createdAt = Store.now();
        s.replies.put(rp.id, rp);
        // The comment's author is notified unless replying to themselves; replies earn no points.
        if (c.userId != me.id) s.notify(s.accounts.get(c.userId), "reply", String.valueOf(c.id), me.name, rp.text);
        return Res.json(201, obj("message", "Reply created", "reply_id", String.valueOf(rp.id)));
    }

    // ---- offers ----

    private Res offerCreate(Req r, Account me) {
        if (!s.active(me)) return msg(403, "Account not verified");
        // A non-shop gets 404 here, where subscribers answers 403.
        if (!Store.isShop(s.role(me))) return msg(404, "No shop");
        if (runningOffer(me) != null) return msg(455, "Only one offer at a time");
        // end must parse to a non-zero time by Store.parseUtc. An end in the past is stored, but
        // such an offer never counts as running.
        if (blank(r.p("title")) || blank(r.p("link")) || blank(r.p("description")) || Store.parseUtc(r.p("end")) == 0)
            return msg(422, "Missing title, link, description or end");
        Offer o = new Offer();
        o.id = s.newId();
        o.userId = me.id;
        o.title = r.p("title").trim();
        o.link = r.p("link").trim();
        // code is optional and stored as empty text when absent.
        o.code = r.p("code") == null ? "" : r.p("code").trim();
        o.description = r.p("description").trim();
        o.end = r.p("end").trim();
        o.createdAt = Store.now();
        s.offers.put(o.id, o);
        // Every other account with offers set to "1" is notified, whatever its country.
        for (Account a : s.accounts.values())
            if (a != me && "1".equals(a.settings.get("offers"))) s.notify(a, "offer", String.valueOf(o.id), me.name, o.title);
        return Res.json(201, obj("message", "Offer created", "offer_id", String.valueOf(o.id)));
    }
}
