// Stand-in for the platform's class: who hears a child form's close, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private transient Object plugin;
    private String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
