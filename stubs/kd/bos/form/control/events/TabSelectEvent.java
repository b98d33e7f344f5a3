// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    private String tabKey;

    public TabSelectEvent(Object source) {
        super(source);
    }

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
