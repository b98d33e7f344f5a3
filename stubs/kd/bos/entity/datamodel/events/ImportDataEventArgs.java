// Stand-in for the platform's class: one source row was written into the model.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends ImportRowEventArgs {

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option,
                               Map<Integer, List<String>> cancelMessages) {
        super(source, sourceData, option, cancelMessages);
    }
}
