package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facts about where the device is, by key, such as "location": the driver's country and region
 * ("DE, Bavaria, Munich").
 */
public class LocationCache {
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        values.put(key, value);
    }
}
