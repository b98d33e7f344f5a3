/*
 * Depreciation method type codes (fa_depremethod.type) shared by the card and policy forms.
 * DAYDEPRE_SET holds the types whose usage is counted in days: the day-based straight-line
 * methods.
 */
package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DepreMethod {

    /** 按日折旧的折旧方法类型：日平均年限法（7）、日加速折旧法（8）。 */
    public static final Set<String> DAYDEPRE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("7", "8")));

    /** 工作量法 */
    public static final String WORKLOAD = "5";
}
