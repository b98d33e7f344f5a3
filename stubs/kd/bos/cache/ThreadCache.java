// Stand-in for the platform's class: values kept for the current thread (the current request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The value kept under the key; the supplier computes and keeps it on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> map = VALUES.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    /** Ends the thread's request: forgets everything kept. */
    public static void clear() {
        VALUES.get().clear();
    }
}
