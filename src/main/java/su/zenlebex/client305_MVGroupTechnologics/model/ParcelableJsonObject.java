/*
 * Base for model objects that live as JSON: subclasses supply toJson and fromJson, and the base
 * writes a parcel as the toJson string and routes string and populate input into fromJson. Static
 * helpers turn org.json trees into plain maps and lists.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParcelableJsonObject implements Parcelable {
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        // Each element is unwrapped recursively, and a JSON null becomes a null element in the
        // list.
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapJsonValue(array.get(i)));
        }
        return list;
    }

    /**
     * Recursive like toList, but a JSON null value makes requireNonNull throw
     * NullPointerException, so the map never holds null values.
     */
    public static Map toMap(JSONObject object) throws JSONException {
        Map map = new HashMap();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = unwrapJsonValue(object.get(key));
            Objects.requireNonNull(value);
            map.put(key, value);
        }
        return map;
    }

    private static Object unwrapJsonValue(Object obj) throws JSONException {
        if (obj == JSONObject.NULL) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        }
        if (obj instanceof JSONArray) {
            return toList((JSONArray) obj);
        }
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract void fromJson(JSONObject object);

    /**
     * Malformed text is printed and fromJson is not called, so the object stays unchanged.
     */
    public void fromJsonString(String str) {
        try {
            fromJson(new JSONObject(str));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void populate(JSONObject object) {
        fromJson(object);
    }

    public abstract JSONObject toJson();

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is not used; only the JSON text goes into the parcel.
        parcel.writeString(toJson().toString());
    }
}
