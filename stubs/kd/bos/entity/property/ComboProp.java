// Stand-in for the platform's class: a combo field with its items (value to caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String fieldType) {
        super(name, fieldType);
    }

    /** Value to caption, as the metadata file lists them. */
    public Map<String, String> getItems() {
        return items;
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        items.forEach((value, caption) -> list.add(new ValueMapItem(value, new LocaleString(caption))));
        return list;
    }
}
