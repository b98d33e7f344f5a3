// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {

    private FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
