/*
 * Two Jackson mappers are built once when the class loads, and every call afterwards shares them
 * without changing them. Every public method comes down to toJson or one of the three fromJson
 * overloads, and those pick a mapper through of. A change to createMapper therefore reaches every
 * alias at once. Failures are caught inside, so callers get null, or an unchanged return, instead
 * of an exception.
 */
package util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

/**
 * The app's one JSON helper (Jackson). Models map their fields, named by @JsonProperty or by the
 * public field name; getters stay out. COMMON is for the app's own storage and the bus data,
 * API for the account and schedule calls, which leave out null fields. Parse failures are logged
 * and give null.
 */
public final class JsonUtil {

    /**
     * The two modes read JSON the same way. The only difference is that API leaves null fields out
     * when it writes.
     */
    public enum JsonMode { COMMON, API }

    /**
     * This is the same instance that of returns for COMMON, so any setting changed through this
     * field also changes every COMMON call.
     */
    public static final ObjectMapper mapper = createMapper(JsonMode.COMMON);
    private static final ObjectMapper apiMapper = createMapper(JsonMode.API);

    private JsonUtil() {}

    private static ObjectMapper createMapper(JsonMode mode) {
        ObjectMapper m = new ObjectMapper();
        // Every detected accessor is switched off first, and then fields of any visibility are
        // switched back on. Private fields become properties and getters are ignored. If these two
        // lines were swapped, fields would be switched off too.
        m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // Keys the model has no field for are skipped, so extra keys in a response do not fail the
        // parse.
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A value with no fields is written as {} instead of throwing.
        m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        if (mode == JsonMode.API) {
            // For example, a model with a = 1 and b = null is written as {"a":1}.
            m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return m;
    }

    private static ObjectMapper of(JsonMode mode) {
        // Any mode other than API, including null, falls to the COMMON mapper.
        return mode == JsonMode.API ? apiMapper : mapper;
    }

    public static String toJson(JsonMode mode, Object value) {
        try {
            return of(mode).writeValueAsString(value);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public static String serialize(JsonMode mode, Object value) {
        return toJson(mode, value);
    }

    public static String stringify(JsonMode mode, Object value) {
        return toJson(mode, value);
    }

    public static <T> T fromJson(JsonMode mode, String json, Class<T> type) {
        // A null input returns null without logging anything.
        if (json == null) return null;
        try {
            return of(mode).readValue(json, type);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public static <T> T fromJson(JsonMode mode, String json, TypeReference<T> type) {
        if (json == null) return null;
        try {
            return of(mode).readValue(json, type);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /** Fills an existing object; keys missing from the JSON leave its values as they are. */
    public static void fromJson(JsonMode mode, String json, Object target) {
        if (json == null) return;
        try {
            // Only the fields named in the JSON are overwritten in place. The result reaches the
            // caller only through target.
            of(mode).readerForUpdating(target).readValue(json);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * This alias and every one below adds no behaviour and forwards its arguments unchanged. The
     * aliases that take no mode use COMMON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return fromJson(JsonMode.COMMON, json, type);
    }

    public static void readInto(JsonMode mode, String json, Object target) {
        fromJson(mode, json, target);
    }

    public static void populate(JsonMode mode, String json, Object target) {
        fromJson(mode, json, target);
    }

    public static <T> T parse(String json, Class<T> type) {
        return fromJson(JsonMode.COMMON, json, type);
    }

    public static <T> T parse(JsonMode mode, String json, Class<T> type) {
        return fromJson(mode, json, type);
    }

    public static <T> T parse(JsonMode mode, String json, TypeReference<T> type) {
        return fromJson(mode, json, type);
    }

    /** A JSON object as a map of its keys. */
    public static Map<String, Object> parse(JsonMode mode, String json) {
        // The anonymous subclass keeps the full generic type. Nested objects arrive as maps,
        // arrays as lists, and numbers as Jackson's default boxed types.
        return fromJson(mode, json, new TypeReference<Map<String, Object>>() {});
    }

    public static <T> T parseTyped(JsonMode mode, String json, TypeReference<T> type) {
        return fromJson(mode, json, type);
    }

    public static <T> T parseSimple(String json, Class<T> type) {
        return fromJson(JsonMode.COMMON, json, type);
    }

    public static <T> T parseJson(String json, Class<T> type) {
        return fromJson(JsonMode.COMMON, json, type);
    }

    public static <T> T parseObject(JsonMode mode, String json, Class<T> type) {
        return fromJson(mode, json, type);
    }

    public static <T> T readValue(JsonMode mode, String json, TypeReference<T> type) {
        return fromJson(mode, json, type);
    }

    public static <T> T fromJsonList(JsonMode mode, String json, TypeReference<T> type) {
        return fromJson(mode, json, type);
    }

    public static <T> T fetch(JsonMode mode, String json, TypeReference<T> type) {
        return fromJson(mode, json, type);
    }
}
