// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
