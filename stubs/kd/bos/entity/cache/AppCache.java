// Stand-in for the platform's class: the application caches, one map per application id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    /** Empties every application cache (a test's fresh start). */
    public static void clearAll() {
        CACHES.clear();
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
