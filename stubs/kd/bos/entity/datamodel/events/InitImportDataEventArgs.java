// Stand-in for the platform's class: an import starts, with all its source rows and options.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** Cancels source row {@code index} with these messages. */
    public void setCancelMessages(int index, int startIndex, int endIndex, List<String> messages) {
        cancelMessages.put(index, messages);
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
