// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}
