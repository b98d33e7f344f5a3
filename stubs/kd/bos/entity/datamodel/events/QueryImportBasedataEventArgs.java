// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class QueryImportBasedataEventArgs extends EventObject {

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }
}
