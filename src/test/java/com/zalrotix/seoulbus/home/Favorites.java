package com.zalrotix.seoulbus.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrotix.seoulbus.AppHost;
import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.ApiServer;

/** Test helpers: a fresh process for the favourites, the home rows as text, the server's API. */
final class Favorites {
    private Favorites() {}

    /** Lets the app run until the condition holds (background work runs in real time), at most 5 s of it. */
    static void await(AppHost host, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !holds(condition); i++) {
            Thread.sleep(100);
            host.run(1);
        }
    }

    private static boolean holds(java.util.function.BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A deep link opened from outside, then the star tapped and back pressed. */
    static void star(AppHost host, String uri) throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        await(host, () -> host.front() != null && host.front().findViewById(R.id.expanded_favorite_wrap) != null);
        host.tap(R.id.expanded_favorite_wrap);
        host.front().onBackPressed();
        await(host, () -> host.front() instanceof MainActivity);
    }

    /** The first home rows in order: title, and the arrival lines when shown. */
    static List<String> rows(Activity home, int count) {
        ViewGroup list = home.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < Math.min(count, list.getChildCount()); i++) {
            View row = list.getChildAt(i);
            TextView arrivals = row.findViewById(R.id.arrival_info);
            rows.add(((TextView) row.findViewById(R.id.title)).getText()
                    + (arrivals.isShown() ? "\n" + arrivals.getText() : ""));
        }
        return rows;
    }

    /** The server's JSON answer to a request (token: the AuthToken header, or null). */
    static JsonNode api(ApiServer server, String method, String path, String token, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body));
        if (token != null) request.header("AuthToken", token).header("accessToken", token);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new ObjectMapper().readTree(response.body().string());
        }
    }

    /** What home shows for the stop's lines, computed from the server's own arrivals answer. */
    static String arrivals(ApiServer server, String stopId) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JsonNode line : api(server, "GET", "api/arrivals?busStopId=" + stopId, null, null)) {
            JsonNode next = line.path("busArrivals").path(0).path("vehicleArrivals").path(0);
            int seconds = next.path("arrivalTime").asInt();
            text.append(text.length() > 0 ? "\n" : "").append(line.path("bus").path("name").asText())
                    .append(next.isMissingNode() ? " 도착정보 없음" : seconds < 60 ? " 곧 도착" : " " + seconds / 60 + "분 후");
        }
        return text.toString();
    }
}
