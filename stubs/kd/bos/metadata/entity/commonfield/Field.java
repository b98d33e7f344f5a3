// Stand-in for the platform's class: a field of an entity's design metadata. createEditor gives
// the settings a grid column of the field carries.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", "textfield");
        return editor;
    }
}
