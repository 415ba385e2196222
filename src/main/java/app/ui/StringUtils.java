package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client305_MVGroupTechnologics.App;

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

    /**
     * A date as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * A string of the app's resources.
     */
    public static String getString(int id) {
        return App.getAppContext().getString(id);
    }

    /**
     * Seconds as minutes and seconds: 125 gives "02:05".
     */
    public static String formatMinutesSeconds(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Milliseconds as the parts asked for, each of two digits: hours, minutes, seconds (what is
     * left out adds to the next part). 75000 with minutes and seconds gives "01:15"; less than
     * nothing gives zeros.
     */
    public static String formatDuration(long millis, boolean hours, boolean minutes, boolean seconds) {
        long left = Math.max(millis, 0) / 1000;
        List<String> parts = new ArrayList<>();
        long[] units = {3600, 60, 1};
        boolean[] shown = {hours, minutes, seconds};
        for (int i = 0; i < 3; i++) {
            if (shown[i]) {
                parts.add(String.format(Locale.US, "%02d", left / units[i]));
                left %= units[i];
            }
        }
        return join(parts, ":");
    }

    /**
     * Reads the template at templatePath (a path in the app's package, such as
     * "assets/templates/invoice/extra") and puts each value of the JSON object in place of its
     * "{{name}}". Null when there is no such template.
     */
    public static String fillTemplate(String templatePath, String json) throws JSONException {
        JSONObject values = new JSONObject(json);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = StringUtils.class.getClassLoader().getResourceAsStream(templatePath)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        String result = new String(text.toByteArray(), StandardCharsets.UTF_8);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result = result.replace("{{" + key + "}}", values.getString(key));
        }
        return result;
    }
}
