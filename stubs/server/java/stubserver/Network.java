// A stand-in for the app's real server, written for local runs and tests: the bus network of data.json and every answer computed from it and the clock.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The network read from {@code data.json} and the schedule model. The data holds WGS84 coordinates
 * (x = longitude, y = latitude); every point the server sends is in WTM metres, because the app turns
 * stop points, vehicle points, polylines and get-off sections into map positions with its WTM
 * converter. WTM here is a transverse Mercator on GRS80: central meridian 127°E, origin latitude 38°N,
 * scale 1, false easting 200 000 m, false northing 500 000 m. Coordinates that the app sends in are
 * accepted in either system: a pair within ±180/±90 is longitude/latitude, anything larger is WTM.
 *
 * <p>The schedule: every line leaves its first stop from the first to the last time of the day type
 * (1 weekday, 2 Saturday, 3 Sunday or holiday), every peak interval within the peak hours and every
 * non-peak interval otherwise. A night line's last time is past midnight. A bus drives
 * between stops in a straight line at the line's speed (its peak speed when it left in peak hours) and
 * waits {@code dwellSeconds} at each stop. Vehicles, arrivals, speeds and travel times all follow.
 */
final class Network {
    static final ObjectMapper M = new ObjectMapper();

    static final class Stop {
        String id, itsId, name, direction;
        double lon, lat, x, y;
        boolean virtual;
        ObjectNode region;
        ArrayNode subways = M.createArrayNode();
    }

    static final class Svc { int first, last, peak, nonPeak; }

    static final class Line {
        String id, name, type, company, office, tel, platePrefix;
        int turn, plateBase, fleet;
        boolean night;
        double speed, peakSpeed;
        List<Stop> stops = new ArrayList<>();
        Map<Integer, Svc> svc = new LinkedHashMap<>();
        double[] dist;
        JsonNode notices;
    }

    /** One departure of a line: the k-th of its service day. */
    static final class Trip {
        Line line; int k, count; long dep; long[] off;
        boolean last() { return k == count - 1; }
        String plate() { return line.platePrefix + (line.plateBase + k % line.fleet); }
        long arrival(int i) { return dep + off[i]; }
    }

    final JsonNode data;
    final ZoneId zone;
    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<String, Line> lines = new LinkedHashMap<>();
    final Set<String> holidays = new HashSet<>();
    final List<int[]> peaks = new ArrayList<>();
    final int dwell;

    Network() throws Exception {
        try (InputStream in = Network.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new IllegalStateException("stubserver/data.json is not on the class path");
            data = M.readTree(in);
        }
        zone = ZoneId.of(data.path("zone").asText("Asia/Seoul"));
        dwell = data.path("dwellSeconds").asInt(20);
        data.path("holidays").forEach(h -> holidays.add(h.asText()));
        data.path("peakHours").forEach(p -> peaks.add(new int[]{min(p.get(0).asText()), min(p.get(1).asText())}));
        for (JsonNode n : data.path("stops")) {
            Stop s = new Stop();
            s.id = n.get("id").asText(); s.itsId = n.get("itsId").asText(); s.name = n.get("name").asText();
            s.direction = n.path("direction").asText(""); s.lon = n.get("x").asDouble(); s.lat = n.get("y").asDouble();
            s.virtual = n.path("virtual").asBoolean(false);
            double[] w = toWtm(s.lon, s.lat); s.x = w[0]; s.y = w[1];
            s.region = region(s.lon, s.lat);
            stops.put(s.id, s);
        }
        JsonNode sub = data.path("subway");
        for (JsonNode st : sub.path("stations")) {
            Stop s = stops.get(st.path("stop").asText());
            if (s != null) s.subways.add(obj("simpleSubwayName", sub.path("lineName").asText() + " " + st.get("simpleName").asText(),
                    "subwayId", sub.path("lineId").asText(), "subwayStationId", st.get("id").asText()));
        }
        for (JsonNode n : data.path("lines")) {
            Line l = new Line();
            l.id = n.get("id").asText(); l.name = n.get("name").asText(); l.type = n.get("type").asText();
            l.company = n.path("company").asText(""); l.office = n.path("office").asText(""); l.tel = n.path("tel").asText("");
            l.night = n.path("night").asBoolean(false); l.turn = n.get("turn").asInt() - 1;
            l.speed = n.get("speedKmh").asDouble() / 3.6; l.peakSpeed = n.path("peakSpeedKmh").asDouble(l.speed * 3.6) / 3.6;
            l.platePrefix = n.get("platePrefix").asText(); l.plateBase = n.get("plateBase").asInt(); l.fleet = n.get("fleet").asInt();
            l.notices = n.path("notices");
            n.get("stops").forEach(id -> l.stops.add(stop(id.asText())));
            l.dist = new double[l.stops.size() - 1];
            for (int i = 0; i < l.dist.length; i++) l.dist[i] = wtmDist(l.stops.get(i), l.stops.get(i + 1));
            n.get("service").properties().forEach(e -> l.svc.put(Integer.valueOf(e.getKey()), svc(e.getValue())));
            lines.put(l.id, l);
        }
    }

    // ---- small helpers ----

    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1] instanceof JsonNode ? (JsonNode) kv[i + 1] : M.valueToTree(kv[i + 1]));
        return o;
    }

    static int min(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5)); }

    static String hhmm(long minutes) { long m = ((minutes % 1440) + 1440) % 1440; return String.format("%02d:%02d", m / 60, m % 60); }

    static Svc svc(JsonNode n) {
        Svc s = new Svc();
        s.first = min(n.get("first").asText()); s.last = min(n.get("last").asText());
        if (s.last < s.first) s.last += 1440;
        s.peak = n.get("peak").asInt(); s.nonPeak = n.get("nonPeak").asInt();
        return s;
    }

    Stop stop(String id) {
        Stop s = stops.get(id);
        if (s == null) throw new ApiServer.ApiException(404, 4902, "정류장을 찾을 수 없습니다: " + id);
        return s;
    }

    Line line(String id) {
        Line l = lines.get(id);
        if (l == null) throw new ApiServer.ApiException(404, 4902, "노선을 찾을 수 없습니다: " + id);
        return l;
    }

    // ---- geometry ----

    static final double A = 6378137, F = 1 / 298.257222101, E2 = F * (2 - F), EP2 = E2 / (1 - E2);

    static double meridian(double p) {
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * p - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * p)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * p) - 35 * e6 / 3072 * Math.sin(6 * p));
    }

    /** WGS84 longitude/latitude to WTM metres {x, y}. */
    static double[] toWtm(double lon, double lat) {
        double p = Math.toRadians(lat), s = Math.sin(p), c = Math.cos(p), t = Math.tan(p);
        double n = A / Math.sqrt(1 - E2 * s * s), tt = t * t, cc = EP2 * c * c, a = Math.toRadians(lon - 127) * c;
        double x = 200000 + n * (a + (1 - tt + cc) * Math.pow(a, 3) / 6 + (5 - 18 * tt + tt * tt + 72 * cc - 58 * EP2) * Math.pow(a, 5) / 120);
        double y = 500000 + meridian(p) - meridian(Math.toRadians(38)) + n * t * (a * a / 2
                + (5 - tt + 9 * cc + 4 * cc * cc) * Math.pow(a, 4) / 24 + (61 - 58 * tt + tt * tt + 600 * cc - 330 * EP2) * Math.pow(a, 6) / 720);
        return new double[]{x, y};
    }

    /** WTM metres to {longitude, latitude}, by refining a first guess through {@link #toWtm}. */
    static double[] fromWtm(double x, double y) {
        double lon = 127 + (x - 200000) / 88200, lat = 38 + (y - 500000) / 110950;
        for (int i = 0; i < 8; i++) {
            double[] p = toWtm(lon, lat);
            lon += (x - p[0]) / (111320 * Math.cos(Math.toRadians(lat)));
            lat += (y - p[1]) / 110950;
        }
        return new double[]{lon, lat};
    }

    /** An incoming pair as longitude/latitude, whichever system it came in. */
    static double[] lonLat(double x, double y) { return Math.abs(x) <= 180 && Math.abs(y) <= 90 ? new double[]{x, y} : fromWtm(x, y); }

    static double haversine(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    static double wtmDist(Stop a, Stop b) { return Math.hypot(a.x - b.x, a.y - b.y); }

    static ObjectNode point(double x, double y) { return obj("x", Math.round(x * 100) / 100.0, "y", Math.round(y * 100) / 100.0); }

    /** The region whose centre is nearest to a longitude/latitude. */
    ObjectNode region(double lon, double lat) {
        JsonNode best = null;
        double bd = Double.MAX_VALUE;
        for (JsonNode r : data.path("regions")) {
            double d = haversine(lon, lat, r.get("x").asDouble(), r.get("y").asDouble());
            if (d < bd) { bd = d; best = r; }
        }
        return obj("code", best.get("code").asText(), "name1", best.get("name1").asText(), "name2", best.get("name2").asText(), "name3", best.get("name3").asText());
    }

    // ---- clock and schedule ----

    LocalDate today(long now) { return Instant.ofEpochSecond(now).atZone(zone).toLocalDate(); }

    int dayType(LocalDate d) {
        if (d.getDayOfWeek() == DayOfWeek.SUNDAY || holidays.contains(String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth()))) return 3;
        return d.getDayOfWeek() == DayOfWeek.SATURDAY ? 2 : 1;
    }

    boolean peak(int dayType, long minute) {
        long m = minute % 1440;
        for (int[] p : peaks) if (m >= p[0] && m < p[1]) return true;
        return false;
    }

    long minuteOfDay(long epoch) { ZonedDateTime z = Instant.ofEpochSecond(epoch).atZone(zone); return z.getHour() * 60 + z.getMinute(); }

    /** Departure minutes (from the service day's midnight, may pass 1440) of a line on a day type. */
    List<Integer> departures(Line l, int dayType) { return departures(l.svc.get(dayType), dayType); }

    List<Integer> departures(Svc s, int dayType) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        for (int m = s.first; m <= s.last; m += peak(dayType, m) ? s.peak : s.nonPeak) out.add(m);
        if (out.get(out.size() - 1) != s.last) out.add(s.last);
        return out;
    }

    double speedAt(Line l, int dayType, long minute) { return peak(dayType, minute) ? l.peakSpeed : l.speed; }

    /** Seconds from leaving the first stop to reaching each stop, for a bus leaving at that minute. */
    long[] offsets(Line l, int dayType, long minute) {
        double v = speedAt(l, dayType, minute);
        long[] off = new long[l.stops.size()];
        for (int i = 1; i < off.length; i++) off[i] = off[i - 1] + (i > 1 ? dwell : 0) + Math.round(l.dist[i - 1] / v);
        return off;
    }

    /** Trips of yesterday's, today's and tomorrow's service days that are still to reach the end at now. */
    List<Trip> trips(Line l, long now) {
        List<Trip> out = new ArrayList<>();
        LocalDate t = today(now);
        for (LocalDate d = t.minusDays(1); !d.isAfter(t.plusDays(1)); d = d.plusDays(1)) {
            int dt = dayType(d);
            long base = d.atStartOfDay(zone).toEpochSecond();
            List<Integer> deps = departures(l, dt);
            for (int k = 0; k < deps.size(); k++) {
                Trip tr = new Trip();
                tr.line = l; tr.k = k; tr.count = deps.size(); tr.dep = base + deps.get(k) * 60L;
                tr.off = offsets(l, dt, deps.get(k));
                if (tr.arrival(tr.off.length - 1) + dwell >= now) out.add(tr);
            }
        }
        out.sort(Comparator.comparingLong(tr -> tr.dep));
        return out;
    }

    /** Index of the stop a trip is at or has last left at now (0 before it leaves). */
    static int current(Trip tr, long now) {
        int i = 0;
        while (i + 1 < tr.off.length && tr.arrival(i + 1) <= now) i++;
        return i;
    }

    String congestion(Line l, long now) {
        if (l.night) return "LOW";
        return peak(dayType(today(now)), minuteOfDay(now)) ? "HIGH" : "MEDIUM";
    }

    String collectTime(long now) { return Instant.ofEpochSecond(now).atZone(zone).toLocalDateTime().toString().replace('T', ' '); }

    // ---- JSON of the app's models ----

    /** model.domain.Bus */
    ObjectNode bus(Line l, long now) {
        int dt = dayType(today(now));
        Svc today = l.svc.get(dt);
        List<Integer> todays = departures(today, dt);
        ArrayNode intervals = M.createArrayNode(), fl = M.createArrayNode(), main = M.createArrayNode(), notices = M.createArrayNode();
        l.svc.forEach((type, s) -> {
            intervals.add(obj("dayType", type, "peakInterval", String.valueOf(s.peak), "nonPeakInterval", String.valueOf(s.nonPeak)));
            List<Integer> deps = departures(s, type);
            int f = deps.get(0), z = deps.get(deps.size() - 1);
            fl.add(obj("dayType", type, "startPointFirstTime", hhmm(f), "startPointLastTime", hhmm(z),
                    "turningPointFirstTime", hhmm(f + offsets(l, type, f)[l.turn] / 60), "turningPointLastTime", hhmm(z + offsets(l, type, z)[l.turn] / 60)));
        });
        for (int i : new int[]{0, l.turn / 2, l.turn, l.turn + (l.stops.size() - 1 - l.turn) / 2})
            if (i < l.stops.size() && !main.toString().contains("\"" + l.stops.get(i).name + "\"")) main.add(l.stops.get(i).name);
        LocalDate d = today(now);
        for (JsonNode n : l.notices)
            if (!d.isBefore(LocalDate.parse(n.get("from").asText())) && !d.isAfter(LocalDate.parse(n.get("to").asText()))) notices.add(obj("type", n.get("type").asText()));
        return obj("id", l.id, "name", l.name, "simpleName", l.name, "mainName", l.name, "type", l.type, "region", l.stops.get(0).region,
                "startPoint", l.stops.get(0).name, "endPoint", l.stops.get(l.turn).name,
                "first", todays.isEmpty() ? null : hhmm(todays.get(0)), "last", todays.isEmpty() ? null : hhmm(todays.get(todays.size() - 1)),
                "interval", today == null ? null : (today.peak == today.nonPeak ? "" : today.peak + "~") + today.nonPeak + "분",
                "intervals", intervals, "firstLastTimes", fl, "mainStopPoints", main, "notices", notices);
    }

    /** Lines passing a stop, with the indexes of the stop in each. */
    Map<Line, List<Integer>> linesAt(Stop s) {
        Map<Line, List<Integer>> out = new LinkedHashMap<>();
        for (Line l : lines.values())
            for (int i = 0; i < l.stops.size(); i++) if (l.stops.get(i) == s) out.computeIfAbsent(l, k -> new ArrayList<>()).add(i);
        return out;
    }

    /** First and last time a bus reaches a stop today, over the given line and indexes (all lines when null). */
    ObjectNode firstLast(Stop s, Line only, int index, long now) {
        int dt = dayType(today(now));
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        Map<Line, List<Integer>> at = only == null ? linesAt(s) : Map.of(only, List.of(index));
        for (Map.Entry<Line, List<Integer>> e : at.entrySet()) {
            List<Integer> deps = departures(e.getKey(), dt);
            if (deps.isEmpty()) continue;
            for (int i : e.getValue()) {
                int f = deps.get(0), z = deps.get(deps.size() - 1);
                first = Math.min(first, f + offsets(e.getKey(), dt, f)[i] / 60);
                last = Math.max(last, z + offsets(e.getKey(), dt, z)[i] / 60);
            }
        }
        return first == Long.MAX_VALUE ? null : obj("firstTime", hhmm(first), "lastTime", hhmm(last));
    }

    /** The photo point of the roadview link is in WCONG, WTM metres times 2.5 (the link's ctype=wcong). */
    static final double WCONG_PER_WTM = 2.5;

    static String readable(Stop s) { return s.itsId.substring(0, 2) + "-" + s.itsId.substring(2); }

    /** model.domain.BusStop; line and index give the line-dependent fields, distance may be null. */
    ObjectNode stopJson(Stop s, Line l, int index, Integer distance, long now) {
        Map<Line, List<Integer>> at = linesAt(s);
        boolean turning = l != null ? index == l.turn : at.entrySet().stream().anyMatch(e -> e.getValue().contains(e.getKey().turn));
        int pan = (int) (Long.parseLong(s.id) * 37 % 360);
        return obj("id", s.id, "itsId", s.itsId, "masterId", s.id, "name", s.name, "point", point(s.x, s.y), "virtual", s.virtual,
                "direction", l != null ? direction(l, index) : s.direction, "turningPoint", turning, "readableItsId", readable(s),
                "busLineDependentDisplayId", l != null ? readable(s) : null, "busLineDependentDisplayName", l != null ? s.name : null,
                "distance", distance, "realTime", true, "passingNight", at.keySet().stream().anyMatch(x -> x.night),
                "expectedFirstLastTimes", firstLast(s, l, index, now), "region", s.region,
                "roadView", obj("photoPoint", point((s.x + 4) * WCONG_PER_WTM, (s.y - 3) * WCONG_PER_WTM), "pan", pan, "tilt", 5, "zoom", 0, "panoId", "P" + s.id),
                "busStopSubways", s.subways);
    }

    static String direction(Line l, int i) { return i + 1 < l.stops.size() ? l.stops.get(i + 1).name + " 방면" : "종점"; }

    /** model.domain.VehicleArrival of one trip at stop index j. */
    ObjectNode vehicleArrival(Trip tr, int j, long now) {
        boolean left = tr.dep <= now;
        int cur = left ? current(tr, now) : 0;
        long secs = Math.max(0, tr.arrival(j) - now);
        int state = !left ? 2 : (secs <= 120 || j - cur <= 1) ? 1 : 0;
        return obj("vehicleNumber", tr.plate(), "arrivalTime", secs, "lastVehicle", tr.last(), "vehicleState2", state,
                "busStopCount", j - cur, "collectStatus", "NORMAL", "vehicleType", tr.k % 2 == 0 ? 1 : 0,
                "currentBusStopName", tr.line.stops.get(cur).name, "congestion", congestion(tr.line, now), "remainSeat", -1);
    }

    /** model.domain.BusArrival of a line at stop index j: the next two buses within the hour, nearest first. */
    ObjectNode busArrival(Line l, int j, long now) {
        List<Trip> due = new ArrayList<>();
        for (Trip tr : trips(l, now)) if (tr.arrival(j) + (j > 0 ? dwell : 0) >= now && tr.dep <= now + 3600) due.add(tr);
        due.sort(Comparator.comparingLong(tr -> tr.arrival(j)));
        ArrayNode va = M.createArrayNode();
        for (Trip tr : due.subList(0, Math.min(2, due.size()))) va.add(vehicleArrival(tr, j, now));
        Stop next = j + 1 < l.stops.size() ? l.stops.get(j + 1) : null;
        return obj("busId", l.id, "busStopId", l.stops.get(j).id, "direction", direction(l, j), "nextBusStopId", next == null ? null : next.id,
                "nextBusStopName", next == null ? null : next.name, "order", j + 1, "realtimeState", va.size() > 0 ? "NORMAL" : "END", "vehicleArrivals", va);
    }

    /** model.domain.BusVehicleArrival list at a stop, one entry per visit of a line; busId and order filter when given (order 0 = all). */
    ArrayNode arrivals(String stopId, String busId, int order, long now) {
        Stop s = stop(stopId);
        if (busId != null && !busId.isEmpty()) line(busId);
        ArrayNode out = M.createArrayNode();
        linesAt(s).forEach((l, idx) -> {
            if (busId != null && !busId.isEmpty() && !busId.equals(l.id)) return;
            for (int i : idx)
                if (order <= 0 || order == i + 1) out.add(obj("bus", bus(l, now), "busArrivals", M.createArrayNode().add(busArrival(l, i, now)), "busStopId", s.id));
        });
        return out;
    }

    /** model.domain.VehicleLocationAndState: the buses of a line on the road at now; sectionOrder is the order of the stop a bus drives to (BusLocationView). */
    ObjectNode vehicles(Line l, long now) {
        ArrayNode out = M.createArrayNode();
        for (Trip tr : trips(l, now)) {
            if (tr.dep > now) continue;
            int i = current(tr, now), end = tr.off.length - 1;
            double v = speedAt(l, dayType(today(tr.dep)), minuteOfDay(tr.dep));
            long since = now - tr.arrival(i) - (i > 0 ? dwell : 0);
            double sectionDist = i < end ? l.dist[i] : 0, along = i < end ? Math.min(sectionDist, Math.max(0, since) * v) : 0;
            Stop a = l.stops.get(i), b = l.stops.get(Math.min(i + 1, end));
            double f = sectionDist > 0 ? along / sectionDist : 0;
            out.add(obj("vehicleNumber", tr.plate(), "point", point(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f), "sectionOrder", i + 2,
                    "sectionDist", Math.round(sectionDist), "sectionOffsetDist", Math.round(along), "lastVehicle", tr.last(), "firstVehicle", tr.k == 0,
                    "arrivalBusStop", since < 0 || i == end, "vehicleType", tr.k % 2 == 0 ? 1 : 0, "collectDateTime", collectTime(now),
                    "collectStatus", "NORMAL", "nextBusStopArrivalTime", i < end ? tr.arrival(i + 1) - now : 0, "remainSeat", -1,
                    "congestion", congestion(l, now), "vehicleId", l.id + "-" + tr.k % l.fleet));
        }
        return obj("realtimeState", out.size() > 0 ? "NORMAL" : "END", "vehicleLocation", out);
    }

    /** model.domain.BusPathPolyline: the line through its stops, in WTM metres. */
    ObjectNode polyline(Line l) {
        ArrayNode coords = M.createArrayNode();
        for (Stop s : l.stops) coords.add(M.createArrayNode().add(Math.round(s.x * 100) / 100.0).add(Math.round(s.y * 100) / 100.0));
        Stop t = l.stops.get(l.turn);
        return obj("coords", coords, "turningPoint", point(t.x, t.y), "turningPointIndex", l.turn);
    }

    /** model.domain.BusSpeedLink list: link k joins orders k+1 and k+2, at the speed of now. */
    ArrayNode speedLinks(Line l, long now) {
        ArrayNode out = M.createArrayNode();
        long speed = Math.round(speedAt(l, dayType(today(now)), minuteOfDay(now)) * 3.6);
        for (int i = 0; i + 1 < l.stops.size(); i++) out.add(obj("fromBusStopId", l.stops.get(i).id, "speed", speed, "toBusStopId", l.stops.get(i + 1).id));
        return out;
    }

    /** alarm.getoff.TravelSection list from one order to a later one, in WTM metres. */
    ArrayNode sections(Line l, int fromOrder, int toOrder, long now) {
        ArrayNode out = M.createArrayNode();
        for (int i = Math.max(1, fromOrder) - 1; i + 1 < Math.min(toOrder, l.stops.size()); i++) {
            Stop a = l.stops.get(i), b = l.stops.get(i + 1);
            double len = Math.round(l.dist[i] * 100) / 100.0;
            out.add(obj("from", stopJson(a, l, i, null, now), "to", stopJson(b, l, i + 1, null, now), "section_length", len,
                    "edges", M.createArrayNode().add(obj("start", point(a.x, a.y), "end", point(b.x, b.y), "length", len))));
        }
        return out;
    }

    /** model.domain.EstimatedTravelTime between two stops of a line, at the speed of now. */
    ObjectNode travelTime(Line l, String fromId, int fromOrder, String toId, int toOrder, long now) {
        int n = l.stops.size();
        if (fromOrder < 1 || toOrder > n || fromOrder >= toOrder || !l.stops.get(fromOrder - 1).id.equals(fromId) || !l.stops.get(toOrder - 1).id.equals(toId))
            return obj("status", "INVALID_SECTION", "busStopCount", 0, "time", 0);
        long[] off = offsets(l, dayType(today(now)), minuteOfDay(now));
        return obj("status", "OK", "busStopCount", toOrder - fromOrder, "time", off[toOrder - 1] - off[fromOrder - 1]);
    }

    // ---- search and places ----

    /** model.api.BusSearchItem list: line numbers starting with the query first, then containing it. */
    ArrayNode searchLines(String q, long now) {
        String k = q == null ? "" : q.trim().toLowerCase();
        List<Line> hits = new ArrayList<>();
        for (Line l : lines.values()) if (l.name.toLowerCase().startsWith(k)) hits.add(l);
        for (Line l : lines.values()) if (!hits.contains(l) && l.name.toLowerCase().contains(k)) hits.add(l);
        ArrayNode out = M.createArrayNode();
        for (Line l : hits) {
            ObjectNode b = bus(l, now);
            JsonNode fl = b.get("firstLastTimes").get(dayType(today(now)) - 1);
            out.add(obj("areaName", l.stops.get(0).region.get("name2").asText(), "companyName", l.company, "endPoint", b.get("endPoint"),
                    "firstServiceTimeAtEndPoint", fl.get("turningPointFirstTime"), "firstServiceTimeAtStartPoint", fl.get("startPointFirstTime"), "id", l.id,
                    "lastServiceTimeAtEndPoint", fl.get("turningPointLastTime"), "lastServiceTimeAtStartPoint", fl.get("startPointLastTime"), "name", l.name,
                    "officeName", l.office, "officeTelephone", l.tel, "regionCode", b.get("region").get("code"), "regionName", b.get("region").get("name1"),
                    "startPoint", b.get("startPoint"), "typeId", l.type));
        }
        return out;
    }

    /** model.api.BusStopSearchItem list: names containing the query, or ids starting with its digits. */
    ArrayNode searchStops(String q, Double x, Double y, long now) {
        String k = q == null ? "" : q.trim(), digits = k.replace("-", "");
        double[] at = x == null || y == null ? null : lonLat(x, y);
        List<ObjectNode> out = new ArrayList<>();
        for (Stop s : stops.values()) {
            if (!(s.name.contains(k) || (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit) && (s.itsId.startsWith(digits) || s.id.startsWith(digits))))) continue;
            ObjectNode fl = firstLast(s, null, -1, now);
            Map<Line, List<Integer>> at2 = linesAt(s);
            out.add(obj("areaName", s.region.get("name2").asText(), "direction", s.direction,
                    "distanceFromCurrentLocation", at == null ? null : (int) Math.round(haversine(at[0], at[1], s.lon, s.lat)),
                    "estimatedFirstServiceTime", fl == null ? null : fl.get("firstTime"), "estimatedLastServiceTime", fl == null ? null : fl.get("lastTime"),
                    "id", s.id, "isGroupingReflected", false, "isTurningPoint", at2.entrySet().stream().anyMatch(e -> e.getValue().contains(e.getKey().turn)),
                    "isVirtural", s.virtual, "itsId", s.itsId, "name", s.name, "regionCode", s.region.get("code"), "regionName", s.region.get("name1"),
                    "x", Math.round(s.x * 100) / 100.0, "y", Math.round(s.y * 100) / 100.0));
        }
        if (at != null) out.sort(Comparator.comparingInt(o -> o.get("distanceFromCurrentLocation").asInt()));
        return M.createArrayNode().addAll(out);
    }

    /** Stops within a radius of a point, nearest first, as {stop, distance in metres}. */
    List<Map.Entry<Stop, Integer>> nearby(double x, double y, int radius) {
        double[] at = lonLat(x, y);
        List<Map.Entry<Stop, Integer>> out = new ArrayList<>();
        for (Stop s : stops.values()) {
            int d = (int) Math.round(haversine(at[0], at[1], s.lon, s.lat));
            if (d <= radius) out.add(Map.entry(s, d));
        }
        out.sort(Map.Entry.comparingByValue());
        return out;
    }

    /** model.domain.DirectRoute list: from stops near a point to the home stop on one bus, fastest first. */
    ArrayNode directRoutes(double x, double y, String homeId, int radius, long now) {
        Stop home = stop(homeId);
        int dt = dayType(today(now));
        long nowMin = minuteOfDay(now);
        List<ObjectNode> routes = new ArrayList<>();
        for (Map.Entry<Stop, Integer> e : nearby(x, y, radius)) {
            Stop s = e.getKey();
            if (s == home) continue;
            ArrayNode vehicles = M.createArrayNode(), lastIds = M.createArrayNode(), lastNightIds = M.createArrayNode();
            long best = Long.MAX_VALUE, bestDist = 0;
            for (Line l : lines.values()) {
                for (int i = 0; i < l.stops.size(); i++) {
                    if (l.stops.get(i) != s) continue;
                    int j = l.stops.subList(i + 1, l.stops.size()).indexOf(home);
                    if (j < 0) continue;
                    j += i + 1;
                    List<Integer> deps = departures(l, dt);
                    if (deps.isEmpty()) continue;
                    int f = deps.get(0), z = deps.get(deps.size() - 1);
                    long first = f + offsets(l, dt, f)[i] / 60, last = z + offsets(l, dt, z)[i] / 60;
                    long nm = nowMin < first - 240 && last >= 1440 ? nowMin + 1440 : nowMin;
                    long[] off = offsets(l, dt, nowMin);
                    double dist = 0;
                    for (int k = i; k < j; k++) dist += l.dist[k];
                    if (off[j] - off[i] < best) { best = off[j] - off[i]; bestDist = Math.round(dist); }
                    if (nm <= last && last - nm <= 60) (l.night ? lastNightIds : lastIds).add(l.id);
                    vehicles.add(obj("id", l.id, "type", l.type, "name", l.name, "region", l.stops.get(0).region,
                            "routeExpectedTime", obj("firstTime", hhmm(first), "lastTime", hhmm(last), "id", nm >= first && nm <= last),
                            "startOrder", i + 1, "simpleName", l.name, "night", l.night, "realTime", true));
                    break;
                }
            }
            if (vehicles.size() == 0) continue;
            int walk = e.getValue(), walkTime = (int) Math.round(walk / 1.2);
            routes.add(obj("startNode", stopJson(s, null, -1, walk, now), "endNode", stopJson(home, null, -1, null, now), "distance", bestDist,
                    "walkingDistance", walk, "walkingDistanceToStartNode", walk, "time", best + walkTime, "walkingTime", walkTime,
                    "walkingTimeToStartNode", walkTime, "raking", 0, "routeVehicles", vehicles, "lastNightVehicleIds", lastNightIds, "lastVehicleIds", lastIds));
        }
        routes.sort(Comparator.comparingLong(o -> o.get("time").asLong()));
        for (int i = 0; i < routes.size(); i++) routes.get(i).put("raking", i + 1);
        return M.createArrayNode().addAll(routes);
    }

    // ---- subway ----

    int station(String id) {
        JsonNode st = data.path("subway").path("stations");
        for (int i = 0; i < st.size(); i++) if (st.get(i).get("id").asText().equals(id)) return i;
        throw new ApiServer.ApiException(404, 4902, "역을 찾을 수 없습니다: " + id);
    }

    ObjectNode stationJson(int i) {
        JsonNode s = data.path("subway").path("stations").get(i);
        return obj("id", s.get("id").asText(), "name", s.get("name").asText(), "simpleName", s.get("simpleName").asText());
    }

    /** model.domain.SubwayPrevCurrentNextStations */
    ObjectNode stationNeighbours(String id) {
        int i = station(id), n = data.path("subway").path("stations").size();
        ArrayNode pre = M.createArrayNode(), next = M.createArrayNode();
        if (i > 0) pre.add(stationJson(i - 1));
        if (i + 1 < n) next.add(stationJson(i + 1));
        return obj("subwaystation", stationJson(i), "preStations", pre, "nextStations", next);
    }

    /** model.domain.SubwayTimeTable of a station for a day type (today's when 0). */
    ObjectNode timetable(String id, int dayType, long now) {
        JsonNode sub = data.path("subway");
        int i = station(id), n = sub.path("stations").size(), travel = sub.path("travelMinutes").asInt(2);
        int dt = dayType > 0 ? dayType : dayType(today(now));
        Svc s = svc(sub.path("service").path(String.valueOf(dt)));
        String up = sub.path("upName").asText(), down = sub.path("downName").asText();
        Map<Integer, ArrayNode[]> hours = new java.util.TreeMap<>(Comparator.comparingInt(h -> (h + 24 - 4) % 24));
        for (int dir = 0; dir < 2; dir++) {
            int reach = (dir == 0 ? i : n - 1 - i) * travel;
            for (int m : departures(s, dt)) {
                int at = m + reach;
                ArrayNode[] h = hours.computeIfAbsent(at / 60 % 24, k -> new ArrayNode[]{M.createArrayNode(), M.createArrayNode()});
                h[dir].add(obj("arrTime", hhmm(at) + ":00", "depTime", hhmm(at) + ":30", "startStationName", dir == 0 ? down : up,
                        "endStationName", dir == 0 ? up : down, "trainType", "일반", "trainSubType", ""));
            }
        }
        ArrayNode hourly = M.createArrayNode();
        hours.forEach((h, v) -> hourly.add(obj("hour", h, "upSubwayTimes", v[0], "downSubwayTimes", v[1])));
        return obj("dayType", dt, "upDirectionNames", M.createArrayNode().add(up + " 방면"), "downDirectionNames", M.createArrayNode().add(down + " 방면"),
                "subwayHourTimes", hourly);
    }
}
