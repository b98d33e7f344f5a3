/*
 * Runs the edit form of a depreciation system whose asset-policy entry holds one row per asset
 * category, with its depreciation method, timing, effect rules and workload unit. The lifecycle
 * hooks do several jobs: they seed the orgs, narrow the F7 pickers, set which cells each row may
 * edit from its depreciation method, and normalize imported rows. When a saved bill is edited, a
 * change to a row whose category is also in the stored bill is checked against live financial
 * cards. A hit on a field other than the category only records the category number in the page
 * cache under referedNumbers. On save, beforeDoOperation turns that list into a confirmation box,
 * and confirmCallBack re-invokes save with a referenceConfirm flag so the second pass goes
 * through.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.DepreEffectEnum;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaDepreSystemRecordUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.TypeConverUtil;

/**
 * The plugin keeps no fields. All state shared between events lives in the page cache under
 * NO_LEASE_CARD_WITH_DAY_DEPRE, referedNumbers, referenceConfirm and canceling, so a value written
 * in one event is read in a later one.
 */
public class FaDepreSystemEditPlugin extends AbstractFormPlugin implements IBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only when the form is opened with an initGuide.orgId parameter are both create org and
        // use org set to that id; otherwise the defaults stay. Equal orgs also keep the panels
        // editable in afterBindData.
        Object initGuideOrgId = getView().getFormShowParameter().getCustomParam("initGuide.orgId");
        if (initGuideOrgId != null) {
            getModel().setValue("createorg", initGuideOrgId);
            getModel().setValue("useorg", initGuideOrgId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("tbmain");

        IDataModel model = getModel();
        // Read once at registration time; the asset-category listener below uses this captured
        // value, not the value current when the picker opens.
        Long createOrgId = (Long) model.getValue("createorg_id");

        BasedataEdit bde = this.getControl("assetcat");
        // Before the asset-category picker opens, categories already chosen on any policy row are
        // excluded, so each category can be used by at most one row. The list is also limited to
        // categories the create org may use. Example: rows with categories 101 and 102 give id not
        // in [101, 102].
        bde.addBeforeF7SelectListener((BeforeF7SelectEvent click) -> {
            ArrayList<Object> usedCatIds = new ArrayList<>();

            DynamicObjectCollection dync = model.getEntryEntity("assetpolicy_entry");
            for (DynamicObject item : dync) {
                DynamicObject assetCat = item.getDynamicObject("assetcat");
                if (assetCat != null) {
                    usedCatIds.add(assetCat.getString("id"));
                }
            }

            // 如果列表为空，说明现在未添加任何折旧政策分录行，无需过滤
            if (!usedCatIds.isEmpty()) {
                ArrayList<Long> usedCatLongIds = new ArrayList<>();
                // The ids were gathered as strings through getString("id") and are converted to
                // Long before building the id filter.
                usedCatIds.forEach(r -> usedCatLongIds.add(TypeConverUtil.ObjToLong(r)));
                QFilter f = new QFilter("id", "not in", usedCatLongIds);
                QFilter createOrgF = BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory",
                        createOrgId);
                List<QFilter> filters = new ArrayList<>();
                filters.add(f);
                filters.add(createOrgF);
                ListShowParameter showParam = (ListShowParameter) click.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                // Both conditions are placed on the picker's list filter together, and only in
                // this branch, when at least one row has a category.
                filterParam.setQFilters(filters);
            }
        });

        BasedataEdit bd_depremethod = this.getControl("depremethod");
        // Reads the flag that afterBindData caches as "0" or "1". When it is "0", methods whose
        // type is in DepreMethod.DAYDEPRE_SET are filtered out of the picker, so binding must have
        // run before this picker is opened.
        bd_depremethod.addBeforeF7SelectListener(click -> {
            String noLeaseCardWithDayDepreStr = this.getPageCache().get("NO_LEASE_CARD_WITH_DAY_DEPRE");
            if(noLeaseCardWithDayDepreStr.equals("0")) {
                // 动态过滤折旧方法，只能选择按期计提以外的折旧方法
                ListShowParameter showParam  = (ListShowParameter) click.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("type", "not in", DepreMethod.DAYDEPRE_SET));
                filterParam.setQFilters(filters);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject bill = getModel().getDataEntity();
        long id = bill.getLong("id");

        QFilter qFilter = new QFilter("depresystem", "=", id);
        // Ensures a history record exists: if fa_depresystem_record holds no row for this bill id,
        // one is written from the bound bill with its modifytime. The showhistory list then always
        // has at least a baseline entry for a saved bill.
        boolean exists = QueryServiceHelper.exists("fa_depresystem_record", qFilter.toArray());
        if (!exists) {
            FaDepreSystemRecordUtil.recordBill(bill, bill.getDate("modifytime"), false);
        }

        IDataModel model = getModel();

        // Only an existing bill gets referenced computed, by asking whether any other data refers
        // to this fa_depresystem id; a new bill keeps the default value.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();

            boolean referenced = checker.isRefrenced(
                    (BasedataEntityType) EntityMetadataCache.getDataEntityType("fa_depresystem"),
                    model.getValue("id"));
            model.setValue("referenced", referenced);
        }

        // referenced 字段不计入业务变更
        setFieldsChanged();

        // When the viewing use org differs from the create org, the base-info and asset-policy
        // panels are disabled, so only the creator edits policy rows. Example: createorg 100 and
        // useorg 200 make both panels read-only.
        long useorg = (long) model.getValue("useorg_id");
        long createorg = (long) model.getValue("createorg_id");
        if(useorg != createorg){
            this.getView().setEnable(false, "fs_baseinfo");
            this.getView().setEnable(false, "flex_assetpolicy");
        }

        // Both enable passes below walk the same bound entry collection, so a loaded bill shows
        // per-row locks that match its stored methods.
        DynamicObjectCollection assetPolicyEntry = (DynamicObjectCollection) model.getValue("assetpolicy_entry");

        setEnableWorkLoadUnit(assetPolicyEntry);

        //租入资产卡片按期计提政策控制
        Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null,"NO_LEASE_CARD_WITH_DAY_DEPRE");
        String noLeaseCardWithDayDepreStr = "0";
        if(noLeaseCardWithDayDepre) {
            noLeaseCardWithDayDepreStr = "1";
        }
        this.getPageCache().put("NO_LEASE_CARD_WITH_DAY_DEPRE", noLeaseCardWithDayDepreStr);

        /**
         * 按期计提的折旧政策，增加禁用控制
         * 设置折旧方法分录字段相关的编辑是否可编辑
         */
        setEnable4DepreMethod(assetPolicyEntry);
    }

    /**
     * 设置折算单位是否可编辑
     * @param assetPolicyEntry
     */
    public void setEnableWorkLoadUnit(DynamicObjectCollection assetPolicyEntry) {

        // Enables the workloadunit cell only on rows whose depreciation method has type "5"; rows
        // with another method, or with none, get it disabled. Example: rows with methods [type 5,
        // type 1, none] give enabled, disabled, disabled. A null row ends the loop and leaves
        // later rows as they were.
        if(assetPolicyEntry.isEmpty()) {
            return;
        }

        for(int i = 0; i < assetPolicyEntry.size(); i++){
            DynamicObject entry = assetPolicyEntry.get(i);
            if( Objects.isNull(entry)){
                return;
            }
            DynamicObject depreMethodDynObj = entry.getDynamicObject("depremethod");
            if( Objects.nonNull(depreMethodDynObj)){
                if(DepreMethod.WORKLOAD.equals(depreMethodDynObj.getString("type"))) {
                    this.getView().setEnable(Boolean.TRUE, i, "workloadunit");
                } else  {
                    this.getView().setEnable(Boolean.FALSE, i, "workloadunit");
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, i,"workloadunit");
            }
        }

    }

    /**
     * 设置折旧方法分录字段相关的编辑是否可编辑
     * @param assetPolicyEntry
     */
    private void setEnable4DepreMethod(DynamicObjectCollection assetPolicyEntry) {
        // Rows whose method type is in DAYDEPRE_SET lock adddeprerule, cleardeprerule and
        // depreeffect, because propertyChanged fills those three with fixed values for such
        // methods. Every other row, including one with no method, has them unlocked. A null row
        // ends the loop.
        if(assetPolicyEntry.isEmpty()) {
            return;
        }

        for(int i = 0; i < assetPolicyEntry.size(); i++){
            DynamicObject entry = assetPolicyEntry.get(i);
            if( Objects.isNull(entry)){
                return;
            }
            DynamicObject depreMethodDynObj = entry.getDynamicObject("depremethod");
            if( Objects.nonNull(depreMethodDynObj) && DepreMethod.DAYDEPRE_SET.contains(depreMethodDynObj.getString("type"))) {
                this.getView().setEnable(Boolean.FALSE, i, "adddeprerule", "cleardeprerule", "depreeffect");
            } else {
                this.getView().setEnable(Boolean.TRUE, i, "adddeprerule", "cleardeprerule", "depreeffect");
            }
        }
    }

    /**
     * Must run after afterBindData writes referenced, since that write marks the property as
     * changed. The mark is cleared through the property's ordinal within the entity type's
     * property list.
     */
    private void setFieldsChanged() {
        MainEntityType entityType = getModel().getDataEntityType();
        DynamicProperty referencedProp = (DynamicProperty) entityType.getProperty("referenced");
        DataEntityState entityState = getModel().getDataEntity().getDataEntityState();
        entityState.setBizChanged(referencedProp.getOrdinal(), false);
    }

    /**
     * Reloads the bill from the database instead of reading the model. The result holds the
     * categories of the rows as last saved, not rows added or re-categorized in the form. A new
     * bill gives an empty set, and every call costs one load.
     */
    private Set<Object> getOldAssetCatIds(){
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            IDataModel model = getModel();
            Object id = model.getValue("id");
            // 从数据库重新加载已保存的数据
            DynamicObject depreSystem = BusinessDataServiceHelper.loadSingle(id, "fa_depresystem");
            DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
            return assetPolicies.stream().map(v -> v.get("assetcat_id")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Each imported bill map is normalized row by row before it reaches the model; maps
        // without assetpolicy_entry pass unchanged.
        e.getSourceDataList().stream().forEach(map -> {
            if (map.containsKey("assetpolicy_entry")) {
                JSONArray array = (JSONArray) map.get("assetpolicy_entry");
                array.stream().forEach(o -> {
                    JSONObject object = (JSONObject) o;
                    // A row flagged nodepre has every depreciation field nulled, the same set of
                    // fields propertyChanged clears when nodepre is ticked in the form.
                    if (object.containsKey("nodepre") && object.getBoolean("nodepre")) {
                        object.put("depremethod", null);
                        object.put("depretime", null);
                        object.put("depreeffect", null);
                        object.put("adddeprerule", null);
                        object.put("cleardeprerule", null);
                        object.put("workloadunit", null);
                    }
                    // 折算单位为空时显式置空
                    Object obj = object.get("workloadunit");
                    if(Objects.isNull(obj)){
                        object.put("workloadunit", null);
                    }
                    // 与实际使用月份字段相关的处理 ↓
                    BigDecimal expectUseBigDecimal = object.getBigDecimal("expectuse");
                    if (Objects.nonNull(expectUseBigDecimal)) {
                        BigDecimal useYear = expectUseBigDecimal.setScale(0, RoundingMode.DOWN);
                        object.put("useyear", useYear);
                    }
                    BigDecimal useYearBigDecimal = object.getBigDecimal("useyear");
                    if (Objects.nonNull(useYearBigDecimal)) {
                        object.put("expectuse", useYearBigDecimal);
                    }
                    // 与实际使用月份字段相关的处理↑
                });
            }
        });
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);

        // The new condition is ANDed onto the existing predicate, so earlier conditions still
        // apply. A batch fill of adddeprerule, cleardeprerule or depreeffect skips rows whose
        // method type is in DAYDEPRE_SET, keeping the fixed values set for those methods. Rows
        // with no method, and all other fields, are filled.
        e.setPredicate(e.getPredicate().and(item -> {
            BeforeBatchFillEntryArgs.RowItem rowItem = (BeforeBatchFillEntryArgs.RowItem) item;
            IDataEntityProperty selProp = rowItem.getSelProp();
            int rowIndex = rowItem.getRow();

            switch (selProp.getName()) {
                case "adddeprerule":
                case "cleardeprerule":
                case "depreeffect":
                    DynamicObject depreMethod = (DynamicObject) getModel().getValue(
                            "depremethod", rowIndex);
                    // 按期计提的折旧方法不批量填充这些字段
                    if ( depreMethod != null && DepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"))) {
                        return false;
                    }

                    return true;
                default:
                    return true;
            }
        }));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the page cache holds a canceling marker, every change is ignored.
        if(getPageCache().get("canceling")!=null){
            return;
        }
        super.beforePropertyChanged(e);
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is examined. Its row index is used for every
        // row-level read and write below.
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = getModel();

        // 若不是新增状态，校验当前操作行的资产类别（财务）是否已被卡片引用
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // Card checks apply only on a saved bill and only to these policy fields; other
            // properties fall through to the shared handling further down.
            if (Fa.join(",", "assetcat", "depreeffect", "depretime", "decpolicy", "nodepre", "workloadunit", "depremethod").contains(prop)) {
                DynamicObject entry = changeSet[0].getDataEntity();
                // catid starts as the row's category after the change. For a category change it is
                // swapped below for the old category's key, since the cards refer to the category
                // the row had before.
                Object catid = entry.get("assetcat_id");
                // 编码在下面报错提示时使用
                String catNumber = entry.get("assetcat") == null ? "" : entry.getDynamicObject("assetcat").getString("number");
                // assetcat为空时 catid是0L
                if ("assetcat".equals(prop)) {
                    // 类别（财务）变更时，原类别（财务）id需从旧值获取（旧值为空时直接允许操作）
                    if (changeSet[0].getOldValue() == null) {
                        return;
                    } else {
                        catid = ((DynamicObject) changeSet[0].getOldValue()).getPkValue();
                    }
                }
                // 仅对原有的折旧政策行校验
                boolean isCheck = getOldAssetCatIds().contains(catid);
                // A workloadunit change on a saved row is checked only when the stored policy for
                // this system and category already has a unit. Filling a unit that was empty in
                // the database passes without a card lookup.
                if("workloadunit".equals(prop)){
                    // 新增的行，直接不校验
                    if (!getOldAssetCatIds().contains(catid)) {
                        isCheck = Boolean.FALSE;
                    } else {
                        // The row's parent is the bill itself, so its primary key is the
                        // depreciation system id handed to AssetPolicyUtil.
                        Object depSystemId =  ((DynamicObject)entry.getParent()).getPkValue();
                        DynamicObject targetPolicy =  AssetPolicyUtil.getByDepreSystemAndCat(depSystemId, catid);
                        Object dbOldValueWorkLoadUnit = targetPolicy.get("workloadunit");
                        if(Objects.nonNull(dbOldValueWorkLoadUnit)){
                            isCheck = Boolean.TRUE;
                        } else {
                            isCheck = Boolean.FALSE;
                        }
                    }
                }
                if (isCheck) {
                    // The system's asset books are grouped by depreciation use, collecting the org
                    // ids for each use. Example: books (use 1, org 10), (use 1, org 11) and (use
                    // 2, org 10) give {1: {10, 11}, 2: {10}}.
                    DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "id,org,depreuse", new QFilter("depresystem", "=",
                            TypeConverUtil.ObjToLong(model.getValue("id"))).toArray());
                    Map<Long, Set<Long>> depreuseId2OrgIdMap = new HashMap<>(2);
                    for (DynamicObject book : books) {
                        if (depreuseId2OrgIdMap.containsKey(book.getLong("depreuse"))) {
                            depreuseId2OrgIdMap.get(book.getLong("depreuse")).add(book.getLong("org"));
                        } else {
                            Set<Long> orgIds = new HashSet<>(books.size());
                            orgIds.add(book.getLong("org"));
                            depreuseId2OrgIdMap.put(book.getLong("depreuse"), orgIds);
                        }
                    }

                    // For each use, looks for a financial card with that use, one of its orgs,
                    // this category and endperiod 99999999999; the first match stops the search.
                    // No books means no search, so exists stays false.
                    boolean exists = false;
                    for (Map.Entry<Long, Set<Long>> mapEntry : depreuseId2OrgIdMap.entrySet()) {
                        QFilter filter = new QFilter("depreuse", "=", mapEntry.getKey());
                        filter.and("org", "in", mapEntry.getValue());
                        filter.and("endperiod", "=", FaUtils.MAX_END_PERIOD);
                        filter.and("assetcat", "=", catid);
                        exists = QueryServiceHelper.exists("fa_card_fin", filter.toArray());
                        if (exists) {
                            break;
                        }
                    }
                    if (exists) {
                        // A category change on a referenced row is reverted by writing the old
                        // value back to the same row.
                        if ("assetcat".equals(prop)) {
                            // 尝试修改类别（财务）为空且被引用仍然需要提示，不允许操作
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "该资产类别（财务）已被卡片引用，不可修改资产类别（财务）。", "FaDepreSystemEditPlugin_5", "fi-fa-formplugin", new Object[0]));
                            model.setValue(prop, changeSet[0].getOldValue(), rowIndex);
                        } else {
                            // 不是修改类别（财务）时 仅记录提示
                            String cacheValue = this.getView().getPageCache().get("referedNumbers");
                            if (cacheValue != null) {
                                List<String> referedNumbers = JSON.parseArray(cacheValue, String.class);
                                // 编码相同 不追加提示
                                if (!referedNumbers.contains(catNumber)) {
                                    referedNumbers.add(catNumber);
                                    this.getView().getPageCache().put("referedNumbers", JSON.toJSONString(referedNumbers));
                                }
                            } else {
                                List<String> referedNumbers = new ArrayList<>(1);
                                referedNumbers.add(catNumber);
                                this.getView().getPageCache().put("referedNumbers", JSON.toJSONString(referedNumbers));
                            }
                        }
                    }
                }
            }
        }
        // 新增状态下的设置
        else {
            // 新增状态下，修改类别（财务）
            if ("assetcat".equalsIgnoreCase(prop)) {
                Object value = model.getValue("depremethod", rowIndex);
                if ( Objects.nonNull(value)) {
                    DynamicObject depreMethodDynObj = (DynamicObject) value;
                    if(DepreMethod.WORKLOAD.equals(depreMethodDynObj.getString("type"))) {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, "workloadunit");
                    }else {
                        // 类别发生变更，折算单位要跟着清空，
                        model.setValue("workloadunit", null, rowIndex);
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "workloadunit");
                    }
                }
            }
            // 新增状态下，修改折算单位
            if ("workloadunit".equalsIgnoreCase(prop)) {
                Object value = model.getValue("depremethod", rowIndex);
                if ( Objects.nonNull(value)) {
                    DynamicObject depreMethodDynObj = (DynamicObject) value;
                    if(!DepreMethod.WORKLOAD.equals(depreMethodDynObj.getString("type"))) {
                        model.setValue("workloadunit", null, rowIndex);
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "workloadunit");
                    }
                }
            }
        }

        // 是否不计提，影响折旧方法，折旧时间
        if ("nodepre".equalsIgnoreCase(prop) || "depremethod".equalsIgnoreCase(prop) || "depretime".equalsIgnoreCase(prop) || "depreeffect".equalsIgnoreCase(prop)) {
            boolean nodepre = (boolean) model.getValue("nodepre", rowIndex);
            if (nodepre) {
                model.setValue("depremethod", null, rowIndex);
                model.setValue("adddeprerule", null, rowIndex);
                model.setValue("cleardeprerule", null, rowIndex);
                model.setValue("depremethod", null, rowIndex);
                model.setValue("depretime", null, rowIndex);
                model.setValue("depreeffect", null, rowIndex);

                // 当资产类别的折旧政策设置为不计提时，清空工作量折旧法单位字段值及相关的字段值。
                model.setValue("workloadunit", null, rowIndex);
            }
        }

        // 折旧方法变更：仅工作量法可编辑折算单位；按期计提的折旧方法固定新增/清理规则及生效条件并禁用编辑
        if ("depremethod".equalsIgnoreCase(prop)) {
            // Reads the method after the change. Clearing the method skips this block and leaves
            // locks and values as they were.
            DynamicObject depreMethodDynObj = (DynamicObject) model.getValue("depremethod", rowIndex);
            if( Objects.nonNull(depreMethodDynObj)){
                if(DepreMethod.WORKLOAD.equals(depreMethodDynObj.getString("type"))) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "workloadunit");
                }else {
                    // A method other than type "5" clears and locks the unit, truncates the
                    // expected use toward zero and copies it into useyear. Example: 24.5 becomes
                    // 24 in both fields.
                    model.setValue("workloadunit", null, rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "workloadunit");
                    // 非工作量法时，预计使用月份取整↓
                    BigDecimal expectUse = (BigDecimal) model.getValue("expectuse", rowIndex);
                    if(Objects.nonNull(expectUse)){
                        expectUse = expectUse.setScale(0, RoundingMode.DOWN);
                        model.setValue("expectuse", expectUse, rowIndex);
                        model.setValue("useyear", expectUse, rowIndex);
                    }
                    // 非工作量法时，预计使用月份取整↑
                }

                // 按期计提的折旧政策，增加禁用控制
                if(DepreMethod.DAYDEPRE_SET.contains(depreMethodDynObj.getString("type"))){
                    // Methods in DAYDEPRE_SET get fixed rule ids for adddeprerule and
                    // cleardeprerule and the effect NEW_AND_CLEAR, after which the three fields
                    // are locked. These are the values beforeBatchFillEntry keeps from being
                    // overwritten.
                    model.setValue("adddeprerule", 2395831382766254080L, rowIndex);
                    model.setValue("cleardeprerule", 2395831696676477952L, rowIndex);
                    model.setValue("depreeffect", DepreEffectEnum.NEW_AND_CLEAR.name(), rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "depreeffect", "adddeprerule", "cleardeprerule");
                }else {
                    // Switching to any other method unlocks the three fields and drops a
                    // NEW_AND_CLEAR effect, so an effect forced by a period method does not
                    // linger. Other effect values and the two rule ids stay as they are.
                    String depreEffect = (String) model.getValue("depreeffect", rowIndex);
                    if(depreEffect != null && depreEffect.equals(DepreEffectEnum.NEW_AND_CLEAR.name())){
                        model.setValue("depreeffect", null, rowIndex);
                    }
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "depreeffect", "adddeprerule", "cleardeprerule");
                }
            }
        }

        // 预计使用月份变更时，同步实际使用月份
        if("expectuse".equalsIgnoreCase(prop)) {
            // With a unit set and the method empty or type "5", expectuse keeps its fraction and
            // only useyear gets the truncated value; expectuse 30.5 gives useyear 30. In every
            // other case both fields become the truncated value, so 30.5 turns into 30 in each.
            Object workLoadUnit = model.getValue("workloadunit", rowIndex);
            DynamicObject depreMethodDynObj = (DynamicObject) model.getValue("depremethod", rowIndex);
            // 设置了折算单位且未设置折旧方法或为工作量法时，仅实际使用月份取整
            if( !Objects.isNull(workLoadUnit) && ( !Objects.nonNull(depreMethodDynObj) || DepreMethod.WORKLOAD.equals(depreMethodDynObj.getString("type")) ) ) {
                BigDecimal expectUse = (BigDecimal) model.getValue("expectuse", rowIndex);
                if (Objects.nonNull(expectUse)) {
                    expectUse = expectUse.setScale(0, RoundingMode.DOWN);
                    model.setValue("useyear", expectUse, rowIndex);
                }
            }
            else {
                // 否则将预计使用月份字段也设置为整数
               BigDecimal expectUse = (BigDecimal) model.getValue("expectuse", rowIndex);
                if (Objects.nonNull(expectUse)) {
                    expectUse = expectUse.setScale(0, RoundingMode.DOWN);
                    model.setValue("expectuse", expectUse, rowIndex);
                    model.setValue("useyear", expectUse, rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Checks run only for a saved bill; rows of a new bill can always be deleted. Categories
        // of the selected rows are kept only if the saved bill has them, and removing 0L drops
        // rows without a category.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            super.beforeDeleteRow(e);
            int[] rowIndexs = e.getRowIndexs();

            IDataModel model = getModel();
            Set catIds = new HashSet(rowIndexs.length);
            for (int rowIndex : rowIndexs) {
                catIds.add(model.getValue("assetcat_id", rowIndex));
            }
            catIds.remove(0L);
            catIds.retainAll(getOldAssetCatIds());

            // Collects every org that holds an asset book for this system. Any financial card in
            // one of those orgs that uses a kept category cancels the whole delete, whichever row
            // it belongs to. Unlike propertyChanged, this lookup does not narrow by depreciation
            // use or endperiod.
            DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org.id", new QFilter("depresystem", "=",
                    TypeConverUtil.ObjToLong(getModel().getValue("id"))).toArray());
            Set<Object> orgIds = books.stream().map(v -> v.get("org.id")).collect(Collectors.toSet());

            Set<Long> orgIdList = new HashSet<>();
            orgIds.forEach(r -> orgIdList.add(TypeConverUtil.ObjToLong(r)));
            boolean exists = QueryServiceHelper.exists("fa_card_fin", new QFilter("assetcat", "in", catIds).and(new QFilter("org", "in", orgIdList)).toArray());
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("选中行存在已被卡片引用的资产类别（财务），不可删除。", "FaDepreSystemEditPlugin_1", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();

            // Save runs in two passes. The first pass, with referenced categories recorded, shows
            // a confirmation box and cancels. After the user confirms, confirmCallBack sets
            // referenceConfirm to "1" and re-invokes save, and this branch removes the flag and
            // lets the save proceed. With nothing recorded, save proceeds at once.
            if ("save".equals(operate.getOperateKey())) {
                String referenceConfirm = this.getView().getPageCache().get("referenceConfirm");
                if ("1".equals(referenceConfirm)) {
                    this.getView().getPageCache().remove("referenceConfirm");
                } else {
                    String cacheValue = this.getView().getPageCache().get("referedNumbers");
                    if (cacheValue != null) {
                        List<String> referedNumbers = JSON.parseArray(cacheValue, String.class);

                        String msg = ResManager.loadKDString("该资产类别（财务）已被卡片引用，请确认是否继续修改。",
                                "FaDepreSystemEditPlugin_2", "fi-fa-formplugin", new Object[0]);
                        // The detail text opens with the policy-change notice, then lists one line
                        // per recorded category number, in the order the numbers were collected.
                        StringBuilder detail = new StringBuilder();

                        String tip = ResManager.loadKDString("（注意：资产政策修改后，历史期间已经计折旧的资产不会受影响，当期及后续期间的折旧将立即按照新政策计算）",
                                "FaDepreSystemEditPlugin_3", "fi-fa-formplugin", new Object[0]);
                        detail.append(tip).append("\r\n");

                        for (String number : referedNumbers) {
                            String content = String.format(ResManager.loadKDString("资产类别（财务）编码“%1$s”%n",
                                    "FaDepreSystemEditPlugin_4", "fi-fa-formplugin", new Object[0]), number);
                            detail.append(content);
                        }
                        msg = String.format(msg, detail);
                        // The callback id referenceConfirm is the one confirmCallBack matches to
                        // decide whether to re-run save.
                        this.getView().showConfirm(msg, detail.toString(), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, new ConfirmCallBackListener("referenceConfirm", this));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // showhistory opens the fa_depresystem_record list as a modal, single-select lookup
        // without filter bars, limited to this bill's records.
        if("showhistory".equals(operateKey)) {
            long pkValue  = this.getModel().getDataEntity().getLong("id");
            // 创建打开明细列表的参数
            ListShowParameter parameter = new ListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss style = new StyleCss();

            style.setHeight("500"); // 高度
            style.setWidth("1080"); // 宽度
            parameter.getOpenStyle().setInlineStyleCss(style);
            parameter.setResizable(true);
            parameter.setShowFilter(false); // 设置高级过滤栏不显示
            parameter.setLookUp(true);
            parameter.setShowTitle(false); // 设置不显示标题
            parameter.setMultiSelect(false); // 设置不可多选
            parameter.setShowQuickFilter(false); // 设置不显示快捷过滤栏
            parameter.setBillFormId("fa_depresystem_record");
            // An unsaved bill has id 0, so the always-false condition 1 != 1 is added instead and
            // the list shows no rows.
            if( pkValue != 0L) {
                parameter.getListFilterParameter().getQFilters().add(new QFilter("depresystem", "=", pkValue));
            }else {
                parameter.getListFilterParameter().getQFilters().add(QFilter.of("1 != 1", new Object[0]));
            }

            this.getView().showForm(parameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the referenceConfirm box clears referedNumbers, sets the flag and re-runs
        // save, so those edits are not asked about again. Any other result removes the flag and
        // keeps the recorded numbers, so the next save asks again.
        if ("referenceConfirm".equals(evt.getCallBackId()) && evt.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // 先移除已记录的引用编码，再标记确认并保存
            this.getView().getPageCache().remove("referedNumbers");
            this.getView().getPageCache().put("referenceConfirm", "1");
            this.getView().invokeOperation("save");
        } else {
            this.getView().getPageCache().remove("referenceConfirm");
        }
    }
}
