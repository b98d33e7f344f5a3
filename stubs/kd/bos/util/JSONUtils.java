// Stand-in for the platform's class: JSON text to objects (fastjson); a parse failure is an IOException.
package kd.bos.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    /** Whole numbers come back as Long, as the platform's (long) ids do. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return (T) longs(JSON.parseObject(json, type));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            list.replaceAll(JSONUtils::longs);
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> longs(v));
        }
        return value;
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
