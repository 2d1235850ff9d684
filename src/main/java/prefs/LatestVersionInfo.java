/*
 * Everything is kept in its own SharedPreferences file and written with apply. Single values are
 * stored as they are, the promotion, emoticon and theme blocks as JSON strings, and each banner is
 * flattened into keys named "<kind>_<field>". setActiveBanners rewrites all four banner kinds in
 * one editor. The getters read those keys back with fixed defaults: 0 for times, null for strings
 * and -1 for banner ids. Image getters choose between the Korean and English URL at read time.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.model.api.AppWidgetEmoticon;
import com.zalrotix.seoulbus.model.api.Banner;
import com.zalrotix.seoulbus.model.api.BottomBanner;
import com.zalrotix.seoulbus.model.api.LargeBottomBanner;
import com.zalrotix.seoulbus.model.api.NoticeBanner;
import com.zalrotix.seoulbus.model.api.Promotion;
import com.zalrotix.seoulbus.model.api.SideMenuBanner;
import com.zalrotix.seoulbus.model.api.Theme;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import util.JsonUtil;

/**
 * What the last app check said, kept across launches: latest app and notice versions, data
 * version times, the active banners (bottom, large bottom, notice page, side menu) and the
 * promotion, widget emoticon and theme blocks. Banner image URLs follow the app's language.
 */
public final class LatestVersionInfo {

    /**
     * A file apart from AppPreferences' file, so keys here cannot clash with keys stored there.
     */
    private static final String FILE = "latest_version_info";

    /**
     * Key prefixes for the four banner kinds; a field key is prefix, "_" and field name, e.g.
     * "largebottom_end".
     */
    private static final String BOTTOM = "bottom";
    private static final String LARGE_BOTTOM = "largebottom";
    private static final String NOTICE = "notice";
    private static final String SIDE_MENU = "sidemenu";

    private LatestVersionInfo() {}

    private static SharedPreferences prefs() {
        return GlobalApplication.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static long getLong(String key) {
        // A missing key reads as 0, so unset times, including the snooze time, come back as 0.
        return prefs().getLong(key, 0L);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    // Versions and times

    public static void setAppVersion(String version) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new version.
        prefs().edit().putString("app_version", version).apply();
    }

    public static String getLatestVersion() {
        return getString("app_version");
    }

    public static void setAppUpdatedTime(long time) {
        putLong("app_updated_time", time);
    }

    public static void setServerVersionTime(long time) {
        putLong("server_version_time", time);
    }

    public static long getServerVersionTime() {
        return getLong("server_version_time");
    }

    public static void setRegionVersionTime(long time) {
        putLong("region_version_time", time);
    }

    /** Version time of the region data stored on this device. */
    public static void setRegionInfoTime(long time) {
        putLong("region_info_time", time);
    }

    public static long getRegionInfoTime() {
        return getLong("region_info_time");
    }

    public static long getSnoozeUntil() {
        return getLong("snooze_until");
    }

    public static void setLatestNoticeId(int id) {
        prefs().edit().putInt("latest_notice_id", id).apply();
    }

    public static int getLatestNoticeVersion() {
        return prefs().getInt("latest_notice_id", 0);
    }

    /** The latest notice version, as AppPreferences.saveLatestVersion marks it seen. */
    public static int get() {
        return getLatestNoticeVersion();
    }

    // Promotion, widget and theme blocks

    public static void setPromotions(List<Promotion> promotions) {
        // A null list stores null, which SharedPreferences treats as removing the key.
        prefs().edit().putString("promotions", promotions == null ? null : JsonUtil.toJson(JsonUtil.JsonMode.COMMON, promotions)).apply();
    }

    public static List<Promotion> getPromotions() {
        // Parsed with the same COMMON mode the setter used to write the JSON.
        return JsonUtil.fromJson(JsonUtil.JsonMode.COMMON, getString("promotions"), new TypeReference<List<Promotion>>() {});
    }

    public static void setAppWidgetEmoticon(AppWidgetEmoticon emoticon) {
        // The emoticon and the theme are written with their own serialize() and read back with the
        // plain JsonUtil.fromJson, so serialize's output must stay readable by that call.
        prefs().edit().putString("app_widget_emoticon", emoticon == null ? null : emoticon.serialize()).apply();
    }

    public static AppWidgetEmoticon getAppWidgetEmoticon() {
        return JsonUtil.fromJson(getString("app_widget_emoticon"), AppWidgetEmoticon.class);
    }

    public static void setTheme(Theme theme) {
        prefs().edit().putString("theme", theme == null ? null : theme.serialize()).apply();
    }

    public static Theme getTheme() {
        return JsonUtil.fromJson(getString("theme"), Theme.class);
    }

    // Banners

    /** Keeps the first banner of each kind; kinds missing from the list are cleared. */
    public static void setActiveBanners(List<Banner> banners) {
        // One editor for all removals and puts, so the old banners and the new ones are replaced
        // together in a single apply.
        SharedPreferences.Editor editor = prefs().edit();
        // Every field of every kind is removed first, so a kind with no banner in the new list is
        // left without keys and its id reads as -1.
        for (String kind : new String[]{BOTTOM, LARGE_BOTTOM, NOTICE, SIDE_MENU}) {
            // This field list must match the keys put() writes; a field written there but missing
            // here would outlive a later list without that kind.
            for (String field : new String[]{"id", "image_ko", "image_en", "landing", "bg_color", "target", "alt", "start", "end"}) {
                editor.remove(kind + "_" + field);
            }
        }
        if (banners != null) {
            // Walks the list from the end, so an earlier banner of a kind overwrites a later one
            // and the first in list order wins: for [BottomBanner 7, NoticeBanner 3, BottomBanner
            // 9], 9 is written, then 7 replaces it, leaving "bottom_id" at 7. Banners of any other
            // subclass are skipped.
            for (int i = banners.size() - 1; i >= 0; i--) {
                Banner b = banners.get(i);
                if (b instanceof BottomBanner) {
                    put(editor, BOTTOM, b, ((BottomBanner) b).getKoreanImageUrl(), ((BottomBanner) b).getEnglishImageUrl());
                } else if (b instanceof LargeBottomBanner) {
                    put(editor, LARGE_BOTTOM, b, ((LargeBottomBanner) b).getKoreanImageUrl(), ((LargeBottomBanner) b).getEnglishImageUrl());
                } else if (b instanceof NoticeBanner) {
                    put(editor, NOTICE, b, ((NoticeBanner) b).getKoreanImageUrl(), ((NoticeBanner) b).getEnglishImageUrl());
                } else if (b instanceof SideMenuBanner) {
                    put(editor, SIDE_MENU, b, ((SideMenuBanner) b).getKoreanImageUrl(), ((SideMenuBanner) b).getEnglishImageUrl());
                }
            }
        }
        editor.apply();
    }

    /**
     * All nine keys of a kind are written together; the image URLs come in as arguments because
     * each banner subclass has its own image getters.
     */
    private static void put(SharedPreferences.Editor e, String kind, Banner b, String imageKo, String imageEn) {
        e.putInt(kind + "_id", b.getId())
                .putString(kind + "_image_ko", imageKo)
                .putString(kind + "_image_en", imageEn)
                .putString(kind + "_landing", b.getLandingUrl())
                .putString(kind + "_bg_color", b.getBGColor())
                .putString(kind + "_target", b.getUserTarget())
                .putString(kind + "_alt", b.getAlternativeText())
                .putLong(kind + "_start", b.getDisplayStartTimeStamp())
                .putLong(kind + "_end", b.getDisplayEndTimeStamp());
    }

    /** -1 when no banner of the kind is active. */
    private static int id(String kind) {
        return prefs().getInt(kind + "_id", -1);
    }

    /**
     * Reads both stored URLs of the kind and picks one by language.
     */
    private static String image(String kind) {
        String ko = getString(kind + "_image_ko");
        String en = getString(kind + "_image_en");
        // The Korean URL is used when the app language is "ko" or no English URL is stored;
        // otherwise the English one. With language "en" and no English URL, the Korean URL is
        // returned, which may itself be null.
        return "ko".equals(GlobalApplication.getLanguage()) || en == null ? ko : en;
    }

    private static String md5(String text) {
        // No URL gives no hash.
        if (text == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads the hex to 32 digits, so leading
            // zero bytes keep their zeros.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure of the digest yields null, the same as having no URL.
            return null;
        }
    }

    public static int getBottomBannerId() {
        return id(BOTTOM);
    }

    public static String getBottomBannerImageUrl() {
        return image(BOTTOM);
    }

    /** Identifies the banner image: the MD5 of its URL. */
    public static String getBottomBannerImageMd5() {
        // Hashes the URL chosen for the current language, so a language change changes the hash.
        return md5(getBottomBannerImageUrl());
    }

    public static String getBottomBannerLandingUrl() {
        return getString(BOTTOM + "_landing");
    }

    public static long getBottomBannerStartTime() {
        // 0 when no bottom banner is stored.
        return getLong(BOTTOM + "_start");
    }

    public static long getBottomBannerFinishTime() {
        return getLong(BOTTOM + "_end");
    }

    /** Targeting: "kmap_installed", "kmap_not_installed" or empty for everyone. */
    public static String getBottomBannerNoticeMaps() {
        // Stored as the banner's user-target string.
        return getString(BOTTOM + "_target");
    }

    public static int getLargeBottomBannerId() {
        return id(LARGE_BOTTOM);
    }

    public static String getLargeBottomBannerImageUrl() {
        return image(LARGE_BOTTOM);
    }

    public static String getLargeBottomBannerImageMd5() {
        return md5(getLargeBottomBannerImageUrl());
    }

    public static String getLargeBottomBannerLandingUrl() {
        return getString(LARGE_BOTTOM + "_landing");
    }

    public static long getLargeBottomBannerStartTime() {
        return getLong(LARGE_BOTTOM + "_start");
    }

    public static long getLargeBottomBannerFinishTime() {
        return getLong(LARGE_BOTTOM + "_end");
    }

    public static String getLargeBottomBannerNoticeMaps() {
        return getString(LARGE_BOTTOM + "_target");
    }

    // The notice page banner

    public static long getBannerStartTime() {
        // The notice-page banner fields come from the "notice" keys written by setActiveBanners.
        return getLong(NOTICE + "_start");
    }

    public static long getBannerEndTime() {
        return getLong(NOTICE + "_end");
    }

    public static String getBannerTag() {
        // The notice banner's user-target string.
        return getString(NOTICE + "_target");
    }

    public static String getBannerImageUrl() {
        return image(NOTICE);
    }

    public static String getBannerLinkUrl() {
        return getString(NOTICE + "_landing");
    }

    public static String getBannerBackgroundColor() {
        return getString(NOTICE + "_bg_color");
    }

    // The side menu banner

    public static int getKakaoMapSmallBannerId() {
        // -1 when no side-menu banner is active.
        return id(SIDE_MENU);
    }

    public static String getKakaoMapSideImgUrl() {
        return image(SIDE_MENU);
    }

    public static String getKakaoMapSideLandingUrl() {
        return getString(SIDE_MENU + "_landing");
    }

    public static String getKakaoMapRedirectUrl() {
        // The same stored landing URL as getKakaoMapSideLandingUrl.
        return getKakaoMapSideLandingUrl();
    }

    public static String getKakaoMapNoticeMaps() {
        return getString(SIDE_MENU + "_target");
    }

    public static long getKakaoMapStartTime() {
        return getLong(SIDE_MENU + "_start");
    }

    public static long getKakaoMapFinishTime() {
        return getLong(SIDE_MENU + "_end");
    }

    public static String getSideBannerClickUrl() {
        // Also the side-menu landing URL; there is no separate click URL key.
        return getKakaoMapSideLandingUrl();
    }

    public static String getSideBannerImageUrl() {
        return image(SIDE_MENU);
    }

    public static String getSideBannerCopy() {
        // The banner's alternative text is what is shown as the side-menu copy.
        return getString(SIDE_MENU + "_alt");
    }

    public static String getSideBannerBgColor() {
        return getString(SIDE_MENU + "_bg_color");
    }
}
