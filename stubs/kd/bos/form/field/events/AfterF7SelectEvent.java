// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
