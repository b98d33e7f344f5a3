// Stand-in for the platform's class: one source row is about to be imported; a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends ImportRowEventArgs {

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option,
                                     Map<Integer, List<String>> cancelMessages) {
        super(source, sourceData, option, cancelMessages);
    }
}
