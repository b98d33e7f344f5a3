// Stand-in for the platform's class: a basedata field and the entity it refers to.
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "basedatafield");
        editor.put("baseEntityId", baseEntityId);
        return editor;
    }
}
