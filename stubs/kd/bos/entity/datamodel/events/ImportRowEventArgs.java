// Stand-in host part: the common body of the per-row import events (the source row, its option,
// and the cancel with its messages by row number).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ImportRowEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages;
    private boolean cancel;

    protected ImportRowEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option,
                                 Map<Integer, List<String>> cancelMessages) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
        this.cancelMessages = cancelMessages == null ? new LinkedHashMap<>() : cancelMessages;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    /** Adds one message to this row's messages (kept under its rowNum). */
    public void addCancelMessage(int startIndex, int endIndex, String message) {
        Object rowNum = sourceData.getOrDefault("rowNum", 0);
        cancelMessages.computeIfAbsent(rowNum instanceof Integer ? (Integer) rowNum : 0, k -> new ArrayList<>())
                .add(message);
    }

    /** The messages of this row (kept under its rowNum). */
    public void setCancelMessages(int startIndex, int endIndex, List<String> messages) {
        Object rowNum = sourceData.getOrDefault("rowNum", 0);
        cancelMessages.put(rowNum instanceof Integer ? (Integer) rowNum : 0, messages);
    }
}
