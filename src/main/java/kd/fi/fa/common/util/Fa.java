/*
 * Small string helpers shared by the fixed-asset plug-ins: joining property names into the
 * comma lists that select clauses take.
 */
package kd.fi.fa.common.util;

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
}
