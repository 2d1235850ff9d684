package api;

import com.zalrotix.seoulbus.R;

import util.ResourceUtils;

/**
 * Every address the app asks its server for: one base URL plus a path per endpoint. The base comes
 * from the system property {@code seoulbus.api.base} when it is set (the launcher and the tests point
 * it at the local stand-in server, stubs/server), otherwise from the string resource
 * {@code api_base_url}. {@link #init()} rebuilds every constant from the base; the class runs it once
 * when it loads.
 *
 * <p>Query parameters, bodies and answers of each path are listed in the Javadoc of
 * {@code stubserver.ApiServer}. Requests for a signed-in user carry the header {@link #AUTH_HEADER}
 * with the {@code auth_token} that {@link #SESSION_OPEN} returned.
 */
public final class ApiUrls {

    /** Header that carries the session's auth token. */
    public static final String AUTH_HEADER = "AuthToken";
    /** Used when neither the property nor the resource can be read (plain JVM before the app starts). */
    public static final String FALLBACK_BASE = "http://127.0.0.1:8480/";

    public static String BASE;

    // Network data (no sign-in)
    /** GET: model.api.Check. */
    public static String APP_CHECK;
    /** GET ?noticeId=&amp;clientVersion=: res.models.Check. */
    public static String LEGACY_CHECK;
    /** GET: model.api.RegionResult. */
    public static String REGIONS;
    /** GET ?x=&amp;y= (WTM or longitude/latitude): model.domain.Region. */
    public static String REGION;
    /** GET ?busStopId=: model.domain.BusStop. */
    public static String BUS_STOP;
    /** GET ?busId=: model.domain.Bus. */
    public static String BUS;
    /** GET ?busId=: list of model.domain.BusStop in line order. */
    public static String BUS_STOPS;
    /** GET ?busId=: model.domain.BusPathPolyline. */
    public static String BUS_ROUTE;
    /** GET ?busId=: model.domain.VehicleLocationAndState. */
    public static String BUS_LOCATIONS;
    /** GET ?busId=: list of model.domain.BusSpeedLink. */
    public static String BUS_SPEED_LINKS;
    /** GET ?busId=&amp;fromOrder=&amp;toOrder=: list of alarm.getoff.TravelSection. */
    public static String BUS_SECTIONS;
    /** GET ?busId=&amp;busStopId=&amp;order=&amp;destBusStopId=&amp;destOrder=: model.domain.EstimatedTravelTime. */
    public static String TRAVEL_TIME;
    /** GET ?busStopId=[&amp;busId=&amp;order=]: list of model.domain.BusVehicleArrival. */
    public static String ARRIVALS;
    /** GET ?multiple-params=: list of model.domain.MultipleBusStopArrival. */
    public static String MULTIPLE_ARRIVALS;
    /** GET ?query=: list of model.api.BusSearchItem. */
    public static String SEARCH_BUS;
    /** GET ?query=[&amp;x=&amp;y=]: list of model.api.BusStopSearchItem. */
    public static String SEARCH_BUS_STOP;
    /** GET ?x=&amp;y=&amp;radius=: list of model.domain.BusStop with distance. */
    public static String NEARBY_BUS_STOPS;
    /** GET ?x=&amp;y=&amp;radius=: list of model.domain.NearbyBusStopAndStoppingBuses. */
    public static String NEARBY_BUS_STOPS_WITH_BUSES;
    /** GET ?x=&amp;y=&amp;radius=: list of model.domain.BusStopAndBusPair (night lines). */
    public static String NEARBY_NIGHT_BUSES;
    /** GET ?x=&amp;y=&amp;busStopId=(home)&amp;radius=: list of model.domain.DirectRoute. */
    public static String DIRECT_ROUTES_HOME;
    /** GET ?subwayStationId=: model.domain.SubwayPrevCurrentNextStations. */
    public static String SUBWAY_STATION;
    /** GET ?subwayStationId=[&amp;dayType=]: model.domain.SubwayTimeTable. */
    public static String SUBWAY_TIMETABLE;
    /** POST {items}: legacy favourites converted; no sign-in. */
    public static String FAVORITE_CONVERT;
    /** The same, as a path under {@link #BASE}. */
    public static String FAVORITE_CONVERT_PATH;
    /** GET ?birthday=yyyyMMdd: model.api.GuardianValidation. */
    public static String GUARDIAN_VALIDATION;

    // Session and user (header AuthToken)
    /** POST with header accessToken and {suid}: {auth_token}. */
    public static String SESSION_OPEN;
    /** GET: model.api.User (session check); DELETE: sign out. */
    public static String SESSION;
    /** GET: model.api.User. */
    public static String USER_INFO;
    /** DELETE: deletes the account and its data. */
    public static String ACCOUNT_DELETE;
    /** GET: model.api.AccountStatus. */
    public static String ACCOUNT_STATUS;
    /** POST {did, type, token} / DELETE ?did=: model.api.User. */
    public static String PUSH_DEVICES;
    /** GET: model.api.TermsResult; POST [PostTermData]: the same after agreeing. */
    public static String TERMS;
    /** POST [PostTermData]: model.api.TermsResult. */
    public static String TERMS_CHANGES;
    /** GET {items}; POST Sche (create); PUT Sche (update); DELETE ?_id=. */
    public static String SCHES;
    /** POST ScheSnoozeHttpTask.SnoozeRequest. */
    public static String SCHE_SNOOZE;
    /** POST {client_timestamp, items}: {server_timestamp, items}. */
    public static String FAVORITES_SYNC;
    /** POST {token, items}: {token, items}, the older favourites. */
    public static String LEGACY_FAVORITES_SYNC;
    /** GET: api.models.User (older account). */
    public static String LEGACY_ACCOUNT;
    /** POST {name}: api.models.User. */
    public static String LEGACY_ACCOUNT_NAME;
    /** POST {auth_type, auth_uid}: api.models.User. */
    public static String LEGACY_ACCOUNT_UNLINK;
    /** GET: {token} for {@link #LEGACY_ACCOUNT_DELETE}. */
    public static String LEGACY_ACCOUNT_DELETE_TOKEN;
    /** POST {token}. */
    public static String LEGACY_ACCOUNT_DELETE;
    /** POST: agrees to the location terms; api.models.User. */
    public static String ACCEPT_LOCATION_TERMS;

    // Web pages and images
    /** Notices; append "/ko" or "/en". */
    public static String NOTICE_URL;
    public static String OSS_LICENSE_URL;
    public static String CUSTOMIZED_ADS_URL;
    public static String CUSTOMIZED_ADS_FALLBACK_URL;
    public static String HELP_URL;
    public static String INQUIRY_URL;
    public static String TERMS_URL;
    public static String PRIVACY_URL;
    public static String LOCATION_TERMS_URL;
    public static String PERSONAL_INFO_KO_URL;
    public static String PERSONAL_INFO_EN_URL;
    /** Images; append the file name. */
    public static String IMAGE_URL;

    static {
        init();
    }

    private ApiUrls() {
    }

    /** The base URL, always ending in "/". */
    public static String baseUrl() {
        String base = System.getProperty("seoulbus.api.base");
        if (base == null || base.isEmpty()) {
            try {
                base = ResourceUtils.getString(R.string.api_base_url);
            } catch (RuntimeException | LinkageError e) {
                base = null;
            }
        }
        if (base == null || base.isEmpty()) {
            base = FALLBACK_BASE;
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /** Which server the app talks to: the one of the string resource, or another one set at start. */
    public enum Server { REAL, LOCAL }

    public static Server server;

    /** Whether the base URL is the string resource's (no other server set at start). */
    public static boolean isDefaultServer() {
        String base = System.getProperty("seoulbus.api.base");
        return base == null || base.isEmpty();
    }

    public static boolean isRealServer() {
        return server == Server.REAL;
    }

    /** Rebuilds every URL from {@link #baseUrl()}. */
    public static void init() {
        String b = baseUrl();
        server = isDefaultServer() ? Server.REAL : Server.LOCAL;
        BASE = b;
        APP_CHECK = b + "api/check";
        LEGACY_CHECK = b + "api/check/legacy";
        REGIONS = b + "api/regions";
        REGION = b + "api/region";
        BUS_STOP = b + "api/stop";
        BUS = b + "api/bus";
        BUS_STOPS = b + "api/bus/stops";
        BUS_ROUTE = b + "api/bus/route";
        BUS_LOCATIONS = b + "api/bus/locations";
        BUS_SPEED_LINKS = b + "api/bus/speed-links";
        BUS_SECTIONS = b + "api/bus/sections";
        TRAVEL_TIME = b + "api/bus/travel-time";
        ARRIVALS = b + "api/arrivals";
        MULTIPLE_ARRIVALS = b + "api/arrivals/multiple";
        SEARCH_BUS = b + "api/search/bus";
        SEARCH_BUS_STOP = b + "api/search/stop";
        NEARBY_BUS_STOPS = b + "api/nearby/stops";
        NEARBY_BUS_STOPS_WITH_BUSES = b + "api/nearby/stops/buses";
        NEARBY_NIGHT_BUSES = b + "api/nearby/night-buses";
        DIRECT_ROUTES_HOME = b + "api/routes/home";
        SUBWAY_STATION = b + "api/subway/station";
        SUBWAY_TIMETABLE = b + "api/subway/timetable";
        FAVORITE_CONVERT_PATH = "api/favorites/convert";
        FAVORITE_CONVERT = b + FAVORITE_CONVERT_PATH;
        GUARDIAN_VALIDATION = b + "api/user/guardian";

        SESSION_OPEN = b + "api/session";
        SESSION = b + "api/session";
        USER_INFO = b + "api/user";
        ACCOUNT_DELETE = b + "api/user";
        ACCOUNT_STATUS = b + "api/user/status";
        PUSH_DEVICES = b + "api/user/push-devices";
        TERMS = b + "api/terms";
        TERMS_CHANGES = b + "api/terms/changes";
        SCHES = b + "api/sches";
        SCHE_SNOOZE = b + "api/sches/snooze";
        FAVORITES_SYNC = b + "api/favorites/sync";
        LEGACY_FAVORITES_SYNC = b + "api/favorites/sync/legacy";
        LEGACY_ACCOUNT = b + "api/account";
        LEGACY_ACCOUNT_NAME = b + "api/account/name";
        LEGACY_ACCOUNT_UNLINK = b + "api/account/unlink";
        LEGACY_ACCOUNT_DELETE_TOKEN = b + "api/account/delete-token";
        LEGACY_ACCOUNT_DELETE = b + "api/account/delete";
        ACCEPT_LOCATION_TERMS = b + "api/account/location-terms";

        NOTICE_URL = b + "web/notice";
        OSS_LICENSE_URL = b + "web/licenses";
        CUSTOMIZED_ADS_URL = b + "web/ads";
        CUSTOMIZED_ADS_FALLBACK_URL = b + "web/ads-fallback";
        HELP_URL = b + "web/help";
        INQUIRY_URL = b + "web/inquiry";
        TERMS_URL = b + "web/terms/service";
        PRIVACY_URL = b + "web/terms/privacy";
        LOCATION_TERMS_URL = b + "web/terms/location";
        PERSONAL_INFO_KO_URL = b + "web/personal-info/ko";
        PERSONAL_INFO_EN_URL = b + "web/personal-info/en";
        IMAGE_URL = b + "web/img/";
    }
}
