/*
 * One factor of a depreciation split: the grid field that holds it (fieldKey), the entity its
 * values come from (entityId; "[2]" + type id for assistant data), its kind (dataType "1"
 * basedata, "2" assistant data) and its column title. Kept as JSON in the split form's page cache.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class DSField implements Serializable {

    private String fieldKey;
    private String entityId;
    private String dataType;
    private LocaleString fieldName;

    public DSField() {
    }

    public DSField(String fieldKey, String entityId, String dataType, LocaleString fieldName) {
        this.fieldKey = fieldKey;
        this.entityId = entityId;
        this.dataType = dataType;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
