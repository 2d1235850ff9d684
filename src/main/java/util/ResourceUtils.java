/*
 * Every look-up goes through the application's Resources, so callers need no Context of their own.
 * Bus-type look-ups all pass through busKind, which turns a type code into one index shared by
 * five parallel tables, with a fallback slot at the end of each. Mascot look-ups index two tables
 * by enum ordinal. The region look-ups parse the stored region list again on each call. Many
 * public methods are plain aliases that forward unchanged.
 */
package util;

import android.content.Context;

import java.util.List;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.application.GlobalApplication;
import com.zalrotix.seoulbus.model.api.RealTimeRegion;
import com.zalrotix.seoulbus.model.api.RegionResult;

import prefs.AppPreferences;

/**
 * Resource look-ups for code that has no Context at hand: strings, plurals, colours and sizes read
 * through the application; the looks of each bus type (code "0101" trunk, "0102" branch, "0105"
 * village, "0106" night, any other code a plain bus) and of each get-off alarm mascot; day types,
 * congestion levels and region names.
 */
public final class ResourceUtils {

    private ResourceUtils() {}

    private static Context context() {
        return GlobalApplication.getInstance();
    }

    private static Resources resources() {
        return context().getResources();
    }

    /**
     * An unknown id throws Resources.NotFoundException, and nothing here catches it.
     */
    public static String getString(int resId) {
        return resources().getString(resId);
    }

    /**
     * The string is formatted with String.format under the current locale, so the args must match
     * its placeholders.
     */
    public static String getFormattedString(int resId, Object... args) {
        return resources().getString(resId, args);
    }

    public static String format(int resId, Object... args) {
        return getFormattedString(resId, args);
    }

    public static String getStringWithArgs(int resId, Object... args) {
        return getFormattedString(resId, args);
    }

    public static String getQuantityString(int resId, int quantity, Object... args) {
        // With no args the unformatted variant is used. For example, getQuantityString(id, 3)
        // picks the form for 3 but leaves any %d unfilled, while getQuantityString(id, 3, 3) fills
        // it in.
        return args.length == 0 ? resources().getQuantityString(resId, quantity)
                : resources().getQuantityString(resId, quantity, args);
    }

    public static String getPluralString(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static String getPluralsString(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static String getPlurals(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context(), resId);
    }

    public static int getColorValue(int resId) {
        return getColor(resId);
    }

    /**
     * This gives the pixel size, not a float dimension. It is rounded, and any non-zero value
     * becomes at least 1 px.
     */
    public static int getDimension(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimen(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return resources().getDimensionPixelSize(resId);
    }

    public static int getDimensionSize(int resId) {
        return getDimensionPixelSize(resId);
    }

    // Views

    public static void setImageResource(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
    }

    public static void setBackgroundColor(View view, int colorRes) {
        // colorRes must be a resource id, which is resolved here to an ARGB value. An already
        // resolved colour passed in would be looked up as an id.
        view.setBackgroundColor(getColor(colorRes));
    }

    public static void setBackgroundResource(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** The image of an ImageView, the background of any other view. */
    public static void applyDrawable(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    // Bus types

    private static final String[] BUS_TYPES = {"0101", "0102", "0105", "0106"};
    /**
     * The last entry of each table sits at index 4, one past BUS_TYPES, and is the fallback. Every
     * table must follow the order of BUS_TYPES and hold exactly one more entry.
     */
    private static final int[] BUS_TYPE_COLORS = {R.color.bus_type_trunk, R.color.bus_type_branch,
            R.color.bus_type_village, R.color.bus_type_night, R.color.bus_type_other};
    private static final int[] BUS_TYPE_NAMES = {R.string.bus_type_trunk, R.string.bus_type_branch,
            R.string.bus_type_village, R.string.bus_type_night, R.string.bus_type_other};
    private static final int[] BUS_ICONS = {R.drawable.bus_icon_trunk, R.drawable.bus_icon_branch,
            R.drawable.bus_icon_village, R.drawable.bus_icon_night, R.drawable.bus_icon_other};
    private static final int[] LOW_FLOOR_BUS_ICONS = {R.drawable.bus_icon_trunk_low_floor,
            R.drawable.bus_icon_branch_low_floor, R.drawable.bus_icon_village_low_floor,
            R.drawable.bus_icon_night_low_floor, R.drawable.bus_icon_other_low_floor};
    private static final int[] STOP_MARKERS = {R.drawable.stop_marker_trunk, R.drawable.stop_marker_branch,
            R.drawable.stop_marker_village, R.drawable.stop_marker_night, R.drawable.stop_marker_other};
    private static final int[] SELECTED_STOP_MARKERS = {R.drawable.stop_marker_trunk_selected,
            R.drawable.stop_marker_branch_selected, R.drawable.stop_marker_village_selected,
            R.drawable.stop_marker_night_selected, R.drawable.stop_marker_other_selected};

    private static int busKind(String type) {
        for (int i = 0; i < BUS_TYPES.length; i++) {
            // The constant side calls equals, so a null type matches nothing. For example, "0105"
            // gives 2, while "0103" or null gives 4.
            if (BUS_TYPES[i].equals(type)) return i;
        }
        return BUS_TYPES.length;
    }

    public static int getBusTypeColor(String type) {
        return getColor(BUS_TYPE_COLORS[busKind(type)]);
    }

    public static int getBusColor(String type) {
        return getBusTypeColor(type);
    }

    public static int getRouteColor(String type) {
        return getBusTypeColor(type);
    }

    public static int getStatusBarColor(String type) {
        return getBusTypeColor(type);
    }

    public static int getBusBackgroundColor(String type) {
        return getBusTypeColor(type);
    }

    public static int getBusTextColor(String type) {
        return getBusTypeColor(type);
    }

    /** "간선", "지선", ...: the type without the word for bus. */
    public static String getBusTypeName(String type) {
        return getString(BUS_TYPE_NAMES[busKind(type)]);
    }

    /** The type's colour as a resource id, for code that resolves it itself. */
    public static int getBusTypeColorRes(String type) {
        return BUS_TYPE_COLORS[busKind(type)];
    }

    public static int getBusIconRes(String type) {
        return BUS_ICONS[busKind(type)];
    }

    public static int getBusIconResource(String type) {
        return getBusIconRes(type);
    }

    public static int getBusTypeIndicator(String type) {
        return getBusIconRes(type);
    }

    public static int getRouteIconRes(String type) {
        // The icon always comes from the low-floor table, whatever the vehicle type. The plain
        // icons come from getBusIconRes.
        return LOW_FLOOR_BUS_ICONS[busKind(type)];
    }

    public static int getStopMarkerRes(String type) {
        return STOP_MARKERS[busKind(type)];
    }

    public static int getSelectedStopMarkerRes(String type) {
        return SELECTED_STOP_MARKERS[busKind(type)];
    }

    /** Vehicle type 1 is a low-floor bus. */
    public static boolean showsLowFloorLabel(int vehicleType) {
        return vehicleType == 1;
    }

    public static boolean usesLowFloorIcon(int vehicleType) {
        return vehicleType == 1;
    }

    /** LOW, MEDIUM or HIGH as a short word; "" for anything else. */
    public static String getCongestionText(String congestion) {
        // The constant comes first, so a null congestion falls through without throwing. Matching
        // is case-sensitive, so "low" also gives "".
        if ("LOW".equals(congestion)) return getString(R.string.congestion_low);
        if ("MEDIUM".equals(congestion)) return getString(R.string.congestion_medium);
        if ("HIGH".equals(congestion)) return getString(R.string.congestion_high);
        return "";
    }

    /** 1 weekday, 2 Saturday, 3 Sunday or holiday. */
    public static String getDayTypeName(int dayType) {
        // Any other value, 0 or 4 for example, gives the empty string.
        switch (dayType) {
            case 1:
                return getString(R.string.day_type_weekday);
            case 2:
                return getString(R.string.day_type_saturday);
            case 3:
                return getString(R.string.day_type_holiday);
            default:
                return "";
        }
    }

    // Get-off alarm mascots

    private static final int[] MASCOT_ANIMATIONS = {R.drawable.mascot_apeach, R.drawable.mascot_frodo,
            R.drawable.mascot_jayz, R.drawable.mascot_muzi, R.drawable.mascot_neo, R.drawable.mascot_tube,
            R.drawable.mascot_ryan};
    private static final int[] MASCOT_ALERT_ANIMATIONS = {R.drawable.mascot_apeach_alert,
            R.drawable.mascot_frodo_alert, R.drawable.mascot_jayz_alert, R.drawable.mascot_muzi_alert,
            R.drawable.mascot_neo_alert, R.drawable.mascot_tube_alert, R.drawable.mascot_ryan_alert};

    /** The mascot's frame animation while the ride goes on. */
    public static int getMascotAnimation(GetOffAlarmService.Mascot mascot) {
        // The index is the enum's declaration order. Both mascot tables must list mascots in that
        // order, with one entry for each constant. A null mascot throws NullPointerException.
        return MASCOT_ANIMATIONS[mascot.ordinal()];
    }

    /** The mascot's frame animation when the stop to get off is near. */
    public static int getMascotAlertAnimation(GetOffAlarmService.Mascot mascot) {
        return MASCOT_ALERT_ANIMATIONS[mascot.ordinal()];
    }

    public static int getMascotBannerIcon(GetOffAlarmService.Mascot mascot) {
        return getMascotAnimation(mascot);
    }

    /**
     * This gives the alert animation, while getMascotBannerIcon gives the ride animation.
     */
    public static int getMascotIcon(GetOffAlarmService.Mascot mascot) {
        return getMascotAlertAnimation(mascot);
    }

    public static int getFriendsAnimation(GetOffAlarmService.Mascot mascot) {
        return getMascotAnimation(mascot);
    }

    public static int getFriendsAlertAnimation(GetOffAlarmService.Mascot mascot) {
        return getMascotAlertAnimation(mascot);
    }

    // Regions

    /** The region the user picked in the settings; null before any pick. */
    public static String getRegionCode() {
        return AppPreferences.getCityCode();
    }

    /** The region's name in the app's language, from the stored region list. */
    public static String getRegionName(String code) {
        // Nothing is cached. An empty store skips the parse, and an unparsable one makes fromJson
        // log and return null. Either way the loop is skipped.
        String json = AppPreferences.getRegionInfo();
        RegionResult result = TextUtils.isEmpty(json) ? null : JsonUtil.fromJson(json, RegionResult.class);
        if (result != null && result.getRegionList() != null) {
            for (RealTimeRegion region : result.getRegionList()) {
                if (TextUtils.equals(region.getCode(), code)) {
                    // Only an exact "ko" gives the Korean name. Any other language, null included,
                    // gets the English one.
                    return "ko".equals(GlobalApplication.getLanguage()) ? region.getKorean() : region.getEnglish();
                }
            }
        }
        // With no match, a non-empty code comes back as it is, so "xyz" returns "xyz". Only a null
        // or empty code gets the not-set text.
        return TextUtils.isEmpty(code) ? getString(R.string.region_not_set) : code;
    }

    /** The 1-based place of the named region in the stored region list; 0 when it is not there. */
    public static int getRegionIntCode(String name) {
        String json = AppPreferences.getRegionInfo();
        RegionResult result = TextUtils.isEmpty(json) ? null : JsonUtil.fromJson(json, RegionResult.class);
        if (result != null && result.getRegionList() != null) {
            List<RealTimeRegion> regions = result.getRegionList();
            for (int i = 0; i < regions.size(); i++) {
                // A name in either language matches, so a name saved under one app language still
                // resolves after the language changes.
                if (TextUtils.equals(regions.get(i).getKorean(), name)
                        || TextUtils.equals(regions.get(i).getEnglish(), name)) {
                    // The place is counted from 1 so that 0 can mean not found. A name matching
                    // the third entry returns 3.
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * This is the same look-up as getRegionName: the localized name, or the fallback text.
     */
    public static String getRegionLabel(String code) {
        return getRegionName(code);
    }
}
