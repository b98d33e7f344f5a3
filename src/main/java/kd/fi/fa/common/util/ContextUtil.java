/*
 * The request context as the fixed-asset plug-ins read it: the id of the user who works on the
 * current page.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    /**
     * 当前用户id
     */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
