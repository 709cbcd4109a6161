/*
 * Store: the local server's state, held in memory (one instance per LocalServer).
 * Accounts (keyed by id, found by firebase_uid, email or name), diaries, days and their content
 * blocks, likes, visits, follows of users and diaries, comments, replies, reports,
 * notifications, offers, ad impressions and clicks, password-reset codes, referral codes and the
 * stored files (images sent as base64, and bytes the storage replacement puts). Plus the
 * read-only data given at start (see LocalServer for its format), read live from `data`.
 * Endpoint logic is in Api; tests read state through the plain getters at the bottom.
 *
 * Points an account earns (added to the "points" the data file may give it):
 * diary created +5, day published +10, like received +2, comment written +1, follower +3
 * (undone when the like, follow or item goes).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Store {

    /** One account. Read-only parts (role, active, f_verified, base points) come from the data file. */
    public static class Account {
        public int id;
        public String firebaseUid;
        public String email;
        public String name;
        public String password;
        public String fullname, gender, webPage, descripcion;
        public JSONObject social = new JSONObject();
        public String avatar;              // stored file path, null = default avatar
        public String lang = "en";
        public String country;             // null until account/country
        public int earned;                 // points earned by activity
        public int lastLevel = 1;
        public String deviceToken;
        public final Map<String, String> settings = new LinkedHashMap<>();
        public String referredBy;
        public String createdAt;
        public final Set<Integer> following = new LinkedHashSet<>();   // account ids this one follows
        public final Set<String> adsShown = new HashSet<>();
    }

    public static class Diary {
        public int id, ownerId;
        public String title, specie, lang, image;   // image = stored file path
        public String createdAt, updatedAt;
        public final Set<Integer> followers = new LinkedHashSet<>();
    }

    public static class Day {
        public int id, diaryId;
        public String titulo, dia, fecha;          // dia as sent (an integer), fecha dd/MM/yyyy
        public String createdAt;
        public JSONArray views = new JSONArray();   // {tipo, valor, posicion, gravedad}; images hold file paths
        public boolean published;                   // create2 (or edit) has set its content
        public final Set<Integer> likes = new LinkedHashSet<>();
        public int visitas;
        public final Set<Integer> readers = new HashSet<>();
    }

    public static class Comment {
        public int id, dayId, userId;
        public String text, createdAt;
    }

    public static class Reply {
        public int id, commentId, userId;
        public String text, createdAt;
    }

    public static class Notification {
        public int id, userId;
        public String type, value, text, text2, createdAt;
    }

    public static class Offer {
        public int id, userId;
        public String title, link, code, description, end, createdAt;
    }

    public static class Report {
        public int id, userId;
        public String reported, text, createdAt;
    }

    public static class StoredFile {
        public final byte[] bytes;
        public final String contentType;
        StoredFile(byte[] bytes, String contentType) { this.bytes = bytes; this.contentType = contentType; }
    }

    /** Read-only data (news, ads, accounts' roles/flags, maintenance); tests may change it live. */
    final JSONObject data;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Diary> diaries = new LinkedHashMap<>();
    final Map<Integer, Day> days = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<Integer, Offer> offers = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Integer> adClicks = new HashMap<>();
    final Map<String, String[]> resetCodes = new HashMap<>();    // code -> {email, millis}
    final Map<String, String> referrals = new HashMap<>();       // client address -> referral code
    final Map<String, StoredFile> files = new HashMap<>();       // path (no leading slash) -> bytes
    final List<long[]> activity = new ArrayList<>();             // {diaryId, millis}: visits and likes, for trends
    private int nextId = 1;

    Store(JSONObject data) {
        this.data = data;
        syncData();
    }

    int newId() {
        return nextId++;
    }

    static String now() {
        return formatUtc(new Date());
    }

    static String formatUtc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static long parseUtc(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- read-only data ----

    /** Makes an account for each data-file account whose email is not known yet. */
    void syncData() {
        JSONObject accs = data.optJSONObject("accounts");
        if (accs == null) return;
        for (java.util.Iterator<String> it = accs.keys(); it.hasNext(); ) {
            String email = it.next();
            if (byEmail(email) != null) continue;
            JSONObject o = accs.optJSONObject(email);
            Account a = newAccount(email, o != null ? o.optString("name", null) : null);
            if (o != null) {
                a.password = o.optString("password", null);
                a.lastLevel = o.optInt("lastLevel", 1);
                a.lang = o.optString("lang", a.lang);
            }
        }
    }

    private JSONObject dataOf(Account a) {
        JSONObject accs = data.optJSONObject("accounts");
        if (accs == null || a.email == null) return null;
        for (java.util.Iterator<String> it = accs.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(a.email)) return accs.optJSONObject(k);
        }
        return null;
    }

    public String role(Account a) {
        JSONObject o = dataOf(a);
        return o != null ? o.optString("role", "user") : "user";
    }

    public boolean active(Account a) {
        JSONObject o = dataOf(a);
        return o == null || o.optInt("active", 1) == 1;
    }

    public int verified(Account a) {
        JSONObject o = dataOf(a);
        return o != null ? o.optInt("f_verified", 0) : 0;
    }

    public long points(Account a) {
        JSONObject o = dataOf(a);
        return (o != null ? o.optLong("points", 0) : 0) + a.earned;
    }

    public boolean maintenance() {
        return data.optBoolean("maintenance", false);
    }

    static boolean isShop(String role) {
        return role.equals("basic") || role.equals("standard") || role.equals("unlimited") || role.equals("staff");
    }

    /** Same rule as the app's Functions.getLevel. */
    static int level(long puntos) {
        long toNextLevel = 0;
        for (int i = 1; i <= 100; i++) {
            toNextLevel += (long) Math.floor(10 * Math.pow(1.15, i));
            if (puntos < toNextLevel) return i;
        }
        return 100;
    }

    // ---- accounts ----

    Account newAccount(String email, String name) {
        Account a = new Account();
        a.id = newId();
        a.email = email;
        a.name = uniqueName(name != null && !name.isEmpty() ? name
                : (email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "user" + a.id));
        a.createdAt = now();
        for (String k : new String[]{"offers", "new_chapter", "new_diary", "news"}) a.settings.put(k, "1");
        accounts.put(a.id, a);
        return a;
    }

    String uniqueName(String name) {
        String n = name;
        for (int i = 2; byName(n) != null; i++) n = name + i;
        return n;
    }

    Account byUid(String uid) {
        if (uid == null || uid.isEmpty() || uid.equals("null")) return null;
        for (Account a : accounts.values()) if (uid.equals(a.firebaseUid)) return a;
        return null;
    }

    Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    Account byName(String name) {
        if (name == null) return null;
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    Account byId(String id) {
        try {
            return accounts.get(Integer.parseInt(id));
        } catch (Exception e) {
            return null;
        }
    }

    List<Account> followersOf(Account a) {
        List<Account> out = new ArrayList<>();
        for (Account x : accounts.values()) if (x.following.contains(a.id)) out.add(x);
        return out;
    }

    List<Diary> diariesOf(Account a) {
        List<Diary> out = new ArrayList<>();
        for (Diary d : diaries.values()) if (d.ownerId == a.id) out.add(d);
        return out;
    }

    /** Removes the account and everything it made or left on others' things. */
    void deleteAccount(Account a) {
        for (Diary d : diariesOf(a)) deleteDiary(d);
        for (Comment c : new ArrayList<>(comments.values())) if (c.userId == a.id) deleteComment(c);
        for (Reply r : new ArrayList<>(replies.values())) if (r.userId == a.id) deleteReply(r);
        for (Day d : days.values()) {
            if (d.likes.remove(a.id)) earn(owner(d), -2);
            d.readers.remove(a.id);
        }
        for (Diary d : diaries.values()) d.followers.remove(a.id);
        for (Account f : accounts.values()) if (a.following.contains(f.id)) earn(f, -3);
        for (Account x : accounts.values()) x.following.remove(a.id);
        offers.values().removeIf(o -> o.userId == a.id);
        notifications.removeIf(n -> n.userId == a.id);
        files.remove(a.avatar);
        accounts.remove(a.id);
    }

    void earn(Account a, int points) {
        if (a != null) a.earned += points;
    }

    // ---- diaries and days ----

    Diary diary(String id) {
        try {
            return diaries.get(Integer.parseInt(id));
        } catch (Exception e) {
            return null;
        }
    }

    Day day(String id) {
        try {
            return days.get(Integer.parseInt(id));
        } catch (Exception e) {
            return null;
        }
    }

    Account owner(Diary d) {
        return d == null ? null : accounts.get(d.ownerId);
    }

    Account owner(Day d) {
        return owner(diaries.get(d.diaryId));
    }

    static int dayNumber(Day d) {
        try {
            return Integer.parseInt(d.dia.trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /** A diary's days in reading order: day number ascending, then creation order. */
    List<Day> daysOf(Diary d) {
        List<Day> out = new ArrayList<>();
        for (Day x : days.values()) if (x.diaryId == d.id) out.add(x);
        out.sort((x, y) -> dayNumber(x) != dayNumber(y) ? Integer.compare(dayNumber(x), dayNumber(y)) : Integer.compare(x.id, y.id));
        return out;
    }

    int likes(Diary d) {
        int n = 0;
        for (Day x : daysOf(d)) n += x.likes.size();
        return n;
    }

    int visitas(Diary d) {
        int n = 0;
        for (Day x : daysOf(d)) n += x.visitas;
        return n;
    }

    List<Comment> commentsOf(Day d) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) if (c.dayId == d.id) out.add(c);
        return out;
    }

    List<Reply> repliesOf(Comment c) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : replies.values()) if (r.commentId == c.id) out.add(r);
        return out;
    }

    /** Deletes a diary with its days; returns the video blocks (Storage paths) of its days. */
    JSONArray deleteDiary(Diary d) {
        JSONArray videos = new JSONArray();
        for (Day x : daysOf(d)) {
            JSONArray v = deleteDay(x);
            for (int i = 0; i < v.length(); i++) videos.put(v.opt(i));
        }
        files.remove(d.image);
        earn(owner(d), -5);
        diaries.remove(d.id);
        return videos;
    }

    /** Deletes a day with its comments, likes, visits and images; returns its video blocks. */
    JSONArray deleteDay(Day d) {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < d.views.length(); i++) {
            JSONObject v = d.views.optJSONObject(i);
            if (v == null) continue;
            if (v.optInt("tipo") == 3) videos.put(Api.obj("tipo", 3, "valor", v.optString("valor")));
            if (v.optInt("tipo") == 1) files.remove(v.optString("valor"));
        }
        for (Comment c : commentsOf(d)) deleteComment(c);
        Account owner = owner(d);
        earn(owner, -2 * d.likes.size());
        if (d.published) earn(owner, -10);
        days.remove(d.id);
        return videos;
    }

    void deleteComment(Comment c) {
        for (Reply r : repliesOf(c)) deleteReply(r);
        earn(accounts.get(c.userId), -1);
        comments.remove(c.id);
    }

    void deleteReply(Reply r) {
        replies.remove(r.id);
    }

    // ---- notifications ----

    void notify(Account to, String type, String value, String text, String text2) {
        if (to == null) return;
        Notification n = new Notification();
        n.id = newId();
        n.userId = to.id;
        n.type = type;
        n.value = value;
        n.text = text;
        n.text2 = text2 == null ? "" : text2;
        n.createdAt = now();
        notifications.add(n);
    }

    // ---- files ----

    /** Keeps bytes under path and returns the path. */
    String putFile(String path, byte[] bytes, String contentType) {
        if (contentType == null) contentType = sniff(bytes);
        files.put(path, new StoredFile(bytes, contentType));
        return path;
    }

    static String sniff(byte[] b) {
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return "video/mp4";
        return "application/octet-stream";
    }

    // ---- plain getters for tests ----

    public synchronized Account accountByUid(String firebaseUid) { return byUid(firebaseUid); }
    public synchronized Account accountByEmail(String email) { return byEmail(email); }
    public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }
    public synchronized List<Diary> diaries() { return new ArrayList<>(diaries.values()); }
    public synchronized List<Day> days(int diaryId) {
        Diary d = diaries.get(diaryId);
        return d == null ? new ArrayList<>() : daysOf(d);
    }
    public synchronized List<Comment> comments() { return new ArrayList<>(comments.values()); }
    public synchronized List<Reply> replies() { return new ArrayList<>(replies.values()); }
    public synchronized List<Notification> notifications() { return new ArrayList<>(notifications); }
    public synchronized List<Offer> offers() { return new ArrayList<>(offers.values()); }
    public synchronized List<Report> reports() { return new ArrayList<>(reports); }
    public synchronized int adClicks(String adId) { return adClicks.getOrDefault(adId, 0); }
    public synchronized StoredFile file(String path) { return files.get(path.startsWith("/") ? path.substring(1) : path); }
    public synchronized long pointsOf(Account a) { return points(a); }
    public synchronized String roleOf(Account a) { return role(a); }
    /** The pending password-reset code sent to this email, or null. */
    public synchronized String resetCode(String email) {
        for (Map.Entry<String, String[]> e : resetCodes.entrySet())
            if (e.getValue()[0].equalsIgnoreCase(email)) return e.getKey();
        return null;
    }
}
