/*
 * Sends a list of legacy favorite items to the server in one POST and describes the reply. The
 * constructor puts the list under an "items" key and serializes that map in API JSON mode as the
 * request body. The URL is a base address joined with a fixed path, and requiresLogin reports
 * false. The reply type holds the converted items and can serialize itself in common JSON mode.
 */
package com.zalrotix.seoulbus.http.task;

import com.zalrotix.seoulbus.common.JSONSerializable;
import callback.ArrivalCallback;
import util.JsonUtil;
import api.ApiUrls;
import com.zalrotix.seoulbus.legacy.model.api.LegacySyncFavoriteItem;
import com.zalrotix.seoulbus.model.api.SyncFavoriteItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteConvertHttpTask extends HttpTask {

    public FavoriteConvertHttpTask(ArrivalCallback callback, List<LegacySyncFavoriteItem> favoriteItems) {
        super(callback);

        setMethod(Method.POST);
        // Wrapping the list in a map gives a body of the form {"items": [...]} rather than a bare
        // JSON array.
        Map<String, List<LegacySyncFavoriteItem>> values = new HashMap<>();
        values.put("items", favoriteItems);
        setBody(JsonUtil.toJson(JsonUtil.JsonMode.API, values));
    }

    @Override
    protected String buildUrl() {
        return ApiUrls.BASE + ApiUrls.FAVORITE_CONVERT_PATH;
    }

    protected boolean requiresLogin() {
        return false;
    }

    public static class ConvertResponse implements JSONSerializable {

        @JsonProperty("items")
        private List<SyncFavoriteItem> mItems;

        @JsonIgnore
        public List<SyncFavoriteItem> getItems() {
            return mItems;
        }

        public String serialize() {
            return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
        }

    }
}
