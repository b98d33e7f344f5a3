// Stand-in for the platform's class: the network lock table, in memory: locks on a record held by a page.
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class MutexHelper {
    /** "entity/pk/operation" to the page that holds the lock. */
    private static final Map<String, String> LOCKS = new LinkedHashMap<>();

    public static synchronized boolean require(IFormView view, String entity, Object pk, String operationKey,
                                               boolean isStrict, StringBuilder error) {
        String key = entity + "/" + pk + "/" + operationKey;
        String holder = LOCKS.get(key);
        if (holder != null && !holder.equals(view.getPageId())) {
            if (error != null) {
                error.append("locked by ").append(holder);
            }
            return false;
        }
        LOCKS.put(key, view.getPageId());
        return true;
    }

    /** Releases every lock the page holds. */
    public static synchronized void release(IFormView view) {
        LOCKS.values().removeIf(page -> page.equals(view.getPageId()));
    }

    public static synchronized boolean isLocked(String entity, Object pk, String operationKey) {
        return LOCKS.containsKey(entity + "/" + pk + "/" + operationKey);
    }
}
