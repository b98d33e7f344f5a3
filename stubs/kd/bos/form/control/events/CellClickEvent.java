// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    public CellClickEvent(Object source) {
        super(source);
    }
}
