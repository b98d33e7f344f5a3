// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {

    public SetFilterEvent(Object source) {
        super(source);
    }
}
