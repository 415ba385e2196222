package app.ui;

import java.util.Collection;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                result.append(separator);
            }
            result.append(item);
            first = false;
        }
        return result.toString();
    }
}
