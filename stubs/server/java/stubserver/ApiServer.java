// A stand-in for the app's real server, written for local runs and tests: a small HTTP server on the loopback address.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubserver.Network.M;
import static stubserver.Network.obj;

/**
 * The app's API server, replaced for local runs and tests. It binds 127.0.0.1 only, reads
 * {@code stubserver/data.json} from the class path and computes every answer from that data, the clock
 * and its in-memory state. The app builds its URLs in {@code api.ApiUrls} (base URL + the paths below).
 *
 * <p>Conventions: JSON in and out, UTF-8. Errors are {@code {"code":..,"message":..}} (model.api.ApiError)
 * with status 400 (404 for an unknown id): 4205 bad or expired session, 4900 bad parameter, 4902 no such
 * data, 4201 no login token, 4402 schedule limit, 4403 schedule or snooze already there, 4101 bad name.
 * Requests marked "auth" need header {@code AuthToken: <auth_token from POST api/session>}. Coordinates
 * in (x, y) may be WTM metres or longitude/latitude; coordinates out are WTM metres (see {@link Network}).
 * Times of day are "HH:mm"; arrival and travel times are seconds; distances metres; version stamps
 * seconds; time windows (banners, emoticons, themes, events) milliseconds. Day types: 1 weekday,
 * 2 Saturday, 3 Sunday or holiday. Bus types: 0101 trunk, 0102 branch, 0105 village, 0106 night.
 * Vehicle states ({@code vehicleState2}): 0 on its way, 1 arriving soon, 2 waiting at the first stop;
 * {@code realtimeState} NORMAL or END (no bus within the hour); {@code vehicleType} 1 low-floor;
 * {@code congestion} LOW, MEDIUM or HIGH; {@code collectStatus} NORMAL.
 *
 * <table>
 * <tr><th>method</th><th>path</th><th>params / body</th><th>response (app model)</th></tr>
 * <tr><td>GET</td><td>api/check</td><td>clientVersion</td><td>model.api.Check (app, service, widget, events, theme, help)</td></tr>
 * <tr><td>GET</td><td>api/check/legacy</td><td>noticeId, clientVersion</td><td>res.models.Check</td></tr>
 * <tr><td>GET</td><td>api/regions</td><td></td><td>model.api.RegionResult</td></tr>
 * <tr><td>GET</td><td>api/region</td><td>x, y</td><td>model.domain.Region (nearest region centre)</td></tr>
 * <tr><td>GET</td><td>api/stop</td><td>busStopId</td><td>model.domain.BusStop</td></tr>
 * <tr><td>GET</td><td>api/bus</td><td>busId</td><td>model.domain.Bus</td></tr>
 * <tr><td>GET</td><td>api/bus/stops</td><td>busId</td><td>[model.domain.BusStop] in line order, line-dependent fields set</td></tr>
 * <tr><td>GET</td><td>api/bus/route</td><td>busId</td><td>model.domain.BusPathPolyline</td></tr>
 * <tr><td>GET</td><td>api/bus/locations</td><td>busId</td><td>model.domain.VehicleLocationAndState</td></tr>
 * <tr><td>GET</td><td>api/bus/speed-links</td><td>busId</td><td>[model.domain.BusSpeedLink] (link k joins orders k+1, k+2)</td></tr>
 * <tr><td>GET</td><td>api/bus/sections</td><td>busId, fromOrder, toOrder</td><td>[alarm.getoff.TravelSection]</td></tr>
 * <tr><td>GET</td><td>api/bus/travel-time</td><td>busId, busStopId, order, destBusStopId, destOrder</td><td>model.domain.EstimatedTravelTime</td></tr>
 * <tr><td>GET</td><td>api/arrivals</td><td>busStopId, busId (optional), order (optional, 0 = all)</td><td>[model.domain.BusVehicleArrival]</td></tr>
 * <tr><td>GET</td><td>api/arrivals/multiple</td><td>multiple-params = JSON [{busStopId, bus-ids, bus-orders}]</td><td>[model.domain.MultipleBusStopArrival]</td></tr>
 * <tr><td>GET</td><td>api/search/bus</td><td>query</td><td>[model.api.BusSearchItem]</td></tr>
 * <tr><td>GET</td><td>api/search/stop</td><td>query, x, y (optional)</td><td>[model.api.BusStopSearchItem]</td></tr>
 * <tr><td>GET</td><td>api/nearby/stops</td><td>x, y, radius (m, default 500)</td><td>[model.domain.BusStop] with distance</td></tr>
 * <tr><td>GET</td><td>api/nearby/stops/buses</td><td>x, y, radius</td><td>[model.domain.NearbyBusStopAndStoppingBuses]</td></tr>
 * <tr><td>GET</td><td>api/nearby/night-buses</td><td>x, y, radius (default 1000)</td><td>[model.domain.BusStopAndBusPair]</td></tr>
 * <tr><td>GET</td><td>api/routes/home</td><td>x, y, busStopId (home), radius (default 700)</td><td>[model.domain.DirectRoute]</td></tr>
 * <tr><td>GET</td><td>api/subway/station</td><td>subwayStationId</td><td>model.domain.SubwayPrevCurrentNextStations</td></tr>
 * <tr><td>GET</td><td>api/subway/timetable</td><td>subwayStationId, dayType (optional)</td><td>model.domain.SubwayTimeTable</td></tr>
 * <tr><td>POST</td><td>api/session</td><td>header accessToken; {suid}</td><td>SessionOpenHttpTask.OpenSessionResult {auth_token}</td></tr>
 * <tr><td>GET</td><td>api/session</td><td>auth</td><td>model.api.User (session check)</td></tr>
 * <tr><td>DELETE</td><td>api/session</td><td>auth</td><td>{} (sign out)</td></tr>
 * <tr><td>GET</td><td>api/user</td><td>auth</td><td>model.api.User</td></tr>
 * <tr><td>DELETE</td><td>api/user</td><td>auth</td><td>{} (account deleted with all its data)</td></tr>
 * <tr><td>GET</td><td>api/user/status</td><td>auth</td><td>model.api.AccountStatus</td></tr>
 * <tr><td>GET</td><td>api/user/guardian</td><td>birthday (yyyyMMdd)</td><td>model.api.GuardianValidation (adult = valid)</td></tr>
 * <tr><td>POST</td><td>api/user/push-devices</td><td>auth; {did, type, token}</td><td>model.api.User</td></tr>
 * <tr><td>DELETE</td><td>api/user/push-devices</td><td>auth; did</td><td>model.api.User</td></tr>
 * <tr><td>GET</td><td>api/terms</td><td>auth</td><td>model.api.TermsResult</td></tr>
 * <tr><td>POST</td><td>api/terms, api/terms/changes</td><td>auth; [PostTermData {termsMetaId, agreeType}]</td><td>model.api.TermsResult</td></tr>
 * <tr><td>GET</td><td>api/sches</td><td>auth</td><td>{items: [model.api.Sche]}</td></tr>
 * <tr><td>POST</td><td>api/sches</td><td>auth; Sche</td><td>model.api.Sche (created)</td></tr>
 * <tr><td>PUT</td><td>api/sches</td><td>auth; Sche with _id</td><td>model.api.Sche (updated)</td></tr>
 * <tr><td>DELETE</td><td>api/sches</td><td>auth; _id</td><td>{}</td></tr>
 * <tr><td>POST</td><td>api/sches/snooze</td><td>auth; ScheSnoozeHttpTask.SnoozeRequest</td><td>{_id, fireAt}</td></tr>
 * <tr><td>POST</td><td>api/favorites/sync</td><td>auth; {client_timestamp, items: [SyncFavoriteItem]}</td><td>{server_timestamp, items}</td></tr>
 * <tr><td>POST</td><td>api/favorites/sync/legacy</td><td>auth; {token, items: [LegacySyncFavoriteItem]}</td><td>{token, items}</td></tr>
 * <tr><td>POST</td><td>api/favorites/convert</td><td>{items: [LegacySyncFavoriteItem]}</td><td>FavoriteConvertHttpTask.ConvertResponse {items: [SyncFavoriteItem]}</td></tr>
 * <tr><td>GET</td><td>api/account</td><td>auth</td><td>api.models.User</td></tr>
 * <tr><td>POST</td><td>api/account/name</td><td>auth; {name}</td><td>api.models.User</td></tr>
 * <tr><td>POST</td><td>api/account/unlink</td><td>auth; {auth_type, auth_uid}</td><td>api.models.User</td></tr>
 * <tr><td>GET</td><td>api/account/delete-token</td><td>auth</td><td>{token}</td></tr>
 * <tr><td>POST</td><td>api/account/delete</td><td>auth; {token}</td><td>{}</td></tr>
 * <tr><td>POST</td><td>api/account/location-terms</td><td>auth</td><td>api.models.User</td></tr>
 * <tr><td>GET</td><td>web/notice/{ko|en}, web/terms/{service|privacy|location|marketing}?lang=,
 *     web/{help|inquiry|licenses|ads|ads-fallback}, web/personal-info/{ko|en}</td><td></td><td>HTML page</td></tr>
 * <tr><td>GET</td><td>web/img/{name}.png</td><td></td><td>PNG (banner, emoticon and profile images)</td></tr>
 * </table>
 * Bodies of POST/PUT may also be form-encoded (k=v&amp;...). A session comes from any non-empty login token:
 * the user is "u" + suid (created on first login). At a schedule's time (weekday bits 0 Sunday .. 6 Saturday,
 * none: once) and when a snooze is over, a push for each of the user's devices is kept for {@link #takePushes}.
 */
public final class ApiServer {
    /** An error answered as the app's ApiError body. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * status is the HTTP status; code and the message go into the JSON body.
         */
        final int status, code;
        ApiException(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    /**
     * Static and volatile: one clock for every server in the JVM, read afresh by each request, so
     * setClock takes effect on the next one.
     */
    private static volatile Clock clock = Clock.systemUTC();

    /** Sets the clock every answer reads (tests pin it; {@code -Dstubserver.now=2025-06-02T08:00} shifts it at start). */
    public static void setClock(Clock c) { clock = c; }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Network net;
    private final Accounts acc = new Accounts();
    private final String base;

    private ApiServer(int port) throws Exception {
        net = new Network();
        String at = System.getProperty("stubserver.now");
        if (at != null && !at.isEmpty())
            setClock(Clock.offset(Clock.systemUTC(), java.time.Duration.between(Instant.now(), LocalDateTime.parse(at).atZone(net.zone).toInstant())));
        // Loopback address only; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Four daemon worker threads, all named stubserver.
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        // One handler for every path; handle splits images, pages and API calls.
        server.createContext("/", this::handle);
        server.start();
        // Built after start so that port 0 has resolved to the real port.
        base = "http://127.0.0.1:" + port() + "/";
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static ApiServer start(int port) {
        // Any failure, such as a port already in use, becomes an IllegalStateException carrying
        // the cause.
        try { return new ApiServer(port); } catch (Exception e) { throw new IllegalStateException("stub server did not start: " + e, e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return base; }

    /**
     * stop(0) does not wait for exchanges in progress; shutdownNow interrupts the workers.
     */
    public void stop() { server.stop(0); pool.shutdownNow(); }

    /**
     * The pushes due by the server's clock for a device (its did, as registered at api/user/push-devices),
     * taken out of the server's outbox: the server cannot reach the device, so the host's push transport
     * asks for them and delivers each as the data of one message. Oldest first.
     */
    public synchronized List<Map<String, String>> takePushes(String did) {
        // Dispatches first, so pushes that fell due with no request in between are queued;
        // synchronized on the same monitor as route, so the two never interleave.
        acc.dispatch(clock.millis(), net.zone);
        List<Map<String, String>> due = acc.outbox.remove(did);
        // The device's whole list is removed and returned, oldest first; with nothing queued, an
        // empty immutable list.
        return due == null ? List.of() : due;
    }

    public static void main(String[] args) {
        // Port from the first argument, else 8480.
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("stub API server on " + s.baseUrl());
    }

    // ---- plumbing ----

    private static final class Req {
        String method, path;
        /**
         * Query-string parameters only; the body goes to body.
         */
        final Map<String, String> q = new HashMap<>();
        /**
         * An empty object when there is no body, so path() lookups give missing nodes instead of
         * failing.
         */
        JsonNode body = M.createObjectNode();
        HttpExchange ex;
        String get(String k) { return q.get(k); }
        String need(String k) {
            String v = q.get(k);
            // An empty value counts as missing.
            if (v == null || v.isEmpty()) throw new ApiException(400, 4900, k + " 값이 필요합니다.");
            return v;
        }
        int num(String k, int def) {
            // Absent gives the default; present but empty or not an int is 4900, since parseInt of
            // an empty string fails too.
            try { return q.containsKey(k) ? Integer.parseInt(q.get(k)) : def; } catch (NumberFormatException e) { throw new ApiException(400, 4900, k + " 값이 숫자가 아닙니다."); }
        }
        Double dbl(String k) {
            // null when absent, so optional coordinates can be told apart from 0.
            try { return q.containsKey(k) ? Double.valueOf(q.get(k)) : null; } catch (NumberFormatException e) { throw new ApiException(400, 4900, k + " 값이 숫자가 아닙니다."); }
        }
        /**
         * need runs first so an absent value is a 4900 rather than a null unboxed into a
         * NullPointerException.
         */
        double needDbl(String k) { need(k); return dbl(k); }
    }

    static String need(JsonNode b, String k) {
        // A missing key and an empty value both give 4900; a number is read as its text.
        String v = b.path(k).asText("");
        if (v.isEmpty()) throw new ApiException(400, 4900, k + " 값이 필요합니다.");
        return v;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // A pair without '=' is a key with an empty value; a repeated key keeps its last
            // value. Both sides are URL-decoded, '+' becoming a space.
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            // Leading and trailing slashes are cut, so "/api/check/" is matched as "api/check".
            r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            form(ex.getRequestURI().getRawQuery(), r.q);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                // A body starting with { or [ is JSON; anything else is parsed as a form into an
                // object of text values, which asInt and asLong still read as numbers.
                if (text.startsWith("{") || text.startsWith("[")) {
                    try { r.body = M.readTree(text); } catch (IOException e) { throw new ApiException(400, 4900, "JSON 본문을 읽을 수 없습니다."); }
                } else {
                    Map<String, String> f = new HashMap<>();
                    form(text, f);
                    r.body = M.valueToTree(f);
                }
            }
            // Images and pages are built outside the lock.
            if (r.path.startsWith("web/img/")) {
                out = image(r.path.substring(8));
                type = "image/png";
            } else if (r.path.startsWith("web/")) {
                out = page(r).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                Object res;
                // API state is touched only under this lock, and one clock reading serves the
                // whole request.
                synchronized (this) { res = route(r, clock.millis()); }
                out = M.writeValueAsBytes(res);
            }
        } catch (ApiException e) {
            status = e.status;
            out = M.writeValueAsBytes(obj("code", e.code, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            out = M.writeValueAsBytes(obj("code", 500, "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /**
     * Both read the AuthToken header; acc.session refuses an absent, unknown or expired one with
     * 4205.
     */
    private Accounts.User user(Req r, long nowMs) { return acc.users.get(acc.session(r.ex.getRequestHeaders().getFirst("AuthToken"), nowMs).userId); }

    private Accounts.Session session(Req r, long nowMs) { return acc.session(r.ex.getRequestHeaders().getFirst("AuthToken"), nowMs); }

    private Object route(Req r, long ms) {
        // Seconds for the network's answers; the accounts take milliseconds.
        long now = ms / 1000;
        // Due pushes go out before answering, so what follows already reflects them: a one-time
        // schedule past its time shows as switched off in GET api/sches.
        acc.dispatch(ms, net.zone);
        JsonNode b = r.body, terms = net.data.path("terms");
        // Dispatch on "METHOD path" exactly; the path is not otherwise normalised.
        switch (r.method + " " + r.path) {
            case "GET api/check": return check(ms);
            case "GET api/check/legacy": return legacyCheck(r.num("noticeId", 0), ms);
            case "GET api/regions": {
                JsonNode rl = net.data.path("regionList");
                // The data's ISO date becomes a version in epoch seconds of its midnight in the
                // network zone.
                return obj("version", epochDay(rl.get("version").asText()) / 1000, "regions", rl.get("regions"));
            }
            case "GET api/region": { double[] p = Network.lonLat(r.needDbl("x"), r.needDbl("y")); return net.region(p[0], p[1]); }
            case "GET api/stop": return net.stopJson(net.stop(r.need("busStopId")), null, -1, null, now);
            case "GET api/bus": return net.bus(net.line(r.need("busId")), now);
            case "GET api/bus/stops": {
                Network.Line l = net.line(r.need("busId"));
                ArrayNode out = M.createArrayNode();
                // The index is passed as the stop's position, so line-dependent fields follow the
                // line order.
                for (int i = 0; i < l.stops.size(); i++) out.add(net.stopJson(l.stops.get(i), l, i, null, now));
                return out;
            }
            case "GET api/bus/route": return net.polyline(net.line(r.need("busId")));
            case "GET api/bus/locations": return net.vehicles(net.line(r.need("busId")), now);
            case "GET api/bus/speed-links": return net.speedLinks(net.line(r.need("busId")), now);
            case "GET api/bus/sections": {
                Network.Line l = net.line(r.need("busId"));
                // The range defaults to the whole line, order 1 to the last stop.
                return net.sections(l, r.num("fromOrder", 1), r.num("toOrder", l.stops.size()), now);
            }
            case "GET api/bus/travel-time":
                return net.travelTime(net.line(r.need("busId")), r.need("busStopId"), r.num("order", 0), r.need("destBusStopId"), r.num("destOrder", 0), now);
            case "GET api/arrivals": return net.arrivals(r.need("busStopId"), r.get("busId"), r.num("order", 0), now);
            case "GET api/arrivals/multiple": return multiple(r.need("multiple-params"), now);
            case "GET api/search/bus": return net.searchLines(r.get("query"), now);
            case "GET api/search/stop": return net.searchStops(r.get("query"), r.dbl("x"), r.dbl("y"), now);
            case "GET api/nearby/stops": {
                ArrayNode out = M.createArrayNode();
                // nearby yields stop-to-distance entries; each stop is sent with its distance.
                net.nearby(r.needDbl("x"), r.needDbl("y"), r.num("radius", 500)).forEach(e -> out.add(net.stopJson(e.getKey(), null, -1, e.getValue(), now)));
                return out;
            }
            case "GET api/nearby/stops/buses": {
                ArrayNode out = M.createArrayNode();
                net.nearby(r.needDbl("x"), r.needDbl("y"), r.num("radius", 500)).forEach(e -> {
                    ArrayNode buses = M.createArrayNode();
                    // Each line through the stop is listed once, even if it passes there more than
                    // once.
                    net.linesAt(e.getKey()).keySet().forEach(l -> buses.add(net.bus(l, now)));
                    out.add(obj("stop", net.stopJson(e.getKey(), null, -1, e.getValue(), now), "buses", buses, "distance", e.getValue()));
                });
                return out;
            }
            case "GET api/nearby/night-buses": {
                ArrayNode out = M.createArrayNode();
                // A night line is listed once, with the first stop in nearby's order where it
                // appears and its first position there.
                java.util.Set<Network.Line> seen = new java.util.HashSet<>();
                net.nearby(r.needDbl("x"), r.needDbl("y"), r.num("radius", 1000)).forEach(e -> net.linesAt(e.getKey()).forEach((l, idx) -> {
                    if (l.night && seen.add(l)) out.add(obj("bus", net.bus(l, now), "busstop", net.stopJson(e.getKey(), l, idx.get(0), e.getValue(), now)));
                }));
                return out;
            }
            case "GET api/routes/home": return net.directRoutes(r.needDbl("x"), r.needDbl("y"), r.need("busStopId"), r.num("radius", 700), now);
            case "GET api/subway/station": return net.stationNeighbours(r.need("subwayStationId"));
            case "GET api/subway/timetable": return net.timetable(r.need("subwayStationId"), r.num("dayType", 0), now);
            case "POST api/favorites/convert": return Accounts.convert(b, net);
            case "GET api/user/guardian": {
                String bd = r.need("birthday");
                LocalDate born;
                // A birthday shorter than eight characters or not a real date is a 4900.
                try { born = LocalDate.parse(bd.substring(0, 4) + "-" + bd.substring(4, 6) + "-" + bd.substring(6, 8)); }
                catch (RuntimeException e) { throw new ApiException(400, 4900, "birthday는 yyyyMMdd 형식입니다."); }
                // Valid from the day the person turns 19: that birthday must be on or before today
                // in the network zone.
                return obj("is_vaild_guadian", !born.plusYears(19).isAfter(net.today(now)));
            }
            case "POST api/session": {
                // The login token comes from the accessToken header; suid from the body may be
                // absent.
                Accounts.Session s = acc.open(r.ex.getRequestHeaders().getFirst("accessToken"), b.path("suid").asText(null), ms);
                return obj("auth_token", s.token, "user_id", s.userId);
            }
            // Both paths give the same answer, with this session's own times.
            case "GET api/session": case "GET api/user": { Accounts.Session s = session(r, ms); return acc.userJson(acc.users.get(s.userId), s); }
            // Signs out only the session of this request; the user's other sessions stay.
            case "DELETE api/session": acc.sessions.remove(session(r, ms).token); return obj();
            // Deletes at once; unlike api/account/delete, no delete token is needed.
            case "DELETE api/user": acc.delete(user(r, ms)); return obj();
            case "GET api/user/status": return acc.status(user(r, ms), terms);
            // putDevice moves the did to this user before the answer lists the devices.
            case "POST api/user/push-devices": { Accounts.Session s = session(r, ms); Accounts.User u = acc.users.get(s.userId); acc.putDevice(u, b); return acc.userJson(u, s); }
            case "DELETE api/user/push-devices": {
                Accounts.Session s = session(r, ms);
                Accounts.User u = acc.users.get(s.userId);
                Accounts.removeDevice(u, r.need("did"));
                return acc.userJson(u, s);
            }
            case "GET api/terms": return acc.terms(user(r, ms), terms, base);
            case "POST api/terms": case "POST api/terms/changes": {
                Accounts.User u = user(r, ms);
                // The answer time is stored as ISO-8601 instant text.
                acc.agree(u, b, terms, ms, Instant.ofEpochMilli(ms).toString());
                return acc.terms(u, terms, base);
            }
            // Sends the stored objects as they are.
            case "GET api/sches": return obj("items", user(r, ms).sches);
            case "POST api/sches": return acc.addSche(user(r, ms), b, net, ms);
            case "PUT api/sches": return acc.updateSche(user(r, ms), b, net, ms);
            // An unknown _id is a 404 from findSche.
            case "DELETE api/sches": { Accounts.User u = user(r, ms); u.sches.remove(acc.findSche(u, r.need("_id"))); return obj(); }
            case "POST api/sches/snooze": return acc.snooze(user(r, ms), b, ms);
            case "POST api/favorites/sync": return acc.sync(user(r, ms), b, ms);
            case "POST api/favorites/sync/legacy": return acc.legacySync(user(r, ms), b, ms);
            case "GET api/account": return acc.legacyUser(user(r, ms), base);
            case "POST api/account/name": {
                Accounts.User u = user(r, ms);
                String name = b.path("name").asText("").trim();
                // Trimmed first; the length is counted in UTF-16 units.
                if (name.isEmpty() || name.length() > 20) throw new ApiException(400, 4101, "이름은 1~20자입니다.");
                u.name = name;
                return acc.legacyUser(u, base);
            }
            case "POST api/account/unlink": {
                Accounts.User u = user(r, ms);
                // Refused while one method or none is left; a type and uid that match nothing
                // remove nothing and the user comes back unchanged.
                if (u.auth.size() <= 1) throw new ApiException(400, 4202, "마지막 로그인 수단은 해제할 수 없습니다.");
                u.auth.removeIf(a -> a.get("type").asText().equals(b.path("auth_type").asText()) && a.get("uid").asText().equals(b.path("auth_uid").asText()));
                return acc.legacyUser(u, base);
            }
            // "del-", the time in hex and the shared counter, which is then advanced; each call
            // replaces the previous token.
            case "GET api/account/delete-token": { Accounts.User u = user(r, ms); u.deleteToken = "del-" + Long.toHexString(ms) + u.seq++; return obj("token", u.deleteToken); }
            case "POST api/account/delete": {
                Accounts.User u = user(r, ms);
                // Only the latest token from delete-token is accepted.
                if (u.deleteToken == null || !u.deleteToken.equals(b.path("token").asText())) throw new ApiException(400, 4900, "삭제 토큰이 맞지 않습니다.");
                acc.delete(u);
                return obj();
            }
            case "POST api/account/location-terms": {
                Accounts.User u = user(r, ms);
                // Agrees through agree to each term on the location page, which also sets
                // locationAccepted.
                for (JsonNode t : terms)
                    if (t.get("page").asText().equals("location")) acc.agree(u, M.createArrayNode().add(obj("termsMetaId", t.get("id").asLong(), "agreeType", "AGREE")), terms, ms, Instant.ofEpochMilli(ms).toString());
                return acc.legacyUser(u, base);
            }
            // Any other method and path pair is a 404 with 4902.
            default: throw new ApiException(404, 4902, "없는 요청입니다: " + r.method + " /" + r.path);
        }
    }

    private ArrayNode multiple(String params, long now) {
        JsonNode ps;
        // multiple-params carries a JSON array inside a query parameter.
        try { ps = M.readTree(params); } catch (IOException e) { throw new ApiException(400, 4900, "multiple-params를 읽을 수 없습니다."); }
        ArrayNode out = M.createArrayNode();
        for (JsonNode p : ps) {
            String stop = p.path("busStopId").asText();
            ArrayNode buses = M.createArrayNode();
            String status = "OK";
            try {
                JsonNode ids = p.path("bus-ids"), orders = p.path("bus-orders");
                // With no bus-ids, every arrival at the stop is listed.
                if (ids.size() == 0) buses.addAll(net.arrivals(stop, null, 0, now));
                // bus-orders lines up with bus-ids by index; a missing order is 0, meaning all
                // positions.
                for (int i = 0; i < ids.size(); i++) buses.addAll(net.arrivals(stop, ids.get(i).asText(), orders.path(i).asInt(0), now));
            } catch (ApiException e) {
                // A failing group is marked NOT_FOUND, keeping any arrivals already added; the
                // other groups are still answered.
                status = "NOT_FOUND";
            }
            out.add(obj("busStopId", stop, "multipleStatus", status, "realTimeBuses", buses));
        }
        return out;
    }

    // ---- app check ----

    private long epochDay(String isoDate) { return LocalDate.parse(isoDate).atStartOfDay(net.zone).toInstant().toEpochMilli(); }

    /** The current or next yearly window "MM-dd".."MM-dd" (inclusive), in milliseconds. */
    private long[] window(String from, String to, long ms) {
        LocalDate d = net.today(ms / 1000);
        // Dates are "MM-dd"; the search starts a year back so a window begun last year and still
        // running is found.
        for (int y = d.getYear() - 1; ; y++) {
            // A from after to, such as "12-20".."01-05", wraps the year: the end falls in the
            // following year.
            LocalDate a = LocalDate.parse(y + "-" + from), z = LocalDate.parse((from.compareTo(to) > 0 ? y + 1 : y) + "-" + to);
            // The first window whose end day is not before today is the current or next one, from
            // midnight of its first day to the last millisecond of its last day. For
            // "12-20".."01-05" early in January, the first year tried already ends this January
            // and is returned.
            if (!d.isAfter(z)) return new long[]{epochDay(a.toString()), epochDay(z.plusDays(1).toString()) - 1};
        }
    }

    /**
     * Every such URL is answered by image, whatever the name.
     */
    private String img(String name) { return base + "web/img/" + name + ".png"; }

    /**
     * Absolute URLs are kept; other values are paths under this server.
     */
    private String url(String pathOrUrl) { return pathOrUrl.startsWith("http") ? pathOrUrl : base + pathOrUrl; }

    private int latestNotice(long ms) {
        int id = 0;
        // Highest id among notices whose date's midnight has come; 0 when none has.
        for (JsonNode n : net.data.path("check").path("notices")) if (epochDay(n.get("date").asText()) <= ms) id = Math.max(id, n.get("id").asInt());
        return id;
    }

    private ObjectNode check(long ms) {
        JsonNode c = net.data.path("check");
        ArrayNode banners = M.createArrayNode(), events = M.createArrayNode();
        for (JsonNode b : c.path("banners")) {
            // A banner runs from midnight of its from day to the last millisecond (86399999 ms
            // after midnight) of its to day.
            long from = epochDay(b.get("from").asText()), to = epochDay(b.get("to").asText()) + 86399999L;
            if (ms < from || ms > to) continue;
            ObjectNode o = obj("type", b.get("type").asText(), "id", b.get("id").asInt(), "bg_color", b.get("bg_color").asText(), "showdttm", from, "expiredttm", to,
                    "landingurl", url(b.get("landing").asText()), "targeting", b.get("targeting").asText(), "alternativetext", b.get("alternativetext").asText(),
                    "imageurlko", img(b.get("image").asText() + "-ko"));
            // Icon banners carry only the Korean image.
            if (!b.get("type").asText().equals("icon")) o.put("imageurlen", img(b.get("image").asText() + "-en"));
            // Titles and bodies are copied only when the data has them.
            for (String k : new String[]{"title_ko", "title_en", "body_ko", "body_en"}) if (b.has(k)) o.set(k, b.get(k));
            banners.add(o);
        }
        for (JsonNode e : c.path("events")) {
            long from = epochDay(e.get("from").asText()), to = epochDay(e.get("to").asText()) + 86399999L;
            // Events are sent until their end, those not yet begun included.
            if (to >= ms) events.add(obj("event_id", e.get("event_id").asInt(), "start_dttm", from, "end_dttm", to, "platform", e.get("platform").asText(),
                    "mission_name", e.get("mission_name").asText(), "min_version_android", e.get("min_version_android").asText()));
        }
        ObjectNode widget = M.createObjectNode(), theme = M.createObjectNode();
        c.path("emoticons").properties().forEach(f -> {
            JsonNode e = f.getValue();
            ArrayNode urls = M.createArrayNode();
            e.get("images").forEach(i -> urls.add(img(i.asText())));
            // An emoticon set without from gets the window 0..0.
            long[] w = e.has("from") ? window(e.get("from").asText(), e.get("to").asText(), ms) : new long[]{0, 0};
            widget.set(f.getKey(), obj("button", obj("image", img(e.get("image").asText()), "messageEng", e.get("messageEng").asText(), "messageKor", e.get("messageKor").asText()),
                    "emoticons", urls, "startTimestamp", w[0], "endTimestamp", w[1]));
        });
        c.path("themes").properties().forEach(f -> {
            long[] w = window(f.getValue().get("from").asText(), f.getValue().get("to").asText(), ms);
            // master_switch is on only inside the current window; the window is always sent as the
            // reservation.
            theme.set(f.getKey(), obj("master_switch", ms >= w[0] && ms <= w[1], "reservation", obj("start", w[0], "end", w[1])));
        });
        // Version dates become epoch seconds of their midnight in the network zone.
        return obj("app", obj("latest_app_version", obj("version", c.path("app").path("version").asText(), "updated", epochDay(c.path("app").path("updated").asText()) / 1000)),
                "service", obj("server_version", epochDay(c.path("serverVersion").asText()) / 1000, "region_version", epochDay(c.path("regionVersion").asText()) / 1000),
                "widget", widget, "events", events, "theme", theme,
                "help", obj("latest_notice_id", obj("id", latestNotice(ms)), "active_banners", banners));
    }

    private ObjectNode legacyCheck(int seen, long ms) {
        JsonNode c = net.data.path("check"), l = c.path("legacy");
        ArrayNode unread = M.createArrayNode();
        for (JsonNode n : c.path("notices")) {
            long at = epochDay(n.get("date").asText());
            // Unread means an id above the client's noticeId and a date already reached; each is
            // shown for 30 days, start and end as millisecond text.
            if (n.get("id").asInt() > seen && at <= ms)
                unread.add(obj("type", n.get("type").asText(), "title", obj("*", n.get("title_ko").asText(), "ko", n.get("title_ko").asText(), "en", n.get("title_en").asText()),
                        "startDatetime", String.valueOf(at), "endDatetime", String.valueOf(at + 30L * 86400000), "noticeId", n.get("id").asInt()));
        }
        // ap repeats latestAppVersion.
        return obj("unreadNotices", unread, "current", obj("noticeId", latestNotice(ms), "dbVersion", l.path("dbVersion").asText(), "mapperVersion", l.path("mapperVersion").asText(),
                "parserVersion", l.path("parserVersion").asText(), "minAppVersionForDb", obj("android", l.path("minAppVersionForDb").asInt()),
                "minAppVersionForParser", obj("android", l.path("minAppVersionForParser").asInt()), "latestAppVersion", obj("android", l.path("latestAppVersion").asInt())),
                "ap", obj("android", l.path("latestAppVersion").asInt()));
    }

    // ---- web pages and images ----

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String html(String title, String body) {
        // The title is escaped; the body goes in as given, so callers escape their own text.
        return "<!doctype html><html lang=\"ko\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private String page(Req r) {
        // p is the path after "web/"; any lang but "en" gives Korean.
        String p = r.path.substring(4), lang = r.q.getOrDefault("lang", "ko");
        long ms = clock.millis();
        if (p.startsWith("notice")) {
            // notice/en gives English; any other notice path gives Korean.
            String l = p.endsWith("/en") ? "en" : "ko";
            StringBuilder sb = new StringBuilder();
            List<JsonNode> list = new java.util.ArrayList<>();
            net.data.path("check").path("notices").forEach(list::add);
            // Newest id first; only notices whose date has come are shown.
            list.sort((a, z) -> z.get("id").asInt() - a.get("id").asInt());
            for (JsonNode n : list)
                if (epochDay(n.get("date").asText()) <= ms)
                    sb.append("<section id=\"n").append(n.get("id").asInt()).append("\"><h2>").append(esc(n.get("title_" + l).asText())).append("</h2><p>")
                            .append(n.get("date").asText()).append("</p><p>").append(esc(n.get("body_" + l).asText())).append("</p></section>");
            return html(l.equals("en") ? "Notices" : "공지사항", sb.toString());
        }
        if (p.startsWith("terms/")) {
            // The name after "terms/" picks the term; an unknown one falls through to the pages
            // lookup below.
            for (JsonNode t : net.data.path("terms"))
                if (t.get("page").asText().equals(p.substring(6))) {
                    String l = lang.equals("en") ? "en" : "ko";
                    return html(t.get("name_" + l).asText(), "<p>" + esc(t.get("body_" + l).asText()) + "</p><p>" + t.get("created").asText() + "</p>");
                }
        }
        // Other pages are keyed by the path after "web/", such as help or personal-info/ko; a
        // missing key is a 404.
        JsonNode pg = net.data.path("pages").path(p);
        if (pg.isMissingNode()) throw new ApiException(404, 4902, "없는 페이지입니다: /" + r.path);
        return html(pg.get("title").asText(), "<p>" + esc(pg.get("body").asText()) + "</p>");
    }

    /** A small square PNG whose colour follows the name, so every image URL the server hands out loads. */
    private static byte[] image(String file) {
        // Cutting .png makes "x.png" and "x" give the same colour.
        String name = file.replaceAll("\\.png$", "");
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        // The low 24 bits of the name's hash give the RGB with full alpha, so one name always
        // yields one colour.
        g.setColor(new Color(0xFF000000 | (name.hashCode() & 0xFFFFFF), true));
        // A 64 px rounded square with a 24 px white circle in its centre.
        g.fillRoundRect(0, 0, 64, 64, 16, 16);
        g.setColor(Color.WHITE);
        g.fillOval(20, 20, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A write error is rethrown unchecked, which handle answers as a 500.
        try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }
}
