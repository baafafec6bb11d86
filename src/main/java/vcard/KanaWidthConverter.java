/*
 * Rewrites a string character by character so that only characters admitted by isAllowed remain.
 * convertChar keeps an admitted character as it is. Otherwise it maps the character through range
 * tables or arithmetic and accepts the result only if each produced character is admitted. It
 * packs up to two characters into one int, the first in the low 16 bits and the second in the high
 * 16 bits, with 0 meaning drop. convert unpacks those ints into the output.
 */
package vcard;

public class KanaWidthConverter {
    // U+3094 - U+309F
    protected static final int[] hiraganaTailTable = {
        -6357133, 0, 0, 0, 0, 65438, 65439, 65438, 65439, 0, 0, 0,
    };

    // U+30F4 - U+30FF
    protected static final int[] katakanaTailTable = {
        -6357133, 0, 0, -6357092, 0, 0, -6357146, 65381, 65392, 65380, -6357148, 0,
    };

    // U+3040 - U+3093, U+30A0 - U+30F3
    protected static final int[] kanaTable = {
        0, 65383, 65393, 65384, 65394, 65385, 65395, 65386, 65396, 65387, 65397, 65398,
        -6357130, 65399, -6357129, 65400, -6357128, 65401, -6357127, 65402, -6357126, 65403, -6357125, 65404,
        -6357124, 65405, -6357123, 65406, -6357122, 65407, -6357121, 65408, -6357120, 65409, -6357119, 65391, 65410,
        -6357118, 65411, -6357117, 65412, -6357116, 65413, 65414, 65415, 65416, 65417, 65418, -6357110, -6291574,
        65419, -6357109, -6291573, 65420, -6357108, -6291572, 65421, -6357107, -6291571, 65422, -6357106, -6291570,
        65423, 65424, 65425, 65426, 65427, 65388, 65428, 65389, 65429, 65390, 65430, 65431, 65432, 65433, 65434,
        65435, 0, 65436, 0, 0, 65382, 65437, -6357133,
    };

    // U+2010 - U+202F
    protected static final int[] punctuationTable = {
        0, 0, 45, 45, 0, 0, 0, 0, 39, 39, 44, 96, 34, 34, 0, 34,
        0, 0, 0, 0, 0, 0, 0, 65381, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    // U+3000 - U+301F
    protected static final int[] symbolTable = {
        32, 65380, 65377, 0, 0, 0, 0, 0, 60, 62, 0, 0, 65378, 65379, 0, 0,
        0, 0, 0, 0, 91, 93, 0, 0, 0, 0, 0, 0, 0, 34, 34, 0,
    };

    /**
     * 1文字を変換する．上位16ビットには濁点などの2文字目が入る．
     * 変換できなければ 0 を返す．
     */
    protected static int convertChar(char c, int mode, String target, String exclusive) {
        if (isAllowed(c, mode, target, exclusive)) return c;
        // 32 survives only for tab (0x09), since every other character outside the listed ranges
        // ends with x = 0; an unadmitted tab therefore becomes a space, provided space is
        // admitted.
        int x = 32;
        // Ranges are tried in order; for example 0xFF21 matches no table and takes the arithmetic
        // branch, giving 32 + 0x21 = 0x41.
        if (c >= 0x3040 && c <= 0x3093) x = kanaTable[c-0x3040];
        else if (c >= 0x30A0 && c <= 0x30F3) x = kanaTable[c-0x30A0];
        else if (c >= 0x3094 && c <= 0x309F) x = hiraganaTailTable[c-0x3094];
        else if (c >= 0x30F4 && c <= 0x30FF) x = katakanaTailTable[c-0x30F4];
        else if (c >= 0x2010 && c <= 0x202F) x = punctuationTable[c-0x2010];
        else if (c >= 0x3000 && c <= 0x301F) x = symbolTable[c-0x3000];
        else if (c > 0xFF00 && c < 0xFF5F) x = 32 + (c-0xFF00);
        else if (c == 0xFFE5) x = 0x5C;
        else if (c != 0x09) x = 0;
        if (x != 0) {
            char c1 = (char)((x >>> 16) & 0xFFFF);
            // Both halves must be admitted, so a two-character result is dropped whole rather than
            // losing just its second character.
            if (isAllowed((char)(x&0xFFFF), mode, target, exclusive) &&
                (c1 == '\0' || isAllowed(c1, mode, target, exclusive)))
                return x;
        }
        return 0;
    }

    /**
     * Dropped characters vanish and paired results append both characters, so the output length
     * can differ from the input length.
     */
    public static String convert(String string, int mode, String target, String exclusive) {
        if (string == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char ch : string.toCharArray()) {
            int x = convertChar(ch, mode, target, exclusive);
            if (x != 0) {
                char c1 = (char)((x >>> 16) & 0xFFFF);
                sb.append((char)(x&0xFFFF));
                if (c1 != '\0')
                    sb.append(c1);
            }
        }
        return sb.toString();
    }

    /**
     * exclusive overrides everything, then target admits any listed character, then mode bits
     * admit classes: 1 digits, 2 ASCII letters, 4 ASCII punctuation, 8 space, 16 CR and LF, 32
     * U+FF61 to U+FF9F; for example mode 3 admits '7' and 'a' but not '-'.
     */
    protected static boolean isAllowed(char c, int mode, String target, String exclusive) {
        if (exclusive != null && exclusive.indexOf(c) >= 0)
            return false;
        if (target != null && target.indexOf(c) >= 0)
            return true;
        if ((mode & 1) != 0 && (c >= 0x30 && c <= 0x39))
            return true;
        if ((mode & 2) != 0 && ((c >= 0x41 && c <= 0x5A) || (c >= 0x61 && c <= 0x7A)))
            return true;
        if ((mode & 4) != 0 && ((c >= 0x21 && c <= 0x2F) || (c >= 0x3A && c <= 0x40) ||
                 (c >= 0x5B && c <= 0x60) || (c >= 0x7B && c <= 0x7E)))
            return true;
        if ((mode & 8) != 0 && c == 0x20)
            return true;
        if ((mode & 16) != 0 && (c == 0xD || c == 0xA))
            return true;
        if ((mode & 32) != 0 && (c >= 0xFF61 && c <= 0xFF9F))
            return true;
        return false;
    }
}
