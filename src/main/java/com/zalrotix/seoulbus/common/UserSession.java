package com.zalrotix.seoulbus.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.event.AccountStatusChangedEvent;
import com.zalrotix.seoulbus.event.OptionalTermsOutdatedEvent;
import com.zalrotix.seoulbus.http.task.FetchTermsTask;
import com.zalrotix.seoulbus.http.task.HttpTask;
import com.zalrotix.seoulbus.http.task.PushDeviceTask;
import com.zalrotix.seoulbus.model.api.ApiError;
import com.zalrotix.seoulbus.model.api.TermsResult;
import com.zalrotix.seoulbus.model.api.User;

import api.ApiUrls;
import callback.ArrivalCallback;
import eventbus.EventBus;
import prefs.Preferences;
import util.JsonUtil;
import util.Logger;

/**
 * The signed-in user: the app server's session token, the user's id, name and picture, and the
 * location-terms agreement, kept across launches. Sign-out, session checks and account deletion go
 * to the server; every change of the signed-in state is announced with AccountStatusChangedEvent.
 * A sign-in registers this device for the user's pushes.
 */
public final class UserSession {

    public static final UserSession instance = new UserSession();

    private static final String FILE = "user_session";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String USER_ID = "user_id";
    private static final String NAME = "name";
    private static final String THUMBNAIL_URL = "thumbnail_url";
    private static final String SNOOZED = "snoozed";
    private static final String TERMINATING = "terminating";
    private static final String USER = "user";
    private static final String ACCOUNT = "account";

    private UserSession() {}

    private SharedPreferences prefs() {
        return GlobalApplication.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public boolean isSignedIn() {
        return isLoggedIn();
    }

    /** Starts the session the server opened for a signed-in user (SESSION_OPEN's auth_token). */
    public void open(String authToken, Long userId, String name, String thumbnailUrl) {
        prefs().edit().putString(AUTH_TOKEN, authToken).putLong(USER_ID, userId == null ? -1L : userId)
                .putString(NAME, name).putString(THUMBNAIL_URL, thumbnailUrl).apply();
        new PushDeviceTask(null, null).execute();
        EventBus.postOrHold(new AccountStatusChangedEvent());
    }

    /** false ends the session on this device (a failed or cancelled sign-in). */
    public void setLoggedIn(boolean loggedIn) {
        if (!loggedIn) {
            clearSession(false);
        }
    }

    /** The token that authorises the app server's calls (header AuthToken); null when signed out. */
    public String getAuthToken() {
        return prefs().getString(AUTH_TOKEN, null);
    }

    public String getSessionToken() {
        return getAuthToken();
    }

    public String getAccessToken() {
        return getAuthToken();
    }

    public String accessToken() {
        return getAuthToken();
    }

    /** The key of the signed-in user on the server (the session token); null when signed out. */
    public String getUserKey() {
        return getAuthToken();
    }

    /** Keeps the server's account of the signed-in user (session times, push devices). */
    public void setUser(User user) {
        prefs().edit().putString(USER, user.serialize()).apply();
    }

    /** Keeps the older account answer (its name, picture and linked logins) of the signed-in user. */
    public void setUser(com.zalrotix.seoulbus.api.models.User user) {
        prefs().edit().putString(ACCOUNT, user.serialize()).putString(NAME, user.getName())
                .putString(THUMBNAIL_URL, user.getProfileImgUrl()).apply();
    }

    /** The logins linked to the account, from the last older account answer; empty when none was kept. */
    public java.util.List<com.zalrotix.seoulbus.api.models.User.Auth> getAuths() {
        String json = prefs().getString(ACCOUNT, null);
        java.util.List<com.zalrotix.seoulbus.api.models.User.Auth> auths =
                json == null ? null : new com.zalrotix.seoulbus.api.models.User(json).getAuth();
        return auths == null ? new java.util.ArrayList<com.zalrotix.seoulbus.api.models.User.Auth>() : auths;
    }

    /** The user's id as text; null when signed out. */
    public String getAccountId() {
        Long id = getUserId();
        return id == null ? null : String.valueOf(id);
    }

    /** Whether the location terms still wait for the user's agreement. */
    public boolean isLocationTermsRequired() {
        return !isAcceptedLocationTerms();
    }

    public Long getUserId() {
        long id = prefs().getLong(USER_ID, -1L);
        return id < 0 ? null : id;
    }

    public String getName() {
        return prefs().getString(NAME, null);
    }

    public String getUserName() {
        return getName();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getThumbnailUrl() {
        return prefs().getString(THUMBNAIL_URL, null);
    }

    public String getProfileImageUrl() {
        return getThumbnailUrl();
    }

    public boolean isAcceptedLocationTerms() {
        return Preferences.isLocationTermAgreed();
    }

    public void setLocationTermsAccepted(boolean accepted) {
        Preferences.setLocationTermAgreed(accepted);
    }

    /** The session's stored flags, as the older sign-up terms screen reads them (its mandatory and optional terms). */
    public static UserSession getPrefs() {
        return instance;
    }

    public void setMandatoryTermsAgreed(boolean agreed) {
        prefs().edit().putBoolean("mandatory_terms_agreed", agreed).apply();
    }

    /** The optional term of that screen is the location term. */
    public void setOptionalTermsAgreed(boolean agreed) {
        setLocationTermsAccepted(agreed);
    }

    public void setSnoozed(boolean snoozed) {
        prefs().edit().putBoolean(SNOOZED, snoozed).apply();
    }

    public void setTerminating(boolean terminating) {
        prefs().edit().putBoolean(TERMINATING, terminating).apply();
    }

    /** true deletes the account and its data on the server and ends the session here. */
    public void setTerminated(boolean terminated) {
        if (terminated && isLoggedIn()) {
            send(HttpTask.Method.DELETE, ApiUrls.ACCOUNT_DELETE, null);
            clearSession(false);
        }
    }

    /** Asks the server whether the session is still open; a closed one is ended here too. */
    public void refreshSession() {
        send(HttpTask.Method.GET, ApiUrls.SESSION, new ArrivalCallback() {
            @Override
            public void onError(ApiError error) {
                if (error != null && (error.getCode() == ApiError.INVALID_AUTH_TOKEN || error.getCode() == 401)) {
                    logout();
                }
            }
        });
    }

    /** Checks the terms; when some need the user's agreement again, OptionalTermsOutdatedEvent is posted. */
    public void requestOptionalTerms() {
        new FetchTermsTask(new ArrivalCallback() {
            @Override
            public void onSuccess(String body) {
                TermsResult terms = JsonUtil.fromJson(body, TermsResult.class);
                if (terms != null && terms.needToShowTerms(Preferences.getMaxTermMetaId(), false)) {
                    EventBus.postOrHold(new OptionalTermsOutdatedEvent());
                }
            }
        }, getAuthToken()).execute();
    }

    /** Ends the session on this device, for example after the server closed it. */
    public void logout() {
        clearSession(false);
    }

    /** Ends the session; signOutOnServer also closes it on the server. */
    public void clearSession(boolean signOutOnServer) {
        if (signOutOnServer && isLoggedIn()) {
            send(HttpTask.Method.DELETE, ApiUrls.SESSION, null);
        }
        prefs().edit().remove(AUTH_TOKEN).remove(USER_ID).remove(NAME).remove(THUMBNAIL_URL).remove(USER).remove(ACCOUNT).apply();
        Logger.info("[Session] cleared");
        EventBus.postOrHold(new AccountStatusChangedEvent());
    }

    private void send(final HttpTask.Method method, final String url, ArrivalCallback callback) {
        HttpTask task = new HttpTask(callback) {
            @Override
            protected String buildUrl() {
                return url;
            }
        };
        task.setMethod(method);
        task.addHeader(ApiUrls.AUTH_HEADER, getAuthToken());
        task.execute();
    }
}
