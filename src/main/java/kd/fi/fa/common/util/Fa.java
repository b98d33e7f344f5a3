/*
 * Small helpers shared by the fixed-asset plug-ins: joining property names into the comma lists
 * that select clauses take or into dotted paths, the name_id property of a reference, and the
 * yyyy-MM-dd date format.
 */
package kd.fi.fa.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Fa {

    /**
     * 用逗号连接
     */
    public static String comma(String... parts) {
        return join(",", parts);
    }

    /**
     * 用分隔符连接
     */
    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /**
     * 基础资料字段的id属性名：name_id
     */
    public static String id(String name) {
        return name + "_id";
    }

    /**
     * 用点连接成属性路径
     */
    public static String dot(String... parts) {
        return join(".", parts);
    }

    /**
     * 只保留年月日的日期格式
     */
    public static DateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
