/*
 * Models the error body the server returns when an API request fails: a numeric code and a
 * message. It defines the known codes as constants. getApiErrorMessage turns a code into localized
 * text, using a small lookup table with a generic fallback.
 */
package com.zalrotix.seoulbus.model.api;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.common.JSONSerializable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import util.JsonUtil;
import util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 서버에서 API 요청 실패시 반환하는 오류 정보
 */
public class ApiError implements JSONSerializable {
    /**
     * The codes are compared against getCode(); only the codes listed in ERROR_MESSAGE get their
     * own user-facing text.
     */
    @JsonIgnore
    public static final int NO_DATA = 4902;
    @JsonIgnore
    public static final int NOT_AUTHORIZED = 4202;
    @JsonIgnore
    public static final int INVALID_NAME = 4101;
    @JsonIgnore
    public static final int INVALID_EMAIL = 4102;
    @JsonIgnore
    public static final int EMAIL_ALREADY_IN_USE = 4103;
    @JsonIgnore
    public static final int FAILED_TO_SEND_MAIL = 4104;
    @JsonIgnore
    public static final int INVALID_PROFILE_IMG_URL = 4105;
    @JsonIgnore
    public static final int INVALID_EMAIL_OR_PASSWORD = 4106;
    @JsonIgnore
    public static final int LOGIN_FAILED = 4107;
    @JsonIgnore
    public static final int INVALID_PASSWORD = 4109;
    @JsonIgnore
    public static final int ALREADY_UNREGISTERED_USER = 4110;
    @JsonIgnore
    public static final int SUID_ALREADY_IN_USE = 4111;
    @JsonIgnore
    public static final int NOT_REGISTERED_USER = 4112;
    @JsonIgnore
    public static final int REALTIME_DATA_FAILURE = 4903;
    @JsonIgnore
    public static final int INVALID_USER = 4901;
    @JsonIgnore
    public static final int MALCIOUS_REQUEST = 4900;
    @JsonIgnore
    public static final int INVALID_RECEIPT = 4501;
    @JsonIgnore
    public static final int PAYMENT_CONSUMED_BY_OTHER_USER = 4502;
    @JsonIgnore
    public static final int KPUSH_INVAILD_TOKEN = 4601;
    @JsonIgnore
    public static final int KPUSH_COMM_FAIL = 5602;
    @JsonIgnore
    public static final int SCHE_ALREADY_EXISTS = 4403;
    @JsonIgnore
    public static final int TAYO_ALREADY_EXIST = 4408;
    @JsonIgnore
    public static final int SOCIAL_AUTH_FAILED = 4201;
    @JsonIgnore
    public static final int INVALID_UNIQUE_ID = 4301;
    @JsonIgnore
    public static final int REQUEST_TIMEOUT = 4302;
    @JsonIgnore
    public static final int INVALID_TIP_CONTENT = 4401;
    @JsonIgnore
    public static final int SCHE_LIMIT_EXCEEDED = 4402;
    @JsonIgnore
    public static final int INVALID_AUTH_TOKEN = 4205;
    @JsonIgnore
    public static final int FAV_MIG_ALREADY = 4404;
    @JsonIgnore
    public static final int FAV_MIG_NODATA = 4405;
    @JsonIgnore
    public static final int FAV_MIG_DORUN = 4406;
    @JsonIgnore
    public static final int TAYO_REDIS_ERROR = 5407;

    /**
     * Maps a code to a string resource id and is filled once in a static initializer. Codes not
     * listed here fall back to the generic message.
     */
    @JsonIgnore
    private static Map<Integer, Integer> ERROR_MESSAGE = new HashMap<Integer, Integer>() {{
        put(ApiError.MALCIOUS_REQUEST, R.string.api_error_malicious_request);
        put(ApiError.NOT_AUTHORIZED, R.string.api_error_not_authorized);
        put(ApiError.SCHE_LIMIT_EXCEEDED, R.string.api_error_sche_limit_exceeded);
        put(ApiError.SCHE_ALREADY_EXISTS, R.string.api_error_sche_already_exists);
    }};

    /**
     * The code is a primitive int, so it reads 0 when the JSON has no "code" key.
     */
    @JsonProperty("code")
    private int mCode;
    @JsonProperty("message")
    private String mMessage;

    /**
     * Looks up mCode in ERROR_MESSAGE. For example, 4202 resolves to api_error_not_authorized,
     * while 4902 has no entry and returns the generic api_error text. The server's own mMessage is
     * never used here.
     */
    @JsonIgnore
    public String getApiErrorMessage() {
        Integer resId = ERROR_MESSAGE.get(mCode);
        if (resId == null) {
            return ResourceUtils.getString(R.string.api_error);
        }
        return ResourceUtils.getString(resId);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String serialize() {
        return JsonUtil.toJson(JsonUtil.JsonMode.COMMON, this);
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
