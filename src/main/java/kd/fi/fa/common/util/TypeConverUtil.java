/*
 * Value conversions: turns an id given as a number, text or data entity into a Long (null when
 * there is none).
 */
package kd.fi.fa.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class TypeConverUtil {

    public static Long ObjToLong(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String text = obj.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
