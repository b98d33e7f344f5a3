/*
 * The system's own depreciation methods, seen from the business side; its day-based type set is
 * the same as DepreMethod's.
 */
package kd.fi.fa.business.depreciation;

import java.util.Set;

public class SystemDepreMethod {

    /** 按日折旧的折旧方法类型 */
    public static final Set<String> DAYDEPRE_SET = DepreMethod.DAYDEPRE_SET;
}
