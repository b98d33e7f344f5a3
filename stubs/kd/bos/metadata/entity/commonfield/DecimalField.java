// Stand-in for the platform's class: a decimal field with its scale and allowed range.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class DecimalField extends Field<DecimalField> {
    private int scale;
    private String dataScope;
    private EntityMetadata entityMetadata;

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "decimalfield");
        editor.put("scale", scale);
        editor.put("dataScope", dataScope);
        return editor;
    }
}
