// Stand-in for the platform's class: a combo field with its items (value to caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    private final Set<String> hiddenItems = new HashSet<>();

    /** Values whose items the metadata hides ("hidden": [...]). */
    public Set<String> getHiddenItems() {
        return hiddenItems;
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        items.forEach((value, caption) -> {
            ValueMapItem item = new ValueMapItem(value, new LocaleString(caption));
            item.setItemVisible(!hiddenItems.contains(value));
            list.add(item);
        });
        return list;
    }
}
