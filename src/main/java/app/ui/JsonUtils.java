/*
 * Gives a JSON object's compact text, with no indentation.
 */
package app.ui;

import org.json.JSONObject;

public class JsonUtils {
    public static String toJsonString(JSONObject json) {
        return json.toString();
    }
}
