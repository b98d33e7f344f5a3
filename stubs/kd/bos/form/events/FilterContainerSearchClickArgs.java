// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
