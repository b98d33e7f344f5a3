// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {

    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }
}
