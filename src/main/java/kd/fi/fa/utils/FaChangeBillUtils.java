/*
 * Resolves a field name given by the user to a property of the physical card (fa_card_real) or the
 * financial card (fa_card_fin), and reports which of the two it belongs to. The one-argument
 * parseField first tries an explicit "card.field" key, then searches both card types by key or
 * localized display name. The two-argument form lets the change items referenced by a change type
 * choose the card. Both forms match through getPropertyByDisplayName. Results and change-item
 * queries are kept in ThreadCache under keys built from the change type id, so repeated lookups in
 * one thread skip the query.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 固定资产变动单据 - 解析字段工具
 *
 */
public class FaChangeBillUtils {

    private static Log log = LogFactory.getLog(FaChangeBillUtils.class);

    /**
     * 解析字段
     *
     * @param fieldDisplayName
     * @return Tuple<field, isRealProp>
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String fieldDisplayName) {
        if (fieldDisplayName != null && fieldDisplayName.contains(".")) {
            // A split limit of 2 keeps everything after the first dot as the field name, so
            // "fa_card_real.a.b" gives topic fa_card_real and field "a.b". Any topic other than
            // fa_card_real is treated as the financial card.
            String[] parts = fieldDisplayName.split("\\.", 2);
            String topic = parts[0];
            String fieldName = parts[1];
            boolean isRealProp = "fa_card_real".equals(topic);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(isRealProp ? "fa_card_real" : "fa_card_fin");
            DynamicProperty property = entityType.getProperty(fieldName);
            // An unknown field after the dot does not fail here; control falls through to the
            // search below, which uses the whole string.
            if (property != null) {
                return new Tuple<>(property, isRealProp);
            }
        }
        boolean isRealProp = false;
        MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        IDataEntityProperty realProp = getPropertyByDisplayName(realType, fieldDisplayName);
        IDataEntityProperty finProp = getPropertyByDisplayName(finType, fieldDisplayName);
        // A name that matches on both cards is ambiguous, so the caller must use the prefixed
        // form. This check comes before the choice, so the physical card never wins silently.
        if (realProp != null && finProp != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实物卡片和财务卡片都存在名为[%s]的字段，请使用[单据标识.字段标识]格式指定。", "FaChangeBillUtils_2", "fi-fa-formplugin"), fieldDisplayName));
        }
        IDataEntityProperty prop;
        if (realProp != null) {
            prop = realProp;
            isRealProp = true;
        } else {
            prop = finProp;
        }
        if (prop == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("资产卡片不存在名为【%s】的字段。", "FaChangeBillUtils_0", "fi-fa-formplugin"), fieldDisplayName));
        }
        return new Tuple<>(prop, isRealProp);
    }

    /**
     * Returns the first property whose key, prefixed with the entity's extend name, or whose
     * localized display name equals the given text. Properties without a display name are skipped
     * even for the key match, and null is returned when nothing matches.
     */
    private static IDataEntityProperty getPropertyByDisplayName(MainEntityType type, String fieldDisplayName) {
        DataEntityPropertyCollection properties = type.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop.getDisplayName() != null && fieldDisplayName.equals(type.getExtendName() + "." + prop.getName())) {
                return prop;
            }
            if (prop.getDisplayName() != null && fieldDisplayName.equals(prop.getDisplayName().getLocaleValue())) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 解析字段
     *
     * @param fieldDisplayName
     * @param changeType       变动类型
     * @return Tuple<field, isRealProp>
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String fieldDisplayName, DynamicObject changeType) {
        Long changeTypeId = changeType.getLong("id");
        // The key holds both the change type id and the field text, so each pair is resolved once
        // per thread.
        String cacheKey = "fa_change_type_" + changeTypeId + "_" + fieldDisplayName;

        log.info("fieldDisplayName : {}; changeType : {}", fieldDisplayName, changeType);

        return (Tuple<IDataEntityProperty, Boolean>) ThreadCache.get(cacheKey, () -> {
            boolean isRealProp = false;
            String itemKey = null;
            DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
            Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
            // Collects the ids of the change items referenced by the change type's entries, then
            // loads their topic, name and number in one query.
            changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));
            DynamicObjectCollection changeItemList = QueryServiceHelper.query("fa_change_item", Fa.comma("topic", "name", "number"), new QFilter[]{new QFilter("id", "in", changeItemIdSet)});
            for (DynamicObject changeItem : changeItemList) {
                String topic = changeItem.getString("topic");
                String number = changeItem.getString("number");
                String name = changeItem.getString("name");
                // The first item whose name, "topic.number" or bare number equals the text decides
                // the card. If no item matches, isRealProp stays false and the financial card is
                // searched.
                if (fieldDisplayName.equals(name) || fieldDisplayName.equals(topic + "." + number) || fieldDisplayName.equals(number)) {
                    isRealProp = "fa_card_real".equals(topic);
                    itemKey = topic + "." + number;
                    break;
                }
            }

            // Only one card is searched, so unlike the one-argument form no ambiguity error
            // arises. The text must be an extend-name-prefixed key or a display name on that card,
            // or else name a change item, whose "topic.number" is then looked up.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(isRealProp ? "fa_card_real" : "fa_card_fin");
            IDataEntityProperty prop = getPropertyByDisplayName(entityType, fieldDisplayName);
            if (prop == null && itemKey != null) {
                prop = getPropertyByDisplayName(entityType, itemKey);
            }
            if (prop == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片【%1$s】不存在名为【%2$s】的字段。",
                        "FaChangeBillUtils_1", "fi-fa-formplugin"), entityType.getName(), fieldDisplayName));
            }

            return new Tuple<>(prop, isRealProp);
        });

    }

    /**
     * 获取变动类型引用的变动类型项目编码
     *
     * @param changeType 变动类型
     * @return {topic: 项目编码集合}
     */
    public static Map<String, Set<String>> getItemNumber4ChangeType(DynamicObject changeType) {
        // Groups the numbers of the referenced change items by topic. For example, items
        // (fa_card_real, A), (fa_card_fin, B) and (fa_card_real, C) give {fa_card_real: {A, C},
        // fa_card_fin: {B}}, and duplicate numbers collapse in the set.
        Map<String, Set<String>> data = new HashMap<>(4);
        DynamicObjectCollection changeItemList = changeItemList4ChangeType(changeType);
        for (DynamicObject changeItem : changeItemList) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            if (data.get(topic) == null) {
                Set<String> itemNumbers = new HashSet<>(changeItemList.size());
                itemNumbers.add(number);
                data.put(topic, itemNumbers);
            } else {
                data.get(topic).add(number);
            }
        }
        return data;
    }

    /**
     * 获取变动类型引用的变动项目数据，同一个变动类型数据多次使用时，缓存数据
     * @param changeType 变动类型
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection changeItemList4ChangeType(DynamicObject changeType) {
        Long changeTypeId = changeType.getLong("id");
        // The key uses the change type id only, so it stays distinct from parseField's keys, which
        // append the field text.
        String cacheKey = "fa_change_type_" + changeTypeId;
        return (DynamicObjectCollection) ThreadCache.get(cacheKey, () -> {
            DynamicObjectCollection changeTypeEntryList = changeType.getDynamicObjectCollection("changetypeentry");
            Set<Long> changeItemIdSet = new HashSet<>(changeTypeEntryList.size());
            changeTypeEntryList.stream().forEach(t -> changeItemIdSet.add(t.getDynamicObject("changeitem").getLong("id")));

            return QueryServiceHelper.query("fa_change_item", Fa.comma("topic", "name", "number"),
                    new QFilter[]{new QFilter("id", "in", changeItemIdSet)});
        });
    }

}
