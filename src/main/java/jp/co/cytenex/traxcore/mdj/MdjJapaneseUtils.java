package jp.co.cytenex.traxcore.mdj;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Kana and width conversions (done by the platform's ICU transliterators), the readings stored in
 * mdj_reading and the sort groups stored in mdj_sorting. Every method takes null and then returns
 * null (false for hasJapanese, the last group for getSorting).
 */
public class MdjJapaneseUtils {

    /**
     * Sort groups of mdj_sorting: kana readings first, then Latin letters, digits, other
     * characters (symbols, kanji), and rows without a reading last. 0 is left for rows whose group
     * is not computed yet.
     */
    private static final int SORTING_KANA = 1;
    private static final int SORTING_ALPHABET = 2;
    private static final int SORTING_NUMBER = 3;
    private static final int SORTING_OTHER = 4;
    /**
     * The numbers are the sort order and are stored in mdj_sorting, so renumbering changes how
     * stored rows sort.
     */
    private static final int SORTING_NONE = 5;

    /** processReading kind of artist names; 0 is a track title, 1 an album. */
    private static final int KIND_ARTIST = 2;

    /**
     * The filter limits conversion to U+FF61 to U+FF9F, so half-width ASCII stays as it is.
     */
    private static final Transliterator HALFWIDTH_KATAKANA_TO_FULLWIDTH =
            Transliterator.getInstance("[\\uFF61-\\uFF9F] Halfwidth-Fullwidth");
    private static final Transliterator HALFWIDTH_TO_FULLWIDTH = Transliterator.getInstance("Halfwidth-Fullwidth");
    private static final Transliterator FULLWIDTH_TO_HALFWIDTH = Transliterator.getInstance("Fullwidth-Halfwidth");
    /**
     * Only full-width ASCII and the ideographic space are narrowed; full-width katakana stays full
     * width for toHiragana.
     */
    private static final Transliterator FULLWIDTH_ASCII_TO_HALFWIDTH =
            Transliterator.getInstance("[\\uFF01-\\uFF5E\\u3000] Fullwidth-Halfwidth");
    /**
     * Transliterators are built once, when the class loads, and shared by all calls.
     */
    private static final Transliterator KATAKANA_TO_HIRAGANA = Transliterator.getInstance("Katakana-Hiragana");
    private static final Transliterator HIRAGANA_TO_KATAKANA = Transliterator.getInstance("Hiragana-Katakana");

    /**
     * Half-width katakana become full-width katakana (ｶﾞ becomes ガ); everything else stays.
     */
    public static String toFullWidthKatakana(String text) {
        return text == null ? null : HALFWIDTH_KATAKANA_TO_FULLWIDTH.transliterate(text);
    }

    /**
     * Every half-width character becomes full-width: ASCII letters, digits and spaces as well as
     * half-width katakana.
     */
    public static String toFullWidth(String text) {
        return text == null ? null : HALFWIDTH_TO_FULLWIDTH.transliterate(text);
    }

    /**
     * Every full-width character that has a half-width form gets it: katakana (ガ becomes ｶﾞ),
     * ASCII letters, digits and the ideographic space. Hiragana stay.
     */
    public static String toHalfWidth(String text) {
        return text == null ? null : FULLWIDTH_TO_HALFWIDTH.transliterate(text);
    }

    /**
     * Katakana, full or half width, become hiragana.
     */
    public static String toHiragana(String text) {
        return text == null ? null : KATAKANA_TO_HIRAGANA.transliterate(text);
    }

    /**
     * Hiragana become katakana; other characters stay.
     */
    public static String toKatakana(String text) {
        return text == null ? null : HIRAGANA_TO_KATAKANA.transliterate(text);
    }

    /**
     * True when the text holds any hiragana, katakana (full or half width), kanji, Japanese
     * punctuation or full-width form.
     */
    public static boolean hasJapanese(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Checks the first matching character only; any one such character makes the whole
            // text count.
            if (isKana(c) || isKanji(c)
                    || (c >= 0x3000 && c <= 0x303F)     // Japanese punctuation
                    || (c >= 0xFF01 && c <= 0xFF9F)) {  // full-width forms, half-width katakana
                return true;
            }
        }
        return false;
    }

    /**
     * The reading of a name for mdj_reading: the given reading (yomigana) when there is one,
     * otherwise the name itself as far as it can be read, that is when it holds no kanji. Null
     * when neither gives one; processReading(name, kind) then reads the name as it is.
     */
    public static String processReading(String name, String reading, int kind) {
        final String normalized = normalizeReading(reading);
        if (normalized != null) {
            return normalized;
        }
        // A name with kanji gets no reading, since its kanji cannot be read from the text alone.
        if (name == null || containsKanji(name)) {
            return null;
        }
        // The name goes through the same normalization, including the artist rule for "The ".
        return processReading(name, kind);
    }

    /**
     * The reading taken from the name alone: half-width katakana made full width, full-width ASCII
     * made half width, katakana turned into hiragana, trimmed. An artist name (kind 2) drops a
     * leading "The ", as sort_artist does. Null for a null or blank name.
     */
    public static String processReading(String name, int kind) {
        String reading = normalizeReading(name);
        // Locale.US keeps the lowercasing the same in any default locale. A name that is just
        // "The" stays, because the trimmed reading has no space after it.
        if (reading != null && kind == KIND_ARTIST && reading.toLowerCase(Locale.US).startsWith("the ")) {
            // Normalized again to trim what follows the prefix, so "The  Who" gives "Who".
            reading = normalizeReading(reading.substring(4));
        }
        return reading;
    }

    /**
     * The sort group of a reading, from its first character; see SORTING_*. Full- and half-width
     * forms fall in the same group as their plain forms.
     */
    public static int getSorting(String reading) {
        if (reading == null || reading.length() == 0) {
            return SORTING_NONE;
        }
        final char c = reading.charAt(0);
        // Kana is tested first, so half-width katakana and the prolonged sound mark sort with
        // kana.
        if (isKana(c)) {
            return SORTING_KANA;
        }
        // Full-width letters count as letters, so "Ａ" sorts with "A".
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 'Ａ' && c <= 'Ｚ') || (c >= 'ａ' && c <= 'ｚ')) {
            return SORTING_ALPHABET;
        }
        if ((c >= '0' && c <= '9') || (c >= '０' && c <= '９')) {
            return SORTING_NUMBER;
        }
        // Kanji, symbols and Japanese punctuation all land here.
        return SORTING_OTHER;
    }

    private static String normalizeReading(String text) {
        if (text == null) {
            return null;
        }
        // Widths are fixed before the kana change so voiced marks merge first. For example, "ｶﾞｸ"
        // becomes "ガク" and then "がく", and "ＡＢＣ" becomes "ABC". A result that trims to nothing
        // becomes null.
        final String reading = toHiragana(FULLWIDTH_ASCII_TO_HALFWIDTH.transliterate(toFullWidthKatakana(text))).trim();
        return reading.length() == 0 ? null : reading;
    }

    private static boolean containsKanji(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isKanji(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hiragana, katakana with its phonetic extensions, and half-width katakana.
     */
    private static boolean isKana(char c) {
        // Single UTF-16 chars are tested; the katakana block includes the middle dot and the
        // prolonged sound mark.
        return (c >= 0x3041 && c <= 0x309F)
                || (c >= 0x30A0 && c <= 0x30FF)
                || (c >= 0x31F0 && c <= 0x31FF)
                || (c >= 0xFF66 && c <= 0xFF9F);
    }

    /**
     * CJK ideographs, with extension A and the iteration mark 々.
     */
    private static boolean isKanji(char c) {
        // Ideographs outside the Basic Multilingual Plane come as surrogate pairs and are not
        // counted.
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || c == 0x3005;
    }
}
