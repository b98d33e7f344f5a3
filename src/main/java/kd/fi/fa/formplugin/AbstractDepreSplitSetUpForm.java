/*
 * Supports depreciation split setup forms by building the grid's column definitions, limiting F7
 * lookups on factor fields, and collecting the accounting dimensions allowed for an asset book. A
 * JSON list of DSField records is kept in the page cache under DS_FIELDS. registerListener,
 * beforeF7Select, getAdminOrgKey and getCostCenterKey read that list, so a subclass must store it
 * before they run. Column maps from the create methods are gathered into one list, extended with
 * appendExtEntryFields, and ordered by reSortEntryFields using the indexes from
 * getEntryFieldSeqMap. getAssTypeKey names the model field whose rows beforeF7Select scans.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 抽象分摊设置
 */
public abstract class AbstractDepreSplitSetUpForm extends AbstractBillPlugIn implements BeforeF7SelectListener{

    /**
     * Page-cache key for the serialized DSField list; every reader deserializes it again, so the
     * whole list must be stored each time it changes.
     */
    protected static final String DS_FIELDS = "DSFields";
    /**
     * Page-cache key under which createBaseDataColumn records the field key of an admin-org factor.
     */
    protected static final String CACHE_ADMIN_ORG_KEY = "cache_admin_org_key";

    /**
     * 获取辅助核算类型key
     */
    protected String getAssTypeKey() {
        return "";
    }

    /**
     * Maps each control key inside the entry control keyed entryKey to its layout index, or
     * returns an empty map when no form item has that key. A repeated key keeps the last index,
     * and the cast assumes the matched item is an EntryAp.
     */
    protected Map<String,Integer> getEntryFieldSeqMap(FormMetadata formmeta, String entryKey) {
        Map<String,Integer> entryFieldSeqMap = new HashMap<>();
        Optional<ControlAp<?>> entryApOp = formmeta.getItems().stream()
            .filter(item -> entryKey.equals(item.getKey())).findFirst();
        if (entryApOp.isPresent()) {
            List<ControlAp<?>> items = ((EntryAp) entryApOp.get()).getItems();
            for (ControlAp<?> item : items) {
                String key = item.getKey();
                int index = item.getIndex();
                entryFieldSeqMap.put(key, index);
            }
        }
        return entryFieldSeqMap;
    }

    /**
     * For the entry entity keyed entryKey, appends one column per extension field that also has a
     * form control with the same key. The control is rebound to the entity field before
     * createColumns so the column reflects that field, and only its first column is kept.
     * Extension fields without a control are skipped.
     */
    protected void appendExtEntryFields(String entryKey, List<Map<String, Object>> cols, EntityMetadata entitymeta, FormMetadata formmeta) {
        entitymeta.getItems().forEach(item -> {
            if (!entryKey.equals(item.getKey())) {
                return;
            }
            EntryEntity entryEntity = (EntryEntity) item;
            entryEntity.getItems().forEach(entityItem -> {
                if (entityItem.isExt()) {
                    Optional<ControlAp<?>> f7FieldOp = formmeta.getItems().stream()
                        .filter(cta -> entityItem.getKey().equals(cta.getKey())).findFirst();
                    if (f7FieldOp.isPresent()) {
                        EntryFieldAp f7Field = (EntryFieldAp) f7FieldOp.get();
                        Field<?> field = entitymeta.getFieldByKey(entityItem.getKey());
                        f7Field.setField(field);
                        cols.add(f7Field.createColumns().get(0));
                    }
                }
            });
        });
    }

    /**
     * Sorts the columns in place by each column's dataIndex looked up in the index map, so indexes
     * seq=0 and percent=2 put seq first. If either key is missing from the map, the pair compares
     * equal.
     */
    protected void reSortEntryFields(Map<String, Integer> entryFieldSeqMap, List<Map<String, Object>> cols) {
        cols.sort((o1, o2) -> {
            String key1 = (String) o1.get("dataIndex");
            String key2 = (String) o2.get("dataIndex");
            if (entryFieldSeqMap.containsKey(key1) && entryFieldSeqMap.containsKey(key2)) {
                int index1 = entryFieldSeqMap.get(key1);
                int index2 = entryFieldSeqMap.get(key2);
                return index1 - index2;
            }
            return 0;
        });
    }

    @Override
    public void registerListener(EventObject e) {
        // Adds this plugin as an F7 listener on every factor field in the cached list, and does
        // nothing if the cache is empty. Each getControl result is used as a BasedataEdit.
        super.registerListener(e);
        String dsFieldStr = getPageCache().get(DS_FIELDS);
        if (StringUtils.isNotEmpty(dsFieldStr)) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsFieldStr, DSField.class);
            for (DSField dsField : list) {
                String fieldKey = dsField.getFieldKey();
                BasedataEdit control = getControl(fieldKey);
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Only properties whose names start with basedata or assistant are factor fields, so
        // others return before the cache is deserialized.
        if (!propName.startsWith("basedata") && !propName.startsWith("assistant")) {
            return;
        }
        String dsFieldStr = getPageCache().get(DS_FIELDS);
        if (StringUtils.isEmpty(dsFieldStr)) {
            return;
        }

        List<DSField> list = SerializationUtils.fromJsonStringToList(dsFieldStr, DSField.class);
        // The property name serves as the field key that identifies the DSField.
        Optional<DSField> fieldOp = list.stream().filter(f -> f.getFieldKey().equals(propName)).findFirst();
        if (!fieldOp.isPresent()) {
            return;
        }

        // Walks the rows of the field named by getAssTypeKey to find the accounting type whose
        // source matches the DSField's entityId. entityType is set from the same row as the match,
        // because the loop breaks right after setting it.
        DynamicObjectCollection assTypes = (DynamicObjectCollection)this.getModel().getValue(getAssTypeKey());
        Long bdAssTypeId = null;
        String entityType = "";
        for (DynamicObject assType : assTypes) {
            DynamicObject bdAssType = assType.getDynamicObject("fbasedataid");
            String fbdtype = bdAssType.getString("valuetype");
            String entityId = "";
            // For value type "1" the source entity number serves both as the id to compare and as
            // the entity the filter is built against.
            if ("1".equals(fbdtype)) {
                entityId = bdAssType.getString("valuesource.number");
                entityType = entityId;

            }else if("2".equals(fbdtype)) {
                //辅助资料需要特殊处理
                entityId = "[2]" + bdAssType.getString("assistanttype.id");
                entityType = "bos_assistantdata_detail";
            }
            if (entityId.equals(fieldOp.get().getEntityId())) {
                bdAssTypeId = bdAssType.getLong("id");
                break;
            }
        }

        // Without a matching type, no custom filter is added.
        if(bdAssTypeId==null) {
            return;
        }

        // The type's filtercondition_tag holds a JSON FlexBDValueCondition. Its FilterCondition is
        // compiled against the metadata of entityType and added to the lookup's custom filters. An
        // empty tag, a null condition or a null QFilter adds nothing.
        DynamicObject bdAsstacttype = BusinessDataServiceHelper.loadSingleFromCache(bdAssTypeId, "bd_asstacttype");
        String filterStr = bdAsstacttype.getString("filtercondition_tag");
        if(StringUtils.isNotEmpty(filterStr)) {
            FlexBDValueCondition cond = SerializationUtils.fromJsonString(filterStr, FlexBDValueCondition.class);
            FilterCondition fc = cond.getFilterCondition();
            if(fc != null) {
                FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityType), fc, true);
                fb.buildFilter(true);
                if(fb.getQFilter() != null) {
                    evt.getCustomQFilters().add(fb.getQFilter());
                }
            }
        }
    }

    /**
     * Returns the key of the first DSField whose entity id equals bos_adminorg, ignoring case, or
     * null when the cache is empty or nothing matches. It reads the list and not
     * CACHE_ADMIN_ORG_KEY.
     */
    protected  String getAdminOrgKey() {
        String adminorg = null;
        String dsfieldstr = getPageCache().get(DS_FIELDS);
        if(StringUtils.isEmpty(dsfieldstr)) {
            return null;
        }
        List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
        for(DSField ds : list) {
            if("bos_adminorg".equalsIgnoreCase(ds.getEntityId())) {
                adminorg = ds.getFieldKey();
                break;
            }
        }
        return adminorg;
    }

    /**
     * Queries the org's duty relations limited to duties with group 1 and returns that duty's id.
     * If several rows match, queryOne supplies a single one. With no relation the result is 0,
     * never null.
     */
    protected Long getOrgDutyID(Object orgid) {
        String selectFields = "id,orgduty.number number,orgduty.id dutyid";
        QFilter groupFilter = new QFilter("orgduty.group", "=", 1);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter[] filters = new QFilter[2];
        filters[0] = groupFilter;
        filters[1] = orgFilter;
        DynamicObject dutyRelation = QueryServiceHelper.queryOne("bos_org_dutyrelation", selectFields, filters);
        if(dutyRelation!=null) {
            return dutyRelation.getLong("dutyid");
        }
        return Long.valueOf("0");
    }

    /**
     * Retypes the entry's row properties for each factor at runtime. Data type "1" points the
     * basedata property and its complex type at the DSField entity, and "2" sets both assistant
     * parent and type ids to the entity id. Other types are untouched, and a null list is a no-op.
     * The casts require the property under each field key to be of the matching kind.
     */
    protected void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType, EntryProp entry){
        if ( refList == null ){
            return;
        }
        for(DSField field : refList){
            if("1".equals(field.getDataType())) {
                BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
            }else if("2".equals(field.getDataType())) {
                AssistantProp prop = (AssistantProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop.setAsstParentId(field.getEntityId());
                prop.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * 创建部门属性列
     */
    protected Map<String, Object> createDeptUseColumn(FormMetadata formmeta, EntityMetadata entitymeta) {
        // Prefers the form's own orgduty control, bound to the entity field so its configured
        // settings carry into the column. Without that control it falls back to a column built in
        // code.
        Optional<ControlAp<?>> f7FieldOp = formmeta.getItems().stream()
            .filter(cta -> "orgduty".equals(cta.getKey())).findFirst();
        if (f7FieldOp.isPresent()) {
            EntryFieldAp f7Field = (EntryFieldAp) f7FieldOp.get();
            Field<?> field = entitymeta.getFieldByKey("orgduty");
            f7Field.setField(field);
            return f7Field.createColumns().get(0);
        }
        return createDeptUseColumn();
    }

    /**
     * 创建部门属性列（表单中无该字段时使用）
     */
    protected Map<String, Object>  createDeptUseColumn() {
        // Builds a centered column, 100 wide, bound to a basedata field on bos_org_duty. The key
        // orgduty is the dataIndex that reSortEntryFields uses to order it.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("orgduty");
        f7Field.setName(new LocaleString(ResManager.loadKDString("部门属性", "AbstractDepreSplitSetUpForm_0", "fi-fa-formplugin", new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("100"));
        f7Field.setLock("");
        BasedataField basedata = new BasedataField();
        basedata.setBaseEntityId("bos_org_duty");
        basedata.setKey("orgduty");
        f7Field.setField(basedata);
        Map<String, Object> col = f7Field.createColumns().get(0);
        return col;
    }

    /**
     * 创建分摊比例列
     */
    @Deprecated
    protected Map<String, Object> createPercentColumn(EntityMetadata meta) {
        // Identical to the parameterless createPercentColumn except that the decimal field is
        // attached to meta.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)", "AbstractDepreSplitSetUpForm_1", "fi-fa-formplugin", new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");
        DecimalField percentField = new DecimalField();
        percentField.setScale(4);
        percentField.setDataScope("[0,100]");
        percentField.setEntityMetadata(meta);
        percentField.setKey("percent");
        f7Field.setField(percentField);
        Map<String, Object> col = f7Field.createColumns().get(0);
        return col;
    }

    /**
     * 创建分摊比例列
     */
    protected Map<String, Object> createPercentColumn() {
        // Four decimal places within the inclusive range [0,100], so a value such as 33.3333 is
        // accepted and 100.5 is out of range.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)", "AbstractDepreSplitSetUpForm_1", "fi-fa-formplugin", new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");
        DecimalField percentField = new DecimalField();
        percentField.setScale(4);
        percentField.setDataScope("[0,100]");
        percentField.setKey("percent");
        f7Field.setField(percentField);
        Map<String, Object> col = f7Field.createColumns().get(0);
        return col;
    }

    /**
     * Builds one 200-wide column per factor with quick add disabled. Data type "1" gets a basedata
     * field on the entity, and any other type gets an assistant field whose type and parent are
     * both the entity id.
     */
    protected Map<String, Object> createBaseDataColumn(DSField ds) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("200"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        if ("1".equals(ds.getDataType())) {
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(ds.getEntityId());
            basedata.setKey(ds.getFieldKey());
            // For a cost center, the entity id is cached under the field key, and this plugin is
            // registered on the view control, which must already exist. registerListener repeats
            // the registration from the cached list.
            if ("bos_costcenter".equals(ds.getEntityId())) {
                BasedataEdit edit = this.getView().getControl(ds.getFieldKey());
                this.getPageCache().put(ds.getFieldKey(), ds.getEntityId());
                edit.addBeforeF7SelectListener(this);
            } else if ("bos_adminorg".equals(ds.getEntityId())) {
                // For an admin org, the field key is recorded under cache_admin_org_key.
                this.getPageCache().put(CACHE_ADMIN_ORG_KEY, ds.getFieldKey());
            }
            f7Field.setField(basedata);
        } else {
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            f7Field.setField(asstData);
        }
        Map<String, Object> col = f7Field.createColumns().get(0);
        return col;
    }

    /**
     * 创建序号列
     */
    protected Map<String, Object> createSeqColumn() {
        // Built as a raw map rather than from a field control. Its dataIndex "seq" is the key
        // reSortEntryFields reads. The map is 60 wide, numeric and flagged isColPageFixed.
        Map<String, Object> col = new HashMap(8);
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "AbstractDepreSplitSetUpForm_2", "fi-fa-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * Same scan as getAdminOrgKey but for bos_costcenter: returns the first match ignoring case,
     * or null.
     */
    protected String getCostCenterKey() {
        String costCenterKey = null;
        String dsfieldstr  = getPageCache().get(DS_FIELDS);
        if (StringUtils.isNotEmpty(dsfieldstr)) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
            for (DSField ds : list) {
                if ("bos_costcenter".equalsIgnoreCase(ds.getEntityId())) {
                    costCenterKey = ds.getFieldKey();
                    break;
                }
            }
        }
        return costCenterKey;
    }

    /**
     * Builds filters on accounting dimensions for the asset book of the given org and depreciation
     * use. If no book is found, the valuetype condition is the only filter returned.
     */
    public List<QFilter> getAssTypeFilter(Object orgPk, Object depreusePk){
        List<QFilter> qFilters = new ArrayList<>();
        DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "id,depreuse.id,depresystem.id,depresystem.periodtype.id",
                new QFilter[] {new QFilter("org", "=", orgPk),
                        new QFilter("depreuse", "=", depreusePk)});
        if(book != null) {
            // Reads each account book's org and account table linked to this asset book entry
            // through the fibd route. Keys are org ids, so two rows for one org keep only the last
            // table.
            Map<Long,Long> orgTables =  DB.query(DBRoute.of("fibd"),
                "select acb.forgid orgid,acb.faccounttableid accounttableid from t_bd_accountbooks acb inner join t_bd_assetbookentry abe on abe.fid = acb.fid where  abe.fbasedataid=? " ,
                new Object[]{book.getLong("id")}, e->{
                    Map<Long,Long> ats = new HashMap<Long,Long>(e.getRow());
                    while(e.next()) {
                        ats.put(e.getLong("orgid"), e.getLong("accounttableid"));
                    }
                    return ats;
                });
            // With no linked account books, the filter falls back to the fixed id 10099009900
            // rather than collecting items.
            if(orgTables.size() == 0){
                qFilters.add(new QFilter("id", "=", "10099009900"));
            }else{
                Set<Long> allItems = new HashSet<>();
                for (Map.Entry<Long, Long> me : orgTables.entrySet()) {
                    // For each org, takes the check items of accounts with account type "4" in
                    // that org's table that are visible to the org. Items from all orgs are merged
                    // into one set, so duplicates collapse.
                    QFilter avfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", me.getKey());
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(avfilter);
                    filters.add(new QFilter("accounttype.accounttype", "=", "4"));
                    filters.add(new QFilter("accounttable", "=", me.getValue()));
                    QFilter[] filterArr = filters.toArray(new QFilter[]{});
                    DynamicObjectCollection itemDys = QueryServiceHelper.query(
                        "bd_accountview", "checkitementry.asstactitem item", filterArr);
                    // When an org yields no items, the visibility filter at index 0 is replaced by
                    // id 10099009900L. The type and table filters stay, and whatever that second
                    // query returns is added.
                    if(itemDys != null && itemDys.size() >0) {
                        Set<Long> curItems= itemDys.stream().map(dy-> dy.getLong("item")).collect(Collectors.toSet());
                        allItems.addAll(curItems);
                    }else {
                        //未查到核算维度时，以默认id替换基础资料过滤条件再查询
                        filters.remove(0);
                        filters.add(0, new QFilter("id", "=", 10099009900L));
                        filterArr = filters.toArray(new QFilter[]{});
                        DynamicObjectCollection  defItemDys = QueryServiceHelper.query(
                                "bd_accountview", "checkitementry.asstactitem item", filterArr);
                        Set<Long> curDefItems= defItemDys.stream().map(dy-> dy.getLong("item")).collect(Collectors.toSet());
                        allItems.addAll(curDefItems);
                    }
                }
                // One "in" filter over the union of items from every org.
                qFilters.add(new QFilter("id", "in", allItems));
            }
        }
        //排除值类型为3的核算维度
        qFilters.add(new QFilter("valuetype", "!=", "3"));
        return qFilters;
    }
}
