/*
 * Both values go through AppPreferences' package-level accessors, so they live in its file. Null
 * input is normalised: a null id is stored as -1, which is also the default read back, and a null
 * agreement as false.
 */
package prefs;

/** The user's terms state: the newest terms version seen, and the location-terms agreement. */
public final class Preferences {

    static final String LOCATION_TERMS_AGREED = "location_terms_agreed";
    private static final String MAX_TERM_META_ID = "max_term_meta_id";

    private Preferences() {}

    public static long getMaxTermMetaId() {
        return AppPreferences.getLong(MAX_TERM_META_ID, -1L);
    }

    public static void setMaxTermMetaId(Long id) {
        AppPreferences.putLong(MAX_TERM_META_ID, id == null ? -1L : id);
    }

    public static boolean isLocationTermAgreed() {
        return AppPreferences.getBoolean(LOCATION_TERMS_AGREED, false);
    }

    public static void setLocationTermAgreed(Boolean agreed) {
        AppPreferences.putBoolean(LOCATION_TERMS_AGREED, Boolean.TRUE.equals(agreed));
    }
}
