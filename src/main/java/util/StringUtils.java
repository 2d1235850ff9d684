package util;

/** Korean text helpers. */
public final class StringUtils {

    private static final String[] FINAL_CONSONANTS = {"", "ㄱ", "ㄲ", "ㄳ", "ㄴ", "ㄵ", "ㄶ", "ㄷ",
            "ㄹ", "ㄺ", "ㄻ", "ㄼ", "ㄽ", "ㄾ", "ㄿ", "ㅀ", "ㅁ", "ㅂ", "ㅄ", "ㅅ", "ㅆ", "ㅇ", "ㅈ",
            "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"};

    private StringUtils() {}

    /**
     * The final consonant (받침) of a Hangul syllable as a compatibility jamo, for example "ㄱ" for
     * '역'; "" for a syllable without one or for any other character.
     */
    public static String getFinalConsonant(char c) {
        if (c < 0xAC00 || c > 0xD7A3) {
            return "";
        }
        return FINAL_CONSONANTS[(c - 0xAC00) % 28];
    }
}
