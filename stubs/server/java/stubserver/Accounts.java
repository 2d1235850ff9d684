// A stand-in for the app's real server, written for local runs and tests: users, sessions, terms, schedules, push devices and favourites kept in memory.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import static stubserver.Network.M;
import static stubserver.Network.obj;

/** The in-memory state of the server. Callers hold the server's lock. */
final class Accounts {
    /**
     * Thirty days in seconds (2,592,000); open adds it to the creation second, and session
     * compares the result with the request's second.
     */
    static final long SESSION_SECONDS = 30L * 24 * 3600;
    /**
     * Checked only when adding, so the sixteenth schedule is refused with 4402; updates never
     * count against it.
     */
    static final int SCHE_LIMIT = 15;

    /**
     * One account, keyed as "u" plus suid. seq is one counter shared by schedule ids ("s"+n),
     * favourite ids ("f"+n) and delete tokens. locationAccepted is milliseconds, 0 meaning not
     * accepted; favToken and legacyToken are the last tokens of the two favourite stores.
     */
    static final class User {
        String id, suid, name, deleteToken;
        long created, locationAccepted, favToken, legacyToken;
        int seq;
        /**
         * push holds {did, type, token}; sches the shape built by sche; snoozes {sche, push,
         * fireAt}; favs and legacyFavs the merged items, tombstones included.
         */
        final List<ObjectNode> push = new ArrayList<>(), sches = new ArrayList<>(), snoozes = new ArrayList<>(), favs = new ArrayList<>(), legacyFavs = new ArrayList<>();
        final List<ObjectNode> auth = new ArrayList<>();
        /**
         * Answers by terms meta id, each {agreeType, updatedAt}; a later answer replaces the
         * earlier one.
         */
        final Map<Long, ObjectNode> terms = new LinkedHashMap<>();
        /** Next time (ms) each schedule, by _id, is due. */
        final Map<String, Long> fires = new HashMap<>();
    }

    /**
     * created and expires are epoch seconds; token is the AuthToken header the app sends back.
     */
    static final class Session { String token, userId; long created, expires; }

    final Map<String, User> users = new HashMap<>();
    /**
     * Keyed by token; every login opens a new session, so one user may hold several at once.
     */
    final Map<String, Session> sessions = new HashMap<>();
    /** Pushes due, per device id, until the device's transport takes them (the server cannot reach it). */
    final Map<String, List<Map<String, String>>> outbox = new HashMap<>();

    /** Opens a session for the login token's user, creating the user on first login. */
    Session open(String accessToken, String suid, long nowMs) {
        if (accessToken == null || accessToken.isBlank()) throw new ApiServer.ApiException(400, 4201, "로그인 토큰이 없습니다.");
        // Without a usable suid (absent, blank or the text "null") one is made from the token's
        // hash as unsigned decimal, so the same token always reaches the same user: a hash of -1
        // gives "t4294967295".
        if (suid == null || suid.isBlank() || suid.equals("null")) suid = "t" + Integer.toUnsignedString(accessToken.hashCode());
        User u = users.get("u" + suid);
        if (u == null) {
            u = new User();
            u.id = "u" + suid; u.suid = suid; u.created = nowMs;
            // The last four characters of suid, or all of it when shorter: suid "12345678" gives
            // 사용자5678.
            u.name = "사용자" + suid.substring(Math.max(0, suid.length() - 4));
            // Every new user starts with exactly one login method, which api/account/unlink
            // refuses to remove.
            u.auth.add(obj("type", "email", "uid", suid));
            users.put(u.id, u);
        }
        Session s = new Session();
        s.token = "at-" + UUID.randomUUID(); s.userId = u.id; s.created = nowMs / 1000; s.expires = s.created + SESSION_SECONDS;
        sessions.put(s.token, s);
        return s;
    }

    Session session(String token, long nowMs) {
        // Refused alike when the token is null or unknown, when its expiry second is before the
        // current second (the last second still counts), or when its user was deleted.
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires < nowMs / 1000 || !users.containsKey(s.userId))
            throw new ApiServer.ApiException(400, 4205, "세션이 만료되었습니다. 다시 로그인해 주세요.");
        return s;
    }

    /**
     * Also drops every session of the user, so its tokens fail with 4205 afterwards.
     */
    void delete(User u) {
        users.remove(u.id);
        sessions.values().removeIf(s -> s.userId.equals(u.id));
    }

    /** model.api.User */
    ObjectNode userJson(User u, Session s) {
        ArrayNode push = M.createArrayNode();
        u.push.forEach(p -> push.add(obj("did", p.get("did"), "type", p.get("type"))));
        return obj("session_expires", s.expires, "session_created", s.created, "push_devices", push);
    }

    /** api.models.User, the older account shape. */
    ObjectNode legacyUser(User u, String base) {
        // A locationAccepted of 0 is sent as null.
        return obj("_id", u.id, "name", u.name, "profileImgUrl", base + "web/img/profile-" + u.id + ".png", "auth", u.auth,
                "paymentExpireTime", null, "locationTermsAcceptedTime", u.locationAccepted > 0 ? u.locationAccepted : null);
    }

    /** A device gets the pushes of the one user who registered it last. */
    void putDevice(User u, JsonNode b) {
        String did = ApiServer.need(b, "did");
        String token = b.path("token").asText("");
        // An empty token reuses the one this user stored for the same did; this must run before
        // the removal below, which deletes that entry.
        for (ObjectNode p : u.push) if (p.get("did").asText().equals(did) && token.isEmpty()) token = p.get("token").asText();
        // Removes the did from every user, this one included, so the new entry is the device's
        // only one across all accounts.
        for (User other : users.values()) removeDevice(other, did);
        u.push.add(obj("did", did, "type", b.path("type").asText("fcm"), "token", token));
    }

    // ---- terms ----

    /** model.api.TermsResult for a user. */
    ObjectNode terms(User u, JsonNode meta, String base) {
        ArrayNode contents = M.createArrayNode();
        for (JsonNode t : meta) {
            ArrayNode list = M.createArrayNode();
            // Two documents per meta, Korean then English, with id meta id × 10 + 1 or + 2: meta 3
            // gives 31 and 32.
            for (String lang : new String[]{"ko", "en"})
                list.add(obj("id", t.get("id").asLong() * 10 + (lang.equals("ko") ? 1 : 2), "auditor", "system", "createdAt", t.get("created").asText(),
                        "displayName", t.get("name_" + lang).asText(), "language", lang, "name", t.get("page").asText(), "updatedAt", t.get("created").asText(),
                        "url", base + "web/terms/" + t.get("page").asText() + "?lang=" + lang));
            // userTerms is null while the user has not answered this meta.
            contents.add(obj("termsMeta", obj("alwaysExpose", t.get("alwaysExpose").asBoolean(), "id", t.get("id").asLong(), "version", t.get("version").asLong(),
                    "auditor", "system", "code", t.get("code").asText(), "createdAt", t.get("created").asText(), "type", t.get("type").asText(),
                    "updatedAt", t.get("created").asText()), "userTerms", u.terms.get(t.get("id").asLong()), "terms", list));
        }
        // isNew stays true until the user has answered any term.
        return obj("isNew", u.terms.isEmpty(), "contents", contents);
    }

    void agree(User u, JsonNode body, JsonNode meta, long nowMs, String now) {
        if (!body.isArray()) throw new ApiServer.ApiException(400, 4900, "약관 목록이 필요합니다.");
        for (JsonNode p : body) {
            // A missing termsMetaId becomes -1, which matches no meta and is refused; a missing
            // agreeType counts as AGREE.
            long id = p.path("termsMetaId").asLong(-1);
            String type = p.path("agreeType").asText("AGREE");
            JsonNode t = null;
            for (JsonNode m : meta) if (m.get("id").asLong() == id) t = m;
            // Items are stored as they pass, so items before a refused one are already saved when
            // the error is thrown.
            if (t == null || !(type.equals("AGREE") || type.equals("DISAGREE"))) throw new ApiServer.ApiException(400, 4900, "알 수 없는 약관입니다: " + p);
            u.terms.put(id, obj("agreeType", type, "updatedAt", now));
            // The location page also sets locationAccepted to now on AGREE, or back to 0 on
            // DISAGREE.
            if (t.get("page").asText().equals("location")) u.locationAccepted = type.equals("AGREE") ? nowMs : 0;
        }
    }

    /** model.api.AccountStatus */
    ObjectNode status(User u, JsonNode meta) {
        // Both start true, so a kind with no terms counts as agreed; any type but MANDATORY counts
        // as optional, and an unanswered term as not agreed.
        boolean mandatory = true, optional = true;
        for (JsonNode t : meta) {
            ObjectNode ut = u.terms.get(t.get("id").asLong());
            boolean agreed = ut != null && ut.get("agreeType").asText().equals("AGREE");
            if (t.get("type").asText().equals("MANDATORY")) mandatory &= agreed; else optional &= agreed;
        }
        return obj("mandatory_agree", mandatory, "option_agree", optional);
    }

    // ---- schedules ----

    ObjectNode findSche(User u, String id) {
        for (ObjectNode s : u.sches) if (s.get("_id").asText().equals(id)) return s;
        throw new ApiServer.ApiException(404, 4902, "알림을 찾을 수 없습니다: " + id);
    }

    /** Checks a model.api.Sche body against the network and fills its names; returns the stored shape. */
    ObjectNode sche(User u, JsonNode b, Network net, String id) {
        Network.Line l = net.line(ApiServer.need(b, "line_id"));
        Network.Stop s = net.stop(ApiServer.need(b, "stop_id"));
        int order = b.path("order").asInt(0);
        // A missing or 0 order becomes the stop's first position on the line; a stop not on the
        // line gives 0 and fails below. A given order must point at that very stop, so a loop line
        // can name its second visit.
        if (order < 1) order = l.stops.indexOf(s) + 1;
        if (order < 1 || order > l.stops.size() || l.stops.get(order - 1) != s) throw new ApiServer.ApiException(400, 4900, "정류장 순번이 노선과 맞지 않습니다.");
        int weekday = b.path("weekday").asInt(0), time = b.path("time").asInt(-1);
        // weekday is a 7-bit mask and time an HHmm number (830 is 08:30); a missing time (-1),
        // 2400 or 1860 is refused.
        if (weekday < 0 || weekday > 127 || time < 0 || time / 100 > 23 || time % 100 > 59) throw new ApiServer.ApiException(400, 4900, "요일이나 시간이 올바르지 않습니다.");
        // Names come from the network, not the body; enabled defaults to true. addSche passes an
        // empty _id and replaces it.
        return obj("_id", id, "user_id", u.id, "line_id", l.id, "stop_id", s.id, "line_name", l.name, "stop_name", s.name, "line_type", l.type,
                "order", order, "weekday", weekday, "time", time, "enabled", b.path("enabled").asBoolean(true));
    }

    ObjectNode addSche(User u, JsonNode b, Network net, long nowMs) {
        if (u.sches.size() >= SCHE_LIMIT) throw new ApiServer.ApiException(400, 4402, "알림은 " + SCHE_LIMIT + "개까지 만들 수 있습니다.");
        ObjectNode s = sche(u, b, net, "");
        for (ObjectNode o : u.sches)
            if (same(o, s, "line_id", "stop_id", "order", "weekday", "time")) throw new ApiServer.ApiException(400, 4403, "같은 알림이 이미 있습니다.");
        // The id is drawn only after every check passed, so refused requests use no number.
        s.put("_id", "s" + (++u.seq));
        u.sches.add(s);
        u.fires.put(s.get("_id").asText(), nextFire(s, nowMs, net.zone));
        return s;
    }

    ObjectNode updateSche(User u, JsonNode b, Network net, long nowMs) {
        ObjectNode cur = findSche(u, ApiServer.need(b, "_id"));
        ObjectNode s = sche(u, b, net, cur.get("_id").asText());
        for (ObjectNode o : u.sches)
            if (o != cur && same(o, s, "line_id", "stop_id", "order", "weekday", "time")) throw new ApiServer.ApiException(400, 4403, "같은 알림이 이미 있습니다.");
        // Copies onto the stored object, which keeps its list place and _id.
        cur.setAll(s);
        u.fires.put(cur.get("_id").asText(), nextFire(cur, nowMs, net.zone));
        return cur;
    }

    static boolean same(JsonNode a, JsonNode b, String... keys) {
        // Compared as text through path, so a key missing on both sides counts as equal and the
        // number 5 equals "5".
        for (String k : keys) if (!a.path(k).asText().equals(b.path(k).asText())) return false;
        return true;
    }

    /** Keeps a snooze, due its delay after now by the server's clock; a second one for the same schedule while the first is pending is refused. */
    ObjectNode snooze(User u, JsonNode b, long nowMs) {
        JsonNode sche = b.path("sche");
        // The snooze is stored with the schedule as sent; it is not looked up among the user's
        // schedules.
        String id = need(sche, "_id");
        // Defaults to 600000 ms, ten minutes after the request.
        long at = nowMs + b.path("delayMillis").asLong(600000);
        // Past-due snoozes go first, so only a pending one blocks a second for the same schedule.
        u.snoozes.removeIf(s -> s.get("fireAt").asLong() <= nowMs);
        for (ObjectNode s : u.snoozes) if (s.get("sche").path("_id").asText().equals(id)) throw new ApiServer.ApiException(400, 4403, "이미 다시 알림이 예약되어 있습니다.");
        ObjectNode s = obj("sche", sche, "push", b.path("push"), "fireAt", at);
        u.snoozes.add(s);
        return obj("_id", id, "fireAt", at);
    }

    private static String need(JsonNode b, String k) { return ApiServer.need(b, k); }

    /** The first minute after nowMs at the schedule's time "HHmm" on one of its weekdays (bit 0 Sunday .. 6 Saturday; none: any day). */
    static long nextFire(JsonNode s, long nowMs, ZoneId zone) {
        int time = s.get("time").asInt(), days = s.get("weekday").asInt();
        ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zone), at = now.toLocalDate().atTime(time / 100, time % 100).atZone(zone);
        while (!at.isAfter(now) || days != 0 && (days & 1 << at.getDayOfWeek().getValue() % 7) == 0) at = at.plusDays(1);
        return at.toInstant().toEpochMilli();
    }

    /**
     * Sends what is due at nowMs into the outbox: each enabled schedule whose time has come (a one-time
     * schedule is then switched off) and each snooze whose delay is over, as the push data that the app's
     * push service reads: {id, type "s", line_id, line_name, stop_id, stop_name, order, time "HHmm"}.
     */
    void dispatch(long nowMs, ZoneId zone) {
        for (User u : users.values()) {
            for (ObjectNode s : u.sches) {
                String id = s.get("_id").asText();
                // A schedule with no recorded time counts as never due.
                if (u.fires.getOrDefault(id, Long.MAX_VALUE) > nowMs) continue;
                // A disabled schedule pushes nothing but still moves on to its next time, so
                // turning it on again does not deliver a time missed while off.
                if (s.get("enabled").asBoolean()) {
                    push(u, null, id, s);
                    // A mask of 0 means once: the schedule is switched off after its push.
                    if (s.get("weekday").asInt() == 0) s.put("enabled", false);
                }
                // Counted from nowMs, not from the missed time, so several missed times give one
                // push.
                u.fires.put(id, nextFire(s, nowMs, zone));
            }
            for (Iterator<ObjectNode> it = u.snoozes.iterator(); it.hasNext(); ) {
                ObjectNode z = it.next();
                if (z.get("fireAt").asLong() > nowMs) continue;
                // Sent to the device in push.did; without one, asText(null) gives null and every
                // device of the user gets it.
                push(u, z.path("push").path("did").asText(null), z.get("sche").path("_id").asText(), z.get("sche"));
                it.remove();
            }
        }
    }

    /** One push for a schedule to the device did, or to every device of the user when did is null. */
    private void push(User u, String did, String id, JsonNode s) {
        // One map is built, and the same instance goes into each matching device's list.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", id);
        // Falls back to "s" when the schedule has no type key, as none built by sche does.
        data.put("type", s.path("type").asText("s"));
        for (String k : new String[]{"line_id", "line_name", "stop_id", "stop_name", "order", "time"}) data.put(k, s.path(k).asText());
        for (ObjectNode p : u.push)
            if (did == null || did.equals(p.get("did").asText())) outbox.computeIfAbsent(p.get("did").asText(), k -> new ArrayList<>()).add(data);
    }

    // ---- favourites ----

    /** Merges items into a store by _id, else client_token; returns the new token. Deleted items stay as tombstones. */
    static long merge(User u, List<ObjectNode> store, JsonNode items, long token) {
        for (JsonNode in : items) {
            // Matched by _id when given, else by a non-empty client_token; with neither the item
            // is new. If several stored items match, the last wins.
            String id = in.path("_id").asText(""), ct = in.path("client_token").asText("");
            ObjectNode cur = null;
            for (ObjectNode o : store)
                if (!id.isEmpty() ? o.get("_id").asText().equals(id) : !ct.isEmpty() && o.path("client_token").asText().equals(ct)) cur = o;
            // Deleting something the store never had is dropped, so no tombstone is made.
            if (cur == null && in.path("deleted").asBoolean()) continue;
            // New items get "f" plus the shared counter; a match keeps its stored _id over
            // whatever came in, and an _id that matches nothing becomes a new item.
            if (cur == null) { cur = M.createObjectNode(); store.add(cur); id = "f" + (++u.seq); }
            else id = cur.get("_id").asText();
            // Copies every field, deleted: true included, which keeps deleted items as tombstones
            // for later syncs.
            cur.setAll((ObjectNode) in.deepCopy());
            cur.put("_id", id);
            cur.put("_token", token);
        }
        return token;
    }

    /** Items changed after a client's token, without the server's own bookkeeping. */
    static ArrayNode since(List<ObjectNode> store, long token) {
        ArrayNode out = M.createArrayNode();
        // Strictly newer than the client's token; a client at 0 gets everything, tombstones
        // included.
        for (ObjectNode o : store) if (o.path("_token").asLong() > token) { ObjectNode c = o.deepCopy(); c.remove("_token"); out.add(c); }
        return out;
    }

    /** POST favourites/sync: {client_timestamp, items} to {server_timestamp, items}. */
    ObjectNode sync(User u, JsonNode b, long nowMs) {
        long client = b.path("client_timestamp").asLong(0);
        JsonNode items = b.path("items");
        // The later of now in ms and old token + 1, so the token grows even if the clock stands
        // still or goes back: old 1000 with now 900 gives 1001. No items leaves the token as is.
        if (items.size() > 0) u.favToken = merge(u, u.favs, items, Math.max(u.favToken + 1, nowMs));
        // The items just sent come back too, since their token is above the client's.
        return obj("server_timestamp", u.favToken, "items", since(u.favs, client));
    }

    /** POST favourites/sync/legacy: the older {token, items} shape. */
    ObjectNode legacySync(User u, JsonNode b, long nowMs) {
        long client = b.path("token").asLong(0);
        JsonNode items = b.path("items");
        // Same rules as sync, with its own store and token.
        if (items.size() > 0) u.legacyToken = merge(u, u.legacyFavs, items, Math.max(u.legacyToken + 1, nowMs));
        return obj("token", u.legacyToken, "items", since(u.legacyFavs, client));
    }

    /** POST favourites/convert: legacy items (route, station or station-route) to model.api.SyncFavoriteItem. */
    static ObjectNode convert(JsonNode b, Network net) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode in : b.path("items")) {
            if (in.path("deleted").asBoolean()) continue;
            // type 0 is a route, 1 a station, 2 a station on a route.
            int type = in.path("type").asInt();
            Network.Line l = net.lines.get(in.path("route_id").asText());
            Network.Stop s = net.stops.get(in.path("station_id").asText());
            // An unknown station on a known route is taken from the line at ord (default 1, at
            // least the first stop).
            if (s == null && l != null && type == 2) s = l.stops.get(Math.max(0, in.path("ord").asInt(1) - 1));
            // A route-only item has no stop. A known stop gets coordinates rounded to two decimals
            // (1234.5678 becomes 1234.57); an unknown one echoes station_id and station_name with
            // x and y 0.
            ObjectNode stop = type == 0 ? null : s != null ? obj("direction", s.direction, "home", false, "id", s.id, "name", s.name, "x", Math.round(s.x * 100) / 100.0, "y", Math.round(s.y * 100) / 100.0)
                    : obj("direction", "", "home", false, "id", in.path("station_id").asText(""), "name", in.path("station_name").asText(""), "x", 0, "y", 0);
            ArrayNode lines = M.createArrayNode();
            if (type != 1 && (l != null || in.hasNonNull("route_id"))) {
                int order = in.path("ord").asInt(0);
                // An order that does not point at the stop is replaced by the stop's first
                // position.
                if (l != null && s != null && (order < 1 || order > l.stops.size() || l.stops.get(order - 1) != s)) order = l.stops.indexOf(s) + 1;
                lines.add(l != null ? obj("id", l.id, "typeid", l.type, "name", l.name, "areaname", l.stops.get(0).region.get("name2"), "regioncode", l.stops.get(0).region.get("code"), "order", order)
                        : obj("id", in.path("route_id").asText(), "typeid", in.path("route_typeid").asText(""), "name", in.path("route_name").asText(""),
                        "areaname", in.path("route_rname2").asText(""), "regioncode", in.path("route_rid1").asText(""), "order", order));
            }
            String title = in.path("title").asText("");
            // _id is null so the item syncs as new; client_token is kept or a random UUID. An
            // empty title becomes the stop name, or route_name for a route-only item.
            out.add(obj("_id", null, "client_token", in.path("client_token").asText(UUID.randomUUID().toString()), "title", title.isEmpty() ? (stop == null ? in.path("route_name").asText("") : stop.get("name").asText()) : title,
                    "memo", "", "weight", in.path("weight").asDouble(0), "deleted", false, "stop", stop, "lines", lines));
        }
        return obj("items", out);
    }

    static void removeDevice(User u, String did) {
        for (Iterator<ObjectNode> it = u.push.iterator(); it.hasNext(); ) if (it.next().get("did").asText().equals(did)) it.remove();
    }
}
