// Stand-in for the platform's class: reads the product's metadata files (metadata/<id>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The metadata file of a form or entity, or an empty object when it has none. */
    public static JSONObject getFormConfig(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + k + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        Feature.OrderedField); // fields and combo items keep the file's order
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The ids whose metadata has been read so far. */
    public static List<String> readIds() {
        return new ArrayList<>(FILES.keySet());
    }

    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type != null) {
            return type;
        }
        JSONObject cfg = getFormConfig(id);
        String name = cfg.getString("entity") == null ? id : cfg.getString("entity");
        if (!name.equals(id) && !getFormConfig(name).isEmpty()) {
            type = getDataEntityType(name);
        } else {
            type = "basedata".equals(cfg.getString("type")) ? new BasedataEntityType(name) : new MainEntityType(name);
            fill(type, cfg);
        }
        TYPES.put(id, type);
        return type;
    }

    private static void fill(EntityType type, JSONObject cfg) {
        JSONObject fields = cfg.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.registerProperty(property(key, fields.get(key)));
            }
        }
        JSONObject entries = cfg.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType entryType = new EntityType(key);
                fill(entryType, entries.getJSONObject(key));
                type.registerProperty(new EntryProp(key, entryType));
            }
        }
    }

    private static DynamicProperty property(String key, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String fieldType = spec instanceof String ? (String) spec : obj.getString("type");
        DynamicProperty prop;
        if (fieldType != null && fieldType.startsWith("basedata:")) {
            prop = new BasedataProp(key, fieldType, fieldType.substring(9));
        } else if (fieldType != null && fieldType.startsWith("assistant:")) {
            prop = new AssistantProp(key, fieldType, fieldType.substring(10));
        } else if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
            prop = new MulBasedataProp(key, fieldType, fieldType.substring(12));
        } else if ("combo".equals(fieldType)) {
            ComboProp combo = new ComboProp(key, fieldType);
            JSONObject items = obj.getJSONObject("items");
            if (items != null) {
                items.forEach((k, v) -> combo.getItems().put(k, String.valueOf(v)));
            }
            if (obj.getJSONArray("hidden") != null) {
                combo.getHiddenItems().addAll(obj.getJSONArray("hidden").toJavaList(String.class));
            }
            prop = combo;
        } else {
            prop = new DynamicProperty(key, fieldType);
        }
        if (obj.getString("name") != null) {
            prop.setDisplayName(new LocaleString(obj.getString("name")));
        }
        if (obj.getString("displayProp") != null && prop instanceof BasedataProp) {
            ((BasedataProp) prop).setDisplayProp(obj.getString("displayProp"));
        }
        return prop;
    }
}
