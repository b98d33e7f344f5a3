/*
 * Reads the fixed-asset bill parameters (fa_billparam: a parameter key and its value, optionally
 * for an org, depreciation use and asset book). A null scope reads the global value; a parameter
 * that is not set reads as false.
 */
package kd.fi.fa.business.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.TypeConverUtil;

public class FaBillParamUtils {

    /**
     * 布尔参数值，未设置时为 false
     */
    public static Boolean getBooleanValue(Object orgId, Object depreUseId, Object assetBookId, String paramKey) {
        for (DynamicObject row : QueryServiceHelper.query("fa_billparam", "org,depreuse,assetbook,paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", paramKey)})) {
            if (sameScope(row.get("org"), orgId) && sameScope(row.get("depreuse"), depreUseId)
                    && sameScope(row.get("assetbook"), assetBookId)) {
                String value = row.getString("paramvalue");
                return "1".equals(value) || "true".equalsIgnoreCase(value);
            }
        }
        return Boolean.FALSE;
    }

    private static boolean sameScope(Object stored, Object wanted) {
        Long a = TypeConverUtil.ObjToLong(stored);
        Long b = TypeConverUtil.ObjToLong(wanted);
        return Objects.equals(a == null || a == 0L ? null : a, b == null || b == 0L ? null : b);
    }
}
