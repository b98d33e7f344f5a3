// Stand-in for the platform's class: the page's client proxy, which carries actions to the browser.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    /** Calls a method of a control on the client, e.g. "visible" on an entry's rows. */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("key", key);
        param.put("methodname", methodName);
        param.put("args", args);
        addAction("InvokeControlMethod", param);
    }
}
