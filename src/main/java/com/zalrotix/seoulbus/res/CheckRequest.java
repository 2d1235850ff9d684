package com.zalrotix.seoulbus.res;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.res.models.Check;
import com.zalrotix.util.ApiResponse;

import api.ApiUrls;
import util.JsonUtil;
import util.Logger;

/**
 * Asks the server's app check of the older screens (api.ApiUrls.LEGACY_CHECK) with the id of the
 * last notice seen and the client version, and sends the given message with the res.models.Check as
 * its obj. When the check fails the message goes out with {@link #MSG_FAILED} instead.
 */
public class CheckRequest implements Runnable {

    public static final int MSG_FAILED = 20004;

    private final long noticeId;
    private final String clientVersion;
    private final Handler handler;
    private final Message message;

    public CheckRequest(long noticeId, String clientVersion, Handler handler, Message message) {
        this.noticeId = noticeId;
        this.clientVersion = clientVersion;
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        String url = Uri.parse(ApiUrls.LEGACY_CHECK).buildUpon()
                .appendQueryParameter("noticeId", String.valueOf(noticeId))
                .appendQueryParameter("clientVersion", clientVersion == null ? "" : clientVersion)
                .build().toString();
        Check check = null;
        try {
            ApiResponse response = HttpTask.get(url);
            if (response.isSuccessful()) {
                check = JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, response.getBody(), Check.class);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (check == null || check.getCurrent() == null) {
            message.what = MSG_FAILED;
        } else {
            message.obj = check;
        }
        handler.sendMessage(message);
    }
}
