package text;

import java.util.regex.Pattern;

public class DelimiterSplitter {
    /**
     * Splits at each occurrence of the delimiter taken literally, keeping empty parts.
     */
    public static String[] split(String text, String delimiter) {
        return text.split(Pattern.quote(delimiter), -1);
    }
}
