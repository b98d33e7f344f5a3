/*
 * Turns an exception into text for the log: its class, message and stack trace, causes included.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /**
     * 异常的完整堆栈文本
     */
    public static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
