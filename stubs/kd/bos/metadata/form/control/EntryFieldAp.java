// Stand-in for the platform's class: the design metadata of an entry grid column bound to a field.
// createColumns turns it into the column map a grid is sent (dataIndex, header, width, field kind
// and the field's own settings).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private Field<?> field;

    public void setFieldTextAlign(String align) {
        settings.put("fieldTextAlign", align);
    }

    public void setTextAlign(String align) {
        settings.put("textAlign", align);
    }

    public void setAlignSelf(String align) {
        settings.put("alignSelf", align);
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setLock(String lock) {
        settings.put("lock", lock);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        settings.put("quickAddNew", quickAddNew);
    }

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public List<Map<String, Object>> createColumns() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", getKey());
        col.put("header", getName());
        col.putAll(settings);
        if (field != null) {
            col.putAll(field.createEditor());
        }
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(col);
        return cols;
    }
}
