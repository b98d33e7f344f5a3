/*
 * Static helpers for fixed-asset forms and lists. They add a multi-select business-status column
 * to a list's common filters, check and run audit or unaudit commands through FaOpCmdFactory, and
 * read the org and depreciation-use ids from a card's data model. They also build a list sort
 * string and turn linked-query primary keys from the page cache into distinct field values. No
 * mutable state is shared; both link-query methods read the cache key
 * "filtercontainerap_linkQueryPkIdCollection" as a JSON list of maps that carry "pkId".
 */
package kd.fi.fa.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.operate.FaOpCmdFactory;
import kd.fi.fa.business.operate.FaOpCmdUtils;

public class FaFormUtils {

    private static final String ORG = "orgid";
    private static final String DEPRE_USE = "depreuseid";

    private static final Log logger = LogFactory.getLog(FaFormUtils.class);

    /**
     * Statuses in this set are never offered as filter options, even when the combo item is
     * visible in metadata.
     */
    private static final Set<String> BIZSTATUS_EXCLUDE = new HashSet<>(Arrays.asList(BizStatusEnum.DEPRE.name(), BizStatusEnum.COMBIN.name(), BizStatusEnum.SIGNED.name()));
    private static final List<String> BIZSTATUS_DEFAULT_VALUES = Arrays.asList(BizStatusEnum.ADD.name(), BizStatusEnum.READY.name(), BizStatusEnum.CHG.name(), BizStatusEnum.CLEAR_ALL.name(), BizStatusEnum.CLEAR_PART.name(),
            BizStatusEnum.DISPATCH.name(), BizStatusEnum.SPLIT.name(), BizStatusEnum.TRANSFERING.name(), BizStatusEnum.DRAWBACKING.name(), BizStatusEnum.DEVALUE.name(), BizStatusEnum.DEPREADJUST.name(),
            BizStatusEnum.COLLECTING.name(), BizStatusEnum.MERGING.name(), BizStatusEnum.RESTARTING.name());

    /**
     * 通用过滤方案补充默认过滤条件：业务状态
     */
    public static void addBizStatusCommonFilter(FilterContainerInitArgs args, String entityNumber, String fieldName) {
        // Missing arguments make the call a no-op rather than an error.
        if (args == null || StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldName)) {
            return;
        }


        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 如果字段已存在，直接返回
        for (FilterColumn column : commonFilterColumns) {
            // Only an exact match on the full field name, dotted path included, stops a second
            // column from being added.
            if (column instanceof CommonFilterColumn && fieldName.equals(((CommonFilterColumn) column).getFieldName())){
                return;
            }
        }

        // 通用过滤默认到主实体查询，字段要取主实体的最后一位
        String propName = fieldName.contains(".")? fieldName.substring(fieldName.lastIndexOf('.') + 1) : fieldName;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = entityType.findProperty(propName);
        // A property that is not found (null) or is not a combo ends the method without adding a
        // column.
        if (!(property instanceof ComboProp)) {
            return;
        }

        List<ValueMapItem> valueMapItems = ((ComboProp)property).getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(valueMapItems.size());
        for (ValueMapItem item : valueMapItems) {
            // Hidden items and the excluded statuses are dropped; each kept item becomes a
            // ComboItem of name and value.
            if (item.isItemVisible() && !BIZSTATUS_EXCLUDE.contains(item.getValue())) {
                comboItems.add(new ComboItem(item.getName(), item.getValue()));
            }
        }

        // A column with no selectable options is not added.
        if (comboItems.isEmpty()) {
            return;
        }

        CommonFilterColumn bizStatusColumn = new CommonFilterColumn();
        bizStatusColumn.setFieldName(fieldName);
        LocaleString caption = property.getDisplayName();
        // The fallback caption is used only when metadata gives no display name.
        if (caption == null) {
            caption = new LocaleString(ResManager.loadKDString("业务状态", "FaFormUtils_1", "fi-fa-formplugin"));
        }
        bizStatusColumn.setCaption(caption);
        bizStatusColumn.setType("enum");
        bizStatusColumn.setMulti(true);
        bizStatusColumn.setComboItems(comboItems);
        // The defaults are not intersected with the options built above, so a default value may
        // have no matching combo item.
        bizStatusColumn.setDefaultValues(new ArrayList<>(BIZSTATUS_DEFAULT_VALUES));
        commonFilterColumns.add(bizStatusColumn);
    }
    public static void checkUndoOperable(DynamicObject dataEntity) {
        // Uses the entity type's toString as the type key and the entity's primary key.
        checkUndoOperable(dataEntity.getDataEntityType().toString(), dataEntity.getPkValue());
    }

    public static void checkUndoOperable(String dataEntityType, Object pk) {
        List<String> errorList = new ArrayList<>();
        // isUndoOperable returns false when the entity cannot be unaudited and fills errorList
        // with the reasons.
        boolean isOperable = FaOpCmdUtils.isUndoOperable(pk, dataEntityType, errorList);
        if (!isOperable) {
            // Throwing instead of returning false means that calling this before undoOp stops the
            // unaudit from running.
            throw new KDBizException(new ErrorCode("UNKNOWN_ERR", handleError(errorList)));
        }
    }

    public static void doOp(DynamicObject dataEntity) {
        doOp(dataEntity.getDataEntityType().toString(), dataEntity.getPkValue());
    }

    public static void doOp(String dataEntityType, Object pk) {
        // Runs the audit command that the factory chooses for this entity type and key.
        FaOpCmdFactory.getInstance(dataEntityType, pk).doAudit();
    }

    public static void undoOp(DynamicObject dataEntity) {
        undoOp(dataEntity.getDataEntityType().toString(), dataEntity.getPkValue());
    }

    public static void undoOp(String dataEntityType, Object pk) {
        // Runs the unaudit command, the counterpart of doOp.
        FaOpCmdFactory.getInstance(dataEntityType, pk).doUnaudit();
    }


    public static long getCardOrg(IDataModel dataModel) {
        IDataEntityProperty property = dataModel.getProperty(ORG);
        // A model without an "orgid" property is rejected, which is what the shown message says.
        if (property == null) {
            throw new KDBizException(new LocaleString(ResManager.loadKDString("该卡片只能在资产的工作台使用。", "FaFormUtils_0", "fi-fa-formplugin")).toString());
        }
        DynamicObject org = (DynamicObject) dataModel.getValue(ORG);
        if (null == org) {
            // An org field that exists but is empty gives 0, not an exception.
            return 0;
        }
        return org.getLong("id");
    }

    private static String handleError(List<String> errorList) {
        StringBuilder sb = new StringBuilder();
        for (String error : errorList) {
            // A separator goes only between entries: ["a","b"] gives "a\r\nb", and an empty list
            // gives "".
            sb.append(sb.length() > 0 ? "\r\n" : "").append(error);
        }
        return sb.toString();
    }


    public static String buildOrderByString(SetFilterEvent event) {
        // The list's own sort state is rewritten so that ".name" becomes ".id", e.g. "org.name
        // asc" becomes "org.id asc". The method returns sortInfo as it was read, before this
        // replacement.
        String sortInfo = ((BillList) event.getSource()).getEntryState().getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
            ((BillList) event.getSource()).getEntryState().setSortInfo(sortInfo.replace(".name", ".id"));
        } else {
            // Only fields with an ASC or DESC sort type take part. Each yields "field DIRECTION",
            // e.g. "org.name" with ASC gives "org ASC".
            List<String> sortFields = ((BillList) event.getSource()).getListFields().stream()
                    .filter(item -> item.getSortType() != null && (SortType.ASC == item.getSortType() || SortType.DESC == item.getSortType()))
                    .map(item -> FaFormUtils.nameToId(item.getFieldName()) + " " + (SortType.ASC == item.getSortType() ? SortType.ASC.name() : SortType.DESC.name()))
                    .collect(Collectors.toList());

            // With no sorted fields the result is the empty string.
            sortInfo = String.join(",", sortFields);
        }


        return sortInfo;
    }

    public static String nameToId(String name) {
        // Only names that start with "org." or "period." are cut to their first segment.
        // "period.number" gives "period", while "asset.org.name" is returned as it is.
        if(name.startsWith("org.") || name.startsWith("period.")){
            return name.split("\\.")[0];
        }
        return name;
    }


    public static long getCardDepreUse(IDataModel dataModel) {
        IDataEntityProperty property = dataModel.getProperty(DEPRE_USE);
        // Same checks as getCardOrg, for the "depreuseid" property: a missing property throws and
        // an empty value gives 0.
        if (property == null) {
            throw new KDBizException(new LocaleString(ResManager.loadKDString("该卡片只能在资产的工作台使用。", "FaFormUtils_0", "fi-fa-formplugin")).toString());
        }
        DynamicObject depreUse = (DynamicObject) dataModel.getValue(DEPRE_USE);
        if (null == depreUse) {
            return 0;
        }
        return depreUse.getLong("id");
    }
    public static String linkOrgContainerInit (IPageCache pageCache , IFormView view , String field) throws IOException {

        String linkQueryInfoJson = pageCache.get("filtercontainerap_linkQueryPkIdCollection");
        // A parse failure is thrown as IOException to the caller, unlike getLinkQueryId, which
        // logs it.
        List<Map<String, Object>> linkQueryInfoList = Collections.EMPTY_LIST;
        if (!kd.bos.util.StringUtils.isBlank(linkQueryInfoJson)) {
            linkQueryInfoList = (List<Map<String, Object>>)JSONUtils.cast(linkQueryInfoJson, List.class);
        }

        QFilter qFilter = null;
        if (!linkQueryInfoList.isEmpty()) {
            Set<Object> pkIds = linkQueryInfoList.stream()
                    .map(v -> v.get("pkId"))
                    .collect(Collectors.toSet());
             // Duplicate pkIds collapse in the set before the "id in" filter is built.
             qFilter = new QFilter("id", "in", pkIds);
        } else {
            // Without linked keys, the caller's "filter" custom parameter, a serialized QFilter,
            // is used instead; with neither, no query runs.
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object filter = customParams.get("filter");
            if (filter != null) {
                qFilter = QFilter.fromSerializedString(filter.toString());
            }
        }
        String jsonString = null;
        if (qFilter != null) {
            // The view must be a ListView; its bill form is queried for the single column named by
            // field.
            String billFormId = ((ListView) view).getBillFormId();
            DynamicObjectCollection query = QueryServiceHelper.query(billFormId, field, new QFilter[]{qFilter});
            if (!query.isEmpty()) {
                Set<String> assetUnit = query.stream()
                        .map(v -> v.getString(field))
                        .collect(Collectors.toSet());
                // Distinct values are serialized as a JSON array. The result is null when there is
                // no filter or the query finds no rows.
                jsonString = SerializationUtils.toJsonString(assetUnit);

            }
        }
        return jsonString;
    }

    public static List<Long> getLinkQueryId(IPageCache pageCache ,String field , String entityName){
        String linkQueryInfoJson = pageCache.get("filtercontainerap_linkQueryPkIdCollection");
        // Starting from the empty list makes a blank cache value or a parse error yield an empty
        // result.
        List<Map<String, Object> > linkQueryInfoList =  Collections.EMPTY_LIST;
        List<Long> rsList = new ArrayList<>() ;
        Set<Long> fieldValues = new HashSet<>();
        try {
             if(!kd.bos.util.StringUtils.isBlank(linkQueryInfoJson)){
              linkQueryInfoList = (List<Map<String, Object>>) JSONUtils.cast(linkQueryInfoJson, List.class);
            }
        } catch (IOException e) {
            // The parse error is logged and not rethrown, so the caller sees an empty list.
            logger.error("kd.fi.fa.formplugin.FaFormUtils：转换缓存中的联查信息时出错",e);
        }
        if(!linkQueryInfoList.isEmpty()){
            Set<Long> pkIds = new HashSet<>();
            linkQueryInfoList.stream().forEach(r->{
                // The cast assumes the parsed "pkId" values are Longs.
                Long pkId = (Long)r.get("pkId");
                pkIds.add(pkId);
            });
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "in", pkIds)};

            // The field argument is both the column selected from entityName and the field read
            // from each row as a long.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityName, field, filters);
            for (DynamicObject bill : bills) {
                fieldValues.add(bill.getLong(field));
            }
            // The set removes duplicate values across rows; HashSet gives the returned list no
            // particular order.
            rsList.addAll(fieldValues);
        }
        return rsList;
    }
}
