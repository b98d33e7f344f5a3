// Stand-in for the platform's class: an assistant-data field and its assistant type.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    private String asstParentId;

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "assistantfield");
        editor.put("baseEntityId", "bos_assistantdata_detail");
        editor.put("asstTypeId", asstTypeId);
        editor.put("asstParentId", asstParentId);
        return editor;
    }
}
